/*
 * Tests the forum thread screen under Robolectric. members() seeds a learner, a teacher and their
 * group, and openThread() opens the forum list from the drawer and taps its first row to show the
 * thread. The tests then comment, delete the comment, close, reopen and delete a forum as its
 * poster, or accept a private forum's invitation, checking both the thread's rows and the fake
 * server.
 */
package com.talnenia.android.japaneseexercise.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;
import testsupport.ForumScreens;

@RunWith(RobolectricTestRunner.class)
public class ForumThreadTest extends AppTestBase {
    /**
     * Set by members(), which each test calls before opening any screen.
     */
    private String learner;
    private String teacher;
    private int group;

    private void members() {
        learner = server.addUser("learner@example.com", "secret");
        teacher = server.addUser("teacher@example.com", "secret");
        group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(learner, group, true);
        server.addMember(teacher, group, true);
    }

    /** Opens the forum list from the drawer and the first forum of the chosen scope. */
    private ListView openThread(ActivityController<ForumActivity> forum, boolean privateScope) {
        ListView forums = container(forum).requireView().findViewById(R.id.forum_list);
        View scope = container(forum).requireView().findViewById(R.id.segmented_group_scope);
        // A private-only list has no public rows, so the wait ends as soon as rows arrive or the
        // scope selector shows.
        waitFor(() -> ForumScreens.count(forums) > 0 || scope.getVisibility() == View.VISIBLE);
        if (privateScope) {
            ((RadioButton) container(forum).requireView().findViewById(R.id.rb_scope_private)).setChecked(true);
            // Switching to private scope must leave exactly the one invited forum, which position
            // 0 then opens.
            waitFor(() -> ForumScreens.count(forums) == 1);
        }
        // The row's own view is passed so the click behaves like a tap on that row.
        forums.performItemClick(ForumScreens.row(forums, 0), 0, 0);
        idle();
        // The tap replaces the list in the container with the thread fragment, whose list is
        // returned.
        assertTrue(container(forum) instanceof ForumThreadFragment);
        return container(forum).requireView().findViewById(R.id.forum_thread_list);
    }

    @Test
    public void thePosterCommentsDeletesClosesReopensAndDeletesTheForum() {
        members();
        int id = server.addForum(learner, group, "Weekly talk", "What did you learn?");
        ActivityController<ForumActivity> forum = ForumScreens.fromDrawer(ForumActivity.class, R.id.drawer_forum, learner);
        ListView thread = openThread(forum, false);
        waitFor(() -> ForumScreens.count(thread) == 2);
        // the poster has accepted: no invitation dialog
        assertFalse(invitationShown(forum));

        EditText comment = container(forum).requireView().findViewById(R.id.comment_edit_text);
        comment.setText("ok");
        // "ok" is too short, so the send button stays disabled until a longer comment is typed.
        assertFalse(container(forum).requireView().findViewById(R.id.send_comment_button).isEnabled());
        comment.setText("Hello everyone");
        container(forum).requireView().findViewById(R.id.send_comment_button).performClick();
        confirm();
        // The sent comment adds a third row to the thread, and the server stores it as the forum's
        // only comment.
        waitFor(() -> ForumScreens.count(thread) == 3);
        assertEquals(List.of("Hello everyone"), server.forumComments(id));

        // Deleting a comment takes a long click on the delete button of its row (row 2), then a
        // confirm.
        ForumScreens.row(thread, 2).findViewById(R.id.delete_button).performLongClick();
        confirm();
        waitFor(() -> server.forumComments(id).isEmpty());

        ForumScreens.row(thread, 0).findViewById(R.id.close_button).performClick();
        // Closing adds a row to the thread, so the count goes from three to four; reopening adds
        // another, making five.
        waitFor(() -> server.isForumClosed(id) && ForumScreens.count(thread) == 4);
        ForumScreens.row(thread, 0).findViewById(R.id.reopen_button).performClick();
        waitFor(() -> !server.isForumClosed(id) && ForumScreens.count(thread) == 5);

        ForumScreens.row(thread, 0).findViewById(R.id.delete_button).performClick();
        confirm();
        // Deleting the forum removes it from the server and brings back the list fragment.
        waitFor(() -> !server.hasForum(id) && container(forum) instanceof ForumListFragment);
    }

    @Test
    public void anInvitedMemberAcceptsTheInvitation() {
        members();
        int id = server.addForum(teacher, group, "Secret plans", "Only for us", learner);
        ActivityController<ForumActivity> forum = ForumScreens.fromDrawer(ForumActivity.class, R.id.drawer_forum, learner);
        ListView thread = openThread(forum, true);
        waitFor(() -> invitationShown(forum));
        // Until the invitation is confirmed, the server still holds the learner as not accepted.
        assertFalse(server.isAccepted(id, learner));
        confirm();
        waitFor(() -> server.isAccepted(id, learner));
    }

    private static Fragment container(ActivityController<ForumActivity> forum) {
        return forum.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean invitationShown(ActivityController<ForumActivity> forum) {
        // True only while the latest dialog is still showing and its message is the
        // accept-invitation text; false when no dialog was shown.
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shown != null && shown.isShowing() && String.valueOf(shadowOf(shown).getMessage())
                .equals(forum.get().getString(R.string.forum_thread_accept_forum_message));
    }

    /**
     * Presses the positive button of the latest dialog and idles so its result is handled before
     * the next step.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
