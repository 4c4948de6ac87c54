/*
 * Holds one row of the mission list: either a mission parsed from a server JSON object, or a
 * section header that carries only a status. The JSON constructor fills the fields and then
 * derives a status from them. That status drives both the status comparator and the grouping in
 * MissionSections. Sorting with MissionStatusComparator and then calling addSectionHeaders gives a
 * list grouped by status, with one header row before each group; removeSectionHeaders strips those
 * rows again.
 */
package app.courses;

import com.talnenia.android.japaneseexercise.MJApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import jp.co.akademia.missionjapanese.R;

import mission.Mission.MissionType;
import mission.Mission.ViewStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class Mission implements Serializable {
	/**	Constructor		*/
	public Mission(MissionStatus missionStatus) {
		// Header rows set only type and status, and every other field keeps its default, so
		// callers check getType() before reading mission data.
		type = RowType.HEADER;
		status = missionStatus;
	}

	/**
	 * Keys read with getInt, getString or getBoolean must be present, otherwise a JSONException
	 * propagates to the caller. detail_video, mission_order and quiz_amount fall back to empty
	 * text, 0 and 4 when null, and started_at falls back to empty text when absent.
	 */
	public Mission(JSONObject jMission) throws JSONException {
		missionId		= jMission.getInt("mission_id");
		uid				= jMission.getString("mission_uid");
		name			= jMission.getString("mission_name");
		iconUrl			= jMission.getString("mission_icon");
		detail			= jMission.getString("mission_detail");
		detailVideo		= jMission.isNull("detail_video") ? "" : jMission.getString("detail_video");
		order			= jMission.isNull("mission_order") ? 0 : jMission.getInt("mission_order");
		completed		= jMission.getBoolean("is_completed");
		completedTime	= jMission.getString("completed_time");
		locked			= jMission.getBoolean("is_lock");
		scoringStyle	= ViewStyle.fromKey(jMission.getString("scoring_style"));
		mode            = MissionType.fromKey(jMission.getString("mission_mode"));
		quizAmount      = jMission.isNull("quiz_amount") ? 4 : jMission.getInt("quiz_amount");
		startedAt		= jMission.optString("started_at");
		type			= RowType.ELEMENT;
		// Must run after the fields above are set, because resolveStatus reads locked, completed
		// and startedAt.
		status			= resolveStatus();
	}

	/**	Sorting Comparator		*/
	public static class MissionIdComparator implements Comparator<Mission> {
		@Override
		public int compare(Mission a, Mission b) {
			// Compares the order field, not missionId; equal orders return 0, so Collections.sort,
			// being stable, keeps their existing relative order.
			if (a.getOrder() == b.getOrder())
				return 0;
			else if (a.getOrder() < b.getOrder())
				return -1;
			else
				return 1;
		}
	}

	public static class MissionStatusComparator implements Comparator<Mission> {
		@Override
		public int compare(Mission a, Mission b) {
			// Orders by enum ordinal, so groups come out as UNFINISHED, NOT_STARTED, COMPLETED,
			// LOCKED, UNDEFINED.
			if (a.getStatus() == b.getStatus())
				return 0;
			else if (a.getStatus().ordinal() < b.getStatus().ordinal())
				return -1;
			else
				return 1;
		}
	}

	public static class MissionSections {
		//	Adds the section headers
		public static void addSectionHeaders(ArrayList<Mission> missions) {
			//	First, reset the headers
			MissionSections.removeSectionHeaders(missions);

			//	Now add them
			ListIterator<Mission> iter = missions.listIterator();
			MissionStatus currentStatus = null;
			while (iter.hasNext()) {
				Mission mission = iter.next();
				if (currentStatus == null || mission.getStatus() != currentStatus) {
					// Steps back over the element just returned so that add() inserts the header
					// before it; the next call to next() returns that same element again, now with
					// a matching status. Example: [A:X, B:X, C:Y] becomes [H:X, A, B, H:Y, C].
					if (iter.hasPrevious()) iter.previous();
					currentStatus = mission.getStatus();
					iter.add(new Mission(currentStatus));
				}
			}
		}

		public static void removeSectionHeaders(ArrayList<Mission> missions) {
			Iterator<Mission> iter = missions.iterator();
			while (iter.hasNext()) {
				Mission mission = iter.next();
				if (mission.getType() == RowType.HEADER)
					iter.remove();
			}
		}
	}

	/**	Usable methods (public) */
	public int getMissionId() {
		return missionId;
	}

	public MissionType getMode() { return mode; }

	public String getShortDetail() {
		// Cuts at the first newline when it falls before index 40, otherwise at 40 characters;
		// text without a newline is returned whole, however long. Example: a detail whose first
		// line is "Greetings" gives "Greetings".
		if (detail.contains("\n")) {
			int position = detail.indexOf("\n");
			if (position < 40)
				return detail.substring(0, position);
			else
				return detail.substring(0, 40);
		}
		else
			return detail;
	}

	public String getCompletedTimeText() {
		// Maps the literal text "null" to "-" for display.
		return completedTime.equals("null") ? "-" : completedTime;
	}

	public String getDetailVideo() {
		return detailVideo;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isCompleted() {
		return completed;
	}

    public boolean isStarted() {
        // Null, empty and the literal text "null" all count as not started.
        if (startedAt == null || startedAt.isEmpty() || startedAt.equals("null")) {
            return false;
        } else {
            return true;
        }
    }

	public MissionStatus getStatus() {
		return status;
	}

	public Integer getQuizAmount() {
		return quizAmount;
	}

	public int getOrder() {
		return order;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isLoading() {
		return loading;
	}

	public ViewStyle getScoringStyle() {
		return scoringStyle;
	}

	public RowType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setLoading(boolean state) {
		loading = state;
	}

	/**	"Private" methods		*/
	private MissionStatus resolveStatus() {
		// Priority is locked, then completed, then started; UNDEFINED is never produced here.
		if (isLocked())
			return MissionStatus.LOCKED;
		else if (isCompleted())
			return MissionStatus.COMPLETED;
		else if (isStarted())
			return MissionStatus.UNFINISHED;
		else
			return MissionStatus.NOT_STARTED;
	}

	/**	Public fields		*/
	public enum RowType { HEADER, ELEMENT }

	public enum MissionStatus {
		UNFINISHED, NOT_STARTED, COMPLETED, LOCKED, UNDEFINED;

		@Override
		public String toString() {
			// Every constant sets stringId in the switch, and the label is read from string
			// resources through the application context on each call.
			int stringId = 0;
			switch(this) {
				case UNFINISHED:
					stringId = R.string.mission_status_unfinished;
					break;
				case NOT_STARTED:
					stringId = R.string.mission_status_unstarted;
					break;
				case COMPLETED:
					stringId = R.string.mission_status_completed;
					break;
				case LOCKED:
					stringId = R.string.mission_status_locked;
					break;
				case UNDEFINED:
					stringId = R.string.mission_status_undefined;
					break;
			}

			return MJApp.getContext().getString(stringId);
		}
	}

	/**	Private fields		*/
	private final RowType type;
	private final MissionStatus status;
	private String uid, name, detail, detailVideo, iconUrl, completedTime, startedAt;
	private int missionId, order, quizAmount;
	/**
	 * loading is the only field changed after construction; the adapter reads it to show a row's
	 * progress bar.
	 */
	private boolean completed, locked, loading;
	private ViewStyle scoringStyle;
	private MissionType mode;
}
