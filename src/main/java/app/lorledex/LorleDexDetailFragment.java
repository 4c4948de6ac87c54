/*
 * Shows one mission's history: the overview figures come from the missionScore argument, while the
 * mistake list, the most-mistaken label and the challenge list come from a network fetch.
 * onCreateView copies the arguments into fields and then starts DetailFetchTask, whose constructor
 * reads those fields to build the request path, so the arguments must be read first.
 * onActivityCreated fills the overview. When the fetch succeeds, onPostExecute calls
 * onDetailLoaded, which runs bindDetail. Tapping a challenge opens ChallengeDetailFragment with
 * the same ids and the chosen entry.
 */
package app.lorledex;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.ApiClient;
import app.core.AppUtils;
import support.AsyncTaskCoroutine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.akademia.missionjapanese.R;

/**
 * Fragment to show {@link SubmissionHistory} detail.
 *
 */
public class LorleDexDetailFragment extends Fragment {
    private int appId;
    private int courseId;
    private int missionId;
    private int userMissionResultId;
    private int userLorleDexId;
    private String missionName;
    private String missionType;
    /**
     * Taken from the "missionScore" argument; bindOverview and bindDetail call its methods without
     * a null check, so the argument must be present.
     */
    LorleDex.MissionSubmission missionScore = null;

    /**
     * Empty Constructor.
     */
    public LorleDexDetailFragment() { }

    /**
     * Callback on creating Fragment view.
     *
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param bundle Bundle.
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_mission_history_detail, container, false);

        // Obtain arguments
        final Bundle args = getArguments();
        // Without arguments every id stays 0 and missionScore stays null.
        if (args != null) {
            appId = args.getInt("appId", 0);
            courseId = args.getInt("courseId", 0);
            missionId = args.getInt("missionId", 0);
            userMissionResultId = args.getInt("userMissionResultId", 0);
            userLorleDexId = args.getInt("userLorleDexId", 0);
            missionName = args.getString("missionName", "Unknown");
            missionType = args.getString("missionType", "");
            missionScore = (LorleDex.MissionSubmission) args.getSerializable("missionScore");
        }

        // Fetch
        if (isAdded()) {
            // Started on every view creation, so recreating the view fetches again.
            loadDetail();
        }

        return rootView;
    }

    /**
     * Perform initialization for Fragment view.
     *
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set Overview
        if (getView() != null) {
            // bindOverview clears the mostMistaken label that bindDetail fills, so the fetched
            // text stays only if bindDetail runs after this call.
            bindOverview();
        }
    }

    /**
     * Load detail.
     */
    private void loadDetail() {
        // The task holds the fragment only weakly and reports back through onDetailLoaded.
        new DetailFetchTask(this).execute();
    }

    /**
     * On Mission detail loaded callback.
     *
     * @param fragment LorleDexDetailFragment.
     * @param detail SubmissionHistory.
     */
    static void onDetailLoaded(LorleDexDetailFragment fragment, SubmissionHistory detail) {
        // Static entry point for DetailFetchTask.onPostExecute, which reaches the fragment only
        // through a weak reference.
        fragment.bindDetail(detail);
    }

