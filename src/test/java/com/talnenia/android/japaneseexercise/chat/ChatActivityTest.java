/*
 * Drives ChatActivity under Robolectric against the fake server inherited from AppTestBase. Each
 * test seeds users, apps, missions and chatbots on that server and launches the screen through
 * PracticeSupport or the home screen's CourseScreens flow. It then waits on the listed messages,
 * the lines TTS spoke and what the server recorded. signIn runs before every test and registers
 * the learner whose API key all requests use. close tears down whatever chat controller a test
 * left in the chat field, plus the host activity that the picker needs. The evaluate helper runs
 * each chatbot of an evaluation in turn and hands each result back to the question screen, as
 * Android would.
 */
package com.talnenia.android.japaneseexercise.chat;

import app.conversation.ConversationDialogFragment;
import testsupport.CourseScreens;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import androidx.fragment.app.Fragment;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.app;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.MISSION;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.launch;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.listed;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.listedTexts;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.pick;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.spoken;
import static com.talnenia.android.japaneseexercise.chat.PracticeSupport.startChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.RadarChart;
import com.talnenia.android.japaneseexercise.mission.MissionEvaluationResultActivity;

import app.conversation.DialogScenario;
import app.core.AppPreferences;
import app.settings.ChatbotSettings;

import java.util.ArrayList;
import java.util.Date;

import jp.co.akademia.missionjapanese.R;

import mission.ChatMessage;
import mission.MatchingInfo;
import mission.Mission;
import mission.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import speech.StreamingRecognizer;
import testsupport.AppTestBase;

