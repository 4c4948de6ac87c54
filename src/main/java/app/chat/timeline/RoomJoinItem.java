/*
 * System entry announcing that a user joined a room. The display name is filled in later through
 * setUserName, and a no-name string is shown until then.
 */
package app.chat.timeline;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import jp.co.akademia.missionjapanese.R;

public class RoomJoinItem extends SystemItem {

    private String userId;
    private String userName;

    public RoomJoinItem(Date date, String userId) {
        super(ItemType.SYSTEM_ROOM_JOIN, date);

        this.userId = userId;
    }

    public String getDisplayText(Context context) {
        String actualName = this.userName;

        // TextUtils.isEmpty treats null and empty alike, so either one uses the no-name fallback.
        return context.getString(R.string.chat_room_timeline_system_room_join, TextUtils.isEmpty(actualName) ? context.getString(R.string.no_name) : actualName);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