    /**
     * Bind to views.
     *
     * @param history SubmissionHistory.
     */
    private void bindDetail(SubmissionHistory history) {
        // The fetch finishes asynchronously, so binding stops if getActivity(), getView() or getContext() is null by
        // then.
        if (getActivity() == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        ListView view;
        TextView label;
        List<SubmissionHistory.ForgotStatistic> mistakes;

        // Mistakes
        MistakeListAdapter adapter = new MistakeListAdapter(getContext());
        // The adapter is told to hide response time for missions of type Chatbot.
        adapter.setHideResponseTime(missionScore.getMissionType().equals("Chatbot"));
        adapter.setItems(history.getStatistics());
        view = getView().findViewById(R.id.mistakeList);
        view.setAdapter(adapter);

        label = getView().findViewById(R.id.mostMistaken);

        // Sorting a copy keeps history.getStatistics() in its original order, which the adapter
        // shows and the "#n" index below counts from.
        mistakes = new ArrayList<>(history.getStatistics());
        // Collections.sort is stable, so among equal counts the entry that came first in
        // getStatistics() stays first and is the one shown.
        Collections.sort(mistakes, (o1, o2) -> LorleDexDetailFragment.compareMistakeCountDesc(o1, o2));

        // On an empty statistics list the label keeps the empty text set by bindOverview.
        if (mistakes.size() > 0) {
            Locale locale = AppUtils.currentLocale(getContext());
            // Example: counts 1, 4 and 2 sort with 4 first; its indexOf is 1, so the label reads
            // "#2 → " plus that entry's question, and Chatbot missions show the answer text
            // instead, with no index. indexOf finds the same object because the copy holds the
            // same references.
            String str = missionScore.getMissionType().equals("Chatbot") ?
                    String.format(locale, "%s", mistakes.get(0).getAnswer()) :
                    String.format(locale, "#%d → %s", history.getStatistics().indexOf(mistakes.get(0)) + 1, mistakes.get(0).getQuestion());

            label.setText(str);
        }

        // Challenges
        LorleDexAdapter adapter2 = new LorleDexAdapter(getContext());
        adapter2.setItems(history.getSubmissions());
        view = getView().findViewById(R.id.challengeList);
        view.setAdapter(adapter2);

        // On item clicked.
        view.setOnItemClickListener((parent, view1, position, id) ->
                LorleDexDetailFragment.this.onChallengeClick(history, parent, view1, position, id));
    }

    // Sorts mistakes by count, most frequent first.
    private static int compareMistakeCountDesc(SubmissionHistory.ForgotStatistic o1, SubmissionHistory.ForgotStatistic o2) {
        // The result is positive when o2 has more; counts 3 and 5 give 5 - 3 = 2, so the entry
        // with 5 sorts first.
        return o2.getForgotCount() - o1.getForgotCount();
    }

    /**
     * On challenge click callback.
     *
     * @param history SubmissionHistory.
     * @param parent AdapterView.
     * @param view View.
     * @param position Position.
     * @param id id.
     */
    private void onChallengeClick(SubmissionHistory history, AdapterView parent, View view, int position, long id) {
        // The click position indexes history.getSubmissions() directly, so the challenge adapter must
        // list scores in that order.
        SubmissionHistory.SubmissionEntry score = history.getSubmissions().get(position);
        openChallengeDetail(score);
    }

    /**
     * Open challenge detail fragment.
     *
     * @param score UserScore.
     */
    private void openChallengeDetail(SubmissionHistory.SubmissionEntry score) {
        // The new fragment gets the same five ids plus the tapped entry under "userScore";
        // missionName, missionType and missionScore are not passed on.
        Fragment fragment = new ChallengeDetailFragment();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        args.putInt("courseId", courseId);
        args.putInt("missionId", missionId);
        args.putInt("userMissionResultId", userMissionResultId);
        args.putInt("userLorleDexId", userLorleDexId);
        args.putSerializable("userScore", score);
        fragment.setArguments(args);
        // replace swaps this fragment out of mission_history_detail_layout, addToBackStack lets
        // Back restore it, and the four animators apply to enter, exit and their reverses on pop.
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
                .replace(R.id.mission_history_detail_layout, fragment).addToBackStack(null).commit();
    }

    /**
     * Set overview.
     */
    private void bindOverview() {
        if (getView() == null) {
            return;
        }
        TextView missionLabel = getView().findViewById(R.id.mission_label);
        TextView missionT = getView().findViewById(R.id.mission_type);
        TextView isCompleted = getView().findViewById(R.id.isCompleted);
        TextView successfulChallengeTimes = getView().findViewById(R.id.challengeTimes);
        TextView totalChallengeTimes = getView().findViewById(R.id.totalChallengeTimes);
        TextView completeAt = getView().findViewById(R.id.firstCompletedAt);
        TextView mostMistaken = getView().findViewById(R.id.mostMistaken);
        TextView mostMistaken2 = getView().findViewById(R.id.mostMistakenHeader);

        String text;
        int color;
        // "Completed" is drawn in deep_red, otherwise "In Progress" in sky_blue; the span colours
        // the whole word.
        if (missionScore.isCompleted()) {
            text = "Completed";
            color = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
        } else {
            text = "In Progress";
            color = androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.sky_blue, null);
        }

        SpannableString str = new SpannableString(text);
        str.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The header wording depends on mission type, the response label for Chatbot and the
        // question label otherwise, matching what bindDetail puts under it.
        mostMistaken2.setText((missionScore.getMissionType().equals("Chatbot")) ?
                R.string.label_mission_history_detail_overview_mistaken_response :
                R.string.label_mission_history_detail_overview_mistaken_question);
        missionLabel.setText(missionName);
        missionT.setText(missionType);
        isCompleted.setText(str);
        successfulChallengeTimes.setText(String.valueOf(missionScore.getTotalLearnCountUntilCompleted()));
        totalChallengeTimes.setText(String.valueOf(missionScore.getTotalLearn()));
        // A null completion time shows "-".
        completeAt.setText(missionScore.getCompletedTime() != null ? missionScore.getCompletedTime() : "-");
        // Cleared here and filled by bindDetail once the fetch succeeds.
        mostMistaken.setText("");
    }

