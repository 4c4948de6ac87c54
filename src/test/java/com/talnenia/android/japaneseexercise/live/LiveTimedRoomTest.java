/*
 * A timed private room that ends 20 minutes from now is entered. The test checks the count-down
 * text and the expiration notice in the timeline. It then checks that the room pings the stub
 * server once on entry and again about a minute later. Between the two pings the server's hours
 * are moved to end a second ago, so the second answer reports the room as out of hours. The app
 * must then show a dialog with that reason, return to the entrance and log a leave.
 */
package com.talnenia.android.japaneseexercise.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.core.AppUtils;

import jp.co.akademia.missionjapanese.R;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LiveTimedRoomTest extends AppTestBase {

    @Test
    public void aTimedRoomCountsDownPingsEachMinuteAndClosesWhenItsHoursAreOver() throws Exception {
        String me = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        long now = System.currentTimeMillis();
        // The end lies 20 minutes ahead, so once any time passes the count-down reads 19 minutes
        // and some seconds.
        long end = now + 20 * 60_000;
        int lesson = server.addTimedRoom(appId, "PrivateChatRoom", "Lesson", now - 3600_000, end, me);

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ChatRoomFragment room = LiveScreens.enter(rooms.get(), "Lesson");
            waitFor(() -> server.roomLog(lesson).equals(List.of(server.userId(me) + ":join")));

            // the count-down shows the end and the time left, and the timeline tells the band
            TextView countDown = room.requireView().findViewById(R.id.countDownText);
            // The seconds are matched as any 00 to 59, since the exact value depends on timing.
            waitFor(() -> countDown.getText().toString().matches("Ends at " + AppUtils.formatTime(new Date(end)) + ", 19:[0-5]\\d left"));
            waitFor(() -> LiveRoomTest.timeline(room).contains(rooms.get().getString(R.string.chat_room_timeline_system_room_expiration,
                    rooms.get().getString(R.string.chat_room_timeline_system_room_expiration_n_minutes, 20))));

            // pinged at once and again a minute later; that answer says the hours are over
            // (the first answer is in before the hours move)
            waitFor(() -> server.roomPings(lesson) == 1
                    && ShadowLog.getLogsForTag("ChatRoom::Ping").stream().anyMatch(l -> l.msg.startsWith("Result String: ")));
            server.setRoomHours(lesson, now - 3600_000, System.currentTimeMillis() - 1000);
            // 75 seconds covers the one-minute ping interval with margin; each pass runs pending
            // main-looper work so the scheduled ping can fire.
            long deadline = System.currentTimeMillis() + 75_000;
            while (server.roomPings(lesson) < 2 && System.currentTimeMillis() < deadline) {
                idle();
                Thread.sleep(200);
            }
            // Exactly two pings: the one on entry and the one after the hours changed.
            assertEquals(2, server.roomPings(lesson));

            // the room closes with the reason, and the leave is logged
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && LiveScreens.shown(rooms.get()) instanceof ChatRoomEntranceFragment);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(rooms.get().getString(R.string.chat_room_ping_error_out_of_hours), message.getText().toString());
            waitFor(() -> server.roomLog(lesson).get(server.roomLog(lesson).size() - 1).equals(server.userId(me) + ":leave"));
            idle();
            assertTrue(LiveScreens.shown(rooms.get()) instanceof ChatRoomEntranceFragment);
        }
    }
}
