/*
 * Reports new comments on an inquiry by wrapping the original inquiry, parsed from data.inquiry,
 * as an InquiryNotification. The message combines the new comment count with the inquiry's
 * summary. The inquiry's own title and message stay reachable for detail views.
 */
package notification;

import android.content.Context;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryCommentedNotification extends Notification2 {
  int newCommentsCount = 0;
  InquiryNotification inquiry;

  public InquiryCommentedNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");
    this.newCommentsCount = data.getInt("new_comments_count");
    JSONObject inquiryObj = data.getJSONObject("inquiry");
    // The nested object must itself have notification shape, including id, type, commentable and
    // its own data, or parsing throws.
    this.inquiry = new InquiryNotification(inquiryObj);
  }

  @Override
  public String getMessage(Context context, User user) {
    return context.getResources()
        .getString(R.string.notification_inquiry_commented_message,
            newCommentsCount,
            inquiry.getSummary());
  }

  @Override
  public String getTitle(Context context, User user) {
    return context.getResources().getString(R.string.notification_inquiry_commented_title);
  }

  public String getInquiryMessage(Context context, User user) {
    return inquiry.getMessage(context, user);
  }

  public String getInquiryTitle(Context context, User user) {
    return inquiry.getTitle(context, user);
  }
}
