/*
 * Identity and display data of a forum user, parsed from JSON or restored from a Parcel;
 * ForumTopic and PostComment hold one as their poster, and TopicMember extends it with an
 * acceptance flag.
 */
package app.forum;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUser implements Parcelable {
    int userId;
    String type;
    String username;
    String displayName;
    String avatarName;

    /**
     * The type, id, username and name keys are required and throw JSONException when absent;
     * avatar_name is optional, so avatarName stays null without it.
     */
    public ForumUser(JSONObject object) throws JSONException {
        type = object.getString("type");
        userId = object.getInt("id");
        username = object.getString("username");
        displayName = object.getString("name");
        if (object.has("avatar_name")) {
            avatarName = object.getString("avatar_name");
        }
    }

    public ForumUser(Parcel in) {
        userId = in.readInt();
        type = in.readString();
        username = in.readString();
        displayName = in.readString();
        avatarName = in.readString();
    }

    public String getAvatarName() {
        return avatarName;
    }

    public int getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor, and TopicMember appends its own value
     * after these five, so inserting a field here shifts its read too.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeString(type);
        parcel.writeString(username);
        parcel.writeString(displayName);
        parcel.writeString(avatarName);
    }

    public static final Parcelable.Creator<ForumUser> CREATOR = new Parcelable.Creator<ForumUser>() {

        @Override
        public ForumUser createFromParcel(Parcel parcel) {
            return new ForumUser(parcel);
        }

        @Override
        public ForumUser[] newArray(int i) {
            return new ForumUser[i];
        }
    };
}
