/*
 * Feeds ForumResource entries to a Spinner and shows each resource's name in both the closed
 * spinner and its drop-down list, instead of the default text the superclass would set.
 */
package app.forum.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.forum.ForumResource;

import java.util.ArrayList;

/**
 * Adapter for Resource ArrayList to show in Spinners
 */
public class ItemSpinnerAdapter extends ArrayAdapter<ForumResource> {
    private static final String TAG = ItemSpinnerAdapter.class.getSimpleName();

    /**
     * Both the selected view and the drop-down rows use the platform drop-down layout, whose root
     * is a TextView, so the casts below hold.
     */
    public ItemSpinnerAdapter(Activity activity, ArrayList<ForumResource> resList) {
        super(activity, android.R.layout.simple_spinner_dropdown_item, resList);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills in its default text, which is then
        // overwritten with the resource name.
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView)view;
        final ForumResource item = getItem(position);
        tv.setText(item.getName());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Same as the drop-down case, for the view shown while the spinner is closed.
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView)view;
        final ForumResource item = getItem(position);
        tv.setText(item.getName());
        return view;
    }
}
