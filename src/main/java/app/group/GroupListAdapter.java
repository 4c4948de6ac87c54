/*
 * Binds GroupListItem rows to a list view with pinned section headers: Header rows show the item's
 * state in the section layout and stay pinned while scrolling, and Element rows show a count and
 * name in the group layout, tinted with the item's color. getItemViewType returns the type's enum
 * ordinal, getViewTypeCount sizes the recycling pools to the enum, and isItemViewTypePinned
 * compares against Header's ordinal, so all three depend on the same enum order. getView picks a
 * layout per row type, reuses a recycled view only if it holds the expected view id, then fills
 * it.
 */
package app.group;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.Intrinsics;

public final class GroupListAdapter extends ArrayAdapter<GroupListItem> implements PinnedSectionListView.PinnedSectionListAdapter {
    private final LayoutInflater inflater;

    public GroupListAdapter(Activity context, ArrayList<GroupListItem> groupListItems) {
        super(context, R.layout.list_group, groupListItems);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(groupListItems, "groupListItems");
        LayoutInflater layoutInflater = context.getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "context.layoutInflater");
        this.inflater = layoutInflater;
    }

    /**
     * Header rows report Header's ordinal from getItemViewType, so this is true for exactly those
     * rows and the list keeps them pinned at the top.
     */
    @Override // de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == GroupListItem.ItemType.Header.ordinal();
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getItemViewType(int position) {
        GroupListItem item = getItem(position);
        GroupListItem.ItemType type;
        if (item != null && (type = item.getType()) != null) {
            return type.ordinal();
        }
        // A missing item or type gets -1, which Android's adapter contract treats as the ignore
        // type, so such a row's view is not recycled.
        return -1;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getViewTypeCount() {
        // Ordinals run from 0 to one less than this count, so every value getItemViewType returns
        // for a typed item fits in the recycler's range.
        return GroupListItem.ItemType.values().length;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupListItem.ItemType type;
        View view;
        GroupListItem.ItemType type2;
        TextView textView;
        int color;
        Intrinsics.checkNotNullParameter(parent, "parent");
        GroupListItem item = getItem(position);
        if (item == null) {
            type = null;
        } else {
            type = item.getType();
        }
        GroupListItem.ItemType itemType = GroupListItem.ItemType.Header;
        if (type == itemType) {
            // A recycled view counts as a section view only if it contains the section title; for
            // example, a group row scrolled off and offered for a header lacks that id, so a fresh
            // section layout is inflated.
            if ((convertView == null ? null : (TextView) convertView.findViewById(R.id.list_section_title)) == null) {
                view = this.inflater.inflate(R.layout.list_section, parent, false);
            } else {
                view = convertView;
            }
        } else if (type == GroupListItem.ItemType.Element) {
            if ((convertView == null ? null : (TextView) convertView.findViewById(R.id.group_name)) == null) {
                view = this.inflater.inflate(R.layout.list_group, parent, false);
            } else {
                view = convertView;
            }
        } else {
            view = null;
        }
        // Rows with no item or an unknown type still need a non-null view, so they fall back to
        // the section layout.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_section, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou…t_section, parent, false)");
        }
        if (item == null) {
            type2 = null;
        } else {
            type2 = item.getType();
        }
        // The type is read again here because the first branch only chose the layout; this branch
        // fills the fields that layout holds.
        if (type2 == itemType) {
            textView = (TextView) view.findViewById(R.id.list_section_title);
            textView.setText(item.getState().toString());
            // dark gray
            color = -12303292;
        } else if (type2 == GroupListItem.ItemType.Element) {
            ((TextView) view.findViewById(R.id.list_id)).setText(String.valueOf(item.getCount()));
            textView = (TextView) view.findViewById(R.id.group_name);
            textView.setText(item.getName());
            color = item.getColor();
        } else {
            ((TextView) view.findViewById(R.id.list_section_title)).setText("");
            // Returns early so the color step below is skipped, since no text view was chosen for
            // this row.
            return view;
        }
        // The color goes to the header title or the group name, whichever was set above.
        textView.setTextColor(color);
        return view;
    }
}
