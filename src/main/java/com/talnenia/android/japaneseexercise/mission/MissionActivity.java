package com.talnenia.android.japaneseexercise.mission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

import mission.Mission;
import mission.MissionProgress;

/**
 * Asks the questions MissionStartActivity hands over, one at a time from the current question
 * index, skipping those already answered correctly, and checks each answer against the question's
 * answer text. After the last one it starts the result screen (the evaluation result in an
 * evaluation mission's start, type 9) with the start and finish times, and finishes.
 */
public class MissionActivity extends AppCompatActivity {
    private int appId;
    private int courseId;
    private int missionId;
    private int missionType;
    private String missionName;
    private Mission.MissionType missionMode;
    private String startTime;
    private final ArrayList<MissionProgress> questions = new ArrayList<>();
    private int index;
    private boolean answered;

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
        missionMode = Mission.MissionType.fromKey(intent.getStringExtra("mission_mode"));
        startTime = intent.getStringExtra("start_time");
        ArrayList<MissionProgress> all = intent.getParcelableArrayListExtra("questions");
        ArrayList<Integer> corrected = intent.getIntegerArrayListExtra("mission_corrected_question_ids");
        int currentIndex = intent.getIntExtra("current_question_index", 0);

        if (all != null) {
            // From the current question to the end, then the ones before it.
            for (int i = 0; i < all.size(); i++) {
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

        showQuestion();
    }

    private void showQuestion() {
        if (index >= questions.size()) {
            finishMission();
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
            boolean correct = expected != null && expected.trim().equalsIgnoreCase(given);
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

    private void finishMission() {
        String finishTime = AppUtils.formatIsoDate(new Date());
        Intent intent;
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
