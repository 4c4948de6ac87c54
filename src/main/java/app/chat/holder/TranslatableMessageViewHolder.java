/*
 * Shows a welcome message balloon with an optional translation panel. setItem passes a
 * WelcomeMessageItem to bindTranslatable, which registers this holder as the item's listener. It
 * fills the translated text and the language pickers from any stored TranslationResult, then syncs
 * the panel and the button tint. The item's loading flag decides whether the details panel is
 * open: showDetails and hideDetails write it, while toggleDetails and refreshDetails read it.
 * Clicks reach private methods through static handlers. requestTranslation asks the item to load,
 * and its onSuccess and onError callbacks refresh the button on the main thread and forward
 * results to an optional TranslationListener.
 */
package app.chat.holder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.translation.widget.TranslationCertaintyMessageView;
import com.talnenia.android.japaneseexercise.translation.widget.TranslationRequestView;

import app.chat.timeline.TimelineItem;
import app.chat.timeline.WelcomeMessageItem;
import app.core.AppUtils;
import app.translate.Language;
import app.translate.TranslationResult;

import jp.co.akademia.missionjapanese.R;

public class TranslatableMessageViewHolder extends BalloonViewHolder implements WelcomeMessageItem.WelcomeListener {
    private static String tag = "j";
    public final TextView messageText;
    /**
     * This class only reads the two language ids, passing them to loadReactions unchanged.
     */
    public int sourceLanguageId;
    final TextView translatedText;
    final LinearLayout translationDetails;
    final TranslationRequestView translationRequest;
    final TranslationCertaintyMessageView translationCertaintyMessage;
    final ImageView googleTranslateLogo;
    final View translatedDivider;
    final ImageButton translateButton;
    final ProgressBar translatingProgress;
    /**
     * A non-null preferredTarget replaces the result's target language; with no result it is
     * passed to the picker even when null.
     */
    public Language preferredSource, preferredTarget;
    public int targetLanguageId;
    /**
     * When false, updateTranslateButton keeps both the button and the progress bar hidden.
     */
    public boolean translatable;
    private TranslationListener listener;

