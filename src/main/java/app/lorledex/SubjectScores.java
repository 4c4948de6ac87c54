/*
 * Holds two parallel lists, subject names and their numeric points, parsed from a JSON object. It
 * is Serializable so it can travel in a Bundle.
 */
package app.lorledex;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectScores implements Serializable {

    private ArrayList<String> subjects = new ArrayList<>();
    private ArrayList<Double> points = new ArrayList<>();

    /**
     * The two arrays are read one after the other, and a JSONException is swallowed. A missing
     * "points" key therefore leaves the subjects filled and the points empty, and nothing checks
     * that the two lengths match.
     */
    SubjectScores(JSONObject object) {
        try {
            JSONArray jsonArray;
            jsonArray = object.getJSONArray("subjects");
            for (int i = 0; i < jsonArray.length(); i++) {
                subjects.add(jsonArray.getString(i));
            }
            jsonArray = object.getJSONArray("points");
            for (int i = 0; i < jsonArray.length(); i++) {
                points.add(jsonArray.getDouble(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double[] getPoints() {
        return kotlin.collections.CollectionsKt.toDoubleArray(points);
    }

    public String[] getSubjects() {
        // Each call returns a new array, so changing it leaves the stored list unchanged.
        return subjects.toArray(new String[0]);
    }
}
