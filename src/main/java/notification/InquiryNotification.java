/*
 * An inquiry message with an optional subject and a group flag. The flag picks the title string,
 * and getSummary gives a short preview that prefers the subject.
 */
package notification;

import android.content.Context;
import android.text.TextUtils;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryNotification extends Notification2 {
  String message;
  String subject;
  boolean forGroup;

  public InquiryNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    this.message = data.getString("message");
    // A null or absent subject leaves the field null, which getSummary then treats as no subject.
    if (!data.isNull("subject")) {
      this.subject = data.getString("subject");
    }
    this.forGroup = data.getBoolean("for_group");
  }

  @Override
  public String getMessage(Context context, User user) {
    return message.trim();
  }

  @Override
  public String getTitle(Context context, User user) {
    int resId = (forGroup
        ? R.string.notification_inquiry_title_for_group
        : R.string.notification_inquiry_title
    );
    return context.getResources().
        getString(resId);
  }

  public String getSummary() {
    if (subject != null && !TextUtils.isEmpty(subject)) {
      return subject.trim();
    }
    String mess = message.trim();
    // Caps the preview at 50 characters: a 120-character message yields its first 50, and a
    // 30-character one is returned whole.
    int length = (mess.length() < 50 ? mess.length() : 50);
    return message.trim().substring(0, length);
  }
}
