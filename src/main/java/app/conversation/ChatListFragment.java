/*
 * Shows the conversation's messages in a list, seeded from the chat_messages argument and extended
 * as change-text broadcasts arrive. onViewCreated builds a MessageAdapter with the stored hint
 * mode, sends item clicks to ChatActivity selection and registers a ChatListReceiver for three
 * actions. The callbacks then update the adapter. onDestroyView unregisters the receiver and
 * clears the binding.
 */
package app.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.binding.ChatListBinding;
import app.settings.ChatbotSettings;

import com.talnenia.android.japaneseexercise.chat.ChatActivity;

import java.util.ArrayList;

import mission.ChatMessage;

public final class ChatListFragment extends Fragment implements ChatListCallback {
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private ChatListBinding binding;
    /**
     * Stays null if no activity was attached during onViewCreated; the three callbacks check for
     * that before using it.
     */
    private MessageAdapter adapter;

    public ChatListFragment() {
        super();
    }

    private ChatListBinding getBinding() {
        final ChatListBinding binding = this.binding;
        return binding;
    }

    /**
     * position indexes the adapter's items, and the selection goes through ChatActivity in the
     * same way as the dialog overlays.
     */
    private static void onMessageClicked(final ChatListFragment fragment, final AdapterView adapterView, final View view, final int position, final long id) {
        final ChatMessage chatMessage = fragment.adapter.getItem(position);
        final Object activity = fragment.getActivity();
        ChatActivity chatActivity;
        if (activity instanceof ChatActivity) {
            chatActivity = (ChatActivity) activity;
        } else {
            chatActivity = null;
        }
        if (chatActivity != null) {
            chatActivity.selectMessage(chatMessage.getId(), true);
            chatActivity.updateChatView();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        final ArrayList list = new ArrayList();
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            ArrayList parcelableArrayList;
            // A missing list argument becomes an empty list instead of a null.
            if ((parcelableArrayList = arguments.getParcelableArrayList("chat_messages")) == null) {
                parcelableArrayList = new ArrayList();
            }
            list.addAll(parcelableArrayList);
        }
        this.setHasOptionsMenu(true);
        final Context requireContext = this.requireContext();
        final ChatbotSettings chatbotSettings = new ChatbotSettings(requireContext);
        // Without an activity, no adapter or click listener is set and the list stays empty.
        if (this.getActivity() != null) {
            final MessageAdapter adapter = new MessageAdapter(this.getActivity(), list);
            (this.adapter = adapter).setDisplayMode(chatbotSettings.getHintMode());
            this.getBinding().messageList.setAdapter(this.adapter);

            this.getBinding().messageList.setOnItemClickListener((parent, itemView, position, id) -> onMessageClicked(ChatListFragment.this, parent, itemView, position, id));
        }
        this.broadcastManager = LocalBroadcastManager.getInstance(this.requireActivity());
        final ChatListReceiver receiver = new ChatListReceiver(this);
        final IntentFilter intentFilter = new IntentFilter();
        // Unlike the dialog, the list does not register for flash_all, so flashing never clears
        // it.
        intentFilter.addAction("chat_broadcast_action_dialog_change_text");
        intentFilter.addAction("chat_broadcast_action_change_prefs");
        intentFilter.addAction("chat_boardcast_action_should_reload");
        this.broadcastManager.registerReceiver(receiver, intentFilter);
        this.receiver = receiver;
    }

    @Override
    public void onHintModeChanged() {
        final Context requireContext = this.requireContext();
        final ChatbotSettings.HintMode hintMode = new ChatbotSettings(requireContext).getHintMode();
        if (this.adapter != null) {
            this.adapter.setDisplayMode(hintMode);
        }
    }

    @Override
    public void onReload() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.binding = ChatListBinding.inflate(layoutInflater, viewGroup, false);
        final ChatListBinding binding = this.binding;
        View root;
        if (binding != null) {
            root = binding.getRoot();
        } else {
            root = null;
        }
        return root;
    }

    @Override
    public void onDestroy() {
        if (this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The receiver is removed before super.onDestroyView and set to null, so onDestroy does
        // not unregister it a second time.
        if (this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public void onNewMessage(final ChatMessage chatMessage) {
        if (this.adapter != null) {
            this.adapter.add(chatMessage);
            this.adapter.notifyDataSetChanged();
        }
    }
}
