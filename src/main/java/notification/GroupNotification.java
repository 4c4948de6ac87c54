/*
 * A group message whose optional send_to list turns it into a direct message. The list decides the
 * title, marks the notification private and fills the detail line with recipient names.
 */
package notification;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNotification extends Notification2 {
  String message;
  List<User> sendTo;

  public GroupNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    this.message = data.getString("message");
    // Only the key's presence matters: an empty send_to array still makes hasSendTo true, so the
    // message counts as direct.
    if (data.has("send_to")) {
      List<User> sendTo = new ArrayList<User>();
      JSONArray ary = data.getJSONArray("send_to");
      for (int i = 0; i < ary.length(); i++) {
        sendTo.add(new User(ary.getJSONObject(i)));
      }
      this.sendTo = sendTo;
    } else {
      this.sendTo = null;
    }
  }

  @Override
  public String getMessage(Context context, User user) {
    // Trimmed so that leading or trailing whitespace from the server does not show.
    return message.trim();
  }

  @Override
  public String getTitle(Context context, User user) {
    int resId = (hasSendTo()
        ? R.string.notification_title_direct_group_message
        : R.string.notification_title_group_message
    );

    return context.getResources().getString(resId);
  }

  @Override
  public boolean isPrivate() {
    return hasSendTo();
  }

  @Override
  public void bindDetail(Context context, TextView detailView) {
    // Broadcast messages hide the detail view entirely.
    if (!hasSendTo()) {
      detailView.setVisibility(View.GONE);
      return;
    }

    StringBuilder sb = new StringBuilder();
    // Joins recipient names with ", ", so recipients A and B give "A, B", which is inserted into
    // the notification_send_to format.
    for (int i = 0; i < sendTo.size(); i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(sendTo.get(i).name);
    }
    detailView.setText(context.getString(R.string.notification_send_to, sb.toString()));
    detailView.setVisibility(View.VISIBLE);
  }

  public boolean hasSendTo() {
    return sendTo != null;
  }
}
