/*
 * Runs two requests in a chain. UserMissionResultTask loads the mission result, keeps its first
 * "Evaluation" record in selectedResult, and then starts UserLorleDexTask for that record. The
 * second task's submissions fill the list. A pull-to-refresh clears the adapter and runs the chain
 * again. Tapping a row hands the ids, the selected record's id and the tapped score's id to a
 * LorleDexResultFragment.
 */
package app.lorledex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import support.AsyncTaskCoroutine;
import app.core.AppPreferences;
import app.core.AppUtils;
import api.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.Request;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one mission result and picks its first evaluation record. It then lists that record's
 * scored attempts, and tapping one opens LorleDexResultFragment.
 */
public class EvaluationMissionListFragment extends Fragment {

    /**
     * These ids and missionName come from the arguments in onCreateView, with 0 for a missing int.
     * Both tasks build their paths from them.
     */
    private int appId;
    private int courseId;
    private int missionId;
    /**
     * Read from the "userMissionRecordId" argument but forwarded under the key
     * "userMissionResultId" in openChallenge.
     */
    private int userMissionRecordId;
    private String missionName;
    private SwipeRefreshLayout refreshLayout;
    private ChallengeListAdapter evaluationAdapter;
    private ListView historyListView;
    /**
     * Written by UserMissionResultTask. It supplies the record id for the second request and for
     * the arguments of each tapped row.
     */
    private LorleDex.MissionSubmission selectedResult;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> reloadData();

    private void clearItems() {
        evaluationAdapter.clearItems();
    }

    private void loadUserMissionResult() {
        new UserMissionResultTask(this).execute();
    }

    /**
     * The spinner a pull shows is turned off by whichever task ends the chain.
     */
    private void reloadData() {
        clearItems();
        loadUserMissionResult();
    }

    private void openSelectedItem(AdapterView<?> list, View view, int pos, long id) {
        // pos indexes the adapter's items directly, and each item is cast to a SubmissionEntry.
        SubmissionHistory.SubmissionEntry score = (SubmissionHistory.SubmissionEntry) evaluationAdapter.getItems().get(pos);
        openChallenge(selectedResult, score);
    }

    private void showHistoryList(ArrayList<SubmissionHistory.SubmissionEntry> userScores) {
        ListAdapter adapter = historyListView.getAdapter();
        // The adapter is attached only on the first successful load, so the list has none until
        // then. Later loads hand new items to the same adapter.
        if (adapter == null) {
            historyListView.setAdapter(evaluationAdapter);
        }
        evaluationAdapter.setItems(userScores);
    }

    /**
     * Besides the ids, the new fragment gets the selected record's id as "userLorleDexId" and the
     * tapped score's id as "userMissionScoreId". Back returns to this list.
     */
    private void openChallenge(LorleDex.MissionSubmission userMissionRecord, SubmissionHistory.SubmissionEntry score) {
        Fragment fragment = new LorleDexResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString("mission_title", missionName);
        arguments.putInt("appId", appId);
        arguments.putInt("courseId", courseId);
        arguments.putInt("missionId", missionId);
        arguments.putInt("userMissionResultId", userMissionRecordId);
        arguments.putInt("userLorleDexId", userMissionRecord.getSubmissionRecordId());
        arguments.putInt("userMissionScoreId", score.getId());
        fragment.setArguments(arguments);
        this.getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter, R.animator.exit,
                R.animator.pop_enter, R.animator.pop_exit)
                .replace(R.id.evaluation_mission_challenge_list_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        if (args != null) {
            appId = args.getInt("appId", 0);
            courseId = args.getInt("courseId", 0);
            missionId = args.getInt("missionId", 0);
            userMissionRecordId = args.getInt("userMissionRecordId", 0);
            missionName = args.getString("missionName");
        }
        View rootView = inflater.inflate(R.layout.fragment_evaluation_mission_challenge_list, container, false);
        // Created here but attached to the list only in showHistoryList.
        evaluationAdapter = new ChallengeListAdapter(this.getActivity(), new ArrayList<>());
        historyListView = rootView.findViewById(R.id.mission_history_list);
        historyListView.setOnItemClickListener((list, view, pos, id) -> openSelectedItem(list, view, pos, id));
        refreshLayout = rootView.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Starts the chain. The second request is started only from the first task's
        // onPostExecute.
        if (this.isAdded()) {
            loadUserMissionResult();
        }
        return rootView;
    }

