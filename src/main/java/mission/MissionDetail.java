/*
 * Holds the full state of one mission parsed from a JSON object: descriptions and image and video
 * URLs for the mission and its vocab, phrase, dialog and chatbot parts; reached and completed
 * flags and scores for each part; and the ids of questions the user last answered correctly. The
 * JSON constructor reads almost every key with required getters, so one missing key aborts
 * construction with JSONException. The MissionType argument decides whether answers go into one
 * single list or three per-part lists. The no-argument constructor gives an instance that is zero,
 * empty and false throughout.
 */
package mission;

import java.util.ArrayList;

import mission.Mission.MissionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionDetail {
    private final int missionId;
    private final String missionUid, missionName, missionIcon, missionDetail;
    private final String detailImageUrl, downloadUrl, downloadLatestDate, vocabDetail, phraseDetail, dialogDetail;
    private final String chatbotDetail, vocabDetailImageUrl, phraseDetailImageUrl, dialogDetailImageUrl;
    private final String chatbotDetailImageUrl, detailVideoUrl, vocabDetailVideoUrl, phraseDetailVideoUrl;
    private final String dialogDetailVideoUrl, chatbotDetailVideoUrl, missionCompletedTime, vocabScore, phraseScore, dialogScore;
    /**
     * Holds one score string per chatbot entry, in the order the JSON array gives them.
     */
    private final String[] chatbotScores;
    private final boolean isTrial, needsChatbotLock, isMissionCompleted, vocabCompleted, phraseCompleted, dialogCompleted;
    private final boolean chatbotCompleted, vocabReached, phraseReached, dialogReached, chatbotReached;
    private final int userMissionRecordId;
    /**
     * These lists are not final. The JSON constructor allocates only the lists that match its
     * MissionType, so the others stay null.
     */
    private ArrayList<Integer> vocabAnswers, phraseAnswers, dialogAnswers, singleAnswers;
    private boolean isAlreadyRequested;

    /**
     * Every field is set to 0, "", false or an empty collection, and all four answer lists are
     * allocated, so getters on this instance never return null.
     */
    public MissionDetail () {
        missionId = 0;
        missionUid = missionName = missionIcon = missionDetail = "";
        detailImageUrl = downloadUrl = downloadLatestDate = vocabDetail = phraseDetail = dialogDetail = "";
        chatbotDetail = vocabDetailImageUrl = phraseDetailImageUrl = dialogDetailImageUrl = "";
        chatbotDetailImageUrl = detailVideoUrl = vocabDetailVideoUrl = phraseDetailVideoUrl = "";
        dialogDetailVideoUrl = chatbotDetailVideoUrl = missionCompletedTime = vocabScore = phraseScore = dialogScore = "";
        chatbotScores = new ArrayList<String>().toArray(new String[0]);
        isTrial = needsChatbotLock = isMissionCompleted = vocabCompleted = phraseCompleted = dialogCompleted = false;
        chatbotCompleted = vocabReached = phraseReached = dialogReached = chatbotReached = false;
        userMissionRecordId = 0;
        vocabAnswers = new ArrayList<Integer>();
        phraseAnswers = new ArrayList<Integer>();
        dialogAnswers = new ArrayList<Integer>();
        singleAnswers = new ArrayList<Integer>();
        isAlreadyRequested = false;
    }

    public MissionDetail(final JSONObject json, final MissionType type) throws JSONException {
        // SINGLE allocates only singleAnswers, and every other type allocates only the three
        // per-part lists. This must happen before the answer parsing below adds to them.
        if (type == MissionType.SINGLE) { singleAnswers = new ArrayList<Integer>(); }
        else { vocabAnswers = new ArrayList<Integer>(); phraseAnswers = new ArrayList<Integer>(); dialogAnswers = new ArrayList<Integer>(); }
        // mission_id arrives as a string and is parsed. A non-numeric value throws
        // NumberFormatException, not JSONException.
        missionId = Integer.parseInt(json.getString("mission_id"));
        missionUid = json.getString("mission_uid");
        missionName = json.getString("mission_name");
        missionDetail = json.getString("mission_detail");
        detailImageUrl = json.getString("mission_detail_image_url");
        detailVideoUrl = json.getString("mission_detail_video_url");
        missionIcon = json.getString("mission_icon");
        isTrial = json.getBoolean("is_trial");
        downloadUrl = json.getString("mission_download_url");
        downloadLatestDate = json.getString("mission_download_latest_date");
        vocabDetail = json.getString("vocab_detail");
        phraseDetail = json.getString("phrase_detail");
        dialogDetail = json.getString("dialog_detail");
        chatbotDetail = json.getString("chatbot_detail");
        vocabDetailImageUrl = json.getString("vocab_detail_image_url");
        phraseDetailImageUrl = json.getString("phrase_detail_image_url");
        dialogDetailImageUrl = json.getString("dialog_detail_image_url");
        chatbotDetailImageUrl = json.getString("chatbot_detail_image_url");
        vocabDetailVideoUrl = json.getString("vocab_detail_video_url");
        phraseDetailVideoUrl = json.getString("phrase_detail_video_url");
        dialogDetailVideoUrl = json.getString("dialog_detail_video_url");
        chatbotDetailVideoUrl = json.getString("chatbot_detail_video_url");
        needsChatbotLock = json.getBoolean("needs_chatbot_lock");
        userMissionRecordId = json.getInt("user_mission_record_id");
        // is_mission_completed is one of the two keys read with a has check (is_already_requested
        // is the other), and it defaults to false when absent.
        isMissionCompleted = json.has("is_mission_completed") ? json.getBoolean("is_mission_completed") : false;
        missionCompletedTime = json.getString("mission_completed_time");
        vocabReached = json.getBoolean("is_vocab_reached");
        phraseReached = json.getBoolean("is_phrase_reached");
        dialogReached = json.getBoolean("is_dialog_reached");
        // The chatbot reached and completed values are arrays with one boolean per entry, folded
        // by allTrue: [true, false] gives false and [] gives true.
        chatbotReached = allTrue(json.getJSONArray("is_chatbot_reached"));
        vocabCompleted = json.getBoolean("is_vocab_completed");
        phraseCompleted = json.getBoolean("is_phrase_completed");
        dialogCompleted = json.getBoolean("is_dialog_completed");
        chatbotCompleted = allTrue(json.getJSONArray("is_chatbot_completed"));
        vocabScore = json.getString("vocab_score");
        phraseScore = json.getString("phrase_score");
        dialogScore = json.getString("dialog_score");
        chatbotScores = parseScores(json.getJSONArray("chatbot_scores"));
        // last_user_answers maps a part key to an array of answer objects, each with is_correct
        // and question_id.
        JSONObject lastAnswers = json.getJSONObject("last_user_answers");
        if (type == MissionType.SINGLE) {
            // SINGLE missions keep their answers under the key "99". The key must exist or
            // JSONException is thrown.
            JSONArray array = lastAnswers.getJSONArray(String.valueOf(99));
            for (int j = 0; j < array.length(); j++) {
                JSONObject answer = array.getJSONObject(j);
                // An answer whose is_correct is null or false is skipped, so only the ids of
                // correctly answered questions are collected.
                if (!answer.isNull("is_correct") && answer.getBoolean("is_correct")) {
                    int item = answer.getInt("question_id");
                    singleAnswers.add(item);
                }
            }
            // Every answer was correct: keep no question ids
            if (singleAnswers.size() == array.length()) { singleAnswers.clear(); }
        } else {
            // Keys "1", "2" and "3" feed the vocab, phrase and dialog lists. Each key must exist,
            // or the whole constructor fails.
            for (int k = 1; k <= 3; k++) {
                JSONArray array = lastAnswers.getJSONArray(String.valueOf(k));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject answer = array.getJSONObject(i);
                    if (!answer.isNull("is_correct") && answer.getBoolean("is_correct")) {
                        int item = answer.getInt("question_id");
                        ArrayList<Integer> list;
                        switch (k) {
                            case 1: list = vocabAnswers; break;
                            case 2: list = phraseAnswers; break;
                            case 3: list = dialogAnswers; break;
                            default: list = null; break;
                        }
                        if (list != null) { list.add(item); }
                    }
                }
                // The list for k is picked again after the scan. If every answer in the array was
                // correct, the list is emptied: 5 correct out of 5 leaves it empty, while 4 out of
                // 5 keeps those 4 ids. An empty array also leaves it empty.
                ArrayList<Integer> list;
                switch (k) {
                    case 1: list = vocabAnswers; break;
                    case 2: list = phraseAnswers; break;
                    case 3: list = dialogAnswers; break;
                    default: list = null; break;
                }
                if (list != null && list.size() == array.length()) { list.clear(); }
            }
        }
        // Read last, so a missing is_already_requested key still discards everything parsed above.
        isAlreadyRequested = json.getBoolean("is_already_requested");
    }

    private String[] parseScores(final JSONArray json) {
        final ArrayList<String> scores = new ArrayList<String>();
        try {
            // An element that getString rejects stops the loop. Scores read before it are kept,
            // and the method still returns them instead of failing the constructor.
            for (int i = 0; i < json.length(); i++) { scores.add(json.getString(i)); }
        } catch (JSONException ignored) { ignored.printStackTrace(); }

        return  scores.toArray(new String[0]);
    }

    /**
     * Each element is ANDed in. An empty array gives true. On the first unreadable element the
     * loop stops and false is returned.
     */
    private boolean allTrue(final JSONArray json) {
        boolean allTrue = true;
        try {
            for (int i = 0; i < json.length(); i++) { allTrue &= json.getBoolean(i); }
        } catch (JSONException ignored) { ignored.printStackTrace(); allTrue = false; }

        return allTrue;
    }

    public String getVocabDetail() {
        return vocabDetail;
    }
    public String getVocabDetailImageUrl() {
        return vocabDetailImageUrl;
    }
    public String getVocabScore() {
        return vocabScore;
    }
    public String getVocabDetailVideoUrl() {
        return vocabDetailVideoUrl;
    }
    public String getMissionUid() {
        return missionUid;
    }
    public boolean isChatbotCompleted() {
        return chatbotCompleted;
    }
    public boolean isMissionCompleted() {
        return isMissionCompleted;
    }
    public boolean isDialogCompleted() {
        return dialogCompleted;
    }
    public boolean isDialogReached() {
        return dialogReached;
    }
    public boolean isChatbotAvailable() {
        // The chatbot is open when no lock is needed, or when every chatbot entry has been
        // reached.
        return !needsChatbotLock || chatbotReached;
    }
    public boolean needsChatbotLock() {
        return needsChatbotLock;
    }
    public boolean isPhraseCompleted() {
        return phraseCompleted;
    }
    public boolean isVocabCompleted() {
        return vocabCompleted;
    }
    /**
     * Returns the list itself, not a copy. It is null for a detail parsed with a type other than
     * SINGLE.
     */
    public ArrayList<Integer> getSingleAnswers() {
        return singleAnswers;
    }
    public String getChatbotDetail() {
        return chatbotDetail;
    }
    public String getChatbotDetailImageUrl() {
        return chatbotDetailImageUrl;
    }
    public String getChatbotDetailVideoUrl() {
        return chatbotDetailVideoUrl;
    }
    /**
     * Joins five descriptions in this order, mission, vocab, phrase, dialog, chatbot, with a blank
     * line between each.
     */
    public String getSummary() {
        return getMissionDetail() + "\n\n" + getVocabDetail() + "\n\n" + getPhraseDetail() + "\n\n" + getDialogDetail() + "\n\n" + getChatbotDetail();
    }
    public String getMissionDetail() {
        return missionDetail;
    }
    public String getDetailImageUrl() {
        return detailImageUrl;
    }
    public String getDetailVideoUrl() {
        return detailVideoUrl;
    }
    /**
     * Returns the list itself. It is null for a detail parsed as SINGLE, and the same holds for
     * getPhraseAnswers and getVocabAnswers.
     */
    public ArrayList<Integer> getDialogAnswers() {
        return dialogAnswers;
    }
    public String getDialogDetail() {
        return dialogDetail;
    }
    public String getDialogDetailImageUrl() {
        return dialogDetailImageUrl;
    }
    public String getDialogScore() {
        return dialogScore;
    }
    public String getDialogDetailVideoUrl() {
        return dialogDetailVideoUrl;
    }
    public String getDownloadLatestDate() {
        return downloadLatestDate;
    }
    public String getDownloadUrl() {
        return downloadUrl;
    }
    public String getMissionIcon() {
        return missionIcon;
    }
    public int getMissionId() {
        return missionId;
    }
    public String getMissionName() {
        return missionName;
    }
    public ArrayList<Integer> getPhraseAnswers() {
        return phraseAnswers;
    }
    public String getPhraseDetail() {
        return phraseDetail;
    }
    public String getPhraseDetailImageUrl() {
        return phraseDetailImageUrl;
    }
    public String getPhraseScore() {
        return phraseScore;
    }
    public String getPhraseDetailVideoUrl() {
        return phraseDetailVideoUrl;
    }
    public int getUserMissionRecordId() {
        return userMissionRecordId;
    }
    public ArrayList<Integer> getVocabAnswers() {
        return vocabAnswers;

    }
}
