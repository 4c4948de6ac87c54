/*
 * Maps local broadcast actions to ChatDialogCallback calls: reload, flash-all, a new message taken
 * from the "message" extra, and a prefs change. A null intent is ignored, and a null or unmatched
 * action is logged.
 */
package app.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mission.ChatMessage;

public final class ChatDialogReceiver extends BroadcastReceiver {
    private final ChatDialogCallback callback;

    public ChatDialogReceiver(final ChatDialogCallback chatDialogCallback) {
        super();
        this.callback = chatDialogCallback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "chat_boardcast_action_should_reload": {
                    this.callback.onReload();
                    return;
                }
                case "chat_broadcast_action_dialog_flash_all": {
                    this.callback.onFlashAll();
                    return;
                }
                case "chat_broadcast_action_dialog_change_text": {
                    final ChatMessage chatMessage = (ChatMessage) intent.getParcelableExtra("message");
                    // A change-text broadcast without a message extra is dropped without any log
                    // entry.
                    if (chatMessage == null) return;
                    this.callback.onNewMessage(chatMessage);
                    return;
                }
                case "chat_broadcast_action_change_prefs": {
                    this.callback.onHintModeChanged();
                    return;
                }
                default:
                    break;
            }
        }
        // Reached only for a null action or for one outside the four handled strings, since each
        // handled case returns first.
        Log.d("ChatDialogFragment", "UNKNOWN BROADCAST RECEIVED");
    }
}
