/*
 * A Group is an activity holding a list of Courses. The Parcel form carries them after the base
 * fields, while the JSON constructor starts with none.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends Activity2 {

    List<Course> courses;

    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public Group(Parcel in) {
        super(in);
        // The reading order mirrors writeToParcel: base fields, then the Course array, with each
        // element rebuilt through Course's own parcel constructor and its Mission list.
        Parcelable[] p = in.readParcelableArray(Course.class.getClassLoader());
        this.courses = new ArrayList<>();
        for (Parcelable o : p) {
            this.courses.add((Course) o);
        }
    }

    public Group(JSONObject object) throws JSONException {
        super(object);
        type = ActivityType.GROUP;
        // No courses are read from JSON, so a Group built from JSON parcels an empty array.
        courses = new ArrayList<>();
    }

    public List<Course> getCourses() {
        return courses;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelableArray(courses.toArray(new Course[0]), flags);
    }
}
