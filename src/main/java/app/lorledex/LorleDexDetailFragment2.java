/*
 * Shows the result of one mission attempt: a header with name, icon, overall status, date and
 * totals, followed by one statistics block per submission. onCreateView reads the ids from the
 * arguments, blanks the header labels and starts FetchHistoryTask. That task requests the result
 * from the API on a background thread, parses it into a LorleDex, and on success calls
 * bindMission, which fills the header and the blocks. Tapping a block's icon calls
 * openSubmissionDetail, which replaces this screen with LorleDexDetailFragment for that
 * submission. missionMode, set from the arguments, decides through getMissionTypeLabel how each
 * submission type is named.
 */
package app.lorledex;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;
import okhttp3.Request;
import okhttp3.HttpUrl;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.lorledex.LorleDex.MissionSubmission;

import jp.co.akademia.missionjapanese.R;

import mission.Mission.MissionType;

import data.DataResetter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public class LorleDexDetailFragment2 extends Fragment {
    private int appId;
    private int courseId;
    private int missionId;
    private String missionUid;
    /**
     * Id of the attempt being shown; it is the last segment of the request URL and is forwarded to
     * the detail screen.
     */
    private int userMissionRecordId;
    /**
     * Chooses the naming scheme in getMissionTypeLabel; it stays null when the fragment has no
     * arguments.
     */
    private MissionType missionMode;
    /**
     * Created in onCreate, which runs before onCreateView, so it exists by the time the mission
     * uid is set and icons are loaded.
     */
    private DataResetter imageLoader;

    /**
     * Fetches and parses the history off the main thread, then binds or reports failure on
     * completion. The result string is one of "Success", "Failure" or "Error", or null when the
     * fragment is gone before the work starts.
     */
    private static class FetchHistoryTask extends AsyncTaskCoroutine<String , String> {
        WeakReference<LorleDexDetailFragment2> fragmentRef;
        String url;
        boolean success;
        String result;
        LorleDex history;

        FetchHistoryTask(LorleDexDetailFragment2 fragment) {
            // The URL is fixed when the task is built from the fragment's current ids. Example:
            // courseId 3, missionId 7 and record 42 give the path
            // /histories/courses/3/missions/7/results/42 under the apiV2Url base for appId.
            url = AppUtils.apiV2Url(fragment.appId, "/histories/courses/" + fragment.courseId + "/missions/" + fragment.missionId + "/results/" + fragment.userMissionRecordId);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... args) {
            // The fragment is held only weakly so a running request does not keep a closed screen
            // alive. Each step therefore re-checks that the fragment and its activity still exist.
            LorleDexDetailFragment2 fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) return null;

            HttpUrl dest = HttpUrl.parse(url).newBuilder().build();
            Request req = new Request.Builder()
                    .url(dest)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();
            try {
                // A blocking call on the shared client; the whole body is read as a string before
                // parsing.
                String jsonData = ApiClient.getInstance().getClient().newCall(req).execute().body().string();
                Log.d("GetLorleDex", jsonData);
                JSONObject root = new JSONObject(jsonData);
                // The envelope must contain "success", otherwise a JSONException is raised and the
                // task reports "Error". "result" is optional.
                success = root.getBoolean("success");
                if (root.has("result")) {
                    result = root.getString("result");
                }
                // Both a true success flag and a result are needed. The result is read as a string
                // and parsed a second time into the LorleDex object. A false flag or a missing
                // result gives "Failure", which the user sees as the same toast as an error.
                if(success && result != null) {
                    history = new LorleDex(fragment.getContext(), new JSONObject(result));
                    return "Success";
                }
                return "Failure";
            }
            catch (IOException e) {
                Log.e("GetLorleDex", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
                return "Error";
            }
            catch (JSONException e) {
                Log.e("GetLorleDex", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            LorleDexDetailFragment2 fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) return;
            // Runs after the background work. Only "Success" binds the data; "Failure" and "Error"
            // both show the failure toast.
            if(result.equals("Success")) {
                fragment.bindMission(history);
            } else {
                Toast.makeText(
                        fragment.getActivity(),
                        R.string.toast_message_on_failure_mission_history,
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Maps a submission type to a display label; the mapping depends on missionMode. Chatbot
     * submissions use a format string filled with the chatbot name, or "Unknown" when the name is
     * null. The other types map differently per mode: in WBS_PRACTICE Vocabulary is read and
     * Phrase is write, ABILITY_PRACTICE swaps those two, and JLPT_STRATEGY uses char, grammar and
     * hearing. Unrecognised types give "Unknown".
     */
    private String getMissionTypeLabel(MissionSubmission submission) {
        switch (missionMode) {
            case WBS_PRACTICE:
                if (submission.getMissionType().equals("Chatbot")) {
                    String chatbot = submission.getChatbot() != null ? submission.getChatbot() : "Unknown";
                    return String.format(getString(R.string.mission_type_speak), chatbot);
                } else {
                    switch (submission.getMissionType()) {
                        case "Vocabulary": return getString(R.string.mission_type_read);
                        case "Phrase": return getString(R.string.mission_type_write);
                        case "Dialog": return getString(R.string.mission_type_listen);
                        default: return "Unknown";
                    }
                }
            case ABILITY_PRACTICE:
                if (submission.getMissionType().equals("Chatbot")) {
                    String chatbot = submission.getChatbot() != null ? submission.getChatbot() : "Unknown";
                    return String.format(getString(R.string.mission_type_speak), chatbot);
                }
                else {
                    switch (submission.getMissionType()) {
                        case "Vocabulary": return getString(R.string.mission_type_write);
                        case "Phrase": return getString(R.string.mission_type_read);
                        case "Dialog": return getString(R.string.mission_type_listen);
                        default: return "Unknown";
                    }
                }
            case JLPT_STRATEGY:
                if (submission.getMissionType().equals("Chatbot")) {
                    String chatbot = submission.getChatbot() != null ? submission.getChatbot() : "Unknown";
                    return String.format(getString(R.string.mission_type_speak), chatbot);
                }
                else {
                    switch (submission.getMissionType()) {
                        case "Vocabulary": return getString(R.string.mission_type_char);
                        case "Phrase": return getString(R.string.mission_type_grammar);
                        case "Dialog": return getString(R.string.mission_type_hearing);
                        default: return "Unknown";
                    }
                }
            // Every submission in an evaluation mission gets the same fixed label, whatever its
            // type.
            case WBS_EVALUATION:
                return "EVALUATION";
            case DEFAULT:
                if (submission.getMissionType().equals("Chatbot")) {
                    String chatbot = submission.getChatbot() != null ? submission.getChatbot() : "Unknown";
                    return String.format(getString(R.string.mission_type_chatbot), chatbot);
                } else {
                    switch (submission.getMissionType()) {
                        case "Vocabulary": return getString(R.string.mission_type_vocab);
                        case "Phrase": return getString(R.string.mission_type_phrase);
                        case "Dialog": return getString(R.string.mission_type_dialog);
                        default: return "Unknown";
                    }
                }
            // Any other mode is only logged and falls through to the empty label below.
            default:
                Log.e("MissionHistDetailFrag", "courseMissionTypeError: " + missionMode.toString());
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context, which is why it is created here rather than at field declaration.
        imageLoader = new DataResetter(requireContext());
    }

    /**
     * Blanks the header texts so that nothing stale from the layout is shown before the fetch
     * completes.
     */
    private void clearLabels(View view) {
        TextView missionLabel = view.findViewById(R.id.mission_label);
        missionLabel.setText("");
        TextView text1 = view.findViewById(R.id.status_text);
        text1.setText("");
        TextView text2 = view.findViewById(R.id.additional_status_text);
        text2.setText("");
        TextView text3 = view.findViewById(R.id.cumulative_time_text);
        text3.setText("");
    }

    private void loadHistory() {
        new FetchHistoryTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mission_history_index, container, false);

        // Missing arguments leave the ids at 0 and missionUid null. Note that the uid is read
        // under the key "missionUId".
        Bundle arguments = getArguments();
        if(arguments != null) {
            appId = arguments.getInt("appId", 0);
            courseId = arguments.getInt("courseId", 0);
            missionId = arguments.getInt("missionId", 0);
            missionUid = arguments.getString("missionUId");
            userMissionRecordId = arguments.getInt("userMissionRecordId", 0);
            missionMode = MissionType.fromKey(arguments.getString("missionMode"));
        }

        // Starts the fetch only while the fragment is attached. The mission uid is set on the
        // loader before any icon is loaded, because bindMission only runs after the task finishes.
        if(isAdded()) { //check if fragment is currently added to current activity
            clearLabels(view);
            loadHistory();
            imageLoader.setMissionUid(missionUid);
        }

        return view;
    }

    /**
     * The clicked view is not used; the history and submission captured when the block was built
     * decide what opens.
     */
    private void onSubmissionClicked(LorleDex history, MissionSubmission submission, View view) {
        openSubmissionDetail(history, submission);
    }

    /**
     * Opens the per-submission detail screen. The receiving side reads these exact keys. Note that
     * userMissionRecordId travels as "userMissionResultId" and the submission's record id as
     * "userLorleDexId".
     */
    private void openSubmissionDetail(LorleDex history, MissionSubmission submission) {
        Fragment fragment = new LorleDexDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("appId", appId);
        bundle.putInt("courseId", courseId);
        bundle.putInt("missionId", missionId);
        bundle.putInt("userMissionResultId", userMissionRecordId);
        bundle.putInt("userLorleDexId", submission.getSubmissionRecordId());
        bundle.putString("missionName", history.getMissionName());
        bundle.putString("missionType", getMissionTypeLabel(submission));
        bundle.putSerializable("missionScore", submission);
        fragment.setArguments(bundle);

        // Replaces the container's content and adds the transaction to the back stack, so Back
        // returns to this result screen with the pop animations.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.animator.enter,
                        R.animator.exit,
                        R.animator.pop_enter,
                        R.animator.pop_exit
                )
                .replace(R.id.mission_history_index_layout, fragment).addToBackStack(null).commit();
    }

    /**
     * Fills the screen from one parsed history. The two guards make a late task completion after
     * the view is destroyed a no-op. Header views are looked up through the activity, while new
     * blocks are added inside this fragment's own view.
     */
    private void bindMission(LorleDex history) {
        if(getActivity() == null) return; //return if fragment is not currently added to current activity
        if(getView() == null) return; //return if view (and its subview) is not currently added to current activity

        TextView missionLabel = getActivity().findViewById(R.id.mission_label);
        missionLabel.setText(history.getMissionName());

        ImageView missionIcon = getActivity().findViewById(R.id.mission_icon);
        String icon = history.getMissionIcon();
        // Icons are loaded by name through the loader, using the mission uid set in onCreateView.
        missionIcon.setImageBitmap(imageLoader.loadBitmap(icon));

        TextView text1 = getActivity().findViewById(R.id.status_text);
        int textColor;
        String status;
        if(history.isCompleted()) {
            textColor = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
            status = "Status: Completed";
        } else {
            textColor = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.sky_blue, null);
            status = "Status: In Progress";
        }
        SpannableString spannableString = new SpannableString(status);
        // "Status: " is exactly 8 characters, so the first span shrinks that prefix and the next
        // two make the rest bold and coloured. Example: in "Status: Completed", characters 8–17
        // ("Completed") are bold and deep red.
        spannableString.setSpan(new RelativeSizeSpan(.8f), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                8,
                status.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString.setSpan(
                new ForegroundColorSpan(textColor),
                8,
                status.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        text1.setText(spannableString);

        TextView text2 = getActivity().findViewById(R.id.additional_status_text);
        String additionalKey, date;
        // Completed missions show their completion time and unfinished ones their start time, both
        // already formatted by LorleDex.
        if(history.isCompleted()) {
            additionalKey = "Completed at ";
            date = history.getCompletedTime();
        } else {
            additionalKey = "Started since ";
            date = history.getStartedTime();
        }

        spannableString = new SpannableString(additionalKey);
        spannableString.setSpan(
                new RelativeSizeSpan(.8f),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        SpannableString spannableString1 = new SpannableString(date);
        spannableString1.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                date.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        text2.setText(TextUtils.concat(spannableString, spannableString1));

        TextView text3 = getActivity().findViewById(R.id.cumulative_time_text);
        // The spans below rely on fixed lengths: "Total " is 6 characters, " challenges," is 12
        // and " elapsed" is 8. Example: totalLearn 5 gives "Total 5 challenges," (length 19), so
        // only index 6 ("5") is bold. A cumulative time of "12:30" gives "12:30 elapsed" (length
        // 13), where indices 0–5 are bold.
        String learnCount = String.format("Total %s challenges,", history.getTotalLearn());
        String cumulativeTime = String.format("%s elapsed", history.getCumulativeTime());
        spannableString = new SpannableString(learnCount);
        spannableString1 = new SpannableString(cumulativeTime);
        spannableString.setSpan(
                new RelativeSizeSpan(.8f),
                0,
                6,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                6,
                learnCount.length() - 12,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString.setSpan(
                new RelativeSizeSpan(.8f),
                learnCount.length() - 12,
                learnCount.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString1.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                cumulativeTime.length() - 8,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString1.setSpan(
                new RelativeSizeSpan(.8f),
                cumulativeTime.length() - 8,
                cumulativeTime.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        text3.setText(TextUtils.concat(spannableString, " ", spannableString1));

        // Keeps a reference to the fragment for the click lambdas created in the loop.
        LorleDexDetailFragment2 f = this;
        // Builds or fills one block per submission. Phrase, Vocabulary and Dialog reuse fixed
        // sections in the layout, while Chatbot and Single get a block that is inflated on the
        // spot. Skipped entries use continue, so they touch no view.
        for (MissionSubmission submission : history.getSubmissions()) {
            ConstraintLayout statsLayout = null;
            Drawable icon1 = null;
            // Chatbot and Single submissions get a newly inflated statistics element
            boolean addElement = false;
            // String.valueOf turns a null type into "null", which reaches the default branch and
            // is skipped instead of failing in the switch.
            switch(String.valueOf(submission.getMissionType())) {
                case "Phrase":
                    statsLayout = getActivity().findViewById(R.id.mission_overview_phrase);
                    icon1 = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.phrase_icon, null);
                    break;
                case "Vocabulary":
                    statsLayout = getActivity().findViewById(R.id.mission_overview_word);
                    icon1 = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.word_icon, null);
                    break;
                case "Chatbot":
                    // Chatbot submissions that are marked single-role and have role 1 are left out
                    // entirely, and no block is created for them.
                    if(submission.isOnlySingleRole() && submission.getRole() == 1) {
                        Log.d("MissionHistDetailFrag", "This chatbot requires only single role, but has another role. We will skip this history.");
                        continue;
                    }
                    addElement = true;
                    break;
                case "Dialog":
                    statsLayout = getActivity().findViewById(R.id.mission_overview_dialog);
                    icon1 = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_icon, null);
                    break;
                case "Single":
                    // A Single submission hides all three fixed sections and shows its own
                    // inflated block instead. LorleDex keeps only Single submissions when
                    // any exist, so no fixed section is needed alongside it.
                    statsLayout = getActivity().findViewById(R.id.mission_overview_word);
                    statsLayout.setVisibility(View.GONE);
                    statsLayout = getActivity().findViewById(R.id.mission_overview_phrase);
                    statsLayout.setVisibility(View.GONE);
                    statsLayout = getActivity().findViewById(R.id.mission_overview_dialog);
                    statsLayout.setVisibility(View.GONE);
                    addElement = true;
                    break;
                default:
                    Log.d("MissionHistDetailFrag", "The " + submission.getMissionType() + " type is not known.");
                    continue;
            }

            // Each inflated block is appended to the section area in submission order. All of them
            // use the dialog icon, whatever their type.
            if(addElement) {
                LinearLayout overviewSection = getView().findViewById(R.id.mission_overview_section_area);
                statsLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.mission_overview_statistics_element, overviewSection, false);
                icon1 = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),R.drawable.dialog_icon, null);
                overviewSection.addView(statsLayout);
            }

            TextView missionLabel1 = statsLayout.findViewById(R.id.mission_label);
            String submissionLabel = getMissionTypeLabel(submission);
            missionLabel1.setText(submissionLabel);

            statsLayout.findViewById(R.id.icon).setBackground(icon1);

            // The lambda captures this iteration's submission, so each block opens its own detail
            // screen.
            statsLayout.findViewById(R.id.icon).setOnClickListener(
                    view -> {
                        f.onSubmissionClicked(history, submission, view);
                    }
            );

            TextView text11 = statsLayout.findViewById(R.id.mission_status_text);
            int textColor1;
            String status1;
            // Same completed/in-progress choice as the header, but the whole word is bold and
            // coloured because there is no "Status: " prefix.
            if(submission.isCompleted()) {
                textColor1 = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
                status1 = "Completed";
            } else {
                textColor1 = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.sky_blue, null);
                status1 = "In Progress";
            }
            spannableString = new SpannableString(status1);
            spannableString.setSpan(
                    new ForegroundColorSpan(textColor1),
                    0,
                    status1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    status1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            text11.setText(spannableString);

            TextView text21 = statsLayout.findViewById(R.id.mission_additional_status);
            String additionalKey1, date1;
            if(submission.isCompleted()) {
                additionalKey1 = "Completed at ";
                date1 = submission.getCompletedTime();
            } else {
                additionalKey1 = "Started since ";
                date1 = submission.getStartedTime();
            }

            spannableString = new SpannableString(additionalKey1);
            spannableString.setSpan(
                    new RelativeSizeSpan(.8f),
                    0,
                    additionalKey1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            spannableString1 = new SpannableString(date1);
            spannableString1.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    date1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            text21.setText(TextUtils.concat(spannableString, spannableString1));

            TextView text31 = statsLayout.findViewById(R.id.mission_cumulative_time_text);
            // A null per-submission time is shown as "any elapsed". The header does not have this
            // fallback.
            String cumulativeTime1 = submission.getCumulativeTime() != null ? submission.getCumulativeTime() : "any";
            String learnCount1 = String.format("Total %s challenges,", submission.getTotalLearn());
            cumulativeTime1 = String.format("%s elapsed", cumulativeTime1);
            spannableString = new SpannableString(learnCount1);
            spannableString1 = new SpannableString(cumulativeTime1);
            // Same fixed-length spans as the header: 6 for "Total ", 12 for " challenges," and 8
            // for " elapsed". Example: totalLearn 12 gives "Total 12 challenges," (length 20), so
            // indices 6–8 ("12") are bold.
            spannableString.setSpan(
                    new RelativeSizeSpan(.8f),
                    0,
                    6,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    6,
                    learnCount1.length() - 12,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new RelativeSizeSpan(.8f),
                    learnCount1.length() - 12,
                    learnCount1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString1.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    cumulativeTime1.length() - 8,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString1.setSpan(
                    new RelativeSizeSpan(.8f),
                    cumulativeTime1.length() - 8,
                    cumulativeTime1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            text31.setText(TextUtils.concat(spannableString, " ", spannableString1));
        }
    }

}
