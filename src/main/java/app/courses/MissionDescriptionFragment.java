/*
 * Shows one mission's description screen and launches its exercise sections. onCreateView reads
 * the mission's ids and mode from the fragment arguments, inflates the views, sets up an optional
 * YouTube video and wires four section buttons plus a start button. Each onResume runs
 * MissionLoadTask, which fetches the mission from the API on a background thread and replaces the
 * missionData, mission and nextMission fields. onPostExecute then fills in the description, scores
 * and button styles, starts a data download when one is needed and writes the mission to the
 * cache. Section buttons lead to startMission, which opens MissionStartActivity, and the
 * live-session button opens a conversation picker whose choice opens ChatActivity.
 */
package app.courses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;
import okhttp3.HttpUrl;
import okhttp3.Request;

import com.talnenia.android.japaneseexercise.chat.ChatActivity;
import com.talnenia.android.japaneseexercise.mission.MissionDownloadActivity;
import com.talnenia.android.japaneseexercise.mission.MissionStartActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.ListCacheManager;
import app.core.LoadJsonToDbManager;
import app.core.MissionCache;

import app.conversation.ConversationDialogFragment;
import app.conversation.DialogScenario;

import jp.co.akademia.missionjapanese.R;

import mission.Mission;
import mission.MissionDetail;

