/*
 * TextInputLayout that appends a red "*" to its hint once, in the constructor, to mark the field
 * as required. The constructor runs after super has applied the XML hint. A hint set later through
 * setHint replaces this one without the marker.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

public class RequiredTextInputLayout extends TextInputLayout {
    private final static String TAG = RequiredTextInputLayout.class.getSimpleName();

    public RequiredTextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RequiredTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        appendRequiredMarker();
    }

    /**
     * 入力が必須なことをわかりやすくするために * マークを表示する
     */
    private void appendRequiredMarker() {
        // An empty or missing hint gets no marker at all.
        final CharSequence hint = getHint();
        if (TextUtils.isEmpty(hint)) {
            return;
        }

        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        try {
            spannableStringBuilder.append(hint);
            spannableStringBuilder.append(" ");
            // For the hint "Name", the builder holds "Name " at this point, so start is 5 and end
            // is 6 and only the "*" is coloured. EXCLUSIVE_EXCLUSIVE keeps text inserted later at
            // either edge of the span from turning red.
            final int start = spannableStringBuilder.length();
            spannableStringBuilder.append("*");
            final int end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setHint(spannableStringBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
