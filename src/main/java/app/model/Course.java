/*
 * A Course is an activity holding an ordered list of Missions, read from a JSON "missions" array
 * or from a Parcel after the base fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Course extends Activity2 {

    List<Mission> missions;

    public static final Parcelable.Creator<Course> CREATOR
            = new Parcelable.Creator<Course>() {
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    /**
     * The base fields must be read first because writeToParcel writes them before the mission
     * array; the class loader lets each Mission entry be recreated.
     */
    public Course(Parcel in) {
        super(in);
        Parcelable[] p = in.readParcelableArray(Mission.class.getClassLoader());
        this.missions = new ArrayList<>();
        for (Parcelable o : p) {
            this.missions.add((Mission) o);
        }
    }

    public Course(JSONObject object) throws JSONException {
        super(object);

        // Replaces whatever super read from "type", so a Course built from JSON carries COURSE.
        type = ActivityType.COURSE;

        missions = new ArrayList<>();
        // getJSONArray throws JSONException when "missions" is absent. Each entry goes through the
        // Mission JSON constructor, so it needs "id" and "name".
        JSONArray array = object.getJSONArray("missions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject missionObject = array.getJSONObject(i);
            Mission m = new Mission(missionObject);
            missions.add(m);
        }
    }

    public List<Mission> getMissions() {
        return missions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelableArray(missions.toArray(new Mission[0]), flags);
    }
}
