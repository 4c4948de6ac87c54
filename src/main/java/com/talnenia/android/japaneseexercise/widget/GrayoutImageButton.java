/*
 * Image button that applies a grey SRC_ATOP filter to both its background and its icon while
 * disabled, and clears both filters when enabled. Each drawable is checked for null separately, so
 * a missing one is skipped without affecting the other.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import colors.ColorFilters;

public class GrayoutImageButton extends AppCompatImageButton {
    public GrayoutImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final Drawable background = getBackground();
        final Drawable icon = getDrawable();

        if (enabled) {
            if (background != null) {
                background.setColorFilter(null);
            }

            if (icon != null) {
                icon.setColorFilter(null);
            }
        } else {
            if (background != null) {
                // Each drawable is mutated before it is filtered, so other views using the same
                // resource keep their unfiltered look.
                background.mutate().setColorFilter(
                        ColorFilters.create(0xAA808080, PorterDuff.Mode.SRC_ATOP));
            }

            if (icon != null) {
                icon.mutate().setColorFilter(
                        ColorFilters.create(0xAA808080, PorterDuff.Mode.SRC_ATOP));
            }
        }
    }
}
