/*
 * Finds the groups tab's ListView through the top screen's content fragment and scans its adapter
 * for a group's row.
 */
package testsupport;

import android.widget.ListView;

import app.group.GroupListItem;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

/**
 * Looks at the groups tab's list.
 */
public final class GroupScreens {
    private GroupScreens() {}

    public static ListView list(TopActivity top) {
        return HomeScreens.content(top).requireView().findViewById(R.id.list);
    }

    /** The row of this group in the list, or -1. */
    public static int position(TopActivity top, int groupId) {
        ListView list = list(top);
        // A list with no adapter yet, or with no match, gives -1, which callers poll until the row
        // appears.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            GroupListItem item = (GroupListItem) list.getAdapter().getItem(i);
            // Only Element items are compared, and their getCount() value is what is matched
            // against groupId.
            if (item.getType() == GroupListItem.ItemType.Element && item.getCount() == groupId) {
                return i;
            }
        }
        return -1;
    }
}
