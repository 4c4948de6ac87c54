/*
 * Binds submission entries to rows of the list_statistics_challenge layout, one row per attempt,
 * showing an attempt number, a score, start and end times and the time used. Each text is built by
 * formatting a literal English prefix with the entry's value and then styling fixed character
 * ranges of that prefix or suffix through spans. The span offsets therefore depend on the exact
 * length of each literal. The list is supplied through setItems and must be set before the list
 * view asks for a count.
 */
package app.lorledex;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

public class LorleDexAdapter extends BaseAdapter {
    /**
     * Kept for resolving the locale each time a row is bound.
     */
    private Context context;
    private ArrayList<SubmissionHistory.SubmissionEntry> items;
    private LayoutInflater inflater;

    LorleDexAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SubmissionHistory.SubmissionEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // SubmissionEntry does not override hashCode, so the id comes from the object's identity
        // hash and stays the same only for the same entry object.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row is reused as is, since every text view is overwritten below.
        if (convertView == null){
            view = inflater.inflate(R.layout.list_statistics_challenge, parent, false);

        } else {
            view = convertView;
        }

        TextView attemptView = (TextView) view.findViewById(R.id.challenge_id);
        TextView scoreView = (TextView) view.findViewById(R.id.score_field);
        TextView startView = (TextView) view.findViewById(R.id.start_time_field);
        TextView endView = (TextView) view.findViewById(R.id.end_time_field);
        TextView timeUseView = (TextView) view.findViewById(R.id.duration_field);

        SubmissionHistory.SubmissionEntry item = getItem(position);
        Locale loc = AppUtils.currentLocale(context);

        // Rows are numbered downward from the list size: with 5 entries, position 0 shows "#5" and
        // position 4 shows "#1".
        String challengeId = String.format(loc, "#%d", items.size() - position);
        // A null score is formatted by %s as "null", giving "null points".
        String score = String.format(loc, "%s points", item.getScore());
        SpannableString scoreSpan = new SpannableString(score);
        // The last 7 characters are " points" with its leading space; for "85 points" (length 9)
        // the span covers offsets 2 to 9 and shrinks the suffix to 70%.
        scoreSpan.setSpan(new RelativeSizeSpan(0.7f), scoreSpan.length() - 7, scoreSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String startTime = String.format(loc, "Start: %s", item.getStartTime());
        SpannableString startTimeSpan = new SpannableString(startTime);
        // Offsets 0 to 7 cover exactly "Start: ", so only the label is bold and smaller.
        startTimeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startTimeSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String endTime = String.format(loc, "End: %s", item.getFinishTime());
        SpannableString endTimeSpan = new SpannableString(endTime);
        // "End: " is 5 characters long, so this range styles only the label.
        endTimeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        endTimeSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String timeUse = String.format(loc, "time: %s", item.getUseTime());
        SpannableString timeUseSpan = new SpannableString(timeUse);
        // "time: " is 6 characters long; only the label is shrunk, and not bolded as the start and
        // end labels are.
        timeUseSpan.setSpan(new RelativeSizeSpan(0.7f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        attemptView.setText(challengeId);
        scoreView.setText(scoreSpan);
        startView.setText(startTimeSpan);
        endView.setText(endTimeSpan);
        timeUseView.setText(timeUseSpan);

        return view;
    }

    /**
     * Only the reference is stored and no change is signalled, so the caller must notify the list
     * after replacing items.
     */
    public void setItems(ArrayList<SubmissionHistory.SubmissionEntry> challenges) {
        items = challenges;
    }
}
