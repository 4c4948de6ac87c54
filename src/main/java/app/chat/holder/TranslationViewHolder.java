/*
 * Shows a chat message with all its translations. bindMessage builds one tab per result in the
 * item's reaction map, and selecting a tab writes that result's text and certainty details. The
 * translate button toggles the details panel, and it is hidden when the item has no results. The
 * item's reacted flag records whether the panel is open, so a rebound or recycled holder shows it
 * as the item last had it.
 */
package app.chat.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.chat.timeline.TextMessageItem;
import app.chat.timeline.UserItem;
import app.core.AppUtils;
import member.Member;
import app.translate.Language;
import app.translate.TranslationResult;

import com.talnenia.android.japaneseexercise.translation.widget.TranslationCertaintyMessageView;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import jp.co.akademia.missionjapanese.R;

public class TranslationViewHolder extends ChatItemViewHolder {
    final TranslationCertaintyMessageView certaintyMessage;

    final ImageButton translateButton;
    final TabLayout languageTabs;
    final TextView translatedText;
    final LinearLayout details;

    public TranslationViewHolder(View itemView) {
        super(itemView);


        translateButton = itemView.findViewById(R.id.translate_button);
        translateButton.setVisibility(View.GONE);
        AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);
        AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetails();
            }
        });

        details = itemView.findViewById(R.id.translation_details);
        hideDetails();

        languageTabs = itemView.findViewById(R.id.translated_lang_tab_layout);
        // The listener reads translatedText only when a tab event fires, which happens after the
        // constructor has assigned that field.
        languageTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tag is a TranslationResult, set in bindMessage.
                TranslationResult result = (TranslationResult) tab.getTag();
                translatedText.setText(result.getText());
                updateCertaintyMessage();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Nothing to do
            }

        });

        translatedText = itemView.findViewById(R.id.translated_text);
        certaintyMessage=itemView.findViewById(R.id.translation_certainty_message);
        certaintyMessage.showDetails();

    }

    private TranslationResult pickBestResult(Map<Language, TranslationResult> results){
        TranslationResult bestResult=null;
        for(TranslationResult result : results.values()){
            if(bestResult == null || bestResult.getConcordanceRate() > result.getConcordanceRate()){
                bestResult=result;
            }
        }
        return bestResult;
    }

    private void hideDetails(){
        details.setVisibility(View.GONE);
        TextMessageItem messageItem = getMessage();
        if(messageItem == null)return;
        messageItem.setReacted(false);
    }

    private void showDetails(){
        details.setVisibility(View.VISIBLE);
        TextMessageItem messageItem = getMessage();
        if(messageItem == null)return;
        messageItem.setReacted(true);
    }

    /**
     * Inverts the current state: a null or already-reacted item collapses, and any other item
     * expands, so a tap on the button toggles the panel.
     */
    private void refreshDetailsVisibility(){
        TextMessageItem item = getMessage();
        if(item == null || item.isReacted()){
            hideDetails();
        }else{
            showDetails();
        }
    }

    private void toggleDetails(){
        refreshDetailsVisibility();
    }

    private void updateTranslateButton(TranslationResult result){
        if(result == null){
            translateButton.setVisibility(View.VISIBLE);
            AppUtils.tintButton(getBalloonContext(), R.color.translate_button_default, translateButton);
        }else{
            AppUtils.tintButton(getBalloonContext(), result.getConcordanceColor(), translateButton);
        }
    }

    /**
     * Reads the result stored on the selected tab. A tab without one hides the certainty message.
     */
    private void updateCertaintyMessage(){
        int index = languageTabs.getSelectedTabPosition();
        TabLayout.Tab tab = languageTabs.getTabAt(index);
        TranslationResult result = (TranslationResult) tab.getTag();

        if(result == null){
            certaintyMessage.setVisibility(View.GONE);
            return;
        }

        certaintyMessage.setScore(result.getConcordanceRate());
        certaintyMessage.setReversedTranslatedText(result.getReversed());
        certaintyMessage.setVisibility(View.VISIBLE);
    }
    @Override
    public void bindItem(UserItem item, Member member){
        super.bindItem(item, member);
    }
    @Override
    void bindMessage(TextMessageItem item){
        super.bindMessage(item);

        // Results are keyed by Language, so there is one tab per language.
        Map<Language, TranslationResult> results = item.getReactions();
        if(results.isEmpty()){
            translateButton.setVisibility(View.GONE);
        }else{
            translateButton.setVisibility(View.VISIBLE);

            TranslationResult bestResult = pickBestResult(results);
            updateTranslateButton(bestResult);

            // Rebuilt on each bind so tabs from a previously bound item never remain.
            languageTabs.removeAllTabs();
            for (TranslationResult result : results.values()) {
                // Adding a tab to an empty TabLayout selects it, which fires onTabSelected and
                // fills translatedText.
                TabLayout.Tab tab = languageTabs.newTab();
                tab.setTag(result);
                tab.setText(result.getTo().getDisplayName(getBalloonContext()));

                int concordanceColor = result.getConcordanceColor();
                // A positive value is used as a colour resource id for the badge; zero or less
                // leaves the tab without a badge.
                if (concordanceColor > 0) {
                    com.google.android.material.badge.BadgeDrawable badge = tab.getOrCreateBadge();
                    badge.setBackgroundColor(ContextCompat.getColor(getBalloonContext(), concordanceColor));
                    badge.setVisible(true);
                } else {
                    tab.removeBadge();
                }
                languageTabs.addTab(tab);
            }
            updateCertaintyMessage();
        }

        // Restores the panel to the state stored on the item.
        if(item.isReacted()){
            showDetails();
        }else{
            hideDetails();
        }
    }

}
