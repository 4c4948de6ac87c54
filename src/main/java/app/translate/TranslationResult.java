/*
 * Carries one translation: the source text, the target and source languages, the detected source
 * code, the translated text, a back-translation and a concordance rate. It is built from a Parcel
 * or a JSON object and written back by writeToParcel or toJson. Languages travel as codes and are
 * resolved through Language.findByCode. Static helpers map a rate to color and message resources.
 */
package app.translate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationResult implements Parcelable {
    public static final Parcelable.Creator<TranslationResult> CREATOR = new Parcelable.Creator<TranslationResult>() {

        @Override
        public TranslationResult createFromParcel(Parcel source) {
            return new TranslationResult(source);
        }

        @Override
        public TranslationResult[] newArray(int size) {
            return new TranslationResult[size];
        }
    };

    private String origin;
    private Language to;
    private Language from;
    private String detectedFrom;
    private String text;
    private String reversed;
    private float concordanceRate;

    /**
     * Reads the fields in the same order writeToParcel writes them, and any change to one side
     * shifts every later value on the other.
     */
    public TranslationResult(Parcel source) {
        origin = source.readString();
        // A null code becomes AUTO here, which is how an AUTO language written as a null code
        // comes back.
        to = Language.findByCode(source.readString());
        from = Language.findByCode(source.readString());
        detectedFrom = source.readString();
        text = source.readString();
        reversed = source.readString();
        concordanceRate = source.readFloat();
    }

    public TranslationResult(JSONObject json) throws JSONException {
        origin = json.getString("origin");
        to = Language.findByCode(json.getString("to"));
        from = json.isNull("from") ? Language.AUTO : Language.findByCode(json.getString("from"));
        text = json.getString("text");
        detectedFrom = json.getString("detected_from");
        reversed = json.getString("reversed");
        // Non-numeric rate text throws NumberFormatException, which is not a JSONException.
        concordanceRate = Float.valueOf(json.getString("concordance_rate"));
    }

    /**
     * The checks are strict, so a rate of exactly 0.9 falls to good and exactly 0.4 falls to bad;
     * 0.85, for example, gives translation_result_good.
     */
    public static int colorForConcordance(float concordanceRate) {
        if (concordanceRate > 0.9F) {
            return R.color.translation_result_excellent;
        } else if (concordanceRate > 0.7F) {
            return R.color.translation_result_good;
        } else if (concordanceRate > 0.4F) {
            return R.color.translation_result_enough;
        } else {
            return R.color.translation_result_bad;
        }
    }

    /**
     * Uses the same bands as colorForConcordance, so the message and the color for a rate always
     * match.
     */
    public static int messageForConcordance(float concordanceRate) {
        if (concordanceRate > 0.9F) {
            return R.string.translation_result_ok;
        } else if (concordanceRate > 0.7F) {
            return R.string.translation_result_enough;
        } else if (concordanceRate > 0.4F) {
            return R.string.translation_result_so_so;
        } else {
            return R.string.translation_result_ng;
        }
    }

    public int getConcordanceColor() {
        // With no back-translation there is nothing to color, so 0 is returned instead of a
        // resource id.
        if (TextUtils.isEmpty(reversed)) {
            return 0;
        }
        return TranslationResult.colorForConcordance(concordanceRate);
    }

    public float getConcordanceRate() {
        return concordanceRate;
    }

    public String getDetectedFrom() {
        return detectedFrom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Language getFrom() {
        return from;
    }

    public String getReversed() {
        return reversed;
    }

    public String getText() {
        return text;
    }

    public Language getTo() {
        return to;
    }

    /** A translation worth showing the other members: one that translates back well enough. */
    public boolean shouldShare() {
        return !isLowConcordance();
    }

    public boolean isLowConcordance() {
        // A rate of exactly 0.7 is not low, so shouldShare is true for it, while
        // colorForConcordance puts 0.7 in the band below good.
        return concordanceRate < 0.7F;
    }

    public boolean isSourceDifferent() {
        // Dereferences both detectedFrom and to, so both must be set.
        return !detectedFrom.equals(to.getCode());
    }

    /**
     * Uses the keys the JSON constructor reads. For AUTO, the code is null, and org.json's put
     * drops the key, so isNull("from") maps it back to AUTO.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("origin", origin);
        json.put("to", to.getCode());
        json.put("from", from.getCode());
        json.put("text", text);
        json.put("detected_from", detectedFrom);
        json.put("reversed", reversed);
        json.put("concordance_rate", concordanceRate);
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(origin);
        dest.writeString(to.getCode());
        dest.writeString(from.getCode());
        dest.writeString(detectedFrom);
        dest.writeString(text);
        dest.writeString(reversed);
        dest.writeFloat(concordanceRate);
    }
}
