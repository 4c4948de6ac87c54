/*
 * Shows a mission score as correct answers over total questions. onCreate reads the ids, the
 * mission type and the times from the intent, shows a placeholder score, and starts
 * ScoreFetchTask. That task posts those values to the mission report endpoint and reads the pass
 * state and the two counts from the JSON reply. On "Success", onPostExecute replaces the
 * placeholder through updateScore, and shows a toast only when the mission is passed; any other
 * result gives a failure toast. The task keeps only a weak reference to the activity.
 */
package com.talnenia.android.japaneseexercise.mission;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;

import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.ResponseBody;

import app.core.AppPreferences;
import app.core.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionResultActivity extends AppCompatActivity {

    /**
     * Static with a weak reference, so a pending request does not keep the activity alive; the
     * count fields are filled in doInBackground and read in onPostExecute.
     */
    private static class ScoreFetchTask extends AsyncTaskCoroutine<String, String> {

        private String url;
        private WeakReference<MissionResultActivity> activityRef;
        private String missionType, startTime, finishTime;
        private int correctCount, questionCount;
        private boolean completed;

        ScoreFetchTask(MissionResultActivity activity) {
            String path = "/courses/" + getCourseId(activity) + "/missions/" + getMissionId(activity) + "/report";
            this.url = AppUtils.apiV2Url(getAppId(activity), path);
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * missionType is always non-empty when set from onCreate, since it comes from
         * String.valueOf on an int, so only the two times can cancel the request.
         */
        private boolean hasRequiredParams() {
            return missionType != null && !missionType.isEmpty() && startTime != null && !startTime.isEmpty() && finishTime != null && !finishTime.isEmpty();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            if(!hasRequiredParams()) {
                return "Cancelled";
            }

            MissionResultActivity activity = activityRef.get();

            Log.d("PostMissionReport", "URL: " + url);

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mission_type", missionType);
            formBuilder.add("start_time", startTime);
            formBuilder.add("finish_time", finishTime);
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("apikey", AppPreferences.getApiKey(activity))
                .build();

            try {
                // A synchronous OkHttp call on the background thread; the body is read once,
                // through string().
                var response = ApiClient.getInstance().getClient().newCall(request).execute();
                ResponseBody res = response.body();
                if (res != null) {
                    String result1 = res.string();
                    JSONObject jsonResponse = new JSONObject(result1);

                    Log.d("PostMissionReport", "Result String: " + result1);

                    boolean success = jsonResponse.getBoolean("success");
                    Log.d("PostMissionReport", "Success: " + success);

                    if(success) {
                        if (jsonResponse.has("result")) {
                            JSONObject result = jsonResponse.getJSONObject("result");
                            // Throws JSONException if any of these keys is missing, so a partial
                            // result gives "Done" instead of "Success".
                            completed = result.getBoolean("is_completed");
                            questionCount = result.getInt("questions");
                            correctCount = result.getInt("corrects");
                        }
                        // Returned even when "result" is absent. The counts then stay 0, so the
                        // placeholder text remains, and completed stays false, so no pass toast
                        // appears.
                        return "Success";
                    }
                    else {
                        // 送信成功しなかった場合
                        return "Failure";
                    }
                } else {
                    // レスポンスが返ってこなかった場合
                    return "Null";
                }
            } catch (IOException e) {
                Log.e("PostMissionReport", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("PostMissionReport", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Reached only after an IOException or a JSONException; onPostExecute handles it like
            // any other failure.
            return "Done";
        }

        @Override
        protected void onPostExecute(String s) {
            MissionResultActivity activity = activityRef.get();
            // The activity may have been collected during the request; in that case nothing is
            // shown.
            if(activity == null) {
                return;
            }
            if(s.equals("Success")) {
                // onPostExecute runs on the main thread, so updating the score view here is
                // allowed.
                updateScore(activity, correctCount, questionCount);

                if(!completed) {
                    // ミッションを合格していない場合は、なにもしない
                    return;
                }

                // ミッションを合格した場合
                int resId = R.string.toast_message_on_complete_mission_result;
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
            else {
                // 送信に失敗したとき
                int resId = R.string.toast_message_on_failure_mission_result;
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Must be called before execute; doInBackground checks these values before building the
         * request.
         */
        void setParams(String mission_type, String start_time, String finish_time) {
            this.missionType = mission_type;
            this.startTime = start_time;
            this.finishTime = finish_time;
        }
    }

    private int appId;
    private int courseId;
    private int missionId;

    /**
     * Accessors the static task uses to build the report path from the activity's ids.
     */
    static int getAppId(MissionResultActivity activity) {
        return activity.appId;
    }

    static int getCourseId(MissionResultActivity activity) {
        return activity.courseId;
    }

    static int getMissionId(MissionResultActivity activity) {
        return activity.missionId;
    }

    static void updateScore(MissionResultActivity activity, int correctCount, int questionCount) {
        activity.displayScore(correctCount, questionCount);
    }

    private void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * A question count of zero or less shows the "calculating" string instead of a ratio; 7
     * correct out of 10 shows "7/10".
     */
    private void displayScore(int correctCount, int questionCount) {
        TextView score = findViewById(R.id.score);
        if(questionCount <= 0) {
            score.setText(getString(R.string.mission_result_score_calculating));
        }
        else {
            String scoreText = correctCount + "/" + questionCount;
            score.setText(scoreText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_result);

        Intent intent = getIntent();
        appId = intent.getIntExtra("appId", 0);
        courseId = intent.getIntExtra("courseId", 0);
        missionId = intent.getIntExtra("missionId", 0);
        // Defaults to 0 when absent and is sent as its decimal string.
        int missionType = intent.getIntExtra("mission_type", 0);
        String startTime = intent.getStringExtra("start_time");
        String finishTime = intent.getStringExtra("finish_time");

        ActionBar action = getSupportActionBar();
        if(action != null) {
            action.hide();
        }

        Button backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this::onBackButtonClicked);

        // Shows the placeholder until the report reply arrives.
        displayScore(0,0);

        // Created after the ids are read, because the constructor builds the URL from them.
        ScoreFetchTask scoreFetchTask = new ScoreFetchTask(this);
        scoreFetchTask.setParams(String.valueOf(missionType), startTime, finishTime);
        scoreFetchTask.execute();
    }
}
