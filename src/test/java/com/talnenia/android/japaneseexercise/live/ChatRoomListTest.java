/*
 * Robolectric tests for the chat room list. Each test seeds users, an app and rooms on the stub
 * server from AppTestBase, and opens the list through LiveScreens. Assertions read the list
 * adapter's items in order through titles. The first test covers the list's sections and its
 * paging on scroll. It also checks that a header tap does nothing, that a room tap opens the
 * room's entrance with its details, and that Back returns. The second test checks that rooms
 * outside their hours show an entrance with no join button and with the matching reason text.
 */
package com.talnenia.android.japaneseexercise.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.list.ChatRoomListItem;
import app.chat.list.HeaderItem;
import app.chat.list.RoomItem;

import jp.co.akademia.missionjapanese.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomListTest extends AppTestBase {
    /**
     * One hour in milliseconds, used to place room start and end times around the current clock.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void theListPagesThroughTheRoomsInSectionsAndARoomOpensItsEntrance() {
        String me = server.addUser("learner@example.com", "secret");
        String other = server.addUser("teacher@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        long now = System.currentTimeMillis();
        // Six invited rooms, each open from an hour ago to an hour ahead, with me as a member; the
        // first page shows only five of them.
        for (int i = 1; i <= 6; i++) {
            server.addTimedRoom(appId, "PrivateChatRoom", "Lesson " + i, now - HOUR, now + HOUR, other, me);
        }
        // This room's members are only other, so it is absent from the titles asserted below.
        server.addTimedRoom(appId, "PrivateChatRoom", "Not mine", now - HOUR, now + HOUR, other);
        server.addTimedRoom(appId, "MatchingChatRoom", "Matched talk", now - HOUR, now + HOUR, other, me);
        int lounge = server.addLounge(appId, "Lobby", "Talk with anyone");

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ListView list = LiveScreens.list(rooms.get());
            // The first page holds 10 items: the invited header with five rooms, then a header and
            // one room each for matching rooms and lounges.
            waitFor(() -> list.getAdapter().getCount() == 1 + 5 + 2 + 2);
            // Invited rooms come in reverse of the order they were added, so Lesson 1 is left for
            // the next page.
            assertEquals(List.of("Invited rooms", "Lesson 6", "Lesson 5", "Lesson 4", "Lesson 3", "Lesson 2",
                    "Matching rooms", "Matched talk", "Lounges", "Lobby"), titles(list));

            // scrolled to the end, the list asks for the next page, then for one more, which is empty
            AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
            // The first visible position is 0 and the visible count equals the total, so the list
            // is at its end; the idle state change that follows is what makes it load.
            scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The second page adds only Lesson 1, taking the count from 10 to 11 and placing it at
            // index 6, right after Lesson 2 in the invited section.
            waitFor(() -> list.getAdapter().getCount() == 11);
            assertEquals("Lesson 1", titles(list).get(6));
            // A second scroll to the end asks for a third page that comes back empty; waiting for
            // the refresh indicator to stop ensures that request finished before the count is
            // checked.
            scroll.onScroll(list, 0, 11, 11);
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            idle();
            waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                    LiveScreens.shown(rooms.get()).requireView().findViewById(R.id.refreshable_layout)).isRefreshing());
            assertEquals(11, list.getAdapter().getCount());

            // a header tap does nothing; a room tap opens the room's entrance with its details
            list.performItemClick(null, 0, 0);
            idle();
            assertTrue(LiveScreens.shown(rooms.get()) instanceof ChatRoomListFragment);
            // The index is looked up rather than fixed because paging moved Lobby from position 9
            // to 10.
            list.performItemClick(null, titles(list).indexOf("Lobby"), 0);
            idle();
            assertTrue(LiveScreens.shown(rooms.get()) instanceof ChatRoomEntranceFragment);
            View entrance = LiveScreens.shown(rooms.get()).requireView();
            // The entrance fills its details after it is shown, so the name is awaited before the
            // other fields are read.
            waitFor(() -> ((TextView) entrance.findViewById(R.id.name_text)).getText().toString().equals("Lobby"));
            assertEquals("Talk with anyone", ((TextView) entrance.findViewById(R.id.description_text)).getText().toString());
            assertEquals(View.VISIBLE, entrance.findViewById(R.id.join_button_container).getVisibility());

            // Back returns to the list
            rooms.get().getSupportFragmentManager().popBackStackImmediate();
            assertTrue(LiveScreens.shown(rooms.get()) instanceof ChatRoomListFragment);
        }
    }

    @Test
    public void theEntranceOfARoomNotYetOpenOrOverOffersNoJoin() {
        String me = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        long now = System.currentTimeMillis();
        // "Tomorrow" starts 24 hours ahead and "Yesterday" ended 24 hours ago, so neither is open
        // now.
        server.addTimedRoom(appId, "PrivateChatRoom", "Tomorrow", now + 24 * HOUR, now + 25 * HOUR, me);
        server.addTimedRoom(appId, "PrivateChatRoom", "Yesterday", now - 25 * HOUR, now - 24 * HOUR, me);

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ListView list = LiveScreens.list(rooms.get());
            // Three items: the invited header and the two rooms.
            waitFor(() -> list.getAdapter().getCount() == 3);
            // Each case pairs a room name with the text its entrance must show in expired_text.
            String[][] cases = {{"Tomorrow", rooms.get().getString(R.string.chat_room_wait_until_start_time)},
                    {"Yesterday", rooms.get().getString(R.string.chat_room_usage_time_passed)}};
            for (String[] c : cases) {
                list.performItemClick(null, titles(list).indexOf(c[0]), 0);
                idle();
                View entrance = LiveScreens.shown(rooms.get()).requireView();
                waitFor(() -> ((TextView) entrance.findViewById(R.id.name_text)).getText().toString().equals(c[0]));
                assertEquals(View.GONE, entrance.findViewById(R.id.join_button_container).getVisibility());
                assertEquals(c[1], ((TextView) entrance.findViewById(R.id.expired_text)).getText().toString());
                // Popping back to the list lets the next case tap the list again.
                rooms.get().getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Maps each adapter item to a title: a HeaderItem's title or a RoomItem's room name; any other
     * item type fails the RoomItem cast.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatRoomListItem item = (ChatRoomListItem) list.getAdapter().getItem(i);
            titles.add(item instanceof HeaderItem ? ((HeaderItem) item).getTitle() : ((RoomItem) item).getRoom().getName());
        }
        return titles;
    }
}
