/*
 * Holds one role's progress in a scenario, read from JSON: the role number, whether it is
 * completed and how many tries were made.
 */
package app.conversation;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScenarioHistory implements Serializable {
    private int numberOfTries;
    private boolean completed;
    private int role;
    /**
     * All three keys are required; a missing or mistyped key throws JSONException.
     */
    public ScenarioHistory(final JSONObject jsonObject) throws JSONException {
        super();
        this.role = jsonObject.getInt("role");
        this.completed = jsonObject.getBoolean("is_completed");
        this.numberOfTries = jsonObject.getInt("number_of_tries");
    }
    
    public final int getNumberOfTries() {
        return this.numberOfTries;
    }
    
    public final int getRole() {
        return this.role;
    }
    
    public final boolean isCompleted() {
        return this.completed;
    }
}
