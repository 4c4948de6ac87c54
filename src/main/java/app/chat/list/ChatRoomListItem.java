package app.chat.list;

/**
 * A row of the room list; subclasses set type in their constructors, and its ordinal is the row's
 * view type.
 */
public class ChatRoomListItem {

    protected ChatRoomListItemType type;

    public enum ChatRoomListItemType {
        Header, Room
    }

    public ChatRoomListItemType getType() {
        return type;
    }
}
