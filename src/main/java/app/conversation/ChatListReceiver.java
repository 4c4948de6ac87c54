/*
 * Sends the three list broadcast actions to ChatListCallback; null intents, null actions and
 * unknown actions are ignored without logging.
 */
package app.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mission.ChatMessage;

public final class ChatListReceiver extends BroadcastReceiver {
    private final ChatListCallback callback;

    public ChatListReceiver(final ChatListCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action != null) {
            // Each hash constant is paired with an equals check on one action string, so another
            // string with a colliding hash causes no call.
            final int hashCode = action.hashCode();
            if (hashCode != -1757925979) {
                if (hashCode != -1313824259) {
                    if (hashCode == 905690409) {
                        if (action.equals("chat_broadcast_action_dialog_change_text")) {
                            final ChatMessage chatMessage = (ChatMessage) intent.getParcelableExtra("message");
                            // A change-text broadcast without a message extra is ignored.
                            if (chatMessage == null) return;
                            this.callback.onNewMessage(chatMessage);
                            return;
                        }
                    }
                } else if (action.equals("chat_boardcast_action_should_reload")) {
                    this.callback.onReload();
                }
            } else if (action.equals("chat_broadcast_action_change_prefs")) {
                this.callback.onHintModeChanged();
            }
        }
    }
}
