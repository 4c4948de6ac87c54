/*
 * Drives the settings tab of the top screen through Robolectric against `server`, which holds one
 * registered user, and checks what the screens show and what the server and local stores end up
 * holding. Every test starts from openSettingsTab, which registers the user, stores its key so the
 * top screen opens logged in, switches to the settings tab and waits for the profile to load.
 * closeTop tears the activity down after each test. Helpers find fragments in the activity's
 * fragment manager and read views of the settings fragment or of the current content fragment.
 * Other helpers wait on dialog messages or on the next started activity, so each test acts only
 * through clicks, menu items and dialog buttons.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import api.ApiClient;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.settings.language.LanguageSettingsFragment;

import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.talnenia.android.japaneseexercise.widget.AvatarImageButton;

import java.io.File;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

import mission.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestBase;

/**
 * The settings tab of the top screen and the screens its items open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Used both to register the user and to look up its password and account on the server.
     */
    private static final String EMAIL = "learner@example.com";
    /**
     * Application context shared by preferences, chatbot settings, storage paths and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Key returned by addUser; later assertions use it to read the user's profile and session from
     * the server.
     */
    private String apiKey;
    private ActivityController<TopActivity> top;
    /**
     * Captured once in setup, so view() keeps reading this fragment even after another screen
     * replaces the content.
     */
    private SettingsFragment settings;

    @Before
    public void openSettingsTab() {
        // The avatar set right after registration is the one the first test expects the avatar
        // button to show.
        apiKey = server.addUser(EMAIL, "secret");
        server.setAvatar(apiKey, "cat");
        // The key is stored before the activity is built, so the top screen opens as this
        // logged-in user.
        AppPreferences.setApiKey(app, apiKey);
        top = Robolectric.buildActivity(TopActivity.class).setup();
        // Waits until some fragment sits in the content container before switching tabs.
        waitFor(() -> content() != null);
        top.get().selectTab(R.id.navigation_setting);
        // The username matching the registered email shows the profile has arrived from the
        // server, not merely that the fragment is attached.
        waitFor(() -> content() instanceof SettingsFragment && EMAIL.equals(text(R.id.username_value)));
        settings = (SettingsFragment) content();
    }

    @After
    public void closeTop() {
        // Ending the activity here lets the next test build a fresh one.
        top.close();
    }

    @Test
    public void showsProfileVersionAndKeepsAChatbotPreference() {
        assertEquals("learner", text(R.id.nickname_value));
        assertEquals("Japanese", text(R.id.native_language_value));
        assertEquals("English", text(R.id.system_language_value));
        assertEquals("cat", ((AvatarImageButton) view(R.id.avatar_button)).getAvatarName());
        assertEquals("1.0", text(R.id.release_name_value));
        assertEquals("1", text(R.id.release_version_value));
        // A new ChatbotSettings read back from the application context proves the two clicks
        // stored their choices instead of only changing the views.
        view(R.id.cps_value_fast).performClick();
        view(R.id.mic_on_switch).performClick();
        assertEquals(ChatbotSettings.SpeedMode.FAST, new ChatbotSettings(app).getSpeedMode());
        assertTrue(new ChatbotSettings(app).isAutoRecord());
    }

    @Test
    public void profileEditSavesNamesAndAvatarAndRefusesAnEmptyName() {
        // The avatar button opens a dialog whose grid holds one button per avatar; the loop clicks
        // the one named whale.
        view(R.id.avatar_button).performClick();
        GridLayout grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            AvatarImageButton choice = (AvatarImageButton) grid.getChildAt(i);
            if ("whale".equals(choice.getAvatarName())) {
                choice.performClick();
            }
        }
        // Picking an avatar must both save it on the server and close the dialog by itself.
        waitFor(() -> "whale".equals(server.profileOf(apiKey).get("avatar_name")));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Second part: the edit screen must refuse an empty nickname.
        view(R.id.edit_profile_button).performClick();
        ProfileUpdateFragment edit = waitForScreen(ProfileUpdateFragment.class);
        ((EditText) edit.requireView().findViewById(R.id.nickname_value)).setText("");
        // The update action is a menu item of the activity, so it is clicked through the
        // activity's shadow.
        shadowOf(top.get()).clickMenuItem(R.id.action_update);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The server still holding the old nickname shows the empty one was never sent.
        assertEquals("learner", server.profileOf(apiKey).get("nickname"));
        // Dismissed so the error dialog is no longer showing when the edit is saved again.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) edit.requireView().findViewById(R.id.nickname_value)).setText("Taro");
        ((EditText) edit.requireView().findViewById(R.id.firstname_value)).setText("Taro");
        ((EditText) edit.requireView().findViewById(R.id.lastname_value)).setText("Yamada");
        shadowOf(top.get()).clickMenuItem(R.id.action_update);
        // After a valid save the settings screen shows first and last name joined by a space, so
        // first name and last name of the form give the full-name text checked here.
        waitFor(() -> "Taro Yamada".equals(text(R.id.name_value)) && "Taro".equals(text(R.id.nickname_value)));
        assertEquals("Yamada", server.profileOf(apiKey).get("lastname"));
        // A successful save also removes the edit screen.
        assertNull(find(ProfileUpdateFragment.class));
        // The avatar picked earlier survives the later profile save.
        assertEquals("whale", ((AvatarImageButton) view(R.id.avatar_button)).getAvatarName());
    }

    @Test
    public void profileSavedAfterTheUserLeftTheScreen() {
        view(R.id.edit_profile_button).performClick();
        ProfileUpdateFragment edit = waitForScreen(ProfileUpdateFragment.class);
        ((EditText) edit.requireView().findViewById(R.id.nickname_value)).setText("Taro");
        shadowOf(top.get()).clickMenuItem(R.id.action_update);
        // The activity is destroyed right after tapping update, while the save request may still
        // be in flight.
        top.pause().stop().destroy();
        // Waits until the shared HTTP client has no running calls, so the request has finished.
        waitFor(() -> ApiClient.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
        // Lets work posted back after the answer run against the destroyed activity; the nickname
        // must still have reached the server.
        idle();
        assertEquals("Taro", server.profileOf(apiKey).get("nickname"));
    }

    @Test
    public void editProfileDoesNothingWhileTheProfileCouldNotLoad() {
        // From here on every server request fails.
        server.setFailing(true);
        // back on the screen, the profile reloads and fails
        top.pause().resume();
        // Waits for a showing dialog whose message is the retry text.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && "Please try again".equals(message.getText().toString());
        });
        ShadowDialog.getLatestDialog().dismiss();
        // With no profile loaded, the edit button must open no edit screen.
        view(R.id.edit_profile_button).performClick();
        idle();
        assertNull(find(ProfileUpdateFragment.class));
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        view(R.id.password_change_button).performClick();
        PasswordUpdateFragment change = waitForScreen(PasswordUpdateFragment.class);
        // The new password and its confirmation differ, so the screen shows a mismatch message.
        fill(change, "secret", "newsecret", "newsecrets");
        waitFor(() -> message(R.string.dialog_password_update_password_mismatch));
        ShadowDialog.getLatestDialog().dismiss();
        // A wrong current password is refused and the stored password stays unchanged.
        fill(change, "wrong", "newsecret", "newsecret");
        waitFor(() -> message(R.string.dialog_password_update_cannot_update));
        assertEquals("secret", server.password(EMAIL));
        ShadowDialog.getLatestDialog().dismiss();

        fill(change, "secret", "newsecret", "newsecret");
        waitFor(() -> message(R.string.dialog_password_update_password_updated));
        assertEquals("newsecret", server.password(EMAIL));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(PasswordUpdateFragment.class) == null);
    }

    @Test
    public void languageSettingsSavesTheChoiceAndLeaves() {
        view(R.id.lang_edit_button).performClick();
        LanguageSettingsFragment language = waitForScreen(LanguageSettingsFragment.class);
        Spinner locales = language.requireView().findViewById(R.id.SLLocaleListSpinner);
        Spinner languages = language.requireView().findViewById(R.id.SLLangListSpinner);
        // Waits until the locale list has loaded its three entries with the first selected, so the
        // choices below land on the filled list.
        waitFor(() -> locales.getAdapter().getCount() == 3 && locales.getSelectedItemPosition() == 0);
        select(locales, new Locale("en"));
        select(languages, new Locale("fr"));
        // Next saves both choices on the server and in local preferences, then leaves the screen.
        language.requireView().findViewById(R.id.SLNextButton).performClick();
        waitFor(() -> find(LanguageSettingsFragment.class) == null);
        assertEquals("en", server.profileOf(apiKey).get("locale"));
        assertEquals("fr", server.profileOf(apiKey).get("language"));
        assertEquals("en", AppPreferences.getUlocale(app));
        assertEquals("fr", AppPreferences.getUnlang(app));
        // The settings tab shows the newly chosen language's name.
        waitFor(() -> "French".equals(text(R.id.system_language_value)));
    }

    @Test
    public void logoutEndsTheSessionAndStartsOver() {
        shadowOf(top.get()).clickMenuItem(R.id.action_logout);
        confirm();
        waitForMain();
        // Logout ends the session on the server but keeps the account, and clears the stored key
        // to an empty string.
        assertFalse(server.hasSession(apiKey));
        assertTrue(server.hasAccount(EMAIL));
        assertEquals("", AppPreferences.getApiKey(app));
    }

    @Test
    public void resetClearsFilesTablesAndPreferences() throws Exception {
        // Sets up one stored file, one mission row and a non-default hint mode, so reset has
        // something to clear in each store.
        File picture = new File(AppUtils.getStorageDirectory(app) + "/Picture/photo.png");
        assertTrue(picture.getParentFile().mkdirs() && picture.createNewFile());
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues mission = new ContentValues();
        mission.put("_id", 1);
        mission.put("mission_name", "Greetings");
        db.insert("mission", null, mission);
        new ChatbotSettings(app).setHintMode(ChatbotSettings.HintMode.OFF);

        view(R.id.setting_reset_button).performClick();
        confirm();
        waitForMain();
        // Reset wipes the stored file, the mission table, the hint setting and the key, yet leaves
        // the server session alive.
        assertFalse(picture.exists());
        assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "mission"));
        assertEquals(ChatbotSettings.HintMode.PARTIAL, new ChatbotSettings(app).getHintMode());
        assertEquals("", AppPreferences.getApiKey(app));
        assertTrue(server.hasSession(apiKey));
    }

    @Test
    public void deleteAccountRemovesItOnTheServer() {
        // Unlike logout, deleting removes the account itself on the server.
        view(R.id.account_delete_button).performClick();
        confirm();
        waitForMain();
        assertFalse(server.hasAccount(EMAIL));
        assertEquals("", AppPreferences.getApiKey(app));
    }

    /**
     * Fragment now in the content container; it differs from settings once another screen has
     * replaced it.
     */
    private Fragment content() {
        return top.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns the first added fragment of the given type, or null when none is added.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment fragment : top.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Waits for the fragment to be added and to have a view, because callers use requireView at
     * once.
     */
    private <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(() -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    /**
     * Reads views of the settings fragment captured in setup.
     */
    private View view(int id) {
        return settings.requireView().findViewById(id);
    }

    /**
     * Reads from whatever fragment is current in the content container, so it follows screen
     * changes.
     */
    private String text(int id) {
        return ((TextView) content().requireView().findViewById(id)).getText().toString();
    }

    /**
     * Fills the three password fields and submits through the activity's update menu item.
     */
    private void fill(PasswordUpdateFragment change, String current, String next, String confirmation) {
        ((EditText) change.requireView().findViewById(R.id.current_password_value)).setText(current);
        ((EditText) change.requireView().findViewById(R.id.new_password_value)).setText(next);
        ((EditText) change.requireView().findViewById(R.id.new_password_confirmation_value)).setText(confirmation);
        shadowOf(top.get()).clickMenuItem(R.id.action_update);
    }

    /**
     * True only when a dialog is showing and its message equals the string resource, so it can
     * serve as a waitFor condition.
     */
    private boolean message(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && app.getString(text).equals(message.getText().toString());
    }

    /**
     * Selects the entry equal to the given Locale; the adapter must hold Locale objects, and when
     * none matches the selection stays unchanged.
     */
    private static void select(Spinner spinner, Locale locale) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (locale.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        // Lets selection listeners and posted work run.
        idle();
    }

    /**
     * Idles first so the confirmation dialog has been shown, then taps its positive button.
     */
    private static void confirm() {
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Logout, reset and account deletion all end by starting MainActivity and finishing the top
     * screen.
     */
    private void waitForMain() {
        waitFor(() -> shadowOf(top.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(top.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.get().isFinishing());
    }
}
