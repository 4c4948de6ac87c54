/*
 * Runs a spoken Japanese conversation exercise, either with a server chatbot scenario (BOT) or in
 * a matched chat between users (NORMAL). Audio from AudioRecorder is streamed to a bound
 * SpeechService. Final recognized text is checked for length against the expected line and then
 * auto-sent, or the user sends it by hand, through ServerTask. In BOT mode, ChatbotResponseTask
 * turns the server reply into scored user, response and hint messages: it converts both texts to
 * hiragana and asks the server for a similarity percentage. Each message goes into the messages
 * list and out as a local broadcast, and its media sources are queued and played one at a time by
 * MediaPlayer or text-to-speech. Background threads reach the UI only through runOnUiThread
 * helpers.
 */
package com.talnenia.android.japaneseexercise.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.grabner.circleprogress.CircleProgressView;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import support.AsyncTaskCoroutine;
import support.AsyncTaskCoroutines;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.talnenia.android.japaneseexercise.support.service.SpeechService;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.conversation.ChatDialogFragment;
import app.conversation.ChatListFragment;
import app.conversation.ChatStyle;
import app.conversation.DialogScenario;

import dialogs.AppSwitchDialog;

import app.settings.ChatbotSettings;

import jp.co.akademia.missionjapanese.R;

import mission.ChatMessage;
import mission.MatchingInfo;
import mission.MediaSource;
import mission.Mission;
import mission.User;

import audio.AudioRecorder;

