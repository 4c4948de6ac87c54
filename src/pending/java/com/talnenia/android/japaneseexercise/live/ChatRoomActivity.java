// Placeholder, not the app's screen: the real ChatRoomActivity (src/main/java, same package) is not in the build
// yet. The drawer of app.core.BaseDrawerActivity, which is built, starts it; this file goes when the
// real one comes in. The real one extends app.core.BaseDrawerActivity.
package com.talnenia.android.japaneseexercise.live;

import androidx.appcompat.app.AppCompatActivity;

public class ChatRoomActivity extends AppCompatActivity {
}