    /**
     * The second step of the chain. It fetches the history of the record that the first step
     * chose.
     */
    private static class UserLorleDexTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<EvaluationMissionListFragment> fragmentRef;
        String requestUrl;
        boolean success;
        JSONObject resultObject;
        SubmissionHistory userLorleDex;

        UserLorleDexTask(EvaluationMissionListFragment fragment, LorleDex.MissionSubmission record) {
            // With courseId 3, missionId 7, userMissionRecordId 11 and record id 5, the path is
            // "/histories/courses/3/missions/7/results/11/histories/5".
            String path = "/histories/courses/" + fragment.courseId
                    + "/missions/" + fragment.missionId
                    + "/results/" + fragment.userMissionRecordId
                    + "/histories/" + record.getSubmissionRecordId();
            requestUrl = AppUtils.apiV2Url(fragment.appId, path);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            EvaluationMissionListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;
            HttpUrl url = HttpUrl.parse(requestUrl).newBuilder().build();
            Request request1 = new Request.Builder().url(url).addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity())).build();
            try {
                String body = ApiClient.getInstance().getClient().newCall(request1).execute().body().string();
                Log.d("GetUserLorleDex", body);
                JSONObject object = new JSONObject(body);
                success = object.getBoolean("success");
                if (object.has("result")) {
                    // Here "result" must be a JSON object. Any other value type throws
                    // JSONException and ends as "Error".
                    resultObject = object.getJSONObject("result");
                }
                if (success && resultObject != null) {
                    userLorleDex = new SubmissionHistory(fragment.getContext(), resultObject);
                    return "Success";
                }
                return "Failure";
            } catch (IOException exception) {
                Log.e("GetUserLorleDex", "IOException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            } catch (JSONException exception) {
                Log.e("GetUserLorleDex", "JSONException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            EvaluationMissionListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            // The chain ends here, so the spinner is turned off before the outcome is checked.
            fragment.refreshLayout.setRefreshing(false);
            if (result.equals("Success")) {
                fragment.showHistoryList(userLorleDex.getSubmissions());
            }
            else {
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_failure_mission_history,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The first step of the chain. It fetches the mission result that holds the submission
     * records.
     */
    private static class UserMissionResultTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<EvaluationMissionListFragment> fragmentRef;
        String requestUrl;
        String resultText;
        boolean success;
        LorleDex userMissionResult;

        UserMissionResultTask(EvaluationMissionListFragment fragment) {
            // With courseId 3, missionId 7 and userMissionRecordId 11, the path is
            // "/histories/courses/3/missions/7/results/11".
            String path = "/histories/courses/" + fragment.courseId
                    + "/missions/" + fragment.missionId
                    + "/results/" + fragment.userMissionRecordId;
            requestUrl = AppUtils.apiV2Url(fragment.appId, path);
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        protected String doInBackground(String... params) {
            EvaluationMissionListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;
            HttpUrl url = HttpUrl.parse(requestUrl).newBuilder().build();
            Request request = new Request.Builder().url(url).addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity())).build();
            try {
                String body = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                Log.d("GetUserMissionResult", body);
                JSONObject object = new JSONObject(body);
                success = object.getBoolean("success");
                if (object.has("result")) {
                    resultText = object.getString("result");
                }
                if (success && resultText != null) {
                    // "result" is read as text and parsed again into the object given to LorleDex.
                    userMissionResult = new LorleDex(fragment.getContext(), new JSONObject(resultText));
                    return "Success";
                }
                return "Failure";
            } catch (IOException exception) {
                Log.e("GetUserMissionResult", "IOException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            } catch (JSONException exception) {
                Log.e("GetUserMissionResult", "JSONException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            EvaluationMissionListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            if (result.equals("Success")) {
                // The first evaluation record is the one whose history gets loaded
                for (LorleDex.MissionSubmission record : userMissionResult.getSubmissions()) {
                    // The match is exact and case-sensitive. Putting the constant first means a
                    // null mission type simply does not match.
                    if ("Evaluation".equals(record.getMissionType())) {
                        fragment.selectedResult = record;
                        break;
                    }
                }
                // When no evaluation record is found, the chain stops quietly: the spinner goes
                // off, no toast is shown and the list is left as it is.
                if (fragment.selectedResult != null) {
                    new UserLorleDexTask(fragment, fragment.selectedResult).execute();
                } else {
                    fragment.refreshLayout.setRefreshing(false);
                }
            }
            else {
                // The chain stops here, so the spinner is cleared before the toast.
                fragment.refreshLayout.setRefreshing(false);
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_failure_mission_history,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
