/*
 * Shows one scored attempt. onCreateView reads the ids and a SubmissionEntry from the arguments
 * and starts a background request for that score's detail. onActivityCreated then fills the fields
 * from the argument entry alone. When the request succeeds, showHistory overwrites the period and
 * duration fields and fills the list of points. The task's constructor reads the id fields and
 * userScore, so the arguments must be read before loadHistoryDetail runs.
 */
package app.lorledex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;
import app.core.AppPreferences;
import app.core.AppUtils;
import api.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.Request;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeDetailFragment extends Fragment {

    /**
     * These ids come from the arguments in onCreateView, and a missing int key reads as 0. The
     * task's constructor joins them into the request path.
     */
    private int appId;
    private int courseId;
    private int missionId;
    private int userMissionResultId;
    private int userLorleDexId;
    /**
     * The deserialized entry from the arguments. Its id ends the request path, and its score and
     * times are shown without waiting for the request.
     */
    private SubmissionHistory.SubmissionEntry userScore;

    /**
     * Fills the fields from the argument score alone. The period field is blanked because only the
     * fetched history carries it. Returns early when getView() or getContext() is null.
     */
    private void showScores() {
        if (this.getView() == null) return;
        if (this.getContext() == null) return;
        ((TextView) this.getView().findViewById(R.id.self_score_field)).setText(this.userScore.getScore());
        ((TextView) this.getView().findViewById(R.id.start_time_field)).setText(this.userScore.getStartTime());
        ((TextView) this.getView().findViewById(R.id.end_time_field)).setText(this.userScore.getFinishTime());
        ((TextView) this.getView().findViewById(R.id.study_period_field)).setText("");
        ((TextView) this.getView().findViewById(R.id.study_duration_field)).setText(this.userScore.getUseTime());
    }

    /**
     * Called only from onPostExecute when the result is "Success". The score still comes from the
     * argument entry, not from the fetched record.
     */
    private void showHistory(StudyRecord historyDetail) {
        if (this.getView() == null) return;
        if (this.getContext() == null) return;
        ((TextView) this.getView().findViewById(R.id.study_period_field)).setText(historyDetail.getStudyPeriod());
        ((TextView) this.getView().findViewById(R.id.study_duration_field)).setText(historyDetail.getStudyDuration());
        ((TextView) this.getView().findViewById(R.id.self_score_field)).setText(this.userScore.getScore());
        UserAnswerHistoryAdapter adapter;
        // Each call builds a new adapter and swaps it in, so repeated loads replace the rows
        // rather than append to them.
        ListView listView = (ListView) this.getView().findViewById(R.id.historyListView);
        adapter = new UserAnswerHistoryAdapter(this.getContext());
        adapter.setRecords(historyDetail.getPoints());
        listView.setAdapter(adapter);
        // An empty points list hides the list. INVISIBLE keeps its layout space, where GONE would
        // not.
        listView.setVisibility(historyDetail.getPoints().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Each call starts a new task, and nothing cancels a task that is still running.
     */
    public void loadHistoryDetail() {
        new LorleDexDetailTask(this).execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.isAdded()) {
            showScores();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_detail, container, false);
        // Read before loadHistoryDetail below, because the task's constructor needs every id and
        // userScore.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            appId = arguments.getInt("appId");
            courseId = arguments.getInt("courseId");
            missionId = arguments.getInt("missionId");
            userMissionResultId = arguments.getInt("userMissionResultId");
            userLorleDexId = arguments.getInt("userLorleDexId");
            userScore = (SubmissionHistory.SubmissionEntry) arguments.getSerializable("userScore");
        }
        // The request starts here, so it is already in flight when onActivityCreated fills the
        // fields from the argument entry.
        if (this.isAdded()) {
            loadHistoryDetail();
        }
        return rootView;
    }

    /**
     * doInBackground returns "Success", "Failure" or "Error", or null when the fragment is gone.
     * onPostExecute turns these into either a filled history or a toast.
     */
    private static class LorleDexDetailTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<ChallengeDetailFragment> detailRef;
        String requestUrl;
        String resultText;
        boolean success;
        StudyRecord historyDetail;

        LorleDexDetailTask(ChallengeDetailFragment detailFragment) {
            // With courseId 3, missionId 7, result 11, record 5 and score id 2, the path is
            // "/histories/courses/3/missions/7/results/11/histories/5/scores/2". apiV2Url then
            // builds the full URL from it and appId.
            String path = "/histories/courses/" + detailFragment.courseId + "/missions/" + detailFragment.missionId +
                    "/results/" + detailFragment.userMissionResultId + "/histories/" + detailFragment.userLorleDexId +
                    "/scores/" + detailFragment.userScore.getId();
            requestUrl = AppUtils.apiV2Url(detailFragment.appId, path);
            // Held weakly so a pending request does not keep a closed fragment alive. Each later
            // step returns early if the fragment is gone or getActivity() is null.
            detailRef = new WeakReference<>(detailFragment);
        }

        @Override
        protected String doInBackground(String... params) {
            ChallengeDetailFragment detailFragment = detailRef.get();
            if (detailFragment == null || detailFragment.getActivity() == null) return null;
            HttpUrl url = HttpUrl.parse(requestUrl).newBuilder().build();
            Request request = new Request.Builder().url(url).addHeader("apikey", AppPreferences.getApiKey(detailFragment.getActivity())).build();
            try {
                // execute() blocks the worker thread until the whole body has been read as a
                // string.
                String body = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                Log.d("GetLorleDexDetail", body);
                JSONObject object = new JSONObject(body);
                // A missing "success" key throws JSONException, and the request ends as "Error".
                success = object.getBoolean("success");
                if (object.has("result")) {
                    resultText = object.getString("result");
                }
                // A true "success" with no "result" key still counts as "Failure".
                if (success && resultText != null) {
                    // getString gives the text of the nested value, which is parsed again here
                    // into a JSONObject.
                    historyDetail = new StudyRecord(detailFragment.getContext(), new JSONObject(resultText));
                    return "Success";
                }
                return "Failure";
            } catch (IOException exception) {
                Log.e("GetLorleDexDetail", "IOException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            } catch (JSONException exception) {
                Log.e("GetLorleDexDetail", "JSONException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            }
            // Reached only after an IOException or a JSONException.
            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            ChallengeDetailFragment detailFragment = detailRef.get();
            if (detailFragment == null || detailFragment.getActivity() == null) return;
            // "Failure" and "Error" both show the same toast.
            if (result.equals("Success")) {
                detailFragment.showHistory(historyDetail);
            }
            else {
                Toast.makeText(detailFragment.getActivity(),
                        R.string.toast_message_on_failure_mission_history, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
