/*
 * Builds an ActionCable command frame from the command's key, the channel identifier and optional
 * ActionMessage data.
 */
package request;

import app.action.ActionMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ActionCable command: the identifier and the data travel as JSON strings inside the frame.
 */
public class CommandRequest extends JsonRequest {
    private final Command command;
    private final ChannelIdentifier identifier;
    private final ActionMessage data;

    public CommandRequest(Command command, ChannelIdentifier identifier) {
        // Subscribe and unsubscribe carry no data, so data stays null and toJson leaves out the
        // "data" key.
        this(command, identifier, null);
    }

    public CommandRequest(Command command, ChannelIdentifier identifier, ActionMessage data) {
        this.command = command;
        this.identifier = identifier;
        this.data = data;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", command.key);
        // The nested object becomes text, e.g. "{\"channel\":\"MatchingChannel\",\"id\":3}", not a
        // JSON object.
        json.put("identifier", identifier.toJson().toString());
        if (data != null) {
            json.put("data", data.toJson().toString());
        }
        return json;
    }

    public enum Command {
        SUBSCRIBE("subscribe"),
        UNSUBSCRIBE("unsubscribe"),
        MESSAGE("message");

        /**
         * The exact command word the server expects on the wire.
         */
        private final String key;

        Command(String key) {
            this.key = key;
        }
    }
}
