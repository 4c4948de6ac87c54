/*
 * Tells the user they were invited to a forum, formatting the owner, forum title and group into
 * the message. A deleted forum uses the base class's deleted message, while the title stays the
 * invitation title.
 */
package notification;

import android.content.Context;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumInvitedNotification extends ForumNotification {
  public ForumInvitedNotification(JSONObject object) throws JSONException {
    super(object);
    // Requires the "data" object to be present.
    object.getJSONObject("data");
  }

  @Override
  public String getMessage(Context context, User user) {
    if (isDeleted()) {
      return getDeletedMessage(context);
    }

    return context.getResources()
        .getString(R.string.notification_message_forum_invitation, ownerName, forumTitle,
            groupName);
  }

  @Override
  public String getTitle(Context context, User user) {
    return context.getResources().
        getString(R.string.notification_title_forum_invitation);
  }
}
