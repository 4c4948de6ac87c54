/*
 * Drives the login screen against the test server. It covers a successful login with its welcome
 * dialog, a wrong password and empty fields, and an account already held by another device.
 * Dialogs are found by their fragment tag once they appear, and the stored preferences show
 * whether a key was kept. A second login from another device probes the server side, showing
 * whether the session the app took now holds the account.
 */
package com.talnenia.android.japaneseexercise.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {
    /**
     * The application that the preferences are read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginStoresTheKeyAndTheWelcomeDialogLeadsToTop() {
        server.addUser("learner@example.com", "secret");
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            logIn(activity, "learner@example.com", "secret");
            DialogFragment welcome = waitForDialog(activity, "welcome");
            assertEquals("learner@example.com", AppPreferences.getUsername(app));
            // Checked while the welcome dialog is still open, so the session already exists before
            // the user moves on.
            assertTrue(loginFromAnotherDeviceIsRefused());
            ((AlertDialog) welcome.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(TopActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Top is the only screen started, and the login screen finishes behind it.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreToldAndTheFormComesBack() {
        server.addUser("learner@example.com", "secret");
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            logIn(activity, "learner@example.com", "wrong");
            // The login button comes back once the failed request is done, so it serves as the
            // wait condition. The error toast and the hint button are checked after it.
            waitForWithDelays(() -> activity.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.toast_message_login_input_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.hintButton).getVisibility());

            // Empty fields give their own toast text, and no key is stored.
            logIn(activity, "", "");
            waitForWithDelays(() -> "Enter your email and password.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", AppPreferences.getApiKey(app));
        }
    }

    @Test
    public void accountInUseElsewhereAsksTheModeAndInheritLogsInSharing() throws Exception {
        server.addUser("learner@example.com", "secret");
        // This other login takes the account first, so the app's login below finds it in use.
        assertTrue(loginFromAnotherDevice("learner@example.com", "secret"));
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            logIn(activity, "learner@example.com", "secret");
            DialogFragment modes = waitForDialog(activity, "selection_dialog");
            // No key is stored while the mode is still to be chosen.
            assertEquals("", AppPreferences.getApiKey(app));
            ((AlertDialog) modes.getDialog()).getListView().performItemClick(null, 0, 0);
            waitForDialog(activity, "welcome");
            assertFalse(AppPreferences.getApiKey(app).isEmpty());
        }
    }

    /**
     * Fills both fields and presses login. The result arrives later, so callers wait for a dialog,
     * a toast or the button.
     */
    private void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_username_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /**
     * Waits until a fragment with this tag is added, then returns it as the dialog fragment whose
     * buttons the caller presses.
     */
    private static DialogFragment waitForDialog(LoginActivity activity, String tag) {
        waitForWithDelays(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The key the app stored is a real session: this device now holds the account. */
    private boolean loginFromAnotherDeviceIsRefused() {
        // Wraps any exception from the helper in an AssertionError, so the check can sit inside an
        // assertTrue.
        try {
            return !loginFromAnotherDevice("learner@example.com", "secret");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
