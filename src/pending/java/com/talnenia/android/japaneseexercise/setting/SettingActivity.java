// Placeholder, not the app's screen: the real SettingActivity (src/main/java, same package) is not in the build
// yet. The drawer of app.core.BaseDrawerActivity, which is built, starts it; this file goes when the
// real one comes in. The real one (issue 8) extends app.core.SessionErrorActivity.
package com.talnenia.android.japaneseexercise.setting;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
}
