// Stand-in for the editable factory of androidx.emoji2's views integration, which that library
// keeps package-private: the editables of an emoji EditText.
package ui.emoji;

import android.text.Editable;

final class EmojiEditableFactory {
    private EmojiEditableFactory() {}

    static Editable.Factory getInstance() {
        return Editable.Factory.getInstance();
    }
}
