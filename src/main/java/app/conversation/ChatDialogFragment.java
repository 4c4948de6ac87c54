/*
 * Shows the latest chat message as an overlay above a looping video or a header image, and picks
 * the overlay from the message's flags. In partial messages it masks hiragana according to the
 * hint mode. onCreateView inflates the binding and reads hintMode and missionUID from the
 * arguments. onViewCreated hides the overlays, registers a ChatDialogReceiver for four local
 * broadcast actions and creates the MediaPlayer, which is bound to the video surface once that
 * surface exists. The receiver calls the callback methods, which lead to showMessage, hideMessages
 * or a re-render of lastMessage. onDestroyView unregisters the receiver, releases the player and
 * drops the binding, so the show methods need a live view.
 */
package app.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.binding.ChatDialogBinding;
import app.settings.ChatbotSettings;

import com.talnenia.android.japaneseexercise.chat.ChatActivity;

import data.DataResetter;

import jp.co.akademia.missionjapanese.R;

import mission.ChatMessage;

public final class ChatDialogFragment extends Fragment implements ChatDialogCallback {
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private ChatDialogBinding binding;
    /**
     * Starts as PARTIAL, is replaced from the arguments in onCreateView, and is replaced again
     * from ChatbotSettings on each prefs broadcast.
     */
    private ChatbotSettings.HintMode hintMode;
    /**
     * Created in onViewCreated and set to null by releaseVideoPlayer; the VIDEO branch of
     * showMessage dereferences it without a check.
     */
    private MediaPlayer backgroundVideoPlayer;
    /**
     * Passed to DataResetter before an image is loaded; it stays empty unless the arguments supply
     * a value.
     */
    private String missionUid;
    /**
     * Only showPartialMessage sets this, so onReload re-renders the last partial message, not the
     * last message of any kind.
     */
    private ChatMessage lastMessage;
    public ChatDialogFragment() {
        super();
        this.hintMode = ChatbotSettings.HintMode.PARTIAL;
        this.missionUid = "";
    }
    private void showSimpleMessage(final ChatMessage message) {
        this.getBinding().simpleMessageText.setText(message.getText());
        // The hide paths use INVISIBLE, so the overlays keep their layout space.
        this.getBinding().simpleMessage.setVisibility(View.VISIBLE);
        // The listener captures this message, so each new simple message replaces the target of
        // the previous click.
        this.getBinding().simpleMessage.setOnClickListener(view -> onSimpleMessageClicked(this, message, view));
    }
    /**
     * Does nothing unless the host activity is a ChatActivity; otherwise it selects the message by
     * id and refreshes that activity's chat view.
     */
    private static void onSimpleMessageClicked(final ChatDialogFragment fragment, final ChatMessage message, final View view) {
        final Object activity = fragment.getActivity();
        final ChatActivity chatActivity = (activity instanceof ChatActivity) ? ((ChatActivity)activity) : null;
        if (chatActivity != null) {
            chatActivity.selectMessage(message.getId(), true);
            chatActivity.updateChatView();
        }
    }
    
    private void showPartialMessage(final ChatMessage message) {
        final ChatbotSettings.HintMode hintMode = this.hintMode;
        CharSequence string = "";
        switch (hintMode) {
            case ALL: {
                string = message.getText();
                break;
            }
            case PARTIAL: {
                // A non-empty hint text supplied by the message takes precedence over automatic
                // masking.
                string = message.getHintText();
                if (string.length() == 0) {
                    final CharSequence text = message.getText();
                    // the first characters stay readable, the hiragana after them are masked
                    final int prefixLength = Math.min(3, text.length());
                    final String prefix = text.subSequence(0, prefixLength).toString();
                    final String rest = text.subSequence(prefixLength, text.length()).toString();
                    // Only hiragana after the prefix is replaced, one mask character per hiragana
                    // character: a five-character all-hiragana text keeps characters one to three
                    // and shows two masks, kanji and katakana are never masked, and a text of
                    // three characters or fewer is shown whole.
                    string = prefix + rest.replaceAll("[\\p{InHiragana}]", "\u25cf");
                }
                break;
            }
            case OFF: {
                string = "";
                break;
            }
        }
        this.getBinding().partialMessageText.setText(string);
        // The overlay is made visible even in OFF mode, where it shows empty text.
        this.getBinding().partialMessage.setVisibility(View.VISIBLE);
        this.getBinding().partialMessage.setOnClickListener(view -> onPartialMessageClicked(this, message, view));
        // Remembered so that onReload can render it again under a newly chosen hint mode.
        this.lastMessage = message;
    }
    