    /**
     * Fetch Mission History detail.
     */
    private static class DetailFetchTask extends AsyncTaskCoroutine<String, String> {
        /**
         * Weak so a running fetch does not keep a closed fragment alive; both callbacks check it
         * first.
         */
        WeakReference<LorleDexDetailFragment> fragmentRef;
        String url;
        SubmissionHistory detail;
        boolean success;
        String resultJson;

        DetailFetchTask(LorleDexDetailFragment fragment) {
            // Runs on the calling thread and reads the ids while the fragment is known to exist;
            // the path nests course, mission, result and history ids, e.g.
            // /histories/courses/3/missions/7/results/12/histories/40, before apiV2Url combines it
            // with appId.
            String path = "/histories" +
                    "/courses/" + getCourseId(fragment) +
                    "/missions/" + getMissionId(fragment) +
                    "/results/" + getUserMissionResultId(fragment) +
                    "/histories/" + getUserLorleDexId(fragment);

            url = AppUtils.apiV2Url(getAppId(fragment), path);

            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns null when the fragment or its getActivity() activity is gone. Otherwise returns
            // "Success", "Failure" when success is false, or "Error" on an IO or JSON exception.
            LorleDexDetailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }

            String jsonData;

            try {
                jsonData = ApiClient.fetchText(activity, url);

                JSONObject top = new JSONObject(jsonData);
                // A missing "success" key makes getBoolean throw JSONException, which is caught
                // below and returns "Error".
                this.success = top.getBoolean("success");
                if (top.has("result")) {
                    // The result value is read as a string holding JSON and is parsed a second
                    // time below.
                    this.resultJson = top.getString("result");
                }

                if (this.success && this.resultJson != null) {
                    JSONObject json = new JSONObject(this.resultJson);
                    // Parsing into SubmissionHistory gets the fragment's context along with the
                    // JSON.
                    this.detail = new SubmissionHistory(fragment.getContext(), json);
                    return "Success";
                }

                return "Failure";
            } catch (IOException ex) {
                Log.e("GetLorleDexDetail", "IOException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return "Error";
            } catch (JSONException ex) {
                Log.e("GetLorleDexDetail", "JSONException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return "Error";
            }
        }

        /**
         * Result callback.
         *
         * @param result AsyncTask result.
         */
        @Override
        protected void onPostExecute(String result) {
            LorleDexDetailFragment fragment = fragmentRef.get();
            // Checked again because the fragment may have been destroyed while the fetch ran.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Failure and Error both lead to the same toast.
            if (result.equals("Success")) {
                LorleDexDetailFragment.onDetailLoaded(fragment, this.detail);
            } else {
                Toast.makeText(fragment.getActivity(), R.string.toast_message_on_failure_mission_history, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These accessors are read by DetailFetchTask's constructor to build the path and URL.
     */
    static int getAppId(LorleDexDetailFragment fragment) {
        return fragment.appId;
    }

    static int getCourseId(LorleDexDetailFragment fragment) {
        return fragment.courseId;
    }

    static int getMissionId(LorleDexDetailFragment fragment) {
        return fragment.missionId;
    }

    static int getUserLorleDexId(LorleDexDetailFragment fragment) {
        return fragment.userLorleDexId;
    }

    static int getUserMissionResultId(LorleDexDetailFragment fragment) {
        return fragment.userMissionResultId;
    }
}
