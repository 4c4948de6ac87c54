package app.chat.model;

import android.graphics.Color;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action a member performed in a live room: the action button's definition (id, label, balloon
 * text and colour, sound, motion) and when it was performed.
 */
public class ChatEntry {
    private final JSONObject action;
    private final Date date;
    private final String id;
    private final String text;
    private final String defaultText;
    private final Integer color;
    private final String sound;
    private final String motion;
    private final boolean hidden;

    public ChatEntry(JSONObject action, Date date) throws JSONException, ParseException {
        this.action = action;
        this.date = date;
        id = action.getString("id");
        text = action.isNull("text") ? null : action.getString("text");
        defaultText = action.optString("label", "");
        color = action.isNull("color") ? null : Color.parseColor(action.getString("color"));
        sound = action.isNull("sound") ? null : action.getString("sound");
        motion = action.isNull("motion") ? null : action.getString("motion");
        hidden = action.optBoolean("hidden", false);
    }

    public JSONObject getAction() {
        return action;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public Integer getColor() {
        return color;
    }

    public Integer getBalloonColor() {
        return color;
    }

    /** The URL of the sound the action plays, or null. */
    public String getSound() {
        return sound;
    }

    public String getMotion() {
        return motion;
    }

    /** A hidden action shows no balloon on the avatar. */
    public boolean isHidden() {
        return hidden;
    }

    public boolean isSameAs(ChatEntry other) {
        return other != null && id.equals(other.id);
    }

    public String getDescription() {
        return id + " (" + defaultText + ") at " + date;
    }
}