    /**
     * Behaves like onSimpleMessageClicked, but for the partial overlay.
     */
    private static void onPartialMessageClicked(final ChatDialogFragment fragment, final ChatMessage message, final View view) {
        final Object activity = fragment.getActivity();
        final ChatActivity chatActivity = (activity instanceof ChatActivity) ? ((ChatActivity)activity) : null;
        if (chatActivity != null) {
            chatActivity.selectMessage(message.getId(), true);
            chatActivity.updateChatView();
        }
    }
    
    private void showDelayedMessage(final ChatMessage message) {
        this.getBinding().delayedMessageText.setText(message.getText());
        this.getBinding().delayedMessage.setVisibility(View.VISIBLE);
        if (!message.isPersistent()) {
            // Non-persistent messages are hidden after two seconds on the main thread, through
            // hideDelayedMessage, because the view may be gone by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> hideDelayedMessage(this), 2000L);
        }
        this.getBinding().delayedMessage.setOnClickListener(view -> onDelayedMessageClicked(this, message, view));
    }
    
    /**
     * Behaves like onSimpleMessageClicked, but for the delayed overlay.
     */
    private static void onDelayedMessageClicked(final ChatDialogFragment fragment, final ChatMessage message, final View view) {
        final Object activity = fragment.getActivity();
        final ChatActivity chatActivity = (activity instanceof ChatActivity) ? ((ChatActivity)activity) : null;
        if (chatActivity != null) {
            chatActivity.selectMessage(message.getId(), true);
            chatActivity.updateChatView();
        }
    }
    
