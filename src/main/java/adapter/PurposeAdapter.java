/*
 * Spinner adapter for MatchingRequest.RequestPurpose values, whose closed field and drop-down rows
 * show each purpose's getDisplayName text for the activity context.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import matching.MatchingRequest;

/**
 * Spinner adapter that shows each purpose by its display name.
 */
public class PurposeAdapter extends ArrayAdapter<MatchingRequest.RequestPurpose> {
    public PurposeAdapter(Activity activity, List<MatchingRequest.RequestPurpose> purposes) {
        // The given list is used as the backing store without a copy, so the caller and the
        // adapter share one list.
        super(activity, android.R.layout.simple_spinner_item, purposes);
        // The drop-down rows use their own layout, while the closed spinner keeps
        // simple_spinner_item from the constructor.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The standard spinner row is a TextView; the superclass's toString() text is replaced with
     * the purpose's display name.
     */
    private View label(View view, int position) {
        ((TextView) view).setText(getItem(position).getDisplayName(getContext()));
        return view;
    }
}
