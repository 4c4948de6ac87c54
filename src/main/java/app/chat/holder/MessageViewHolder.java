/*
 * Binds a user's chat message row and its optional machine translation. bindItem fills in the
 * sender's name and avatar, preferring the member's data over the item's. bindMessage registers
 * this holder as the message's reaction listener. It then shows the latest translation result or,
 * when there is none, may start an automatic one toward preferredFrom. Progress arrives through
 * onStart, onSuccess and onError, and each queues a main-thread refresh of the button and spinner.
 * The item's reacted flag stores whether the details panel is open, and bindMessage reads the
 * public language and id fields, so they must be set before it runs.
 */
package app.chat.holder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.timeline.TextMessageItem;
import app.chat.timeline.UserItem;
import app.core.AppUtils;
import member.Member;
import app.translate.Language;
import app.translate.TranslationResult;

import com.talnenia.android.japaneseexercise.live.widget.AvatarView;
import com.talnenia.android.japaneseexercise.translation.widget.TranslationCertaintyMessageView;
import com.talnenia.android.japaneseexercise.translation.widget.TranslationRequestView;

import jp.co.akademia.missionjapanese.R;

public class MessageViewHolder extends ChatItemViewHolder implements TextMessageItem.ReactionListener{
    private static String TAG = "f";
    /**
     * When false, updateProgress hides the translate button whatever the loading state.
     */
    public boolean translateEnabled =false;
    /**
     * Target language preset in the request view. When it is non-null, it also replaces the target
     * shown for an existing result.
     */
    public Language defaultTo =null;
    /**
     * Language passed to the automatic translation on bind. Null turns automatic translation off.
     */
    public Language preferredFrom =null;

    final AvatarView avatar;
    final TextView nameText;


    final TextView translatedText;
    final ImageView googleLogo;

    final View divider;

    final ImageButton translateButton;
    final ProgressBar progressBar;

    final LinearLayout translationDetails;
    final TranslationRequestView requestView;
    final TranslationCertaintyMessageView certaintyMessage;


    /**
     * Both ids are passed unchanged to loadReactions and loadReactionsWithDefault.
     */
    public int roomId;
    public int messageId;

    /**
     * Optional listener. Null is allowed, and each notification checks for it.
     */
    private TranslationListener translationListener;

    /**
     * onResult fires after a translation succeeds. onLanguageChanged fires when the target
     * language is changed in the request view.
     */
    public interface TranslationListener{
        void onResult(TranslationResult translated);
        void onLanguageChanged(Language language);
    }

