/*
 * Holds one mission row from the history response, read from a JSON object by the constructor. All
 * eight keys are required: a missing key or one of the wrong type throws JSONException, which the
 * load task reports as "Error".
 */
package app.lorledex;

import mission.Mission;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionItem {
    private int id;
    private String uid;
    private String name;
    private String icon;
    private boolean completed;
    private String completedTime;
    private int recordId;
    private Mission.MissionType mode;

    public MissionItem(JSONObject object) throws JSONException {
        id = object.getInt("mission_id");
        uid = object.getString("mission_uid");
        name = object.getString("mission_name");
        icon = object.getString("mission_icon");
        completed = object.getBoolean("is_completed");
        // org.json returns a JSON null here as the text "null".
        completedTime = object.getString("completed_time");
        recordId = object.getInt("user_mission_record_id");
        // The mode key is converted by Mission.MissionType.fromKey; a COURSE result is later
        // replaced by the course's own mode.
        mode = Mission.MissionType.fromKey(object.getString("mission_mode"));
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public Mission.MissionType getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public int getRecordId() {
        return recordId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getCompletedTime() {
        return completedTime;
    }
}
