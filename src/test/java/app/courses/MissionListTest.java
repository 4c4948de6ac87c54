/*
 * Checks a course's mission list in HomeActivity. Tapping a locked mission asks the server again,
 * and the row unlocks once the server releases it. Tapping an unlocked mission opens its
 * description, which starts MissionDownloadActivity while nothing is downloaded. A failed recheck
 * hides the row's spinner. An evaluation's start button works again after the learner returns.
 * Screens are driven through CourseScreens, and results are read from toasts, started intents and
 * views.
 */
package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.mission.MissionDownloadActivity;
import com.talnenia.android.japaneseexercise.mission.MissionStartActivity;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;
import testsupport.CourseScreens;

@RunWith(RobolectricTestRunner.class)
public class MissionListTest extends AppTestBase {

    @Test
    public void aCoursesMissionsALockedOneRecheckedAndADescriptionThatAsksForTheDownload() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        int courseId = server.addCourse(appId, "Greetings", "English", "default");
        int morning = server.addMission(courseId, "Morning", "course");
        int evening = server.addMission(courseId, "Evening", "course");
        // Evening starts locked, so tapping it triggers the server recheck.
        server.setLocked(evening, true);

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            CourseScreens.openCourse(home.get(), "Greetings");
            CourseScreens.tapMission(home.get(), "Evening");
            // still locked on the server
            waitFor(() -> "This mission is locked now, try later.".equals(ShadowToast.getTextOfLatestToast()));
            // Once unlocked on the server, the next tap reports the release and marks the row's
            // own Mission object as unlocked.
            server.setLocked(evening, false);
            CourseScreens.tapMission(home.get(), "Evening");
            waitFor(() -> "This mission lock is released.".equals(ShadowToast.getTextOfLatestToast()));
            ListView list = CourseScreens.missionList(home.get());
            // Reads the Mission object behind Evening's row to check that its local lock flag
            // changed.
            Mission row = (Mission) list.getAdapter().getItem(CourseScreens.row(list, "Evening"));
            assertFalse(row.isLocked());

            CourseScreens.tapMission(home.get(), "Morning");
            // Morning is unlocked, so tapping it shows its description fragment in
            // missions_layout; both fragment and view must exist.
            waitFor(() -> CourseScreens.shown(home.get(), R.id.missions_layout) != null
                    && CourseScreens.shown(home.get(), R.id.missions_layout).getView() != null);
            View description = CourseScreens.shown(home.get(), R.id.missions_layout).requireView();
            assertEquals("Morning", ((TextView) description.findViewById(R.id.mission_name)).getText().toString());

            // nothing downloaded yet: the description asks for the mission's questions
            Intent download = CourseScreens.started(home.get());
            assertEquals(MissionDownloadActivity.class.getName(), download.getComponent().getClassName());
            // The download URL names this mission's questions archive, e.g.
            // ".../missions/1/questions.zip" when morning is 1.
            assertTrue(download.getStringExtra("url").endsWith("/missions/" + morning + "/questions.zip"));
            assertEquals(1, download.getIntExtra("operation", 0));
            // With no questions stored, the vocabulary count reads zero of zero.
            waitFor(() -> "0/0".equals(((TextView) description.findViewById(R.id.vocab_text)).getText().toString()));
        }
    }

    @Test
    public void aLockedMissionsRecheckThatFailsStopsItsRowSpinner() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        server.setLocked(server.addMission(server.addCourse(appId, "Greetings", "English", "default"), "Evening", "course"), true);

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            CourseScreens.openCourse(home.get(), "Greetings");
            waitFor(() -> CourseScreens.row(CourseScreens.missionList(home.get()), "Evening") >= 0);
            // From here the server fails requests, so the recheck ends with the "Please try
            // again." toast.
            server.setFailing(true);
            CourseScreens.tapMission(home.get(), "Evening");
            waitFor(() -> "Please try again.".equals(ShadowToast.getTextOfLatestToast()));
            ListView list = CourseScreens.missionList(home.get());
            // getView builds a new row from the adapter's current state, so the check reads that
            // state and not an old view.
            View row = list.getAdapter().getView(CourseScreens.row(list, "Evening"), null, list);
            // The spinner shown during the recheck must be hidden again after the failure.
            assertEquals(View.GONE, row.findViewById(R.id.list_mission_progress).getVisibility());
        }
    }

    @Test
    public void anEvaluationsStartButtonWorksAgainWhenTheLearnerIsBack() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        int missionId = server.addMission(server.addCourse(appId, "Level check", "English", "wbs_evaluation"), "Spring test", "course");
        server.addQuestion(missionId, 1, "一", "ichi");

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            // Opens the evaluation course and mission through CourseScreens and returns the
            // description view once the mission is downloaded.
            View description = CourseScreens.download(home.get(), "Level check", "Spring test", 1);
            // The description is filled asynchronously; waiting for the mission name ensures the
            // start button is wired.
            waitFor(() -> "Spring test".equals(((TextView) description.findViewById(R.id.mission_description_text)).getText().toString()));
            View start = description.findViewById(R.id.eval_start_button);
            start.performClick();
            assertEquals(MissionStartActivity.class.getName(), CourseScreens.started(home.get()).getComponent().getClassName());

            // back from the start screen
            home.pause().resume();
            assertTrue(start.isEnabled());
            start.performClick();
            assertEquals(MissionStartActivity.class.getName(), CourseScreens.started(home.get()).getComponent().getClassName());
        }
    }
}