    public MessageViewHolder(View itemView) {
        super(itemView);

        avatar=itemView.findViewById(R.id.avatar_view);
        avatar.setVideoEnable(false);

        nameText = itemView.findViewById(R.id.name_text);
        translatedText = itemView.findViewById(R.id.translated_text);
        googleLogo = itemView.findViewById(R.id.google_translate_logo);
        divider = itemView.findViewById(R.id.translated_divider);

        translateButton = itemView.findViewById(R.id.translate_button);
        // Hidden until updateProgress decides its visibility from translateEnabled and the item's
        // loading state.
        translateButton.setVisibility(View.GONE);
        AppUtils.tintButton(getBalloonContext(),R.color.translate_button_default, translateButton);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });


        progressBar = itemView.findViewById(R.id.translating_progress);
        progressBar.setVisibility(View.GONE);



        translationDetails = itemView.findViewById(R.id.translation_details);
        // Starts collapsed. The null check inside hideDetails copes with no message being bound
        // yet.
        hideDetails();

        requestView = itemView.findViewById(R.id.translation_request);
        requestView.setListener(new TranslationRequestView.Listener() {
            @Override
            public void onTranslate() {
                Log.d(TAG,"on translate!");
                // Translates with whatever source and target languages the request view currently
                // shows.
                requestTranslation();
            }

            @Override
            public void onFromChanged(Language language) {
                Log.d(TAG, "translate from changed:" + language.getCode());
                onTranslateFromSelected(language);
            }
            @Override
            public void onToChanged(Language language) {
                Log.d(TAG,"translate to changed:" + language.getCode());
                // Target-language changes are forwarded to the translationListener's
                // onLanguageChanged.
                notifyTranslateFrom(language);

            }
        });
        certaintyMessage = itemView.findViewById(R.id.translation_certainty_message);
        // Display only: taps are disabled and its details start hidden.
        certaintyMessage.setClickable(false);
        certaintyMessage.hideDetails();

    }


    /**
     * Collapses the panel and clears the item's reacted flag, which is what keeps the panel state
     * across rebinds.
     */
    private void hideDetails(){
        translationDetails.setVisibility(View.GONE);
        TextMessageItem message = getMessage();
        if(message == null)return;
        message.setReacted(false);
    }
    /**
     * There are three outcomes. Translation disabled hides both the button and the spinner.
     * Enabled and loading shows the spinner only. Enabled and idle shows the button only.
     */
    private void updateProgress(TextMessageItem message){
        if(!translateEnabled){
            translateButton.setVisibility(View.GONE);
        }else{
            if(message.isLoading()){
                translateButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            translateButton.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void requestTranslation(){
        TextMessageItem message = getMessage();
        if(message == null)return;
        Language from = requestView.getTranslateFrom();
        Language to = requestView.getTranslateTo();

        // The argument order is target language, then source language.
        message.loadReactions(getBalloonContext(), roomId, messageId, to, from);

    }

    private void onTranslateFromSelected(Language language){

    }
    private void notifyTranslateFrom(Language language){
        if(translationListener==null)return;
        translationListener.onLanguageChanged(language);
    }
    private void showDetails(){
        translationDetails.setVisibility(View.VISIBLE);
        TextMessageItem message = getMessage();
        if(message==null)return;
        message.setReacted(true);
    }

    /**
     * Opens when there is no item or the item is not yet reacted, and otherwise closes, so the
     * first tap expands the panel.
     */
    private void toggleDetails(){
        TextMessageItem message = getMessage();
        if(message==null || !message.isReacted()){
            showDetails();
        }else{
            hideDetails();
        }
    }
    private void onButtonClick(){
        toggleDetails();
    }

    /**
     * With no result the button becomes visible in the default tint. Otherwise the button is
     * tinted with the result's concordance color.
     */
    private void updateTranslateButton(TranslationResult result){
        if(result == null){
            translateButton.setVisibility(View.VISIBLE);
            AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);
        }else{
            AppUtils.tintButton(getBalloonContext(),result.getConcordanceColor(), translateButton);
        }
    }

    /**
     * Posting to the main looper runs the view change on the UI thread, whichever thread reports
     * progress, and only after the current bind has returned. The message captured here is the one
     * checked, even if the holder is rebound in the meantime.
     */
    private void scheduleProgressUpdate(){
        TextMessageItem message = getMessage();
        if(message == null)return;

        Looper mainLooper = Looper.getMainLooper();
        Handler handler= new Handler(mainLooper);
        handler.post(()->updateProgress(message));


    }
    /**
     * Re-applies the panel state from the item, so a recycled holder does not keep the previous
     * message's panel open.
     */
    private void refreshState(){
        scheduleProgressUpdate();
        TextMessageItem item = getMessage();
        if(item != null && item.isReacted()){
            showDetails();
        }else{
            hideDetails();
        }
    }

    @Override
    public void bindItem(UserItem item, Member member) {
        super.bindItem(item, member);
        // The name falls back from the member's name, to the item's name, to the no_name string.
        // For example, a member with an empty name and an item named "A" shows "A".
        String name = item.getName();
        if (member != null) {
            if (!TextUtils.isEmpty(member.getName())) {
                name = member.getName();
            }
            avatar.set(member);
        } else {
            avatar.set(item.getAvatar());
        }

        if (TextUtils.isEmpty(name)) {
            name = getBalloonContext().getString(R.string.no_name);
        }
        nameText.setText(name);
    }
    @Override
    void bindMessage(TextMessageItem item){
        super.bindMessage(item);

        item.setListener(this);
        TranslationResult result = item.getLatestResult();
        // No translation yet: hide the result views and offer a simple request from auto-detect to
        // defaultTo.
        if(result == null){
            translatedText.setVisibility(View.GONE);
            googleLogo.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            requestView.setTranslateFrom(Language.AUTO);
            requestView.setTranslateTo(defaultTo);
            requestView.setMode(TranslationRequestView.Mode.SIMPLE);
            certaintyMessage.setVisibility(View.GONE);

            // Requests automatically only while the pending flag is unset. The flag is set just
            // below even when preferredFrom is null, so later binds of this item never
            // auto-request.
            if(!item.isPendingFetch() && preferredFrom != null){
                Log.d(TAG, "auto translation: \"" + item.getText() + "\" => <" + preferredFrom.getCode() + ">");
                item.loadReactionsWithDefault(getBalloonContext(), roomId, messageId, preferredFrom);
            }

            item.setPendingFetch(true);
        }else{
            translatedText.setText(result.getText().trim());
            translatedText.setVisibility(View.VISIBLE);
            googleLogo.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);


            requestView.setTranslateFrom(result.getFrom());
            // An explicit defaultTo takes precedence over the result's own target language.
            if(defaultTo == null) {
                requestView.setTranslateTo(result.getTo());
            }else{
                requestView.setTranslateTo(defaultTo);
            }
            requestView.setMode(TranslationRequestView.Mode.NORMAL);
            requestView.setTranslateFromDetected(result.getDetectedFrom());
            certaintyMessage.setVisibility(View.VISIBLE);
            certaintyMessage.setScore(result.getConcordanceRate());
        }


        // Runs after the views above are filled, so the panel state and queued progress refer to
        // this item.
        refreshState();

        // The posted progress update from refreshState runs after this call, so it has the final
        // say on the button's visibility.
        updateTranslateButton(result);
    }

    @Override
    public void onStart() {
        // A new translation load collapses the details panel and shows the spinner on the next
        // main-thread pass.
        scheduleProgressUpdate();

        hideDetails();
    }
    @Override
    public void onSuccess(TranslationResult result) {
        // The progress refresh is queued before the listener receives the new result.
        scheduleProgressUpdate();

        if(translationListener != null){
            translationListener.onResult(result);
        }
    }
    @Override
    public void onError(String message) {
        // On error only the button and spinner are refreshed; the error message is not shown.
        scheduleProgressUpdate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setTranslationListener(TranslationListener listener) {
        translationListener = listener;
    }

}
