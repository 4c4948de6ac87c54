/*
 * Connects an EditText to emoji processing: construction registers an EmojiTextWatcher as a
 * text-change listener and installs EmojiEditableFactory. The public methods then wrap the view's
 * key listener and input connection, or switch the watcher on and off. Every call delegates to one
 * ActiveEditTextHelper held through the EditTextHelperBase type. Wrapping is idempotent, so
 * passing an already wrapped object returns it unchanged.
 */
package ui.emoji;

import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Attaches emoji processing to an EditText.
 */
public final class EmojiEditTextHelper {

    @SuppressWarnings("unused")
    private int maxLength = Integer.MAX_VALUE;
    @SuppressWarnings("unused")
    private int minLength = 0;
    private final EditTextHelperBase helper;

    /**
     * Default constructor.
     *
     * @param editText The EditText instance to attach
     * @param processMetaKeysOnCreateInputConnection passed to the text watcher; when false, text
     *                                               is not processed while EmojiCompat is not
     *                                               configured.
     */
    public EmojiEditTextHelper(@NonNull EditText editText,
            boolean processMetaKeysOnCreateInputConnection) {
        // Fails fast with a NullPointerException carrying this message, before any listener is
        // registered on the view.
        androidx.core.util.Preconditions.checkNotNull(editText, "editText cannot be null");
        this.helper = new ActiveEditTextHelper(editText, processMetaKeysOnCreateInputConnection);
    }

    @Nullable
    public KeyListener wrapKeyListener(@Nullable KeyListener keyListener) {
        return helper.wrapKeyListener(keyListener);
    }

    @Nullable
    public InputConnection onCreateInputConnection(@Nullable InputConnection inputConnection,
            @SuppressWarnings("NullableProblems") EditorInfo editorInfo) {
        // A null connection is passed straight back, so no wrapper is ever built around null.
        if (inputConnection == null) return null;
        return helper.onCreateInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    private static class ActiveEditTextHelper extends EditTextHelperBase {

        private final EmojiTextWatcher watcher;
        private final EditText editText;

        ActiveEditTextHelper(EditText editText, boolean processMetaKeysOnCreateInputConnection) {
            this.editText = editText;
            watcher = new EmojiTextWatcher(editText, processMetaKeysOnCreateInputConnection);
            // Listener and factory are installed at construction, so emoji handling starts with
            // the first edit, before any wrap call.
            editText.addTextChangedListener(watcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        @Nullable
        KeyListener wrapKeyListener(@Nullable KeyListener keyListener) {
            // An existing KeyListenerWrapper is returned as is, so repeated calls do not nest
            // wrappers; null stays null.
            if (keyListener instanceof KeyListenerWrapper) {
                return keyListener;
            } else if (keyListener == null) {
                return null;
            } else {
                return new KeyListenerWrapper(keyListener);
            }
        }

        @Override
        @Nullable
        InputConnection onCreateInputConnection(InputConnection inputConnection,
                EditorInfo editorInfo) {

            // Same guard as for key listeners: an InputConnectionWrapper is not wrapped a second
            // time.
            if (inputConnection instanceof InputConnectionWrapper) {
                return inputConnection;
            } else {
                return new InputConnectionWrapper(editText, inputConnection, editorInfo);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // Only the watcher's processing switches; the editable factory and any wrappers
            // already handed out stay in place.
            watcher.setEnabled(enabled);
        }
    }

    /**
     * Base helper; its methods are always overridden.
     */
    static class EditTextHelperBase {

        @Nullable
        KeyListener wrapKeyListener(@Nullable KeyListener keyListener) {
            // throw null raises a NullPointerException, so a subclass that does not override fails
            // at the first call.
            throw null;
        }

        @Nullable
        InputConnection onCreateInputConnection(@Nullable InputConnection inputConnection,
                @SuppressWarnings("NullableProblems") EditorInfo editorInfo) {
            throw null;
        }

        void setEnabled(boolean enabled) {
            throw null;
        }
    }
}
