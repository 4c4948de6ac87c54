/*
 * Builds a RequiredTextInputLayout from an attribute set holding only a hint, and checks that the
 * hint it shows carries a red required marker after the label.
 */
package com.talnenia.android.japaneseexercise.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.akademia.missionjapanese.R;

@RunWith(RobolectricTestRunner.class)
public class RequiredTextInputLayoutTest {
    @Test
    public void hintGetsRedRequiredMarker() {
        RequiredTextInputLayout layout = new RequiredTextInputLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.hint, "Name").build());

        // The cast fails unless getHint returns styled text rather than a plain string.
        Spanned hint = (Spanned) layout.getHint();
        assertEquals("Name *", hint.toString());
        ForegroundColorSpan[] spans = hint.getSpans(0, hint.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        // "Name" is four characters with a space after it, so index 5 is the asterisk: the one red
        // span starts on the marker, not on the label.
        assertEquals(5, hint.getSpanStart(spans[0]));
    }
}
