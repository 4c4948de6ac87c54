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

import bc.HttpUrl;
import bc.Request;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one scored attempt. Fields come first from the UserScore passed in the arguments, then
 * from the detailed history fetched for that score.
 */
public class ChallengeDetailFragment extends Fragment {

    private int appId;
    private int courseId;
    private int missionId;
    private int userMissionResultId;
    private int userLorleDexId;
    private UserLorleDex.UserScore userScore;

    /**
     * Fills the fields from the argument score alone. The period field is blanked because only the
     * fetched history carries it. Returns early when K0() or g0() is null.
     */
    private void showScores() {
        if (this.K0() == null) return;
        if (this.g0() == null) return;
        ((TextView) this.K0().findViewById(R.id.self_score_field)).setText(this.userScore.getSelfScore());
        ((TextView) this.K0().findViewById(R.id.start_time_field)).setText(this.userScore.getStartTime());
        ((TextView) this.K0().findViewById(R.id.end_time_field)).setText(this.userScore.getEndTime());
        ((TextView) this.K0().findViewById(R.id.study_period_field)).setText("");
        ((TextView) this.K0().findViewById(R.id.study_duration_field)).setText(this.userScore.getStudyDuration());
    }

    /**
     * Overwrites period, duration and self score with the fetched detail. With no records the list
     * is INVISIBLE, not GONE, so it still keeps its space.
     */
    private void showHistory(LorleDexDetail historyDetail) {
        if (this.K0() == null) return;
        if (this.g0() == null) return;
        ((TextView) this.K0().findViewById(R.id.study_period_field)).setText(historyDetail.getStudyPeriod());
        ((TextView) this.K0().findViewById(R.id.study_duration_field)).setText(historyDetail.getStudyDuration());
        ((TextView) this.K0().findViewById(R.id.self_score_field)).setText(this.userScore.getSelfScore());
        HistoryListAdapter adapter;
        ListView listView = (ListView) this.K0().findViewById(R.id.historyListView);
        adapter = new HistoryListAdapter(this.g0());
        adapter.setRecords(historyDetail.getRecords());
        listView.setAdapter(adapter);
        listView.setVisibility(historyDetail.getRecords().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    public void loadHistoryDetail() {
        new LorleDexDetailTask(this).execute();
    }

    @Override
    public void a1(Bundle savedInstanceState) {
        super.a1(savedInstanceState);
        if (this.Y0()) {
            showScores();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_detail, container, false);
        // The ids must be read before loadHistoryDetail runs, because the task constructor builds
        // its path from them. A missing key reads as 0.
        Bundle arguments = this.e0();
        if (arguments != null) {
            appId = arguments.getInt("appId");
            courseId = arguments.getInt("courseId");
            missionId = arguments.getInt("missionId");
            userMissionResultId = arguments.getInt("userMissionResultId");
            userLorleDexId = arguments.getInt("userLorleDexId");
            userScore = (UserLorleDex.UserScore) arguments.getSerializable("userScore");
        }
        if (this.P0()) {
            loadHistoryDetail();
        }
        return rootView;
    }

    private static class LorleDexDetailTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<ChallengeDetailFragment> detailRef;
        String requestUrl;
        String resultText;
        boolean success;
        LorleDexDetail historyDetail;

        LorleDexDetailTask(ChallengeDetailFragment detailFragment) {
            // Example: courseId 3, missionId 7, result 11, history 5 and score 2 give
            // "/histories/courses/3/missions/7/results/11/histories/5/scores/2".
            String path = "/histories/courses/" + detailFragment.courseId + "/missions/" + detailFragment.missionId +
                    "/results/" + detailFragment.userMissionResultId + "/histories/" + detailFragment.userLorleDexId +
                    "/scores/" + detailFragment.userScore.getScoreId();
            requestUrl = AppUtils.apiV2Url(detailFragment.appId, path);
            // Held weakly so a pending request does not keep a closed fragment alive. Each later
            // step returns early if the fragment is gone or Z() is null.
            detailRef = new WeakReference<>(detailFragment);
        }

        @Override
        protected String doInBackground(String... params) {
            ChallengeDetailFragment detailFragment = detailRef.get();
            if (detailFragment == null || detailFragment.Z() == null) return null;
            HttpUrl url = HttpUrl.m(requestUrl).k().c();
            Request request = new Request.Builder().n(url).a("apikey", AppPreferences.getApiKey(detailFragment.Z())).b();
            try {
                String body = ApiClient.getInstance().getClient().a(request).l().c().r();
                Log.d("GetLorleDexDetail", body);
                JSONObject object = new JSONObject(body);
                success = object.getBoolean("success");
                // "result" arrives as a string holding JSON, and it is parsed a second time below.
                if (object.has("result")) {
                    resultText = object.getString("result");
                }
                if (success) {
                    historyDetail = new LorleDexDetail(detailFragment.g0(), new JSONObject(resultText));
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
            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            ChallengeDetailFragment detailFragment = detailRef.get();
            if (detailFragment == null || detailFragment.Z() == null) return;
            if (result.equals("Success")) {
                detailFragment.showHistory(historyDetail);
            }
            else {
                Toast.makeText(detailFragment.Z(),
                        R.string.toast_message_on_failure_mission_history, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
