/*
 * A forum topic built from a server JSON object or from a Parcel, wrapped by TopicItem and
 * HeaderItem for lists and exposed through ForumItem. It holds the poster, resource, latest
 * comment and comment count, plus optional dates for the last comment and for closing; a non-null
 * closing date is what makes the topic closed. Private topics also carry a member list that
 * isAcceptedMember searches, while public topics leave members null. Two topics are equal when
 * their ids match.
 */
package app.forum;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumTopic implements Parcelable, ForumItem {

    private Integer topicId;
    private Date createdAt;
    private String title;
    private String message;
    private ForumUser poster;
    private ForumResource resource;
    private Integer commentsCount;
    private PostComment latestComment;
    private boolean privateTopic;
    private Date lastCommentAt;
    private List<TopicMember> members;
    private Date closedAt;

    /**
     * The id, created_at, title, message, comments_count, poster, resource and for_private keys
     * are required, and the getters throw JSONException when one is missing.
     */
    public ForumTopic(JSONObject object) throws JSONException, ParseException {
        topicId = object.getInt("id");
        createdAt = AppUtils.parseDate(object.getString("created_at"));
        title = object.getString("title");
        message = object.getString("message");
        commentsCount = object.getInt("comments_count");
        poster = new ForumUser(object.getJSONObject("poster"));
        resource = new ForumResource(object.getJSONObject("resource"));
        if (object.has("latest_comment")) {
            latestComment = new PostComment(object.getJSONObject("latest_comment"));
        }
        if (object.has("last_comment_at")) {
            lastCommentAt = AppUtils.parseDate(object.getString("last_comment_at"));
        }
        // Unlike the two optional keys above, closed_at is also checked for JSON null, so an
        // explicit null leaves the topic open.
        if (object.has("closed_at") && !object.isNull("closed_at")) {
            closedAt = AppUtils.parseDate(object.getString("closed_at"));
        }
        privateTopic = object.getBoolean("for_private");
        if (privateTopic) {
            members = new ArrayList<>();
            // Members are read only for private topics; each array entry is taken as a string and
            // parsed into its own JSONObject before it becomes a TopicMember.
            JSONArray membersArray = object.getJSONArray("members");
            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject memberObject = new JSONObject(membersArray.getString(i));
                members.add(new TopicMember(memberObject));
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the optional member
     * list between the privacy byte and the closing time; any mismatch would misread every later
     * field.
     */
    public ForumTopic(Parcel in) {
        topicId = in.readInt();
        createdAt = new Date(in.readLong());
        title = in.readString();
        message = in.readString();
        resource = in.readParcelable(ForumResource.class.getClassLoader());
        poster = in.readParcelable(ForumUser.class.getClassLoader());
        commentsCount = in.readInt();
        latestComment = in.readParcelable(PostComment.class.getClassLoader());
        long lastCommentMillis = in.readLong();
        // -1 is the marker writeToParcel uses for a missing last-comment date, so lastCommentAt
        // stays null.
        if (lastCommentMillis != -1) {
            lastCommentAt = new Date(lastCommentMillis);
        }
        privateTopic = in.readByte() != 0;
        if (privateTopic) {
            members = new ArrayList<>();
            in.readList(members, TopicMember.class.getClassLoader());
        }
        long closedMillis = in.readLong();
        if (closedMillis != -1) {
            closedAt = new Date(closedMillis);
        }
    }

    public void incrementCommentsCount() {
        commentsCount ++;
    }

    @Override
    public boolean isPostedBy(int user_id) {
        return poster.getUserId() == user_id;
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
    public String getTitle() {
        return title;
    }

    public boolean isPrivate() {
        return privateTopic;
    }

    public List<String> getMemberNames() {
        List<String> memberNames = new ArrayList<>();
        // Names come out in the same order as members, which is created only for private topics.
        for (int i = 0; i < members.size(); i++) {
            memberNames.add(members.get(i).getDisplayName());
        }
        return memberNames;
    }

    public ForumResource getResource() { return resource; }

    public Integer getId() { return topicId; }

    public PostComment getLatestComment() { return latestComment; }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public Boolean isClosed() {
        return closedAt != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForumTopic)) {
            return false;
        }
        ForumTopic other = (ForumTopic) obj;
        // Only the id is compared, and hashCode returns that same id, so two copies of topic 17
        // from different fetches are equal and hash alike.
        return topicId.equals(other.topicId);
    }

    @Override
    public int hashCode() {
        return topicId;
    }

    public boolean isAcceptedMember(int userId) {
        if (!privateTopic) {
            // Public topics have no member restriction
            return true;
        }
        TopicMember member = null;
        // Linear search for the first member with this id: with members 7 (not accepted) and 9
        // (accepted), user 9 gets true, while 7 and an absent user 3 get false.
        for (int i = 0; i < members.size(); i++) {
            TopicMember currentMember = members.get(i);
            if (currentMember.getUserId() == userId) {
                member = currentMember;
                break;
            }
        }
        if (member == null) {
            return false;
        }
        return member.isAccepted();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(topicId);
        parcel.writeLong(createdAt.getTime());
        parcel.writeString(title);
        parcel.writeString(message);
        parcel.writeParcelable(resource, i);
        parcel.writeParcelable(poster, i);
        parcel.writeInt(commentsCount);
        // latestComment may be null; writeParcelable records that and readParcelable returns null,
        // so no -1 marker is needed here as it is for dates.
        parcel.writeParcelable(latestComment, i);
        // Dates are written as epoch milliseconds, with -1 standing for a missing last-comment
        // date.
        parcel.writeLong(lastCommentAt == null ? -1 : lastCommentAt.getTime());
        parcel.writeByte((byte) (privateTopic ? 1 : 0));
        // The list is written only for private topics; the reader relies on the preceding byte to
        // know whether to expect it.
        if (privateTopic) {
            parcel.writeList(members);
        }
        // A missing closedAt is written as -1 in the same way.
        parcel.writeLong(closedAt == null ? -1 : closedAt.getTime());
    }

    public static final Parcelable.Creator<ForumTopic> CREATOR = new Parcelable.Creator<ForumTopic>() {

        @Override
        public ForumTopic createFromParcel(Parcel parcel) {
            return new ForumTopic(parcel);
        }

        @Override
        public ForumTopic[] newArray(int i) {
            return new ForumTopic[i];
        }
    };

}
