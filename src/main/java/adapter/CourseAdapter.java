/*
 * Shows Course items in a Spinner, in both the closed field and the drop-down rows. Each view
 * method lets ArrayAdapter build or recycle its row, then label overwrites that row's text with
 * the course name.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Course;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows each course by its name.
 */
public class CourseAdapter extends ArrayAdapter<Course> {
    public CourseAdapter(Context context, List<Course> items) {
        // The list is copied, so later changes to the caller's list do not reach the adapter, and
        // the adapter's own add or remove calls do not touch the caller's list.
        super(context, android.R.layout.simple_spinner_item, new ArrayList<>(items));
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
     * The standard spinner layouts are a bare TextView, which is why the row can be cast directly;
     * the name replaces the toString() text the superclass set. A null item would throw here.
     */
    private View label(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
