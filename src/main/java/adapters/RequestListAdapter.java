/*
 * Feeds a PinnedSectionListView from a flat list in which HeaderItem entries are section titles
 * and every other entry is a RequestItem row. getItemViewType sorts each position into one of two
 * types, isItemViewTypePinned tells the list to pin the header type, and getView inflates or
 * reuses the matching layout and fills it from the item. A request row shows the owner's name, a
 * purpose view the request fills itself, the message and the applicant settings.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.commu_finder.widget.SmallApplicantSettingsView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import notification.HeaderItem;
import notification.ListItem;
import items.RequestItem;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

import matching.MatchingRequest;

/**
 * Matching request list: pinned section headers and request rows (owner, purpose, message, slots).
 */
public class RequestListAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_REQUEST = 1;

    public RequestListAdapter(Activity activity, List<ListItem> items) {
        // Resource 0 is never used, because getView inflates its own layouts instead of calling
        // the superclass.
        super(activity, 0, items);
    }

    /**
     * Must equal the number of distinct values getItemViewType returns (TYPE_HEADER and
     * TYPE_REQUEST), so that the ListView recycles each row only into a row of the same type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof HeaderItem ? TYPE_HEADER : TYPE_REQUEST;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (item instanceof HeaderItem) {
            // Reusing convertView is sound because ListView passes back only a view of the same
            // view type, so a header position receives a recycled list_section view.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.list_section, parent, false);
            ((TextView) view.findViewById(R.id.list_section_title)).setText(((HeaderItem) item).getTitle());
            return view;
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.matching_request_list_item, parent, false);
        // Every non-header item is cast to RequestItem, so any other ListItem subtype throws
        // ClassCastException here.
        MatchingRequest request = ((RequestItem) item).getRequest();
        ((TextView) view.findViewById(R.id.owner_name)).setText(request.getOwner().getName());
        // The purpose view is handed to the request, which fills it itself instead of returning a
        // plain string.
        request.bindPurpose(view.findViewById(R.id.purpose_text));
        ((TextView) view.findViewById(R.id.message_text)).setText(request.getMessage());
        ((SmallApplicantSettingsView) view.findViewById(R.id.applicant_settings_view)).setApplicantSettings(request.getApplicants());
        return view;
    }
}
