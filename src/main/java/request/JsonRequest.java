package request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message sent to the ActionCable server as JSON.
 */
public abstract class JsonRequest {
    public abstract JSONObject toJson() throws JSONException;
}
