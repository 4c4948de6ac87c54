/*
 * Shows the course list for the current app, filled either from CourseListCache or by downloading
 * it page by page. loadCourses uses the cache when it holds courses. Otherwise it starts a
 * CourseLoadTask, and each finished task appends its page and starts the next one until the server
 * reports no more pages or a request fails. The last task sorts the list by language, inserts
 * language headers and saves the list, the page and the end flag to the cache. Pulling to refresh
 * clears the cache and reloads, and tapping a course replaces this fragment with its mission list.
 */
package app.courses;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnenia.android.japaneseexercise.start.HomeActivity;

import app.core.ApiClient;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.CourseListCache;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.MessageDialogFragment;
import support.AsyncTaskCoroutine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFragment extends Fragment {

  /**
   * Taken from the hosting HomeActivity in onCreate and used for the API URL, the cache and the
   * mission list arguments.
   */
  public int appId=0;

  private ListView listView;
  private CourseAdapter adapter;
  private SwipeRefreshLayout refreshLayout;

  /**
   * Shared with the adapter as its backing list, so every change here must be followed by
   * notifyDataSetChanged.
   */
  private ArrayList<Course> courses=new ArrayList<>();

  /**
   * Count of pages loaded so far; each task requests page + 1 and steps back by one when that
   * request fails or reports no more pages.
   */
  private int page=0;
  private boolean endReached;
  private boolean welcomeShown=false;
  /**
   * True while a download chain runs, so a second loadCourses from onStart or a refresh doesn't
   * start another chain.
   */
  private boolean loading=false;

  private CourseListCache courseStore;

  private void loadCourses() {
    // A download chain that is still running keeps its own page and list.
    if (loading) return;

    // Reset before reading the cache so a fresh download starts at page 1; a non-empty cache then
    // restores both values.
    page=0;
    endReached=false;

    // Clear ArrayList.
    courses.clear();

    // Get courses from local cache
    ArrayList<Course> localCourses=courseStore.load();

    // Local cache not empty, use local courses.
    if (localCourses.size() > 0) {
      // The cached page and end flag come back with the list, so the state matches what
      // sortAndSave stored.
      page=courseStore.getPage();
      endReached=courseStore.getNoMorePage();

      courses.addAll(localCourses);

      adapter.notifyDataSetChanged();
      refreshLayout.setRefreshing(false);
    }

    // Download courses otherwise.
    else {
      loading=true;
      new CourseLoadTask(this).execute();
    }
  }

  private void reloadCourses() {
    // Clearing first makes loadCourses find an empty cache and download again; while a chain runs,
    // loadCourses returns early instead.
    courseStore.clear();

    loadCourses();
  }

  private void onItemClick(AdapterView parent, View view, int position, long id) {
    Course course=adapter.getItem(position);

    if (course != null && course.getType() == Course.ItemType.Element) {
      openCourse(course);
    }
  }

  // Broadcast required title
  private void broadcastTitle() {
    // An action bar update must be sent
    FragmentActivity a=getActivity();

    if (a != null) {
      // The title travels as a string resource id in a local broadcast named
      // actionBarShouldUpdateTitle.
      Intent intent=new Intent("actionBarShouldUpdateTitle");
      intent.putExtra("actionBarTitleResource", R.string.title_courses);

      android.content.Context context=a;
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  // Welcome to app dialog
  private void showWelcomeDialog() {
    String title=getString(R.string.dialog_title_welcome_to_app,
                         AppPreferences.getCurrentInApp(requireContext()).getName());

    String message=getString(R.string.dialog_message_welcome_to_app);

    ConfirmDialogFragment confirmDialog=new ConfirmDialogFragment(requireContext());
    confirmDialog.setTitle(title);
    confirmDialog.setMessage(message);
    confirmDialog.setButtonTexts(getString(R.string.dialog_action_show_welcome_to_app),
                                 getString(R.string.dialog_action_never_welcome_to_app));

    confirmDialog.setCancelable(true);

    // Both buttons turn the explanation off for later starts; only the positive one opens it now
    // through HomeActivity.
    confirmDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
      @Override
      public void onPositive(DialogInterface dialog, int id) {
        AppPreferences.setDisableAppExplain(requireContext(), true);

        ((HomeActivity) getActivity()).showAppExplain();
      }

      @Override
      public void onNegative(DialogInterface dialog, int id) {
        AppPreferences.setDisableAppExplain(requireContext(), true);
      }
    });

    confirmDialog.show(getParentFragmentManager(), "dialog");
  }

  private void showWelcomeInfoDialog() {
    String title=getString(R.string.dialog_title_welcome_to_app,
                         AppPreferences.getCurrentInApp(requireContext()).getName());

    DialogFragment dialogFragment=
            MessageDialogFragment.newInstanceWithTitle(title, "");

    dialogFragment.setCancelable(true);
    dialogFragment.show(getParentFragmentManager(), "dialog");
  }

  private void openCourse(Course course) {
    // Passes the course data as arguments and replaces the list inside courses_layout, adding the
    // step to the back stack so Back returns here.
    Bundle b=new Bundle();
    b.putInt("appId", this.appId);
    b.putInt("courseId", course.getId());
    b.putString("missionMode", course.getMissionType().toString());
    b.putString("courseName", course.getName());
    b.putString("courseDescription", course.getDescription());
    b.putString("descriptionVideo", course.getDescriptionVideo());

    MissionListFragment fragment=new MissionListFragment();
    fragment.setArguments(b);

    getParentFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
            .replace(R.id.courses_layout, fragment)
            .addToBackStack(null)
            .commit();
  }

  // Scroll to top
  public void scrollToTop() {
    if (listView != null) {
      listView.smoothScrollToPosition(0);
    }
  }

  // Sort by language, insert language headers and save to the cache
  private void sortAndSave() {
    // Sorting must come before insertLocaleHeaders, which groups only neighbouring courses with
    // the same locale.
    Collections.sort(courses, new Course.ByLanguageComparator());

    Course.LocaleHeaders.insertLocaleHeaders(courses);

    adapter.notifyDataSetChanged();

    // The page and end flag are saved next to the list so a later loadCourses from the cache
    // resumes with the same state.
    courseStore.setPage(page);
    courseStore.setNoMorePage(endReached);
    courseStore.save(courses);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, including the return from a mission list, and reloads the list from the
    // cache when it holds courses.
    broadcastTitle();

    loadCourses();
  }

  @Override
  public void onResume() {
    super.onResume();

    // welcomeShown limits the dialog to once per fragment instance, even if the preference is
    // still unset after a dismissal.
    if (!AppPreferences.isAppExplainDisabled(requireActivity()) && !welcomeShown) {
      welcomeShown=true;

      // With an explanation URL the dialog offers to open it; without one, a message with only a
      // title is shown.
      if (AppPreferences.getCurrentInApp(requireActivity()).getExplainUrl() != null) {
        showWelcomeDialog();
      } else {
        showWelcomeInfoDialog();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    HomeActivity a=(HomeActivity) getActivity();

    if (a != null) {
      this.appId=a.getAppId();
    }

    if (a != null) {
      // loadCourses relies on this cache, which is created only when the fragment has an activity
      // here.
      courseStore=new CourseListCache(a, this.appId);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v=inflater.inflate(R.layout.fragment_course_list, container, false);

    refreshLayout=v.findViewById(R.id.refreshable_layout);
    refreshLayout.setOnRefreshListener(this::reloadCourses);

    // Setup courses listview adapter and interface
    listView=v.findViewById(R.id.course_list);
    listView.setOnItemClickListener(this::onItemClick);

    adapter=new CourseAdapter(getActivity(), courses);

    listView.setAdapter(adapter);

    return v;
  }


  /**
   * Downloads one page per instance and starts a new instance for the next page; it holds the
   * fragment weakly, so each step first checks that the fragment still exists.
   */
  private static class CourseLoadTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<CourseListFragment> reference;
    private final ArrayList<Course> downloaded=new ArrayList<>();

    CourseLoadTask(CourseListFragment context) {
      reference=new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
      CourseListFragment context=reference.get();
      if (context == null) return;

      SwipeRefreshLayout refreshLayout=context.refreshLayout;

      refreshLayout.setRefreshing(true);
    }

    @Override
    protected String doInBackground(String... strings) {
      CourseListFragment context=reference.get();
      if (context == null) return null;
      if (context.getActivity() == null) return null;

      try {
        Integer appId=context.appId;
        // The page is advanced before the request; example: after pages 1 and 2 have loaded, page
        // is 2 and this call asks for page 3.
        int courseListPage=getPage(context) + 1;
        setPage(context, courseListPage);

        String courseUrl=AppUtils.apiV2Url(appId, "/courses/" + courseListPage);

        final String answer=ApiClient.fetchTextOptionallyTimestamped(context.getActivity(), courseUrl, true);

        JSONObject responseJson=new JSONObject(answer);
        boolean success=responseJson.getBoolean("success");
        // A missing result field counts as an empty array, giving a successful page with no
        // courses.
        String result="[]";

        if (responseJson.has("result")) {
          result=responseJson.getString("result");
        }

        if (success) {
          JSONArray missionList=new JSONArray(result);

          Log.d("CourseLst::GetCourseLst", "Mission length: " + missionList.length());

          // Each entry is read as a string and parsed again as an object before building a Course;
          // one malformed entry throws and ends this page with Error.
          for (int i=0; i < missionList.length(); i++) {
            String missionString=missionList.getString(i);
            JSONObject missionJson=new JSONObject(missionString);

            Course course=new Course(missionJson);

            downloaded.add(course);
          }

          return "Success";
        } else {
          // success false ends the paging: the end flag stops the chain, and page steps back to
          // the last request that succeeded.
          setEndReached(context, true);
          setPage(context, getPage(context) - 1);

          return "Failure";
        }

      } catch (IOException e) {
        Log.e("CourseLst::GetCourseLst", "IOException = " + e.getLocalizedMessage());
        e.printStackTrace();

      } catch (JSONException e) {
        Log.e("CourseLst::GetCourseLst", "JSONException = " + e.getLocalizedMessage());
        e.printStackTrace();
      }

      // Reached only after an exception; onPostExecute treats Error as the end of the list and
      // undoes the page step.
      return "Error";
    }

    @Override
    protected void onPostExecute(String status) {
      CourseListFragment context=reference.get();
      if (context == null) return;
      // Null means the fragment or its activity was gone, so only the loading flag is cleared and
      // the chain stops.
      if (status == null) {
        context.loading=false;
        return;
      }

      // Any courses already parsed are appended, also when the status is Error.
      if (!downloaded.isEmpty()) {
        getCourses(context).addAll(downloaded);
        context.adapter.notifyDataSetChanged();
      }

      if (status.equals("Error")) {
        setEndReached(context, true);
        setPage(context, getPage(context) - 1);
      }

      // Example: pages 1 and 2 succeed and page 3 returns success false, so three tasks run, page
      // ends at 2, and the third task sorts and saves.
      if (!isEndReached(context)) {
        // Haven't reached end yet, load more.
        new CourseLoadTask(context).execute();

      } else {
        // Reached end, done loading. Sort and save.
        context.loading=false;
        CourseListFragment.sortAndRefresh(context);

        FragmentActivity activity=context.getActivity();

        // Error always shows the error toast; Failure shows a toast only when no course at all was
        // loaded, since an ending page after earlier pages is the normal finish.
        if (activity != null && status.equals("Error")) {
          Toast.makeText(activity, R.string.toast_message_on_error_course_list, Toast.LENGTH_SHORT).show();

        } else if (activity != null && status.equals("Failure") && getCourses(context).size() == 0) {
          Toast.makeText(activity, R.string.toast_message_on_failure_course_list, Toast.LENGTH_SHORT).show();
        }

        SwipeRefreshLayout refreshLayout=getRefreshLayout(context);
        refreshLayout.setRefreshing(false);
      }
    }
  }

  // Reference getters and setters
  static ArrayList getCourses(CourseListFragment context) {
    return context.courses;
  }

  static int getPage(CourseListFragment context) {
    return context.page;
  }

  static void setPage(CourseListFragment context, int page) {
    context.page=page;
  }

  static boolean isEndReached(CourseListFragment context) {
    return context.endReached;
  }

  static void setEndReached(CourseListFragment context, boolean endReached) {
    context.endReached=endReached;
  }

  static SwipeRefreshLayout getRefreshLayout(CourseListFragment context) {
    return context.refreshLayout;
  }

  static void sortAndRefresh(CourseListFragment context) {
    context.sortAndSave();
  }
}
