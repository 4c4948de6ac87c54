/*
 * Timeline entry for a button posted by a user. Two such entries count as the same only when their
 * user ids match and their buttons match by isSameAs.
 */
package app.chat.timeline;

import java.util.Date;

import app.chat.model.ChatEntry;

public class ActionButtonItem extends UserItem {
    private ChatEntry button;

    public ActionButtonItem(Date date, String userId, ChatEntry button, String name, String avatar) {
        super(ItemType.ACTION_BUTTON, date, userId, name, avatar);

        this.button = button;
    }

    /**
     * The type check comes first so that the cast below cannot fail.
     */
    public boolean isSameItem(TimelineItem item) {
        if (!(item instanceof ActionButtonItem)) {
            return false;
        }

        if (!super.isSameItem(item)) {
            return false;
        }

        ActionButtonItem actionButtonItem = (ActionButtonItem)item;

        return getButton().isSameAs(actionButtonItem.getButton());
    }

    public ChatEntry getButton() {
        return button;
    }
}
