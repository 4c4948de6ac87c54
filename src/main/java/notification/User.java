/*
 * A user parsed from JSON, where all five fields are required, or restored from a Parcel so it can
 * travel inside Comment parcels. It also supplies the avatar shown for posters.
 */
package notification;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    int id;
    String type;
    String username;
    String name;
    String avatarName;

    public User(JSONObject obj) throws JSONException {
        this.type = obj.getString("type");
        this.id = obj.getInt("id");
        this.username = obj.getString("username");
        this.name = obj.getString("name");
        this.avatarName = obj.getString("avatar_name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void loadAvatar(Context context, ImageView imageView) {
        if (TextUtils.isEmpty(avatarName)) {
        }else {
        }
        // Sets the generic person drawable on the view.
        imageView.setImageResource(R.drawable.baseline_person_24);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order id, type, username, name, avatarName must match the Parcel constructor's
        // read order, or fields shift into the wrong slots.
        out.writeInt(this.id);
        out.writeString(this.type);
        out.writeString(this.username);
        out.writeString(this.name);
        out.writeString(this.avatarName);
    }

    /**
     * CREATOR is the hook Android's Parcel uses to rebuild Users, including when Comment reads its
     * poster.
     */
    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User(Parcel in) {
        this.id = in.readInt();
        this.type = in.readString();
        this.username = in.readString();
        this.name = in.readString();
        this.avatarName = in.readString();
    }

}
