/*
 * Shows the outcome of a mission: a pass/fail banner, four per-skill scores with their average,
 * and a radar chart. onCreate reads the ids, the title and the start and finish times from the
 * intent, binds the views and starts EvaluationFetchTask. That task posts the times to the mission
 * report endpoint and parses the pass state and four point values from the JSON reply. On the main
 * thread, onPostExecute fills the text and the chart through the static helpers when the result is
 * "Success", and shows a failure toast for any other result. The task holds the activity only
 * through a weak reference and drops its result if the activity is gone.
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
import androidx.core.content.ContextCompat;

import api.ApiClient;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.github.mikephil.charting.charts.RadarChart;

import app.core.AppPreferences;
import app.core.AppUtils;

import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import support.AsyncTaskCoroutine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionEvaluationResultActivity extends AppCompatActivity {

    /**
     * Static, so it keeps no implicit reference to the activity; points and completed are written
     * in doInBackground and read in onPostExecute.
     */
    private static class EvaluationFetchTask extends AsyncTaskCoroutine<String, String> {

        String url;
        WeakReference<MissionEvaluationResultActivity> activityRef;
        String startTime, finishTime;
        private double[] points;
        private boolean completed;

        EvaluationFetchTask(MissionEvaluationResultActivity activity) {
            // The URL is fixed at construction from the activity's ids, so those ids must be read
            // from the intent before the task is created.
            String path = "/courses/" + getCourseId(activity) + "/missions/" + getMissionId(activity) + "/report";
            this.url = AppUtils.apiV2Url(getAppId(activity), path);
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Both times must be non-null and non-empty; otherwise no request is sent.
         */
        private boolean hasValidTimes() {
            return startTime != null && !startTime.isEmpty() && finishTime != null && !finishTime.isEmpty();
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... strings) {
            if (!hasValidTimes()) {
                // Any result other than "Success" ends in the failure toast, so a missing time
                // shows that toast without making a network call.
                return "Cancelled";
            }

            MissionEvaluationResultActivity activity = activityRef.get();
            FormBody.Builder formBuilder = new FormBody.Builder();
            // The mission type is sent as a fixed value, not read from the intent.
            formBuilder.add("mission_type", String.valueOf(9));
            formBuilder.add("start_time", startTime);
            formBuilder.add("finish_time", finishTime);
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("apikey", AppPreferences.getApiKey(activity))
                .build();

            try {
                // A synchronous OkHttp call on the background thread; the response body is read
                // once, through string().
                var response = ApiClient.getInstance().getClient().newCall(request).execute();
                ResponseBody res = response.body();
                if (res != null) {
                    String result1 = res.string();
                    JSONObject jsonResponse = new JSONObject(result1);
                    // getBoolean throws JSONException when "success" is missing; the catch below
                    // handles it and the task returns "Done".
                    boolean success = jsonResponse.getBoolean("success");
                    if(success) {
                        if (jsonResponse.has("result")) {
                            JSONObject reportResult = jsonResponse.getJSONObject("result");
                            completed = reportResult.getBoolean("is_completed");
                            JSONObject evaluationResult = reportResult.getJSONObject("evaluation");
                            JSONObject pointsResult = evaluationResult.getJSONObject("points");
                            // The order matters: indexes 0 to 3 here line up with the chart labels
                            // and with the text lines in displayEvaluationResult.
                            this.points = new double[] {
                                    pointsResult.getDouble("vocab"), // 読む
                                    pointsResult.getDouble("phrase"), // 書く
                                    pointsResult.getDouble("dialog"), // 聞く
                                    pointsResult.getDouble("chatbot") // 話す
                            };
                        }
                        // A successful reply without "result" leaves points null, so the task
                        // reports "Failure".
                        return points != null ? "Success" : "Failure";
                    }
                    else {
                        return "Failure";
                    }
                } else {
                    return "Null";
                }
            } catch (IOException e) {
                Log.e("PostMissionEvalReport", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("PostMissionEvalReport", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Reached only after an IOException or a JSONException; onPostExecute treats "Done"
            // like any other failure.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            MissionEvaluationResultActivity activity = activityRef.get();
            // The activity may have been collected while the request ran; in that case the result
            // is dropped.
            if (activity == null) {
                return;
            }
            if(result.equals("Success")) {
                // Both calls read the same four-element points array; the text is filled before
                // the chart.
                showEvaluationResult(activity, points, completed);
                drawRadarChart(activity, points);

                // ミッションを合格していない場合は、なにもしない
                if(completed) {
                    int resId = R.string.toast_message_on_complete_mission_result;
                    Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                int resId = R.string.toast_message_on_failure_mission_result;
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Must be called before execute, because doInBackground checks these fields first.
         */
        void setTimes(String start, String finish) {
            this.startTime = start;
            this.finishTime = finish;
        }
    }

    /**
     * Maps each radar axis value to a label by truncating it to an int index, so values must stay
     * between 0 and labels.length - 1.
     */
    static class RadarLabelFormatter implements com.github.mikephil.charting.formatter.IAxisValueFormatter {

        private final String[] labels;

        RadarLabelFormatter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            return labels[(int) value];
        }
    }

    private int appId;
    private int courseId;
    private int missionId;

    private RadarChart radarChart;
    private TextView resultText, detailText;

    private String missionTitle;

    /**
     * Accessors the static EvaluationFetchTask constructor uses to build the report path from the
     * activity's ids.
     */
    static int getAppId(MissionEvaluationResultActivity activity) {
        return activity.appId;
    }

    static int getCourseId(MissionEvaluationResultActivity activity) {
        return activity.courseId;
    }

    static int getMissionId(MissionEvaluationResultActivity activity) {
        return activity.missionId;
    }

    /**
     * Entry points for the task's onPostExecute; they change views, so they must run on the main
     * thread.
     */
    static void drawRadarChart(MissionEvaluationResultActivity activity, double[] points) {
        activity.setupRadarChart(points);
    }

    static void showEvaluationResult(MissionEvaluationResultActivity activity, double[] points, boolean completed) {
        activity.displayEvaluationResult(points, completed);
    }

    private void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Adds one RadarEntry per point, in array order, so each value sits on the axis with the same
     * label index; values are narrowed from double to float.
     */
    private void populateChart(RadarChart chart, double[] points) {
        ArrayList<RadarEntry> entries = new ArrayList<>();
        for(double p : points) {
            entries.add(new RadarEntry((float) p));
        }
        RadarDataSet set = new RadarDataSet(entries, "正解率");

        set.setColor(ContextCompat.getColor(this, R.color.sky_blue));
        set.setFillColor(ContextCompat.getColor(this, R.color.water_blue));

        set.setDrawFilled(true);
        // Fill alpha is on the 0 to 255 scale, so 180 leaves the fill partly transparent.
        set.setFillAlpha(180);
        set.setLineWidth(2f);

        set.setDrawHighlightCircleEnabled(true);

        set.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        RadarData data = new RadarData(dataSets);
        data.setValueTextSize(8f);
        data.setDrawValues(true);
        data.setValueTextColor(ContextCompat.getColor(this, R.color.black));

        chart.setData(data);
        chart.invalidate();
    }

    private void setupRadarChart(double[] points) {
        // The chart description shows the mission title from the intent, which may be null.
        com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
        description.setText(missionTitle);
        radarChart.setDescription(description);
        radarChart.setRotationEnabled(false);

        String[] labels = { "読む", "書く", "聞く", "話す" };
        var xAxis = radarChart.getXAxis();
        xAxis.setValueFormatter(new RadarLabelFormatter(labels));

        var yAxis = radarChart.getYAxis();
        // Anchors the value axis at zero; otherwise the axis minimum follows the data, and the
        // lowest score would be drawn at the centre.
        yAxis.setAxisMinimum(0f);

        populateChart(radarChart, points);
    }

    private void displayEvaluationResult(double[] points, boolean completed) {
        // Needs at least four points; for example, 80, 60, 70 and 90 give 300 / 4 = 75.0.
        double average = (points[0] + points[1] + points[2] + points[3]) / 4d;

        // Pass and fail differ only in the text, the text colour and the bordered background.
        if(completed) {
            resultText.setText("合格");
            resultText.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.deep_red, null));
            resultText.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.white_transparent_with_pink_border, null));
        }
        else {
            resultText.setText("不合格");
            resultText.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.deep_blue, null));
            resultText.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.white_transparent_with_blue_border, null));
        }

        // Formats each value to one decimal place in the default locale, so the decimal separator
        // follows the device settings; 75 becomes "75.0".
        String text = String.format(Locale.getDefault(),
                "読む ＝ %.1f\n" +
                "書く ＝ %.1f\n" +
                "聞く ＝ %.1f\n" +
                "話す ＝ %.1f\n\n" +
                "平均 ＝ %.1f\n",
                points[0],
                points[1],
                points[2],
                points[3],
                average);
        detailText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_evaluation_result);

        Intent intent = getIntent();
        // A missing id defaults to 0 and still goes into the report URL.
        appId = intent.getIntExtra("appId", 0);
        courseId = intent.getIntExtra("courseId", 0);
        missionId = intent.getIntExtra("missionId", 0);
        // May be null; the title is used both in the heading and in the chart description.
        missionTitle = intent.getStringExtra("mission_title");
        String startTime = intent.getStringExtra("start_time");
        String finishTime = intent.getStringExtra("finish_time");

        ActionBar action = getSupportActionBar();
        if(action != null) {
            action.hide();
        }

        TextView title = findViewById(R.id.title);
        title.setText(String.format(Locale.getDefault(), "%s　結果", missionTitle));

        Button backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this::onBackButtonClicked);

        // These views must be bound before the task starts, because onPostExecute writes to them.
        resultText = findViewById(R.id.result);
        detailText = findViewById(R.id.detail_result);

        radarChart = findViewById(R.id.radar_chart);

        // Created after the ids are set, because its constructor builds the URL from them.
        EvaluationFetchTask evaluationFetchTask = new EvaluationFetchTask(this);
        evaluationFetchTask.setTimes(startTime, finishTime);
        evaluationFetchTask.execute();
    }
}
