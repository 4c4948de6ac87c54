/*
 * Renders SubmissionHistory.ForgotStatistic entries as list rows: a 1-based question number, the
 * question, the answer, and the forgot count followed by " times". items starts null and getCount
 * reads its size, so setItems must run before the list first asks for a count. The
 * hideResponseTime flag hides the view with id response_time, which here shows the question text.
 */
package app.lorledex;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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

public class MistakeListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<SubmissionHistory.ForgotStatistic> items;
    private boolean hideResponseTime;

    MistakeListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SubmissionHistory.ForgotStatistic getItem(int position) {
        return this.items.get(position);
    }

    public void setItems(ArrayList<SubmissionHistory.ForgotStatistic> items) {
        this.items = items;
    }

    public void setHideResponseTime(boolean hide) {
        this.hideResponseTime = hide;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so two items may share an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = (convertView != null) ? convertView : this.inflater.inflate(R.layout.list_statistics_mistake, parent, false);

        TextView questionNumberText = (TextView) itemView.findViewById(R.id.question_number);
        TextView responseTimeText = (TextView) itemView.findViewById(R.id.response_time);
        TextView answerText = (TextView) itemView.findViewById(R.id.answer_text);
        TextView pointText = (TextView) itemView.findViewById(R.id.point);

        SubmissionHistory.ForgotStatistic forgotStat = getItem(position);
        Locale locale = AppUtils.currentLocale(this.context);
        String placeholder;
        SpannableString span;

        // set question number
        span = new SpannableString(String.format(locale, "#%d", position + 1));
        // Only the leading '#' is shrunk to 70%; for position 4 the text is "#5" and the span
        // covers index 0 to 1.
        span.setSpan(new RelativeSizeSpan(0.7F), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        questionNumberText.setText(span);

        // set question text (shown in the response time view)
        span = new SpannableString(String.format(locale, "Q: %s", forgotStat.getQuestion()));
        // Bolds just the two-character prefix "Q:"; the space and the question keep normal weight.
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        responseTimeText.setText(span);

        // set answer text
        span = new SpannableString(String.format(locale, "A: %s", forgotStat.getAnswer()));
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        answerText.setText(span);

        // The bold span ends at the digit count of the forgot count; for 12 the text "12" is
        // bolded from 0 to 2.
        SpannableString pointSpan = new SpannableString(placeholder = String.valueOf(forgotStat.getForgotCount()));
        pointSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString timesSpan = new SpannableString(" times");
        // Index 6 is the full length of " times", so the whole suffix, leading space included, is
        // shrunk.
        timesSpan.setSpan(new RelativeSizeSpan(0.7F), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // TextUtils.concat keeps the spans of both parts, so the count stays bold and the suffix
        // stays small.
        pointText.setText(TextUtils.concat(pointSpan, timesSpan));

        // set visibility of response time text
        responseTimeText.setVisibility(this.hideResponseTime ? View.GONE : View.VISIBLE);

        return itemView;
    }
}
