/*
 * Checks the mission picker dialog opened from matching create's mission field. The picker lists
 * the missions of every course on the server as "course - mission" rows and writes the chosen
 * mission back into the field. The host activity holds the picker under the tag "mission_picker".
 * The test waits for the list to fill because the missions load asynchronously.
 */
package app.courses;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.talnenia.android.japaneseexercise.matching.MatchingCreateActivity;

import app.core.AppPreferences;
import app.dialogs.ListDialogFragment;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/** The mission picker that matching create shows from its mission field. */
@RunWith(RobolectricTestRunner.class)
public class MissionPickerTest extends AppTestBase {

    @Test
    public void thePickerListsEachCoursesMissionsAndHandsBackTheChosenOne() {
        String apiKey = server.addUser("learner@example.com", "secret");
        AppPreferences.setApiKey(RuntimeEnvironment.getApplication(), apiKey);
        int appId = server.addApp("Kanji Quest");
        int greetings = server.addCourse(appId, "Greetings", "English", "default");
        server.addMission(greetings, "Morning", "course");
        int evening = server.addMission(greetings, "Evening", "course");
        server.addCourse(appId, "Not started", "English", "default"); // no missions yet
        server.addMission(server.addCourse(appId, "Shopping", "English", "default"), "Market", "course");

        // matching create opens the picker from its mission field
        MatchingCreateActivity host = Robolectric.buildActivity(MatchingCreateActivity.class).setup().get();
        idle();
        host.findViewById(R.id.mission).performClick();
        idle();
        ListDialogFragment picker = (ListDialogFragment) host.getSupportFragmentManager().findFragmentByTag("mission_picker");
        // The course without missions adds no row, so the list is complete at three rows: two from
        // Greetings and one from Shopping.
        waitFor(() -> picker.getDialog() != null
                && ((AlertDialog) picker.getDialog()).getListView().getAdapter().getCount() == 3);

        ListView rows = ((AlertDialog) picker.getDialog()).getListView();
        assertEquals("Greetings - Morning", rows.getAdapter().getItem(0));
        assertEquals("Greetings - Evening", rows.getAdapter().getItem(1));
        assertEquals("Shopping - Market", rows.getAdapter().getItem(2));
        // Row 1 is "Greetings - Evening"; the field receives only the mission name, without the
        // course prefix.
        rows.performItemClick(null, 1, 1);
        idle();
        assertEquals("Evening", ((EditText) host.findViewById(R.id.mission)).getText().toString());
    }
}
