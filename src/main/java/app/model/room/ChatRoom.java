/*
 * Models a chat room that can be built from a server JSON object or restored from an Android
 * Parcel, with subclasses supplying the rules for each room kind. fromJson reads the "type" field
 * and hands the object to the matching subclass constructor, which calls the JSON constructor here
 * for the shared fields. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, so adding a field means changing both. The base class gives fixed answers to the
 * posting and schedule questions, and the bind methods put the room's text into TextViews.
 */
package app.model.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.core.AppUtils;

import app.forum.ForumResource;
import app.forum.ForumUser;
import app.forum.TopicMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatRoom implements Parcelable {

    Integer roomId;
    Date createdAt;
    String name;
    String description;
    ForumResource resource;
    ForumUser owner;
    String token;
    String welcomeMessage;
    RoomMode mode;
    List<TopicMember> members;
    List<ForumUser> activeUsers;
    Date startAt;
    Date endAt;
    /**
     * Set only through setPosition. It is neither parceled nor read from JSON, so a restored or
     * freshly parsed room holds 0.
     */
    int position;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any mismatch shifts every later
     * read and corrupts the rest of the room.
     */
    public ChatRoom(Parcel parcel) {
        roomId = parcel.readInt();
        createdAt = new Date(parcel.readLong());
        name = parcel.readString();
        description = parcel.readString();
        resource = parcel.readParcelable(ForumResource.class.getClassLoader());
        owner = parcel.readParcelable(ForumUser.class.getClassLoader());
        token = parcel.readString();
        // a negative value marks a missing date
        long startTime = parcel.readLong();
        if (startTime >= 0) {
            startAt = new Date(startTime);
        }
        long endTime = parcel.readLong();
        if (endTime >= 0) {
            endAt = new Date(endTime);
        }
        // Each list is created first because readTypedList fills a list it is given rather than
        // returning a new one.
        members = new ArrayList<>();
        parcel.readTypedList(members, TopicMember.CREATOR);
        activeUsers = new ArrayList<>();
        parcel.readTypedList(activeUsers, ForumUser.CREATOR);
        welcomeMessage = parcel.readString();
        // Mode travels by enum name, not by API name, so valueOf is the matching reverse. For
        // example, HQ_S is written and read as "HQ_S".
        mode = RoomMode.valueOf(parcel.readString());
    }

    /**
     * Fills only the fields every room kind shares. Owner, start, end and members stay null here
     * and are set only by TimedRoom.
     */
    public ChatRoom(JSONObject data) throws JSONException {
        roomId = data.getInt("id");
        createdAt = AppUtils.parseDate(data.getString("created_at"));
        name = data.getString("name");
        // isNull is true for a missing key or a JSON null, so the field stays null instead of
        // holding the text "null".
        if (!data.isNull("description")) {
            description = data.getString("description");
        }
        if (!data.isNull("welcome_message")) {
            welcomeMessage = data.getString("welcome_message");
        }
        resource = new ForumResource(data.getJSONObject("resource"));
        token = data.getString("token");
        // An unrecognized mode string falls back to NONE instead of failing the whole room.
        try {
            mode = RoomMode.fromApiName(data.getString("mode"));
        } catch (IllegalArgumentException e) {
            mode = RoomMode.NONE;
        }
        activeUsers = new ArrayList<>();
        JSONArray activeUserList = data.getJSONArray("active_users");
        for (int i = 0; i < activeUserList.length(); i++) {
            // Each entry is fetched as a string and parsed again into an object, so an entry may
            // be a nested object or a JSON-encoded string.
            ForumUser activeUser = new ForumUser(new JSONObject(activeUserList.getString(i)));
            activeUsers.add(activeUser);
        }
    }

    /**
     * An unknown type throws the unchecked IllegalArgumentException, not JSONException. For
     * example, "PrivateChatRoom" yields a PrivateRoom, which is parsed through TimedRoom.
     */
    public static ChatRoom fromJson(JSONObject data) throws JSONException, java.text.ParseException {
        String type = data.getString("type");
        switch (type) {
            case "LoungeRoom":
                return new LoungeRoom(data);
            case "MatchingChatRoom":
                return new MatchingRoom(data);
            case "PrivateChatRoom":
                return new PrivateRoom(data);
            default:
                throw new IllegalArgumentException("unsupported type: " + type);
        }
    }

    /**
     * The base answer denies posting. LoungeRoom lets every user post, and TimedRoom checks
     * membership.
     */
    public boolean canPost(int userId) {
        return false;
    }

    public List<ForumUser> getActiveUsers() {
        return activeUsers;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndAt() {
        return endAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Whether the room offers its own timeline menu; no room does. */
    public boolean hasTimelineMenu() {
        return false;
    }

    /** The room's row in the list it was opened from; nothing reads it back. */
    public void setPosition(int position) {
        this.position = position;
    }

    public Integer getRoomId() {
        return roomId;
    }

    /**
     * Equality and hash use only roomId, which both constructors always set. Rooms of different
     * kinds with the same id therefore compare equal and collide in sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatRoom)) {
            return false;
        }
        ChatRoom other = (ChatRoom) o;
        return roomId.equals(other.roomId);
    }

    @Override
    public int hashCode() {
        return roomId.hashCode();
    }

    /**
     * Returns one name per member in list order, with duplicates kept.
     */
    public List<String> getMemberNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            names.add(members.get(i).getDisplayName());
        }
        return names;
    }

    public RoomMode getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public ForumUser getOwner() {
        return owner;
    }

    public Date getStartAt() {
        return startAt;
    }

    public String getToken() {
        return token;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    /**
     * These base answers apply to a kind without its own rules. LoungeRoom and TimedRoom override
     * the ended and upcoming checks with real ones.
     */
    public boolean isEnded() {
        return true;
    }

    public boolean isAlwaysOpen() {
        return false;
    }

    public boolean isPrivate() {
        return false;
    }

    public boolean hasSchedule() {
        return false;
    }

    public boolean isUpcoming() {
        return true;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so a missing description sets the view to GONE,
     * where it takes no space.
     */
    public void bindDescription(TextView textView) {
        if (TextUtils.isEmpty(getDescription())) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getDescription());
        }
    }

    public void bindName(TextView textView) {
        textView.setText(getName());
    }

    /**
     * Null dates are written as -1, which the Parcel constructor reads back as missing. The write
     * order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(roomId);
        dest.writeLong(createdAt.getTime());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelable(resource, i);
        dest.writeParcelable(owner, i);
        dest.writeString(token);
        if (startAt == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(startAt.getTime());
        }
        if (endAt == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(endAt.getTime());
        }
        dest.writeTypedList(members);
        dest.writeTypedList(activeUsers);
        dest.writeString(welcomeMessage);
        // Writes name() rather than the API name so that valueOf on read finds the constant.
        dest.writeString(mode.name());
    }

    /**
     * Shows the start and end in local time as "start - end". LoungeRoom replaces this with a
     * fixed string.
     */
    public void bindSchedule(TextView textView) {
        String message = String.format("%s - %s",
                AppUtils.formatLocalDateTime(getStartAt()),
                AppUtils.formatLocalDateTime(getEndAt()));
        textView.setText(message);
    }
}
