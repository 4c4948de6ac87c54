/*
 * Translation request bar made of a source language picker, an arrow, a target language picker and
 * a translate button. The source picker offers automatic detection and the target picker does not.
 * Picks and button taps pass through static bridges to private notify methods, which forward them
 * to the listener and drop them while no listener is set. The mode is read from an XML attribute;
 * simple mode hides the source picker and the arrow.
 */
package com.talnenia.android.japaneseexercise.translation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.StyleableIds;
import app.translate.Language;

import jp.co.akademia.missionjapanese.R;

public class TranslationRequestView extends LinearLayout {

    private static String TAG = TranslationRequestView.class.getSimpleName();

    public interface Listener {
        void onFromChanged(Language language);

        void onToChanged(Language language);

        void onTranslate();
    }

    public enum Mode {
        NORMAL(0),
        SIMPLE(1);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        /**
         * Maps the attribute's integer to a mode, e.g. 1 gives SIMPLE. A value with no matching
         * mode, such as 2, throws IllegalArgumentException with the message "undefined : 2".
         */
        public static Mode fromValue(int v) {
            for (Mode m : values()) {
                if (m.getValue() == v) {
                    return m;
                }
            }
            throw new IllegalArgumentException(new StringBuilder().append("undefined : ").append(v).toString());
        }

        public int getValue() {
            return this.value;
        }
    }

    private TextView arrowText;
    private Listener listener = null;
    private Mode mode;
    private LanguageSelectView translateFromView;
    private LanguageSelectView translateToView;
    private Button translateButton;

    public TranslationRequestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslationRequestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.TranslationRequestView, defStyle, 0);
        // Attribute index 0 holds the mode value; when it is absent, the mode defaults to NORMAL.
        this.mode = Mode.fromValue(a.getInt(0, Mode.NORMAL.getValue()));
        a.recycle();
        View rootView = LayoutInflater.from(context).inflate(R.layout.translation_request_view, this);
        this.translateFromView = (LanguageSelectView) rootView.findViewById(R.id.translate_from);
        this.translateFromView.setWithAuto(true);
        this.translateFromView.setListener(new LanguageSelectView.Listener() {


            @Override
            public void onLanguageSelected(Language language) {
                onFromChanged(TranslationRequestView.this, language);
            }
        });
        this.arrowText = (TextView) rootView.findViewById(R.id.arrow_text);
        // setMode uses only the source picker and the arrow, so it must run after both are looked
        // up; the target picker is not needed yet.
        setMode(this.mode);
        this.translateToView = (LanguageSelectView) rootView.findViewById(R.id.translate_to);
        this.translateToView.setWithAuto(false);
        this.translateToView.setListener(new LanguageSelectView.Listener() {


            @Override
            public void onLanguageSelected(Language language) {
                onToChanged(TranslationRequestView.this, language);
            }
        });
        this.translateButton = (Button) rootView.findViewById(R.id.translate_button);
        this.translateButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                onTranslateClicked(TranslationRequestView.this);
            }
        });
    }

    static void onTranslateClicked(TranslationRequestView view) {
        view.notifyTranslate();
    }

    static void onFromChanged(TranslationRequestView view, Language language) {
        view.notifyFromChanged(language);
    }

    static void onToChanged(TranslationRequestView view, Language language) {
        view.notifyToChanged(language);
    }

    private void notifyTranslate() {
        if (this.listener == null) {
            return;
        }
        this.listener.onTranslate();
    }

    private void notifyFromChanged(Language lang) {
        if (this.listener == null) {
            return;
        }
        this.listener.onFromChanged(lang);
    }

    private void notifyToChanged(Language lang) {
        if (this.listener == null) {
            return;
        }
        this.listener.onToChanged(lang);
    }

    public Mode getMode() {
        return this.mode;
    }

    /**
     * May return the auto entry; the language actually detected is then read through
     * getTranslateFromDetected.
     */
    public Language getTranslateFrom() {
        return this.translateFromView.getLang();
    }

    public String getTranslateFromDetected() {
        return this.translateFromView.getDetectedLang();
    }

    public Language getTranslateTo() {
        return this.translateToView.getLang();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    // Simple mode hides the source language and the arrow
    public void setMode(Mode mode) {
        this.mode = mode;
        int viewMode = mode == Mode.SIMPLE ? View.GONE : View.VISIBLE;
        this.translateFromView.setVisibility(viewMode);
        this.arrowText.setVisibility(viewMode);
    }

    /**
     * Moves the picker without notifying the listener, because LanguageSelectView returns early
     * when the selection equals its stored language.
     */
    public void setTranslateFrom(Language lang) {
        this.translateFromView.setLang(lang);
    }

    /**
     * Changes only the label of the auto entry in the source picker; the selected language stays
     * as it is.
     */
    public void setTranslateFromDetected(String lang) {
        this.translateFromView.setDetectedLang(lang);
    }

    public void setTranslateTo(Language lang) {
        this.translateToView.setLang(lang);
    }
}
