/*
 * Adds a schedule and a member list to rooms of the private and matching kinds. The JSON
 * constructor lets ChatRoom parse the shared fields, then rejects any other type and reads the
 * owner, start and end times, and members. Whether a user may post depends on that user's
 * membership being accepted. The ended and upcoming checks compare the current clock with the
 * stored times.
 */
package app.model.room;

import android.os.Parcel;

import app.core.AppUtils;

import app.forum.ForumUser;
import app.forum.TopicMember;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimedRoom extends ChatRoom {
    public TimedRoom(Parcel parcel) {
        super(parcel);
    }

    public TimedRoom(JSONObject data) throws JSONException {
        super(data);

        String type = data.getString("type");
        if (!type.equals("PrivateChatRoom")
                && !type.equals("MatchingChatRoom")) {
            throw new IllegalArgumentException("unsupported type: " + type);
        }
        owner = new ForumUser(data.getJSONObject("owner"));
        startAt = AppUtils.parseDate(data.getString("start_at"));
        endAt = AppUtils.parseDate(data.getString("end_at"));
        members = new ArrayList<>();
        JSONArray memberList = data.getJSONArray("members");
        for (int i = 0; i < memberList.length(); i++) {
            // Entries are fetched as strings and parsed again, as with active users.
            TopicMember member = new TopicMember(new JSONObject(memberList.getString(i)));
            members.add(member);
        }
    }

    /**
     * Uses the first member whose id matches. A non-member gets false, and so does a listed member
     * who is not accepted.
     */
    @Override
    public boolean canPost(int userId) {
        TopicMember member = null;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getUserId() == userId) {
                member = members.get(i);
                break;
            }
        }

        if (member == null) {
            return false;
        } else {
            return member.isAccepted();
        }

    }

    /**
     * Date.after is strict, so at exactly endAt the room is not yet ended. A missing end time
     * never ends the room.
     */
    @Override
    public boolean isEnded() {
        if (endAt == null) {
            return false;
        } else if (new Date().after(endAt)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasSchedule() {
        return true;
    }

    /**
     * Between start and end a room is neither upcoming nor ended.
     */
    @Override
    public boolean isUpcoming() {
        if (startAt == null) {
            return false;
        } else if (new Date().before(startAt)) {
            return true; // yet to start
        } else {
            return false;
        }
    }
}
