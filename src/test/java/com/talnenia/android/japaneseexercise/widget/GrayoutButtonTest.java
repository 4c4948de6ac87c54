/*
 * Robolectric tests for GrayoutButton and GrayoutImageButton: each is built under the app theme,
 * given colour drawables, toggled with setEnabled and checked for a colour filter on its
 * background and, for the image button, on its icon too. The second test checks that greying one
 * button does not reach another button that uses the same icon resource.
 */
package com.talnenia.android.japaneseexercise.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.akademia.missionjapanese.R;

@RunWith(RobolectricTestRunner.class)
public class GrayoutButtonTest {
    /**
     * The filter the widgets must set when disabled; assertEquals compares each widget's filter
     * with this one by value, so colour and mode must both match.
     */
    private static final PorterDuffColorFilter GREY =
            new PorterDuffColorFilter(0xAA808080, PorterDuff.Mode.SRC_ATOP);

    @Test
    public void buttonsGreyOutWhenDisabledAndClearWhenEnabled() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        GrayoutButton button = new GrayoutButton(context, null);
        button.setBackground(new ColorDrawable(Color.BLUE));
        GrayoutImageButton imageButton = new GrayoutImageButton(context, null);
        imageButton.setBackground(new ColorDrawable(Color.BLUE));
        // The image button gets both a background and an icon, so each layer's filter is checked
        // on its own.
        imageButton.setImageDrawable(new ColorDrawable(Color.RED));

        button.setEnabled(false);
        imageButton.setEnabled(false);
        assertEquals(GREY, button.getBackground().getColorFilter());
        assertEquals(GREY, imageButton.getBackground().getColorFilter());
        assertEquals(GREY, imageButton.getDrawable().getColorFilter());

        // Re-enabling must take the filter off entirely (null), not replace it with a neutral one.
        button.setEnabled(true);
        imageButton.setEnabled(true);
        assertNull(button.getBackground().getColorFilter());
        assertNull(imageButton.getBackground().getColorFilter());
        assertNull(imageButton.getDrawable().getColorFilter());
    }

    @Test
    public void disablingOneImageButtonLeavesTheSameIconOfAnotherUntouched() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        GrayoutImageButton disabled = new GrayoutImageButton(context, null);
        // Both buttons load the same drawable resource, and drawables from one resource can share
        // state, so a filter set on a shared copy would also show on the enabled button.
        disabled.setImageResource(R.drawable.baseline_forum_24);
        GrayoutImageButton enabled = new GrayoutImageButton(context, null);
        enabled.setImageResource(R.drawable.baseline_forum_24);

        disabled.setEnabled(false);

        assertEquals(GREY, disabled.getDrawable().getColorFilter());
        assertNull(enabled.getDrawable().getColorFilter());
        assertNull(enabled.getBackground().getColorFilter());
    }
}
