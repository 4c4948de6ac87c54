/*
 * Shows a list dialog of "course - mission" labels loaded from a paged web API, and reports the
 * picked mission's record id and name to a SelectionListener. onCreate creates an empty adapter
 * and starts CourseLoader. The loader chains FetchTask runs: one page of courses, then page 1 of
 * missions for each course in turn, with every run adding to the loader's shared courseList and
 * missionMap. After the last course, it hands both collections to onDataLoaded, which fills the
 * adapter. A pick turns its label back into a Mission by splitting it and matching names. The
 * listener comes from setListener or, failing that, from onAttach.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import app.core.ApiClient;

import support.AsyncTaskCoroutine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.akademia.missionjapanese.R;

import mission.Course;
import mission.Mission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDialogFragment extends DialogFragment {

  public interface SelectionListener {
    void onSelected(int missionId, String missionName);
  }

  private SelectionListener listener;
  private ArrayAdapter<String> adapter;
  private ArrayList<Course> courses = null;
  private HashMap<Course, ArrayList<Mission>> missions = null;

  /**
   * Adds one label per mission, in course order and then mission order. For example, course "N5"
   * with missions "Greetings" and "Shopping" gives "N5 - Greetings" and "N5 - Shopping". Refilling
   * the adapter also updates a dialog that is already showing.
   */
  private void onDataLoaded(ArrayList<Course> courseList, HashMap<Course, ArrayList<Mission>> missionMap) {
    courses = courseList;
    missions = missionMap;
    ArrayList<String> displayList = new ArrayList<>();
    for (Course course : courses) {
      ArrayList<Mission> courseMissions = missions.get(course);
      // A course whose missions could not be loaded has nothing to list
      if (courseMissions == null) {
        continue;
      }
      for (Mission mission : courseMissions) {
        String text = course.getCourseName() + " - " + mission.getMissionName();
        displayList.add(text);
      }
    }
    adapter.clear();
    adapter.addAll(displayList);
    adapter.notifyDataSetChanged();
  }

  private void onItemSelected(DialogInterface dialog, int which) {
    // Items read "course - mission"; map the label back to its Mission
    String course_mission = adapter.getItem(which);
    // "N5 - Greetings" splits into "N5" and "Greetings". A name that itself contains " - " yields
    // more than two parts, and then nothing is selected.
    String[] split = course_mission.split("\\s-\\s");
    Mission selected = null;
    if (split.length == 2) {
      String courseName = split[0], missionName = split[1];
      Course course = null;
      // There is no break, so when several courses share a name the last one is used; the mission
      // loop below behaves the same way.
      for (Course c : courses) {
        if (c.getCourseName().equals(courseName)) {
          course = c;
        }
      }
      if (course != null) {
        ArrayList<Mission> list = missions.get(course);
        for (Mission mission : list) {
          if (mission.getMissionName().equals(missionName)) {
            selected = mission;
          }
        }
      }
    }
    // When nothing matched, the dialog is dismissed without notifying the listener.
    if (selected != null) {
      listener.onSelected(selected.getRecordId(), selected.getMissionName());
    }
    dialog.dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    b.setTitle(R.string.conversation_selection_title);
    // The adapter is handed over empty when the dialog is built; onDataLoaded fills it later.
    b.setAdapter(adapter, (dialog, which) -> onItemSelected(dialog, which));
    return b.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Without an explicit listener, the parent fragment and then the activity are tried; neither implementing
    // SelectionListener makes attaching throw.
    if (listener == null) {
      Object target = getParentFragment();
      if (target == null) {
        target = getActivity();
      }
      if (target instanceof SelectionListener) {
        listener = (SelectionListener)target;
      } else {
        throw new IllegalStateException();
      }
    }
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
    // The adapter must exist before onCreateDialog and before the loader's callback, and both of
    // those come after onCreate.
    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    CourseLoader loader = new CourseLoader(getActivity());
    loader.setListener((list, missionMap) -> onDataLoaded(list, missionMap));
    loader.start();
  }

  @Override
  public void onDetach() {
    // Clearing the listener means a later attach looks it up again from the parent fragment or
    // activity; a value given to setListener is not kept.
    listener = null;
    super.onDetach();
  }

  /**
   * Holds the collections that every FetchTask adds to. position is the index in courseList of the
   * course whose missions are loading.
   */
  private static class CourseLoader {

    public interface LoadCallback {
      void onLoaded(final ArrayList<Course> courseList, final HashMap<Course, ArrayList<Mission>> missionMap);
    }

    ArrayList<Course> courseList = new ArrayList<>();
    HashMap<Course, ArrayList<Mission>> missionMap = new HashMap<>();
    private LoadCallback listener;
    /**
     * When true, each step requests the next page of the same kind instead of moving on to the
     * next course.
     */
    boolean fetchAll = false;
    Context context;
    String url;
    int position;

    CourseLoader(Context context) {
      this.context = context;
    }

    public void setListener(LoadCallback listener) {
      this.listener = listener;
    }

    public void start() {
      // Starts with mode 0, page 1; courseId is not used for course pages.
      new FetchTask(0,0,1).execute();
    }

    // Mode 0 loads a page of courses, mode 1 a page of missions of one course
    private class FetchTask extends AsyncTaskCoroutine<String, String> {

      private int mode;
      private int pageNumber;
      private int courseId;

      public FetchTask(int mode, int courseId, int pageNumber) {
        this.mode = mode;
        this.courseId = courseId;
        this.pageNumber = pageNumber;
      }

      private String buildCourseUrl(int pageNumber) {
        String url = "https://courses.example/api/v1/courses/" + pageNumber;
        return url;
      }

      private String buildMissionUrl(int courseId, int pageNumber) {
        String url = "https://courses.example/api/v1/courses/" + courseId + "/missions/" + pageNumber;
        return url;
      }

      @Override
      protected void onPreExecute() {
        // url is a loader field read by doInBackground. Each task is started from the previous
        // one's onPostExecute, so only one task uses it at a time. For example, courseId 7 on page
        // 1 gives the missions URL ending "/courses/7/missions/1".
        switch (mode) {
          case 0: url = buildCourseUrl(pageNumber); break;
          case 1: url = buildMissionUrl(courseId, pageNumber); break;
        }
      }

      @Override
      protected String doInBackground(String... strings) {
        try {
          String jsonString = ApiClient.fetchText(context, url);
          JSONObject json = new JSONObject(jsonString);
          // The response must be an object with a boolean "success" and an array "result"; a
          // missing key throws JSONException, which is caught below.
          boolean success = json.getBoolean("success");
          if (success) {
            JSONArray result = json.getJSONArray("result");
            switch (mode) {
              case 0:
                for (int i = 0; i < result.length(); i++) {
                  Course course = new Course(result.getJSONObject(i));
                  courseList.add(course);
                }
                break;
              case 1:
                for (int i = 0; i < result.length(); i++) {
                  Mission mission = new Mission(result.getJSONObject(i));
                  // Missions are filed under courseList.get(position), not looked up by courseId.
                  // The two match because onPostExecute starts each mission task with the id of
                  // the course at position.
                  Course course = courseList.get(position);
                  if (missionMap.containsKey(course)) {
                    ArrayList<Mission> list = missionMap.get(course);
                    list.add(mission);
                  } else {
                    ArrayList<Mission> list = new ArrayList<>();
                    list.add(mission);
                    missionMap.put(course, list);
                  }
                }
                break;
            }
          } else {
            // "Failure" ends the chain in onPostExecute, so onLoaded is not called.
            return "Failure";
          }
        } catch (IOException e) {
          Log.e("MsnPikr::FetchTask", "IOException = " + e.getLocalizedMessage());
          e.printStackTrace();
        } catch (JSONException e) {
          Log.e("MsnPikr::FetchTask", "JSONException = " + e.getLocalizedMessage());
          e.printStackTrace();
        }
        return "Done";
      }

      @Override
      protected void onPostExecute(String result) {
        // Trace with courses A and B: mode 0 sets position 0 and loads A's missions; the next mode
        // 1 step sets position 1 and loads B's; the one after that sets position 2, which equals
        // the size, so onLoaded is called.
        if (!result.equals("Done")) {
          return;
        }
        switch (mode) {
          case 0:
            if (fetchAll) {
              new FetchTask(0,0,pageNumber+1).execute();
            } else if (courseList.size() > 0) {
              position = 0;
              Course course = courseList.get(position);
              new FetchTask(1, course.getCourseId(), 1).execute();
            }
            break;
          case 1:
            if (fetchAll) {
              new FetchTask(1, courseId, pageNumber+1).execute();
            } else {
              position++;
              if (courseList.size() > position) {
                Course course = courseList.get(position);
                new FetchTask(1, course.getCourseId(), 1).execute();
              } else {
                listener.onLoaded(courseList, missionMap);
              }
            }
            break;
          default: listener.onLoaded(courseList, missionMap);
        }
      }
    }
  }
}
