package app.courses;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppPreferences;
import app.dialogs.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/** The mission picker that the matching screen (issue 15) shows, here on a plain host screen. */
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
        server.addMission(server.addCourse(appId, "Shopping", "English", "default"), "Market", "course");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        ListDialogFragment picker = new ListDialogFragment();
        picker.setListener((missionId, missionName) -> chosen.add(missionId + " " + missionName));
        picker.show(host.getSupportFragmentManager(), "mission_picker");
        waitFor(() -> picker.getDialog() != null
                && ((AlertDialog) picker.getDialog()).getListView().getAdapter().getCount() == 3);

        ListView rows = ((AlertDialog) picker.getDialog()).getListView();
        assertEquals("Greetings - Morning", rows.getAdapter().getItem(0));
        assertEquals("Greetings - Evening", rows.getAdapter().getItem(1));
        assertEquals("Shopping - Market", rows.getAdapter().getItem(2));
        rows.performItemClick(null, 1, 1);
        idle();
        assertEquals(List.of(evening + " Evening"), chosen);
    }
}
