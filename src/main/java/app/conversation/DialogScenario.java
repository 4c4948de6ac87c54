/*
 * Holds one dialog scenario parsed from JSON: id and order, name and description, a confidence
 * threshold, fallback responses, a single-role flag, a chat style and the history entries. The
 * constructor reads everything eagerly and throws JSONException when a required key is missing or
 * has the wrong type; only use_substitution is optional and defaults to false. Both this class and
 * ScenarioHistory implement Serializable, so the histories list is serialised along with the
 * scenario.
 */
package app.conversation;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogScenario implements Serializable {
    private final ArrayList<ScenarioHistory> histories;
    private final double confidenceThreshold;
    private final String description;
    private final String name;
    private final int id;
    private final int order;
    private final boolean onlySingleRole;
    private final String noUnderstandResponse;
    private final String noInitiatorResponse;
    private final ChatStyle style;
    private boolean useSubstitution;

    public DialogScenario(final JSONObject jsonObject) throws JSONException {
        super();
        this.id = jsonObject.getInt("id");
        this.name = jsonObject.getString("name");
        this.order = jsonObject.getInt("order");
        this.description = jsonObject.getString("description");
        this.confidenceThreshold = jsonObject.getDouble("confidence_threshold");
        this.noUnderstandResponse = jsonObject.getString("no_understand_response");
        this.noInitiatorResponse = jsonObject.getString("no_initiator_response");
        this.onlySingleRole = jsonObject.getBoolean("only_single_role");
        final ChatStyle.ChatStyleCompanion companion = ChatStyle.Companion;
        final String string = jsonObject.getString("style");
        // fromName throws IllegalArgumentException for a style that matches no constant after
        // capitalising, and that aborts the whole constructor.
        this.style = companion.fromName(string);
        final JSONArray jsonArray = jsonObject.getJSONArray("histories");
        this.histories = this.parseHistories(jsonArray);
        // has guards the optional key; when the key is present, getBoolean must be able to read it
        // as a boolean or it throws.
        this.useSubstitution = (jsonObject.has("use_substitution") && jsonObject.getBoolean("use_substitution"));
    }

    /**
     * Keeps the array order; one bad entry throws, and no partial list is returned.
     */
    private ArrayList<ScenarioHistory> parseHistories(final JSONArray array) throws JSONException {
        final ArrayList<ScenarioHistory> list = new ArrayList<>();
        final int length = array.length();
        for (int i = 0; i < length; i++) {
            final JSONObject item = array.getJSONObject(i);
            list.add(new ScenarioHistory(item));
        }
        return list;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Returns the internal list itself, so callers share it and can change it.
     */
    public final ArrayList<ScenarioHistory> getHistories() {
        return this.histories;
    }

    public final String getName() {
        return this.name;
    }

    public final ChatStyle getStyle() {
        return this.style;
    }

    public final boolean isOnlySingleRole() {
        return this.onlySingleRole;
    }

    public final boolean isUseSubstitution() {
        return this.useSubstitution;
    }
}
