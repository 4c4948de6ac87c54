/*
 * Builds one list row per submission entry, showing a descending "#n" index, the score, the start
 * and finish times and the time used, with parts of each text shrunk or bolded through spans. The
 * adapter keeps a reference to the caller's list rather than a copy: getItems returns that list,
 * clearItems empties it in place, and setItems swaps it and refreshes the view. Position is the
 * only key, used both as the item id and for the index label.
 */
package app.lorledex;

import android.app.Activity;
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

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import app.core.AppUtils;
import jp.co.akademia.missionjapanese.R;

/**
 * Adapter listing the challenge scores of a mission history.
 */
public class ChallengeListAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Shared with the caller; setItems replaces the reference and clearItems empties this same
     * list object.
     */
    private List<SubmissionHistory.SubmissionEntry> items;

    ChallengeListAdapter(Activity activity, List<SubmissionHistory.SubmissionEntry> items) {
        this.activity = activity;
        this.items = items;
    }

    public void clearItems() {
        // notifyDataSetChanged is not called here, so an attached list view learns of the empty
        // list only on its next refresh.
        items.clear();
    }

    public List<SubmissionHistory.SubmissionEntry> getItems() {
        return items;
    }

    @Override
    public SubmissionHistory.SubmissionEntry getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<SubmissionHistory.SubmissionEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id no longer names the same entry once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        LayoutInflater inflater = activity.getLayoutInflater();

        // Recycled rows skip inflation; the white background is set only when a row is first
        // inflated, and reused rows keep it.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.list_statistics_challenge, parent, false);
            rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        } else {
            rowView = convertView;
        }

        TextView challengeIdView = rowView.findViewById(R.id.challenge_id);
        TextView scoreView = rowView.findViewById(R.id.score_field);
        TextView startTimeView = rowView.findViewById(R.id.start_time_field);
        TextView endTimeView = rowView.findViewById(R.id.end_time_field);
        TextView durationView = rowView.findViewById(R.id.duration_field);

        // Populate challenge.
        final SubmissionHistory.SubmissionEntry challenge = getItem(position);

        // Set current locale
        Locale locale = AppUtils.currentLocale(activity);

        String str;
        // Challenges are numbered from newest (highest) to oldest.
        str = String.format(locale, "#%d", items.size() - position);
        // With five items, position 0 gets "#5" and position 4 gets "#1".
        String challengeIdText = str;

        str = String.format(locale, "%s points", challenge.getScore());
        SpannableString scoreText = new SpannableString(str);
        // The last 7 characters are " points", so only that suffix shrinks; for a score of 85 the
        // text "85 points" has length 9 and the span covers 2 to 9.
        scoreText.setSpan(new RelativeSizeSpan(0.7f), scoreText.length() - 7, scoreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        str = String.format(locale, "Start: %s", challenge.getStartTime());
        SpannableString startTimeText = new SpannableString(str);
        // Offsets 0 to 7 cover exactly the "Start: " prefix.
        startTimeText.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startTimeText.setSpan(new RelativeSizeSpan(0.8f), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        str = String.format(locale, "End: %s", challenge.getFinishTime());
        SpannableString endTimeText = new SpannableString(str);
        // Offsets 0 to 5 cover exactly "End: ".
        endTimeText.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        endTimeText.setSpan(new RelativeSizeSpan(0.8f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        str = String.format(locale, "time: %s", challenge.getUseTime());
        SpannableString durationText = new SpannableString(str);
        // Offsets 0 to 6 cover "time: ", which is drawn at 70 percent size.
        durationText.setSpan(new RelativeSizeSpan(0.7f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        challengeIdView.setText(challengeIdText);
        scoreView.setText(scoreText);
        startTimeView.setText(startTimeText);
        endTimeView.setText(endTimeText);
        durationView.setText(durationText);

        return rowView;
    }

}
