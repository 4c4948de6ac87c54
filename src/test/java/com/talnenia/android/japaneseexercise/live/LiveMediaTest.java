/*
 * One Robolectric test enters a lounge and has a TestMember join it through the stub server's room
 * token. It then works the action-bar toggles and the camera settings dialog. For each step it
 * checks what the other member receives, which drawable the toolbar item shows, and what is stored
 * in shared preferences. The icon helper reads a menu item's state as the resource id its current
 * icon was created from.
 */
package com.talnenia.android.japaneseexercise.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Switch;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest extends AppTestBase {

    @Test
    public void micCameraAndSpeakerTogglesAndTheCameraSettingsChangeTheMembersState() throws Exception {
        // Marks the shadow package manager as having a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        String me = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int lounge = server.addLounge(appId, "Lobby", "Talk with anyone");

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ChatRoomFragment room = LiveScreens.enter(rooms.get(), "Lobby");
            TestMember hanako = new TestMember("hanako-peer", "Hanako");
            // Once hanako joins, the avatar list holds two entries: the app's own member and
            // hanako.
            hanako.join(server.roomToken(lounge));
            RecyclerView avatars = room.requireView().findViewById(R.id.avatars_container);
            waitFor(() -> avatars.getAdapter().getItemCount() == 2);
            // The menu items appear only after the room is entered, so the mic item is awaited
            // before any icon is read.
            waitFor(() -> rooms.get().findViewById(R.id.action_toggle_mic) != null);

            // the microphone starts off; its toggle turns it on for the others
            assertEquals(R.drawable.baseline_mic_off_24, icon(rooms.get(), R.id.action_toggle_mic));
            rooms.get().findViewById(R.id.action_toggle_mic).performClick();
            // The toggle counts as done only once a "mic_on" message reaches the other member; the
            // icon is checked after that.
            waitFor(() -> hanako.received.stream().anyMatch(m -> m.optString("type").equals("mic_on")));
            waitFor(() -> icon(rooms.get(), R.id.action_toggle_mic) == R.drawable.baseline_mic_24);

            // the camera toggle hides the member's video from the others and is kept for later rooms
            rooms.get().findViewById(R.id.action_toggle_camera).performClick();
            waitFor(() -> !hanako.receivedOf("refresh_avatar").isEmpty());
            // The first refresh_avatar message must carry videoEnabled as false.
            assertFalse(hanako.receivedOf("refresh_avatar").get(0).getBoolean("videoEnabled"));
            waitFor(() -> icon(rooms.get(), R.id.action_toggle_camera) == R.drawable.baseline_videocam_off_24);
            // The camera state goes into the shared "chatroom" preferences, not the per-room file
            // checked at the end.
            assertTrue(rooms.get().getSharedPreferences("chatroom", Context.MODE_PRIVATE).getBoolean("videoMuted", false));

            // the speaker toggle mutes the others
            rooms.get().findViewById(R.id.action_toggle_speaker).performClick();
            waitFor(() -> icon(rooms.get(), R.id.action_toggle_speaker) == R.drawable.baseline_volume_off_24);

            // camera settings: filling the frame is told to the others; the rear camera sends a new stream
            shadowOf(rooms.get()).clickMenuItem(R.id.action_open_camera_settings);
            idle();
            DialogFragment settings = (DialogFragment) rooms.get().getSupportFragmentManager()
                    .findFragmentByTag("ChatRoomCameraSettingsDialogFragment");
            Switch contain = settings.requireDialog().findViewById(R.id.camera_mode_switch);
            // The mode switch starts checked; unchecking it must send camera_mode_change with fill
            // true and store "cover".
            assertTrue(contain.isChecked());
            contain.setChecked(false);
            waitFor(() -> !hanako.receivedOf("camera_mode_change").isEmpty());
            assertTrue(hanako.receivedOf("camera_mode_change").get(0).getBoolean("fill"));
            // The stream count is taken before the camera switch, so the wait detects exactly one
            // new stream.
            int streams = hanako.streams.size();
            ((Switch) settings.requireDialog().findViewById(R.id.camera_to_use_switch)).setChecked(true);
            waitFor(() -> hanako.streams.size() == streams + 1);
            // Per-room settings live in a preferences file named "chatroom_" plus the lounge id.
            SharedPreferences roomPrefs = rooms.get().getSharedPreferences("chatroom_" + lounge, Context.MODE_PRIVATE);
            assertEquals("cover", roomPrefs.getString("cameraMode", null));
            assertEquals("rear", roomPrefs.getString("cameraToUse", null));
        }
    }

    /**
     * Finds the menu item's view and returns the resource id its icon drawable was created from; a
     * missing view throws NullPointerException.
     */
    private static int icon(ChatRoomActivity activity, int itemId) {
        ActionMenuItemView view = activity.findViewById(itemId);
        return shadowOf(view.getItemData().getIcon()).getCreatedFromResId();
    }
}
