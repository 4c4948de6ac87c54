/*
 * Static helpers shared by the chat tests. openPicker shows the chatbot picker for MISSION in a
 * host activity and captures the chatbot tapped through its listener; pick builds on it. startChat
 * turns that chatbot into the BOT-mode intent that launch starts. launch also binds the app's
 * speech service, paces a fake microphone and initialises TTS. spoken and listed then read back
 * what TTS said and what the message list shows. spoken uses the most recent TTS instance, so it
 * only reflects the chat started by the latest launch.
 */
package com.talnenia.android.japaneseexercise.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.conversation.ChatListFragment;
import app.conversation.ConversationDialogFragment;
import app.conversation.DialogScenario;

import com.talnenia.android.japaneseexercise.support.service.SpeechService;

import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import mission.ChatMessage;
import mission.Mission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

import testsupport.AppTestBase;

/**
 * What the chat tests share: the chatbot picker of a mission, ChatActivity started as the mission
 * description starts it, and the device's speech service, microphone and TTS engine.
 */
final class PracticeSupport {
    /**
     * Tests add their chatbots and matchings under this id, and the picker and startChat both ask
     * for it, with the uid "m-7".
     */
    static final int MISSION = 7;
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private PracticeSupport() {
    }

    /** Opens the mission's chatbot picker and waits for its rows. */
    static ConversationDialogFragment openPicker(FragmentActivity host, List<DialogScenario> picked, int rows) {
        ConversationDialogFragment picker = new ConversationDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("mission_id", MISSION);
        args.putString("mission_uid", "m-" + MISSION);
        picker.setArguments(args);
        picker.setDescription("Practise the dialogue.");
        // The listener only records the chosen chatbot, so nothing is started and pick can return
        // it to the caller.
        picker.setListener(new ConversationDialogFragment.SelectionListener() {
            @Override
            public void onDialogClosed(ConversationDialogFragment fragment) {
            }

            @Override
            public void onChatbotSelected(DialogScenario chatbot) {
                picked.add(chatbot);
            }
        });
        picker.show(host.getSupportFragmentManager(), "conversation_selection");
        // Waits for the exact row count because the list is filled after the dialog appears.
        AppTestBase.waitFor(() -> pickerList(picker) != null && pickerList(picker).getAdapter().getCount() == rows);
        return picker;
    }

    static ListView pickerList(ConversationDialogFragment picker) {
        // Null until the dialog exists, so the waits can poll this before it is shown.
        return picker.getDialog() == null ? null : picker.getDialog().findViewById(R.id.list);
    }

    /** Picks the chatbot in this row, as the learner taps it. */
    static DialogScenario pick(FragmentActivity host, int row) {
        List<DialogScenario> picked = new ArrayList<>();
        ListView list = pickerList(openPicker(host, picked, row + 1));
        list.performItemClick(null, row, row);
        return picked.get(0);
    }

    /** The intent MissionDescriptionFragment.startChat sends for the chosen chatbot. */
    static Intent startChat(DialogScenario chatbot) {
        // Fixed extras: app id 1, the DEFAULT mission type, no quizzes and the full result screen.
        Intent i = new Intent(app(), ChatActivity.class);
        i.putExtra("appId", 1);
        i.putExtra("chat_mode", ChatActivity.ChatMode.BOT.name());
        i.putExtra("mission_id", MISSION);
        i.putExtra("mission_uid", "m-" + MISSION);
        i.putExtra("chatbot", chatbot);
        i.putExtra("mission_mode", Mission.MissionType.DEFAULT.toString());
        i.putExtra("use_simple_result", false);
        i.putExtra("number_of_quiz", 0);
        return i;
    }

    /**
     * Starts the chat screen with the app's speech service bound (Android binds it; Robolectric
     * is told which binder the bind yields), a microphone that delivers audio in real time, and
     * a TTS engine that has come up.
     */
    static ActivityController<ChatActivity> launch(Intent intent) {
        // setupService creates and starts the service; the shadow is told to hand its binder to
        // any bindService call for that component.
        SpeechService service = Robolectric.setupService(SpeechService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SpeechService.class), service.onBind(new Intent(app(), SpeechService.class)));
        // Each read waits 10 ms and reports the whole buffer filled, so the recognizer gets audio
        // at a steady pace rather than in a tight loop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Returning size reports the full request as read, so reads never come back short.
                return size;
            }
        });
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric's TTS never reports initialisation by itself; calling onInit with SUCCESS
        // lets the activity start speaking, and idle runs what that posts.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppTestBase.idle();
        return chat;
    }

    static List<String> spoken() {
        // Reads the last TTS instance created, which is the one launch initialised.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The messages the chat list shows. */
    static List<ChatMessage> listed(ChatActivity chat) {
        // Collects the rows of every ChatListFragment that has a view, in adapter order, so tests
        // see exactly what the list shows.
        List<ChatMessage> shown = new ArrayList<>();
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment && f.getView() != null) {
                ListView list = f.getView().findViewById(R.id.message_list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    shown.add((ChatMessage) list.getAdapter().getItem(i));
                }
            }
        }
        return shown;
    }

    static List<String> listedTexts(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : listed(chat)) {
            texts.add(m.getText().toString());
        }
        return texts;
    }
}
