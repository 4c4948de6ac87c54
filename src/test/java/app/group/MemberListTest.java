/*
 * Checks the member list opened from the home screen's drawer: which group's members it shows,
 * that it keeps one filled list when its activity is recreated, and how a fetch error dialog
 * behaves across recreation. Each test opens a home for a group and picks the drawer's members
 * item. It then builds the MemberListActivity from the intent the home started, because
 * Robolectric does not launch started activities on its own. The names helper keeps only element
 * rows of the list's adapter, so header rows never count toward the expected totals.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.talnenia.android.japaneseexercise.top.group.MemberListActivity;

import jp.co.akademia.missionjapanese.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class MemberListTest extends AppTestBase {

    @Test
    public void theDrawerListsTheMembersOfTheCurrentAppsGroup() {
        String apiKey = server.addUser("learner@example.com", "secret");
        String friend = server.addUser("friend@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int group = server.addGroup(appId, "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        server.addMember(friend, group, true);
        // A member of another group of the same app, who must not appear in the list.
        server.addMember(server.addUser("other@example.com", "secret"), server.addGroup(appId, "Osaka class", "ume"), true);
        try (ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, group)) {
            // Labels are the part of each email before the @, learner first and then friend.
            assertEquals(List.of("learner", "friend"), members(home, 2));
        }
    }

    @Test
    public void anAppEnteredFromTheAppsTabAfterAnotherFromTheGroupsTabListsItsMembersAndOffersItsGroups() {
        String apiKey = server.addUser("learner@example.com", "secret");
        String friend = server.addUser("friend@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        server.addMember(friend, group, true);
        // A second app with its own group, which the learner shares with another user.
        int other = server.addGroup(server.addApp("Kana Trail"), "Osaka class", "ume");
        server.addMember(apiKey, other, true);
        server.addMember(server.addUser("other@example.com", "secret"), other, true);
        // a user who let the app use the microphone and storage, so that its homes start nothing else
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Enters the second app from its group and closes it, so that the entry from the apps tab
        // below comes after an entry from the groups tab.
        HomeScreens.homeFromGroup(server, apiKey, other).close();
        // the apps tab's first page is the first app
        ActivityController<TopActivity> top = HomeScreens.top(apiKey);
        // The page's view must exist before its open button can be clicked, so the wait covers
        // both the fragment and its view.
        waitFor(() -> top.get().getSupportFragmentManager().findFragmentByTag("f0") != null
                && top.get().getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        top.get().getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.open_button).performClick();
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, HomeScreens.started(top.get())).setup()) {
            // The first app's members are listed, not those of the group entered before.
            assertEquals(List.of("learner", "friend"), members(home, 2));

            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_inquiry, 0);
            idle();
            DialogFragment inquiry = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("inquiry");
            Spinner groups = ((AlertDialog) inquiry.getDialog()).findViewById(R.id.group_spinner);
            waitFor(() -> groups.getAdapter().getCount() > 0);
            // The inquiry spinner offers only the current app's group, one of the learner's two
            // groups.
            assertEquals(1, groups.getAdapter().getCount());
            assertEquals("Tokyo class", ((Group) groups.getAdapter().getItem(0)).getName());
        }
        top.close();
    }

    @Test
    public void theMemberListStaysOneFilledListWhenTheScreenTurns() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        server.addMember(server.addUser("friend@example.com", "secret"), group, true);
        try (ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, group)) {
            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_members, 0);
            try (ActivityController<MemberListActivity> members =
                         Robolectric.buildActivity(MemberListActivity.class, HomeScreens.started(home.get())).setup()) {
                // The list fills asynchronously, so the test polls for both members before
                // recreation and again after it.
                waitFor(() -> names(members.get().findViewById(R.id.member_list)).size() == 2);
                members.recreate();
                waitFor(() -> names(members.get().findViewById(R.id.member_list)).size() == 2);
                // After recreation the activity holds a single fragment, so the restored fragment
                // is not joined by a second copy.
                assertEquals(1, members.get().getSupportFragmentManager().getFragments().size());
            }
        }
    }

    @Test
    public void aFetchErrorShownWhenTheScreenTurnsClosesAndTheListStillLoads() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        server.addMember(server.addUser("friend@example.com", "secret"), group, true);
        try (ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, group)) {
            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_members, 0);
            // Every request fails from here on, so the list's first fetch shows the error dialog.
            server.setFailing(true);
            try (ActivityController<MemberListActivity> members =
                         Robolectric.buildActivity(MemberListActivity.class, HomeScreens.started(home.get())).setup()) {
                waitFor(() -> fetchError(members.get()) != null && fetchError(members.get()).getDialog() != null);
                // The server works again before recreation, so the fetch of the recreated screen
                // succeeds.
                server.setFailing(false);
                members.recreate();
                waitFor(() -> names(members.get().findViewById(R.id.member_list)).size() == 2);
                // The error dialog shown before recreation is gone once the list has loaded.
                assertNull(fetchError(members.get()));
            }
        }
    }

    /**
     * The error dialog is a child of the fragment in the container frame, tagged "dialog"; the
     * lookup returns null when no such dialog is there.
     */
    private static DialogFragment fetchError(MemberListActivity members) {
        return (DialogFragment) members.getSupportFragmentManager().findFragmentById(R.id.container_frame)
                .getChildFragmentManager().findFragmentByTag("dialog");
    }

    /** Opens the member list from the home's drawer and waits for this many members. */
    private static List<String> members(ActivityController<HomeActivity> home, int count) {
        NavigationView drawer = home.get().findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_members, 0);
        // The member activity is closed when the helper returns, after its names have been read.
        try (ActivityController<MemberListActivity> members =
                     Robolectric.buildActivity(MemberListActivity.class, HomeScreens.started(home.get())).setup()) {
            ListView list = members.get().findViewById(R.id.member_list);
            waitFor(() -> names(list).size() == count);
            return names(list);
        }
    }

    /**
     * Walks every adapter row and keeps the labels of Element rows only. With no adapter yet it
     * returns an empty list, which lets waitFor keep polling.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            MemberListItem item = (MemberListItem) list.getAdapter().getItem(i);
            if (item.getRowType() == MemberListItem.RowType.Element) {
                names.add(item.getMemberLabel());
            }
        }
        return names;
    }
}
