/*
 * Events a chat dialog reacts to: flash-all, hint mode change, new message and reload.
 */
package app.conversation;

import mission.ChatMessage;

public interface ChatDialogCallback {
    void onFlashAll();

    void onHintModeChanged();

    void onNewMessage(ChatMessage message);

    void onReload();
}
