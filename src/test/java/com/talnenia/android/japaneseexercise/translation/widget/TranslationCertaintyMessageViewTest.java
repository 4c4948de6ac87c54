/*
 * Checks that TranslationCertaintyMessageView, given a score of 0.85 taken from a parsed
 * TranslationResult, shows "0.85" with the "enough" message on the good-result background in black
 * text.
 */
package com.talnenia.android.japaneseexercise.translation.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.translate.TranslationResult;

import jp.co.akademia.missionjapanese.R;

@RunWith(RobolectricTestRunner.class)
public class TranslationCertaintyMessageViewTest {
    @Test
    public void showsScoreAndMessageOfAResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The result is built from JSON, but only `concordance_rate` reaches the view, through
        // `setScore`.
        TranslationResult result = new TranslationResult(new JSONObject("{\"origin\":\"おはよう\","
                + "\"to\":\"en\",\"from\":null,\"text\":\"Good morning\",\"detected_from\":\"ja\","
                + "\"reversed\":\"おはよう\",\"concordance_rate\":0.85}"));
        // A null AttributeSet is passed because the view is built in code with no XML attributes.
        TranslationCertaintyMessageView view = new TranslationCertaintyMessageView(context, null);

        view.setScore(result.getConcordanceRate());

        assertEquals("0.85", ((TextView) view.findViewById(R.id.score_text)).getText().toString());
        TextView message = view.findViewById(R.id.score_message);
        // A score of 0.85 is expected to fall under the `translation_result_enough` message and
        // the `translation_result_good` colour.
        assertEquals(context.getString(R.string.translation_result_enough), message.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.translation_result_good),
                ((ColorDrawable) message.getBackground()).getColor());
        assertEquals(Color.BLACK, message.getCurrentTextColor());
    }
}
