package app.chat.list;

import app.model.room.ChatRoom;

/** A room row of the room list. */
public class RoomItem extends ChatRoomListItem {

    private ChatRoom room;

    public RoomItem(ChatRoom room) {
        type = ChatRoomListItemType.Room;
        this.room = room;
    }

    public ChatRoom getRoom() {
        return room;
    }
}
