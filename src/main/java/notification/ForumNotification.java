/*
 * Shared base for forum notifications: parses the forum id, title, owner, group and privacy from
 * "data", reports deletion, and opens ForumActivity for live forums. Subclasses supply only the
 * title and message, and call isDeleted before formatting the forum fields.
 */
package notification;

import android.content.Context;
import android.content.Intent;

import com.talnenia.android.japaneseexercise.forum.ForumActivity;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForumNotification extends Notification2 {
  int forumId;
  String forumTitle;
  boolean forumPrivate;
  String ownerName;
  String groupName;

  public ForumNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    // A null forum_id stops parsing with id -1 and the other fields unset, which makes isDeleted
    // true and isOpenable false.
    if (data.isNull("forum_id")) {
      forumId = -1;
      return;
    }
    this.ownerName = data.getString("owner_name");
    this.forumId = data.getInt("forum_id");
    this.forumTitle = data.getString("forum_title");
    this.groupName = data.getString("group_name");
    this.forumPrivate = data.getBoolean("forum_is_private");
  }

  @Override
  public boolean isOpenable() {
    return !isDeleted();
  }

  @Override
  public boolean isPrivate() {
    return forumPrivate;
  }

  @Override
  public void open(Context context, int selectedAppId) {
    if (isDeleted()) {
      return;
    }
    Intent intent = new Intent(context, ForumActivity.class);
    intent.putExtra("appId", selectedAppId);
    intent.putExtra("noMenu", true);
    intent.putExtra("forumId", forumId);
    intent.putExtra("forumTitle", forumTitle);
    context.startActivity(intent);
  }

  public boolean isDeleted() {
    // Non-positive ids count as deleted, covering both the -1 sentinel and an id of 0.
    return this.forumId <= 0;
  }

  public String getDeletedMessage(Context context) {
    return context.getResources()
        .getString(R.string.notification_message_forum_may_have_been_deleted);
  }

  public String getGroupName() {
    return groupName;
  }
}
