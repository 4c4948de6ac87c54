/*
 * Parses one matching request from the server's JSON into final fields and a list of slots. It
 * then tells whether the request is open, still running, or has enough members to match. Member
 * lists are rebuilt on each call by walking the slots and keeping those that have a member. Two
 * nested enums map the server's purpose and platform strings to string resources and fall back to
 * a default for unknown strings.
 */
package matching;

import android.content.Context;
import android.widget.TextView;

import app.core.AppUtils;

import applicant.ApplicantMember;
import applicant.ApplicantSetting;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A matching request: its owner, purpose, platform, four applicant slots and its period.
 */
public class MatchingRequest {
    public static final int MAX_MESSAGE_LENGTH = 200;

    private final int id;
    private final ApplicantMember owner;
    private final String message;
    private final RequestPurpose purpose;
    private final Platform platform;
    private final int platformId;
    private final String status;
    private final boolean chatAvailable;
    private final Date createdAt;
    private final Date endTime;
    private final List<ApplicantSetting> applicants = new ArrayList<>();

    /**
     * Throws JSONException when id, owner, platform_type, status, created_at, end_at or applicants
     * is missing, and passes on the declared ParseException from the date parsing.
     */
    public MatchingRequest(JSONObject json) throws JSONException, ParseException {
        id = json.getInt("id");
        owner = new ApplicantMember(json.getJSONObject("owner"));
        // A JSON null message becomes an empty string, so callers need no null check.
        message = json.isNull("message") ? "" : json.getString("message");
        // A null purpose and an unrecognised one both end up as FREE.
        purpose = json.isNull("purpose") ? RequestPurpose.FREE : RequestPurpose.fromValue(json.getString("purpose"));
        platform = Platform.fromValue(json.getString("platform_type"));
        // optInt and optBoolean give 0 and false when the key is absent.
        platformId = json.optInt("platform_id");
        status = json.getString("status");
        chatAvailable = json.optBoolean("chat_available");
        createdAt = AppUtils.parseDate(json.getString("created_at"));
        endTime = AppUtils.parseDate(json.getString("end_at"));
        JSONArray slots = json.getJSONArray("applicants");
        for (int i = 0; i < slots.length(); i++) {
            // Each slot gets its position in the array, 0 for the first.
            applicants.add(new ApplicantSetting(i, slots.getJSONObject(i)));
        }
    }

    public static MatchingRequest fromJson(JSONObject json) throws JSONException, ParseException {
        return new MatchingRequest(json);
    }

    public int getId() {
        return id;
    }

    public ApplicantMember getOwner() {
        return owner;
    }

    public String getMessage() {
        return message;
    }

    public RequestPurpose getPurpose() {
        return purpose;
    }

    public Platform getPlatform() {
        return platform;
    }

    public int getPlatformId() {
        return platformId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getEndTime() {
        return endTime;
    }

    /** True when the user who asked is one of the request's members. */
    public boolean isChatAvailable() {
        return chatAvailable;
    }

    public boolean isClosed() {
        // Any status other than exactly "open" counts as closed, including one the app does not
        // know.
        return !"open".equals(status);
    }

    public boolean isActive() {
        // Needs both: an open request whose end_at passed a minute ago is not active.
        return !isClosed() && endTime.after(new Date());
    }

    public boolean isMatchable() {
        // Counts only slots that hold a member: an active request with two of four slots filled
        // gives true, and one with a single filled slot gives false.
        return isActive() && getMembers().size() >= 2;
    }

    public List<ApplicantSetting> getApplicants() {
        return applicants;
    }

    public List<ApplicantSetting> getAcceptedApplicants() {
        // A new list on each call, with the slots kept in array order.
        List<ApplicantSetting> accepted = new ArrayList<>();
        for (ApplicantSetting setting : applicants) {
            if (setting.getMember() != null) {
                accepted.add(setting);
            }
        }
        return accepted;
    }

    public List<ApplicantMember> getAssignedMembers() {
        List<ApplicantMember> members = new ArrayList<>();
        for (ApplicantSetting setting : applicants) {
            if (setting.getMember() != null) {
                members.add(setting.getMember());
            }
        }
        return members;
    }

    public List<ApplicantMember> getMembers() {
        // The same result as getAssignedMembers, built fresh on each call.
        return getAssignedMembers();
    }

    public void bindPurpose(TextView view) {
        view.setText(purpose.nameId);
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on id alone, so a freshly parsed copy equals the older object in sets and
        // lookups. hashCode returns the id to stay consistent with this.
        return other instanceof MatchingRequest && ((MatchingRequest) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public enum RequestPurpose {
        FREE("free", R.string.matching_request_list_filter_free),
        MISSION("mission", R.string.matching_request_list_filter_mission),
        RECREATION("recreation", R.string.matching_request_list_filter_recreation),
        SUPPORT("support", R.string.matching_request_list_filter_support);

        private final String value;
        private final int nameId;

        RequestPurpose(String value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName(Context context) {
            return context.getString(nameId);
        }

        public static RequestPurpose[] allPurposes() {
            return values();
        }

        public static RequestPurpose fromValue(String value) {
            for (RequestPurpose purpose : values()) {
                // Exact comparison: a value that differs only in case, or a null value, matches
                // nothing and gives FREE.
                if (purpose.value.equals(value)) {
                    return purpose;
                }
            }
            return FREE;
        }
    }

    public enum Platform {
        CHAT_ROOM("chat_room", R.string.matching_request_platform_chat_room);

        private final String value;
        private final int nameId;

        Platform(String value, int nameId) {
            this.value = value;
            this.nameId = nameId;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName(Context context) {
            return context.getString(nameId);
        }

        /**
         * Package-private, so only code in package matching maps platform strings. Any unknown
         * value becomes CHAT_ROOM.
         */
        static Platform fromValue(String value) {
            for (Platform platform : values()) {
                if (platform.value.equals(value)) {
                    return platform;
                }
            }
            return CHAT_ROOM;
        }
    }
}
