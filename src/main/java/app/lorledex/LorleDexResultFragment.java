/*
 * Shows a subject-level evaluation as a verdict label chosen from the average of four subject
 * scores, a text breakdown and a radar chart. onCreateView copies the ids and the title from the
 * arguments. Each onStart launches ResultFetchTask, which builds an OkHttp request with an apikey
 * header, parses the reply into SubjectScores in the background and hands it back through
 * onResultLoaded to showResult. showResult draws only while getView() is non-null, and
 * populateRadarChart needs a context for its colours.
 */
package app.lorledex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.AppPreferences;
import app.core.AppUtils;
import okhttp3.HttpUrl;
import okhttp3.Request;
import support.AsyncTaskCoroutine;

import com.github.mikephil.charting.charts.RadarChart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;

import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.akademia.missionjapanese.R;
import api.ApiClient;

/**
 * Fragment to show results of subject-level.
 *
 */
public class LorleDexResultFragment extends Fragment {
    private String missionTitle;
    private int appId;
    private int courseId;
    private int missionId;
    private int userMissionResultId;
    private int userLorleDexId;
    private int userMissionScoreId;

    public LorleDexResultFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mission_evaluation_history_result, container, false);

        // The Bundle from getArguments() is used without a null check, so arguments must be set. A missing
        // int key reads as 0.
        Bundle args = getArguments();
        // A missing title reads as null.
        missionTitle = args.getString("mission_title");

        appId = args.getInt("appId");
        courseId = args.getInt("courseId");
        missionId = args.getInt("missionId");
        userMissionResultId = args.getInt("userMissionResultId");
        userLorleDexId = args.getInt("userLorleDexId");
        userMissionScoreId = args.getInt("userMissionScoreId");

        return rootView;
    }

    @Override
    public void onStart() {
        // onStart runs each time the fragment is started, including on return from the back stack,
        // so the result is fetched again each time.
        super.onStart();

        // Load result detail.
        new ResultFetchTask(this).execute();
    }

    /**
     * Maps chart axis values to subject names by index.
     */
    static class AxisLabelFormatter implements IAxisValueFormatter {
        private final String[] labels;

        AxisLabelFormatter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The float is truncated to an index, so 2.0 and 2.7 both give labels[2]; values
            // outside 0 to labels.length - 1 throw.
            return labels[(int) value];
        }
    }

    private void populateRadarChart(RadarChart chart, double[] points) {
        // Colours are resolved through getContext(), so nothing is drawn without it.
        if (getContext() == null) {
            return;
        }

        ArrayList<RadarEntry> entries = new ArrayList<>();
        // Entry i is drawn on axis i, which the formatter labels subjects[i], so points and
        // subjects must line up in order.
        for (int i = 0; i < points.length; i++) {
            entries.add(new RadarEntry((float) points[i]));
        }

        // New DataSet.
        RadarDataSet set = new RadarDataSet(entries, "正解率");
        set.setColor(ContextCompat.getColor(getContext(), R.color.sky_blue));
        set.setFillColor(ContextCompat.getColor(getContext(), R.color.water_blue));
        set.setDrawFilled(true);
        // Fill alpha is on a 0 to 255 scale, so 180 keeps the fill partly see-through.
        set.setFillAlpha(180);
        set.setLineWidth(2f);
        set.setDrawHighlightCircleEnabled(true);
        // Touch highlights draw a circle but no indicator lines.
        set.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(set);

        // New chart data.
        RadarData data = new RadarData(sets);
        data.setValueTextSize(8f);
        data.setDrawValues(true);
        data.setValueTextColor(ContextCompat.getColor(getContext(), R.color.black));

        chart.setData(data);
        // invalidate makes the chart redraw with the new data.
        chart.invalidate();
    }

    private void showResult(SubjectScores scores) {
        // Both arrays are read at indexes 0 to 3 below, so four subjects and four points are
        // expected.
        double[] points = scores.getPoints();
        String[] subjects = scores.getSubjects();

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        TextView title = rootView.findViewById(R.id.title);
        TextView result = rootView.findViewById(R.id.result);
        TextView detailResult = rootView.findViewById(R.id.detail_result);
        RadarChart radarChart = rootView.findViewById(R.id.radar_chart);

        title.setText(missionTitle);

        if (points != null) {
            // Example: points 70, 55, 60 and 50 average 235 / 4 = 58.75, which is below 60, so the
            // else branch shows the deep_blue label; 60 or more gives the deep_red label.
            double avg = (points[0] + points[1] + points[2] + points[3]) / 4.0;

            // Colours and drawables need a context; without one the verdict label is left unset,
            // but the breakdown is still written.
            if (getContext() != null) {
                if (avg >= 60.0) {
                    result.setText("合格");
                    result.setTextColor(ContextCompat.getColor(getContext(), R.color.deep_red));
                    result.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_transparent_with_pink_border));
                } else {
                    result.setText("不合格");
                    result.setTextColor(ContextCompat.getColor(getContext(), R.color.deep_blue));
                    result.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_transparent_with_blue_border));
                }
            }

            // %.1f rounds each value to one decimal, so 58.75 prints as 58.8; this uses the device
            // default locale rather than AppUtils.currentLocale.
            detailResult.setText(String.format(Locale.getDefault(),
                    "%s ＝ %.1f\n%s ＝ %.1f\n%s ＝ %.1f\n%s ＝ %.1f\n\n平均 ＝ %.1f\n",
                    subjects[0], points[0], subjects[1], points[1], subjects[2], points[2], subjects[3], points[3], avg));
        }

        Description description = new Description();
        description.setText(missionTitle);
        radarChart.setDescription(description);
        // Rotation is off so each axis stays at a fixed angle.
        radarChart.setRotationEnabled(false);

        radarChart.getXAxis().setValueFormatter(new LorleDexResultFragment.AxisLabelFormatter(subjects));

        // The value axis starts at 0 so scores are drawn from the centre outward.
        radarChart.getYAxis().setAxisMinimum(0.0f);

        populateRadarChart(radarChart, points);
    }

    private static class ResultFetchTask extends AsyncTaskCoroutine<String, String> {
        /**
         * Weak so a pending fetch does not hold a destroyed fragment.
         */
        WeakReference<LorleDexResultFragment> fragmentRef;
        SubjectScores result2;
        String url;
        boolean success;
        String resultJson;


        ResultFetchTask(LorleDexResultFragment fragment) {
            // The ids are read on the calling thread; the path extends the history path with
            // /evaluations/ and the score id, e.g. .../histories/40/evaluations/9.
            String path = "/histories" +
                    "/courses/" + getCourseId(fragment) +
                    "/missions/" + getMissionId(fragment) +
                    "/results/" + getUserMissionResultId(fragment) +
                    "/histories/" + getUserLorleDexId(fragment) +
                    "/evaluations/" + getUserMissionScoreId(fragment);

            url = AppUtils.apiV2Url(getAppId(fragment), path);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Returns null when the fragment or getActivity() is gone, "Success" after parsing, "Failure" when
         * success is false, and "Error" on an IO or JSON exception.
         */
        @Override
        protected String doInBackground(String... params) {
            LorleDexResultFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }

            HttpUrl httpUrl = HttpUrl.parse(url).newBuilder().build();

            // The apikey header value comes from preferences read through the activity.
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();

            String text;

            try {
                // execute() runs the call synchronously on this background thread, and
                // body().string() reads the whole response as text.
                text = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                // The whole raw reply goes to the debug log.
                Log.d("GetLorleDex", text);

                JSONObject top = new JSONObject(text);
                // A missing "success" key makes getBoolean throw JSONException, which is caught
                // below and returns "Error".
                this.success = top.getBoolean("success");

                if (top.has("result")) {
                    // The result value is JSON text and is parsed again into a JSONObject.
                    this.resultJson = top.getString("result");
                }

                if (this.success && this.resultJson != null) {
                    JSONObject json = new JSONObject(this.resultJson);
                    this.result2 = new SubjectScores(json);
                    return "Success";
                }

                return "Failure";
            } catch (IOException ex) {
                Log.e("GetLorleDex", "IOException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return "Error";
            } catch (JSONException ex) {
                Log.e("GetLorleDex", "JSONException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return "Error";
            }
        }

        /**
         * Result callback.
         *
         * @param result AsyncTask result.
         */
        @Override
        protected void onPostExecute(String result) {
            LorleDexResultFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Any result other than "Success" shows the failure toast.
            if (result.equals("Success")) {
                LorleDexResultFragment.onResultLoaded(fragment, this.result2);
            } else {
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_failure_mission_history, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These accessors are read by ResultFetchTask's constructor to build the path and URL.
     */
    static int getAppId(LorleDexResultFragment fragment) {
        return fragment.appId;
    }

    static int getCourseId(LorleDexResultFragment fragment) {
        return fragment.courseId;
    }

    static int getMissionId(LorleDexResultFragment fragment) {
        return fragment.missionId;
    }

    static int getUserLorleDexId(LorleDexResultFragment fragment) {
        return fragment.userLorleDexId;
    }

    static int getUserMissionResultId(LorleDexResultFragment fragment) {
        return fragment.userMissionResultId;
    }

    static int getUserMissionScoreId(LorleDexResultFragment fragment) {
        return fragment.userMissionScoreId;
    }

    /**
     * Static hand-off used by ResultFetchTask.onPostExecute, which holds the fragment only weakly.
     */
    static void onResultLoaded(LorleDexResultFragment fragment, SubjectScores detail) {
        fragment.showResult(detail);
    }

}
