/*
 * Turns one mission-history JSON object into a Serializable value object whose fields the history
 * screens read through getters. The outer constructor reads the mission-level keys and builds one
 * MissionSubmission per element of the "submissions" array, each parsing its own object the same
 * way. Every key is optional: a missing key leaves the Java default (0, false or null). Start and
 * completion times are formatted once here with AppUtils.formatDateTime, so callers get display
 * strings. When any submission has type "Single", the list is then narrowed to those submissions
 * only.
 */
package app.lorledex;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppUtils;

public class LorleDex implements Serializable {
    private int missionId;
    private String missionName;
    private String missionIcon;
    private String startedTime;
    private String completedTime;
    /**
     * Set from "is_completed"; readers use it to choose between completedTime and startedTime, so
     * only one of the two times is shown.
     */
    private boolean completed;
    private String cumulativeTime;
    private int totalLearn;
    /**
     * After the constructor this holds either every parsed submission or, when any "Single" ones
     * exist, just those. It is handed out directly by getSubmissions.
     */
    private ArrayList<MissionSubmission> submissions;

    /**
     * One attempt within the mission, read from one element of "submissions". It is Serializable
     * so a whole submission can be put into a Bundle for the per-submission detail screen.
     */
    public static class MissionSubmission implements Serializable {
        private int submissionRecordId;
        private String missionType;
        private String startedTime;
        private String completedTime;
        private boolean completed;
        private int totalLearnCountUntilCompleted;
        private int totalLearn;
        private String cumulativeTime;
        private String chatbot;
        private int convId;
        private int role;
        private boolean onlySingleRole;

        /**
         * Reads each key only when present, so a partial object still yields a usable submission
         * with default values for the absent keys.
         */
        public MissionSubmission(Context context, JSONObject root) {
            try {
                if(root.has("user_submission_record_id"))
                    submissionRecordId = root.getInt("user_submission_record_id");
                if(root.has("mission_type"))
                    missionType = root.getString("mission_type");
                // Times pass through AppUtils.formatDateTime with the context, so they hold
                // formatted text rather than the raw server value.
                if(root.has("started_time"))
                    startedTime = AppUtils.formatDateTime(context, root.getString("started_time"));
                if(root.has("is_completed"))
                    completed = root.getBoolean("is_completed");
                if(root.has("completed_time"))
                    completedTime = AppUtils.formatDateTime(context, root.getString("completed_time"));
                if(root.has("total_learn_count_until_completed"))
                    totalLearnCountUntilCompleted = root.getInt("total_learn_count_until_completed");
                if(root.has("total_learn"))
                    totalLearn = root.getInt("total_learn");
                // Unlike the times, the cumulative time is kept exactly as the server sent it.
                if(root.has("cumulative_time"))
                    cumulativeTime = root.getString("cumulative_time");
                if(root.has("conv_id"))
                    convId = root.getInt("conv_id");
                if(root.has("chatbot"))
                    chatbot = root.getString("chatbot");
                if(root.has("role"))
                    role = root.getInt("role");
                if(root.has("only_single_role"))
                    onlySingleRole = root.getBoolean("only_single_role");
            } catch (JSONException e) {
                // A JSONException (for example a key present with the wrong type) stops parsing at
                // that key; fields read before it keep their values, the rest stay at defaults,
                // and the object is still created.
                e.printStackTrace();
            }
        }

        public int getSubmissionRecordId() {
            return submissionRecordId;
        }

        public String getMissionType() {
            return missionType;
        }

        public boolean isCompleted() {
            return completed;
        }

        public String getChatbot() {
            return chatbot;
        }

        public int getRole() {
            return role;
        }

        public boolean isOnlySingleRole() {
            return onlySingleRole;
        }

        public String getCompletedTime() {
            return completedTime;
        }

        public int getTotalLearn() {
            return totalLearn;
        }

        public String getCumulativeTime() {
            return cumulativeTime;
        }

        public String getStartedTime() {
            return startedTime;
        }

        public int getTotalLearnCountUntilCompleted() {
            return totalLearnCountUntilCompleted;
        }
    }

    /**
     * Parses the mission-level keys first, then the submissions. An exception while reading the
     * mission keys skips everything after it, including the creation of the submissions list,
     * which then stays null.
     */
    public LorleDex(Context context, JSONObject root) {
        try {
            if(root.has("mission_id"))
                missionId = root.getInt("mission_id");
            if(root.has("mission_name"))
                missionName = root.getString("mission_name");
            if(root.has("mission_icon"))
                missionIcon = root.getString("mission_icon");
            if(root.has("started_time"))
                startedTime = AppUtils.formatDateTime(context, root.getString("started_time"));
            if(root.has("is_completed"))
                completed = root.getBoolean("is_completed");
            if(root.has("completed_time"))
                completedTime = AppUtils.formatDateTime(context, root.getString("completed_time"));
            if (root.has("cumulative_time"))
                cumulativeTime = root.getString("cumulative_time");
            if(root.has("total_learn"))
                totalLearn = root.getInt("total_learn");
            // Created before the "submissions" check, so a response without that key yields an
            // empty list rather than null.
            submissions = new ArrayList<>();
            if(root.has("submissions")) {
                JSONArray array = root.getJSONArray("submissions");
                for(int i = 0; i < array.length(); i++) {
                    JSONObject submissionObject = array.getJSONObject(i);
                    MissionSubmission submission = new MissionSubmission(context, submissionObject);
                    submissions.add(submission);
                }

                // Collects submissions whose type is exactly "Single"; comparing with the literal
                // first means a null type simply does not match.
                List<MissionSubmission> singleHistories = new ArrayList<>();
                for (MissionSubmission submission: submissions) {
                    if ("Single".equals(submission.missionType)) {
                        singleHistories.add(submission);
                    }
                }
                // Replaces the list only when at least one Single exists. Example: types
                // [Vocabulary, Single, Chatbot] become [Single], while [Vocabulary, Phrase] are
                // kept unchanged. The cast holds because singleHistories is created as an
                // ArrayList.
                if (!singleHistories.isEmpty()) {
                    submissions = (ArrayList<MissionSubmission>) singleHistories;
                }
            }
        } catch (JSONException e) {
            // As in MissionSubmission, parsing stops at the failing key and whatever was read so
            // far is kept.
            e.printStackTrace();
        }
    }

    public String getCumulativeTime() {
        return cumulativeTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getMissionIcon() {
        return missionIcon;
    }

    public String getMissionName() {
        return missionName;
    }

    public String getStartedTime() {
        return startedTime;
    }

    public int getTotalLearn() {
        return totalLearn;
    }

    public ArrayList<MissionSubmission> getSubmissions() {
        return submissions;
    }

    public boolean isCompleted() {
        return completed;
    }

}
