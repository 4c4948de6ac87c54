package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.talnenia.android.japaneseexercise.mission.MissionActivity;
import com.talnenia.android.japaneseexercise.mission.MissionDownloadActivity;
import com.talnenia.android.japaneseexercise.mission.MissionEvaluationResultActivity;
import com.talnenia.android.japaneseexercise.mission.MissionResultActivity;
import com.talnenia.android.japaneseexercise.mission.MissionStartActivity;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

import mission.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import testsupport.AppTestBase;
import testsupport.CourseScreens;

@RunWith(RobolectricTestRunner.class)
public class MissionPartTest extends AppTestBase {

    @Test
    public void aPartsQuestionsAreDownloadedStartedAskedAndScoredByTheServer() {
        String apiKey = learner();
        int courseId = server.addCourse(appId, "Greetings", "English", "default");
        int missionId = server.addMission(courseId, "Morning", "course");
        int morning = server.addQuestion(missionId, 1, "おはよう", "good morning");
        int evening = server.addQuestion(missionId, 1, "こんばんは", "good evening");
        server.addQuestion(missionId, 2, "はじめまして", "nice to meet you");

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            View description = download(home.get(), "Greetings", "Morning", 3);
            description.findViewById(R.id.vocab_image).performClick();
            Activity asking = startPart(home.get());

            assertEquals(1, server.missionStarts(apiKey).size());
            assertEquals(1, server.missionStarts(apiKey).get(0).missionType);
            assertEquals("1 / 2", text(asking, R.id.mission_question_progress));
            assertEquals("おはよう", text(asking, R.id.mission_question_text));
            answer(asking, "good morning");
            assertEquals(asking.getString(R.string.mission_answer_correct), text(asking, R.id.mission_answer_feedback));
            asking.findViewById(R.id.mission_next_button).performClick();
            assertEquals("こんばんは", text(asking, R.id.mission_question_text));
            answer(asking, "good night");
            assertEquals(asking.getString(R.string.mission_answer_wrong, "good evening"), text(asking, R.id.mission_answer_feedback));
            server.recordAnswer(apiKey, morning, true);
            server.recordAnswer(apiKey, evening, false);
            asking.findViewById(R.id.mission_next_button).performClick();

            Intent result = next(asking, MissionResultActivity.class);
            assertEquals(1, result.getIntExtra("mission_type", 0));
            Activity resultScreen = Robolectric.buildActivity(MissionResultActivity.class, result).setup().get();
            waitFor(() -> "1/2".equals(text(resultScreen, R.id.score)));
            StubServer.MissionReport report = server.missionReports(apiKey).get(0);
            assertEquals(missionId, report.missionId);
            assertEquals(1, report.corrects);
            assertEquals(server.missionStarts(apiKey).get(0).startTime.substring(0, 10),
                    new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()));
        }
    }

    @Test
    public void anEvaluationEndsOnItsPointsPassOrFailAndChart() {
        String apiKey = learner();
        int courseId = server.addCourse(appId, "Level check", "English", "wbs_evaluation");
        int missionId = server.addMission(courseId, "Final test", "course");
        server.recordAnswer(apiKey, server.addQuestion(missionId, 1, "一", "ichi"), true);
        server.recordAnswer(apiKey, server.addQuestion(missionId, 2, "二", "ni"), true);
        server.recordAnswer(apiKey, server.addQuestion(missionId, 3, "三", "san"), false);
        server.setChatbotPoints(apiKey, missionId, 80);

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            View description = download(home.get(), "Level check", "Final test", 3);
            assertEquals(View.GONE, description.findViewById(R.id.vocab_image).getVisibility());
            description.findViewById(R.id.eval_start_button).performClick();
            Activity asking = startPart(home.get());
            for (int i = 0; i < 3; i++) {
                answer(asking, "");
                asking.findViewById(R.id.mission_next_button).performClick();
            }

            Intent result = next(asking, MissionEvaluationResultActivity.class);
            assertEquals("Final test", result.getStringExtra("mission_title"));
            Activity resultScreen = Robolectric.buildActivity(MissionEvaluationResultActivity.class, result).setup().get();
            // (100 + 100 + 0 + 80) / 4 = 95 > 60: passed
            waitFor(() -> "合格".equals(text(resultScreen, R.id.result)));
            assertTrue(text(resultScreen, R.id.detail_result).contains("聞く ＝ 0.0"));
            assertTrue(text(resultScreen, R.id.detail_result).contains("平均 ＝ 70.0"));
            RadarChart chart = resultScreen.findViewById(R.id.radar_chart);
            assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount());
            assertEquals("Final test", chart.getDescription().getText());
            assertTrue(server.missionReports(apiKey).get(0).completed);
        }
    }

    private int appId;

    private String learner() {
        String apiKey = server.addUser("learner@example.com", "secret");
        appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        return apiKey;
    }

    /** Opens the description, runs the download it starts and waits for the questions in the database. */
    private View download(HomeActivity home, String course, String mission, int questions) {
        View description = CourseScreens.description(home, course, mission);
        Intent download = CourseScreens.started(home);
        assertEquals(MissionDownloadActivity.class.getName(), download.getComponent().getClassName());
        Robolectric.buildActivity(MissionDownloadActivity.class, download).setup();
        waitFor(() -> {
            try (DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication())) {
                return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "question") == questions;
            }
        });
        return description;
    }

    /** The start screen the description opened: its questions load, Start asks the server. */
    private Activity startPart(HomeActivity home) {
        Intent start = CourseScreens.started(home);
        assertEquals(MissionStartActivity.class.getName(), start.getComponent().getClassName());
        Activity starting = Robolectric.buildActivity(MissionStartActivity.class, start).setup().get();
        waitFor(() -> starting.findViewById(R.id.mission_start_button).isEnabled());
        starting.findViewById(R.id.mission_start_button).performClick();
        Intent asking = next(starting, MissionActivity.class);
        return Robolectric.buildActivity(MissionActivity.class, asking).setup().get();
    }

    private static void answer(Activity asking, String text) {
        ((EditText) asking.findViewById(R.id.mission_answer_field)).setText(text);
        asking.findViewById(R.id.mission_next_button).performClick();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
