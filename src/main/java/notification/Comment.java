/*
 * Represents a comment on a feed item, built from server JSON or restored from a Parcel, and shown
 * next to notices through FeedItem. Close and reopen comments are status changes identified by
 * their type string, and for those the constructor skips the deleted flag and the message.
 * Equality and hash code depend only on the id. writeToParcel and the Parcel constructor must
 * agree on field order.
 */
package notification;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import app.core.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable, FeedItem {
    private Integer id;
    private User poster;
    private String type;
    private String message;
    private Date createdAt;
    private Boolean deleted = false;

    public Comment(JSONObject object) throws JSONException {
        this.type = object.getString("type");
        this.id = object.getInt("id");
        this.createdAt = AppUtils.parseDate(object.getString("created_at"));
        this.poster = new User(object.getJSONObject("poster"));

        // Status-change comments keep message null and deleted false even if the JSON carries
        // those keys.
        if (!isStatusChange()) {
            if (object.has("deleted")) {
                this.deleted = object.getBoolean("deleted");
            }
            if (object.has("message")) {
                this.message = object.getString("message");
            }
        }
    }

    @Override
    public boolean isPostedBy(int userId) {
        return poster.getId() == userId;
    }

    @Override
    public User getPoster() {
        return poster;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public String getMessage(Context context) {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Comment)) {
            return false;
        }
        Comment other = (Comment) o;
        // Two comments are equal when their ids match, whatever their content, so two parses of
        // the same comment with different text still compare equal.
        return this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Unboxes the id, which keeps hashCode consistent with equals because equal ids give equal
        // hashes.
        return this.id;
    }

    @Override
    public void loadIcon(Context context, ImageView imageView) {
        poster.loadAvatar(context, imageView);
    }

    public static final Parcelable.Creator<Comment> CREATOR
            = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly: id, time, type, message, poster,
     * deleted.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        // Stores the date as epoch milliseconds, so createdAt must be non-null when the comment is
        // parcelled.
        out.writeLong(this.createdAt.getTime());
        out.writeString(this.type);
        out.writeString(this.message);
        out.writeParcelable(this.poster, flags);
        // The Boolean is flattened to one byte: 1 for TRUE, and 0 for FALSE or null.
        out.writeByte((byte) (Boolean.TRUE.equals(this.deleted) ? 1 : 0));
    }

    public Comment(Parcel in) {
        this.id = in.readInt();
        this.createdAt = new Date(in.readLong());
        this.type = in.readString();
        this.message = in.readString();
        // User's class loader is passed so the nested Parcelable can be rebuilt as a User.
        this.poster = (User) in.readParcelable(User.class.getClassLoader());
        this.deleted = in.readByte() != 0;
    }

    public Date getDate() {
        return createdAt;
    }

    public Integer getId() {
        return id;
    }

    public Boolean isCloseComment() {
        return type.equals("ForumCloseComment");
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public Boolean isReopenComment() {
        return type.equals("ForumReopenComment");
    }

    public Boolean isStatusChange() {
        // True for the ForumCloseComment and ForumReopenComment types; any other type counts as an
        // ordinary comment.
        return isCloseComment() || isReopenComment();
    }
}
