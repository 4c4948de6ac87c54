/*
 * Checks that TranslationRequestView reports each spinner pick to its listener and that the
 * translate button asks with the picked pair. The language list is the static
 * `Language.LANGUAGES`, set per test and reset afterwards. The expected calls hold only the two
 * picks and the click, so the initial setters and attaching the view must report nothing.
 */
package com.talnenia.android.japaneseexercise.translation.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.translate.Language;

import jp.co.akademia.missionjapanese.R;

@RunWith(RobolectricTestRunner.class)
public class TranslationRequestViewTest {
    /**
     * `Language.LANGUAGES` is static, so it is reset after each test to keep this test's list from
     * leaking into other tests.
     */
    @After
    public void forgetLanguages() {
        Language.LANGUAGES = new ArrayList<>();
    }

    /**
     * Spinner selection callbacks are posted to the main looper, so idling it delivers them before
     * the test goes on.
     */
    private static void pick(LanguageSelectView select, int position) {
        ((Spinner) select.findViewById(R.id.language_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedLanguagesAreReportedAndTranslateAsksWithThePair() throws Exception {
        // The JSON order is Korean, English, Japanese, while the spinners list them as the
        // trailing comments show: English, Japanese, Korean, with "auto" first in the from
        // spinner.
        Language.LANGUAGES = Language.fromJsonArray(new JSONArray("[{\"code\":\"ko\",\"name\":\"Korean\"},"
                + "{\"code\":\"en\",\"name\":\"English\"},{\"code\":\"ja\",\"name\":\"Japanese\"}]"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TranslationRequestView view = new TranslationRequestView(activity, null);
        List<String> calls = new ArrayList<>();
        view.setListener(new TranslationRequestView.Listener() {
            @Override
            public void onFromChanged(Language language) {
                calls.add("from " + language.getCode());
            }

            @Override
            public void onToChanged(Language language) {
                calls.add("to " + language.getCode());
            }

            @Override
            public void onTranslate() {
                calls.add("translate " + view.getTranslateFrom().getCode() + ">" + view.getTranslateTo().getCode());
            }
        });
        view.setTranslateFrom(Language.AUTO);
        view.setTranslateTo(Language.findByCode("en"));
        activity.setContentView(view);
        // Idles once so attaching the view and the initial selections settle before the picks
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // Position 2 in the from spinner is Japanese, and in the to spinner, which has no "auto",
        // it is Korean.
        pick(view.findViewById(R.id.translate_from), 2); // auto, English, Japanese, Korean
        pick(view.findViewById(R.id.translate_to), 2);   // English, Japanese, Korean
        view.findViewById(R.id.translate_button).performClick();

        assertEquals(Arrays.asList("from ja", "to ko", "translate ja>ko"), calls);
    }
}
