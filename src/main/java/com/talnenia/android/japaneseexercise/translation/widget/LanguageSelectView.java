/*
 * Spinner-based picker of one translation language. The entries are the known languages sorted by
 * their displayed names, with the automatic-detection entry placed first when enabled. The spinner
 * labels and getLanguages are built from the same order, so a spinner position is also an index
 * into that list. A user pick stores the language and notifies the listener, while setLang only
 * moves the spinner. Changing the auto option or the detected language rebuilds the labels and
 * reselects the stored language.
 */
package com.talnenia.android.japaneseexercise.translation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import app.translate.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

public class LanguageSelectView extends FrameLayout {

    private static String TAG = LanguageSelectView.class.getSimpleName();

    /**
     * Orders languages by the labels the spinner shows, using the view's context.
     */
    public class LanguageNameComparator implements Comparator<Language> {




        @Override
        public int compare(Language lang1, Language lang2) {
            return getLanguageLabel(LanguageSelectView.this, lang1).compareTo(getLanguageLabel(LanguageSelectView.this, lang2));
        }
    }

    public interface Listener {
        void onLanguageSelected(Language language);
    }

    /**
     * Null until a language is picked or set; updateSelection then shows the first entry.
     */
    private Language lang = null;
    private Listener listener = null;
    private Spinner spinner;
    private boolean withAuto = false;
    /**
     * Language code shown beside the auto entry; null shows the auto name alone.
     */
    private String detectedLang = null;

    public LanguageSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View rootView = LayoutInflater.from(context).inflate(R.layout.language_select_view, this);
        this.spinner = (Spinner) rootView.findViewById(R.id.language_spinner);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.language_select_spinner_item, getLanguageNames());
        adapter.setDropDownViewResource(R.layout.language_select_spinner_dropdown_item);
        this.spinner.setAdapter(adapter);
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int idx, long l) {
                // The list is rebuilt here in the same order as the labels, so idx maps to the
                // entry the user saw.
                Language selected = (Language) getLanguages2(LanguageSelectView.this).get(idx);
                // Identity check against the stored language. A selection caused by setLang
                // arrives here with that language already stored and returns, so programmatic
                // changes do not reach the listener.
                if (selected == null || LanguageSelectView.this.getLang() == selected) {
                    return;
                }
                LanguageSelectView.this.setLang(selected);
                if (LanguageSelectView.getListener(LanguageSelectView.this) != null) {
                    LanguageSelectView.getListener(LanguageSelectView.this).onLanguageSelected(selected);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    static Listener getListener(LanguageSelectView view) {
        return view.listener;
    }

    static String getLanguageLabel(LanguageSelectView view, Language language) {
        return view.formatLanguageName(language);
    }

    static List getLanguages2(LanguageSelectView view) {
        return view.getLanguages();
    }

    // The auto entry also shows the detected language, if any
    private String formatLanguageName(Language language) {
        String name = language.getDisplayName(getContext());
        if (language == Language.AUTO && this.detectedLang != null) {
            // Example: when a code is detected, the auto entry's label becomes its own name
            // followed by the detected language's name in parentheses.
            name = new StringBuilder().append(name).append(" (").append(Language.resolveDisplayName(getContext(), this.detectedLang)).append(")").toString();
        }
        return name;
    }

    private void refreshAdapter() {
        if (this.spinner.getAdapter() == null) {
            return;
        }
        ArrayAdapter adapter = (ArrayAdapter) this.spinner.getAdapter();
        adapter.clear();
        adapter.addAll(getLanguageNames());
        adapter.notifyDataSetChanged();
        // Positions shift when the auto entry is added or removed, so the selection is recomputed
        // from the stored language rather than kept by index.
        updateSelection();
    }

    private void updateSelection() {
        int idx = getLanguages().indexOf(this.lang);
        // A null language, or one missing from the list such as the auto entry after it is turned
        // off, falls back to position 0.
        if (idx < 0) {
            idx = 0;
        }
        this.spinner.setSelection(idx);
    }

    private List<String> getLanguageNames() {
        List<String> langList = new ArrayList();
        for (Language lang : getLanguages()) {
            langList.add(formatLanguageName(lang));
        }
        return langList;
    }

    private List<Language> getLanguages() {
        List<Language> langList = new ArrayList();
        langList.addAll(Language.LANGUAGES);
        Collections.sort(langList, new LanguageNameComparator());
        // Added after sorting, so the auto entry stays first whatever its label; every sorted
        // language then moves one position down.
        if (this.withAuto) {
            langList.add(0, Language.AUTO);
        }
        return langList;
    }

    public String getDetectedLang() {
        return this.detectedLang;
    }

    public Language getLang() {
        return this.lang;
    }

    public void setDetectedLang(String lang) {
        this.detectedLang = lang;
        refreshAdapter();
    }

    public void setLang(Language lang) {
        this.lang = lang;
        updateSelection();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void setWithAuto(boolean withAuto) {
        // An unchanged value returns early and skips the rebuild.
        if (this.withAuto == withAuto) {
            return;
        }
        this.withAuto = withAuto;
        refreshAdapter();
    }
}
