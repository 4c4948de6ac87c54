// Placeholder, not the app's screen: the real InboxActivity (src/main/java, same package) is not in the build
// yet. The drawer of app.core.BaseDrawerActivity, which is built, starts it; this file goes when the
// real one comes in.
package com.talnenia.android.japaneseexercise.notification;

import androidx.appcompat.app.AppCompatActivity;

public class InboxActivity extends AppCompatActivity {
}
