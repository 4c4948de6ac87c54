/*
 * Base for entries not posted by a user, each building its own display text from a Context.
 */
package app.chat.timeline;

import android.content.Context;

import java.util.Date;

public abstract class SystemItem extends TimelineItem {
    public SystemItem(ItemType type, Date date) {
        super(type, date);
    }

    public abstract String getDisplayText(Context context);
}
