/*
 * Models a chat-room invitation parsed from the notification's "data" object. When the room id is
 * positive, it can open that room in ChatRoomActivity. A null room id marks the room as deleted,
 * which switches the message text and disables opening.
 */
package notification;

import android.content.Context;
import android.content.Intent;

import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomInvitationNotification extends Notification2 {
  int roomId;
  String roomName;
  String ownerName;
  String groupName;

  public ChatRoomInvitationNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    // A null room_id ends parsing early with roomId -1 and leaves the names null, so getMessage
    // and open check isDeleted before using them.
    if (data.isNull("room_id")) {
      roomId = -1;
      return;
    }
    ownerName = data.getString("owner_name");
    roomId = data.getInt("room_id");
    roomName = data.getString("room_name");
    groupName = data.getString("group_name");
  }

  @Override
  public String getMessage(Context context, User user) {
    if (isDeleted()) {
      return context.getResources()
          .getString(R.string.notification_message_chat_room_may_have_been_deleted);
    }
    return context.getResources()
        .getString(R.string.notification_message_chat_room_invitation, ownerName, roomName,
            groupName);
  }

  @Override
  public String getTitle(Context context, User user) {
    return context.getResources().
        getString(R.string.notification_title_chat_room_invitation);
  }

  @Override
  public boolean isOpenable() {
    return !isDeleted();
  }

  @Override
  public void open(Context context, int selectedAppId) {
    if (isDeleted()) {
      return;
    }
    // Launched only for a live room, passing the selected app id and the noMenu flag as extras
    // along with the room id and name.
    Intent intent = new Intent(context, ChatRoomActivity.class);
    intent.putExtra("appId", selectedAppId);
    intent.putExtra("noMenu", true);
    intent.putExtra("roomId", roomId);
    intent.putExtra("roomName", roomName);
    context.startActivity(intent);
  }

  public String getGroupName() {
    return groupName;
  }

  public boolean isDeleted() {
    // Any non-positive id counts as deleted, so both the -1 sentinel and a room_id of 0 qualify.
    return roomId <= 0;
  }
}
