/*
 * Wraps one action's JSON definition and reads its label, colour, sound and motion from it on each
 * call. It goes through a Parcel as the JSON text and is rebuilt by parsing that text again.
 */
package app.chat.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** An action button of a live room, as the room's actions list defines it. */
public class ActionButtonItem implements Parcelable {
    public static final Parcelable.Creator<ActionButtonItem> CREATOR = new Parcelable.Creator<ActionButtonItem>() {
        @Override
        public ActionButtonItem createFromParcel(Parcel source) {
            try {
                // A string that is not valid JSON cannot become an item, so parsing errors surface
                // as an unchecked exception.
                return new ActionButtonItem(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ActionButtonItem[] newArray(int size) {
            return new ActionButtonItem[size];
        }
    };

    private final JSONObject action;

    public ActionButtonItem(JSONObject action) {
        this.action = action;
    }

    /** The action as it is sent to the room. */
    public JSONObject getAction() {
        return action;
    }

    public String getLabel() {
        // A missing label gives an empty string, never null.
        return action.optString("label", "");
    }

    public Integer getColor() {
        // isNull is true for both an absent key and JSON null, so either gives null; a colour
        // string Color.parseColor does not recognise throws IllegalArgumentException.
        return action.isNull("color") ? null : Color.parseColor(action.optString("color"));
    }

    public String getSoundUrl() {
        return action.isNull("sound") ? null : action.optString("sound");
    }

    public boolean isSoundEnabled() {
        return getSoundUrl() != null;
    }

    public boolean isMotionEnabled() {
        // As with colour, an absent key and JSON null both count as no motion.
        return !action.isNull("motion");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; createFromParcel reads it back with one readString.
        dest.writeString(action.toString());
    }
}
