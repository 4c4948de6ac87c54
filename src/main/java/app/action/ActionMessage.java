/*
 * Base for action requests: each subclass fixes an ActionType in its constructor, and toJson
 * writes that type's label under the "action" key of a new JSON object.
 */
package app.action;

import request.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクション情報をマッピングするためのデータクラス
 */

public abstract class ActionMessage extends JsonRequest {

    private ActionType type;

    ActionMessage(ActionType type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The lowercase label, not the enum constant name, goes into the JSON; for example, CANCEL
        // becomes "cancel".
        json.put("action", type.getLabel());
        return json;
    }

    public enum ActionType {
        MATCH("match"),
        CANCEL("cancel"),
        LEAVE("leave"),
        REFRESH("refresh"),
        MESSAGE("message");

        private final String label;

        ActionType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
