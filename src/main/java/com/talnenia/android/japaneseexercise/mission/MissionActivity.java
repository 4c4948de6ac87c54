/*
 * Runs a two-tap loop per question, with answered and index tracking where the user is. All
 * network work goes through one single-thread executor, so answer posts finish before the chatbot
 * list is fetched or the result opens. Chatbots then run one ChatActivity at a time, and each
 * return through onActivityResult launches the next until finishMission hands off and closes this
 * screen.
 */
package com.talnenia.android.japaneseexercise.mission;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.conversation.DialogScenario;
import app.core.ApiClient;
import app.core.AppUtils;

import com.talnenia.android.japaneseexercise.chat.ChatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.akademia.missionjapanese.R;

import mission.Mission;
import mission.MissionProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the questions MissionStartActivity hands over, one at a time from the current question
 * index, skipping those already answered correctly, and checks each answer against the question's
 * answer text, which it sends to the server under the user's mission record. After the last one
 * it starts the result screen (the evaluation result in an evaluation mission's start, type 9,
 * once the mission's chatbots have run one after another) with the start and finish times, and
 * finishes.
 */
public class MissionActivity extends AppCompatActivity {
    /**
     * Request code that marks a return from a chatbot run in onActivityResult.
     */
    private static final int REQUEST_CHATBOT = 1;
    private int appId;
    private int courseId;
    private int missionId;
    private int missionType;
    private String missionName;
    private String userMissionRecordId;
    private String missionUid;
    private Mission.MissionType missionMode;
    private boolean useSimpleResult;
    private String startTime;
    private final ArrayList<MissionProgress> questions = new ArrayList<>();
    /**
     * Position in the filtered questions list; equals its size once all are done.
     */
    private int index;
    /**
     * False while the current question waits for a check, true once it is checked; onNextClicked
     * branches on it.
     */
    private boolean answered;
    /** Sends the answers, then fetches the chatbots, in order, off the main thread. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ArrayList<DialogScenario> chatbots = new ArrayList<>();
    /**
     * Count of chatbots already launched, raised as each one is started.
     */
    private int chatbotIndex;
    /**
     * Written and read on the executor thread; true after a failed fetch, which leaves the button
     * enabled for a retry.
     */
    private boolean chatbotsFailed;

    private TextView progressText;
    private TextView instructionText;
    private TextView questionText;
    private TextView candidatesText;
    private EditText answerField;
    private TextView feedbackText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        Intent intent = getIntent();
        appId = intent.getIntExtra("appId", 0);
        courseId = intent.getIntExtra("course_id", 0);
        missionId = intent.getIntExtra("mission_id", 0);
        missionType = intent.getIntExtra("mission_type", 0);
        missionName = intent.getStringExtra("mission_name");
        userMissionRecordId = intent.getStringExtra("user_mission_record_id");
        missionUid = intent.getStringExtra("mission_uid");
        missionMode = Mission.MissionType.fromKey(intent.getStringExtra("mission_mode"));
        useSimpleResult = intent.getBooleanExtra("use_simple_result", false);
        startTime = intent.getStringExtra("start_time");
        ArrayList<MissionProgress> all = intent.getParcelableArrayListExtra("questions");
        ArrayList<Integer> corrected = intent.getIntegerArrayListExtra("mission_corrected_question_ids");
        int currentIndex = intent.getIntExtra("current_question_index", 0);

        if (all != null) {
            // From the current question to the end, then the ones before it.
            for (int i = 0; i < all.size(); i++) {
                // Rotates the list so it starts at currentIndex: with five questions and index 3
                // the order is 3, 4, 0, 1, 2. Questions whose stage is among the corrected ids are
                // left out; with no such list all are kept.
                MissionProgress question = all.get((currentIndex + i) % all.size());
                if (corrected == null || !corrected.contains(question.getStage())) {
                    questions.add(question);
                }
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(missionName);
        }
        progressText = findViewById(R.id.mission_question_progress);
        instructionText = findViewById(R.id.mission_question_instruction);
        questionText = findViewById(R.id.mission_question_text);
        candidatesText = findViewById(R.id.mission_answer_candidates);
        answerField = findViewById(R.id.mission_answer_field);
        feedbackText = findViewById(R.id.mission_answer_feedback);
        nextButton = findViewById(R.id.mission_next_button);
        nextButton.setOnClickListener(this::onNextClicked);

        // With an empty list this goes straight to finishQuestions.
        showQuestion();
    }

    private void showQuestion() {
        if (index >= questions.size()) {
            // Marks the state as checked, so if finishQuestions re-enables the button, a tap takes
            // the else branch of onNextClicked and runs finishQuestions again.
            answered = true;
            finishQuestions();
            return;
        }
        MissionProgress question = questions.get(index);
        answered = false;
        progressText.setText(String.format(Locale.getDefault(), "%d / %d", index + 1, questions.size()));
        instructionText.setText(question.getLabel());
        questionText.setText(question.getTitle());
        candidatesText.setText(question.getExtra());
        candidatesText.setVisibility(question.getExtra() == null || question.getExtra().isEmpty() ? View.GONE : View.VISIBLE);
        answerField.setText("");
        answerField.setEnabled(true);
        feedbackText.setText("");
        nextButton.setText(R.string.mission_button_answer);
    }

    /** First tap checks the answer, the second goes on to the next question. */
    private void onNextClicked(View view) {
        if (!answered) {
            answered = true;
            String expected = questions.get(index).getPrompt();
            String given = answerField.getText().toString().trim();
            // Both sides are trimmed and compared ignoring case, so an expected " Tokyo " matches
            // a typed "tokyo"; a question with no answer text counts every answer as wrong.
            boolean correct = expected != null && expected.trim().equalsIgnoreCase(given);
            // The post is only queued here, and its outcome does not change the feedback shown.
            sendAnswer(questions.get(index).getStage(), given, correct);
            feedbackText.setText(correct
                    ? getString(R.string.mission_answer_correct)
                    : getString(R.string.mission_answer_wrong, expected));
            answerField.setEnabled(false);
            nextButton.setText(R.string.mission_button_next);
        } else {
            index++;
            showQuestion();
        }
    }

    /**
     * Queues the post on the single-thread executor, so posts reach the server in answer order; an
     * I/O failure is only logged and the answer is not sent again.
     */
    private void sendAnswer(int questionId, String answer, boolean correct) {
        String url = AppUtils.apiV2Url(appId, "/courses/" + courseId + "/missions/" + missionId + "/answer");
        HashMap<String, String> data = new HashMap<>();
        data.put("user_mission_record_id", userMissionRecordId);
        data.put("question_id", String.valueOf(questionId));
        data.put("answer", answer);
        data.put("is_correct", String.valueOf(correct));
        sender.execute(() -> {
            try {
                ApiClient.fetchTextWithParams(this, url, data);
            } catch (IOException e) {
                Log.e("PostMissionAnswer", "IOException = " + e.getLocalizedMessage());
            }
        });
    }

    /** Once the answers are sent: an evaluation's chatbots, then the result. */
    private void finishQuestions() {
        // Same evaluation test as finishMission: type 9 and an evaluation mode; otherwise no
        // chatbot fetch happens.
        boolean evaluation = missionType == 9 && missionMode != null && missionMode.isEvaluation();
        // Disabled so a tap cannot start finishQuestions a second time while this one is queued.
        nextButton.setEnabled(false);
        sender.execute(() -> {
            if (evaluation) {
                loadChatbots();
            }
            // Queued behind every pending answer post. The choice is made on the executor after
            // the fetch, and only the chosen step runs on the UI thread. A failed fetch re-enables
            // the button. Success, or a non-evaluation mission where the flag stays false, starts
            // the chatbots with a list that may be empty.
            runOnUiThread(chatbotsFailed ? () -> nextButton.setEnabled(true) : this::startNextChatbot);
        });
    }

    /** The mission's chatbots, as the chatbot picker lists them. */
    private void loadChatbots() {
        // Reset so a retry starts clean; a failure clears any chatbots parsed so far, so a later
        // retry does not duplicate them.
        chatbotsFailed = false;
        try {
            JSONObject json = new JSONObject(ApiClient.fetchText(this,
                    "https://service.example/api/v1/chatbot/mission/" + missionId + "/list"));
            // A false success adds nothing but is not a failure, so the mission goes straight to
            // its result.
            if (json.getBoolean("success")) {
                JSONArray list = json.getJSONObject("result").getJSONArray("chatbots");
                for (int i = 0; i < list.length(); i++) {
                    chatbots.add(new DialogScenario(list.getJSONObject(i)));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e("GetMissionChatbots", "Exception = " + e.getLocalizedMessage());
            chatbots.clear();
            chatbotsFailed = true;
        }
    }

    /** Runs the next chatbot in ChatActivity's auto-control mode, or opens the result after the last. */
    private void startNextChatbot() {
        // Also the exit when no chatbots were loaded, which covers every non-evaluation mission;
        // missionMode is therefore non-null whenever the intent below is built.
        if (chatbotIndex >= chatbots.size()) {
            finishMission();
            return;
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("chat_mode", ChatActivity.ChatMode.BOT.name());
        intent.putExtra("mission_id", missionId);
        intent.putExtra("mission_uid", missionUid);
        intent.putExtra("chatbot", chatbots.get(chatbotIndex));
        intent.putExtra("mission_mode", missionMode.toString());
        intent.putExtra("use_simple_result", useSimpleResult);
        intent.putExtra("auto_control", true);
        // Pre-increments the counter, so of three chatbots the first run gets "1/3" and leaves
        // chatbotIndex at 1.
        intent.putExtra("auto_control_progress", ++chatbotIndex + "/" + chatbots.size());
        startActivityForResult(intent, REQUEST_CHATBOT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, moves on to the next chatbot.
        if (requestCode == REQUEST_CHATBOT) {
            startNextChatbot();
        }
    }

    @Override
    protected void onDestroy() {
        // Tasks already queued still run after shutdown, but no new ones are accepted.
        sender.shutdown();
        super.onDestroy();
    }

    private void finishMission() {
        // Taken when the result screen opens, after the answers and any chatbot runs; start_time
        // is passed on as received.
        String finishTime = AppUtils.formatIsoDate(new Date());
        Intent intent;
        // An evaluation opens the evaluation result with the mission title; any other mission
        // opens the plain result with its type.
        if (missionType == 9 && missionMode != null && missionMode.isEvaluation()) {
            intent = new Intent(this, MissionEvaluationResultActivity.class);
            intent.putExtra("mission_title", missionName);
        } else {
            intent = new Intent(this, MissionResultActivity.class);
            intent.putExtra("mission_type", missionType);
        }
        intent.putExtra("appId", appId);
        intent.putExtra("courseId", courseId);
        intent.putExtra("missionId", missionId);
        intent.putExtra("start_time", startTime);
        intent.putExtra("finish_time", finishTime);
        startActivity(intent);
        finish();
    }
}
