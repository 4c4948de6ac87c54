/*
 * Checks the forum list screen under Robolectric: each test seeds the fake server with users, a
 * group and forums, then opens the forum screen from the drawer as the learner. The first test
 * checks which topics the status and scope radio filters show, that scrolling loads the second
 * page, and that the new-forum dialog's checks and sending put a new forum at the top. The second
 * holds back the server's answer to a refresh, picks a filter while it is held, and checks that
 * the list ends up with the filter's result.
 */
package com.talnenia.android.japaneseexercise.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.forum.ForumTopic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;
import testsupport.ForumScreens;

@RunWith(RobolectricTestRunner.class)
public class ForumListTest extends AppTestBase {

    @Test
    public void listFiltersByStatusAndScopePagesAndShowsANewForum() throws Exception {
        String learner = server.addUser("learner@example.com", "secret");
        String teacher = server.addUser("teacher@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(learner, group, true);
        server.addMember(teacher, group, true);
        // Eleven open public topics plus one closed one make twelve public forums, more than one
        // page of ten.
        for (int i = 1; i <= 11; i++) {
            server.addForum(teacher, group, "Topic " + i, "About topic " + i);
        }
        server.closeForum(server.addForum(teacher, group, "Old topic", "Done with it"));
        // Extra learner argument: a private forum that only shows under the private scope.
        server.addForum(teacher, group, "Secret plans", "Only for us", learner);

        ActivityController<ForumActivity> forum = ForumScreens.fromDrawer(ForumActivity.class, R.id.drawer_forum, learner);
        View view = forum.get().getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        ListView list = view.findViewById(R.id.forum_list);
        waitFor(() -> ForumScreens.count(list) == 10);
        // The list is newest first, and the closed "Old topic" is the newest public forum.
        assertEquals("Old topic", title(list, 0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.segmented_group_scope).getVisibility());
        // Scrolling to the end loads the second page, which holds the last two of the twelve.
        ForumScreens.scrollToEnd(list);
        waitFor(() -> ForumScreens.count(list) == 12);
        // The oldest public topic ends the list at index 11.
        assertEquals("Topic 1", title(list, 11));

        ((RadioButton) view.findViewById(R.id.rb_status_closed)).setChecked(true);
        waitFor(() -> ForumScreens.count(list) == 1 && title(list, 0).equals("Old topic"));
        ((RadioButton) view.findViewById(R.id.rb_status_in_discussion)).setChecked(true);
        // Eleven forums are still in discussion, so the first page holds ten, starting with the
        // newest.
        waitFor(() -> ForumScreens.count(list) == 10 && title(list, 0).equals("Topic 11"));
        ((RadioButton) view.findViewById(R.id.rb_scope_private)).setChecked(true);
        waitFor(() -> ForumScreens.count(list) == 1 && title(list, 0).equals("Secret plans"));
        ((RadioButton) view.findViewById(R.id.rb_scope_public)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.rb_status_all)).setChecked(true);
        // Public scope with status "All" returns to the first page of the full list.
        waitFor(() -> ForumScreens.count(list) == 10 && title(list, 0).equals("Old topic"));

        // the new forum dialog: a title under 4 letters keeps Send disabled
        shadowOf(forum.get()).clickMenuItem(R.id.action_add);
        idle();
        DialogFragment dialog = (DialogFragment) forum.get().getSupportFragmentManager().findFragmentByTag("New Forum");
        AlertDialog form = (AlertDialog) dialog.requireDialog();
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Hey");
        ((EditText) form.findViewById(R.id.messageEditText)).setText("Shall we meet on Sunday?");
        idle();
        // "Hey" has only three letters, so Send stays disabled even with a message.
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Weekend study");
        idle();
        assertTrue(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Send opens a second confirm dialog, which must be accepted before anything is posted.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ForumScreens.count(list) > 0 && title(list, 0).equals("Weekend study"));
        // After sending, the new-forum dialog fragment has been removed.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aFilterPickedWhileTheListLoadsShowsThatFiltersForums() throws Exception {
        String learner = server.addUser("learner@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(learner, group, true);
        server.addForum(learner, group, "Weekly talk", "What did you learn?");
        server.closeForum(server.addForum(learner, group, "Old topic", "Done with it"));

        ActivityController<ForumActivity> forum = ForumScreens.fromDrawer(ForumActivity.class, R.id.drawer_forum, learner);
        View view = forum.get().getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        ListView list = view.findViewById(R.id.forum_list);
        SwipeRefreshLayout refresh = view.findViewById(R.id.refreshable_layout);
        waitFor(() -> ForumScreens.count(list) == 2);

        // the user refreshes, and picks a filter while the server is still answering the refresh
        AtomicBoolean held = new AtomicBoolean();
        // The server holds its answer to the first unfiltered list request (no "status" query)
        // until the latch is counted down, and sets held once it has caught one.
        CountDownLatch answer = holdFirst(request -> request.getUrl().encodedPath().endsWith("/group_forums.json")
                && request.getUrl().queryParameter("status") == null, held);
        try {
            shadowOf(forum.get()).clickMenuItem(R.id.action_refresh);
            // Waiting for held makes sure the refresh is out before the filter is picked.
            waitFor(held::get);
            ((RadioButton) view.findViewById(R.id.rb_status_closed)).setChecked(true);
        } finally {
            // Releasing in finally keeps the held request from hanging if a step above fails.
            answer.countDown();
        }
        // After both answers are in, the list must show only the closed forum: the unfiltered
        // refresh answer, coming later, does not replace it.
        waitFor(() -> !refresh.isRefreshing() && ForumScreens.count(list) > 0);
        assertEquals(1, ForumScreens.count(list));
        assertEquals("Old topic", title(list, 0));
    }

    private static String title(ListView list, int position) {
        return ((ForumTopic) list.getAdapter().getItem(position)).getTitle();
    }
}
