/*
 * Adapts a list of MissionItem objects to a ListView row layout. Each row shows the mission's
 * name, completion state, formatted completion time and icon. Icons come from a single
 * DataResetter that is reconfigured with each mission's uid before loading. The adapter stores the
 * caller's list itself, so add and clear act on that same list.
 */
package app.lorledex;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

import app.core.AppUtils;
import data.DataResetter;

public class MissionListAdapter extends BaseAdapter {
    private List<MissionItem> missions;
    /**
     * One loader is shared by all rows, so its mission uid has to be set again for every row
     * before loading an icon.
     */
    private final DataResetter imageLoader;
    private final Activity activity;

    MissionListAdapter(Activity activity, List<MissionItem> missions) {
        this.activity = activity;
        this.missions = missions;
        imageLoader = new DataResetter(activity);
    }

    /**
     * Changes the list passed to the constructor directly, so the caller's list changes too.
     */
    public void add(MissionItem mission) {
        missions.add(mission);
    }

    public void clear() {
        missions.clear();
    }
    @Override
    public MissionItem getItem(int position) {
        return missions.get(position);
    }

    @Override
    public int getCount() {
        return missions.size();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id of their own; the position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // A recycled row is reused as is, and every field is set again below, so no value from a
        // previous mission is left over.
        if(convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.list_mission,
                    parent,
                    false
            );
        }

        TextView title = convertView.findViewById(R.id.list_mission_title);
        TextView info = convertView.findViewById(R.id.list_mission_description);
        TextView time = convertView.findViewById(R.id.list_mission_complete_time);
        ImageView state = convertView.findViewById(R.id.list_mission_status);
        ImageView img = convertView.findViewById(R.id.list_mission_img);

        MissionItem mission = missions.get(position);

        title.setText(mission.getName());
        info.setText(mission.isCompleted() ? "Completed" : "In Progress");
        time.setText(AppUtils.formatDateTime(activity, mission.getCompletedTime()));
        // The status image is hidden on every row; completion is shown only as text.
        state.setVisibility(View.INVISIBLE);
        // Sets the uid before loading, because the shared loader resolves the icon name against
        // the last uid it was given.
        imageLoader.setMissionUid(mission.getUid());
        img.setImageBitmap(imageLoader.loadBitmap(mission.getIcon()));


        return convertView;
    }
}
