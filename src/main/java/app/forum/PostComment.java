/*
 * A single forum comment parsed from a JSON object or restored from a Parcel, exposed through
 * ForumItem. Its type string separates ordinary comments from status-change comments that close or
 * reopen a topic; for those, message and deleted are not read, so message stays null and deleted
 * stays false. Equality and hash code use only the comment id.
 */
package app.forum;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostComment implements Parcelable, ForumItem {
    private Integer commentId;
    private Date createdAt;
    private String type;
    private String message;
    private ForumUser poster;
    private Boolean deleted  = false;

    /**
     * type is read first because isStatusChange below depends on it; message and deleted are
     * optional keys, so a plain comment without them keeps a null message and deleted false.
     */
    public PostComment(JSONObject object) throws JSONException, ParseException {
        type = object.getString("type");
        commentId = object.getInt("id");
        createdAt = AppUtils.parseDate(object.getString("created_at"));
        poster = new ForumUser(object.getJSONObject("poster"));
        if (!isStatusChange()) {
            if (object.has("deleted")) {
                deleted = object.getBoolean("deleted");
            }
            if (object.has("message")) {
                message = object.getString("message");
            }
        }
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, time, type, message, poster, deleted.
     */
    public PostComment(Parcel in) {
        commentId = in.readInt();
        createdAt = new Date(in.readLong());
        type = in.readString();
        message = in.readString();
        poster = in.readParcelable(ForumUser.class.getClassLoader());
        deleted = in.readByte() != 0;
    }

    @Override
    public boolean isPostedBy(int userId) {
        return poster.getUserId() == userId;
    }

    @Override
    public ForumUser getPoster() {
        return poster;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Date getCreatedTime() {
        return createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PostComment)) {
            return false;
        }
        PostComment other = (PostComment) obj;
        // Comments with the same id are equal even if other fields differ, matching hashCode,
        // which returns the id itself (id 42 hashes to 42).
        return commentId.equals(other.commentId);
    }

    public Integer getId() {
        return commentId;
    }

    public Boolean isClosingComment() {
        return type.equals("ForumCloseComment");
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Boolean isDeleted() { return deleted; }

    @Override
    public int hashCode() {
        return commentId;
    }

    public Boolean isReopeningComment() {
        return type.equals("ForumReopenComment");
    }

    /**
     * True for the two types ForumCloseComment and ForumReopenComment; any other type counts as an
     * ordinary comment.
     */
    public Boolean isStatusChange() {
        return isClosingComment() || isReopeningComment();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(commentId);
        parcel.writeLong(createdAt.getTime());
        parcel.writeString(type);
        parcel.writeString(message);
        parcel.writeParcelable(poster, i);
        // The Boolean is unboxed and stored as one byte, 1 for deleted and 0 otherwise, which the
        // Parcel constructor turns back with != 0.
        parcel.writeByte((byte) (deleted ? 1 : 0));
    }

    public static final Parcelable.Creator<PostComment> CREATOR = new Parcelable.Creator<PostComment>() {

        @Override
        public PostComment createFromParcel(Parcel parcel) {
            return new PostComment(parcel);
        }

        @Override
        public PostComment[] newArray(int i) {
            return new PostComment[i];
        }
    };


}
