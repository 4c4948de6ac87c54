/*
 * Shows a mission's description (text with clickable links, an optional stored image, an optional
 * YouTube video) and lets the user start the mission. onCreate copies the intent extras into
 * fields and starts a background thread that reads the mission's questions from the local SQLite
 * "question" table; the start button is enabled only once that read yields at least one question.
 * A click runs StartMissionTask, which posts a start request to the server and stores the returned
 * current question id and start time on the activity. On success startMissionActivity hands all of
 * this state to MissionActivity and closes this screen.
 */
package com.talnenia.android.japaneseexercise.mission;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talnenia.android.japaneseexercise.widget.GrayoutButton;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import app.core.ApiClient;
import app.core.AppUtils;

import support.AsyncTaskCoroutine;

import jp.co.akademia.missionjapanese.R;

import mission.DatabaseHelper;
import mission.Mission;
import mission.MissionProgress;

import data.DataResetter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionStartActivity extends AppCompatActivity {
    private static final String TAG = "MissionStartActivity";
    private int appId;
    private int courseId;
    private int missionId;
    private int missionType;
    /**
     * Written by the background loader thread and read on the UI thread; stays null if
     * loadQuestionsAndEnable matches no case.
     */
    private ArrayList<MissionProgress> questions;
    private String missionName;
    private String userMissionRecordId;
    private ArrayList<Integer> correctedQuestionIds;
    private String missionUid;
    private Mission.MissionType missionMode;
    private boolean useSimpleResult;
    /**
     * Filled from the server's start response; compared against each question's stage (its "_id"
     * column) to pick the resume position.
     */
    private int currentQuestionId;
    private int numberOfQuiz;
    private String startTime;

    /**
     * Returns the index of the question after the one whose stage equals questionId, wrapping to 0
     * after the last one. Example with stages [10, 11, 12]: id 11 matches at index 1, so 2 is
     * returned; id 12 gives ++i == 3 == size, so 0 is returned. An empty list or an id that
     * matches no stage also gives 0.
     */
    private int findQuestionIndex(List<MissionProgress> questions, int questionId) {
        int i = 0;
        for (MissionProgress question : questions) {
            if (question.getStage() == questionId) {
                // 現在の質問の次の質問に移動
                return ++i == questions.size()? 0 : i;
            }
            ++i;
        }
        return 0;
    }

    /**
     * The numeric columns go through Integer.parseInt, the play times and durations (REAL columns)
     * through Double.parseDouble. A null or non-numeric value throws NumberFormatException.
     */
    private MissionProgress readQuestion(Cursor cursor) {
        // Column-to-setter mapping is not one-to-one by name: "_id" becomes stage, "question_id"
        // level, "mission_type" round, "question_type" order and "question_order" kind. Keep this
        // mapping if columns are renamed, since MissionActivity receives these objects.
        String stg = cursor.getString(cursor.getColumnIndex("_id"));
        String lvl = cursor.getString(cursor.getColumnIndex("question_id"));
        String rnd = cursor.getString(cursor.getColumnIndex("mission_type"));
        String q_ord = cursor.getString(cursor.getColumnIndex("question_order"));
        String label = cursor.getString(cursor.getColumnIndex("instruction"));
        String order =  cursor.getString(cursor.getColumnIndex("question_type"));
        String title = cursor.getString(cursor.getColumnIndex("question"));
        String note = cursor.getString(cursor.getColumnIndex("question_resource"));
        String q_rank =  cursor.getString(cursor.getColumnIndex("question_play_time"));
        String q_step = cursor.getString(cursor.getColumnIndex("question_play_duration"));
        String caption = cursor.getString(cursor.getColumnIndex("question_word"));
        String count = cursor.getString(cursor.getColumnIndex("answer_require_type"));
        String total = cursor.getString(cursor.getColumnIndex("answer_type"));
        String prompt = cursor.getString(cursor.getColumnIndex("answer"));
        String hint = cursor.getString(cursor.getColumnIndex("answer_resource"));
        String a_rank =  cursor.getString(cursor.getColumnIndex("answer_play_time"));
        String a_step = cursor.getString(cursor.getColumnIndex("answer_play_duration"));
        String extra = cursor.getString(cursor.getColumnIndex("answer_candidates"));
        String audio = cursor.getString(cursor.getColumnIndex("description"));
        String image = cursor.getString(cursor.getColumnIndex("description_reference"));
        String video = cursor.getString(cursor.getColumnIndex("description_link_title"));
        String text = cursor.getString(cursor.getColumnIndex("description_link"));

        Log.d(TAG, "question_id : " + stg + ", question_type : " + order);

        MissionProgress result = new MissionProgress();
        result.setStage(Integer.parseInt(stg));
        result.setLevel(Integer.parseInt(lvl));
        result.setRound(Integer.parseInt(rnd));
        result.setTitle(title);
        result.setOrder(Integer.parseInt(order));
        result.setKind(Integer.parseInt(q_ord));
        result.setLabel(label);
        result.setNote(note);
        // The cast truncates toward zero, so a stored play time of 12.7 becomes 12.
        result.setRank((int) Double.parseDouble(q_rank));
        result.setStep((int) Double.parseDouble(q_step));
        result.setCaption(caption);
        result.setCount(Integer.parseInt(count));
        result.setTotal(Integer.parseInt(total));
        result.setPrompt(prompt);
        result.setHint(hint);
        result.setPoints((int) Double.parseDouble(a_rank));
        result.setBonus((int) Double.parseDouble(a_step));
        result.setExtra(extra);
        result.setAudio(audio);
        result.setImage(image);
        result.setVideo(video);
        result.setText(text);

        return result;
    }

    /**
     * A weak reference keeps the running task from holding the activity alive. The result string
     * carries the outcome: "Success" when the server reports success, "Failure" when it reports
     * failure, and "Done" when an exception stopped processing first.
     */
    private static class StartMissionTask extends AsyncTaskCoroutine<String, String> {


        String url;
        WeakReference<MissionStartActivity> activityRef;

        StartMissionTask(MissionStartActivity activity) {
            // With courseId 5 and missionId 12 this path is "/courses/5/missions/12/start";
            // AppUtils.apiV2Url combines it with appId into the full URL.
            String apiPath = "/courses/" + activity.courseId + "/missions/" + activity.missionId + "/start";
            url = AppUtils.apiV2Url(activity.appId, apiPath);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            MissionStartActivity activity = activityRef.get();
            String result = "Done";
            try {
                HashMap<String, String> data = new HashMap<>();
                // The mission type is the only request parameter.
                data.put("mission_type", String.valueOf(activity.missionType));
                String bodyStr = ApiClient.fetchTextWithParams(activity, url, data);
                JSONObject json = new JSONObject(bodyStr);
                if (json.getBoolean("success")) {
                    if (json.has("result")) {
                        JSONObject data2 = json.getJSONObject("result");
                        // The question id defaults to 0 when the server omits it. A missing
                        // "start_time" makes getString throw, so "Success" is never assigned and
                        // the click ends with the failure toast.
                        activity.currentQuestionId = data2.optInt("current_question_id", 0);
                        // The server time is parsed as a local date-time and reformatted as an ISO
                        // string before MissionActivity receives it.
                        activity.startTime = AppUtils.formatIsoDate(
                                AppUtils.parseLocalDateTime(
                                        activity, data2.getString("start_time")));
                    }
                    result = "Success";
                } else {
                    result = "Failure";
                }
            } catch (IOException e) {
                // After either exception the result stays "Done", which onPostExecute treats the
                // same as a server failure.
                Log.e("PostStartMission", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("PostStartMission", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            MissionStartActivity activity = activityRef.get();
            Log.d("PostStartMission", result);
            // If the activity was already collected, nothing is shown or started.
            if (activity == null) {
                return;
            }
            switch (result) {
                case "Success":
                    activity.startMissionActivity();
                    break;
                case "Failure":
                case "Done":
                    // One toast covers both a server refusal and a request that never completed.
                    Toast.makeText(activity, R.string.toast_message_mission_start_failure, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void onStartClicked(View view) {
        // A new task is created per click, because an AsyncTask-style task instance runs only
        // once.
        new StartMissionTask(this).execute();
    }

    private static void loadDescriptionVideo(String videoPath, TextView linkView, com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer view) {
        // The video id is whatever remains after removing the watch-URL prefix; a link in any
        // other form is passed to the player unchanged.
        String videoId = videoPath.replace("https://www.youtube.com/watch?v=", "");
        // cueVideo loads the video from second 0 without starting playback; the link text is then
        // hidden but keeps its layout space.
        view.cueVideo(videoId, 0);
        linkView.setVisibility(View.INVISIBLE);
    }

    /**
     * Posted to the UI thread by loadQuestionsAndEnable. The progress bar is hidden in every case,
     * while the button stays disabled when no questions were loaded.
     */
    private void enableStartButton(GrayoutButton button, ProgressBar progressBar) {
        if (questions != null && questions.size() > 0) {
            button.setEnabled(true);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the background thread started in onCreate. Type 9 together with an evaluation mode
     * chooses the query by mode. Otherwise SINGLE loads all three types and every other mode
     * filters by mType. For example mType 2 in DEFAULT mode reads only rows with mission_type 2.
     * An evaluation mode not listed in the switch leaves questions as it was.
     */
    private void loadQuestionsAndEnable(int mType, int mId,
                                      GrayoutButton startButton,
                                      ProgressBar progressBar) {
        if (mType == 9 && missionMode.isEvaluation()) {
            switch (missionMode) {
                case WBS_EVALUATION:
                    questions = queryEvaluationQuestions(mId);
                    break;
                case QUIZ:
                    questions = queryRandomQuestions(mId, numberOfQuiz);
                    break;
                case EXAMINATION:
                    questions = queryAllTypeQuestions(mId);
                    break;
            }
        } else {
            if (missionMode != Mission.MissionType.SINGLE) {
                questions = queryQuestions(mId, mType);
            } else {
                questions = queryAllTypeQuestions(mId);
            }
        }
        // The views may only be touched on the main thread, so the result is posted there.
        runOnUiThread(() -> enableStartButton(startButton, progressBar));
    }

    private ArrayList<MissionProgress> queryQuestions(int mId, int mType) {
        ArrayList<MissionProgress> result = new ArrayList<>();
        SQLiteOpenHelper helper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // "question_id" is matched against the mission id. No ORDER BY is given, so rows come in
        // SQLite's natural order.
        Cursor cursor = db.query("question", null,
                "question_id = ? AND mission_type = ?",
                new String[] {
                        Integer.toString(mId),
                        Integer.toString(mType)
                },
                null, null, null);
        while (cursor.moveToNext()) {
            result.add(readQuestion(cursor));
        }
        // The cursor, database and helper are closed in that order once every row has been
        // converted.
        cursor.close();
        db.close();
        helper.close();
        return result;
    }

    private ArrayList<MissionProgress> queryAllTypeQuestions(int mId) {
        ArrayList<MissionProgress> result = new ArrayList<>();
        SQLiteOpenHelper helper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // Types 1 to 3 are queried one after another, so the list is grouped by type in that
        // order.
        for (int i = 1; i <= 3; ++i) {
            Cursor cursor = db.query("question", null,
                    "question_id = ? AND mission_type = ?",
                    new String[]{
                            Integer.toString(mId),
                            Integer.toString(i)
                    },
                    null, null, null);
            while (cursor.moveToNext()) {
                result.add(readQuestion(cursor));
            }
            cursor.close();
        }
        db.close();
        helper.close();
        return result;
    }

    private ArrayList<MissionProgress> queryEvaluationQuestions(int mId) {
        // Uses a fixed 4 per type, so at most 12 questions.
        return queryRandomQuestions(mId, 4);
    }

    private ArrayList<MissionProgress> queryRandomQuestions(int mId, int numberOfQuestions) {
        ArrayList<MissionProgress> result = new ArrayList<>();
        SQLiteOpenHelper helper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // Each type is shuffled with RANDOM() and limited to numberOfQuestions rows. With the
        // default numberOfQuiz of 4 this gives up to 12 questions, and a type with fewer rows
        // contributes all of its rows.
        for (int i = 1; i <= 3; ++i) {
            Cursor cursor = db.query("question", null,
                    "question_id = ? AND mission_type = ?",
                    new String[]{
                            Integer.toString(mId),
                            Integer.toString(i)
                    },
                    null, null, "RANDOM()",
                    String.valueOf(numberOfQuestions));
            while (cursor.moveToNext()) {
                result.add(readQuestion(cursor));
            }
            cursor.close();
        }
        db.close();
        helper.close();
        return result;
    }

    /**
     * The title depends on the mode first and then on missionType. Any missionType outside 1 to 3
     * in the typed branches produces an empty title.
     */
    private void setActionBarTitle(ActionBar actionBar) {
        int strId;
        if (missionMode != Mission.MissionType.DEFAULT) {
            if (missionMode == Mission.MissionType.WBS_PRACTICE) {
                if (missionType == 1) {
                    strId = R.string.activity_title_mission_start_reading;
                } else if (missionType == 2) {
                    strId = R.string.activity_title_mission_start_writing;
                } else if (missionType == 3) {
                    strId = R.string.activity_title_mission_start_listening;
                } else {
                    actionBar.setTitle("");
                    return;
                }
            } else if (missionMode == Mission.MissionType.ABILITY_PRACTICE) {
                // In ABILITY_PRACTICE, types 1 and 2 map to writing and reading, the reverse of
                // WBS_PRACTICE.
                if (missionType == 1) {
                    strId = R.string.activity_title_mission_start_writing;
                } else if (missionType == 2) {
                    strId = R.string.activity_title_mission_start_reading;
                } else if (missionType == 3) {
                    strId = R.string.activity_title_mission_start_listening;
                } else {
                    actionBar.setTitle("");
                    return;
                }
            } else {
                // All other non-default modes get the evaluation title or the generic start title,
                // whatever their missionType.
                strId = missionMode.isEvaluation() ?
                        R.string.activity_title_mission_start_evaluation :
                        R.string.activity_mission_start;
            }
        } else {
            if (missionType == 1) {
                strId = R.string.activity_title_mission_start_word;
            } else if (missionType == 2) {
                strId = R.string.activity_title_mission_start_phrase;
            } else if (missionType == 3) {
                strId = R.string.activity_title_mission_start_dialog;
            } else {
                actionBar.setTitle("");
                return;
            }
        }
        actionBar.setTitle(strId);
    }

    /**
     * Must run only after the question load and the start task have both filled their fields,
     * which the disabled button and the "Success" check ensure.
     */
    private void startMissionActivity() {
        Intent intent = new Intent(getApplicationContext(), MissionActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("course_id", courseId);
        intent.putExtra("mission_id", missionId);
        intent.putExtra("mission_type", missionType);
        intent.putExtra("mission_name", missionName);
        intent.putExtra("user_mission_record_id", userMissionRecordId);
        // The corrected ids arrive under the extra "mission_corrected_answers" but are forwarded
        // under "mission_corrected_question_ids".
        intent.putIntegerArrayListExtra("mission_corrected_question_ids", correctedQuestionIds);
        intent.putParcelableArrayListExtra("questions", questions);
        intent.putExtra("mission_uid", missionUid);
        intent.putExtra("mission_mode", missionMode.toString());
        intent.putExtra("use_simple_result", useSimpleResult);
        intent.putExtra("number_of_quiz", numberOfQuiz);
        intent.putExtra("start_time", startTime);
        // The resume index is computed here from the loaded list and the server's current question
        // id.
        intent.putExtra("current_question_index", findQuestionIndex(questions, currentQuestionId));
        startActivity(intent);
        // Finishing removes this screen, so going back from MissionActivity skips it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_start);

        // 前画面からコピーデータ取得、メンバ変数に設定
        Intent intent = getIntent();
        // Missing extras fall back to 0 for the ids and type, false for use_simple_result and 4
        // for number_of_quiz. The mode string is converted to an enum through
        // Mission.MissionType.fromKey.
        int appIdParam = intent.getIntExtra("appId", 0);
        int courseIdParam = intent.getIntExtra("course_id", 0);
        int missionIdParam = intent.getIntExtra("mission_id", 0);
        int missionTypeParam = intent.getIntExtra("mission_type", 0);
        String missionNameParam = intent.getStringExtra("mission_name");
        String userMissionRecordIdParam = intent.getStringExtra("user_mission_record_id");
        String missionDetailParam = intent.getStringExtra("mission_detail");
        String missionDetailImageParam = intent.getStringExtra("mission_detail_image");
        String missionDetailVideoParam = intent.getStringExtra("mission_detail_video");
        ArrayList<Integer> correctedQuestionIdsParam = intent.getIntegerArrayListExtra("mission_corrected_answers");
        String missionUidParam = intent.getStringExtra("mission_uid");
        String missionModeParam = intent.getStringExtra("mission_mode");
        boolean useSimpleResultParam = intent.getBooleanExtra("use_simple_result", false);
        int numberOfQuizParam = intent.getIntExtra("number_of_quiz", 4);

        appId = appIdParam;
        courseId = courseIdParam;
        missionId = missionIdParam;
        missionType = missionTypeParam;
        missionName = missionNameParam;
        userMissionRecordId = userMissionRecordIdParam;
        correctedQuestionIds = correctedQuestionIdsParam;
        missionUid = missionUidParam;
        missionMode = Mission.MissionType.fromKey(missionModeParam);
        useSimpleResult = useSimpleResultParam;
        numberOfQuiz = numberOfQuizParam;

        // アクションバー表示
        setActionBarTitle(getSupportActionBar());

        // LinkMovementMethod makes any link spans in the description text clickable.
        TextView descriptionTextView = findViewById(R.id.description_text_view);
        descriptionTextView.setText(missionDetailParam);
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView descriptionImageView = findViewById(R.id.description_image_view);
        descriptionImageView.setVisibility(View.GONE);
        FrameLayout descriptionFrame = findViewById(R.id.description_frame);
        descriptionFrame.setVisibility(View.VISIBLE);

        // An image appears only when a non-empty image name is given. It is loaded through a
        // DataResetter scoped to the mission uid and replaces the description frame.
        if (missionDetailImageParam != null && !missionDetailImageParam.isEmpty()) {
            DataResetter resetter = new DataResetter(this);

            resetter.setUid(missionUidParam);

            Bitmap image = resetter.loadBitmap(missionDetailImageParam);
            descriptionImageView.setImageBitmap(image);
            descriptionImageView.setVisibility(View.VISIBLE);
            descriptionFrame.setVisibility(View.GONE);
        }

        // スタートボタンの設定
        GrayoutButton startButton = findViewById(R.id.mission_start_button);
        // Kept disabled until the background question load reports at least one question.
        startButton.setEnabled(false);
        startButton.setOnClickListener((view) -> onStartClicked(view));

        ProgressBar progressBar = findViewById(R.id.mission_start_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // 動画の表示
        YouTubePlayerView descriptionVideo = findViewById(R.id.mission_description_video);
        TextView descriptionVideoLink = findViewById(R.id.mission_description_video_link);
        descriptionVideoLink.setText(missionDetailVideoParam);
        // An empty video string hides both the player and its link text.
        if (missionDetailVideoParam.isEmpty()) {
            descriptionVideo.setVisibility(View.GONE);
            descriptionVideoLink.setVisibility(View.GONE);
        } else {
            // Registering the player as a lifecycle observer lets it follow this activity's
            // lifecycle.
            getLifecycle().addObserver(descriptionVideo);
            // The callback runs once the player is initialized, and only then is the video cued.
            descriptionVideo.getYouTubePlayerWhenReady(youTubePlayer -> loadDescriptionVideo(
                    missionDetailVideoParam, descriptionVideoLink, youTubePlayer));
        }

        // The SQLite reads run off the main thread; the button and progress bar are passed in so
        // the loader can update them when it finishes.
        new Thread(() -> loadQuestionsAndEnable(
                missionTypeParam, missionIdParam, startButton, progressBar))
                .start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item handling is left entirely to the default implementation.
        return super.onOptionsItemSelected(item);
    }
}
