/*
 * Pages through a list of ChatAction objects, giving each page an ActionButtonsFragment built from
 * the ChatAction at that position.
 */
package app.chat.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.ChatAction;
import app.chat.ui.ActionButtonsFragment;

public class ChatRoomPagerAdapter extends FragmentPagerAdapter {

    private List<ChatAction> chatRooms = new ArrayList<>();

    public ChatRoomPagerAdapter(FragmentManager fm, List<ChatAction> chatRooms) {
        super(fm, 1);
        this.chatRooms = chatRooms;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the list passed to the constructor and must be less than getCount.
        ChatAction chatRoom = this.chatRooms.get(position);
        return ActionButtonsFragment.newInstance(chatRoom);
    }

    @Override
    public int getCount() {
        return this.chatRooms.size();
    }
}
