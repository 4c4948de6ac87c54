/*
 * Room kind that is always open: any user may post, and it never counts as ended or upcoming. Its
 * schedule text is a fixed resource string. It adds no fields, so after JSON parsing its owner,
 * dates and members stay unset.
 */
package app.model.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoungeRoom extends ChatRoom {
    public static final Parcelable.Creator<LoungeRoom> CREATOR = new Parcelable.Creator<LoungeRoom>() {
        public LoungeRoom createFromParcel(Parcel c) {
            return new LoungeRoom(c);
        }

        public LoungeRoom[] newArray(int c) {
            return new LoungeRoom[c];
        }
    };

    public LoungeRoom(Parcel parcel) {
        super(parcel);
    }

    /**
     * The type is checked only after the shared fields parse, so a wrong type throws once the base
     * constructor has succeeded.
     */
    public LoungeRoom(JSONObject data) throws JSONException, java.text.ParseException {
        super(data);
        String type = data.getString("type");
        if (!type.equals("LoungeRoom")) {
            throw new IllegalArgumentException("unsupported type: " + type);
        }
    }

    @Override
    public boolean canPost(int userId) {
        return true;
    }

    @Override
    public boolean isEnded() {
        return false;
    }

    @Override
    public boolean isAlwaysOpen() {
        return true;
    }

    @Override
    public boolean isUpcoming() {
        return false;
    }

    @Override
    public void bindSchedule(TextView textView) {
        textView.setText(R.string.chat_room_all_time_available);
    }
}
