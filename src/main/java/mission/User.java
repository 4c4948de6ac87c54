/*
 * Holds a user's id, username, first and last name and display name, parsed from a JSON string or
 * restored from a parcel. An id of -1 means no id was given. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package mission;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    int id;
    String username, firstname, lastname, name;

    public User() {
        // With no JSON the id is -1 and the name fields are empty, but username is left null.
        id = -1;
        firstname = lastname = name = "";
    }

    public User(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        // id is optional and falls back to -1; the four name keys are required, and a missing one
        // throws JSONException.
        id = jsonObject.has("id") ? jsonObject.getInt("id") : -1;
        username = jsonObject.getString("username");
        firstname = jsonObject.getString("firstname");
        lastname = jsonObject.getString("lastname");
        name = jsonObject.getString("name");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The display name field is not included in this text.
        return "<id=" + id +
                ", username=" + username +
                ", firstname=" + firstname +
                ", lastname=" + lastname + ">";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, username, firstname, lastname, name.
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(name);
    }

    protected User(Parcel src) {
        id = src.readInt();
        username = src.readString();
        firstname = src.readString();
        lastname = src.readString();
        name = src.readString();
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel src) {
            return new User(src);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
