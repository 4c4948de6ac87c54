/*
 * Builds the identifier object naming a channel and a record id; CommandRequest nests its string
 * form inside each command frame it sends.
 */
package request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ActionCable channel and record a command is for, e.g. {"channel":"MatchingChannel","id":3}.
 */
public class ChannelIdentifier extends JsonRequest {
    private final String channel;
    private final int id;

    public ChannelIdentifier(String channel, int id) {
        this.channel = channel;
        this.id = id;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("channel", channel);
        json.put("id", id);
        return json;
    }
}
