package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnenia.android.japaneseexercise.mission.MissionActivity;
import com.talnenia.android.japaneseexercise.mission.MissionDownloadActivity;
import com.talnenia.android.japaneseexercise.mission.MissionStartActivity;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import app.courses.Course;
import app.courses.Mission;

import jp.co.akademia.missionjapanese.R;

import mission.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The way the app reaches a learning app's courses tab (apps tab, open), a course's missions and
 * a mission's description, and a mission part's questions downloaded, started and answered.
 */
public final class CourseScreens {
    private CourseScreens() {}

    /** Opens the only app of this user from the apps tab: its home shows the courses tab. */
    public static ActivityController<HomeActivity> home(String apiKey) {
        ActivityController<TopActivity> top = HomeScreens.top(apiKey);
        AppTestBase.waitFor(() -> top.get().getSupportFragmentManager().findFragmentByTag("f0") != null
                && top.get().getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        top.get().getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.open_button).performClick();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, HomeScreens.started(top.get())).setup();
        // what the home asked for on its way up (the notification permission) is left behind
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            AppTestBase.idle();
        }
        return home;
    }

    public static Fragment shown(HomeActivity home, int containerId) {
        return home.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static ListView courseList(HomeActivity home) {
        return shown(home, R.id.container_framelayout).requireView().findViewById(R.id.course_list);
    }

    /** Taps the course row of this name once the list shows it. */
    public static void openCourse(HomeActivity home, String name) {
        AppTestBase.waitFor(() -> row(courseList(home), name) >= 0);
        ListView list = courseList(home);
        list.performItemClick(null, row(list, name), 0);
        AppTestBase.waitFor(() -> shown(home, R.id.courses_layout) != null && shown(home, R.id.courses_layout).getView() != null);
    }

    public static ListView missionList(HomeActivity home) {
        return shown(home, R.id.courses_layout).requireView().findViewById(R.id.mission_list);
    }

    /** Taps the mission row of this name once the list shows it. */
    public static void tapMission(HomeActivity home, String name) {
        AppTestBase.waitFor(() -> row(missionList(home), name) >= 0);
        ListView list = missionList(home);
        int position = row(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Opens a course and a mission: the description, which asks for the download at once. */
    public static View description(HomeActivity home, String course, String mission) {
        openCourse(home, course);
        tapMission(home, mission);
        AppTestBase.waitFor(() -> shown(home, R.id.missions_layout) != null && shown(home, R.id.missions_layout).getView() != null);
        return shown(home, R.id.missions_layout).requireView();
    }

    /** The next screen the home starts. */
    public static Intent started(HomeActivity home) {
        AppTestBase.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The position of the row (course or mission) of this name, or -1. */
    public static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemName = item instanceof Course ? ((Course) item).getName()
                    : item instanceof Mission ? ((Mission) item).getName() : null;
            if (name.equals(itemName)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the description, runs the download it starts and waits for the questions in the database. */
    public static View download(HomeActivity home, String course, String mission, int questions) {
        View description = description(home, course, mission);
        Intent download = started(home);
        assertEquals(MissionDownloadActivity.class.getName(), download.getComponent().getClassName());
        Robolectric.buildActivity(MissionDownloadActivity.class, download).setup();
        AppTestBase.waitFor(() -> {
            try (DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication())) {
                return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "question") == questions;
            }
        });
        return description;
    }

    /** The start screen the description opened: its questions load, Start asks the server. */
    public static Activity startPart(HomeActivity home) {
        Intent start = started(home);
        assertEquals(MissionStartActivity.class.getName(), start.getComponent().getClassName());
        Activity starting = Robolectric.buildActivity(MissionStartActivity.class, start).setup().get();
        AppTestBase.waitFor(() -> starting.findViewById(R.id.mission_start_button).isEnabled());
        starting.findViewById(R.id.mission_start_button).performClick();
        Intent asking = next(starting, MissionActivity.class);
        return Robolectric.buildActivity(MissionActivity.class, asking).setup().get();
    }

    /** Starts the part the description opened and answers its questions, each checked and passed on. */
    public static Activity play(HomeActivity home, String... answers) {
        Activity asking = startPart(home);
        for (String answer : answers) {
            answer(asking, answer);
            asking.findViewById(R.id.mission_next_button).performClick();
        }
        return asking;
    }

    /** Starts the evaluation from its description, once the mission's detail has come, and answers its questions. */
    public static Activity evaluate(HomeActivity home, View description, String mission, String... answers) {
        AppTestBase.waitFor(() -> mission.equals(((TextView) description.findViewById(R.id.mission_description_text)).getText().toString()));
        description.findViewById(R.id.eval_start_button).performClick();
        return play(home, answers);
    }

    /** Goes back from the description to its mission list and opens the mission again: its new description. */
    public static View reopen(HomeActivity home, View description, String mission) {
        home.onBackPressed();
        tapMission(home, mission);
        AppTestBase.waitFor(() -> shown(home, R.id.missions_layout) != null && shown(home, R.id.missions_layout).getView() != description);
        return shown(home, R.id.missions_layout).requireView();
    }

    /** Types the answer to the question asked and has it checked. */
    public static void answer(Activity asking, String text) {
        ((EditText) asking.findViewById(R.id.mission_answer_field)).setText(text);
        asking.findViewById(R.id.mission_next_button).performClick();
    }

    /** The next screen this one starts, of this class. */
    public static Intent next(Activity activity, Class<?> screen) {
        AppTestBase.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
