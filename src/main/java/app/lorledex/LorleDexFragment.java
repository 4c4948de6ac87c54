/*
 * Shows one course's mission history in a pull-to-refresh list, fetched from the API, and opens a
 * mission screen when a row is tapped. onCreate takes the app id from the host activity, and
 * onCreateView reads the course id and course mode from the arguments, creates the adapter and
 * starts the first load. LoadHistoryTask holds the fragment weakly and runs in three phases: it
 * shows the spinner and takes a timestamp, then fetches and parses the missions, then hands the
 * rows to the adapter and stops the spinner. A pull clears the adapter before loading again,
 * because the task only ever appends.
 */
package app.lorledex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.AppPreferences;
import app.core.AppUtils;
import support.AsyncTaskCoroutine;
import okhttp3.Request;
import okhttp3.HttpUrl;

import com.talnenia.android.japaneseexercise.start.HomeActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.akademia.missionjapanese.R;

import mission.Mission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public class LorleDexFragment extends Fragment {
    /**
     * Created in onCreateView, so clearAdapter, refresh and the task's last step need the view to
     * exist first.
     */
    private MissionListAdapter adapter;
    /**
     * Stays 0 until onCreate reads it from the activity.
     */
    private int appId = 0;
    /**
     * Held as text for building the request path and parsed back to an int for the arguments of
     * the next screen; it always comes from String.valueOf, so the parse succeeds.
     */
    private String courseId = "0";
    /**
     * Stays null when the fragment has no arguments; it replaces an item's mode when that mode is
     * COURSE.
     */
    private Mission.MissionType courseMode;
    private ListView missionList;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            };

    private void clearAdapter() {
        adapter.clear();
    }

    private void loadHistory() {
        new LoadHistoryTask(this).execute();
    }

    /**
     * Clearing first stops rows from the new load being appended after the old ones.
     */
    private void refresh() {
        clearAdapter();
        loadHistory();
    }

    private void onMissionClick(AdapterView parent, View view, int position, long id) {
        MissionItem item = adapter.getItem(position);
        Mission.MissionType mode = item.getMode();
        // Missions of a course take the course's own mode
        if (mode.equals(Mission.MissionType.COURSE)) mode = courseMode;

        Fragment fragment;
        // Evaluation missions open a list screen that receives the mission name; all other modes
        // open the detail screen, which receives the uid and the resolved mode as text instead.
        if (mode.isEvaluation()) {
            fragment = new EvaluationMissionListFragment();
            Bundle args = new Bundle();
            args.putInt("appId", appId);
            args.putInt("courseId", Integer.parseInt(courseId));
            args.putInt("missionId", item.getId());
            args.putInt("userMissionRecordId", item.getRecordId());
            args.putString("missionName", item.getName());
            fragment.setArguments(args);
        } else {
            fragment = new LorleDexDetailFragment2();
            Bundle args = new Bundle();
            args.putInt("appId", appId);
            args.putInt("courseId", Integer.parseInt(courseId));
            args.putInt("missionId", item.getId());
            args.putString("missionUId", item.getUid());
            args.putInt("userMissionRecordId", item.getRecordId());
            args.putString("missionMode", mode.toString());
            fragment.setArguments(args);
        }

        // The new screen replaces the content of mission_history_layout and is put on the back
        // stack, so Back returns to this list.
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter, R.animator.exit,
                R.animator.pop_enter, R.animator.pop_exit)
                .replace(R.id.mission_history_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity, otherwise this cast throws.
        appId = ((HomeActivity) getActivity()).getAppId();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives course id 0, the same as the field's default.
            courseId = String.valueOf(args.getInt("courseId", 0));
            courseMode = Mission.MissionType.fromKey(args.getString("courseMissionMode"));
        }

        View view = inflater.inflate(
                R.layout.fragment_mission_history, container, false);

        missionList = (ListView) view.findViewById(R.id.mission_history_list);
        missionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onMissionClick(parent, view, position, id);
            }
        });

        adapter = new MissionListAdapter(getActivity(), new ArrayList<MissionItem>());
        missionList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        // Loads only while attached, since the task needs the activity for the locale and the API
        // key.
        if (isAdded()) loadHistory();

        return view;
    }

    /**
     * Produces "Success", "Failure" or "Error" from the background phase, or null when the
     * fragment is gone. Each instance serves one load, and refresh starts a new one.
     */
    private static class LoadHistoryTask extends AsyncTaskCoroutine<String, String> {
        boolean success;
        String resultJson;
        String timestamp;
        String url;
        /**
         * Weak, so a running request does not keep a closed fragment alive; every phase checks it
         * again.
         */
        WeakReference<LorleDexFragment> fragmentRef;
        /**
         * Parsed rows wait here until onPostExecute, which runs where the adapter can be changed.
         */
        ArrayList<MissionItem> items = new ArrayList<>();

        LoadHistoryTask(LorleDexFragment fragment) {
            // The path and URL are fixed when the task is created, using that moment's ids; with
            // courseId "12" the path is "/histories/courses/12/missions".
            final String path = "/histories/courses/" + getCourseId(fragment) + "/missions";
            this.url = AppUtils.apiV2Url(getAppId(fragment), path);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            LorleDexFragment fragment = fragmentRef.get();
            // When getActivity() is null, nothing is shown and timestamp stays null.
            if (fragment == null || fragment.getActivity() == null) return;

            // Starts the spinner for both the first load and a pull-to-refresh.
            getRefreshLayout(fragment).setRefreshing(true);
            // The pattern gives eight date digits, an underscore and six time digits, which are
            // sent as the "time" query parameter.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", AppUtils.currentLocale(fragment.getActivity()));
            timestamp = sdf.format(new Date());
        }

        @Override
        protected String doInBackground(String... params) {
            LorleDexFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;

            // The timestamp from onPreExecute is added to the URL built in the constructor.
            HttpUrl builtUrl = HttpUrl.parse(url)
                    .newBuilder()
                    .addQueryParameter("time", timestamp)
                    .build();
            // The API key is read from preferences for each request.
            Request request = new Request.Builder()
                    .url(builtUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();
            try {
                // A blocking call, acceptable here only because it runs in the background phase;
                // the whole body is read as one string.
                String string = ApiClient.getInstance().getClient().newCall(request).execute()
                        .body().string();
                JSONObject json = new JSONObject(string);
                // A missing or non-boolean "success" throws JSONException and leads to "Error".
                success = json.getBoolean("success");
                // org.json returns the text of any value from getString, so "result" is parsed
                // below whether it arrives as an array or as a string holding array JSON.
                if (json.has("result"))
                    resultJson = json.getString("result");

                // A false flag or an absent result yields "Failure" with no rows collected.
                if (success && resultJson != null) {
                    JSONArray array = new JSONArray(resultJson);
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is turned into text and parsed again; a missing key in
                        // MissionItem throws and ends the loop with "Error".
                        JSONObject item = new JSONObject(array.getString(i));
                        MissionItem mi = new MissionItem(item);
                        // Rows are collected during parsing and moved into the adapter in
                        // onPostExecute. If a later element fails, the rows already collected stay
                        // and the result is "Error".
                        items.add(mi);
                    }
                    return "Success";
                } else {
                    return "Failure";
                }
            } catch (IOException e) {
                // Network or read failures are logged and reported as "Error".
                Log.e("GetLorleDexList",
                        "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
                return "Error";
            } catch (JSONException e) {
                Log.e("GetLorleDexList",
                        "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            LorleDexFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            // Collected rows are added whatever the result, so a partly parsed list still appears.
            for (MissionItem mi : items) getAdapter(fragment).add(mi);
            // Only a full success refreshes the list here; any other result shows the failure
            // toast.
            if (result.equals("Success")) {
                getAdapter(fragment).notifyDataSetChanged();
            } else {
                Toast.makeText(fragment.getActivity(),
                        R.string.toast_message_on_failure_mission_history,
                        Toast.LENGTH_SHORT).show();
            }
            // Every path past the null check stops the spinner.
            getRefreshLayout(fragment).setRefreshing(false);
        }
    }

    /**
     * Static accessors through which the nested task reads the fragment's fields from the
     * reference it holds.
     */
    static MissionListAdapter getAdapter(LorleDexFragment fragment) {
        return fragment.adapter;
    }

    static int getAppId(LorleDexFragment fragment) {
        return fragment.appId;
    }

    static String getCourseId(LorleDexFragment fragment) {
        return fragment.courseId;
    }

    static SwipeRefreshLayout getRefreshLayout(LorleDexFragment fragment) {
        return fragment.refreshLayout;
    }
}