import api.ApiClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields below are read and written on the main thread, on the nested tasks' threads and on
 * scheduler threads. Only enqueueSources and playNextSource are synchronized, so the source queue
 * is the one structure guarded against concurrent access.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * The mode comes from the "chat_mode" intent extra through valueOf, so the extra must spell
     * one of these two names exactly. BOT loads a scenario and scores answers. NORMAL enters a
     * matching chat and polls it every ten seconds.
     */
    public enum ChatMode {
        BOT,
        NORMAL
    }

    /**
     * Wraps fetchLevenshteinScore so ChatbotResponseTask can submit it to the executor and wait on
     * the Future. The activity is held only through a weak reference.
     */
    private static class SpeechScoreTask implements Callable<Double> {

        private WeakReference<ChatActivity> activityRef;
        private final String text1;
        private final String text2;

        /**
         * ChatbotResponseTask passes the expected hiragana as text1 and the user's hiragana as
         * text2, and they reach the request form in that order.
         */
        SpeechScoreTask(ChatActivity activity, String txt1, String txt2) {
            this.text1 = txt1;
            this.text2 = txt2;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Double call() throws IOException, JSONException {
            // The call blocks on the network on an executor thread. Any IOException or
            // JSONException reaches the waiting task as an ExecutionException from Future.get, and
            // that task's catch block handles it.
            return activityRef.get().fetchLevenshteinScore(this.text1, this.text2);
        }

    }

    /**
     * Same wrapper pattern for fetchSubstitution. Only SubstitutionCheckTask submits it.
     */
    private static class SubstitutionTask implements Callable<String> {

        private WeakReference<ChatActivity> activityRef;
        private final String text;

        SubstitutionTask(ChatActivity activity, String text) {
            this.text = text;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public String call() throws IOException, JSONException {
            return activityRef.get().fetchSubstitution(this.text);
        }

    }

    /**
     * Wraps fetchHiragana. ChatbotResponseTask and AnswerCheckTask each submit two of these before
     * waiting on either, so the expected text and the spoken text are converted in parallel.
     */
    private static class HiraganaTask implements Callable<String> {

        private WeakReference<ChatActivity> activityRef;
        private final String text;

        HiraganaTask(ChatActivity activity, String text) {
            this.text = text;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public String call() throws IOException, JSONException {
            return activityRef.get().fetchHiragana(this.text);
        }

    }

    /**
     * One POST per instance, to the URL given at construction. That URL is compared by string
     * equality with the activity's URL builders, both to pick the form fields and to pick how
     * onPostExecute reads the reply. Replies are handled for the matching enter, matching dialog,
     * mission start and chatbot dialog endpoints.
     */
    private static class ServerTask extends AsyncTaskCoroutine<String, String> {

        private WeakReference<ChatActivity> activityRef;
        /**
         * Read once on the constructing thread and sent as the "apikey" header of the request.
         */
        private String apiKey;
        private String url;
        /**
         * Set through setMessage before execute. It is the "text" form field for both dialog
         * endpoints.
         */
        private String message;

        ServerTask(ChatActivity activity, String url) {
            this.url = url;
            this.activityRef = new WeakReference<>(activity);
            this.apiKey = AppPreferences.getApiKey(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChatActivity activity = activityRef.get();
            // Without a prior setMessage the text field is sent as an empty string.
            if (this.message == null) {
                this.message = "";
            }
            // The spinner stays visible until onPostExecute hides it, whatever the outcome.
            activity.loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            ChatActivity activity = activityRef.get();
            HttpUrl reqUrl = HttpUrl.parse(url);

            // HttpUrl.parse returns null for a string it cannot parse, including the empty string
            // the URL builders return when matchingInfo or missionId is missing. In that case no
            // request is sent and the result is "".
            if (reqUrl == null)
                return "";

            HttpUrl requestUrl = reqUrl.newBuilder().build();
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Form fields per endpoint: mission start sends the scenario name as conv_id, and
            // chatbot dialog sends text, role (1 or 2) and response time in seconds. Matching
            // dialog sends only text, and matching enter sends an empty form.
            if (this.url.equals(activity.missionStartUrl())) {
                formBuilder = formBuilder.add("conv_id", activity.scenario.getName());
            } else if (this.url.equals(activity.chatbotDialogUrl())) {
                formBuilder = formBuilder
                        .add("text", this.message)
                        .add("role_id", String.valueOf(activity.role))
                        .add("response_time", String.valueOf(activity.responseTime));
            } else if (this.url.equals(activity.matchingDialogUrl())) {
                formBuilder = formBuilder.add("text", this.message);
            }
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(formBody)
                    .addHeader("apikey", this.apiKey)
                    .build();
            String result = "";
            Log.d("ChatActivity:ServerTask", "Source URL: " + requestUrl.toString());
            try {
                // execute() runs synchronously, so doInBackground blocks until the reply arrives
                // or the client gives up with an IOException.
                ResponseBody body = ApiClient.getInstance().getClient()
                        .newCall(request)
                        .execute()
                        .body();
                // A missing body yields "". onPostExecute then fails to parse it and only hides
                // the spinner.
                if (body == null) {
                    return "";
                }
                String jsonString = body.string();
                JSONObject json = new JSONObject(jsonString);

                Log.d("ChatActivity:ServerTask", "Result String: " + jsonString);

                // getBoolean throws when "success" is absent, which lands in the JSONException
                // catch. Only the "result" object is passed on, as a string. A false success or a
                // missing result leaves "".
                boolean success = json.getBoolean("success");
                Log.d("ChatActivity:ServerTask", "Success: " + success);
                if (success && json.has("result")) {
                    result = json.getJSONObject("result").toString();
                }
            } catch (IOException e) {
                Log.e("ChatActivity:ServerTask", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("ChatActivity:ServerTask", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // Every failure path returns "". Because onPostExecute parses the result first for
            // every endpoint, an empty result skips all branches.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("ChatActivity:ServerTask", "onPostExecute");
            ChatActivity activity = activityRef.get();
            try {
                JSONArray chats;
                // Without a "chats" key the result itself is parsed as the array
                String chatsJson = result;
                // This parse runs before any branch. A result that is not a JSON object throws
                // here and skips all branches, including the bare-array fallback.
                JSONObject jObj = new JSONObject(result);
                // Matching entry: every chat record becomes a ChatMessage. Type 1 marks a message
                // from the other side, and any other type marks the user's own. All records are
                // posted, and each missing field throws and ends the loop.
                if (this.url.equals(activity.matchingEnterUrl())) {
                    if (jObj.has("chats"))
                        chatsJson = jObj.getJSONArray("chats").toString();
                    chats = new JSONArray(chatsJson);
                    for (int i = 0; i < chats.length(); i++) {
                        JSONObject chat = chats.getJSONObject(i);
                        Log.d("ChatActivity:ServerTask", "chat = " + chat.toString());
                        ChatMessage message = new ChatMessage();
                        message.setName(chat.getString("name"));
                        if (chat.getInt("type") == 1) {
                            message.setFromUser(false);
                        } else {
                            message.setFromUser(true);
                        }
                        message.setImage(chat.getString("image"));
                        message.setText(chat.getString("message"));
                        message.setTime(chat.getString("created"));
                        activity.postChatMessage(message);
                    }
                } else if (this.url.equals(activity.matchingDialogUrl())) {
                    if (jObj.has("chats"))
                        chatsJson = jObj.getJSONArray("chats").toString();
                    chats = new JSONArray(chatsJson);
                    for (int i = 0; i < chats.length(); i++) {
                        JSONObject chat = chats.getJSONObject(i);
                        Log.d("ChatActivity:ServerTask", "chat = " + chat.toString());
                        ChatMessage message = new ChatMessage();
                        message.setName(chat.getString("name"));
                        if (chat.getInt("type") == 1) {
                            message.setFromUser(false);
                        } else {
                            message.setFromUser(true);
                        }
                        message.setImage(chat.getString("image"));
                        message.setText(chat.getString("message"));
                        message.setTime(chat.getString("created"));
                        if (!activity.messages.contains(message))
                            activity.postChatMessage(message);
                    }
                } else if (this.url.equals(activity.missionStartUrl())) {
                    JSONObject job = new JSONObject(result);
                    int matchingId = job.getInt("id");
                    String dateString = job.getString("start_at");
                    // isoFormat parses "yyyy-MM-dd'T'HH:mm:ss" as UTC. A value with another shape
                    // throws ParseException, caught below, and matchingInfo stays unset.
                    Date startAt = activity.isoFormat.parse(dateString);
                    dateString = job.getString("end_at");
                    Date endAt = activity.isoFormat.parse(dateString);
                    JSONObject missionJson = job.getJSONObject("mission");
                    // The mission JSON carries its id under a second key, mission_id, before it is
                    // handed to the Mission constructor.
                    missionJson.put("mission_id", missionJson.get("id"));
                    Mission mission = new Mission(missionJson.toString());
                    User master = new User(job.getString("master"));
                    ArrayList<User> players = new ArrayList<>();
                    String status = job.getString("status");

                    activity.matchingInfo =
                            new MatchingInfo(matchingId, startAt, endAt, mission, master, players, status);
                    // The first chatbot dialog request follows at once. No message is set on it,
                    // so it sends an empty text with the current role and responseTime.
                    new ServerTask(activity, activity.chatbotDialogUrl()).execute();
                } else if (this.url.equals(activity.chatbotDialogUrl())) {
                    JSONObject job = new JSONObject(result);
                    new ChatbotResponseTask(activity)
                            .execute(job);
                }
            } catch (JSONException e) {
                Log.e("ChatActivity:ServerTask", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("ChatActivity:ServerTask", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Reached after every branch and after parse errors, so the spinner never stays on
            // once a ServerTask finishes its post step.
            activity.loadingIndicator.setVisibility(View.INVISIBLE);
        }

        /**
         * Must be called before execute. onPreExecute turns a still-null message into "".
         */
        void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Handles one chatbot turn. It scores the user's input against the previously expected line,
     * builds the response and hint messages, queues their sources, posts everything, and updates
     * input buttons, retry state and the end-of-conversation total. The progress updates carry no
     * values; they only keep the spinner visible.
     */
    private static class ChatbotResponseTask extends AsyncTaskCoroutines<JSONObject, Integer, String> {

        private WeakReference<ChatActivity> activityRef;
        /**
         * Captured before doInBackground runs, because buildBotMessage there overwrites
         * activity.expectedText with the next line. Scoring and the retry resend must use the line
         * that was expected when the user answered.
         */
        private String expected = null;

        ChatbotResponseTask(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            ChatActivity activity = activityRef.get();
            activity.loadingIndicator.setVisibility(View.VISIBLE);
            this.expected = activity.expectedText;
        }

        @Override
        protected String doInBackground(JSONObject... args) {
            ChatActivity activity = activityRef.get();
            JSONObject job = args[0];
            String result = "Error";
            if (job != null) {
                try {
                    // Every one of these keys is required, and a missing one throws into the outer
                    // catch. In that case nothing is posted and input stays disabled. The
                    // "components" object must hold both a response array and a hint array.
                    String input = job.getString("input");
                    String response = job.getString("response");
                    String hint = job.getString("hint");
                    JSONObject components = job.getJSONObject("components");
                    JSONArray responseFrags = components.getJSONArray("response");
                    JSONArray hintFrags = components.getJSONArray("hint");
                    ChatMessage responseMessage;
                    ChatMessage hintMessage;

                    responseMessage = null;
                    hintMessage = null;
                    String bgImage = null, bgVideo = null;

                    // The background is optional. When present, it must contain both image and
                    // video keys.
                    if (job.has("background")) {
                        JSONObject background = job.getJSONObject("background");
                        bgImage = background.getString("image");
                        bgVideo = background.getString("video");
                    }

                    // Hint sources are queued only when the hint ends the conversation or this
                    // setting is on. Otherwise the hint is shown but not played.
                    boolean removeCorrectAnswer = activity.settings.isRemoveCorrectAnswer();

                    publishProgress();
                    // isValidText rejects "" and the string "null". Such a turn is not scored: no
                    // user text or result is posted and scores is unchanged.
                    if (!activity.isValidText(input)) {
                        responseMessage = activity.buildNormalMessage(responseFrags, response);
                        activity.enqueueSources(responseMessage.getSources(), false);
                        publishProgress();
                        hintMessage = activity.buildBotMessage(hintFrags, hint, bgImage, bgVideo);
                        if (hintMessage.isEnd() || removeCorrectAnswer)
                            activity.enqueueSources(hintMessage.getSources(), false);
                    } else {
                        // removeNoise strips bracketed notes, whitespace and the Japanese full
                        // stop and comma, so formatting differences do not affect the length or
                        // score.
                        String expectedFixed = activity.removeNoise(expected);
                        String inputFixed = activity.removeNoise(input);

                        publishProgress();
                        String inputHiragana = inputFixed;
                        String expectedHiragana = expectedFixed;
                        Double proximity;
                        SpannableString detailDesc;
                        String evaluation;
                        ChatMessage.TextColor color;
                        try {
                            // In substitution mode the cleaned texts are compared as they are
                            if (!activity.scenario.isUseSubstitution()) {
                                // Both conversions are submitted before either get(), so the two
                                // server calls overlap.
                                Future<String> inputHiraganaFuture =
                                        activity.executor.submit(new HiraganaTask(activity, inputFixed));

                                Future<String> expectedHiraganaFuture =
                                        activity.executor.submit(new HiraganaTask(activity, expectedFixed));

                                inputHiragana = inputHiraganaFuture.get();
                                expectedHiragana = expectedHiraganaFuture.get();
                            }
                            publishProgress();
                            // fetchLevenshteinScore returns the server's distance times 100. A
                            // distance of 0.85 becomes 85.0, which is shown as "Score = 85.00 %"
                            // under the default locale.
                            Future<Double> speechScoreFuture =
                                    activity.executor.submit(new SpeechScoreTask(activity, expectedHiragana, inputHiragana));

                            proximity = speechScoreFuture.get();
                            result = String.format(Locale.getDefault(), "Score = %.2f %%", proximity);

                            // conversationEnded is true only for the reply to the automatic resend
                            // after a retry. That reply's score is not added to the average, and
                            // no user or result messages are posted for it.
                            if (!activity.conversationEnded) {
                                activity.scores.add(proximity);
                            }

                            publishProgress();
                            // An exact 100.0 skips the diff and leaves the detail empty. Any lower
                            // score shows the character diff of the two hiragana strings.
                            detailDesc = (proximity != 100.0)
                                    ? activity.diffSpannable(inputHiragana, expectedHiragana) : SpannableString.valueOf("");
                            publishProgress();
                            evaluation = activity.evaluationText(proximity);
                            color = activity.colorForScore(proximity);
                        } catch (Exception e) {
                            evaluation = "Error";
                            detailDesc = SpannableString.valueOf(evaluation);
                            color = ChatMessage.TextColor.RED;
                            result = "Error";
                            e.printStackTrace();
                        }

                        // Built after scoring. buildNormalMessage increments retryCount when the
                        // server replies with the not-understood sentence, and that count decides
                        // the posting below.
                        responseMessage = activity.buildNormalMessage(responseFrags, response);
                        activity.enqueueSources(responseMessage.getSources(), false);
                        hintMessage = activity.buildBotMessage(hintFrags, hint, bgImage, bgVideo);
                        if (hintMessage.isEnd() || removeCorrectAnswer)
                            activity.enqueueSources(hintMessage.getSources(), false);

                        if (!activity.conversationEnded) {
                            activity.addUserText(input);
                            // With simple results the user sees a colored grade label from
                            // evaluationText and colorForScore. Otherwise they see the diff and
                            // the numeric score line.
                            if (activity.useSimpleResult) {
                                activity.postSystemText(evaluation, color);
                            } else {
                                activity.addSpannableMessage(detailDesc);
                                activity.addTextMessage(result);
                            }
                        }
                    }
                    publishProgress();
                    // Messages are posted and playback starts only when the server understood the
                    // answer. On a retry they are skipped, and the expected line is resent below
                    // instead.
                    if (activity.retryCount == 0) {
                        activity.postChatMessage(responseMessage);
                        activity.postChatMessage(hintMessage);
                        activity.playNextSource();
                    }

                    // The fixed closing sentence, which buildBotMessage also marks as final, ends
                    // the conversation: the average is posted and input stays disabled.
                    if (hintMessage.getText().equals("以上でこの会話を終わります。")) {
                        // Running mean of all recorded scores
                        double total = 0;
                        // Incremental mean: for scores 60 then 90, the total goes 60, then 60 +
                        // (90 - 60) / 2 = 75. An empty list leaves 0, which finishIfComplete
                        // treats as a fail because it is below 80.
                        int k = 0;
                        for (double s : activity.scores) {
                            total += (s - total) / ++k;
                        }
                        activity.totalScore = total;
                        result = String.format(Locale.getDefault(), "Total Score = %.2f %%", total);
                        activity.addSystemText(result);
                        activity.disableInput();
                    } else {
                        activity.enableInput();
                    }

                    // After a not-understood reply, the expected line itself is sent as the user's
                    // answer with a response time of 0. retryCount is reset, and conversationEnded
                    // makes the next reply unscored.
                    if (activity.retryCount >= 1) {
                        activity.responseTime = 0;
                        activity.postUserInput(this.expected);
                        activity.retryCount = 0;
                        activity.conversationEnded = true;
                        return null;
                    }

                    // Reached only by normal turns, so the flag set by a retry lasts for exactly
                    // one reply.
                    activity.conversationEnded = false;
                } catch (JSONException e) {
                    Log.e("CA::ChatbotResponseTask", "JSONException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            activityRef.get().loadingIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            activityRef.get().loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used in substitution scenarios. It replaces the recognized text with the server's
     * substituted text, puts that in the edit box, and auto-sends when it is long enough compared
     * with expectedText.
     */
    private static class SubstitutionCheckTask extends AsyncTaskCoroutine<String, String> {

        private WeakReference<ChatActivity> activityRef;

        SubstitutionCheckTask(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... args) {
            ChatActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            String input = args[0];
            if (input == null) {
                return null;
            }

            String fixedInput;

            try {
                // The noise is removed before substitution. Any failure falls back to the raw
                // recognized text, so the box still gets the user's words.
                Future<String> futureExpected =
                        activity.executor.submit(new SubstitutionTask(activity, activity.removeNoise(input)));

                fixedInput = futureExpected.get();
            } catch (Exception e) {
                e.printStackTrace();
                fixedInput = input;
            }

            return fixedInput;
        }

        @Override
        protected void onPostExecute(String fixedInput) {
            ChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Example: an 8-character substituted input against a 10-character expected line gives
            // 80%, which passes a threshold of 75. An empty expected line gives Infinity for a
            // non-empty input, so it always passes, and NaN for an empty one, so it never passes.
            String expected = activity.expectedText;
            if (fixedInput != null && expected != null) {
                activity.messageEdit.setText(fixedInput);
                double inputLength = fixedInput.length();
                double expectedLength = expected.length();
                double inputPercentage = (inputLength / expectedLength) * 100;
                float threshold = activity.settings.getSubmitThreshold().getValue();
                Log.d("ChatActivity", "Input Percentage = " + inputPercentage);
                Log.d("ChatActivity", "Submit threshold = " + threshold);
                // micOffButton is clickable only while showStopButton is in effect, so auto-send
                // happens only while recording is still on. The send click then stops the
                // recording.
                boolean isClickable = activity.micOffButton.isClickable();
                boolean compared = inputPercentage >= threshold;

                if (compared && isClickable)
                    activity.sendButton.performClick();

                // Clears the flag set in onSpeechRecognized so the next final result can start
                // another substitution check.
                activity.substitutionChecking = false;
            }
        }

    }

    /**
     * Used in scenarios without substitution. It converts both texts to hiragana and reports
     * whether the spoken length reaches the submit-threshold percentage of the expected length. A
     * true result auto-sends while recording is active.
     */
    private static class AnswerCheckTask extends AsyncTaskCoroutine<String, Boolean> {

        private WeakReference<ChatActivity> activityRef;

        AnswerCheckTask(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            ChatActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            String expected = args[0];
            String input = args[1];
            if (expected == null || input == null) {
                return null;
            }

            String hiraganaInput = null;
            String hiraganaExpect = null;

            try {
                Future<String> futureExpected =
                        activity.executor.submit(new HiraganaTask(activity, activity.removeNoise(expected)));

                Future<String> futureInput =
                        activity.executor.submit(new HiraganaTask(activity, activity.removeNoise(input)));

                // get() blocks until each conversion finishes. An exception from either lands in
                // the catch and leaves that side null.
                hiraganaExpect = futureExpected.get();
                hiraganaInput = futureInput.get();
                Log.d("ChatActivity", "Expected: " + hiraganaExpect);
                Log.d("ChatActivity", "Speaking: " + hiraganaInput);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed conversion leaves a null, so null is returned and onPostExecute does not
            // submit; it still clears answerChecking.
            if (hiraganaInput == null || hiraganaExpect == null) {
                return null;
            }
            // Lengths are compared in hiragana so kanji and kana spellings count alike. Example: a
            // 9-character reading against a 12-character expected reading gives 75%, which passes
            // a threshold of 70.
            double inputLength = hiraganaInput.length();
            double expectedLength = hiraganaExpect.length();
            double inputPercentage = (inputLength / expectedLength) * 100;
            float threshold = activity.settings.getSubmitThreshold().getValue();
            Log.d("ChatActivity", "Input Percentage = " + inputPercentage);
            Log.d("ChatActivity", "Submit threshold = " + threshold);

            return inputPercentage >= threshold;
        }

        @Override
        protected void onPostExecute(Boolean compared) {
            ChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Boolean.TRUE.equals treats the null returned on errors as false, so a failed check
            // never sends.
            if (Boolean.TRUE.equals(compared) && activity.micOffButton.isClickable())
                activity.sendButton.performClick();

            activity.answerChecking = false;
        }
    }

    /**
     * Runs the blocking fetch callables the tasks submit and wait on. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * A single-thread scheduler created in onCreate. It runs the auto-control progress ticks, the
     * partial-result re-arm timer and, in NORMAL mode, the ten-second matching poll.
     */
    private ScheduledExecutorService scheduler;
    private ChatMode chatMode;
    private MatchingInfo matchingInfo;
    private User user;
    /**
     * Incremented by buildNormalMessage for each not-understood reply. At 1 or more,
     * ChatbotResponseTask resends the expected line and resets it to 0.
     */
    private int retryCount = 0;
    /**
     * True from a retry resend until the next normal turn. While true, a reply is not scored and
     * no user or result messages are posted.
     */
    private boolean conversationEnded = false;
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * The line the user is expected to say next, set by buildBotMessage from concatenated
     * transcripts. The answer checks and the next score compare against it.
     */
    private String expectedText = "";
    /**
     * Accumulates final speech results, each with a leading space, until clearInput resets it.
     * removeNoise later strips the spaces.
     */
    private String recognizedText = "";
    /**
     * One entry per scored turn; the closing turn averages them into totalScore.
     */
    private ArrayList<Double> scores = new ArrayList<>();
    /**
     * 1 or 2, matching the speak-first and listen-first labels in buildWelcomeMessage. It must be
     * set before startMission, because the chatbot dialog request sends it.
     */
    private int role;
    /**
     * Seconds between startRecording and stopRecording. It is sent with the next chatbot dialog
     * request.
     */
    private double responseTime = 0.0;
    private boolean useSimpleResult;
    /**
     * The progress timer adds 0.1 to progressValue every 100 ms, so the value grows about one unit
     * per second. Near 30, onProgressChanged presses send, which gives roughly a thirty-second
     * answer window in auto-control mode.
     */
    private ScheduledFuture<?> progressTask;
    private float progressValue = 0.0f;
    private CircleProgressView progressView;
    /**
     * The last text handed to text-to-speech. finishIfComplete compares it with the closing
     * sentence to decide whether to end the activity.
     */
    private String lastSpokenText = "";
    private double totalScore = 0;
    private boolean autoControl;
    /**
     * True while a MediaPlayer or a text-to-speech utterance is running. playNextSource starts the
     * next source only while it is false.
     */
    private boolean playing = false;
    /**
     * A first-in, first-out queue of sources waiting to be played, guarded by the synchronized
     * enqueueSources and playNextSource.
     */
    private ArrayList<MediaSource> pendingSources = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private TextToSpeechManager ttsManager;
    private Mission.MissionType missionType;
    private ChatbotSettings settings;
    /**
     * Set when a substitution check starts, so overlapping final results do not start a second
     * one.
     */
    private boolean substitutionChecking = false;
    /**
     * Same guard for AnswerCheckTask, cleared in its onPostExecute.
     */
    private boolean answerChecking = false;
    private long recordStartTime = 0L;
    /**
     * The repeating task that sets showPartialResult every 500 ms while the speech service is
     * bound.
     */
    private ScheduledFuture<?> micTask;
    private SimpleDateFormat isoFormat;
    private SimpleDateFormat displayFormat;
    private boolean recording = false;
    private ImageButton sendButton;
    private ProgressBar loadingIndicator;
    private EditText messageEdit;
    private ImageButton micOnButton;
    private ImageButton micOffButton;
    /**
     * Re-armed every 500 ms by micTask and cleared after each partial result, so partial text is
     * redrawn at most about twice a second.
     */
    private boolean showPartialResult;

    private AudioRecorder recorder;

    private SpeechService speechService;

    private LocalBroadcastManager broadcastManager;
    private DialogScenario scenario;
    private String missionUid;
    private int missionId;
    private int appId;


    /**
     * Bridges the recorder to the speech service: starting, audio chunks and stopping are
     * forwarded. Each callback does nothing while no service is bound.
     */
    private final AudioRecorder.RecorderListener recorderListener =
            new AudioRecorder.RecorderListener() {

                @Override
                public void onAudioRecorded(byte[] ba, int size) {
                    if (speechService == null) {
                        return;
                    }
                    speechService.sendAudio(ba, size);
                }

                @Override
                public void onRecordingStopped() {
                    if (speechService == null)
                        return;
                    speechService.stopStreaming();
                }

                @Override
                public void onRecordingStarted() {
                    if (speechService == null)
                        return;
                    // Streaming starts with the new recorder's own sample rate, so the service
                    // decodes the audio at the rate it was captured.
                    speechService.startStreaming(recorder.getSampleRate());
                }
            };

    /**
     * Receives recognition events from SpeechService. All edit-box updates go through
     * runOnUiThread because these callbacks are not assumed to run on the main thread.
     */
    private final SpeechService.SpeechListener speechListener = new SpeechService.SpeechListener() {
        private void showRecognizingHint() {
            messageEdit.setText(R.string.chat_placeholder_in_recognizing);
        }

        private void showRecognizedText() {
            messageEdit.setText(recognizedText);
        }

        private void showPartialText(String text) {
            messageEdit.setText(text);
        }

        @Override
        public void onSpeechFinished() {
            Log.d("ChatActivity", "onSpeechFinished()");
        }

        @Override
        public void onSpeechRecognized(String text, boolean isFinal) {
            // The recorder buffer, while a recorder exists, is reset on every final result, even
            // an empty one, before the empty check returns.
            AudioRecorder currentRecorder = recorder;
            if (isFinal && currentRecorder != null) {
                currentRecorder.resetBuffer();
            }
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (isFinal) {
                Log.d("ChatActivity", "onSpeechRecognized FINAL = " + text);
                // Results carrying "|" keep, for each space-separated chunk, only the part before
                // the first "|". For example, "a|x b|y" becomes "ab", which is appended after a
                // space.
                if (text.contains("|")) {
                    String[] chunks = text.split(" ");
                    StringBuilder cleanBuilder = new StringBuilder();
                    for (String c : chunks) {
                        String[] frags = c.split("\\|");
                        cleanBuilder.append(frags[0]);
                    }
                    recognizedText = recognizedText.concat(" ").concat(cleanBuilder.toString());
                } else {
                    recognizedText = recognizedText.concat(" ").concat(text);
                }

                // Substitution scenarios show a waiting hint and check through the server. Others
                // show the raw text and run the length check in hiragana.
                if (scenario != null && scenario.isUseSubstitution()) {
                    runOnUiThread(() -> showRecognizingHint());
                    // While a check is pending, later final results still extend recognizedText
                    // but start no new task.
                    if (!substitutionChecking) {
                        substitutionChecking = true;
                        new SubstitutionCheckTask(ChatActivity.this)
                                .execute(recognizedText);
                    }
                } else {
                    runOnUiThread(() -> showRecognizedText());
                    // Only one answer check runs at a time; it is cleared in
                    // AnswerCheckTask.onPostExecute.
                    if (!answerChecking) {
                        answerChecking = true;
                        new AnswerCheckTask(ChatActivity.this)
                                .execute(expectedText, recognizedText);
                    }
                }
            } else {
                Log.d("ChatActivity", "onSpeechRecognized Recognizing... = " + text);
                // Partial results are drawn only when the 500 ms timer has re-armed the flag. Each
                // partial is shown appended to the final text gathered so far.
                if (showPartialResult) {
                    String partialText = recognizedText.concat(" ").concat(text);
                    runOnUiThread(() -> showPartialText(partialText));
                    Log.d("ChatActivity", "updateRecognitionDisplay");
                }
                showPartialResult = false;
            }
        }

        @Override
        public void onSpeechError(Throwable t) {
            t.printStackTrace();
            enableInput();
        }
    };


    /**
     * Bound in onStart and unbound in onStop. While connected, it attaches speechListener, fixes
     * the recognition language and runs the partial-display timer.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private void enableRecognitionDisplay() {
            showPartialResult = true;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // fromBinder and addListener need a connected binder, so the listener is attached here
            // and detached in onStop.
            speechService = SpeechService.fromBinder(binder);
            speechService.addListener(speechListener);
            // The timer starts immediately and fires every 500 ms. It uses the scheduler, so the
            // scheduler must exist before onStart binds the service.
            speechService.setLanguageCode2("ja-JP");
            // This timer re-arms the partial-result display; it is cancelled when the service
            // disconnects or the activity stops.
            micTask = scheduler.scheduleAtFixedRate(() -> enableRecognitionDisplay(),
                    0, 500, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            speechService = null;
            if (micTask != null) {
                micTask.cancel(true);
                micTask = null;
            }
        }
    };

    /**
     * Shown as a black plain message carrying the diff spans.
     */
    private void addSpannableMessage(SpannableString detailDesc) {
        postMessage(detailDesc, ChatMessage.TextColor.BLACK);
    }

    /**
     * Sets the view and counter back to 0. The task reference is dropped only once it has been
     * cancelled, so startProgress can schedule a new one.
     */
    private void resetProgress() {
        progressView.setValue(0.0f);
        progressValue = 0.0f;
        if (this.progressTask != null && this.progressTask.isCancelled()) {
            this.progressTask = null;
        }
    }

    private void addTextMessage(String result) {
        postMessage(result, ChatMessage.TextColor.BLACK);
    }

    private void broadcastPrefsChanged() {
        Intent intent = new Intent();
        intent.setAction("chat_broadcast_action_change_prefs");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only String and SpannableString are accepted. Any other type throws Error at once, before
     * anything reaches the UI thread.
     */
    private void postMessage(Object message, ChatMessage.TextColor color) {
        if (!(message instanceof String) && !(message instanceof SpannableString))
            throw new Error();
        // buildMessage runs on the main thread, and from there postChatMessage posts appendMessage
        // again.
        runOnUiThread(() -> buildMessage(message, color));
    }

    /**
     * The message travels as an intent extra in a local broadcast, which the list and dialog
     * screens can pick up.
     */
    private void broadcastMessage(ChatMessage message) {
        Intent intent = new Intent();
        intent.setAction("chat_broadcast_action_dialog_change_text");
        intent.putExtra("message", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every path that adds a message ends here, so messages is only appended on the main thread.
     */
    private void postChatMessage(ChatMessage message) {
        runOnUiThread(() -> appendMessage(message));
    }

    private void broadcastFlashAll() {
        Intent intent = new Intent();
        intent.setAction("chat_broadcast_action_dialog_flash_all");
        broadcastManager.sendBroadcast(intent);
    }

    private void addUserText(String input) {
        postUserText(input, ChatMessage.TextColor.BLACK);
    }

    private void broadcastReload() {
        Intent intent = new Intent();
        intent.setAction("chat_boardcast_action_should_reload");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the message as the user's and stamps it with the display time on the main thread.
     */
    private void postUserText(String userText, ChatMessage.TextColor color) {
        runOnUiThread(() -> createUserText(userText, color));
    }

    /**
     * Sending goes through the main thread, so a background task can queue the resend of the
     * expected line.
     */
    private void postUserInput(String userInput) {
        runOnUiThread(() -> sendUserInput(userInput));
    }

    private void enableInput() {
        runOnUiThread(() -> enableButtons());
    }

    private void disableInput() {
        runOnUiThread(() -> disableButtons());
    }

    private void addSystemText(String text) {
        postSystemText(text, ChatMessage.TextColor.BLACK);
    }

    /**
     * System texts carry the evaluation color, or black from addSystemText.
     */
    private void postSystemText(String text, ChatMessage.TextColor evaColor) {
        runOnUiThread(() -> createSystemText(text, evaColor));
    }

    /**
     * The dialog screen receives the hint mode from settings and the mission uid as arguments.
     */
    private void showDialogScreen() {
        ChatDialogFragment chatDialogFragment = new ChatDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hintMode", settings.getHintMode().getValue());
        args.putString("missionUID", missionUid);
        chatDialogFragment.setArguments(args);
        runOnUiThread(() -> replaceWithDialog(chatDialogFragment));
    }

    /**
     * Empties both the box and the accumulated recognition. A new recording or send therefore
     * starts from nothing.
     */
    private void clearInput() {
        messageEdit.setText("");
        recognizedText = "";
    }

    /**
     * The list screen receives the messages gathered so far as a parcelable list argument.
     */
    private void showChatList() {
        Bundle args = new Bundle();
        args.putParcelableArrayList("chat_messages", messages);
        ChatListFragment chatListFragment = new ChatListFragment();
        chatListFragment.setArguments(args);
        runOnUiThread(() -> replaceWithList(chatListFragment));
    }

    /**
     * Returns "" until matchingInfo exists. ServerTask then sends nothing and compares unequal to
     * the other builders' URLs.
     */
    private String chatbotDialogUrl() {
        if (this.matchingInfo != null) {
            return "https://service.example/api/v1/chatbot/" + this.matchingInfo.getId() + "/dialog";
        } else {
            return "";
        }
    }

    /**
     * Picking option 0 or 1 calls onRoleSelected, which sets the role and starts the mission.
     */
    private void showRoleDialog() {
        String[] choices = {getString(R.string.chat_dialog_role_speak_first),
                getString(R.string.chat_dialog_role_listen_first)};

        new AppSwitchDialog()
                .setTitle(getString(R.string.chat_dialog_role_title))
                .setOptions(choices)
                .setOnOptionSelected(this::onRoleSelected)
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * missionId 0 means no mission id was passed, so the URL is empty and ServerTask sends
     * nothing.
     */
    private String missionStartUrl() {
        if (missionId != 0)
            return "https://service.example/api/v1/chatbot/mission/" + missionId + "/start";
        return "";
    }

    private void startMission() {
        new ServerTask(this, missionStartUrl())
                .execute();
    }

    /**
     * Deletes every parenthesized segment, in ASCII or full-width brackets in any pairing, along
     * with whitespace and the Japanese full stop and comma. The lazy .+? ends each segment at the
     * first closing bracket. Example: "はい（yes）、 そうです。" becomes "はいそうです". Empty brackets are left,
     * because .+ needs at least one character.
     */
    private String removeNoise(String input) {
        String regex = "(\\(.+?\\))|(（.+?）)|(（.+?\\))|(\\(.+?）)|\\s|。|、";
        Pattern noisePattern = Pattern.compile(regex);
        Matcher matcher = noisePattern.matcher(input);
        if (matcher.find()) {
            input = matcher.replaceAll("");
        }
        return input;
    }

    /**
     * diffMain(typed, expected): text found only in expected (INSERT) is underlined on a light
     * green background, and text only in typed (DELETE) is struck through in red on light pink.
     * Equal runs stay plain. i holds where the current segment starts, so each span covers just
     * that segment.
     */
    private SpannableString diffSpannable(String typed, String expected) {
        DiffMatchPatch matcher = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> diffs = matcher.diffMain(typed, expected);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int i = 0;
        for (DiffMatchPatch.Diff d : diffs) {
            if (d.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
                ssb.append(d.text);
            } else {
                if (d.operation.equals(DiffMatchPatch.Operation.INSERT)) {
                    ssb.append(d.text);
                    ssb.setSpan(new UnderlineSpan(), i, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new BackgroundColorSpan(AppUtils.rgbFromHex("e6", "ff", "e6")), i, ssb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (d.operation.equals(DiffMatchPatch.Operation.DELETE)) {
                    ssb.append(d.text);
                    ssb.setSpan(new StrikethroughSpan(), i, ssb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), i, ssb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new BackgroundColorSpan(AppUtils.rgbFromHex("ff", "e6", "e6")), i,
                            ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Moving i to the builder's end after every segment keeps the next span from covering
            // earlier text.
            i = ssb.length();
        }
        return SpannableString.valueOf(ssb);
    }

    /**
     * Starts the tick timer only if none is running. Repeated calls while the auto-control window
     * is open do not speed it up.
     */
    private void startProgress() {
        if (this.progressTask == null || this.progressTask.isDone()) {
            this.progressTask = scheduler.scheduleAtFixedRate(() -> incrementProgress(),
                    100, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Special missions use three bands (below 50, below 80, 80 and over); others use four (below
     * 40, 60, 80). Example: 55 is BLUE for a special mission and YELLOW otherwise.
     */
    private ChatMessage.TextColor colorForScore(double score) {
        ChatMessage.TextColor color;
        if (missionType.isSpecial()) {
            if (score < 50)
                color = ChatMessage.TextColor.RED;
            else if (score < 80)
                color = ChatMessage.TextColor.BLUE;
            else
                color = ChatMessage.TextColor.GREEN;
        } else {
            if (score < 40)
                color = ChatMessage.TextColor.RED;
            else if (score < 60)
                color = ChatMessage.TextColor.YELLOW;
            else if (score < 80)
                color = ChatMessage.TextColor.BLUE;
            else
                color = ChatMessage.TextColor.GREEN;
        }
        return color;
    }

    /**
     * Any previous recorder is stopped and replaced, so at most one is active. The start time set
     * here becomes responseTime in stopRecording.
     */
    private void startRecording() {
        if (recorder != null) {
            recorder.stop();
        }
        recorder = new AudioRecorder(recorderListener);
        recorder.start();
        recording = true;
        runOnUiThread(() -> showStopButton());
        recordStartTime = System.currentTimeMillis();
    }

    /**
     * Uses the same bands as colorForScore. Special missions prefix the label with a mark, so 85
     * gets the excellent label with a double-circle prefix.
     */
    private String evaluationText(double score) {
        String text = "";
        if (missionType.isSpecial()) {
            if (score < 50)
                text = "×" + getString(R.string.mission_answer_evaluation_less_lower);
            else if (score < 80)
                text = "○" + getString(R.string.mission_answer_evaluation_less_good);
            else
                text = "◎" + getString(R.string.mission_answer_evaluation_excellent);
        } else {
            if (score < 40)
                text = getString(R.string.mission_answer_evaluation_less_lower);
            else if (score < 60)
                text = getString(R.string.mission_answer_evaluation_less_good);
            else if (score < 80)
                text = getString(R.string.mission_answer_evaluation_less_passing);
            else
                text = getString(R.string.mission_answer_evaluation_excellent);
        }
        return text;
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            playing = false;
        }
    }

    /**
     * Tries the extensions in the listed order. The first existing file wins, so an mp3 shadows an
     * m4a of the same name.
     */
    private String resolveRecordFile(String filename) {
        String[] extensions = new String[]{"mp3", "m4a", "wav"};
        return resolveRecordPath(filename, extensions);
    }

    private void cancelProgress() {
        if (this.progressTask != null)
            this.progressTask.cancel(true);
    }

    private String resolveRecordPath(String filename, String[] extensions) {
        // String.replace changes every occurrence of "question/" into "questions/", not only the
        // first.
        String realFileName = filename.replace("question/", "questions/");
        for (String ext : extensions) {
            String recordPath = AppUtils.getStorageDirectory(this)
                    + realFileName + "." + ext;
            File file = new File(recordPath);
            if (file.exists())
                return recordPath;
        }
        // An empty result tells the message builders to fall back to speaking the transcript.
        return "";
    }

    /**
     * The recording flag is cleared even when no recorder exists. responseTime changes only when a
     * recorder was running; for example, 4500 ms since the start gives 4.5.
     */
    private void stopRecording() {
        recording = false;
        if (recorder != null) {
            recorder.stop();
            recorder = null;
            runOnUiThread(() -> showStartButton());
            long delta = System.currentTimeMillis() - recordStartTime;
            responseTime = delta / 1000.0;
        }
    }

    /**
     * Blocking POST that returns the server's hiragana reading. The result is "" on an HTTP
     * failure or a false success flag, and null on a missing body; a missing key throws
     * JSONException.
     */
    private String fetchHiragana(String text) throws IOException, JSONException {
        FormBody formBody = new FormBody.Builder()
                .add("text", text)
                .build();
        Request request = new Request.Builder()
                .url("https://service.example/api/v1/chatbot/util/hiraganaization")
                .addHeader("Accept", "application/json")
                .addHeader("apikey", AppPreferences.getApiKey(this))
                .post(formBody)
                .build();

        Response response = ApiClient.getInstance().getClient()
                .newCall(request)
                .execute();
        String result = "";
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null)
                return null;
            String jsonString = body.string();
            JSONObject json = new JSONObject(jsonString);
            if (json.getBoolean("success")) {
                result = json.getJSONObject("result")
                        .getString("hiragana");
            }
        } else {
            response.close();
        }
        return result;
    }

    private String matchingDialogUrl() {
        if (this.matchingInfo != null) {
            return "https://service.example/api/v1/matching/" + this.matchingInfo.getId() + "/dialog";
        } else {
            return "";
        }
    }

    private String matchingEnterUrl() {
        if (this.matchingInfo != null) {
            return "https://service.example/api/v1/matching/" + this.matchingInfo.getId() + "/enter";
        } else {
            return "";
        }
    }

    /**
     * The distance is multiplied by 100 to give a percentage: 0.85 becomes 85.0. Any non-success
     * reply or missing body returns 0.0, which grades as the lowest band.
     */
    private double fetchLevenshteinScore(String text1, String text2) throws IOException, JSONException {
        FormBody formBody = new FormBody.Builder()
                .add("text1", text1)
                .add("text2", text2)
                .build();
        Request request = new Request.Builder()
                .url("https://service.example/api/v1/chatbot/util/levenshtein")
                .addHeader("Accept", "application/json")
                .addHeader("apikey", AppPreferences.getApiKey(this))
                .post(formBody)
                .build();

        Response response = ApiClient.getInstance().getClient()
                .newCall(request)
                .execute();
        double result = 0.0;
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null)
                return 0;
            String jsonString = body.string();
            JSONObject json = new JSONObject(jsonString);
            if (json.getBoolean("success")) {
                result = json.getJSONObject("result")
                        .getDouble("distance");
                result = result * 100;
            }
        } else {
            response.close();
        }
        return result;
    }

    /**
     * Blocking GET with the text URL-encoded as UTF-8. It reads matchingInfo's id, so it needs a
     * started mission. The input text comes back unchanged unless the server reports success.
     */
    private String fetchSubstitution(String text) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url("https://service.example/api/v1/chatbot/" + matchingInfo.getId() + "/substitution?text="
                        + URLEncoder.encode(text, "UTF-8"))
                .addHeader("Accept", "application/json")
                .addHeader("apikey", AppPreferences.getApiKey(this))
                .get()
                .build();

        Response response = ApiClient.getInstance().getClient()
                .newCall(request)
                .execute();
        String result = text;
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null)
                return null;
            String jsonString = body.string();
            JSONObject json = new JSONObject(jsonString);
            if (json.getBoolean("success")) {
                result = json.getJSONObject("result")
                        .getString("text");
            }
        } else {
            response.close();
        }

        return result;
    }

    /**
     * Compares exact class names, so a subclass of the given class does not count as present.
     */
    private boolean hasFragment(Class<?> clazz) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f.getClass().getName().equals(clazz.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The input must not be null. Both "" and the literal string "null" count as no answer.
     */
    private boolean isValidText(String input) {
        return !input.equals("") && !input.equals("null");
    }

    /**
     * Needs chatMode, scenario and autoControl already set and the scheduler created, so onCreate
     * calls it after reading the intent. In BOT mode, the manual role choice defers startMission
     * to onRoleSelected.
     */
    private void initViews() {
        this.messageEdit = (EditText) findViewById(R.id.messageEdit);
        this.sendButton = (ImageButton) findViewById(R.id.chatSendButton);
        this.micOnButton = (ImageButton) findViewById(R.id.micOnButton);
        this.micOffButton = (ImageButton) findViewById(R.id.micOffButton);
        this.loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        this.progressView = (CircleProgressView) findViewById(R.id.progress);

        switch (this.chatMode) {
            case NORMAL:
                // NORMAL: enter the matching chat now, then poll its dialog every ten seconds,
                // starting after one second.
                new ServerTask(this, matchingEnterUrl())
                        .execute();
                this.scheduler.scheduleAtFixedRate(() -> pollMatchingDialog(), 1, 10, TimeUnit.SECONDS);
                break;
            case BOT:
                // Single-role scenarios force role 2. Auto-control picks 1 or 2 at random, because
                // nextInt(2) gives 0 or 1.
                if (scenario.isOnlySingleRole()) {
                    this.role = 2;
                } else if (!autoControl) {
                    showRoleDialog();
                    break;
                } else {
                    this.role = new Random().nextInt(2) + 1;
                    Log.d("ChatActivity", "user select the role=" + this.role);
                }
                startMission();
                break;
        }

        sendButton.setOnClickListener(this::onSendClicked);
        micOnButton.setOnClickListener(this::onMicOnClicked);
        micOffButton.setOnClickListener(this::onMicOffClicked);


        // The progress ring is shown and started from 0 only in auto-control mode. The listener is
        // attached in both modes.
        if (autoControl) {
            progressView.setValue(0.0f);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
        }
        progressView.setOnProgressChangedListener(this::onProgressChanged);
    }

    private void buildMessage(Object text, ChatMessage.TextColor color) {
        ChatMessage message = new ChatMessage();
        if (text instanceof String)
            message.setText((String) text);
        else
            message.setSpannable((SpannableString) text);
        message.setTime(displayFormat.format(new Date()));
        message.setColor(color);
        postChatMessage(message);
    }

    /**
     * Messages with empty text are dropped. Before the first kept message, a welcome message built
     * from the current role is added to the list, but it is not broadcast.
     */
    private void appendMessage(ChatMessage item) {
        if (item.getText().toString().isEmpty()) {
            Log.d("ChatActivity", "addMessage() message is empty");
            return;
        }

        if (this.messages.size() == 0) {
            ChatMessage welcome = buildWelcomeMessage();
            this.messages.add(welcome);
        }

        this.messages.add(item);
        broadcastMessage(item);
    }

    private void createUserText(String text, ChatMessage.TextColor color) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(true);
        message.setText(text);
        message.setTime(displayFormat.format(new Date()));
        message.setColor(color);
        postChatMessage(message);
    }

    private void createSystemText(String text, ChatMessage.TextColor evaColor) {
        ChatMessage message = new ChatMessage();
        message.setSystem(true);
        message.setText(text);
        message.setTime(displayFormat.format(new Date()));
        message.setColor(evaColor);
        postChatMessage(message);
    }

    /**
     * The value is a float sum of 0.1 steps that may miss 30.0 exactly, so a small window around
     * 30 triggers the send.
     */
    private void onProgressChanged(float v) {
        if (v > 29.95f && v < 30.05f) {
            runOnUiThread(() -> sendButton.performClick());
        }
    }

    private void pollMatchingDialog() {
        new ServerTask(this, matchingDialogUrl())
                .execute();
    }

    /**
     * performClick from the timers and check tasks calls this listener directly, so the enabled
     * check keeps sends from overlapping while input is disabled.
     */
    private void onSendClicked(View view) {
        if (!sendButton.isEnabled())
            return;

        if (recording)
            stopRecording();

        String message;
        disableInput();

        message = messageEdit.getText().toString();

        // An empty box in auto-control mode is ignored until the 30-second mark. After that, "-"
        // is sent so the conversation moves on. Outside auto-control, an empty box does nothing.
        if (TextUtils.isEmpty(message)) {
            if (autoControl) {
                if (this.progressValue < 30.0f) {
                    enableInput();
                    return;
                }
                cancelProgress();
                message = "-";
            } else {
                enableInput();
                return;
            }
        } else {
            if (autoControl)
                cancelProgress();
        }
        // The send happens on the main thread. The box and recognition buffer are cleared right
        // away, and buttons stay disabled until the reply re-enables them.
        postUserInput(message);
        clearInput();
        if (autoControl)
            resetProgress();
        broadcastFlashAll();
    }

    /**
     * Ignored while audio plays. Otherwise the button toggles: start clears old text and records,
     * and a second press stops.
     */
    private void onMicOnClicked(View view) {
        if (this.playing)
            return;

        if (!recording) {
            clearInput();
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onMicOffClicked(View view) {
        if (recording)
            stopRecording();
    }

    private void popFragmentStack() {
        getSupportFragmentManager().popBackStack();
    }

    private void onSettingsChanged(View v) {
        broadcastPrefsChanged();
    }

    /**
     * Frees the player slot and moves to the next queued source.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        playing = false;
        playNextSource();
    }

    /**
     * Both modes send the text the same way and differ only in the dialog URL. The reply goes
     * through ServerTask's matching branch.
     */
    private void sendUserInput(String input) {
        switch (this.chatMode) {
            case NORMAL:
                ServerTask messageSend = new ServerTask(this, matchingDialogUrl());
                messageSend.setMessage(input);
                messageSend.execute();
                break;
            case BOT:
                messageSend = new ServerTask(this, chatbotDialogUrl());
                messageSend.setMessage(input);
                messageSend.execute();
                break;
        }
    }

    /**
     * The enabled and disabled states also swap the icons, so the buttons show when input is
     * accepted.
     */
    private void enableButtons() {
        micOnButton.setEnabled(true);
        sendButton.setEnabled(true);
        Drawable micIcon = ResourcesCompat.getDrawable(getResources(),
                R.drawable.answer_record, null);
        Drawable sendIcon = ResourcesCompat.getDrawable(getResources(),
                R.drawable.air_plane, null);
        micOnButton.setImageDrawable(micIcon);
        sendButton.setImageDrawable(sendIcon);
    }

    private void disableButtons() {
        micOnButton.setEnabled(false);
        sendButton.setEnabled(false);
        Drawable micIcon = ResourcesCompat.getDrawable(getResources(),
                R.drawable.gray_answer_record, null);
        Drawable sendIcon = ResourcesCompat.getDrawable(getResources(),
                R.drawable.gray_air_plane, null);
        micOnButton.setImageDrawable(micIcon);
        sendButton.setImageDrawable(sendIcon);
    }

    /**
     * The fragment is added on top, not replacing the one below, and put on the back stack. Back
     * or popFragmentStack returns to the previous screen.
     */
    private void replaceWithDialog(ChatDialogFragment dialogFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit,
                        R.animator.pop_enter, R.animator.pop_exit)
                .add(R.id.container, dialogFragment)
                .addToBackStack("fragment")
                .commit();
    }

    private void replaceWithList(ChatListFragment chatListFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit,
                        R.animator.pop_enter, R.animator.pop_exit)
                .add(R.id.container, chatListFragment)
                .addToBackStack("fragment")
                .commit();
    }

    /**
     * The dialog's index is 0-based, so role = which + 1 maps the first choice to 1.
     */
    private void onRoleSelected(String name, int which) {
        this.role = which + 1;
        Log.d("ChatActivity", "user select the role=" + this.role);
        startMission();
    }

    /**
     * Runs on the scheduler thread every 100 ms and advances the counter and ring by 0.1 per tick.
     */
    private void incrementProgress() {
        this.progressView.setValue(this.progressValue += 0.1f);
    }

    /**
     * micOffButton's clickability doubles as the recording signal that both check tasks read
     * before auto-sending.
     */
    private void showStopButton() {
        micOnButton.setVisibility(View.INVISIBLE);
        micOnButton.setClickable(false);
        micOffButton.setVisibility(View.VISIBLE);
        micOffButton.setClickable(true);
    }

    private void showStartButton() {
        micOnButton.setVisibility(View.VISIBLE);
        micOnButton.setClickable(true);
        micOffButton.setVisibility(View.INVISIBLE);
        micOffButton.setClickable(false);
    }

    /**
     * The role label falls back to "UNKNOWN" when role is neither 1 nor 2, as happens when no role
     * has been chosen yet.
     */
    private ChatMessage buildWelcomeMessage() {
        ChatMessage message = new ChatMessage();
        message.setSystem(true);
        String roleString = "UNKNOWN";
        switch (this.role) {
            case 1:
                roleString = getString(R.string.chat_dialog_role_speak_first);
                break;
            case 2:
                roleString = getString(R.string.chat_dialog_role_listen_first);
                break;
        }
        String text = String.format(getString(R.string.chat_first_message),
                scenarioName(), roleString);
        message.setText(text);
        message.setTime(displayFormat.format(new Date()));
        return message;
    }

    /**
     * Runs when the play queue empties. If auto-record is on and the mic is enabled, recording
     * starts. In auto-control mode the answer timer starts, and after the closing sentence the
     * activity finishes with result true only when the average is 80 or more.
     */
    private void finishIfComplete() {
        if (micOnButton.isEnabled() && settings.isAutoRecord()) {
            if (!recording) {
                micOnButton.performClick();
            }
        }
        if (autoControl) {
            startProgress();
            if (lastSpokenText.equals("以上でこの会話を終わります。")) {
                Intent actData = new Intent();
                Bundle args = new Bundle();
                args.putBoolean("result", totalScore >= 80);
                actData.putExtras(args);
                setResult(Activity.RESULT_OK, actData);
                finish();
            }
        }
    }

    /**
     * Concatenates the fragment transcripts and furigana into one bot message, with one media
     * source per fragment. A recorded file is used when one exists; otherwise the transcript is
     * spoken. A non-empty transcript becomes the next expectedText.
     */
    private ChatMessage buildBotMessage(JSONArray components, String response,
                                        String backgroundImage, String backgroundVideo) {
        ChatMessage message = new ChatMessage();
        message.setBot(true);
        message.setTime(displayFormat.format(new Date()));

        StringBuilder responseTextBuilder = new StringBuilder();
        StringBuilder furiganaTextBuilder = new StringBuilder();

        // With no fragments, the plain response string is spoken as a single source.
        if (components.length() == 0) {
            if (!response.isEmpty()) {
                MediaSource source = MediaSource.fromText(response);
                message.addSource(source);
            }
        } else {
            try {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject frag = components.getJSONObject(i);
                    String transcript = frag.getString("transcript");
                    String furigana = frag.getString("furigana");
                    MediaSource source;
                    if (frag.has("recordPath")) {
                        String recordPath = frag.getString("recordPath");
                        String filePath = this.resolveRecordFile(recordPath);
                        if (!filePath.isEmpty()) {
                            source = MediaSource.fromFile(filePath);
                        } else {
                            source = MediaSource.fromText(transcript);
                        }
                    } else {
                        source = MediaSource.fromText(transcript);
                    }
                    message.addSource(source);
                    responseTextBuilder.append(transcript);
                    furiganaTextBuilder.append(furigana);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String responseText = responseTextBuilder.toString();
        String furiganaText = furiganaTextBuilder.toString();

        if (!responseText.equals("")) {
            this.expectedText = responseText;
            message.setText(responseText);
            message.setFurigana(furiganaText);
        } else {
            // When fragments give no text, the raw response is shown as both text and furigana and
            // flagged as coming from input. expectedText is left unchanged.
            if (!response.equals("")) {
                message.setText(response);
                message.setFurigana(response);
                message.setFromInput(true);
            }
        }

        // The fixed closing sentence becomes a final system message instead of a bot message.
        if (message.getText().equals("以上でこの会話を終わります。")) {
            message.setBot(false);
            message.setSystem(true);
            message.setFinal(true);
        }

        message.record(this, this.missionUid, backgroundImage, backgroundVideo);

        return message;
    }

    /**
     * Same assembly as buildBotMessage, except that furigana is optional per fragment and
     * expectedText is never touched. The not-understood sentence is marked for retry.
     */
    private ChatMessage buildNormalMessage(JSONArray components, String response) {
        ChatMessage message = new ChatMessage();

        message.setTime(displayFormat.format(new Date()));
        StringBuilder responseTextBuilder = new StringBuilder();
        StringBuilder furiganaTextBuilder = new StringBuilder();

        if (components.length() == 0) {
            if (!response.isEmpty()) {
                MediaSource source = MediaSource.fromText(response);
                message.addSource(source);
            }
        } else {
            try {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject frag = components.getJSONObject(i);
                    String transcript = frag.getString("transcript");
                    String furigana = "";
                    if (frag.has("furigana")) {
                        furigana = frag.getString("furigana");
                    }
                    MediaSource source;
                    if (frag.has("recordPath")) {
                        String recordPath = frag.getString("recordPath");
                        String filePath = this.resolveRecordFile(recordPath);
                        if (!filePath.isEmpty()) {
                            source = MediaSource.fromFile(filePath);
                        } else {
                            source = MediaSource.fromText(transcript);
                        }
                    } else {
                        source = MediaSource.fromText(transcript);
                    }
                    message.addSource(source);
                    responseTextBuilder.append(transcript);
                    furiganaTextBuilder.append(furigana);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String responseText = responseTextBuilder.toString();
        String furiganaText = furiganaTextBuilder.toString();
        Log.d("ChatActivity", "responseTextConcat = [" + responseText + "]");
        if (!responseText.isEmpty()) {
            message.setText(responseText);
            message.setFurigana(furiganaText);
        } else if (!response.isEmpty()) {
            message.setText(response);
            message.setFurigana(response);
        }

        // Each not-understood reply raises retryCount, which ChatbotResponseTask checks to resend
        // the expected line.
        if (message.getText().equals("よくわかりません。もう一度おねがいします。")) {
            this.retryCount++;
        }

        if (message.getText().equals("よくわかりません。もう一度おねがいします。")) {
            message.markNotUnderstood();
            message.markRetry();
        }

        return message;
    }

    /**
     * Any previous player is stopped and released first. prepare() is synchronous. If the file
     * cannot be opened, playback moves on to the next source instead of stopping.
     */
    private void playAudio(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
            playNextSource();
            return;
        }
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
        mediaPlayer.start();
        playing = true;
    }

    /**
     * A matching chat (NORMAL mode) has no scenario: it has no name and shows as a message list.
     */
    private String scenarioName() {
        return scenario != null ? scenario.getName() : "";
    }

    /**
     * NORMAL mode has no scenario, so it always uses the messaging list.
     */
    private ChatStyle chatStyle() {
        return scenario != null ? scenario.getStyle() : ChatStyle.Messaging;
    }

    /**
     * A tapped message is played again: its sources replace the queue (instant) or join it.
     */
    public void selectMessage(int messageId, boolean instant) {
        // Looks the message up by id. Ids not in messages do nothing.
        for (ChatMessage message : messages) {
            if (message.getId() == messageId) {
                enqueueSources(message.getSources(), instant);
                playNextSource();
                return;
            }
        }
    }

    /**
     * The list and dialog screens redraw what they show.
     */
    public void updateChatView() {
        broadcastReload();
    }

    /**
     * Instant mode stops current audio and speech and empties the queue before adding, so the new
     * sources play next. Otherwise they join the end.
     */
    public synchronized void enqueueSources(ArrayList<MediaSource> sources, boolean instant) {
        if (instant) {
            if (playing) {
                stopPlayback();
                ttsManager.stop();
                playing = false;
            }
            pendingSources.clear();
        }
        pendingSources.addAll(sources);
    }

    /**
     * Any recording is stopped before the next source starts. For speech, playing becomes true
     * only when the utterance's onStart callback fires. Null text is skipped recursively, and an
     * empty queue runs finishIfComplete on the main thread.
     */
    public synchronized void playNextSource() {
        if (recording) {
            stopRecording();
        }
        if (!playing) {
            if (!pendingSources.isEmpty()) {
                MediaSource source = pendingSources.remove(0);
                if (source.getType() != null) {
                    if (source.getType().isFile()) {
                        playAudio(source.getValue());
                    } else if (source.getType().isText()) {
                        String ttsText = source.getValue();
                        if (ttsText != null) {
                            this.lastSpokenText = ttsText;
                            ttsManager.registerText(ttsText);
                        } else {
                            playNextSource();
                        }
                    }
                }
            } else {
                runOnUiThread(() -> finishIfComplete());
            }
        }
    }

    /**
     * Replaces the default exit animation with a slide to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide2_out_right);
    }

    /**
     * With more than one fragment, the default back handling pops the top one; otherwise the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * The order matters: the scheduler and date formats must exist before initViews, which can
     * schedule polling and start requests, and settings must exist before the first reply uses it.
     * The screen type comes from the scenario's style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        scheduler = Executors.newSingleThreadScheduledExecutor();
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Joins the device's localized medium date pattern and time pattern with a space. The
        // result stamps every message in the local time zone.
        String pattern = ((SimpleDateFormat) DateFormat.getMediumDateFormat(getApplicationContext()))
                .toLocalizedPattern() + " " + ((SimpleDateFormat) DateFormat.getTimeFormat(getApplicationContext()))
                .toLocalizedPattern();
        displayFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        displayFormat.setTimeZone(TimeZone.getDefault());

        Intent intent = getIntent();
        this.appId = intent.getIntExtra("appId", 0);
        // valueOf throws when the extra is missing or does not name a mode, so callers must always
        // pass it.
        this.chatMode = ChatMode.valueOf(intent.getStringExtra("chat_mode"));
        String subTitle = "";

        switch (this.chatMode) {
            case NORMAL:
                this.matchingInfo = intent.getParcelableExtra("matching");
                this.user = intent.getParcelableExtra("profile");
                this.missionId = intent.getIntExtra("mission_id", 0);
                this.autoControl = false;
                break;
            case BOT:
                this.missionId = intent.getIntExtra("mission_id", 0);
                this.missionUid = intent.getStringExtra("mission_uid");
                this.scenario = (DialogScenario) intent.getSerializableExtra("chatbot");
                this.missionType = Mission.MissionType.fromKey(intent.getStringExtra("mission_mode"));
                this.useSimpleResult = intent.getBooleanExtra("use_simple_result", false);
                this.autoControl = intent.getBooleanExtra("auto_control", false);
                subTitle = intent.getStringExtra("auto_control_progress");
                break;
        }

        // Auto-control titles show the progress subtitle from the intent; others show the scenario
        // name, which is empty in NORMAL mode.
        String title = autoControl ? getString(R.string.activity_chat) + " " + subTitle
                : getString(R.string.activity_chat) + " " + scenarioName();
        setTitle(title);
        this.settings = new ChatbotSettings(getApplicationContext());

        initViews();
        switch (chatStyle()) {
            case Messaging:
                this.showChatList();
                break;
            case Flatten:
                this.showDialogScreen();
                break;
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (autoControl) {
            invalidateOptionsMenu();
        }
        ttsManager = new TextToSpeechManager();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Toast.makeText(this, R.string.toast_message_mission_info_of_voice, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        MenuItem item = menu.findItem(R.id.action_lists);
        if (chatStyle() == ChatStyle.Messaging) {
            item.setVisible(false);
        }
        return true;
    }

    /**
     * Shuts down text-to-speech, both thread pools and the player. Each is set to null after
     * release so a repeated call does nothing.
     */
    @Override
    public void onDestroy() {
        if (ttsManager != null) {
            ttsManager.shutdown();
            ttsManager = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Back with no list fragment showing closes the activity. The default handling still runs
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!hasFragment(ChatListFragment.class)) {
                    finish();
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The list action toggles the list screen. Settings opens a dialog whose changes are broadcast
     * and whose dismissal asks both screens to reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_lists) {
            if (hasFragment(ChatListFragment.class)) {
                runOnUiThread(() -> popFragmentStack());
            } else {
                showChatList();
            }
        }

        if (id == R.id.action_settings) {
            ChatSettingsDialogFragment dialog = new ChatSettingsDialogFragment();
            dialog.show(getSupportFragmentManager(), "dialog");
            dialog.setOnSettingChangedListener(this::onSettingsChanged)
                    .setOnDismissListener(() -> broadcastReload());
        }
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binding here and unbinding in onStop keeps speech recognition tied to the visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SpeechService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Recording stops before unbinding so no audio is sent to a detached service. The
     * partial-display timer is cancelled because onServiceDisconnected is not called for a normal
     * unbind.
     */
    @Override
    protected void onStop() {
        stopRecording();

        if (speechService != null) {
            speechService.removeListener(speechListener);
        }

        unbindService(serviceConnection);
        speechService = null;
        if (micTask != null) {
            micTask.cancel(true);
            micTask = null;
        }

        super.onStop();
    }

    /**
     * Speaks queued text sources in Japanese when that language is available. Its utterance
     * callbacks set and clear playing and call playNextSource, so the queue advances after each
     * utterance ends or fails.
     */
    private class TextToSpeechManager implements TextToSpeech.OnInitListener {

        private TextToSpeech tts;

        public TextToSpeechManager() {
            tts = new TextToSpeech(ChatActivity.this, this);
        }

        private void speak(String text) {
            // Queues behind an utterance still playing; otherwise it flushes. Every utterance uses
            // the same id, "message".
            int queueMode = tts.isSpeaking() ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
            tts.speak(text, queueMode, null, "message");
        }

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                // isLanguageAvailable returns 0 or more when the language is supported. Otherwise
                // the engine's default language is kept.
                if (tts.isLanguageAvailable(Locale.JAPAN) >= 0) {
                    tts.setLanguage(Locale.JAPAN);
                }
                // Pitch and speech rate are set slightly below the normal 1.0, so speech is a
                // little lower and slower.
                tts.setPitch(0.98f);
                tts.setSpeechRate(0.89f);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("TextToSpeechManager", "onDone");
                        playing = false;
                        playNextSource();
                    }

                    @Override
                    @Deprecated
                    public void onError(String utteranceId) {
                        Log.d("TextToSpeechManager", "onError");
                        playing = false;
                        playNextSource();
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        Log.d("TextToSpeechManager", "onError");
                        playing = false;
                        playNextSource();
                    }

                    @Override
                    public void onStart(String utteranceId) {
                        Log.d("TextToSpeechManager", "onStart");
                        playing = true;
                    }
                });
            }
        }

        public void shutdown() {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Empty text is only logged; speak is not called for it.
         */
        public void registerText(String text) {
            if (text.length() > 0) {
                speak(text);
            } else {
                Log.d("TextToSpeechManager", "registerText text is empty.");
            }
        }

        public void stop() {
            tts.stop();
        }
    }
}
