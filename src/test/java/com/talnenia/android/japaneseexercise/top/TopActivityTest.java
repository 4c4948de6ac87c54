/*
 * Drives TopActivity against the fake server for a signed-in user: loading the tabs, asking for a
 * missing language, the policy agreement gate, a server that cannot be reached and a key the
 * server refuses. Each test stores an API key and sets server state before building the activity,
 * since `setup()` starts loading at once. `gate` waits for the policy screen, tagged
 * "POLICY_AGREEMENT", and `confirm` answers its follow-up dialog. `content` reads the fragment in
 * the main content area, which stays null until the tabs load.
 */
package com.talnenia.android.japaneseexercise.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.apps.AppListFragment;
import app.core.AppPreferences;
import app.settings.language.LanguageSettingsFragment;

import com.talnenia.android.japaneseexercise.start.MainActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedInUserSeesTheTabsAndTheStartScreenCloses() {
        AppPreferences.setFirstRun(app, false);
        AppPreferences.setApiKey(app, server.addUser("learner@example.com", "secret"));
        // MainActivity is started first because TopActivity is expected to finish it once it runs.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
             ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            // Content loads asynchronously and stays null until then.
            waitFor(() -> content(top.get()) != null);
            assertTrue(content(top.get()) instanceof AppListFragment);
            assertTrue(main.get().isFinishing());
            // A user added this way is expected to end up with the language "en" stored locally.
            assertEquals("en", AppPreferences.getUnlang(app));
            top.get().selectTab(R.id.navigation_setting);
            idle();
            assertEquals(R.id.navigation_setting, top.get().getTabNavigation().getSelectedItemId());
        }
    }

    @Test
    public void profileWithoutLanguageAsksForItOverTheTabs() {
        String apiKey = server.addUser("learner@example.com", "secret");
        // An empty language makes the activity place LanguageSettingsFragment in `top_container`,
        // over the tabs, while the tabs still load underneath.
        server.setLanguage(apiKey, "");
        AppPreferences.setApiKey(app, apiKey);
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            waitFor(() -> content(top.get()) instanceof AppListFragment);
            assertTrue(top.get().getSupportFragmentManager().findFragmentById(R.id.top_container)
                    instanceof LanguageSettingsFragment);
        }
    }

    @Test
    public void agreeingToThePolicyRecordsItAndShowsTheTabs() {
        String apiKey = unagreedUser();
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            View agree = gate(top).findViewById(R.id.PolicyAgreeButton);
            // The agree button starts disabled, so the click waits for it to be enabled.
            waitFor(agree::isEnabled);
            agree.performClick();
            waitFor(() -> content(top.get()) instanceof AppListFragment);
            // The server must record policy version "2" for this key.
            waitFor(() -> "2".equals(server.agreedPolicyVersion(apiKey)));
        }
    }

    @Test
    public void aFailedAgreementKeepsThePolicyScreen() {
        String apiKey = unagreedUser();
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            View agree = gate(top).findViewById(R.id.PolicyAgreeButton);
            waitFor(agree::isEnabled);
            // Failing is switched on only after the button is enabled, so loading the page
            // succeeds and only the agreement request fails.
            server.setFailing(true);
            agree.performClick();
            waitFor(() -> app.getString(R.string.policy_agree_fragment_toast_message_server_error)
                    .equals(ShadowToast.getTextOfLatestToast()));
            // After the failure the gate stays, no content is shown and the server records no
            // agreement.
            assertNotNull(top.get().getSupportFragmentManager().findFragmentByTag("POLICY_AGREEMENT"));
            assertNull(content(top.get()));
            assertNull(server.agreedPolicyVersion(apiKey));
        }
    }

    @Test
    public void disagreeingDeletesTheAccountAndBackLogsOut() {
        String apiKey = unagreedUser();
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            // Disagreeing and confirming deletes the account, clears the stored key and returns to
            // MainActivity.
            gate(top).findViewById(R.id.PolicyDisagreeButton).performClick();
            confirm(top);
            waitFor(() -> shadowOf(top.get()).peekNextStartedActivity() != null);
            assertFalse(server.hasAccount("learner@example.com"));
            assertEquals("", AppPreferences.getApiKey(app));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(top.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // The account was deleted, so the same email can be added again for the back-press case.
        String secondKey = unagreedUser();
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            gate(top);
            // Pressing back on the gate and confirming ends the session but keeps the account.
            top.get().getOnBackPressedDispatcher().onBackPressed();
            confirm(top);
            waitFor(() -> !server.hasSession(secondKey));
            assertTrue(server.hasAccount("learner@example.com"));
        }
    }

    private String unagreedUser() {
        String apiKey = server.addUser("learner@example.com", "secret");
        server.setPolicyAgreed(apiKey, false);
        AppPreferences.setApiKey(app, apiKey);
        return apiKey;
    }

    /**
     * Waits until the policy fragment is added and returns its view; `requireView` throws if that
     * view has not been created.
     */
    private static View gate(ActivityController<TopActivity> top) {
        waitFor(() -> top.get().getSupportFragmentManager().findFragmentByTag("POLICY_AGREEMENT") != null);
        return top.get().getSupportFragmentManager().findFragmentByTag("POLICY_AGREEMENT").requireView();
    }

    /** The policy screen's confirmation asks with its negative button. */
    private static void confirm(ActivityController<TopActivity> top) {
        // Idles first so the dialog opened by the previous action is committed and can be found by
        // its tag.
        idle();
        DialogFragment dialog = (DialogFragment) top.get().getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void unreachableServerShowsTheConnectionFailure() {
        AppPreferences.setApiKey(app, server.addUser("learner@example.com", "secret"));
        // The server is stopped before the activity starts, so its first request fails and a
        // dialog is expected whose title ends with "Exception".
        server.shutdown();
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
            assertTrue(title.getText().toString().endsWith("Exception"));
        }
    }

    @Test
    public void refusedKeyShowsInvalidSessionAndOkReturnsToTheStart() {
        // The server never issued "not-a-key", so it refuses the key; OK must clear the key, start
        // MainActivity and finish this activity.
        AppPreferences.setApiKey(app, "not-a-key");
        AppPreferences.setUsername(app, "learner@example.com");
        try (ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup()) {
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.alert_no_validity_session_title),
                    ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("", AppPreferences.getApiKey(app));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(top.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(top.get().isFinishing());
        }
    }

    private static Fragment content(TopActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
