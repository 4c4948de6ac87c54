/*
 * Drives TopActivity against the test server to check the apps tab. The tests cover listing the
 * user's app and opening it, which stores the app in AppPreferences and starts HomeActivity. They
 * also check the splash image chosen for a density between buckets, and the group-setup dialog
 * after the activity is recreated. Loading is asynchronous, so each test polls with waitFor before
 * it touches a view.
 */
package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.core.AppPreferences;
import app.group.GroupJoinFragment;
import app.group.GroupListFragment;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appsTabListsTheUsersAppsAndOpeningOneStoresItAndStartsItsHome() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        // The user joins a group of the app; without this membership the tab has no app to list,
        // as in the third test.
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            // Both the page fragment and its view must exist, because the pager creates them
            // asynchronously.
            waitFor(() -> page(top.get()) != null && page(top.get()).getView() != null);
            Fragment page = page(top.get());
            assertEquals("Kanji Quest", ((TextView) page.requireView().findViewById(R.id.app_name)).getText().toString());
            page.requireView().findViewById(R.id.open_button).performClick();
            // Returns the intent TopActivity started, so the test can check its target and extras.
            Intent home = HomeScreens.started(top.get());
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(appId, home.getIntExtra("appId", 0));
            // The opened app is saved both as the current app object and as a separate stored id,
            // and both must match.
            assertEquals(appId, AppPreferences.getCurrentInApp(app).getId());
            assertEquals(appId, AppPreferences.getInAppId(app));
        }
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void aScreenBetweenDensityBucketsGetsTheNextLargerSplashImage() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            waitFor(() -> page(top.get()) != null && page(top.get()).getView() != null);
            page(top.get()).requireView().findViewById(R.id.open_button).performClick();
            HomeScreens.started(top.get());
            assertEquals("https://content.example/splash/" + appId + "_xxhdpi.png",
                    AppPreferences.getCurrentInApp(app).getSplashUrl());
        }
    }

    @Test
    public void theSetupDialogShownWhenTheScreenIsRecreatedClosesAndTheSetupButtonStillOpensIt() {
        String apiKey = server.addUser("learner@example.com", "secret");
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            // no apps yet: the apps tab offers the group setup
            waitFor(() -> setup(top.get()) != null && setup(top.get()).getDialog() != null);
            // Recreating the activity restores its fragments from saved state. The steps below
            // check that the setup dialog can still be closed and reopened afterwards.
            top.recreate();
            // the tabs answer again once the profile is loaded: over to the groups tab and back
            waitFor(() -> {
                // The tab is selected again on every poll until the content is the group list,
                // because earlier selections can be ignored.
                top.get().selectTab(R.id.navigation_groups);
                return HomeScreens.content(top.get()) instanceof GroupListFragment;
            });
            top.get().selectTab(R.id.navigation_apps);
            // Returning to the apps tab with still no apps shows the setup dialog again.
            waitFor(() -> setup(top.get()) != null && setup(top.get()).getDialog() != null);
            setup(top.get()).getDialog().findViewById(R.id.close_button).performClick();
            // Closing removes the dialog fragment from the child manager, so the lookup returns
            // null.
            waitFor(() -> setup(top.get()) == null);
            // The setup button on the apps content must reopen the dialog after the close.
            HomeScreens.content(top.get()).requireView().findViewById(R.id.setup_button).performClick();
            waitFor(() -> setup(top.get()) != null && setup(top.get()).getDialog() != null);
            // Choosing direct input replaces the content with the group join screen.
            setup(top.get()).getDialog().findViewById(R.id.direct_input_button).performClick();
            waitFor(() -> HomeScreens.content(top.get()) instanceof GroupJoinFragment);
        }
    }

    /**
     * The dialog lives in the content fragment's child fragment manager under the "group_setup"
     * tag, and this returns null when it is not shown.
     */
    private static DialogFragment setup(TopActivity top) {
        return (DialogFragment) HomeScreens.content(top).getChildFragmentManager().findFragmentByTag("group_setup");
    }

    /** ViewPager2 keeps its first page in the activity's fragments under the tag "f0". */
    private static Fragment page(TopActivity top) {
        return top.getSupportFragmentManager().findFragmentByTag("f0");
    }
}
