// Placeholder, not the app's screen: the real LoginActivity (src/main/java, same path) is not in
// the build yet. Code that is built starts it; this file goes when the real one comes in.
package com.talnenia.android.japaneseexercise.start;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
