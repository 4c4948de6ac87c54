/*
 * System entry that tells how long remains before a room expires. The time is measured once when
 * the entry is built, and it is shown as a localized sentence in hours, minutes or seconds.
 */
package app.chat.timeline;

import android.content.Context;

import java.util.Date;

import jp.co.akademia.missionjapanese.R;

public class RoomExpirationItem extends SystemItem {

    private long remainingMillis;

    public RoomExpirationItem(Date date, Date expiresAt) {
        super(ItemType.SYSTEM_ROOM_EXPIRATION, date);

        // The remaining time is fixed here against the device clock and is not refreshed when the
        // text is shown later. It is negative if expiresAt has already passed.
        Date currentDate = new Date();
        remainingMillis = expiresAt.getTime() - currentDate.getTime();
    }

    public String getDisplayText(Context context) {
        int seconds = (int) (remainingMillis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        String formatted;

        // For 3,700,000 ms, seconds is 3700, minutes 61 and hours 1, so the hours text shows 1.
        // For 90,000 ms, minutes is 1 and the minutes text shows 2.
        if (hours >= 1) {
            formatted = context.getResources().getString(R.string.chat_room_timeline_system_room_expiration_n_hours, hours);
        }
        else if (minutes >= 1) {
            formatted = context.getResources().getString(R.string.chat_room_timeline_system_room_expiration_n_minutes, minutes + 1);
        }
        else if (seconds >= 30) {
            formatted = context.getResources().getString(R.string.chat_room_timeline_system_room_expiration_n_seconds, seconds + 1);
        }
        else {
            formatted = context.getResources().getString(R.string.chat_room_timeline_system_room_expiration_several_seconds);
        }

        return context.getString(R.string.chat_room_timeline_system_room_expiration, formatted);
    }
}