    public TranslatableMessageViewHolder(View view) {
        super(view);

        messageText = (TextView) view.findViewById(R.id.message_text);
        balloon.setMainContentId(R.id.message_text);

        translatedText = (TextView) view.findViewById(R.id.translated_text);
        googleTranslateLogo = (ImageView) view.findViewById(R.id.google_translate_logo);
        translatedDivider = view.findViewById(R.id.translated_divider);

        translateButton = (ImageButton) view.findViewById(R.id.translate_button);
        // The button and spinner start hidden until updateTranslateButton runs for a bound item.
        translateButton.setVisibility(View.GONE);
        AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTranslateButtonClick(TranslatableMessageViewHolder.this);
            }
        });
        translatingProgress = (ProgressBar) view.findViewById(R.id.translating_progress);
        translatingProgress.setVisibility(View.GONE);

        translationDetails = (LinearLayout) view.findViewById(R.id.translation_details);
        // If no WelcomeMessageItem is bound yet, hideDetails only hides the panel and returns
        // before touching any item.
        hideDetails();

        translationRequest = (TranslationRequestView) view.findViewById(R.id.translation_request);

        translationRequest.setListener(new TranslationRequestView.Listener() {
            @Override
            public void onTranslate() {
                Log.d(getTag(), "on translate!");
                handleTranslateRequest(TranslatableMessageViewHolder.this);
            }

            @Override
            public void onFromChanged(Language language) {
                Log.d(getTag(), "translate from changed:" + language.getCode());
                handleTranslateFromChanged(TranslatableMessageViewHolder.this, language);
            }

            @Override
            public void onToChanged(Language language) {
                Log.d(getTag(), "translate to changed:" + language.getCode());
                handleTranslateToChanged(TranslatableMessageViewHolder.this, language);
            }
        });
        translationCertaintyMessage = (TranslationCertaintyMessageView) view.findViewById(R.id.translation_certainty_message);
        translationCertaintyMessage.setClickable(false);
        // The certainty message cannot be clicked and starts collapsed.
        translationCertaintyMessage.hideDetails();
    }

    /**
     * The anonymous listeners call these static helpers, which forward to the holder's private
     * methods.
     */
    static void handleTranslateRequest(TranslatableMessageViewHolder holder) {
        holder.requestTranslation();
    }

    static void handleTranslateFromChanged(TranslatableMessageViewHolder holder, Language language) {
        holder.onTranslateFromChanged(language);
    }

    static void handleTranslateToChanged(TranslatableMessageViewHolder holder, Language language) {
        holder.notifyTranslateChanged(language);
    }

    static void handleTranslateButtonClick(TranslatableMessageViewHolder holder) {
        holder.onTranslationToggle();
    }

    static String getTag() {
        return tag;
    }

    /**
     * Hiding clears the item's loading flag, so the open or closed state is stored on the item and
     * restored by refreshDetails on rebind.
     */
    private void hideDetails() {
        translationDetails.setVisibility(View.GONE);
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg == null) {
            return;
        }
        msg.setLoading(false);
    }

    /**
     * Three outcomes: not translatable hides the button and spinner without reading msg; pending
     * shows only the spinner; otherwise only the button shows.
     */
    private void updateTranslateButton(WelcomeMessageItem msg) {
        if (!translatable) {
            translateButton.setVisibility(View.GONE);
        } else {
            if (msg.isPending()) {
                translateButton.setVisibility(View.GONE);
                translatingProgress.setVisibility(View.VISIBLE);
                return;
            } else {
                translateButton.setVisibility(View.VISIBLE);
            }
        }
        translatingProgress.setVisibility(View.GONE);
    }

    private void requestTranslation() {
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg == null) {
            return;
        }
        // The languages come from the request view's current picks and are passed to loadReactions
        // as target first, then source.
        Language from = translationRequest.getTranslateFrom();
        Language to = translationRequest.getTranslateTo();
        msg.loadReactions(getBalloonContext(), sourceLanguageId, targetLanguageId, to, from);
    }

    private void onTranslateFromChanged(Language target) {

    }

    /**
     * When no listener is set, the language change is dropped.
     */
    private void notifyTranslateChanged(Language target) {
        if (listener == null) {
            return;
        }
        listener.onLanguageChanged(target);
    }

    private void showDetails() {
        translationDetails.setVisibility(View.VISIBLE);
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg == null) {
            return;
        }
        msg.setLoading(true);
    }

    /**
     * Opens the panel only when an item is bound and not loading; every other case, including no
     * item, closes it.
     */
    private void toggleDetails() {
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg != null && !msg.isLoading()) {
            showDetails();
        } else {
            hideDetails();
        }
    }

    private void onTranslationToggle() {
        toggleDetails();
    }

    /**
     * A null result makes the button visible with the default tint, while a result only changes
     * the tint to its concordance colour. refreshTranslateState posts its update, so the posted
     * updateTranslateButton runs later and can hide the button again, for example when
     * translatable is false.
     */
    private void updateButtonColor(TranslationResult result) {
        if (result == null) {
            translateButton.setVisibility(View.VISIBLE);
            AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);
        } else {
            AppUtils.tintButton(getBalloonContext(), result.getConcordanceColor(), translateButton);
        }
    }

    // The button state is applied on the main thread
    private void refreshTranslateState() {
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg == null) {
            return;
        }
        // The lambda keeps the item captured here, so if the holder is rebound before it runs, the
        // button reflects the earlier item.
        new Handler(Looper.getMainLooper()).post(() -> {
            updateTranslateButton(msg);
        });
    }

    /**
     * Reapplies the panel from the stored loading flag; calling showDetails again just sets the
     * flag to true once more.
     */
    private void refreshDetails() {
        refreshTranslateState();
        WelcomeMessageItem msg = getTranslatableItem();
        if (msg != null && msg.isLoading()) {
            showDetails();
        } else {
            hideDetails();
        }
    }

    @Override
    public void setItem(TimelineItem item) {
        super.setItem(item);
        // Items of other kinds are stored by the base holder, but the text, translation views and
        // panel are left as they were.
        if (!(item instanceof WelcomeMessageItem)) {
            return;
        }
        WelcomeMessageItem msg = (WelcomeMessageItem) item;
        bindTranslatable(msg);
    }

    @Override
    public void onStart() {
        // Reset on start: the button state is refreshed, and the panel is closed with the item's
        // loading flag cleared.
        refreshTranslateState();
        hideDetails();
    }

    WelcomeMessageItem getTranslatableItem() {
        return item instanceof WelcomeMessageItem ? (WelcomeMessageItem) item : null;
    }

    @Override
    public void onSuccess(TranslationResult result) {
        // Only the button state and listener are updated here; the translated text appears on the
        // next bindTranslatable.
        refreshTranslateState();
        if (listener != null) {
            listener.onTranslated(result);
        }
    }

    @Override
    public void onError(String result) {
        refreshTranslateState();
    }

    public void setListener(TranslationListener listener) {
        this.listener = listener;
    }

    void bindTranslatable(WelcomeMessageItem item) {
        this.messageText.setText(item.getDisplayText(getBalloonContext()));

        item.setListener(this);
        TranslationResult result = item.getResult();

        // With a result, the source picker shows the result's source and the target is
        // preferredTarget, or the result's target when preferredTarget is null. The request view
        // switches to normal mode with the detected source and concordance score. With no result,
        // the translation views are hidden, the source is set to AUTO, the request view is simple
        // and the item is marked fetched.
        if (result != null) {
            translatedText.setText(result.getText().trim());
            translatedText.setVisibility(View.VISIBLE);
            googleTranslateLogo.setVisibility(View.VISIBLE);
            translatedDivider.setVisibility(View.VISIBLE);

            translationRequest.setTranslateFrom(result.getFrom());

            if (preferredTarget == null) {
                translationRequest.setTranslateTo(result.getTo());
            } else {
                translationRequest.setTranslateTo(preferredTarget);
            }
            translationRequest.setMode(TranslationRequestView.Mode.NORMAL);
            translationRequest.setTranslateFromDetected(result.getDetectedFrom());

            translationCertaintyMessage.setVisibility(View.VISIBLE);
            translationCertaintyMessage.setScore(result.getConcordanceRate());
        } else {
            translatedText.setVisibility(View.GONE);
            googleTranslateLogo.setVisibility(View.GONE);
            translatedDivider.setVisibility(View.GONE);

            translationRequest.setTranslateFrom(Language.AUTO);
            translationRequest.setTranslateTo(preferredTarget);
            translationRequest.setMode(TranslationRequestView.Mode.SIMPLE);

            translationCertaintyMessage.setVisibility(View.GONE);
            item.setFetched(true);
        }
        // refreshDetails runs before updateButtonColor, so the tint is applied after the panel
        // state.
        refreshDetails();
        updateButtonColor(result);
    }

    public interface TranslationListener {
        void onTranslated(TranslationResult result);
        void onLanguageChanged(Language lang);
    }
}
