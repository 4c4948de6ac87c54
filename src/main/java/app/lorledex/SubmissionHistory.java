/*
 * Parses a submission history JSON object into a list of attempts and a list of forgetting
 * statistics. Both top-level arrays are required, but each element reads its own keys only when
 * present, so missing fields keep their defaults. Errors are printed and swallowed, leaving
 * whatever was parsed. Attempts feed LorleDexAdapter, which shows their values as they are stored
 * here.
 */
package app.lorledex;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppUtils;

public class SubmissionHistory {
    private ArrayList<SubmissionEntry> submissions = new ArrayList<>();
    private ArrayList<ForgotStatistic> statistics = new ArrayList<>();

    /**
     * Submissions are read first: if "submission_history" is missing both lists stay empty, while
     * a missing "statistics" keeps the submissions parsed so far.
     */
    SubmissionHistory(Context context, JSONObject data) {
        try {
            JSONArray array = data.getJSONArray("submission_history");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                submissions.add(new SubmissionEntry(context, item));
            }

            array = data.getJSONArray("statistics");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                statistics.add(new ForgotStatistic(context, item));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ForgotStatistic> getStatistics() {
        return statistics;
    }

    public ArrayList<SubmissionEntry> getSubmissions() {
        return submissions;
    }

    /**
     * One question with its answer and how often it was forgotten; forgotCount stays 0 when the
     * key is absent.
     */
    public static class ForgotStatistic implements Serializable {
        private String answer;
        private int forgotCount;
        private String question;

        ForgotStatistic(Context context, JSONObject data) {
            try {
                if (data.has("question")) {
                    question = data.getString("question");
                }
                if (data.has("answer")) {
                    answer = data.getString("answer");
                }
                if (data.has("forgot_count")) {
                    forgotCount = data.getInt("forgot_count");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getAnswer() {
            return answer;
        }

        public int getForgotCount() {
            return forgotCount;
        }

        public String getQuestion() {
            return question;
        }
    }

    /**
     * One attempt: the two times are formatted for display, while useTime and score keep the
     * server's text, and an absent score stays null.
     */
    public static class SubmissionEntry implements Serializable {
        private int id;
        private String startTime;
        private String finishTime;
        private String useTime;
        private String score;

        SubmissionEntry(Context context, JSONObject data) {
            try {
                if (data.has("user_submission_learning_history_id")) {
                    // The id stays 0 when the key is absent.
                    id = data.getInt("user_submission_learning_history_id");
                }
                if (data.has("start_time")) {
                    String st = data.getString("start_time");
                    // Formatted through AppUtils with the given context before being stored, so
                    // getStartTime returns display text.
                    startTime = AppUtils.formatDateTime(context, st);
                }
                if (data.has("finish_time")) {
                    String ft = data.getString("finish_time");
                    finishTime = AppUtils.formatDateTime(context, ft);
                }
                if (data.has("use_time")) {
                    useTime = data.getString("use_time");
                }
                if (data.has("score")) {
                    score = data.getString("score");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getFinishTime() {
            return finishTime;
        }

        public String getScore() {
            return score;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getUseTime() {
            return useTime;
        }

        public int getId() {
            return id;
        }
    }
}
