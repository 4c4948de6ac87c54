// Placeholder, not the app's screen: the real ChatActivity (src/main/java, same package; the chatbot
// conversation, issue 12) is not in the build yet. app.courses.MissionDescriptionFragment, which is
// built, starts it; this file goes when the real one comes in.
package com.talnenia.android.japaneseexercise.chat;

import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {

    public enum ChatMode {
        BOT,
        NORMAL
    }
}
