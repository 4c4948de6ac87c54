/*
 * Forum notification that reports how many new comments a forum received. The count comes from
 * data.new_comments_count, which must be present. A deleted forum falls back to the shared
 * deleted-forum message.
 */
package notification;

import android.content.Context;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumCommentedNotification extends ForumNotification {
  int newCommentsCount = 0;

  public ForumCommentedNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    this.newCommentsCount = data.getInt("new_comments_count");
  }

  @Override
  public String getMessage(Context context, User user) {
    if (isDeleted()) {
      return getDeletedMessage(context);
    }

    // The arguments fill the format in order: new comment count, forum title, group name.
    return context.getResources()
        .getString(R.string.notification_message_forum_commented, newCommentsCount, forumTitle,
            groupName);
  }

  @Override
  public String getTitle(Context context, User user) {
    return context.getResources().
        getString(R.string.notification_title_forum_commented);
  }
}
