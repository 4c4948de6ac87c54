/*
 * Checks the ways a learner joins a group from the top screen: typing the group's name and pass
 * phrase on the join page, or reading both from a QR code in the group setup dialog. Either path
 * opens the group's terms page. Only the terms page's join button makes the server record the
 * membership, after which the group list is shown. The tests also cover a wrong phrase, the join
 * button being disabled while a request is out, and the camera permission request when the QR path
 * starts without that permission.
 */
package app.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import github.nisrulz.qreader.QREader;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;
import testsupport.GroupScreens;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class GroupJoinTest extends AppTestBase {
    /**
     * The application under Robolectric, used to fake the device's camera and to grant
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void joiningByNameAndPhraseShowsTheTermsJoinsAndListsTheGroup() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            top.get().selectTab(R.id.navigation_groups);
            waitFor(() -> GroupScreens.list(top.get()).getAdapter() != null);
            // Picking this options item on the groups tab opens the join page, where the name and
            // phrase are typed.
            top.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_add_group));
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupJoinFragment);

            enter(top.get(), "Tokyo class", "wrong");
            // A wrong phrase only shows a toast; the join page stays on screen.
            waitFor(() -> "The pass phrase is wrong.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(HomeScreens.content(top.get()) instanceof GroupJoinFragment);

            enter(top.get(), "Tokyo class", "sakura");
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupFragment);
            Button join = HomeScreens.content(top.get()).requireView().findViewById(R.id.join_button);
            // The button stays disabled until the group's details, terms included, have loaded.
            waitFor(join::isEnabled);
            assertEquals("Terms of Tokyo class", ((TextView) HomeScreens.content(top.get()).requireView()
                    .findViewById(R.id.terms_text)).getText().toString());
            join.performClick();
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupListFragment
                    && GroupScreens.position(top.get(), group) >= 0);
            assertTrue(server.isMember(apiKey, group));
        }
    }

    @Test
    public void theSetupDialogsQrChoiceReadsTheCodeIntoTheSameTermsStep() {
        // With a camera and its permission in place, the QR page can scan without asking.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            // no apps yet: the apps tab offers the group setup
            waitFor(() -> setup(top.get()) != null && setup(top.get()).getDialog() != null);
            setup(top.get()).getDialog().findViewById(R.id.qr_register_button).performClick();
            // The reader is handed the JSON that a group's code carries, name and phrase; waitFor
            // repeats the call until it reports success.
            waitFor(() -> QREader.decode("{\"name\":\"Tokyo class\",\"phrase\":\"sakura\"}"));
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupFragment);
            assertEquals(group, ((Group) HomeScreens.content(top.get()).requireArguments().getSerializable("group")).getId());
            // The code only opens the terms page; becoming a member still needs the join button.
            assertFalse(server.isMember(apiKey, group));
        }
    }

    @Test
    public void theTermsJoinButtonIsOffUntilTheJoinRequestIsAnswered() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            top.get().selectTab(R.id.navigation_groups);
            waitFor(() -> GroupScreens.list(top.get()).getAdapter() != null);
            top.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_add_group));
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupJoinFragment);
            enter(top.get(), "Tokyo class", "sakura");
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupFragment);
            Button join = HomeScreens.content(top.get()).requireView().findViewById(R.id.join_button);
            waitFor(join::isEnabled);
            join.performClick();
            // The button is disabled at once after the click, before the server answers, so the
            // request is not sent twice while it is out.
            assertFalse(join.isEnabled());
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupListFragment);
            assertTrue(server.isMember(apiKey, group));
        }
    }

    @Test
    public void theQrChoiceOnAFreshInstallAsksForTheCamera() {
        // A camera is present but no permission is granted, so opening the QR page has to ask for
        // it.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        String apiKey = server.addUser("learner@example.com", "secret");
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            waitFor(() -> setup(top.get()) != null && setup(top.get()).getDialog() != null);
            setup(top.get()).getDialog().findViewById(R.id.qr_register_button).performClick();
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupQrJoinFragment
                    && HomeScreens.content(top.get()).isResumed());
            ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
            assertNotNull(request);
            // Only the camera permission is requested.
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        }
    }

    /**
     * The setup dialog lives in the shown page's child fragment manager under the tag
     * "group_setup", so it is looked up there and not in the activity's.
     */
    private static DialogFragment setup(TopActivity top) {
        return (DialogFragment) HomeScreens.content(top).getChildFragmentManager().findFragmentByTag("group_setup");
    }

    /**
     * Fills the join page's two fields and presses its join button. The terms page's button has
     * the same id, but this helper is only called while the join page is shown.
     */
    private static void enter(TopActivity top, String name, String phrase) {
        ((EditText) HomeScreens.content(top).requireView().findViewById(R.id.group_name_edit_text)).setText(name);
        ((EditText) HomeScreens.content(top).requireView().findViewById(R.id.phrase_edit_text)).setText(phrase);
        HomeScreens.content(top).requireView().findViewById(R.id.join_button).performClick();
    }
}
