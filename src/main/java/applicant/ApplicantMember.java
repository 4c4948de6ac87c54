package applicant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user who holds a slot of a matching request: id, name and whether the user is a group admin.
 */
public class ApplicantMember {
    private final int id;
    private final String name;
    private final boolean admin;

    public ApplicantMember(int id, String name, boolean admin) {
        this.id = id;
        this.name = name;
        this.admin = admin;
    }

    public ApplicantMember(JSONObject json) throws JSONException {
        this(json.getInt("id"), json.getString("name"), json.optBoolean("is_admin"));
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }
}