import data.DataResetter;
import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionDescriptionFragment extends Fragment {
    /**
     * appId, courseId and missionId come from the arguments in onCreateView and default to 0 when
     * a key is missing. MissionLoadTask also reads them to build the request URL.
     */
    private int appId;
    private int courseId;
    private int missionId;
    private app.courses.Mission mission;        // Mission object to store into local cache
    private app.courses.Mission nextMission;    // Object from api result field "next_mission" to store into cache as well
    private String missionUid;
    private String missionName;
    private String videoUrl;
    /**
     * Picks the button images in updateButtons and the section labels in the dialogs. It falls
     * back to DEFAULT when the argument is absent, and it is passed on as a string to both
     * MissionStartActivity and ChatActivity.
     */
    private Mission.MissionType missionMode;
    private boolean useSimpleResult;
    /**
     * Defaults to 4 when the argument is missing and is forwarded unchanged to both the mission
     * and chat activities.
     */
    private int numberOfQuiz;

    private TextView nameView;
    private FrameLayout descriptionLayout;
    private TextView descriptionText;
    private ImageView descriptionImage;
    private ImageButton vocabButton;
    private ImageButton phraseButton;
    private ImageButton dialogButton;
    private ImageButton liveSessionButton;
    private TextView vocabText;
    private TextView phraseText;
    private TextView dialogText;
    private YouTubePlayerView videoPlayer;
    private TextView videoLink;
    private Button startButton;

    /**
     * Starts as a fresh MissionDetail so that updateButtons and the click handlers have an object
     * to read before the first load finishes. MissionLoadTask replaces it as a whole on each
     * successful load.
     */
    private MissionDetail missionData = new MissionDetail();
    /**
     * Holds the result of LoadJsonToDbManager.compareLatestDate. A non-zero value triggers
     * startMissionDownload, which forwards this value to MissionDownloadActivity.
     */
    private int operation;
    /**
     * Set only when the conversation selection is shown and cleared only by that dialog's close
     * callback. While true, onStart re-clicks the live session button, so the selection reopens each
     * time onStart runs until the dialog reports it was closed.
     */
    private boolean clickPending = false;

    /**
     * Asks before repeating a section that is already completed. OK passes missionType on to
     * startMission through onConfirmMission, and Cancel only closes the dialog. The label comes
     * from the current missionMode, so the wording follows the mode.
     */
    private void showConfirmDialog(final String label, final int missionType) {

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_mission_description_confirmation_title)
                .setMessage(getString(R.string.dialog_mission_description_confirmation, label))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmMission(missionType, dialog, which))
                .setNegativeButton(android.R.string.cancel, MissionDescriptionFragment::onConfirmMissionCancelled)
                .show();

    }

    /**
     * Shown by onLiveSessionClicked when the chatbot is not available but the dialog section has
     * been reached. OK opens the dialog section (type 3). Because the dialog is not cancelable,
     * back or an outside tap cannot dismiss it and one of the two buttons must be chosen.
     */
    private void showPhraseFirstDialog() {

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_mission_description_phrase_first_title)
                .setMessage(getString(R.string.dialog_mission_description_phrase_first, missionMode.getTitle()))
                .setPositiveButton(android.R.string.ok, this::onPhraseFirstConfirmed)
                .setNegativeButton(android.R.string.cancel, MissionDescriptionFragment::onPhraseFirstCancelled)
                .setCancelable(false)
                .show();

    }

    /**
     * Opens the chat in BOT mode. The mission id and uid come from the Mission passed in, which is
     * built from missionData, and not from the fragment's own missionId and missionUid fields.
     * Mode, simple-result flag and quiz count are forwarded in the same way as in startMission.
     */
    private void startChat(Mission mission, DialogScenario chatbot) {

        Intent i = new Intent(getContext(), ChatActivity.class);
        i.putExtra("appId", appId);
        i.putExtra("chat_mode", ChatActivity.ChatMode.BOT.name());
        i.putExtra("mission_id", mission.getRecordId());
        i.putExtra("mission_uid", mission.getMissionUid());
        i.putExtra("chatbot", chatbot);
        i.putExtra("mission_mode", missionMode.toString());
        i.putExtra("use_simple_result", useSimpleResult);
        i.putExtra("number_of_quiz", numberOfQuiz);

        startActivity(i);

    }

    /**
     * Builds the conversation picker. The mission id and uid go in as arguments, and the chatbot
     * description, image and video come from the current missionData through setters. The listener
     * connects it back to this fragment: closing clears clickPending, and choosing a chatbot
     * starts the chat. It is shown in the child fragment manager under the tag
     * conversation_selection.
     */
    private void showConversationSelection() {

        Bundle bundle = new Bundle();
        bundle.putInt("mission_id", missionId);
        bundle.putString("mission_uid", missionUid);

        ConversationDialogFragment dialog = new ConversationDialogFragment();
        dialog.setDescription(missionData.getChatbotDetail());
        dialog.setImageUrl(missionData.getChatbotDetailImageUrl());
        dialog.setVideoUrl(missionData.getChatbotDetailVideoUrl());
        dialog.setArguments(bundle);
        dialog.setListener(new ConversationDialogFragment.SelectionListener() {
            @Override
            public void onDialogClosed(ConversationDialogFragment dialog) {
                // Clearing the flag here is what stops onStart from reopening the picker after the
                // user has closed it.
                clickPending = false;
            }

            @Override
            public void onChatbotSelected(DialogScenario chatbot) {
                // The Mission is built when the chatbot is chosen, so it reflects the most recent
                // load of missionData.
                Mission mission = new Mission(missionData);
                startChat(mission, chatbot);
            }

        });
        dialog.show(getChildFragmentManager(), "conversation_selection");

    }

    /**
     * Called from onPostExecute only when the date comparison reports that newer data exists.
     * Without a download URL there is nothing to fetch, so the fragment is popped off the back
     * stack and the user leaves this screen.
     */
    private void startMissionDownload() {

        // Call Mission Data Download Activity
        if (missionData.getDownloadUrl() != null) {
            Intent i = new Intent(getContext(), MissionDownloadActivity.class);
            i.putExtra("mission", missionId);
            i.putExtra("url", missionData.getDownloadUrl());
            i.putExtra("operation", operation);
            startActivity(i);
        } else {
            getParentFragmentManager().popBackStack();
        }
    }


    /**
     * missionType selects which detail text, image, video and answer list go to
     * MissionStartActivity: 1 is vocab, 2 is phrase, 3 is dialog and 99 is the single set. Any
     * other value uses the summary with the mission's own image and video and an empty answer
     * list. For example, the start button passes 9, which lands in the default branch.
     */
    private void startMission(int missionType) {

        String missionDetail;
        String missionImageUrl;
        String missionVideoUrl;
        ArrayList<Integer> missionAnswers;

        switch (missionType) {
            case 1:
                missionDetail = missionData.getVocabDetail();
                missionImageUrl = missionData.getVocabDetailImageUrl();
                missionVideoUrl = missionData.getVocabDetailVideoUrl();
                missionAnswers = missionData.getVocabAnswers();
                break;
            case 2:
                missionDetail = missionData.getPhraseDetail();
                missionImageUrl = missionData.getPhraseDetailImageUrl();
                missionVideoUrl = missionData.getPhraseDetailVideoUrl();
                missionAnswers = missionData.getPhraseAnswers();
                break;
            case 3:
                missionDetail = missionData.getDialogDetail();
                missionImageUrl = missionData.getDialogDetailImageUrl();
                missionVideoUrl = missionData.getDialogDetailVideoUrl();
                missionAnswers = missionData.getDialogAnswers();
                break;
            default:
                missionDetail = missionData.getSummary();
                missionImageUrl = missionData.getDetailImageUrl();
                missionVideoUrl = missionData.getDetailVideoUrl();
                missionAnswers = new ArrayList<Integer>();
                break;
            // The default label sits above this case, but Java matches case labels by value and
            // not by position, so 99 still arrives here.
            case 99:
                missionDetail = missionData.getMissionDetail();
                missionImageUrl = missionData.getDetailImageUrl();
                missionVideoUrl = missionData.getDetailVideoUrl();
                missionAnswers = missionData.getSingleAnswers();
                break;
        }

        Intent i = new Intent(getContext(), MissionStartActivity.class);
        i.putExtra("appId", appId);
        i.putExtra("course_id", courseId);
        i.putExtra("mission_id", missionId);
        i.putExtra("mission_type", missionType);
        i.putExtra("mission_name", missionName);
        // The record id is sent as a string, so the receiving activity must read it with
        // getStringExtra.
        i.putExtra("user_mission_record_id", Integer.toString(missionData.getUserMissionRecordId()));
        i.putExtra("mission_detail", missionDetail);
        i.putExtra("mission_detail_image", missionImageUrl);
        i.putExtra("mission_detail_video", missionVideoUrl);
        // The ArrayList of answers goes into the intent as a Serializable extra. The default
        // branch sends an empty list rather than null.
        i.putExtra("mission_corrected_answers", missionAnswers);
        i.putExtra("mission_uid", missionUid);

        i.putExtra("mission_mode", missionMode.toString());
        i.putExtra("use_simple_result", useSimpleResult);
        i.putExtra("number_of_quiz", numberOfQuiz);

        startActivity(i);
    }

    /**
     * Sets the four section images for the current mode, using the green variant when missionData
     * marks that section as completed. The modes SINGLE, WBS_EVALUATION, QUIZ and EXAMINATION
     * instead hide all four and show the start button. Every other path hides the start button at
     * the end. This runs once with the initial missionData in onCreateView and again after each
     * successful load.
     */
    private void updateButtons() {

        switch (missionMode) {
            case DEFAULT: {
                if(missionData.isVocabCompleted()) {
                    vocabButton.setImageResource(R.drawable.vocab_button_green);
                } else {
                    vocabButton.setImageResource(R.drawable.vocab_button);
                }
                if(missionData.isPhraseCompleted()) {
                    phraseButton.setImageResource(R.drawable.phrase_button_green);
                } else {
                    phraseButton.setImageResource(R.drawable.phrase_button);
                }
                if(missionData.isDialogCompleted()) {
                    dialogButton.setImageResource(R.drawable.dialog_button_green);
                } else {
                    dialogButton.setImageResource(R.drawable.dialog_button);
                }
                // DEFAULT mode does not check isChatbotCompleted, so this button never turns green
                // in this mode.
                liveSessionButton.setImageResource(R.drawable.chatbot_session_button);

                break;
            }

            // In this mode the four slots show reading, writing, listening and speaking.
            // Completion still comes from the vocab, phrase, dialog and chatbot flags, in that
            // order.
            case WBS_PRACTICE: {
                if(missionData.isVocabCompleted()) {
                    vocabButton.setImageResource(R.drawable.reading_button_green);
                } else {
                    vocabButton.setImageResource(R.drawable.reading_button);
                }
                if(missionData.isPhraseCompleted()) {
                    phraseButton.setImageResource(R.drawable.writing_button_green);
                } else {
                    phraseButton.setImageResource(R.drawable.writing_button);
                }
                if(missionData.isDialogCompleted()) {
                    dialogButton.setImageResource(R.drawable.listening_button_green);
                } else {
                    dialogButton.setImageResource(R.drawable.listening_button);
                }
                if(missionData.isChatbotCompleted()) {
                    liveSessionButton.setImageResource(R.drawable.speaking_button_green);
                } else {
                    liveSessionButton.setImageResource(R.drawable.speaking_button);
                }

                break;
            }

            // The same as WBS_PRACTICE, except that the first two slots are swapped: vocab shows
            // writing and phrase shows reading.
            case ABILITY_PRACTICE: {
                if(missionData.isVocabCompleted()) {
                    vocabButton.setImageResource(R.drawable.writing_button_green);
                } else {
                    vocabButton.setImageResource(R.drawable.writing_button);
                }
                if(missionData.isPhraseCompleted()) {
                    phraseButton.setImageResource(R.drawable.reading_button_green);
                } else {
                    phraseButton.setImageResource(R.drawable.reading_button);
                }
                if(missionData.isDialogCompleted()) {
                    dialogButton.setImageResource(R.drawable.listening_button_green);
                } else {
                    dialogButton.setImageResource(R.drawable.listening_button);
                }
                if(missionData.isChatbotCompleted()) {
                    liveSessionButton.setImageResource(R.drawable.speaking_button_green);
                } else {
                    liveSessionButton.setImageResource(R.drawable.speaking_button);
                }

                break;
            }

            case SINGLE:
            case WBS_EVALUATION:
            case QUIZ:
            case EXAMINATION: {

                vocabButton.setVisibility(View.GONE);
                phraseButton.setVisibility(View.GONE);
                dialogButton.setVisibility(View.GONE);
                liveSessionButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);

                // Return here so the start button stays visible
                return;
            }

            // Both modes use the same images for all four slots, with completion taken from the
            // same four flags.
            case JLPT_STRATEGY:
            case RANDOM:
            {
                if(missionData.isVocabCompleted()) {
                    vocabButton.setImageResource(R.drawable.moji_button_green);
                } else {
                    vocabButton.setImageResource(R.drawable.moji_button);
                }
                if(missionData.isPhraseCompleted()) {
                    phraseButton.setImageResource(R.drawable.bunpoh_button_green);
                } else {
                    phraseButton.setImageResource(R.drawable.bunpoh_button);
                }
                if(missionData.isDialogCompleted()) {
                    dialogButton.setImageResource(R.drawable.chowkai_button_green);
                } else {
                    dialogButton.setImageResource(R.drawable.chowkai_button);
                }
                if(missionData.isChatbotCompleted()) {
                    liveSessionButton.setImageResource(R.drawable.speaking_button_green);
                } else {
                    liveSessionButton.setImageResource(R.drawable.speaking_button);
                }

                break;
            }

            // Any mode without its own case gets the plain images and ignores completion.
            default: {
                vocabButton.setImageResource(R.drawable.vocab_button);
                phraseButton.setImageResource(R.drawable.phrase_button);
                dialogButton.setImageResource(R.drawable.dialog_button);
                liveSessionButton.setImageResource(R.drawable.chatbot_session_button);
            }
        }

        // Reached by every branch except the four modes that return early, so the start button
        // appears only in those modes.
        startButton.setVisibility(View.GONE);
    }

    private void playVideo(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer youTubePlayer) {

        videoLink.setVisibility(View.INVISIBLE);
        youTubePlayer.cueVideo(videoUrl.replace("https://www.youtube.com/watch?v=", ""), 0f);

    }

    /**
     * A completed vocab section asks for confirmation first through showConfirmDialog with type 1.
     * Otherwise it starts straight away.
     */
    private void onVocabClicked(View view) {

        if (missionData.isVocabCompleted()) {
            showConfirmDialog(missionMode.getWordLabel(), 1);
        } else {
            startMission(1);
        }

    }

    /**
     * Works the same way as the vocab handler, using the phrase label and type 2.
     */
    private void onPhraseClicked(View view) {

        if (missionData.isPhraseCompleted()) {
            showConfirmDialog(missionMode.getPhraseLabel(), 2);
        } else {
            startMission(2);
        }

    }

    /**
     * Works the same way as the vocab handler, using the dialog label and type 3.
     */
    private void onDialogClicked(View view) {

        if (missionData.isDialogCompleted()) {
            showConfirmDialog(missionMode.getDialogLabel(), 3);
        } else {
            startMission(3);
        }

    }

    /**
     * The picker opens when a chatbot is available or the dialog section has not been reached yet.
     * Only when there is no chatbot and the dialog section has been reached is the user sent to
     * the phrase-first dialog.
     */
    private void onLiveSessionClicked(View view) {

        if (missionData.isChatbotAvailable() || !missionData.isDialogReached()) {
            showConversationSelection();
            // Set after the picker is shown. onStart uses it to bring the picker back, and the
            // picker's close callback clears it.
            clickPending = true;
        } else {
            showPhraseFirstDialog();
        }

    }

    /**
     * Type 9 has no case of its own in startMission, so it uses the default branch: the summary
     * with an empty answer list.
     */
    private void onStartClicked(View view) {

        startMission(9);

        // Blocks a second launch from repeated taps. onResume enables the button again.
        startButton.setEnabled(false);
    }

    /**
     * Adapts the dialog button callback to startMission. The dialog and which arguments are
     * ignored.
     */
    private void onConfirmMission(int missionType, DialogInterface dialog, int which) {
        startMission(missionType);
    }

    private static void onConfirmMissionCancelled(DialogInterface dialog, int i) {
        // Do nothing
    }

    /**
     * OK in the phrase-first dialog goes to the dialog section, the same as type 3 from the dialog
     * button.
     */
    private void onPhraseFirstConfirmed(DialogInterface dialog, int i) {
        startMission(3);
    }

    private static void onPhraseFirstCancelled(DialogInterface dialog, int i) {
        // Do nothing
    }

    /**
     * Asks any local receiver of actionBarShouldUpdateTitle to show the mission description title.
     * This is skipped when the fragment is detached, because LocalBroadcastManager needs a
     * context.
     */
    private void broadcastTitleUpdate() {

        final androidx.fragment.app.FragmentActivity activity = getActivity();

        if(activity != null) {
            final Intent intent = new Intent("actionBarShouldUpdateTitle");
            intent.putExtra("actionBarTitleResource", R.string.title_mission_desc);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Runs on first display and again whenever the user comes back from a mission or a chat. It
     * re-enables the start button after onStartClicked disabled it, and it starts a new load so
     * that scores and completion colours stay current.
     */
    @Override
    public void onResume() {

        super.onResume();
        startButton.setEnabled(true);
        broadcastTitleUpdate();
        new MissionDescriptionFragment.MissionLoadTask(this).execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If there is click pending, pass over the click event
        if(clickPending) {
            liveSessionButton.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            appId = args.getInt("appId", 0);
            courseId = args.getInt("courseId", 0);
            missionId = args.getInt("missionId", 0);
            missionUid = args.getString("missionUid");
            missionName = args.getString("missionName");
            videoUrl = args.getString("missionDetailVideo");
            // The mode string is turned back into an enum with fromKey, and the DEFAULT mode's own
            // string is used when the key is absent.
            missionMode = Mission.MissionType.fromKey(args.getString("missionMode", Mission.MissionType.DEFAULT.toString()));
            useSimpleResult = args.getBoolean("useSimpleResult", false);
            numberOfQuiz = args.getInt("numberOfQuiz", 4);
        }

        View view = inflater.inflate(R.layout.fragment_mission_description, container, false);

        nameView = (TextView) view.findViewById(R.id.mission_name);
        descriptionLayout = (FrameLayout) view.findViewById(R.id.mission_description);
        descriptionText = (TextView) view.findViewById(R.id.mission_description_text);
        descriptionImage = (ImageView) view.findViewById(R.id.mission_description_image);
        vocabButton = (ImageButton) view.findViewById(R.id.vocab_image);
        phraseButton = (ImageButton) view.findViewById(R.id.phrase_image);
        dialogButton = (ImageButton) view.findViewById(R.id.dialog_image);
        liveSessionButton = (ImageButton) view.findViewById(R.id.livesession_image);
        vocabText = (TextView) view.findViewById(R.id.vocab_text);
        phraseText = (TextView) view.findViewById(R.id.phrase_text);
        dialogText = (TextView) view.findViewById(R.id.dialog_text);
        videoPlayer = (YouTubePlayerView) view.findViewById(R.id.mission_description_video);
        videoLink = (TextView) view.findViewById(R.id.mission_description_video_link);
        startButton = (Button) view.findViewById(R.id.eval_start_button);

        nameView.setText(missionName);
        // A ScrollingMovementMethod lets long description text scroll inside its TextView.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        // Text is the starting state. onPostExecute switches to the image when the loaded mission
        // has an image URL.
        descriptionLayout.setVisibility(View.VISIBLE);
        descriptionImage.setVisibility(View.INVISIBLE);

        // Hide the video views when there is no video, otherwise load it once the player is ready
        if (videoUrl.isEmpty()) {
            videoPlayer.setVisibility(View.GONE);
            videoLink.setVisibility(View.GONE);
        } else {
            // Registering the player as an observer of the view lifecycle lets it follow the
            // view's lifecycle events, such as being released when the view is destroyed.
            getViewLifecycleOwner().getLifecycle().addObserver(videoPlayer);
            videoLink.setText(videoUrl);
            // The callback runs once the player is ready, and only then is the video cued.
            videoPlayer.getYouTubePlayerWhenReady(youTubePlayer -> playVideo(youTubePlayer));
        }

        // This styles the buttons from the initial missionData. The first successful load runs it
        // again with real completion data.
        updateButtons();

        vocabButton.setOnClickListener(this::onVocabClicked);
        phraseButton.setOnClickListener(this::onPhraseClicked);
        dialogButton.setOnClickListener(this::onDialogClicked);
        liveSessionButton.setOnClickListener(this::onLiveSessionClicked);
        startButton.setOnClickListener(this::onStartClicked);

        return view;
    }

    /**
     * Mission data loader
     * Loads the mission from the API and updates the mission cache
     */

    private static class MissionLoadTask extends AsyncTaskCoroutine<String, String> {

        /**
         * Held weakly so that a pending request does not keep the fragment alive. Both callbacks
         * stop if it has been collected or getActivity() is null.
         */
        WeakReference<MissionDescriptionFragment> activityRef;

        /**
         * Only a weak reference is kept, and every fragment field is read through it at the time
         * each callback runs.
         */
        MissionLoadTask(MissionDescriptionFragment context) {
            this.activityRef = new WeakReference<>(context);
        }

        /**
         * Fetches /courses/{courseId}/missions/{missionId}; for example, course 3 and mission 17
         * give /courses/3/missions/17, which AppUtils.apiV2Url combines with appId. The call is
         * synchronous and sends the stored API key. It returns Done when success is true, Failure
         * when it is false, Error on an IO or JSON exception, and null when the fragment or its
         * activity is gone. The parsed objects are written straight into the fragment's fields
         * here, and onPostExecute reads them afterwards.
         */
        @Override
        protected String doInBackground(String... params) {
            MissionDescriptionFragment activity = activityRef.get();

            if(activity == null) {
                return null;
            }

            if(activity.getActivity() == null) {
                return null;
            }

            String urlString = "/courses/" + activity.courseId + "/missions/" + activity.missionId;
            HttpUrl url = HttpUrl.parse(AppUtils.apiV2Url(activity.appId, urlString)).newBuilder().build();

            // Create a request to get the resource from.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", AppPreferences.getApiKey(activity.getActivity()))
                    .build();

            // Send that request off and get a response.
            try {

                String body = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject jsonObject = new JSONObject(body);

                // Determine success or failure
                if(jsonObject.getBoolean("success")) {

                    String resultString = jsonObject.getString("result");
                    JSONObject resultObject = new JSONObject(resultString);

                    // Create instance from the JSON data object
                    activity.missionData = new MissionDetail(resultObject, activity.missionMode);
                    activity.mission = new app.courses.Mission(resultObject);       // Create a Mission object for use in cache

                    // next_mission is optional. When it is absent, nextMission keeps any value
                    // from an earlier load, and onPostExecute still writes that value to the
                    // cache.
                    if(resultObject.has("next_mission")) {
                        JSONObject nextMissionJson = resultObject.getJSONObject("next_mission");
                        activity.nextMission = new app.courses.Mission(nextMissionJson);
                    }

                    return "Done";

                } else {
                    return "Failure";
                }

            } catch (IOException e) {
                Log.e("MsnDescAct::GetMission", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("MsnDescAct::GetMission", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            MissionDescriptionFragment activity = activityRef.get();
            if(activity == null) {
                return;
            }

            if(activity.getActivity() == null) {
                return;
            }

            MissionDetail missionData = activity.missionData;

            if(result.equals("Done")) {

                // If Image URL exists, display image. Else, display text
                if(!TextUtils.isEmpty(missionData.getDetailImageUrl())) {
                    activity.descriptionLayout.setVisibility(View.INVISIBLE);

                    // The bitmap is fetched through DataResetter using the mission's uid and the
                    // image URL.
                    DataResetter dataResetter = new DataResetter(activity.requireContext());
                    dataResetter.setUid(missionData.getMissionUid());
                    Bitmap bitmap = dataResetter.getBitmap(missionData.getDetailImageUrl());
                    activity.descriptionImage.setImageBitmap(bitmap);
                    activity.descriptionImage.setVisibility(View.VISIBLE);

                } else {
                    activity.descriptionLayout.setVisibility(View.VISIBLE);
                    activity.descriptionText.setText(missionData.getMissionDetail());
                    activity.descriptionImage.setVisibility(View.INVISIBLE);
                }

                // Display values
                activity.vocabText.setText(missionData.getVocabScore());
                activity.phraseText.setText(missionData.getPhraseScore());
                activity.dialogText.setText(missionData.getDialogScore());

                // Change button style
                activity.updateButtons();

                // Handle download requirements if any
                activity.operation = LoadJsonToDbManager.compareLatestDate(
                        activity.getActivity(),
                        Integer.toString(activity.missionId),
                        missionData.getDownloadLatestDate()
                );

                if (activity.operation != 0) {
                    Log.d("MsnDescAct::GetMission", "Download is new, update to " + missionData.getDownloadLatestDate());
                    activity.startMissionDownload();
                } else {
                    Log.d("MsnDescAct::GetMission", "Your database is the latest version!!");
                }

                // Update mission on cache
                Context context = activity.getContext();

                if(context != null) {
                    ListCacheManager<app.courses.Mission> missionCache = new MissionCache(context, activity.courseId);
                    missionCache.update(activity.mission);

                    if (activity.nextMission != null) {
                        missionCache.update(activity.nextMission);
                    }
                }
            }
        }
    }
}
