/*
 * Scheduled room built for the "PrivateChatRoom" type. It matches TimedRoom in every respect
 * except that isPrivate reports true. CREATOR restores it from a Parcel through the TimedRoom and
 * ChatRoom constructors.
 */
package app.model.room;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateRoom extends TimedRoom {
    public static final Parcelable.Creator<PrivateRoom> CREATOR = new Parcelable.Creator<PrivateRoom>() {
        public PrivateRoom createFromParcel(Parcel c) {
            return new PrivateRoom(c);
        }

        public PrivateRoom[] newArray(int c) {
            return new PrivateRoom[c];
        }
    };

    public PrivateRoom(Parcel parcel) {
        super(parcel);
    }

    public PrivateRoom(JSONObject data) throws JSONException, java.text.ParseException {
        super(data);
    }

    @Override
    public boolean isPrivate() {
        return true;
    }
}
