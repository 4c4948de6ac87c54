// Placeholder, not the app's screen: the real ChatRoomFragment (src/main/java, same package) is not in the build
// yet. ChatRoomActivity, which is built, shows it when a room is joined; this file goes when the
// real one comes in.
package com.talnenia.android.japaneseexercise.live;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model.room.ChatRoom;

public class ChatRoomFragment extends Fragment {
    public interface OnInteractionListener {
    }

    public static ChatRoomFragment newInstance(ChatRoom room, int appId) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putParcelable("room", room);
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }
}
