/*
 * Holds one mission's summary: record id, uid, name, detail text, icon, and completed and locked
 * flags. It can be built from a JSON string or object, from a MissionDetail, or from a parcel.
 * writeToParcel and the Parcel constructor must agree on field order. The nested MissionType maps
 * lowercase keys to constants and picks the section labels a mission shows, reading localized
 * strings through the app context. ViewStyle maps its keys the same way.
 */
package mission;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnenia.android.japaneseexercise.MJApp;

import java.io.Serializable;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Mission implements Parcelable, Serializable {
    int recordId;
    String missionUid, missionName, missionDetail, missionIcon;
    Boolean completed, locked;

    @Override
    public String toString() {
        // The detail is cut by shortDetail, and "..." is always appended, even when the detail is
        // already short.
        return "<id=" + recordId +
                ", mission_uid=" + missionUid +
                ", mission_name=" + missionName +
                ", mission_detail=" + shortDetail() + "..." +
                ", mission_icon=" + missionIcon +
                ", is_completed=" + completed +
                ", is_lock=" + locked + ">";
    }

    private String shortDetail() {
        // A detail over 10 characters keeps only its first 10; for example "Order food at a café"
        // becomes "Order food".
        if (missionDetail.length() > 10)
            return missionDetail.substring(0, 10);

        return missionDetail;
    }

    public Mission(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public Mission(JSONObject json) throws JSONException {
        recordId = json.getInt("id");
        missionUid = json.getString("mission_id");
        missionName = json.getString("mission_name");
        missionDetail = json.getString("mission_detail");
        missionIcon = json.getString("mission_icon");
        // If either flag key is absent the flag is false; the five keys above are required, and
        // getInt or getString throws JSONException when one is missing.
        completed = json.has("is_completed") && json.getBoolean("is_completed");
        locked = json.has("is_lock") && json.getBoolean("is_lock");
    }

    public Mission(MissionDetail detail) {
        recordId = detail.getMissionId();
        missionUid = detail.getMissionUid();
        missionName = detail.getMissionName();
        missionDetail = detail.getMissionDetail();
        missionIcon = detail.getMissionIcon();
        completed = detail.isMissionCompleted();
        // MissionDetail has no lock flag, so a mission built from it always starts unlocked.
        locked = false;
    }

    public int getRecordId() { return recordId; }
    public String getMissionUid() {
        return missionUid;
    }
    public String getMissionName() {
        return missionName;
    }

    public enum MissionType {
        COURSE, DEFAULT, WBS_PRACTICE, ABILITY_PRACTICE, WBS_EVALUATION, JLPT_STRATEGY, QUIZ, EXAMINATION, RANDOM, SINGLE;

        /**
         * The key is the constant's name in lowercase, e.g. WBS_PRACTICE gives "wbs_practice".
         * toString returns this key, and fromKey compares against it.
         */
        private final String typeKey = name().toLowerCase();
        /**
         * The match is case-sensitive. An unknown key, or null, makes this return null rather than
         * throw, so callers must check the result.
         */
        public static MissionType fromKey(final String key) {
            for (MissionType type : values()) {
                if (type.toString().equals(key)) { return type; }
            }
            return null;
        }

        /**
         * QUIZ and EXAMINATION are in both the special set and the evaluation set below.
         */
        public boolean isSpecial() {
            return this == JLPT_STRATEGY || this == QUIZ || this == EXAMINATION || this == RANDOM || this == SINGLE;
        }

        public boolean isEvaluation() {
            return this == WBS_EVALUATION || this == QUIZ || this == EXAMINATION;
        }

        public String getTitle() {
            // DEFAULT gets the chatbot string and the three practice or strategy types get the
            // speak string. Every other type falls back to the literal "Chatbot-%s".
            final String title = (this == DEFAULT) ? MJApp.getContext().getString(R.string.mission_type_chatbot) :
                    ((this == WBS_PRACTICE || this == ABILITY_PRACTICE || this == JLPT_STRATEGY) ? MJApp.getContext().getString(R.string.mission_type_speak) : "Chatbot-%s");
            // Keeping the text before the first "-" turns the fallback "Chatbot-%s" into
            // "Chatbot"; a resource string that contains "-" is cut the same way.
            return title.split("-")[0];
        }
        /**
         * DEFAULT gives the dialog label, WBS_PRACTICE and ABILITY_PRACTICE give listen,
         * JLPT_STRATEGY gives hearing, and every other type gives the literal "Dialog".
         */
        public String getDialogLabel() {
            return (this == DEFAULT) ? MJApp.getContext().getString(R.string.mission_type_dialog) :
                    ((this == WBS_PRACTICE || this == ABILITY_PRACTICE) ? MJApp.getContext().getString(R.string.mission_type_listen) :
                            (this == JLPT_STRATEGY ? MJApp.getContext().getString(R.string.mission_type_hearing) : "Dialog"));
        }
        /**
         * WBS_PRACTICE and ABILITY_PRACTICE swap read and write between this label and
         * getWordLabel: WBS writes phrases and reads words, and ABILITY does the reverse.
         */
        public String getPhraseLabel() {
            return (this == DEFAULT) ? MJApp.getContext().getString(R.string.mission_type_phrase) :
                    ((this == WBS_PRACTICE) ? MJApp.getContext().getString(R.string.mission_type_write) :
                            (this == ABILITY_PRACTICE) ? MJApp.getContext().getString(R.string.mission_type_read) :
                                    (this == JLPT_STRATEGY ? MJApp.getContext().getString(R.string.mission_type_grammar) : "Phrase"));
        }
        /**
         * JLPT_STRATEGY shows the character label here; types not listed get the literal "Word".
         */
        public String getWordLabel() {
            return (this == DEFAULT) ? MJApp.getContext().getString(R.string.mission_type_vocab) :
                    ((this == WBS_PRACTICE) ? MJApp.getContext().getString(R.string.mission_type_read) :
                            (this == ABILITY_PRACTICE) ? MJApp.getContext().getString(R.string.mission_type_write) :
                                    (this == JLPT_STRATEGY ? MJApp.getContext().getString(R.string.mission_type_char) : "Word"));
        }

        @Override
        public String toString() {
            return typeKey;
        }
    }

    public enum ViewStyle {
        NORMAL, SIMPLE;

        private final String key = name().toLowerCase();
        /**
         * Uses the same lowercase, case-sensitive match as MissionType.fromKey, and returns null
         * for an unknown key.
         */
        public static ViewStyle fromKey(final String key) {
            for (ViewStyle style : values()) {
                if (style.toString().equals(key)) { return style; }
            }
            return null;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(missionUid);
        dest.writeString(missionName);
        dest.writeString(missionDetail);
        dest.writeString(missionIcon);
        // writeValue is used for the two Boolean objects so that a null flag survives the parcel;
        // a plain boolean write could not carry null.
        dest.writeValue(completed);
        dest.writeValue(locked);
    }

    protected Mission(Parcel src) {
        recordId = src.readInt();
        missionUid = src.readString();
        missionName = src.readString();
        missionDetail = src.readString();
        missionIcon = src.readString();
        // readValue gives back a Boolean or null, matching writeValue. These two reads must stay
        // last and in the same order as the writes.
        completed = (Boolean) src.readValue(Boolean.class.getClassLoader());
        locked = (Boolean) src.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<Mission> CREATOR
            = new Parcelable.Creator<Mission>() {
        @Override
        public Mission createFromParcel(Parcel src) {
            return new Mission(src);
        }

        @Override
        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };
}
