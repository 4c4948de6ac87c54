/*
 * Checks the statistics tab of a learning app's home screen against learner data that the tests
 * build by playing missions. It covers the course history, a course's missions, a mission's
 * summary, its attempts and one attempt's answers, plus an evaluation course's attempts and score
 * chart. Each test plays missions through CourseScreens, switches the bottom navigation to
 * statistics and walks down the screens by clicking list rows. The view, list and text helpers
 * find the home's fragments by class and poll until the wanted view, or a list with a given row
 * count, exists, since each screen loads from the server asynchronously. The row helper flattens a
 * list row into its texts so one assertion can check a whole row.
 */
package app.lorledex;

import org.robolectric.RuntimeEnvironment;
import app.core.AppPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.RadarChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talnenia.android.japaneseexercise.mission.MissionEvaluationResultActivity;
import com.talnenia.android.japaneseexercise.mission.MissionResultActivity;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import java.lang.reflect.Field;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;
import testsupport.CourseScreens;

/** The statistics tab of a learning app's home, from what the server recorded of the learner. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTestBase {
    /**
     * The learner's API key, created on first use by apiKey() together with the app and an
     * approved group; null until then.
     */
    private String apiKey;
    /**
     * The id of the app that apiKey() creates; valid only after apiKey() or appId() has run.
     */
    private int appId;

    @Test
    public void courseHistoryListsTheCoursesAndACourseItsMissionsWithTheirState() {
        // appId() runs first here and creates the learner, the app and the group, so the later
        // direct reads of the appId field in this test see that id.
        int kana = server.addCourse(appId(), "Kana basics", "English", "default");
        server.addQuestion(server.addMission(kana, "Hiragana", "course"), 1, "あ", "a");
        server.addQuestion(server.addMission(kana, "Katakana", "course"), 1, "ア", "a");
        server.addQuestion(server.addMission(server.addCourse(appId, "Greetings", "English", "default"), "Morning", "course"), 1, "朝", "asa");
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey())) {
            // the learner answers Hiragana rightly and only starts Katakana and Morning
            CourseScreens.download(home.get(), "Kana basics", "Hiragana", 1).findViewById(R.id.vocab_image).performClick();
            play(home.get(), "1/1", "a");
            home.get().onBackPressed();
            home.get().onBackPressed();
            CourseScreens.download(home.get(), "Kana basics", "Katakana", 2).findViewById(R.id.vocab_image).performClick();
            CourseScreens.startPart(home.get());
            home.get().onBackPressed();
            home.get().onBackPressed();
            CourseScreens.download(home.get(), "Greetings", "Morning", 3).findViewById(R.id.vocab_image).performClick();
            CourseScreens.startPart(home.get());
            showStatistics(home);
            // Each course row starts with the course's name; only the name is checked, since the
            // row also holds other texts.
            ListView courses = list(home, CourseHistoryFragment.class, R.id.course_history_list, 2);
            assertTrue(row(courses, 0).startsWith("Kana basics"));
            assertTrue(row(courses, 1).startsWith("Greetings"));

            courses.performItemClick(null, 0, 0);
            ListView missions = list(home, LorleDexFragment.class, R.id.mission_history_list, 2);
            // Hiragana's row holds at least one more word after Completed, while Katakana, only
            // started, shows a dash there.
            assertTrue(row(missions, 0), row(missions, 0).matches("Hiragana Completed \\S+.*"));
            assertEquals("Katakana In Progress -", row(missions, 1));
        }
    }

    @Test
    public void aMissionsResultASubmissionsMistakesAndAnAttemptsAnswers() {
        int missionId = server.addMission(server.addCourse(appId(), "Kana basics", "English", "default"), "Hiragana", "course");
        server.addQuestion(missionId, 1, "あ", "a");
        server.addQuestion(missionId, 1, "い", "i");
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey())) {
            // the learner answers あ wrongly, then, in the replay, rightly
            View description = CourseScreens.download(home.get(), "Kana basics", "Hiragana", 2);
            description.findViewById(R.id.vocab_image).performClick();
            // First run: "o" for あ is wrong and "i" for い is right, so the score is 1/2.
            play(home.get(), "1/2", "o", "i");
            home.pause().resume();
            waitFor(() -> "1/2".equals(((TextView) description.findViewById(R.id.vocab_text)).getText().toString()));
            description.findViewById(R.id.vocab_image).performClick();
            // The replay asks only あ, and answering it rightly brings the mission's score to 2/2.
            play(home.get(), "2/2", "a");
            showStatistics(home);
            list(home, CourseHistoryFragment.class, R.id.course_history_list, 1).performItemClick(null, 0, 0);
            list(home, LorleDexFragment.class, R.id.mission_history_list, 1).performItemClick(null, 0, 0);
            waitFor(() -> text(home, LorleDexDetailFragment2.class, R.id.mission_label).equals("Hiragana"));
            // Both questions have now been answered rightly, one in each run, and the status reads
            // Completed.
            assertEquals("Status: Completed", text(home, LorleDexDetailFragment2.class, R.id.status_text));
            View word = view(home, LorleDexDetailFragment2.class, R.id.mission_overview_word);
            assertEquals("Vocabulary", ((TextView) word.findViewById(R.id.mission_label)).getText().toString());

            word.findViewById(R.id.icon).performClick();
            ListView attempts = list(home, LorleDexDetailFragment.class, R.id.challengeList, 2);
            // Two attempts were made, the first run and the replay, and both counters show 2.
            assertEquals("2", text(home, LorleDexDetailFragment.class, R.id.challengeTimes));
            assertEquals("2", text(home, LorleDexDetailFragment.class, R.id.totalChallengeTimes));
            assertFalse(text(home, LorleDexDetailFragment.class, R.id.firstCompletedAt).equals("-"));
            // あ, question #1, is the only one answered wrongly, so it is listed as most mistaken.
            assertEquals("#1 → あ", text(home, LorleDexDetailFragment.class, R.id.mostMistaken));
            // Attempts are listed newest first, so row 1 is the first run, which got one of two
            // right: 50 points.
            assertTrue(row(attempts, 1).startsWith("#1 50 points"));

            attempts.performItemClick(null, 1, 0);
            ListView answers = list(home, ChallengeDetailFragment.class, R.id.historyListView, 2);
            assertEquals("50", text(home, ChallengeDetailFragment.class, R.id.self_score_field));
            // The first answer row of that attempt is the wrong "o", scored 0.00 points.
            assertTrue(row(answers, 0), row(answers, 0).matches("# 1 A. o 0.00 sec. Wrong 0.00 points .*"));
        }
    }

    @Test
    public void evaluationAttemptsAndAnAttemptsChartOfItsFourScores() {
        // The "wbs_evaluation" kind makes this an evaluation course, with one question in each of
        // parts 1, 2 and 3.
        int missionId = server.addMission(server.addCourse(appId(), "Level check", "English", "wbs_evaluation"), "Spring test", "course");
        server.addQuestion(missionId, 1, "一", "ichi");
        server.addQuestion(missionId, 2, "二", "ni");
        server.addQuestion(missionId, 3, "三", "san");
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey())) {
            // all wrong, then all right; with no chatbots 話す is 0
            View description = CourseScreens.download(home.get(), "Level check", "Spring test", 3);
            // The first attempt, all wrong, shows 不合格; the second, reopened from the description,
            // shows 合格.
            evaluate(home.get(), description, "不合格", "x", "x", "x");
            evaluate(home.get(), CourseScreens.reopen(home.get(), description, "Spring test"), "合格", "ichi", "ni", "san");
            showStatistics(home);
            list(home, CourseHistoryFragment.class, R.id.course_history_list, 1).performItemClick(null, 0, 0);
            list(home, LorleDexFragment.class, R.id.mission_history_list, 1).performItemClick(null, 0, 0);
            ListView attempts = list(home, EvaluationMissionListFragment.class, R.id.mission_history_list, 2);
            // The newest attempt is #2, with every answer right, so it scores 100.
            assertTrue(row(attempts, 0).startsWith("#2 100 points"));

            attempts.performItemClick(null, 0, 0);
            waitFor(() -> text(home, LorleDexResultFragment.class, R.id.result).equals("合格"));
            assertEquals("Spring test", text(home, LorleDexResultFragment.class, R.id.title));
            // Three scores of 100 and 話す at 0 give an average of (100 + 100 + 100 + 0) / 4 = 75.0.
            assertTrue(text(home, LorleDexResultFragment.class, R.id.detail_result)
                    .startsWith("読む ＝ 100.0\n書く ＝ 100.0\n聞く ＝ 100.0\n話す ＝ 0.0\n\n平均 ＝ 75.0"));
            RadarChart chart = (RadarChart) view(home, LorleDexResultFragment.class, R.id.radar_chart);
            // The chart has one entry per score; entry 1 is 100, and the axis label at position 3
            // is 話す.
            assertEquals(4, chart.getData().getDataSetByIndex(0).getEntryCount());
            assertEquals(100f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getValue(), 0f);
            assertEquals("話す", chart.getXAxis().getValueFormatter().getFormattedValue(3f, chart.getXAxis()));
        }
    }

    @Test
    public void pullingTheEvaluationAttemptsDownReloadsThemAndStopsTheSpinner() throws Exception {
        int missionId = server.addMission(server.addCourse(appId(), "Level check", "English", "wbs_evaluation"), "Spring test", "course");
        server.addQuestion(missionId, 1, "一", "ichi");
        server.addQuestion(missionId, 2, "二", "ni");
        server.addQuestion(missionId, 3, "三", "san");
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey())) {
            evaluate(home.get(), CourseScreens.download(home.get(), "Level check", "Spring test", 3), "合格", "ichi", "ni", "san");
            showStatistics(home);
            list(home, CourseHistoryFragment.class, R.id.course_history_list, 1).performItemClick(null, 0, 0);
            list(home, LorleDexFragment.class, R.id.mission_history_list, 1).performItemClick(null, 0, 0);
            ListView attempts = list(home, EvaluationMissionListFragment.class, R.id.mission_history_list, 1);
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(home, EvaluationMissionListFragment.class, R.id.refreshable_layout);
            // The pull starts the spinner, which keeps running until the reload returns; the
            // single attempt is then listed again.
            pull(refresh);
            assertTrue(refresh.isRefreshing());
            waitFor(() -> !refresh.isRefreshing());
            assertEquals(1, attempts.getAdapter().getCount());
        }
    }

    @Test
    public void theStatisticsTabIsRestoredWhenTheScreenIsRecreated() {
        // a user who has closed the app's welcome for good
        AppPreferences.setDisableAppExplain(RuntimeEnvironment.getApplication(), true);
        try (ActivityController<HomeActivity> home = showStatistics(CourseScreens.home(apiKey()))) {
            // Recreation rebuilds the home and its fragments from their saved state.
            home.recreate();
            idle();
            // the home screen opens on its courses tab again
            BottomNavigationView tabs = home.get().findViewById(R.id.bottom_navigation);
            // Selecting courses and then statistics again makes the tab show its course history
            // afresh.
            tabs.setSelectedItemId(R.id.navigation_courses);
            tabs.setSelectedItemId(R.id.navigation_statistics);
            waitFor(() -> home.get().getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof CourseHistoryFragment));
            // Only one course history fragment exists after recreation and reselection, so the
            // restored fragment is not doubled.
            assertEquals(1, home.get().getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof CourseHistoryFragment).count());
            // its load is answered before the server stops
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(home, CourseHistoryFragment.class, R.id.refreshable_layout);
            waitFor(() -> !refresh.isRefreshing());
        }
    }

    /** Starts the part the description opened, answers its questions and waits for the score. */
    private static void play(HomeActivity home, String score, String... answers) {
        // Answers are given in the order passed; the result screen is then built from the intent
        // that the asking screen started.
        Activity asking = CourseScreens.play(home, answers);
        Activity result = Robolectric.buildActivity(MissionResultActivity.class,
                CourseScreens.next(asking, MissionResultActivity.class)).setup().get();
        waitFor(() -> score.equals(CourseScreens.text(result, R.id.score)));
    }

    /** Starts the evaluation from its description, answers its questions and waits for the result it shows. */
    private static void evaluate(HomeActivity home, View description, String shown, String... answers) {
        // Same flow as play, but the result screen is the evaluation one and the check is on its
        // result text.
        Activity asking = CourseScreens.evaluate(home, description, "Spring test", answers);
        Activity result = Robolectric.buildActivity(MissionEvaluationResultActivity.class,
                CourseScreens.next(asking, MissionEvaluationResultActivity.class)).setup().get();
        waitFor(() -> shown.equals(CourseScreens.text(result, R.id.result)));
    }

    /**
     * A finger drags the layout down from its top and lets go. The layout tells its listener once
     * its spinner's animation ends, in a draw pass, which Robolectric never runs; so it is told here.
     */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Every event uses the same timestamp. The drag goes from y 10 to 610 through twelve moves
        // at 60, 110 and so on up to 610, a 600 pixel pull down the layout's centre line.
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 610, 0));
        // The listener is a private field of SwipeRefreshLayout, so it is read by reflection and
        // called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Calls apiKey() for its effect, so the field below is set before it is read.
     */
    private int appId() {
        apiKey();
        return appId;
    }

    /**
     * Creates the learner, the app and an approved membership on the first call only; later calls
     * return the same key.
     */
    private String apiKey() {
        if (apiKey == null) {
            apiKey = server.addUser("learner@example.com", "secret");
            appId = server.addApp("Kanji Quest");
            server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        }
        return apiKey;
    }

    /**
     * Switches the bottom navigation to statistics and lets pending work run. It returns the same
     * controller so it can wrap CourseScreens.home in a try-with-resources.
     */
    private static ActivityController<HomeActivity> showStatistics(ActivityController<HomeActivity> home) {
        ((BottomNavigationView) home.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_statistics);
        idle();
        return home;
    }

    /** A view of the shown fragment of this class, once there is one. */
    private static View view(ActivityController<HomeActivity> home, Class<? extends Fragment> screen, int id) {
        // Polls until a fragment of this class exists and has a view, then looks up the id inside
        // that view; findViewById gives null if the id is absent.
        waitFor(() -> find(home, screen) != null && find(home, screen).getView() != null);
        return find(home, screen).requireView().findViewById(id);
    }

    /**
     * Returns the first fragment in the activity's manager that is an instance of the class,
     * subclasses included, or null. Child fragments are not searched.
     */
    private static Fragment find(ActivityController<HomeActivity> home, Class<? extends Fragment> screen) {
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static String text(ActivityController<HomeActivity> home, Class<? extends Fragment> screen, int id) {
        return ((TextView) view(home, screen, id)).getText().toString();
    }

    /** The fragment's list, once it holds this many rows. */
    private static ListView list(ActivityController<HomeActivity> home, Class<? extends Fragment> screen, int id, int rows) {
        // The adapter may be set or refilled after the view exists, so the wait also checks the
        // row count.
        ListView list = (ListView) view(home, screen, id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** A row's texts, joined by spaces. */
    private static String row(ListView list, int position) {
        StringBuilder texts = new StringBuilder();
        // Builds the row's view fresh from the adapter, with no recycled view, then flattens its
        // texts, for example into "Katakana In Progress -".
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts.toString().trim();
    }

    /**
     * Depth first: a TextView with text adds that text and a space, an empty one adds nothing, and
     * a ViewGroup is searched child by child. Other views add nothing.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
