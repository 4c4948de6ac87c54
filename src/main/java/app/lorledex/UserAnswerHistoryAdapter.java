/*
 * Renders StudyRecord.PointRecord entries as list rows showing the record's sequence id, its
 * score, the user's answer, the response time, a colored Correct or Wrong label and the recorded
 * time. records starts null, so setRecords must run before the list queries the adapter. Each text
 * is a SpannableString whose span bounds are counted from fixed prefixes or suffixes of its format
 * string. Changing a format string therefore means changing those indices too.
 */
package app.lorledex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.core.AppUtils;
import jp.co.akademia.missionjapanese.R;

public class UserAnswerHistoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<StudyRecord.PointRecord> records;

    UserAnswerHistoryAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public StudyRecord.PointRecord getItem(int position) {
        return this.records.get(position);
    }

    public void setRecords(ArrayList<StudyRecord.PointRecord> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return this.records.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the record's hashCode, so two records may share an id.
        return this.records.get(position).hashCode();
    }

    // set content in cell
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; every child view is rebound below, so a recycled
        // row shows no stale data.
        View vg = (convertView != null) ? convertView : this.inflater.inflate(R.layout.list_user_answer_history, parent, false);

        // sequential idx of question
        TextView qSeqIdText = (TextView) vg.findViewById(R.id.question_number);

        // texts regarding answer
        TextView answerText = (TextView) vg.findViewById(R.id.answer_text);
        TextView responseTimeText = (TextView) vg.findViewById(R.id.response_time);

        // texts regarding results
        TextView resultText = (TextView) vg.findViewById(R.id.correct_or_wrong);
        TextView pointsText = (TextView) vg.findViewById(R.id.point);
        TextView recordedDTText = (TextView) vg.findViewById(R.id.recorded_time);

        StudyRecord.PointRecord record = getItem(position);
        Locale locale = AppUtils.currentLocale(this.context);

        // set sequential id of question
        String TEMP_STRING;
        SpannableString TEMP_SSTRING;
        // Uses the record's own sequence id, not the row position, so the numbering follows the
        // data rather than the list order.
        TEMP_SSTRING = new SpannableString(TEMP_STRING = String.format(locale, "# %d", record.getSeqId()));
        // Shrinks the two characters "# " to 80%; for sequence id 3 the text is "# 3" and only the
        // hash and space get smaller.
        TEMP_SSTRING.setSpan(new RelativeSizeSpan(0.8F), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        qSeqIdText.setText(TEMP_SSTRING);

        // set points gained
        TEMP_SSTRING = new SpannableString(TEMP_STRING = String.format(locale, "%.2f points", record.getScorePoint()));
        // The last 7 characters are " points", space included, so only the suffix shrinks; for
        // 12.5 the text "12.50 points" is 12 long and the span runs from 5 to 12.
        TEMP_SSTRING.setSpan(new RelativeSizeSpan(0.6F), TEMP_STRING.length() - 7, TEMP_STRING.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pointsText.setText(TEMP_SSTRING);

        // set what user answer
        TEMP_SSTRING = new SpannableString(TEMP_STRING = String.format(locale, "A. %s", record.getAnswer()));
        // "A. " is three characters, so indices 0 to 3 get both the 90% size and bold, and the
        // answer itself stays plain.
        TEMP_SSTRING.setSpan(new RelativeSizeSpan(0.9F), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TEMP_SSTRING.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        answerText.setText(TEMP_SSTRING);

        // set how long did the user take to answer
        TEMP_SSTRING = new SpannableString(TEMP_STRING = String.format(locale, "%.02f sec.", record.getResponseTime()));
        // For 1.5 the text "1.50 sec." is 9 long; bold covers 0 to 5, the number and its trailing
        // space, and the 60% size covers "sec." from 5 to 9.
        TEMP_SSTRING.setSpan(new StyleSpan(Typeface.BOLD), 0, TEMP_SSTRING.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TEMP_SSTRING.setSpan(new RelativeSizeSpan(0.6F), TEMP_STRING.length() - 4, TEMP_STRING.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        responseTimeText.setText(TEMP_SSTRING);

        // set if result is correct or wrong
        String TEMP_STRING2 = record.isCorrect() ? ("Correct") : ("Wrong");
        // The color comes from the same isCorrect check as the label, so the word and its color
        // always match.
        int COL = record.isCorrect() ? Color.rgb(173, 255, 47) : Color.rgb(220, 20, 60);
        TEMP_SSTRING = new SpannableString(TEMP_STRING2);
        TEMP_SSTRING.setSpan(new ForegroundColorSpan(COL), 0, TEMP_STRING2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultText.setText(TEMP_SSTRING);

        // set when recorded this answer
        recordedDTText.setText(TEMP_STRING2 = record.getRecordedAt());

        return vg;
    }
}
