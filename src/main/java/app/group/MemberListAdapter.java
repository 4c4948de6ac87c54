/*
 * Binds MemberListItem rows to a pinned-section ListView. Header rows show a group name and stay
 * pinned at the top, while element rows show a member's label, creation date and avatar.
 * getItemViewType maps each row to its RowType ordinal, and isItemViewTypePinned marks the header
 * ordinal as pinned. getView reuses a recycled row only when it contains the child view its type
 * needs. Avatars are read from the app's assets by member name on each bind, with a default icon
 * when none loads.
 */
package app.group;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

public final class MemberListAdapter extends ArrayAdapter<MemberListItem> implements PinnedSectionListView.PinnedSectionListAdapter {
    private final LayoutInflater inflater;

    public MemberListAdapter(Activity context, ArrayList<MemberListItem> memberListItems) {
        // The adapter shows the given list itself, so its items are not added a second time.
        super(context, R.layout.list_member, memberListItems);
        LayoutInflater layoutInflater = context.getLayoutInflater();
        this.inflater = layoutInflater;
    }

    /**
     * Returns null for an empty or null name and when no matching asset exists; for example, the
     * name "abc" reads avatar/abc.png. The file is decoded again on every call.
     */
    private final Bitmap loadAvatar(String filename) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        AssetManager manager = getContext().getResources().getAssets();
        try {
            InputStream ims = manager.open("avatar/" + filename + ".png", 3);
            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
        } catch (FileNotFoundException e) {
            // No avatar asset with this name; the caller shows the default icon.
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == MemberListItem.RowType.Header.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        MemberListItem item = getItem(position);
        MemberListItem.RowType rowType = item != null ? item.getRowType() : null;
        if (rowType != null) {
            return rowType.ordinal();
        }
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle rows that have
        // no type.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Gives one view type per RowType constant, which covers every ordinal getItemViewType can
        // return besides -1.
        return MemberListItem.RowType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberListItem item = getItem(position);
        MemberListItem.RowType type = item != null ? item.getRowType() : null;
        if (type == null) {
            convertView = null;
        } else {
            switch (type) {
                case Header:
                    // A recycled row is kept only if it has the section title view; a member row
                    // lacks it, so a section layout is inflated instead.
                    if ((convertView != null ? (TextView) convertView.findViewById(R.id.list_section_title) : null) == null) {
                        convertView = this.inflater.inflate(R.layout.list_section, parent, false);
                    }
                    break;
                case Element:
                    if ((convertView != null ? (TextView) convertView.findViewById(R.id.list_name) : null) == null) {
                        convertView = this.inflater.inflate(R.layout.list_member, parent, false);
                    }
                    break;
                default:
                    convertView = null;
                    break;
            }
        }
        if (convertView == null) {
            // Rows with no known type fall back to the section layout and get an empty title
            // below.
            convertView = this.inflater.inflate(R.layout.list_section, parent, false);
        }
        MemberListItem.RowType type2 = item != null ? item.getRowType() : null;
        if (type2 == null) {
            ((TextView) convertView.findViewById(R.id.list_section_title)).setText("");
        } else {
            switch (type2) {
                case Header:
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.list_section_title);
                    titleTextView.setText(item.getGroupName());
                    // Text colors are set on every bind, so a recycled row gets the same color
                    // each time.
                    titleTextView.setTextColor(-12303292);
                    break;
                case Element:
                    ((TextView) convertView.findViewById(R.id.list_name)).setText(item.getMemberLabel());
                    TextView createdTextView = (TextView) convertView.findViewById(R.id.list_created);
                    createdTextView.setText(item.getCreatedDate());
                    createdTextView.setTextColor(-7829368);
                    ImageView iconImageView = (ImageView) convertView.findViewById(R.id.list_avatar);
                    Bitmap avatar = loadAvatar(item.getMemberName());
                    if (avatar != null) {
                        iconImageView.setImageBitmap(avatar);
                    } else {
                        // Falls back to the default icon, so a recycled row does not keep the
                        // previous member's picture.
                        iconImageView.setImageResource(R.drawable.baseline_person_white_48);
                    }
                    break;
                default:
                    ((TextView) convertView.findViewById(R.id.list_section_title)).setText("");
                    break;
            }
        }
        return convertView;
    }
}
