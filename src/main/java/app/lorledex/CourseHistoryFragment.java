/*
 * Fetches the user's course list when the view is created and again on each pull-to-refresh. A
 * refresh empties the adapter first, then starts a new CourseHistoryListTask. The task turns the
 * refresh spinner on, stamps the request with the current time, and parses the response array into
 * CourseInfo objects off the main thread. onPostExecute then adds them to the adapter and stops
 * the spinner. onResume asks the host, through a local broadcast, to set the statistics title, and
 * onCreate requires the host to be a HomeActivity.
 */
package app.lorledex;

import android.content.Intent;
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

import support.AsyncTaskCoroutine;
import app.core.AppPreferences;
import app.core.AppUtils;
import api.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.Request;

import com.talnenia.android.japaneseexercise.start.HomeActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's courses with pull-to-refresh. Tapping a course opens a LorleDexFragment
 * for it.
 */
public class CourseHistoryFragment extends Fragment {

    /**
     * Set in onCreate from the host activity. Every task reads it to build its URL.
     */
    private int appId;
    private CourseHistoryAdapter courseAdapter;
    private ListView courseListView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * A pull calls refreshCourses, which clears the list and then reloads it.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshCourses();

    private void clearCourses() {
        courseAdapter.clearCourses();
    }

    private void loadCourseHistory() {
        new CourseHistoryListTask(this).execute();
    }

    private void refreshCourses() {
        // addCourse appends to what is already there, so the list is cleared first to keep old and
        // refreshed courses from being shown together.
        clearCourses();
        loadCourseHistory();
    }

    /**
     * position indexes the adapter directly. The mission mode is passed as its toString() text
     * under "courseMissionMode", next to the numeric courseId.
     */
    private void openCourse(AdapterView<?> list, View view, int position, long id) {
        Fragment fragment = new LorleDexFragment();
        Bundle args = new Bundle();
        CourseInfo info = courseAdapter.getItem(position);
        args.putInt("courseId", info.getCourseId());
        args.putString("courseMissionMode", info.getMissionMode().toString());
        fragment.setArguments(args);
        // replace plus addToBackStack lets Back pop the course view and show this list again, with
        // the pop animations.
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter,
                        R.animator.exit,
                        R.animator.pop_enter,
                        R.animator.pop_exit)
                .replace(R.id.course_history_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A receiver registered with LocalBroadcastManager for "actionBarShouldUpdateTitle" gets
        // the title resource id. Sending it in onResume also resets the title when the fragment
        // comes back from the back stack.
        Intent intent = new Intent("actionBarShouldUpdateTitle");
        intent.putExtra("actionBarTitleResource", R.string.title_statistics);
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be a HomeActivity here; any other host fails this cast.
        appId = ((HomeActivity) this.getActivity()).getAppId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_course_history, container, false);
        CourseHistoryAdapter arrayAdapter;
        courseListView = rootView.findViewById(R.id.course_history_list);
        // Starts empty, and tasks fill it through addCourse.
        arrayAdapter = new CourseHistoryAdapter(this.getActivity(), new ArrayList<>());
        courseAdapter = arrayAdapter;
        courseListView.setAdapter(arrayAdapter);
        courseListView.setOnItemClickListener((list, view, pos, id) -> openCourse(list, view, pos, id));
        refreshLayout = rootView.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        // The first load. Later loads come only from pull-to-refresh.
        if (this.isAdded()) {
            loadCourseHistory();
        }
        return rootView;
    }

    private static class CourseHistoryListTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<CourseHistoryFragment> fragmentRef;
        String requestUrl;
        /**
         * Set on the main thread in onPreExecute and read in doInBackground as the "time" query
         * value.
         */
        String requestDate;
        String resultText;
        boolean success;
        /**
         * Filled on the worker thread and read in onPostExecute only after doInBackground has
         * returned.
         */
        ArrayList<CourseInfo> courses = new ArrayList<>();

        CourseHistoryListTask(CourseHistoryFragment fragment) {
            requestUrl = AppUtils.apiV2Url(fragment.appId, "/histories/courses");
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            CourseHistoryFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            // Turned off again at the end of onPostExecute on every outcome, unless the fragment
            // is gone by then.
            fragment.refreshLayout.setRefreshing(true);
            // The pattern gives eight date digits, an underscore and six time digits, formatted
            // with the app's current locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", AppUtils.currentLocale(fragment.getActivity()));
            requestDate = formatter.format(new Date());
        }

        @Override
        protected String doInBackground(String... params) {
            CourseHistoryFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;
            // The URL keeps requestUrl and adds one "time" query parameter.
            HttpUrl url = HttpUrl.parse(requestUrl).newBuilder().addQueryParameter("time", requestDate).build();
            Request request = new Request.Builder().url(url).addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity())).build();
            try {
                String body = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                JSONObject object = new JSONObject(body);
                // A missing "success" key throws JSONException, and the task ends as "Done".
                success = object.getBoolean("success");
                if (object.has("result")) {
                    resultText = object.getString("result");
                }
                // A true "success" with no "result" key is "Failure".
                if (success && resultText != null) {
                    JSONArray array = new JSONArray(resultText);
                    // Each element is read as a string and parsed again. A CourseInfo that fails
                    // to parse ends the loop, and courses parsed before it are still added to the adapter.
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject element = new JSONObject(array.getString(index));
                        courses.add(new CourseInfo(element));
                    }
                    return "Success";
                }
                // "Failure" means the server answered but did not report success with a result.
                return "Failure";
            } catch (IOException exception) {
                Log.e("GetCourseHistoryList", "IOException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            } catch (JSONException exception) {
                Log.e("GetCourseHistoryList", "JSONException = " + exception.getLocalizedMessage());
                exception.printStackTrace();
            }
            // "Done" marks an IO or JSON exception. onPostExecute shows the error toast for it,
            // not the failure toast.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            CourseHistoryFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            // Courses are added for every outcome, so a partial parse before an exception still
            // shows up.
            for (CourseInfo course : courses) {
                fragment.courseAdapter.addCourse(course);
            }
            // Courses parsed before an error are shown too; a success redraws below.
            if (!courses.isEmpty() && !result.equals("Success")) {
                fragment.courseAdapter.notifyDataSetChanged();
            }
            if (result.equals("Success")) {
                // Items were added just above, and the list only redraws after
                // this call.
                fragment.courseAdapter.notifyDataSetChanged();
            }
            else if (result.equals("Failure")) {
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_failure_course_history,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_error_course_history,
                        Toast.LENGTH_SHORT).show();
            }
            // Reached on every outcome once the fragment is still attached, so the spinner never
            // stays on after a finished load.
            fragment.refreshLayout.setRefreshing(false);
        }
    }
}
