/*
 * Binds Mission rows to views for a pinned-section list. Header rows become pinned title rows that
 * show the status label. Mission rows show an icon, name, short detail, completion time and a lock
 * or completion mark. The view type is RowType's ordinal, so getItemViewType, isItemViewTypePinned
 * and getView agree on which layout each row uses. Recycled rows are checked and reset on every
 * bind.
 */
package app.courses;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import data.DataResetter;

public class MissionListAdapter extends ArrayAdapter<Mission> implements PinnedSectionListView.PinnedSectionListAdapter {
	/**	Constructor			*/
	public MissionListAdapter(Activity activity, ArrayList<Mission> items) {
		// The list passed in backs the adapter directly, so callers change it and then call
		// notifyDataSetChanged. Because getView is overridden, the layout and text view ids given
		// here are not used for binding.
		super(activity, R.layout.list_mission, 0, items);
		inflater = activity.getLayoutInflater();
		thumbnails = new DataResetter(getContext());
		context = activity.getApplicationContext();
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == Mission.RowType.HEADER.ordinal();
	}

	// Get the type of View that will be created by getView(int, View, ViewGroup)
	// for the specified item (section header or element).
	@Override
	public int getItemViewType(int position) {
		Mission item = getItem(position);
		// -1 is ListView's ignore type, so the view for a null item is never recycled.
		return (item != null) ? item.getType().ordinal() : -1;
	}

	/**	Set up row view		*/
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		Mission item = getItem(position);
		if (item != null && item.getType() == Mission.RowType.HEADER) {
			// A recycled row may come from the other layout, so it is inflated again when it lacks
			// the header's title view.
			if (row == null || row.findViewById(R.id.list_section_title) == null)
				row = inflater.inflate(R.layout.list_section, parent, false);
			TextView sectionTitle = row.findViewById(R.id.list_section_title);
			sectionTitle.setText(item.getStatus().toString());
		} else if (item != null && item.getType() == Mission.RowType.ELEMENT) {
			if (row == null || row.findViewById(R.id.list_mission_title) == null)
				row = inflater.inflate(R.layout.list_mission, parent, false);
			TextView title = row.findViewById(R.id.list_mission_title);
			TextView description = row.findViewById(R.id.list_mission_description);
			ImageView status = row.findViewById(R.id.list_mission_status);
			TextView completedTime = row.findViewById(R.id.list_mission_complete_time);
			ImageView icon = row.findViewById(R.id.list_mission_img);

			//	Set images
			if (!item.getIconUrl().isEmpty()) {
				// The uid is set on the shared DataResetter before the bitmap lookup for this
				// row's icon URL.
				thumbnails.setUid(item.getUid());
				icon.setImageBitmap(thumbnails.getBitmap(item.getIconUrl()));
			} else {
				icon.setImageResource(R.drawable.sakura_p);
			}

			title.setText(item.getName());
			description.setText(item.getShortDetail());
			completedTime.setText(item.getCompletedTimeText());
			status.setImageResource(statusIcon(item.isLocked(), item.isCompleted()));

			// Colors are set in both branches because a recycled row may still carry the other
			// state's color.
			if (item.isLocked()) {
				int greyColor = ResourcesCompat.getColor(context.getResources(), R.color.grey, context.getTheme());
				title.setTextColor(greyColor);
				description.setTextColor(greyColor);
				completedTime.setTextColor(greyColor);
			} else {
				int textColor = ResourcesCompat.getColor(context.getResources(), R.color.black, context.getTheme());
				title.setTextColor(textColor);
				description.setTextColor(textColor);
				completedTime.setTextColor(textColor);
			}
		} else {
			// A null item falls back to a header row with empty text.
			if (row == null || row.findViewById(R.id.list_section_title) == null)
				row = inflater.inflate(R.layout.list_section, parent, false);
			TextView sectionTitle = row.findViewById(R.id.list_section_title);
			sectionTitle.setText("");
		}

		ProgressBar progressBar = row.findViewById(R.id.list_mission_progress);
		// Only the mission layout has a progress bar. Its visibility is set on every bind so a
		// recycled row does not keep an earlier row's spinner. It shows while
		// MissionListFragment's status request marks the mission as loading.
		if (progressBar != null) {
			if (item != null && item.isLoading())
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.GONE);
		}

		return row;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs every view type other than -1 to be below this count; getItemViewType
		// returns the RowType ordinals 0 and 1.
		return Course.ItemType.values().length;
	}

	/**	Returns status icon resource ID		*/
	private int statusIcon(boolean isLocked, boolean isCompleted) {
		// Locked outranks completed, so a locked mission shows the lock even if it is also
		// completed.
		int iconId = R.drawable.icon_incomplete;
		if (isLocked) {
			iconId = R.drawable.icon_lock;
		} else if (isCompleted) {
			iconId = R.drawable.icon_complete;
		}

		return iconId;
	}

	//	MissionListAdapter (private) fields
	private final LayoutInflater inflater;
	private final DataResetter thumbnails;
	private final Context context;
}
