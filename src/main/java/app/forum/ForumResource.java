/*
 * Holds the type, numeric id and name of the resource a topic belongs to, built either from a JSON
 * object or from a Parcel. ForumTopic stores one and writes it with writeParcelable, so it travels
 * inside the topic between Android components.
 */
package app.forum;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumResource implements Parcelable {
    String type;
    int resourceId;
    String name;

    /**
     * Reads in the order writeToParcel writes (id, type, name), which differs from the JSON read
     * order; changing only one parcel side would shift every field.
     */
    public ForumResource(Parcel in) {
        resourceId = in.readInt();
        type = in.readString();
        name = in.readString();
    }

    public ForumResource(JSONObject object) throws JSONException {
        type = object.getString("type");
        resourceId = object.getInt("id");
        name = object.getString("name");
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getName() { return name; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(resourceId);
        parcel.writeString(type);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator<ForumResource> CREATOR = new Parcelable.Creator<ForumResource>() {

        @Override
        public ForumResource createFromParcel(Parcel parcel) {
            return new ForumResource(parcel);
        }

        @Override
        public ForumResource[] newArray(int i) {
            return new ForumResource[i];
        }
    };
}
