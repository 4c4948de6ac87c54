/*
 * Spinner adapter over items of either of two group types, app.group.Group or app.model.Group.
 * Each view call lets ArrayAdapter build the row, then replaces its text with the group name, read
 * through whichever type the item turns out to be at runtime.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter that shows each group by its name.
 */
public class GroupAdapter<T> extends ArrayAdapter<T> {
    public GroupAdapter(Context context, List<T> groups) {
        // The caller's list is passed on without a copy, so the adapter reads it directly and a
        // change made through either side is seen by both.
        super(context, android.R.layout.simple_spinner_item, groups);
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

    private View label(View view, int position) {
        T item = getItem(position);
        // An item of neither group type, or a null item, fails both instanceof checks and keeps
        // the toString() text the superclass already set.
        if (item instanceof app.group.Group) {
            ((TextView) view).setText(((app.group.Group) item).getName());
        } else if (item instanceof app.model.Group) {
            ((TextView) view).setText(((app.model.Group) item).getName());
        }
        return view;
    }
}
