package app.chat.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q_2;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.ChatAction;
import app.chat.ui.ActionButtonsFragment;

/**
 * One page per ChatAction, each a new ActionButtonsFragment for that entry; the list is the
 * caller's, not a copy.
 */
public class ChatRoomPagerAdapter extends q_2 {

    private List<ChatAction> chatRooms = new ArrayList<>();

    public ChatRoomPagerAdapter(FragmentManager fm, List<ChatAction> chatRooms) {
        super(fm, 1);
        this.chatRooms = chatRooms;
    }

    @Override
    public Fragment p(int position) {
        ChatAction chatRoom = this.chatRooms.get(position);
        return ActionButtonsFragment.newInstance(chatRoom);
    }

    @Override
    public int c() {
        return this.chatRooms.size();
    }
}
