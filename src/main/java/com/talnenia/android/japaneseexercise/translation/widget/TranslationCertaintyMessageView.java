/*
 * Shows a translation certainty score as a number, with a message whose text and background color
 * come from TranslationResult, plus a details area holding a back-translated text. The score and
 * whether it is clickable come from XML attributes and can be changed later; each setter redraws
 * the score views through updateViews. When the score is clickable, it is styled as a link, and a
 * tap shows or hides the details area.
 */
package com.talnenia.android.japaneseexercise.translation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.core.AppUtils;
import app.core.StyleableIds;
import app.translate.TranslationResult;

import jp.co.akademia.missionjapanese.R;

public class TranslationCertaintyMessageView extends FrameLayout {

    private static String TAG = TranslationCertaintyMessageView.class.getSimpleName();

    public interface Listener {
    }

    private final LinearLayout detailsLayout;
    private Listener listener;
    private float score;
    private boolean scoreClickable;
    private final TextView scoreMessage;
    private final TextView scoreText;
    private final TextView translatedText;

    public TranslationCertaintyMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslationCertaintyMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute indexes 0 and 1 hold the score and the clickable flag, defaulting to 0 and
        // false; the array is recycled before the views are built.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.TranslationCertaintyMessageView, defStyle, 0);
        this.score = a.getFloat(0, 0.0f);
        this.scoreClickable = a.getBoolean(1, false);
        a.recycle();
        View rootView = LayoutInflater.from(context).inflate(R.layout.translation_certainty_message_view, this);
        this.scoreText = (TextView) rootView.findViewById(R.id.score_text);
        // The listener is attached even when the score is not clickable; toggleDetails ignores the
        // tap then.
        this.scoreText.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                TranslationCertaintyMessageView.onScoreClicked(TranslationCertaintyMessageView.this);
            }
        });
        this.scoreMessage = (TextView) rootView.findViewById(R.id.score_message);
        this.detailsLayout = (LinearLayout) rootView.findViewById(R.id.translation_certainty_details);
        // Details start visible, so the first accepted tap hides them.
        this.detailsLayout.setVisibility(View.VISIBLE);
        this.translatedText = (TextView) rootView.findViewById(R.id.translated_text);
        updateViews();
    }

    static void onScoreClicked(TranslationCertaintyMessageView view) {
        view.toggleDetails();
    }

    // Black text on light backgrounds, white otherwise
    @ColorInt
    private int getScoreTextColor(@ColorInt int scoreBgColor) {
        // MEASURED_STATE_MASK is opaque black (0xFF000000) and -1 is opaque white (0xFFFFFFFF).
        return AppUtils.isLightColor(scoreBgColor) ? ViewCompat.MEASURED_STATE_MASK : -1;
    }

    private void toggleDetails() {
        if (!this.scoreClickable) {
            return;
        }
        if (this.detailsLayout.getVisibility() == View.GONE) {
            showDetails();
        } else {
            hideDetails();
        }
    }

    private void updateViews() {
        // Two decimals in the default locale, e.g. 0.8567 becomes 0.86; some locales use a comma
        // as the separator.
        String text = String.format("%.2f", Float.valueOf(this.score));
        if (this.scoreClickable) {
            SpannableString spanText = new SpannableString(text);
            // Both spans cover the whole number, giving it link styling in the linked-score color.
            spanText.setSpan(new URLSpan(""), 0, spanText.length(), 33);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.score_text_linked)), 0, spanText.length(), 33);
            this.scoreText.setText(spanText, TextView.BufferType.SPANNABLE);
        } else {
            this.scoreText.setText(text);
        }
        this.scoreText.setClickable(this.scoreClickable);
        this.scoreMessage.setVisibility(View.VISIBLE);
        this.scoreMessage.setText(TranslationResult.messageForConcordance(this.score));
        // The message background follows the score, and its text color is then chosen to contrast
        // with that background.
        @ColorInt int bgColor = ContextCompat.getColor(getContext(), TranslationResult.colorForConcordance(this.score));
        this.scoreMessage.setBackgroundColor(bgColor);
        this.scoreMessage.setTextColor(getScoreTextColor(bgColor));
    }

    public void hideDetails() {
        this.detailsLayout.setVisibility(View.GONE);
    }

    public void showDetails() {
        this.detailsLayout.setVisibility(View.VISIBLE);
    }

    public float getScore() {
        return this.score;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void setReversedTranslatedText(String text) {
        this.translatedText.setText(text);
        updateViews();
    }

    public void setScore(float score) {
        this.score = score;
        updateViews();
    }

    /**
     * Changing the flag restyles the number at once; the details area keeps its current
     * visibility.
     */
    public void setScoreClickable(boolean clickable) {
        this.scoreClickable = clickable;
        updateViews();
    }
}
