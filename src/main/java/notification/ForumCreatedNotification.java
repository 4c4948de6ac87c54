/*
 * Announces a newly created forum, naming its owner, title and group, unless the forum is deleted.
 */
package notification;

import android.content.Context;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumCreatedNotification extends ForumNotification {
  public ForumCreatedNotification(JSONObject object) throws JSONException {
    super(object);
    // Requires the "data" object to be present.
    object.getJSONObject("data");
  }

  @Override
  public String getMessage(Context context, User user) {
    // A deleted forum has null names, so the shared deleted message is used instead.
    if (isDeleted()) {
      return getDeletedMessage(context);
    }

    return context.getResources()
        .getString(R.string.notification_message_forum_created, ownerName, forumTitle, groupName);
  }

  @Override
  public String getTitle(Context context, User user) {
    // Private forums get their own title string; a deleted forum leaves forumPrivate false and so
    // gets the regular title.
    return context.getResources().
        getString(forumPrivate
            ? R.string.notification_title_forum_created_for_private
            : R.string.notification_title_forum_created);
  }
}
