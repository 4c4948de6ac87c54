/*
 * Checks the groups tab of the top screen. The learner's groups appear under section headers for
 * their membership status, and an approved group opens its app's home. Leaving a group needs a
 * confirmation before the server drops the membership. GroupScreens finds a group's row position
 * in the tab's list. The adapter items are GroupListItem rows, for headers and groups alike.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestBase;
import testsupport.GroupScreens;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class GroupListTest extends AppTestBase {
    /**
     * The application under Robolectric, whose preferences are read after a group is opened.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void groupsAreListedInTheirStatusSectionsAndAnAvailableOneOpensItsApp() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int open = server.addGroup(appId, "Tokyo class", "sakura");
        int waiting = server.addGroup(appId, "Osaka class", "ume");
        server.addMember(apiKey, open, true);
        // true approves the membership and false leaves it waiting, so the two groups fall under
        // different statuses.
        server.addMember(apiKey, waiting, false);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            top.get().selectTab(R.id.navigation_groups);
            waitFor(() -> GroupScreens.position(top.get(), waiting) >= 0);
            ListView list = GroupScreens.list(top.get());
            // one header per status, each group under its own
            assertEquals(Group.GroupStatus.AVAILABLE, item(list, GroupScreens.position(top.get(), open) - 1).getState());
            assertEquals(Group.GroupStatus.WAITING_APPROVAL, item(list, GroupScreens.position(top.get(), waiting) - 1).getState());
            // Two group rows plus one header for every status value: a status with no group still
            // gets its header, so N statuses give N + 2 rows.
            assertEquals(2 + Group.GroupStatus.values().length, list.getAdapter().getCount());

            list.performItemClick(null, GroupScreens.position(top.get(), open), 0);
            // Opening an available group starts the home of its app with the app id as an extra.
            // It also stores the group's name and id in the preferences.
            Intent home = HomeScreens.started(top.get());
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(appId, home.getIntExtra("appId", 0));
            assertEquals("Tokyo class", AppPreferences.getPreferences(app).getString("currentGroupName", ""));
            assertTrue(AppPreferences.getCurrentAppGroupIds(app).contains(String.valueOf(open)));
        }
    }

    @Test
    public void leavingAGroupAsksFirstAndThenRemovesIt() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            top.get().selectTab(R.id.navigation_groups);
            waitFor(() -> GroupScreens.position(top.get(), group) >= 0);
            ListView list = GroupScreens.list(top.get());
            int row = GroupScreens.position(top.get(), group);
            // A long press opens the group's action menu as a child dialog tagged "dialog".
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
            idle();
            DialogFragment menu = (DialogFragment) HomeScreens.content(top.get()).getChildFragmentManager().findFragmentByTag("dialog");
            ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, GroupAction.DELETE.ordinal(), 0);
            idle();
            // Choosing delete only asks; the learner stays a member on the server until the
            // confirmation's positive button is pressed.
            assertTrue(server.isMember(apiKey, group));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> GroupScreens.position(top.get(), group) < 0);
            assertFalse(server.isMember(apiKey, group));
        }
    }

    /**
     * Casts the adapter row at this position, header or group, to GroupListItem.
     */
    private static GroupListItem item(ListView list, int position) {
        return (GroupListItem) list.getAdapter().getItem(position);
    }
}
