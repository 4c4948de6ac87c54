/*
 * Parses a study record JSON object into a duration, a period, a list of answers and a list of
 * point records. Each top-level key is optional, and each element of the two arrays becomes an
 * inner record object that formats its timestamp through AppUtils with the given context. A
 * JSONException is printed and swallowed at either level, so a record can be left partly filled
 * rather than failing.
 */
package app.lorledex;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppUtils;

public class StudyRecord {
    private String studyDuration;
    private String studyPeriod;
    private ArrayList<PointRecord> userPoints = new ArrayList<>();
    private ArrayList<AnswerRecord> userAnswers = new ArrayList<>();

    /**
     * One try covers every step, so an error stops all later parsing; answers are read before
     * points, so a bad answer also leaves the points list unfilled.
     */
    StudyRecord(Context context, JSONObject data) {
        try {
            if (data.has("study_duration")) {
                studyDuration = data.getString("study_duration");
            }
            if (data.has("study_period")) {
                studyPeriod = data.getString("study_period");
            }
            if (data.has("user_answers")) {
                // A key that is present but not an array throws and ends parsing here.
                JSONArray array = data.getJSONArray("user_answers");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    // Each element is handled by its own constructor, which catches its own errors
                    // and is still added even when only partly filled.
                    userAnswers.add(new AnswerRecord(context, jo));
                }
            }
            if (data.has("user_points")) {
                JSONArray array = data.getJSONArray("user_points");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    userPoints.add(new PointRecord(context, jo));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<PointRecord> getPoints() {
        return userPoints;
    }

    public String getStudyDuration() {
        return studyDuration;
    }

    public String getStudyPeriod() {
        return studyPeriod;
    }

    /**
     * Every key is read as required and in order, so a missing key stops at that point: for
     * example, without "question" the ids and seqId are set while question, answer,
     * answerResource, correct and createdAt keep their defaults.
     */
    public class AnswerRecord {
        private String answer;
        private String answerResource;
        private String createdAt;
        private boolean correct;
        private int learningHistoryId;
        private String question;
        private int questionId;
        private int seqId;

        AnswerRecord(Context context, JSONObject data) {
            try {
                learningHistoryId = data.getInt("user_submission_learning_history_id");
                questionId = data.getInt("question_id");
                seqId = data.getInt("seq_id");
                question = data.getString("question");
                answer = data.getString("answer");
                answerResource = data.getString("answer_resource");
                correct = data.getBoolean("is_correct");
                // Stored already formatted for display by AppUtils.formatDateTime, not as the raw
                // server text.
                createdAt = AppUtils.formatDateTime(context, data.getString("created_at"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every key is optional, and absent ones keep the defaults 0, 0.0, false or null, so a missing
     * score reads the same as a real score of 0.0.
     */
    public class PointRecord {
        private int seqId;
        private String question;
        private String answer;
        private double scorePoint;
        private double responseTime;
        private boolean correct;
        private String recordedAt;
        private int questionId;

        PointRecord(Context context, JSONObject data) {
            try {
                if (data.has("question_id")) {
                    questionId = data.getInt("question_id");
                }
                if (data.has("seq_id")) {
                    seqId = data.getInt("seq_id");
                }
                if (data.has("question")) {
                    question = data.getString("question");
                }
                if (data.has("answer")) {
                    answer = data.getString("answer");
                }
                if (data.has("score_point")) {
                    scorePoint = data.getDouble("score_point");
                }
                if (data.has("response_time")) {
                    responseTime = data.getDouble("response_time");
                }
                if (data.has("is_correct")) {
                    correct = data.getBoolean("is_correct");
                }
                if (data.has("recorded_at")) {
                    // Formatted for display like the answer timestamp; null when the key is
                    // absent.
                    recordedAt = AppUtils.formatDateTime(context, data.getString("recorded_at"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getAnswer() {
            return answer;
        }

        public String getRecordedAt() {
            return recordedAt;
        }

        public double getResponseTime() {
            return responseTime;
        }

        public double getScorePoint() {
            return scorePoint;
        }

        public int getSeqId() {
            return seqId;
        }

        public boolean isCorrect() {
            return correct;
        }
    }
}
