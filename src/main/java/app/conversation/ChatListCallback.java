/*
 * Events the message list reacts to: hint mode change, reload and new message.
 */
package app.conversation;

import mission.ChatMessage;

public interface ChatListCallback {
    void onHintModeChanged();

    void onReload();

    void onNewMessage(ChatMessage message);
}
