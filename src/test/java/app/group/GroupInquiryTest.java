/*
 * Checks the inquiry form opened from the home screen's drawer. An empty form is not sent, and a
 * filled one reaches the group's admin after a confirmation. The form is a dialog fragment tagged
 * "inquiry". The server's inquiry list for the group shows what arrived, each entry as subject and
 * message joined by a bar.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class GroupInquiryTest extends AppTestBase {

    @Test
    public void theDrawersInquiryIsSentToTheGroupAdminAndAnEmptyMessageIsRefused() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        try (ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, group)) {
            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_inquiry, 0);
            idle();
            DialogFragment inquiry = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("inquiry");
            AlertDialog form = (AlertDialog) inquiry.getDialog();
            // the app's one group is chosen once the groups are loaded; without a message Send stays off
            waitFor(() -> form.getButton(AlertDialog.BUTTON_POSITIVE) != null && form.findViewById(R.id.target_group_form).getVisibility() != 0);
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            // Clicking Send while it is disabled reaches no server, so the group still has no
            // inquiries.
            assertEquals(List.of(), server.inquiries(group));

            ((EditText) form.findViewById(R.id.subject_text)).setText("Lesson times");
            ((EditText) form.findViewById(R.id.message_text)).setText("When is the next lesson?");
            assertTrue(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Sending first asks for confirmation in a second dialog; only that dialog's positive
            // button posts the inquiry.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !server.inquiries(group).isEmpty());
            assertEquals(List.of("Lesson times|When is the next lesson?"), server.inquiries(group));
        }
    }
}
