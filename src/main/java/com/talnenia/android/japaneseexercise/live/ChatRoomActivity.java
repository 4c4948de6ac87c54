/*
 * Hosts the chat room screens in one container: a room list, an entrance page for a single room,
 * and the room itself. The activity is the listener that moves between them. A launch with a
 * positive roomId and a roomName in the extras opens that room's entrance directly; any other
 * launch shows the list. A room tap in the list opens its entrance, and a join request from the
 * entrance opens the room, each through replaceFragment, which picks the animations and the back
 * stack handling.
 */
package com.talnenia.android.japaneseexercise.live;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.BaseDrawerActivity;
import app.model.room.ChatRoom;

import com.talnenia.android.japaneseexercise.forum.ForumActivity;
import com.google.android.material.navigation.NavigationView;

import jp.co.akademia.missionjapanese.R;

public class ChatRoomActivity extends BaseDrawerActivity
        implements ChatRoomListFragment.OnRoomClickListener, ChatRoomEntranceFragment.OnJoinRequestListener,
        ChatRoomFragment.OnInteractionListener {

    private static final String TAG2 = ForumActivity.class.getSimpleName();

    private String roomName;
    private int roomId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        ActionBar actionBar = getSupportActionBar();
        int primaryColor = ContextCompat.getColor(this, R.color.primary);
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
        // Runs only on first creation; after recreation the fragment manager restores the shown
        // fragment, so replacing it here again is not needed.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                roomId = extras.getInt("roomId");
                roomName = extras.getString("roomName");
            }
            // getInt gives 0 when roomId is absent, so a launch without it or without roomName
            // falls back to the list. For example, roomId 7 with a name shows room 7's entrance
            // with no back stack entry.
            if (roomId > 0 && roomName != null) {
                showChatRoomEntrance(roomId, roomName, true);
            } else {
                showRoomList(true);
            }
        }
    }

    @Override
    public void onRoomClick(ChatRoom room) {
        showChatRoomEntrance(room.getRoomId(), room.getName(), false);
    }

    @Override
    public void onJoinRequested(ChatRoom room) {
        showRoomDetail(room);
    }

    @Override
    public DrawerLayout createDrawerLayout() {
        return (DrawerLayout)findViewById(R.id.drawer_layout);
    }

    @Override
    public NavigationView createNavigationView() {
        return (NavigationView)findViewById(R.id.navigation_view);
    }

    void showRoomList(boolean immediate) {
        replaceFragment(ChatRoomListFragment.newInstance(appId), false, immediate);
    }

    /**
     * From a list tap, immediate is false, so the entrance goes on the back stack and Back returns
     * to the list. At launch it is the first screen and is not stacked.
     */
    void showChatRoomEntrance(int roomId, String roomName, boolean immediate) {
        final boolean disallowAddToBackStack = immediate;
        replaceFragment(ChatRoomEntranceFragment.newInstance(roomId, roomName, appId), !disallowAddToBackStack, immediate);
    }

    void showRoomDetail(ChatRoom room) {
        final boolean allowAddToBackStack = true;
        final boolean delay = false;
        replaceFragment(ChatRoomFragment.newInstance(room, appId), allowAddToBackStack, delay);
    }

    // Immediate replacements are committed synchronously and never go on the back stack.
    private void replaceFragment(Fragment fragment, boolean allowAddToBackStack, boolean immediate) {
        int enter;
        int exit;
        int popEnter;
        int popExit;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The room itself slides in with cover and uncover over a fading page; every other screen
        // uses the standard enter and exit set.
        if (fragment instanceof ChatRoomFragment) {
            enter = R.animator.cover;
            exit = R.animator.fade_out;
            popEnter = R.animator.fade_in;
            popExit = R.animator.uncover;
        } else {
            enter = R.animator.enter;
            exit = R.animator.exit;
            popEnter = R.animator.pop_enter;
            popExit = R.animator.pop_exit;
        }
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        transaction.replace(R.id.container, fragment);
        // commitNow does not accept a transaction that was added to the back stack, so the back
        // stack step is reached only on the asynchronous commit path.
        if (immediate) {
            transaction.commitNow();
        } else {
            if (allowAddToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }
}
