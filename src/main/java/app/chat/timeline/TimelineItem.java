/*
 * Base type for every chat timeline entry, holding its kind and timestamp. fromJson builds user
 * entries from a JSON payload, and TimeComparator orders entries by time. isSameItem and
 * isStackable default to no match and no stacking, for subclasses to override.
 */
package app.chat.timeline;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimelineItem {
    private ItemType type;
    private Date date;

    public static TimelineItem fromJson(String userId, Date date, JSONObject json) throws JSONException {

        // A payload with both message and image becomes a text entry. Name and avatar are optional
        // and default to null.
        if (json.has("message")) {
            String name = json.has("name") ? json.getString("name") : null;
            String avatar = json.has("avatar") ? json.getString("avatar") : null;

            return new TextMessageItem(date, userId, json.getString("message"), name, avatar);
        }
        else if (json.has("image")) {
            String name = json.has("name") ? json.getString("name") : null;
            String avatar = json.has("avatar") ? json.getString("avatar") : null;

            return new ImageItem(date, userId, json.getString("image"), name, avatar);
        }
        else {
            // Payloads with neither key raise IllegalArgumentException, not JSONException, so
            // callers that catch only JSONException will not catch it.
            throw new IllegalArgumentException("unsupported : " + json.toString());
        }
    }

    public TimelineItem(ItemType type, Date date) {
        this.type = type;
        this.date = date;
    }

    public boolean isStackable() {
        return false;
    }

    public Date getDate() {
        return date;
    }

    public ItemType getType() {
        return type;
    }

    public boolean isSameItem(TimelineItem item) {
        return false;
    }

    public enum ItemType {
        MESSAGE("MESSAGE"),
        IMAGE("IMAGE"),
        ACTION_BUTTON("ACTION_BUTTON"),
        SYSTEM_ROOM_JOIN("SYSTEM_ROOM_JOIN"),
        SYSTEM_ROOM_LEAVE("SYSTEM_ROOM_LEAVE"),
        SYSTEM_ROOM_EXPIRATION("SYSTEM_ROOM_EXPIRATION"),
        SYSTEM_WELCOME_MESSAGE("SYSTEM_WELCOME_MESSAGE"),
        ;

        private final String value;

        ItemType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class TimeComparator implements Comparator<TimelineItem> {
        public int compare(TimelineItem obj1, TimelineItem obj2) {
            // If either date is null the pair compares as equal, so a stable sort keeps those
            // items in their current order.
            if (obj1.getDate() != null && obj2.getDate() != null) {
                long time1 = obj1.getDate().getTime();
                long time2 = obj2.getDate().getTime();

                // Explicit comparison avoids casting a long difference down to int, which could
                // overflow.
                return time1 < time2 ? -1 : (time1 > time2 ? 1 : 0);
            }

            return 0;
        }
    }
}
