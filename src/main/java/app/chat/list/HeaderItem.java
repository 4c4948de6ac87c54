/*
 * A section header row of the room list, tagged Header so its view type follows, holding a title.
 */
package app.chat.list;

/** A section header of the room list. */
public class HeaderItem extends ChatRoomListItem {

    private String title;
    private String subtitle;

    public HeaderItem(String title) {
        type = ChatRoomListItemType.Header;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * subtitle is private and never assigned in this class, so this returns null.
     */
    public String getSubtitle() {
        return subtitle;
    }
}