    private static void hideDelayedMessage(final ChatDialogFragment fragment) {
        final ChatDialogBinding binding = fragment.getBinding();
        // Needed because the posted hide can run after onDestroyView has cleared the binding.
        if (binding != null) {
            binding.delayedMessage.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Returns null before onCreateView and after onDestroyView; the callers other than
     * hideDelayedMessage do not check.
     */
    private ChatDialogBinding getBinding() {
        final ChatDialogBinding binding = this.binding;
        return binding;
    }
    
    /**
     * Hides only the three text overlays; the video surface, header image and lastMessage stay as
     * they were.
     */
    private void hideMessages() {
        this.getBinding().simpleMessage.setVisibility(View.INVISIBLE);
        this.getBinding().delayedMessage.setVisibility(View.INVISIBLE);
        this.getBinding().partialMessage.setVisibility(View.INVISIBLE);
    }
    
    private void showMessage(final ChatMessage message) {
        // The try block exists for the checked exceptions of setDataSource and prepare; rethrow
        // passes any throwable on unwrapped.
        try {
            // The flags are tested in the order partial, delayed, hidden: a message that is both
            // partial and delayed gets only the partial overlay, and a hidden message with neither
            // flag shows no text.
            if (message.isPartial()) {
                this.showPartialMessage(message);
            }
            else if (message.isDelayed()) {
                this.showDelayedMessage(message);
            }
            else if (!message.isHidden()) {
                this.showSimpleMessage(message);
            }
            // Media is handled only for partial messages; other types, and a null type, leave the
            // video and image views untouched.
            if (message.isPartial()) {
                final ChatMessage.MessageType type = message.getType();
                if (type != null) {
                    switch (type) {
                        case VIDEO: {
                            this.getBinding().videoSurface.setVisibility(View.VISIBLE);
                            this.getBinding().formHeaderImage.setVisibility(View.GONE);
                            // While a video is already playing, the new media path is ignored and
                            // the current loop continues.
                            if (!this.backgroundVideoPlayer.isPlaying()) {
                                this.backgroundVideoPlayer.setDataSource(message.getMediaPath());
                                // prepare is synchronous and blocks this thread until the media is
                                // ready.
                                this.backgroundVideoPlayer.prepare();
                                this.backgroundVideoPlayer.start();
                                break;
                            }
                            break;
                        }
                        case IMAGE: {
                            this.getBinding().videoSurface.setVisibility(View.INVISIBLE);
                            this.getBinding().formHeaderImage.setVisibility(View.VISIBLE);
                            // With a media path the bitmap is loaded through a DataResetter set to
                            // missionUid; without one the bundled table_header drawable is shown.
                            if (message.getMediaPath() != null) {
                                final DataResetter dataResetter = new DataResetter(this.requireActivity());
                                dataResetter.setMissionUid(this.missionUid);
                                final Bitmap bitmap = dataResetter.loadBitmap(message.getMediaPath());
                                this.getBinding().formHeaderImage.setImageBitmap(bitmap);
                                break;
                            }
                            this.getBinding().formHeaderImage.setImageResource(R.drawable.table_header);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The overlays start hidden until the first message broadcast arrives.
        this.hideMessages();
        this.broadcastManager = LocalBroadcastManager.getInstance(this.requireActivity());
        final ChatDialogReceiver receiver = new ChatDialogReceiver(this);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chat_broadcast_action_dialog_change_text");
        intentFilter.addAction("chat_broadcast_action_dialog_flash_all");
        intentFilter.addAction("chat_broadcast_action_change_prefs");
        // This action string must match exactly the string that ChatDialogReceiver switches on, or
        // reloads are never delivered.
        intentFilter.addAction("chat_boardcast_action_should_reload");
        this.broadcastManager.registerReceiver(receiver, intentFilter);
        this.receiver = receiver;
        (this.backgroundVideoPlayer = new MediaPlayer()).setLooping(true);
        final SurfaceHolder holder = this.getBinding().videoSurface.getHolder();
        if (holder != null) {
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
                }
                
                @Override
                public void surfaceCreated(final SurfaceHolder surfaceHolder) {
                    // Attaches the player to the surface each time the surface is created;
                    // surfaceDestroyed leaves the player as it is.
                    ChatDialogFragment.this.backgroundVideoPlayer.setDisplay(surfaceHolder);
                }
                
                @Override
                public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
                }
            });
        }
    }
    
    /**
     * The stored setting overrides the hint mode from the arguments; the visible overlay keeps its
     * old text until a reload or a new message.
     */
    @Override
    public void onHintModeChanged() {
        final Context requireContext = this.requireContext();
        this.hintMode = new ChatbotSettings(requireContext).getHintMode();
    }
    
    /**
     * Re-renders the last partial message under the current hint mode; does nothing if no partial
     * message has been shown yet.
     */
    @Override
    public void onReload() {
        final ChatMessage lastMessage = this.lastMessage;
        if (lastMessage != null) {
            this.showPartialMessage(lastMessage);
        }
    }
    
    /**
     * Clears the overlays but keeps lastMessage, so a later reload shows the partial overlay
     * again.
     */
    @Override
    public void onFlashAll() {
        this.hideMessages();
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.binding = ChatDialogBinding.inflate(layoutInflater, viewGroup, false);
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            // getInt returns 0 when hintMode is absent, so in that case fromValue(0) decides the
            // mode.
            this.hintMode = ChatbotSettings.HintMode.Companion.fromValue(arguments.getInt("hintMode"));
            // String.valueOf turns a missing missionUID into the text "null", not into a null
            // reference.
            this.missionUid = String.valueOf(arguments.getString("missionUID"));
        }
        final ChatDialogBinding binding = this.binding;
        View root;
        if (binding != null) {
            root = binding.getRoot();
        }
        else {
            root = null;
        }
        return root;
    }
    
    @Override
    public void onNewMessage(final ChatMessage chatMessage) {
        this.showMessage(chatMessage);
    }
    
    /**
     * receiver is non-null only after onViewCreated has run, so broadcastManager is always set
     * when it is used here.
     */
    @Override
    public void onDestroy() {
        if (this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
        }
        this.releaseVideoPlayer();
        super.onDestroy();
    }

    /**
     * Setting the field to null makes a second call, from onDestroyView and then onDestroy, do
     * nothing.
     */
    private void releaseVideoPlayer() {
        if (this.backgroundVideoPlayer != null) {
            if (this.backgroundVideoPlayer.isPlaying()) {
                this.backgroundVideoPlayer.stop();
            }
            this.backgroundVideoPlayer.release();
            this.backgroundVideoPlayer = null;
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        this.releaseVideoPlayer();
        // From here on getBinding returns null, which hideDelayedMessage checks for.
        this.binding = null;
    }

    // lets the media player's checked exceptions pass through unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed while
        // the caller still receives the original exception type.
        throw (T) thrown;
    }
}
