// Placeholder, not the app's screen: the real TopActivity (src/main/java, same path) is not in
// the build yet. Code that is built starts it; this file goes when the real one comes in.
package com.talnenia.android.japaneseexercise.top;

import androidx.appcompat.app.AppCompatActivity;

public class TopActivity extends AppCompatActivity {
}
