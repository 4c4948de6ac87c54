/*
 * Models a slot by a fixed index, a role that setRole can change and an optional member.
 * ApplicantRole maps between server keys, enum values and display strings.
 */
package applicant;

import android.content.Context;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of a request's four slots: the role it is open to and, once taken, its member.
 */
public class ApplicantSetting {
    private final int index;
    private ApplicantMember member;
    private ApplicantRole role;

    /**
     * member must be non-null: its admin flag picks ADMIN, otherwise LEARNER.
     */
    public ApplicantSetting(int index, ApplicantMember member, boolean fixed) {
        this.index = index;
        this.member = member;
        this.role = member.isAdmin() ? ApplicantRole.ADMIN : ApplicantRole.LEARNER;
    }

    /**
     * An open slot with no member yet; getMember() returns null.
     */
    public ApplicantSetting(int index, ApplicantRole role) {
        this.index = index;
        this.role = role;
    }

    /**
     * An unknown role key leaves role null; a missing or JSON-null "user" leaves the slot without
     * a member.
     */
    public ApplicantSetting(int index, JSONObject json) throws JSONException {
        this.index = index;
        this.role = ApplicantRole.fromKey(json.getString("role"));
        if (!json.isNull("user")) {
            this.member = new ApplicantMember(json.getJSONObject("user"));
        }
    }

    public int getIndex() {
        return index;
    }

    public ApplicantMember getMember() {
        return member;
    }

    public ApplicantRole getRole() {
        return role;
    }

    public void setRole(ApplicantRole role) {
        this.role = role;
    }

    public enum ApplicantRole {
        ADMIN("admin", R.string.applicant_setting_role_admin),
        FREE("free", R.string.applicant_setting_role_free),
        LEARNER("learner", R.string.applicant_setting_role_learner),
        NOT_ACCEPT("not_accept", R.string.applicant_setting_role_not_accept);

        private final String key;
        /**
         * String resource id of the role's localised name, read by getDisplayName.
         */
        private final int nameId;

        ApplicantRole(String key, int nameId) {
            this.key = key;
            this.nameId = nameId;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return key;
        }

        public String getDisplayName(Context context) {
            return context.getString(nameId);
        }

        /**
         * Linear search over the four roles; a null key, or any key matching none, returns null
         * rather than throwing.
         */
        public static ApplicantRole fromKey(String key) {
            for (ApplicantRole role : values()) {
                if (role.key.equals(key)) {
                    return role;
                }
            }
            return null;
        }

        /** Same mapping as fromKey: the dialog hands over getKey()'s value. */
        public static ApplicantRole fromString(String key) {
            return fromKey(key);
        }
    }
}
