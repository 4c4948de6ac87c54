/*
 * Holds one course parsed from a JSON object. The list adapter shows it, and its id and mission
 * mode are forwarded when the course is opened.
 */
package app.lorledex;

import mission.Mission;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfo {

    private Integer courseId;
    private String courseNumber;
    private String courseName;
    private Integer courseLevel;
    private String courseStartDate;
    private String courseEndDate;
    private Mission.MissionType missionMode;

    /**
     * Every key is required, and a missing one throws JSONException out to the caller. getInt also
     * accepts a number written as a string. The mission mode is mapped from its text key by
     * MissionType.fromKey.
     */
    public CourseInfo(JSONObject object) throws JSONException {
        courseId = object.getInt("course_id");
        courseNumber = object.getString("course_number");
        courseName = object.getString("course_name");
        courseLevel = object.getInt("course_level");
        courseStartDate = object.getString("course_start_date");
        courseEndDate = object.getString("course_end_date");
        missionMode = Mission.MissionType.fromKey(object.getString("mission_mode"));
    }

    public String getCourseEndDate() {
        return courseEndDate;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public Mission.MissionType getMissionMode() {
        return missionMode;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getCourseStartDate() {
        return courseStartDate;
    }
}