/**
 * The chatbot conversation from its picker on: BOT mode's dialogue, typed and spoken, its
 * settings, NORMAL mode's matching chat, and an evaluation's chatbot step in auto-control mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestBase {
    /**
     * The first line of several scenarios; seeing it listed shows the conversation has started.
     */
    private static final String GREETING = "おはようございます。";
    /**
     * Not part of any scenario the tests add; the app lists and speaks it after a scenario's last
     * line, so waiting for it in spoken() waits for the end of the dialogue.
     */
    private static final String CLOSING = "以上でこの会話を終わります。";
    /**
     * Returned by server.addUser and stored in AppPreferences so every request acts as this
     * learner; the server queries such as chatRoles and addMember also take it.
     */
    private String apiKey;
    private ActivityController<FragmentActivity> host;
    /**
     * Every test that opens a chat stores it here so close can destroy it; evaluate sets it back
     * to null after destroying each chatbot screen, so close does not tear that one down twice.
     */
    private ActivityController<ChatActivity> chat;

    @Before
    public void signIn() {
        apiKey = server.addUser("learner@example.com", "secret");
        AppPreferences.setApiKey(app(), apiKey);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void close() {
        // The null check is needed because the failing-fetch evaluation test never launches a chat
        // screen.
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        host.close();
    }

    @Test
    public void pickerListsTheMissionsChatbotsAndOpensTheChosenOneInBotMode() {
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        int mission = server.addMission(server.addCourse(appId, "Greetings", "English", "default"), "Morning", "course");
        server.addChatbot(mission, "At the station", "Ask the way", false, "messaging", false, GREETING, "おはよう。");
        server.addChatbot(mission, "Shopping", "Buy a ticket", true, "flatten", false, "いくらですか。");
        // This chatbot belongs to the next mission id, so the wait below for exactly two rows also
        // proves the picker lists only the mission's own chatbots.
        server.addChatbot(mission + 1, "Elsewhere", "Another mission", false, "messaging", false, "はい。");
        // a learner who has closed the app's welcome for good opens the mission's description
        AppPreferences.setDisableAppExplain(app(), true);
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            View description = CourseScreens.description(home.get(), "Greetings", "Morning");
            CourseScreens.started(home.get()); // the questions' download it asks for at once
            // Tapping the live-session image is what opens the chatbot picker as a child fragment
            // of the shown missions fragment.
            description.findViewById(R.id.livesession_image).performClick();
            Fragment shown = CourseScreens.shown(home.get(), R.id.missions_layout);
            waitFor(() -> shown.getChildFragmentManager().findFragmentByTag("conversation_selection") != null);
            ConversationDialogFragment picker = (ConversationDialogFragment)
                    shown.getChildFragmentManager().findFragmentByTag("conversation_selection");
            waitFor(() -> PracticeSupport.pickerList(picker) != null
                    && PracticeSupport.pickerList(picker).getAdapter().getCount() == 2);
            ListView rows = PracticeSupport.pickerList(picker);
            View second = rows.getAdapter().getView(1, null, rows);
            assertEquals("Shopping", ((TextView) second.findViewById(R.id.conversation_title)).getText().toString());
            assertEquals("Buy a ticket", ((TextView) second.findViewById(R.id.conversation_notes)).getText().toString());
            assertEquals(View.GONE, second.findViewById(R.id.user_first_role_area).getVisibility());

            // Row 0 is "At the station", which the title assertion after launch confirms.
            rows.performItemClick(null, 0, 0);
            Intent started = CourseScreens.started(home.get());
            assertEquals(ChatActivity.ChatMode.BOT.name(), started.getStringExtra("chat_mode"));
            // Kept in the field so close destroys it after the try block has already closed the
            // home screen.
            chat = launch(started);
        }
        assertEquals("Chatbot At the station", chat.get().getTitle().toString());
        // BOT mode with a two-role scenario asks which part the learner takes
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void dialogueIsScoredWithItsDiffAndFollowsToTheEnd() {
        // Scenario lines alternate between parts, starting with GREETING; the text after a "|" is
        // the line's reading, which the diff is shown against.
        server.addChatbot(MISSION, "Morning", "Greetings", false, "messaging", false,
                GREETING, "おはよう。元気ですか。|おはよう。げんきですか。", "はい、元気です。|はい、げんきです。", "それはよかったです。");
        chat = launch(startChat(pick(host.get(), 0)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // speak first
        // Choosing the first part makes GREETING the learner's own expected line, so it is listed
        // but not spoken by TTS.
        waitFor(() -> listedTexts(chat.get()).contains(GREETING));

        // spoken answer: the recording says the expected line and is sent when recognised
        StreamingRecognizer.say("おはよう ございます");
        chat.get().findViewById(R.id.micOnButton).performClick();
        waitFor(() -> spoken().contains("おはよう。元気ですか。"));
        // The recognised text " おはよう ございます" matches GREETING fully, so the score is 100 and the
        // bot's next line is spoken.
        assertTrue(listedTexts(chat.get()).contains("Score = 100.00 %"));

        // typed answer with a slip: scored lower, with the slip struck through in the diff
        waitFor(() -> chat.get().findViewById(R.id.chatSendButton).isEnabled());
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText("はい、げんきだす");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> spoken().contains(CLOSING));
        // The row "はいげんきだです" is the diff of the typed text against the reading はいげんきです; 85.71 %
        // equals 6/7, with the two strings differing in one of seven characters. The total, 92.85
        // %, is the average of 100.00 and 85.71 as the screen prints it.
        assertEquals(java.util.List.of(GREETING, " おはよう ございます", "Score = 100.00 %", "おはよう。元気ですか。",
                "はい、元気です。", "はい、げんきだす", "はいげんきだです", "Score = 85.71 %", "それはよかったです。",
                CLOSING, "Total Score = 92.85 %"), listedTexts(chat.get()));
        Spanned diff = null;
        for (ChatMessage m : listed(chat.get())) {
            if (m.getText().toString().equals("はいげんきだです")) {
                diff = (Spanned) m.getText();
            }
        }
        // The struck character だ is the one the typed text has that the reading lacks.
        StrikethroughSpan struck = diff.getSpans(0, diff.length(), StrikethroughSpan.class)[0];
        assertEquals("だ", diff.subSequence(diff.getSpanStart(struck), diff.getSpanEnd(struck)).toString());
        assertEquals(java.util.List.of("おはよう。元気ですか。", "それはよかったです。", CLOSING), spoken());
        // Once the closing has been spoken, the send button stays disabled and no further input is
        // taken.
        assertFalse(chat.get().findViewById(R.id.chatSendButton).isEnabled());
        // Choosing the dialog's first item reaches the server as role 1, and exactly one role
        // choice is recorded.
        assertEquals(java.util.List.of(1), server.chatRoles(apiKey));
    }

    @Test
    public void settingsDialogChangesHintsVoiceAndThresholdAndTheConversationFollows() {
        server.addChatbot(MISSION, "Self-introduction", "Say who you are", true, "flatten", false,
                "こんにちは。", "日本語を勉強しています。|にほんごをべんきょうしています。", "すごいですね。", "ありがとうございます。");
        chat = launch(startChat(pick(host.get(), 0)));
        TextView hint = chat.get().findViewById(R.id.partial_message_text);
        waitFor(() -> hint.getText().length() > 0);
        assertEquals("にほんごをべんきょうしています。", hint.getText().toString()); // PARTIAL: the reading

        // The settings menu item shows a DialogFragment tagged "dialog"; idle lets that fragment
        // transaction run before the lookup.
        shadowOf(chat.get()).clickMenuItem(R.id.action_settings);
        idle();
        DialogFragment settings = (DialogFragment) chat.get().getSupportFragmentManager().findFragmentByTag("dialog");
        settings.getDialog().findViewById(R.id.hint_mode_all_button).performClick();
        ((Switch) settings.getDialog().findViewById(R.id.autoSpeakToggle)).setChecked(true);
        settings.getDialog().findViewById(R.id.threshold_loose_button).performClick();
        settings.dismiss();
        // Dismissing then idling lets the activity apply the new settings before the hint is read
        // again.
        idle();
        // A fresh ChatbotSettings reads what the dialog stored, which shows the choices were
        // persisted and not just held by the dialog.
        ChatbotSettings prefs = new ChatbotSettings(app());
        assertEquals(ChatbotSettings.HintMode.ALL, prefs.getHintMode());
        assertEquals(ChatbotSettings.MatchThreshold.LOOSE, prefs.getMatchThreshold());
        assertEquals("日本語を勉強しています。", hint.getText().toString()); // ALL: the line itself

        // LOOSE sends a spoken answer once 60 % of it is recognised
        StreamingRecognizer.say("にほんごを べんきょう");
        // Without its space, the recognised にほんごをべんきょう covers the first 10 of the 15 characters of
        // the reading before its 。, about 67 %, which is past LOOSE's 60 %.
        chat.get().findViewById(R.id.micOnButton).performClick();
        // The bot's reply being spoken shows the partial spoken answer was accepted and sent.
        waitFor(() -> spoken().contains("すごいですね。"));
        // with auto-speak on, the next expected line is read aloud too
        waitFor(() -> spoken().contains("ありがとうございます。"));
    }

    @Test
    public void normalModeEntersTheMatchingRoomPollsItsDialogAndSends() throws Exception {
        String partnerKey = server.addUser("partner@example.com", "secret");
        // The learner and partner are matched in MISSION; the partner's first line is stored
        // before launch, so it must come from the screen's first load of the room.
        int matchingId = server.addMatching(MISSION, apiKey, partnerKey);
        server.sayInMatching(matchingId, partnerKey, "よろしくお願いします。");
        User me = new User("{\"id\":1,\"username\":\"learner@example.com\",\"firstname\":\"\",\"lastname\":\"\",\"name\":\"learner\"}");
        Mission mission = new Mission("{\"id\":" + MISSION + ",\"mission_id\":\"m-7\",\"mission_name\":\"Mission 7\","
                + "\"mission_detail\":\"Talk\",\"mission_icon\":\"\"}");
        MatchingInfo matching = new MatchingInfo(matchingId, new Date(), new Date(), mission, me, new ArrayList<>(), "started");
        Intent intent = new Intent(app(), ChatActivity.class);
        intent.putExtra("chat_mode", ChatActivity.ChatMode.NORMAL.name());
        // NORMAL mode takes the matching, the learner's profile and the mission id in place of a
        // chatbot.
        intent.putExtra("matching", matching);
        intent.putExtra("profile", me);
        intent.putExtra("mission_id", MISSION);
        chat = launch(intent);
        waitFor(() -> listedTexts(chat.get()).contains("よろしくお願いします。"));
        // The last listed message is the partner's, so it is shown as not the learner's own.
        assertFalse(listed(chat.get()).get(listed(chat.get()).size() - 1).isSelf());

        server.sayInMatching(matchingId, partnerKey, "どこから来ましたか。");
        waitFor(() -> listedTexts(chat.get()).contains("どこから来ましたか。")); // the poll brings it
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText("東京から来ました。");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> listedTexts(chat.get()).contains("東京から来ました。"));
        // The sent line reaches the server's record of the room as well as the local list.
        assertTrue(server.matchingTexts(matchingId).contains("東京から来ました。"));
        // Later polls must not add a second copy of a message that is already listed.
        assertEquals(1, java.util.Collections.frequency(listedTexts(chat.get()), "よろしくお願いします。"));
    }

    @Test
    public void shortHintWithoutReadingIsMaskedWithoutFailingAndAFarAnswerIsAskedAgain() {
        // The learner's line "はい|" has an empty reading after the bar; the hint row must still
        // render, labelled "(ヒント)" above the line.
        server.addChatbot(MISSION, "Yes", "Answer", true, "messaging", false, "元気ですか。", "はい|", "よかった。");
        chat = launch(startChat(pick(host.get(), 0)));
        waitFor(() -> listedTexts(chat.get()).contains("はい"));
        ListView list = chat.get().findViewById(R.id.message_list);
        int row = listedTexts(chat.get()).indexOf("はい");
        View hintRow = list.getAdapter().getView(row, null, list);
        assertEquals("(ヒント)\nはい", ((TextView) hintRow.findViewById(R.id.txtMessage)).getText().toString());

        // an answer the bot can't make out: it asks again and the app sends the expected line
        waitFor(() -> chat.get().findViewById(R.id.chatSendButton).isEnabled());
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText("さようなら");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> spoken().contains("よかった。"));
        // The retry prompt is kept out of the message list; only the bot's next line follows.
        assertFalse(listedTexts(chat.get()).contains("よくわかりません。もう一度おねがいします。"));
    }

    @Test
    public void anEvaluationTalksWithTheMissionsChatbotsAfterItsQuestionsAndIsScoredFromAnswersAndLines() {
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        // Unlike the "default" course type of the picker test, "wbs_evaluation" makes this mission
        // run as an evaluation, with questions first and then its two chatbots.
        int mission = server.addMission(server.addCourse(appId, "Level check", "English", "wbs_evaluation"), "Final test", "course");
        server.addQuestion(mission, 1, "一", "ichi");
        server.addQuestion(mission, 2, "二", "ni");
        server.addQuestion(mission, 3, "三", "san");
        server.addChatbot(mission, "Morning", "Greetings", true, "messaging", false,
                GREETING, "はい、元気です。|はい、げんきです。", "それはよかったです。");
        server.addChatbot(mission, "Cafe", "Order", true, "messaging", false, "いらっしゃいませ。", "コーヒーをください。", "はい。");
        AppPreferences.setDisableAppExplain(app(), true);
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            // wrong answers and lines far from the expected ones: failed
            View description = CourseScreens.download(home.get(), "Level check", "Final test", 3);
            Activity failed = evaluate(home.get(), description, new String[] {"x", "x", "x"}, "さようなら", "さようなら");
            waitFor(() -> "不合格".equals(CourseScreens.text(failed, R.id.result)));
            // With every answer wrong, the reading score shown first in the detail is 0.0.
            assertTrue(CourseScreens.text(failed, R.id.detail_result).startsWith("読む ＝ 0.0"));

            // again, from the mission's row: two answers right, one line exact and one with a slip
            View again = CourseScreens.reopen(home.get(), description, "Final test");
            Activity passed = evaluate(home.get(), again, new String[] {"ichi", "ni", "yon"}, "はい、げんきだす", "コーヒーをください。");
            waitFor(() -> "合格".equals(CourseScreens.text(passed, R.id.result)));
            // (100 + 100 + 0 + (85.71 + 100) / 2) / 4
            assertTrue(CourseScreens.text(passed, R.id.detail_result).contains("話す ＝ 92.9"));
            // 100 + 100 + 0 + 92.855 is 292.855, and divided by four it is 73.21, shown as 73.2;
            // at this mark the result is 合格, where the all-wrong attempt was 不合格.
            assertTrue(CourseScreens.text(passed, R.id.detail_result).contains("平均 ＝ 73.2"));
            RadarChart chart = passed.findViewById(R.id.radar_chart);
            assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount());
            assertEquals("Final test", chart.getDescription().getText());
        }
    }

    @Test
    public void anEvaluationWhoseChatbotsCannotBeFetchedStaysOnItsQuestionsUntilNextIsTappedAgain() {
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        int mission = server.addMission(server.addCourse(appId, "Level check", "English", "wbs_evaluation"), "Final test", "course");
        server.addQuestion(mission, 1, "一", "ichi");
        server.addChatbot(mission, "Morning", "Greetings", true, "messaging", false, GREETING, "はい。", "よかった。");
        AppPreferences.setDisableAppExplain(app(), true);
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            View description = CourseScreens.download(home.get(), "Level check", "Final test", 1);
            Activity asking = CourseScreens.evaluate(home.get(), description, "Final test");
            CourseScreens.answer(asking, "ichi");
            View next = asking.findViewById(R.id.mission_next_button);
            // With the server failing, fetching the mission's chatbots after the last question
            // fails.
            server.setFailing(true);
            next.performClick();
            // Checked straight after the click, before any idle, so the button must be disabled as
            // part of handling the tap.
            assertFalse(next.isEnabled()); // no second tap while the chatbots are fetched
            waitFor(next::isEnabled);
            // After the failure nothing was started and the question screen stays open, so the
            // learner can tap next again.
            assertEquals(null, shadowOf(asking).peekNextStartedActivity());
            assertFalse(asking.isFinishing());

            server.setFailing(false);
            next.performClick();
            // The progress extra "1/1" shows that the one chatbot was fetched on the retry and is
            // being started.
            assertEquals("1/1", CourseScreens.next(asking, ChatActivity.class).getStringExtra("auto_control_progress"));
        }
    }

    /**
     * Starts the evaluation from its description, answers its questions, says a line in each
     * chatbot the mission screen runs, and opens the evaluation result it starts.
     */
    private Activity evaluate(HomeActivity home, View description, String[] answers, String... lines) {
        Activity asking = CourseScreens.evaluate(home, description, "Final test", answers);
        // One typed line per chatbot; the two scenarios each expect a single learner line after
        // the bot's opening.
        for (int i = 0; i < lines.length; i++) {
            // The question screen starts the next chatbot itself; the intent it started is taken
            // and launched here with the speech fakes.
            Intent talk = CourseScreens.next(asking, ChatActivity.class);
            chat = launch(talk);
            assertEquals("Chatbot " + (i + 1) + "/2", chat.get().getTitle().toString());
            // the bot's line and the one expected of the learner
            waitFor(() -> listedTexts(chat.get()).size() == 2 && chat.get().findViewById(R.id.chatSendButton).isEnabled());
            ((EditText) chat.get().findViewById(R.id.messageEdit)).setText(lines[i]);
            chat.get().findViewById(R.id.chatSendButton).performClick();
            // The single learner line ends the scenario, and in auto-control mode the chat screen
            // then finishes.
            waitFor(() -> chat.get().isFinishing());
            // Hands the chat's result back to the question screen, as Android would on return, so
            // it can record the line's score and move on.
            shadowOf(asking).receiveResult(talk, shadowOf(chat.get()).getResultCode(), shadowOf(chat.get()).getResultIntent());
            chat.pause().stop().destroy();
            // Cleared so close does not destroy a controller that is already destroyed.
            chat = null;
        }
        // After the last chatbot, the question screen starts the result screen, which is built
        // here from that intent.
        Intent result = CourseScreens.next(asking, MissionEvaluationResultActivity.class);
        return Robolectric.buildActivity(MissionEvaluationResultActivity.class, result).setup().get();
    }
}
