// Placeholder, not the app's screen: the real TopActivity (src/main/java, same path) is not in
// the build yet. Code that is built starts it and reads its finish action; this file goes when
// the real one comes in.
package com.talnenia.android.japaneseexercise.top;

import androidx.appcompat.app.AppCompatActivity;

public class TopActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public final String getFinishAction() {
            return "finish_top_activity";
        }
    }
}
