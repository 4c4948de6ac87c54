/*
 * Abstract base of all notification types, holding the id, type, optional poster, comment count
 * and commentable flag parsed from the common JSON fields. The static parse method chooses the
 * subclass from the "type" string. Subclasses override title, message, privacy, opening and detail
 * binding where the defaults do not fit.
 */
package notification;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import exceptions.UnknownTypeException;

public abstract class Notification2 {
  String type;
  int id;
  User poster;
  private int commentsCount = 0;
  private boolean commentable = false;

  public Notification2(JSONObject object) throws JSONException {
    this.id = object.getInt("id");
    this.type = object.getString("type");
    // poster and comments_count are optional, while id, type and commentable must be present or
    // the JSON getter throws.
    if (object.has("poster")) {
      this.poster = new User(object.getJSONObject("poster"));
    }
    this.commentable = object.getBoolean("commentable");
    if (object.has("comments_count")) {
      this.commentsCount = object.getInt("comments_count");
    }
  }

  public static Notification2 parse(JSONObject object) throws UnknownTypeException, JSONException {
    String type = object.getString("type");
    switch (type) {
      case "GroupNotification":
        return new GroupNotification(object);
      case "SystemNotification":
        return new SystemNotification(object);
      case "ForumCommentedNotification":
        return new ForumCommentedNotification(object);
      case "InquiryNotification":
        return new InquiryNotification(object);
      // The server type name differs from the class name here: ChatRoomInvitedNotification builds
      // a ChatRoomInvitationNotification.
      case "ChatRoomInvitedNotification":
        return new ChatRoomInvitationNotification(object);
      case "ForumInvitedNotification":
        return new ForumInvitedNotification(object);
      case "ForumCreatedNotification":
        return new ForumCreatedNotification(object);
      case "InquiryCommentedNotification":
        return new InquiryCommentedNotification(object);
      // Any unlisted type string throws UnknownTypeException, which also fails construction of the
      // enclosing Notice.
      default:
        throw new UnknownTypeException(type);
    }
  }

  public abstract String getMessage(Context context, User user);

  public abstract String getTitle(Context context, User user);

  public int getCommentsCount() {
    return commentsCount;
  }

  public User getPoster() {
    return poster;
  }

  public boolean isOpenable() {
    return false;
  }

  public void open(Context context, int selectedAppId) {
  }

  public void incrementCommentsCount() {
    this.commentsCount += 1;
  }

  public boolean isCommentable() {
    return commentable;
  }

  public boolean isPrivate() {
    return false;
  }

  public void bindDetail(Context context, TextView detailView) {
    // Non-private notifications hide the detail view; private ones leave the view as it is unless
    // a subclass overrides this method.
    if (!isPrivate()) {
      detailView.setVisibility(View.GONE);
    }
  }
}
