/*
 * A Mission is the leaf activity with no fields of its own, so its Parcel form is exactly the base
 * id, type label and name.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Mission extends Activity2 {

    public static final Parcelable.Creator<Mission> CREATOR
            = new Parcelable.Creator<Mission>() {
        public Mission createFromParcel(Parcel in) {
            return new Mission(in);
        }

        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };

    public Mission(Parcel in) {
        super(in);
    }

    public Mission(JSONObject object) throws JSONException {
        super(object);
        // Sets MISSION regardless of any "type" value in the JSON.
        type = ActivityType.MISSION;
    }
}
