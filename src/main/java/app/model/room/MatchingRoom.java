/*
 * Scheduled room built for the "MatchingChatRoom" type. All parsing, parceling and timing rules
 * come from TimedRoom unchanged. CREATOR rebuilds it from a Parcel through the shared constructor
 * chain.
 */
package app.model.room;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchingRoom extends TimedRoom {
    public static final Parcelable.Creator<MatchingRoom> CREATOR = new Parcelable.Creator<MatchingRoom>() {
        public MatchingRoom createFromParcel(Parcel c) {
            return new MatchingRoom(c);
        }

        public MatchingRoom[] newArray(int c) {
            return new MatchingRoom[c];
        }
    };

    public MatchingRoom(Parcel parcel) {
        super(parcel);
    }

    public MatchingRoom(JSONObject data) throws JSONException, java.text.ParseException {
        super(data);
    }
}
