/*
 * Runs MainActivity under Robolectric through its start-screen paths: the first-run dialog, the
 * start button routing to login, top or an error dialog, the reset-password deep link, and
 * push-token registration. Every test shares one fake server, `server`, and the helpers `idle` and
 * `waitFor`, all inherited from AppTestBase, along with stored app preferences. A test sets
 * preferences and server state first and only then builds the activity, because `setup()` runs the
 * activity's startup at once. Several tests build more than one activity in turn, so preferences
 * written by the first carry over to the next.
 */
package com.talnenia.android.japaneseexercise.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import java.io.File;
import java.util.Arrays;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    /**
     * JUnit makes a new instance for each test, so this field is set again per test; it is the
     * Context passed to AppPreferences and used for string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunDialogIsShownUntilOk() {
        // `setup()` drives the activity through create, start and resume, so the first-run dialog
        // is expected to be in the fragment manager under the tag "dialog" right after this line.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
            assertNotNull(dialog);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the work posted by the click run before the first-run flag is read.
            idle();
            assertFalse(AppPreferences.isFirstRun(app));
        }
        // A second activity reading the same preferences shows that the cleared flag stops the
        // dialog from coming back.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        }
    }

    @Test
    public void dismissingTheFirstRunDialogClearsTheFlagToo() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
            idle();
            assertFalse(AppPreferences.isFirstRun(app));
        }
    }

    @Test
    public void startButtonChecksTheServerAndOpensLoginOrTop() {
        // With first run cleared, no dialog covers the start button.
        AppPreferences.setFirstRun(app, false);
        // No API key is stored yet, so the start button is expected to lead to LoginActivity.
        assertEquals(LoginActivity.class.getName(), screenAfterStartButton());
        // `addUser` returns a key the server accepts, so with it stored the same button leads to
        // TopActivity.
        AppPreferences.setApiKey(app, server.addUser("learner@example.com", "secret"));
        assertEquals(TopActivity.class.getName(), screenAfterStartButton());
    }

    @Test
    public void startButtonShowsTheErrorDialogWhenTheServerFailsOrIsDown() {
        AppPreferences.setFirstRun(app, false);
        String expected = app.getString(R.string.toast_message_generic_server_error);
        // Two failure modes are checked in turn, a failing server and then a stopped one, and both
        // must show the same generic error text.
        server.setFailing(true);
        assertEquals(expected, errorAfterStartButton());
        server.shutdown();
        assertEquals(expected, errorAfterStartButton());
    }

    @Test
    public void resetPasswordLinkOpensACustomTabOnTheServer() {
        AppPreferences.setFirstRun(app, false);
        // Registers a package that can show custom tabs, so the started intent is expected to name
        // that package.
        installCustomTabsBrowser("com.example.browser");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("appscheme://link.example/main/reset_password?token=abc"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup()) {
            Intent tab = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("https://app-server.example/main/reset_password?token=abc", tab.getDataString());
            assertEquals("com.example.browser", tab.getPackage());
        }
    }

    @Test
    public void resetPasswordLinkOpensItsTabOnlyOnce() {
        AppPreferences.setFirstRun(app, false);
        installCustomTabsBrowser("com.example.browser");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("appscheme://link.example/main/reset_password?token=abc"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup()) {
            assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
            // Cycling the same instance replays onStart and onResume, so a second tab opening here
            // would show that the link was handled again.
            controller.pause().stop().restart().start().resume();
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void newPushTokenIsRegisteredOnceAndChannelsAreMade() throws Exception {
        AppPreferences.setFirstRun(app, false);
        String apiKey = server.addUser("learner@example.com", "secret");
        AppPreferences.setApiKey(app, apiKey);
        // Seeds the token cache so the app finds "token-1" at startup without reaching Firebase.
        firebaseHoldsToken("token-1");
        startAndWaitForToken("token-1");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("main_channel"));
        assertNotNull(notifications.getNotificationChannel("sub_channel"));

        // A repeated start with the same token, then a new token: the server must hold each token
        // exactly once and in this order.
        startAndWaitForToken("token-1");
        firebaseHoldsToken("token-2");
        startAndWaitForToken("token-2");
        assertEquals(Arrays.asList("token-1", "token-2"), server.deviceTokens(apiKey));
    }

    /**
     * Returns the class name of the first activity started after the button is clicked; the wait
     * uses peek so the intent is still there for the `getNextStartedActivity` call that reads it.
     */
    private String screenAfterStartButton() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            controller.get().findViewById(R.id.action_button).performClick();
            waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
            return shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
        }
    }

    private String errorAfterStartButton() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Clearing earlier dialogs, including any from setup, means the wait below only ends
            // on a dialog opened by the click.
            ShadowDialog.reset();
            controller.get().findViewById(R.id.action_button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A failure must open no other screen.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            // `android.R.id.message` is the platform view that holds the alert's message text.
            return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        }
    }

    private void startAndWaitForToken(String token) {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Closing the controller when the try block ends tears the activity down, so each call
            // starts a fresh one.
            waitFor(() -> token.equals(AppPreferences.getFcmToken(app)));
        }
    }

    /**
     * The token that Firebase keeps once Google's servers, which tests can't reach, gave it one.
     */
    private void firebaseHoldsToken(String token) throws Exception {
        // `createNewFile` creates an empty file and leaves one that already exists in place, so
        // repeated calls do not fail.
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // The sender id from resources goes into the preference key, so the entry matches the
        // sender the app is set up with.
        String senderId = app.getString(R.string.gcm_defaultSenderId);
        // `commit()` writes synchronously, so the entry is stored before the next activity starts;
        // the timestamp is the current time.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + senderId + "|*", new JSONObject()
                        .put("token", token)
                        .put("appVersion", "1")
                        .put("timestamp", System.currentTimeMillis())
                        .toString())
                .commit();
    }

    /**
     * Registers, under one package, an activity taking browsable http and https VIEW intents and a
     * service answering the custom tabs action; the if-not-present calls let both reset-password
     * tests call this.
     */
    private void installCustomTabsBrowser(String packageName) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName(packageName, packageName + ".CustomTabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
}
