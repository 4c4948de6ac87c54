/*
 * Renders a chat room list with pinned section headers. Each ChatRoomListItem is either a
 * HeaderItem, drawn with a title and an optional subtitle, or a RoomItem, drawn with schedule,
 * name, description, avatar, member names and an active-user badge. getView picks the binder by
 * the item's runtime class. getItemViewType and isItemViewTypePinned instead use the ordinal of
 * the item's declared type, which lets PinnedSectionListView keep header rows stuck to the top.
 * Owner avatars are decoded from PNG files in the app's assets under "avatar/".
 */
package app.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import app.chat.list.ChatRoomListItem;
import app.chat.list.HeaderItem;
import app.chat.list.RoomItem;
import app.model.room.ChatRoom;

public class ChatRoomListAdapter extends ArrayAdapter<ChatRoomListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

    private static final String TAG = ChatRoomListAdapter.class.getSimpleName();

    public interface ListActionListener {
    }

    private LayoutInflater inflater;
    private ListActionListener listener;

    public ChatRoomListAdapter(Activity activityReference, ArrayList<ChatRoomListItem> items) {
        super(activityReference, R.layout.forum_list_item, items);
        this.inflater = (LayoutInflater) activityReference.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns null for a null or empty name, a missing asset or an unreadable image, and the
     * caller then shows a default icon. For example, the name "owl" opens "avatar/owl.png".
     */
    private Bitmap loadAvatarBitmap(String avatarName) {
        if (TextUtils.isEmpty(avatarName)) {
            return null;
        }

        AssetManager assetManager = getContext().getResources().getAssets();
        InputStream inputStream = null;
        try {
            // ACCESS_BUFFER suits a file that is read in full at once, as decodeStream does here.
            inputStream = assetManager.open("avatar/" + avatarName + ".png", AssetManager.ACCESS_BUFFER);
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether decoding succeeded or failed; an error on close is only
            // logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null view means a new header row is inflated; a non-null view must already use the header
     * layout.
     */
    private View bindHeaderView(View view, HeaderItem headerItem) {
        TextView titleText;
        TextView subtitleText;

        if (view == null) {
            view = inflater.inflate(R.layout.chat_room_list_item_header, null);
        }

        titleText = (TextView) view.findViewById(R.id.title_text);
        subtitleText = (TextView) view.findViewById(R.id.subtitle_text);

        titleText.setText(headerItem.getTitle());
        // VISIBLE is set explicitly in the other branch because a reused view may have hidden its
        // subtitle before.
        if (TextUtils.isEmpty(headerItem.getSubtitle()))
            subtitleText.setVisibility(View.GONE);
        else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(headerItem.getSubtitle());
        }

        return view;
    }

    private View bindRoomView(View view, RoomItem roomItem) {
        TextView timestampText;
        TextView nameText;
        TextView descriptionText;
        TextView membersText;
        CircleImageView avatarImage;
        TextView activeUsersBadgeText;

        if (view == null) {
            view = inflater.inflate(R.layout.chat_room_list_item_room, null);
        }

        ChatRoom chatRoom = roomItem.getRoom();
        Log.d(TAG, "show item @ id: " + chatRoom.getRoomId().toString() + ", name: " + chatRoom.getName());
        // The row's tag holds the room id so the view can be mapped back to its room later.
        view.setTag(chatRoom.getRoomId());

        timestampText = (TextView) view.findViewById(R.id.timestamp_text);
        nameText = (TextView) view.findViewById(R.id.name_text);
        descriptionText = (TextView) view.findViewById(R.id.description_text);
        membersText = (TextView) view.findViewById(R.id.members_text);
        avatarImage = (CircleImageView) view.findViewById(R.id.avatar_image);
        activeUsersBadgeText = (TextView) view.findViewById(R.id.active_users_badge_text);

        // ChatRoom formats and sets these three text views itself.
        chatRoom.bindSchedule(timestampText);
        chatRoom.bindName(nameText);
        chatRoom.bindDescription(descriptionText);

        // bind Avatar
        if (chatRoom.isAlwaysOpen()) {
            // AlwaysOpenならAvatarは固定
            avatarImage.setImageResource(R.drawable.baseline_meeting_room_black_36);
        } else {
            // A room that is not always open shows its owner's avatar image, or the person icon
            // when no image loads.
            String avatarName = chatRoom.getOwner().getAvatarName();
            Log.d(TAG, "avatar name: " + avatarName);
            Bitmap bitmap = loadAvatarBitmap(avatarName);
            if (bitmap != null) {
                avatarImage.setImageBitmap(bitmap);
            } else {
                avatarImage.setImageResource(R.drawable.baseline_person_black_36);
            }
        }

        // Always-open rooms hide the member line; other rooms must set VISIBLE again, since a
        // reused row may have hidden it.
        if (chatRoom.isAlwaysOpen()) {
            membersText.setVisibility(View.GONE);
        } else {
            membersText.setVisibility(View.VISIBLE);
            // The prefix string is followed by the member names joined with commas. For example,
            // the names A and B give the prefix followed by "A, B".
            membersText.setText(getContext().getString(R.string.chat_room_members_prefix) + TextUtils.join(", ", chatRoom.getMemberNames()));
        }

        // The badge shows the number of active users, so three active users display "3"; with
        // none, the badge is hidden.
        if (chatRoom.getActiveUsers().isEmpty()) {
            activeUsersBadgeText.setVisibility(View.GONE);
        } else {
            activeUsersBadgeText.setText(String.valueOf(chatRoom.getActiveUsers().size()));
            activeUsersBadgeText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setListener(ListActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewTypePinned(int pos) {
        // The argument here is a view type, not a list position, so only the header type's ordinal
        // is pinned.
        return pos == ChatRoomListItem.ChatRoomListItemType.Header.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        ChatRoomListItem item = getItem(position);
        // View types are enum ordinals from 0 to values().length - 1, which is the range that
        // getViewTypeCount declares.
        return item.getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ChatRoomListItem.ChatRoomListItemType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRoomListItem item = getItem(position);
        // Both binders are passed null, so every call inflates a fresh row. An item of any other
        // class is logged, and convertView is returned as it was passed in.
        if (item instanceof HeaderItem) {
            convertView = bindHeaderView(null, (HeaderItem)item);
        } else if (item instanceof RoomItem) {
            convertView = bindRoomView(null, (RoomItem)item);
        } else {
            Log.e(TAG, "Invalid List ChatRoomListItem Instance: " + item.getClass().getName());
        }

        return convertView;
    }
}
