/*
 * Checks one part of a mission from start to finish against the test server. A learner in an
 * approved group downloads a course mission, answers the three questions of its first part with
 * one wrong, and sees the score on the result screen and again on the mission's description. The
 * server seeds the users, groups, courses and questions, and the CourseScreens helpers drive the
 * home screen. waitFor polls until a view that loads asynchronously shows the expected text. The
 * replay at the end depends on the answers sent in the first run.
 */
package app.courses;

import static org.junit.Assert.assertEquals;
import static testsupport.CourseScreens.answer;
import static testsupport.CourseScreens.next;
import static testsupport.CourseScreens.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talnenia.android.japaneseexercise.mission.MissionResultActivity;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;
import testsupport.CourseScreens;

@RunWith(RobolectricTestRunner.class)
public class MissionPartTest extends AppTestBase {

    @Test
    public void aPartAnsweredPartlyRightIsScoredFromTheAnswersSentAndItsReplayAsksOnlyTheOthers() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        int missionId = server.addMission(server.addCourse(appId, "Shopping", "English", "default"), "Fruit stand", "course");
        // The second argument groups questions into parts: three questions in part 1 and one in
        // part 2. The part started here therefore has three questions, while the download waits
        // for all four.
        server.addQuestion(missionId, 1, "りんご", "apple");
        server.addQuestion(missionId, 1, "みかん", "orange");
        server.addQuestion(missionId, 1, "ぶどう", "grape");
        server.addQuestion(missionId, 2, "ください", "please");

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            View description = CourseScreens.download(home.get(), "Shopping", "Fruit stand", 4);
            description.findViewById(R.id.vocab_image).performClick();
            Activity asking = CourseScreens.startPart(home.get());

            // The server records the start with the part number as its mission type, 1 here.
            assertEquals(1, server.missionStarts(apiKey).get(0).missionType);
            assertEquals("1 / 3", text(asking, R.id.mission_question_progress));
            assertEquals("りんご", text(asking, R.id.mission_question_text));
            answer(asking, "apple");
            assertEquals(asking.getString(R.string.mission_answer_correct), text(asking, R.id.mission_answer_feedback));
            asking.findViewById(R.id.mission_next_button).performClick();
            answer(asking, "lemon");
            // The wrong answer's feedback names the expected answer, orange, not what was typed.
            assertEquals(asking.getString(R.string.mission_answer_wrong, "orange"), text(asking, R.id.mission_answer_feedback));
            asking.findViewById(R.id.mission_next_button).performClick();
            answer(asking, "grape");
            asking.findViewById(R.id.mission_next_button).performClick();

            Intent result = next(asking, MissionResultActivity.class);
            assertEquals(1, result.getIntExtra("mission_type", 0));
            Activity resultScreen = Robolectric.buildActivity(MissionResultActivity.class, result).setup().get();
            // Two of the three answers were right, apple and grape, so the score reads 2/3. It is
            // filled in after the screen is built, hence the polling.
            waitFor(() -> "2/3".equals(text(resultScreen, R.id.score)));
            // The start time the server recorded begins with today's date in day-month-year form,
            // so its first ten characters are compared.
            assertEquals(server.missionStarts(apiKey).get(0).startTime.substring(0, 10),
                    new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()));

            // back on the description: the part's score, and a replay asks only the question not yet right
            home.pause().resume();
            waitFor(() -> "2/3".equals(text(home.get(), R.id.vocab_text)));
            description.findViewById(R.id.vocab_image).performClick();
            Activity replay = CourseScreens.startPart(home.get());
            // Only みかん was missed, so the replay has one question.
            assertEquals("1 / 1", text(replay, R.id.mission_question_progress));
            assertEquals("みかん", text(replay, R.id.mission_question_text));
        }
    }
}
