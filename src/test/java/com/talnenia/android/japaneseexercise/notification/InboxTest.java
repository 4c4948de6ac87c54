/*
 * Drives the inbox screen against the test server. It covers the list of notices and its paging,
 * opening a notice's thread, following its link, deleting, marking read and removing read notices.
 * It also covers a failed read, a refresh that races the first page, and a room invitation. Most
 * tests build the same inbox through inbox(), act on rows found through ForumScreens, and then
 * wait for both the server's notices and the list's count to reach the expected values. The
 * container fragment switches between the list and a notice's thread, so the list is looked up
 * again after each switch instead of being reused.
 */
package com.talnenia.android.japaneseexercise.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.notification.thread.NotificationThreadFragment;

import com.talnenia.android.japaneseexercise.forum.ForumActivity;
import com.talnenia.android.japaneseexercise.forum.ForumThreadFragment;
import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;
import com.talnenia.android.japaneseexercise.live.ChatRoomEntranceFragment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.akademia.missionjapanese.R;

import notification.ChatRoomInvitationNotification;
import notification.ForumCreatedNotification;
import notification.ForumInvitedNotification;
import notification.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;
import testsupport.ForumScreens;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestBase {
    /**
     * Holds the learner's key, set by each test's setup and passed to server.notices to read back
     * the inbox the server holds.
     */
    private String learner;

    /** A teacher's eleven forums and an invitation leave twelve notices in the learner's inbox. */
    private ActivityController<InboxActivity> inbox() {
        learner = server.addUser("learner@example.com", "secret");
        String teacher = server.addUser("teacher@example.com", "secret");
        int group = server.addGroup(server.addApp("Kanji Quest"), "Tokyo class", "sakura");
        server.addMember(learner, group, true);
        server.addMember(teacher, group, true);
        // Eleven created forums plus the one below that invites the learner make twelve notices. A
        // page shows ten, so two fall on the second page.
        for (int i = 1; i <= 11; i++) {
            server.addForum(teacher, group, "Topic " + i, "About topic " + i);
        }
        // This invitation is made last, so it is the newest notice and heads the list.
        server.addForum(teacher, group, "Secret plans", "Only for us", learner);
        return ForumScreens.fromDrawer(InboxActivity.class, R.id.drawer_inbox, learner);
    }

    private static ListView list(ActivityController<InboxActivity> inbox) {
        return container(inbox).requireView().findViewById(R.id.notification_list);
    }

    @Test
    public void noticesNewestFirstPagedReadOpenedLinkedDeletedMarkedAndRemoved() throws Exception {
        ActivityController<InboxActivity> inbox = inbox();
        ListView list = list(inbox);
        waitFor(() -> ForumScreens.count(list) == 10);
        // The list is newest first: the invitation sits at the top and ids fall going down the
        // list.
        assertTrue(notice(list, 0).getNotification() instanceof ForumInvitedNotification);
        assertTrue(notice(list, 1).getId() > notice(list, 2).getId());
        // Scrolling to the end loads the second page, which adds the last two notices.
        ForumScreens.scrollToEnd(list);
        waitFor(() -> ForumScreens.count(list) == 12);

        // opening an unread notice marks it read and shows its thread
        ForumScreens.row(list, 0).findViewById(R.id.infoContainer).performClick();
        waitFor(() -> notice(list, 0).isRead()
                && container(inbox) instanceof NotificationThreadFragment
                && ForumScreens.count(container(inbox).requireView().findViewById(R.id.notification_thread_list)) == 2);
        // Going home swaps the thread back for a list fragment that shows the first page again.
        // That is why the count is ten and why list(inbox) is looked up afresh from here on.
        shadowOf(inbox.get()).clickMenuItem(android.R.id.home);
        waitFor(() -> container(inbox) instanceof InboxListFragment && ForumScreens.count(list(inbox)) == 10);

        // the link opens the forum of this app
        ForumScreens.row(list(inbox), 1).findViewById(R.id.linkButton).performClick();
        Intent started = shadowOf(inbox.get()).getNextStartedActivity();
        assertEquals(ForumActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is run as its own activity to check that it lands on the thread of
        // the linked forum and not on the forum list.
        ActivityController<ForumActivity> forum = Robolectric.buildActivity(ForumActivity.class, started).setup();
        assertTrue(forum.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForumThreadFragment);

        // Once confirmed, the server drops to eleven notices, and the list, still on one page of
        // ten, loses that row.
        ForumScreens.row(list(inbox), 1).findViewById(R.id.deleteButton).performClick();
        confirm();
        waitFor(() -> server.notices(learner).size() == 11 && ForumScreens.count(list(inbox)) == 9);

        // Marking all read makes every server notice end with :true. The list reloads its first
        // page, back to ten rows, and its last row shows as read too.
        shadowOf(inbox.get()).clickMenuItem(R.id.action_mark_read);
        confirm();
        waitFor(() -> server.notices(learner).stream().allMatch(n -> n.endsWith(":true"))
                && ForumScreens.count(list(inbox)) == 10 && notice(list(inbox), 9).isRead());
        // With every notice read, removing the read ones empties both the server's inbox and the
        // list.
        shadowOf(inbox.get()).clickMenuItem(R.id.action_remove_read);
        confirm();
        waitFor(() -> server.notices(learner).isEmpty() && ForumScreens.count(list(inbox)) == 0);
    }

    @Test
    public void aFailedReadLeavesTheListAsItWas() {
        ActivityController<InboxActivity> inbox = inbox();
        ListView list = list(inbox);
        waitFor(() -> ForumScreens.count(list) == 10);
        // Set once the first page is shown, so only the read that the click starts meets the
        // failing server.
        server.setFailing(true);
        ForumScreens.row(list, 1).findViewById(R.id.infoContainer).performClick();
        // Here waitFor serves as a one-second pause that gives the failed request time to finish
        // before the list is checked.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        // The count and the kind of row 1 are unchanged, so the failure neither removed the row
        // nor replaced it.
        assertEquals(10, ForumScreens.count(list));
        assertTrue(notice(list, 1).getNotification() instanceof ForumCreatedNotification);
    }

    @Test
    public void aNoticeOpenedAfterTheInboxIsRecreatedLinksToThisAppsForum() {
        ActivityController<InboxActivity> inbox = inbox();
        waitFor(() -> ForumScreens.count(list(inbox)) == 10);
        // Recreating the activity rebuilds its fragments, so the link below is followed from a
        // restored screen.
        inbox.recreate();
        waitFor(() -> ForumScreens.count(list(inbox)) == 10);
        ForumScreens.row(list(inbox), 1).findViewById(R.id.infoContainer).performClick();
        waitFor(() -> container(inbox) instanceof NotificationThreadFragment
                && ForumScreens.count(container(inbox).requireView().findViewById(R.id.notification_thread_list)) == 2);
        // Row 1 of the thread carries the link, and the component it starts must be this app's
        // ForumActivity.
        ForumScreens.row(container(inbox).requireView().findViewById(R.id.notification_thread_list), 1)
                .findViewById(R.id.link_button).performClick();
        assertEquals(new ComponentName(inbox.get(), ForumActivity.class),
                shadowOf(inbox.get()).getNextStartedActivity().getComponent());
    }

    @Test
    public void aPullToRefreshWhileTheFirstPageLoadsListsEachNoticeOnce() throws Exception {
        // the first page is held by the server until the refresh's page is shown
        AtomicBoolean held = new AtomicBoolean();
        // The wait on held and the countDown in finally show how the helper works: held turns true
        // once the matching request is kept back, and the returned latch lets its answer go.
        CountDownLatch answer = holdFirst(request -> request.getUrl().encodedPath().endsWith("/notifications.json"), held);
        ActivityController<InboxActivity> inbox = inbox();
        SwipeRefreshLayout refresh = container(inbox).requireView().findViewById(R.id.refreshable_layout);
        try {
            waitFor(held::get);
            // the user pulls to refresh; the layout tells its listener after an animation Robolectric never draws
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The refresh's own page is shown while the first page is still held.
            waitFor(() -> !refresh.isRefreshing() && ForumScreens.count(list(inbox)) == 10);
        } finally {
            // Released in finally, so the held request never stays blocked even when a wait above
            // fails.
            answer.countDown();
        }
        // the first page comes in after the refresh's; its worker logs the count when it is done
        waitFor(() -> ShadowLog.getLogsForTag("InboxList::GetList").stream()
                .filter(log -> log.msg.startsWith("notifications count: ")).count() == 2);
        // The count is still ten, not twenty, so the late first page did not add its notices a
        // second time.
        assertEquals(10, ForumScreens.count(list(inbox)));
    }

    @Test
    public void aRoomInvitationLeavesANoticeForTheInvitedMemberWhichOpensTheRoomsEntrance() {
        learner = server.addUser("learner@example.com", "secret");
        String teacher = server.addUser("teacher@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int group = server.addGroup(appId, "Tokyo class", "sakura");
        server.addMember(learner, group, true);
        server.addMember(teacher, group, true);
        long now = System.currentTimeMillis();
        // The room runs from an hour ago to an hour from now, so it is open while the test runs.
        // The teacher and the learner are passed as the inviter and the invited member.
        server.addTimedRoom(appId, "PrivateChatRoom", "Evening talk", now - 3600_000L, now + 3600_000L, teacher, learner);
        // The inviter gets no notice of their own invitation.
        assertTrue(server.notices(teacher).isEmpty());

        ActivityController<InboxActivity> inbox = ForumScreens.fromDrawer(InboxActivity.class, R.id.drawer_inbox, learner);
        // No forums were made here, so the invitation is the learner's only notice.
        waitFor(() -> ForumScreens.count(list(inbox)) == 1);
        assertTrue(notice(list(inbox), 0).getNotification() instanceof ChatRoomInvitationNotification);
        View row = ForumScreens.row(list(inbox), 0);
        assertEquals("teacher invited you to the chat room \"Evening talk\" in Tokyo class.",
                ((TextView) row.findViewById(R.id.messageText)).getText().toString());
        row.findViewById(R.id.linkButton).performClick();
        Intent started = shadowOf(inbox.get()).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ChatRoomActivity> room = Robolectric.buildActivity(ChatRoomActivity.class, started).setup();
        Fragment entrance = room.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(entrance instanceof ChatRoomEntranceFragment);
        // The entrance shows its join button once it has loaded the room, after which the room's
        // name can be checked.
        waitFor(() -> entrance.requireView().findViewById(R.id.join_button_container).getVisibility() == View.VISIBLE);
        assertEquals("Evening talk", ((TextView) entrance.requireView().findViewById(R.id.name_text)).getText().toString());
    }

    /**
     * Reads the Notice behind a row straight from the adapter, so the checks do not depend on the
     * row's views.
     */
    private static Notice notice(ListView list, int position) {
        return (Notice) list.getAdapter().getItem(position);
    }

    /**
     * Returns whatever fragment the container holds now: the notice list or a notice's thread.
     */
    private static Fragment container(ActivityController<InboxActivity> inbox) {
        return inbox.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Accepts the latest confirmation dialog, then idles so that the action it starts is under way
     * before the caller waits.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
