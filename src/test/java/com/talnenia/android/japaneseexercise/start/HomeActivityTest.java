/*
 * Drives the home screen reached the way a user reaches it. A user in one group opens that group's
 * app from the top screen, and the intent this starts builds the home activity. One test walks the
 * bottom tabs, the title broadcasts and the back button's drawer handling. The other presses every
 * drawer item and checks the screen each one starts, along with the app id it passes on.
 */
package com.talnenia.android.japaneseexercise.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.courses.ContainerFragment;
import app.lorledex.QuizHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.commu_finder.CommunicationFinderActivity;
import com.talnenia.android.japaneseexercise.matching.MatchingCreateActivity;
import com.talnenia.android.japaneseexercise.forum.ForumActivity;
import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;
import com.talnenia.android.japaneseexercise.notification.InboxActivity;
import com.talnenia.android.japaneseexercise.setting.SettingActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.talnenia.android.japaneseexercise.top.group.MemberListActivity;

import jp.co.akademia.missionjapanese.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestBase {

    @Test
    public void tabsSwitchTheTitleFollowsAndBackOpensThenClosesTheDrawerBeforeLeaving() {
        try (ActivityController<HomeActivity> home = home()) {
            // Courses is the tab shown first.
            assertTrue(tab(home.get()) instanceof ContainerFragment);
            // the courses tab welcomes the user to the app first; "never" closes it for good
            waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
            // The negative button is that "never" choice. The idle after it lets the dismissal
            // settle before the tabs are used.
            androidx.fragment.app.DialogFragment welcome = (androidx.fragment.app.DialogFragment)
                    home.get().getSupportFragmentManager().findFragmentByTag("dialog");
            ((androidx.appcompat.app.AlertDialog) welcome.requireDialog())
                    .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            BottomNavigationView tabs = home.get().findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(R.id.navigation_statistics);
            idle();
            assertTrue(tab(home.get()) instanceof QuizHostFragment);
            tabs.setSelectedItemId(R.id.navigation_courses);
            idle();
            assertTrue(tab(home.get()) instanceof ContainerFragment);
            // The courses tab is given the same appId the home screen was started with.
            assertEquals(home.get().getIntent().getExtras().getInt("appId"), tab(home.get()).requireArguments().getInt("appId"));

            // the shown fragment tells the screen its title
            LocalBroadcastManager.getInstance(home.get()).sendBroadcast(new Intent("actionBarShouldUpdateTitle")
                    .putExtra("actionBarTitleResource", R.string.title_statistics));
            idle();
            assertEquals(home.get().getString(R.string.title_statistics), home.get().getSupportActionBar().getTitle().toString());
            LocalBroadcastManager.getInstance(home.get()).sendBroadcast(new Intent("actionBarShouldUpdateTitle")
                    .putExtra("actionBarTitleString", "Kanji Quest"));
            idle();
            assertEquals("Kanji Quest", home.get().getSupportActionBar().getTitle().toString());

            // Back works in three steps: it opens the drawer, then closes it, and only then moves
            // the task to the back instead of finishing.
            home.get().onBackPressed();
            assertTrue(home.get().isDrawerOpen());
            home.get().onBackPressed();
            assertFalse(home.get().isDrawerOpen());
            assertFalse(shadowOf(home.get()).isTaskMovedToBack());
            home.get().onBackPressed();
            assertTrue(shadowOf(home.get()).isTaskMovedToBack());
        }
    }

    @Test
    public void theDrawerOpensEachOfTheAppsScreens() {
        // Map.of allows no duplicate keys, so each of the eight drawer items is pressed once. Its
        // iteration order is unspecified, so the loop's checks must not depend on order.
        Map<Integer, Class<?>> screens = Map.of(
                R.id.drawer_inbox, InboxActivity.class,
                R.id.drawer_forum, ForumActivity.class,
                R.id.drawer_chat_room, ChatRoomActivity.class,
                R.id.drawer_commu_finder, CommunicationFinderActivity.class,
                R.id.drawer_matching_create, MatchingCreateActivity.class,
                R.id.drawer_members, MemberListActivity.class,
                R.id.drawer_settings, SettingActivity.class,
                R.id.drawer_about_app, TopActivity.class);
        try (ActivityController<HomeActivity> home = home()) {
            int appId = home.get().getAppId();
            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
                drawer.getMenu().performIdentifierAction(screen.getKey(), 0);
                // Returns the intent this press started, which is checked against the expected
                // screen.
                Intent started = HomeScreens.started(home.get());
                assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
                // Screens started without an appId are not checked for one. Those that carry one
                // must carry the home screen's.
                if (started.hasExtra("appId")) {
                    assertEquals(appId, started.getIntExtra("appId", 0));
                }
            }
            // By the end of the loop, a drawer item has left the home screen finishing.
            assertTrue(home.get().isFinishing());
        }
    }

    /** A user in one group opens its app from the apps tab. */
    private ActivityController<HomeActivity> home() {
        // One user in one app's one group: the top screen then offers that app, and its open
        // button leads to home.
        String apiKey = server.addUser("learner@example.com", "secret");
        server.addMember(apiKey, server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura"), true);
        ActivityController<TopActivity> top = HomeScreens.top(apiKey);
        // The first page fragment and its view may not exist right after setup, so both are
        // awaited before the open button is pressed.
        waitFor(() -> top.get().getSupportFragmentManager().findFragmentByTag("f0") != null
                && top.get().getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        top.get().getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.open_button).performClick();
        // The intent the top screen started is replayed into a new HomeActivity, so home receives
        // the same extras, such as appId, that the button set.
        return org.robolectric.Robolectric.buildActivity(HomeActivity.class, HomeScreens.started(top.get())).setup();
    }

    /**
     * Returns the fragment shown in the tab content area, which each tab change replaces.
     */
    private static Fragment tab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
