/*
 * Base model for an activity that can be built from JSON or sent through an Android Parcel, tagged
 * with an ActivityType whose label appears in both forms. fromJson reads the "type" label and
 * hands the object to the Mission or Course constructor. Each subclass first runs the matching
 * constructor here for id, type and name, then handles its own fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity2 implements Parcelable {

    int id;
    String name;
    ActivityType type;

    public static final Creator<Activity2> CREATOR = new Creator<Activity2>() {
        @Override
        public Activity2 createFromParcel(Parcel in) {
            return new Activity2(in);
        }

        @Override
        public Activity2[] newArray(int size) {
            return new Activity2[size];
        }
    };

    /**
     * Reads id, type label and name in the same order that writeToParcel writes them; changing the
     * order on either side misreads the stream.
     */
    public Activity2(Parcel in) {
        this.id = in.readInt();
        this.type = ActivityType.fromLabel(in.readString());
        this.name = in.readString();
    }

    public Activity2(JSONObject object) throws JSONException {
        if (object.has("type")) {
            type = ActivityType.fromLabel(object.getString("type"));
        }
        id = object.getInt("id");
        name = object.getString("name");
    }

    /**
     * The "type" key is required here, unlike in the constructor. An unknown label throws from
     * fromLabel. "Group" parses to GROUP, which has no case, so it reaches the
     * IllegalArgumentException below.
     */
    public static Activity2 fromJson(JSONObject object) throws JSONException {
        ActivityType type = ActivityType.fromLabel(object.getString("type"));
        switch (type) {
            case MISSION:
                return new Mission(object);
            case COURSE:
                return new Course(object);
        }
        throw new IllegalArgumentException("unsupported type: " + type);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type.getLabel());
        dest.writeString(name);
    }

    public enum ActivityType {
        MISSION("Mission"),
        COURSE("Course"),
        GROUP("Group");

        private final String label;

        ActivityType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Scans values() and compares labels exactly and case-sensitively, so "Course" gives
         * COURSE but "course" throws, and a null label matches nothing and throws.
         */
        public static ActivityType fromLabel(String label) {
            ActivityType[] types = ActivityType.values();
            for (ActivityType a : types) {
                if (a.getLabel().equals(label)) {
                    return a;
                }
            }
            throw new IllegalArgumentException("undefined : " + label);
        }
    }
}
