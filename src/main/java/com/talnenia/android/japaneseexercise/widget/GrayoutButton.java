/*
 * Button that greys out its background while disabled. After the normal enable change, it puts a
 * translucent grey SRC_ATOP filter on the background, and it removes the filter when enabled
 * again. Without a background it changes nothing.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import colors.ColorFilters;

public class GrayoutButton extends AppCompatButton {
    public GrayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final Drawable background = getBackground();

        if (background == null) {
            return;
        }

        if (enabled) {
            background.setColorFilter(null);
        } else {
            // mutate gives this button its own drawable state, so the filter does not reach other
            // views that share the background resource.
            background.mutate().setColorFilter(
                    ColorFilters.create(0xAA808080, PorterDuff.Mode.SRC_ATOP));
        }
    }
}
