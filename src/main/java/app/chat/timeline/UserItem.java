/*
 * Base for entries posted by a user, holding the sender's id, name and avatar. It also keeps a
 * count that starts at 1 and rises by one with each increment call.
 */
package app.chat.timeline;

import android.text.TextUtils;

import java.util.Date;

public abstract class UserItem extends TimelineItem {
    private String userId;
    private String name;
    private String avatar;
    private int count;

    public UserItem(ItemType type, Date date, String userId, String name, String avatar) {
        super(type, date);

        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.count = 1;
    }

    public boolean isStackable() {
        return true;
    }

    public boolean isSameItem(TimelineItem item) {
        if (!(item instanceof UserItem)) {
            return false;
        }

        UserItem userItem = (UserItem) item;

        // Matching is by user id only, and two null ids match. Subclasses call this first and then
        // add their own content checks.
        return TextUtils.equals(getUserId(), userItem.getUserId());
    }

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }

    public String getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }
}
