/*
 * Processes newly inserted EditText text through EmojiCompat as the user types. While EmojiCompat
 * is still loading, it registers one lazily created init callback that later reprocesses the whole
 * editable. setEnabled toggles processing and reprocesses when it is turned back on. reprocessText
 * is the shared path both use, and the callback holds the EditText only weakly.
 */
package ui.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {

    private int maxEmojiCount = Integer.MAX_VALUE;
    private EmojiCompat.InitCallback mProcessor;
    private final EditText editText;
    private final boolean checkInit;
    private boolean enabled;

    private int replaceStrategy = 0;

    EmojiTextWatcher(EditText editText, boolean checkInit) {
        this.editText = editText;
        this.checkInit = checkInit;
        this.enabled = true;
    }

    /**
     * Created once and reused, so setEnabled can unregister the same instance that onTextChanged
     * registered.
     */
    private EmojiCompat.InitCallback getProcessor() {
        if (mProcessor == null) {
            mProcessor = new WeakEditTextCallback(editText);
        }
        return mProcessor;
    }

    static void reprocessText(EditText editText, int loadState) {
        if (loadState == 1) { // load is success
            if (editText != null && editText.isAttachedToWindow()) {
                final Editable editable = editText.getEditableText();
                // Selection bounds are read before EmojiCompat rewrites the editable and are then
                // passed to EmojiInputFilter.process along with it.
                final int start = Selection.getSelectionStart(editable);
                final int end = Selection.getSelectionEnd(editable);
                EmojiCompat.get().process(editable);
                EmojiInputFilter.process(editable, start, end);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only growth or same-length replacement is processed: typing two chars at 5 gives start
        // 5, before 0, count 2 and processes 5..7, while a one-char delete (before 1, count 0) is
        // skipped.
        if (!editText.isInEditMode() && !shouldSkip() && before <= count
                && charSequence instanceof Spannable) {
            final int catchMode = EmojiCompat.get().getLoadState();
            switch (catchMode) {
                case 1: // loaded
                    final Spannable spannable = (Spannable) charSequence;
                    EmojiCompat.get().process(spannable, start, start + count, maxEmojiCount,
                            replaceStrategy);
                    break;
                case 0: // loading
                case 3: // loading not started
                    // The changed range is not processed here; once loading finishes, the callback
                    // reprocesses the whole editable instead.
                    EmojiCompat.get().registerInitCallback(getProcessor());
                    break;
                default:
                    break;
            }
        }
    }

    private boolean shouldSkip() {
        return !enabled || (!checkInit && !EmojiCompat.isConfigured());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    public void setEnabled(boolean enabled) {
        // Acts only on a real change. A pending init callback is dropped, and on re-enabling the
        // text is reprocessed, since onTextChanged skipped edits made while disabled.
        if (this.enabled != enabled) {
            if (mProcessor != null) {
                EmojiCompat.get().unregisterInitCallback(mProcessor);
            }
            this.enabled = enabled;
            if (this.enabled) {
                reprocessText(editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    private static class WeakEditTextCallback extends EmojiCompat.InitCallback {

        private final Reference<EditText> editTextRef;

        WeakEditTextCallback(EditText editText) {
            // The weak reference keeps the registered callback from holding the EditText; once the
            // view is collected, get() returns null and reprocessText does nothing.
            editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            reprocessText(editTextRef.get(), 1);
        }

    }

}
