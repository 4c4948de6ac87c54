package com.talnenia.android.japaneseexercise.live;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import testsupport.AppTestBase;
import testsupport.HomeScreens;

/** The way the app reaches the live rooms: a learning app's home, its drawer's chat-rooms item. */
public final class LiveScreens {
    private LiveScreens() {}

    /** Opens the home of the user's app (the user is in one group of it) and the chat rooms from its drawer. */
    static ActivityController<ChatRoomActivity> rooms(StubServer server, String apiKey, int appId) {
        int groupId = server.addGroup(appId, "Room class " + appId, "phrase" + appId);
        server.addMember(apiKey, groupId, true);
        ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, groupId);
        NavigationView drawer = home.get().findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_chat_room, 0);
        ActivityController<ChatRoomActivity> rooms =
                Robolectric.buildActivity(ChatRoomActivity.class, HomeScreens.started(home.get())).setup();
        AppTestBase.waitFor(() -> list(rooms.get()) != null && list(rooms.get()).getAdapter() != null);
        return rooms;
    }

    /** Opens a room of the list, enters it from its entrance, and waits until the room is joined. */
    static ChatRoomFragment enter(ChatRoomActivity rooms, String roomName) {
        ListView list = list(rooms);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof app.chat.list.RoomItem && ((app.chat.list.RoomItem) item).getRoom().getName().equals(roomName)) {
                position = i;
            }
        }
        list.performItemClick(null, position, 0);
        return join(rooms);
    }

    /** Enters the room whose entrance is shown, and waits until the room is joined. */
    public static ChatRoomFragment join(ChatRoomActivity rooms) {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        AppTestBase.waitFor(() -> shown(rooms) instanceof ChatRoomEntranceFragment && shown(rooms).getView() != null
                && shown(rooms).requireView().findViewById(R.id.join_button_container).getVisibility() == View.VISIBLE);
        shown(rooms).requireView().findViewById(R.id.join_button).performClick();
        AppTestBase.waitFor(() -> shown(rooms) instanceof ChatRoomFragment && shown(rooms).getView() != null
                && shown(rooms).requireView().findViewById(R.id.progress_block).getVisibility() != View.VISIBLE
                && ((androidx.recyclerview.widget.RecyclerView) shown(rooms).requireView().findViewById(R.id.avatars_container))
                        .getAdapter() != null);
        return (ChatRoomFragment) shown(rooms);
    }

    /** Leaves the room with Back, as confirmed in its dialog, and waits for the entrance. */
    static void leave(ChatRoomActivity rooms) {
        rooms.onBackPressed();
        AppTestBase.idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestBase.waitFor(() -> shown(rooms) instanceof ChatRoomEntranceFragment);
    }

    static Fragment shown(ChatRoomActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView list(ChatRoomActivity activity) {
        Fragment shown = shown(activity);
        View view = shown == null ? null : shown.getView();
        return view == null ? null : view.findViewById(R.id.room_list);
    }
}
