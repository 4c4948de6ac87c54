/*
 * System entry announcing that a user left a room, with the name fixed at construction.
 */
package app.chat.timeline;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import jp.co.akademia.missionjapanese.R;

public class RoomLeaveItem extends SystemItem {

    private String userId;
    private String userName;

    public RoomLeaveItem(Date date, String userId, String userName) {
        super(ItemType.SYSTEM_ROOM_LEAVE, date);

        this.userId = userId;
        this.userName = userName;
    }

    public String getDisplayText(Context context) {
        String actualName = this.userName;

        // A null or empty name is passed as an empty string rather than a placeholder, unlike the
        // join entry.
        return context.getString(R.string.chat_room_timeline_system_room_leave, TextUtils.isEmpty(actualName) ? "" : actualName);
    }
}
