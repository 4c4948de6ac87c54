package mission;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A course of the v1 course list (the mission picker's rows are "course - mission").
 */
public class Course {
    private final int courseId;
    private final String courseName;

    public Course(JSONObject json) throws JSONException {
        courseId = json.getInt("course_id");
        courseName = json.getString("course_name");
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }
}
