/*
 * Decorates an optional TransformationMethod so displayed text is first transformed by the wrapped
 * method, then run through EmojiCompat once it has loaded; getWrapped lets callers remove the
 * decorator again.
 */
package ui.emoji;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.emoji2.text.EmojiCompat;

class EmojiTransformationMethod
        implements TransformationMethod {

    private final TransformationMethod wrapped;

    EmojiTransformationMethod(@Nullable TransformationMethod wrapped) {
        this.wrapped = wrapped;
    }

    public TransformationMethod getWrapped() {
        return wrapped;
    }

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        // In edit mode the text is returned untouched, skipping even the wrapped method.
        if (view.isInEditMode()) {
            return charSequence;
        }

        CharSequence transformed = charSequence;
        if (wrapped != null) {
            transformed = wrapped.getTransformation(charSequence, view);
        }

        // A null result from the wrapped method is returned as null, and EmojiCompat runs only in
        // the loaded state; otherwise the text is shown unprocessed.
        if(transformed != null) {
            final int loadState = EmojiCompat.get().getLoadState();
            if (loadState == 1) { // loaded
                transformed = EmojiCompat.get().process(transformed);
            }
        }

        return transformed;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
            Rect previouslyFocusedRect) {
        if (wrapped != null) {
            wrapped.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
