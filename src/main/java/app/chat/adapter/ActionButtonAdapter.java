/*
 * Fills a list view with one tinted button per ActionButtonItem and turns each tap into a local
 * broadcast. For each row, getView inflates a new row or reuses a recycled one. It colours the
 * row's background, text and indicator icons from the item's colour or a default blue. It then
 * sets a click listener that hands the item to broadcastAction, which sends an intent carrying the
 * item through LocalBroadcastManager.
 */
package app.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.ActionButtonItem;
import jp.co.akademia.missionjapanese.R;

public class ActionButtonAdapter extends BaseAdapter {

    private static final String TAG = ActionButtonAdapter.class.getSimpleName();

    /**
     * Holds the three child views, looked up once when a row is inflated; it is stored as the
     * row's tag so a recycled row skips findViewById.
     */
    class ViewHolder {
        Button actionButton;
        ImageView soundIndicator;
        ImageView motionIndicator;
    }

    private Context context;
    private LayoutInflater inflater;
    private List<ActionButtonItem> items = new ArrayList<>();

    public ActionButtonAdapter(Context context, List<ActionButtonItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter keeps the caller's list object itself, not a copy, and getCount reads its
        // current size.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is no recycled row to reuse, so a new one is inflated and its
        // holder attached.
        if (view == null) {
            view = inflater.inflate(R.layout.recycle_item_action_button, viewGroup, false);
            holder = new ViewHolder();
            holder.actionButton = (Button) view.findViewById(R.id.button);
            holder.soundIndicator = (ImageView) view.findViewById(R.id.sound_indicator);
            holder.motionIndicator = (ImageView) view.findViewById(R.id.motion_indicator);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ActionButtonItem item = items.get(i);

        // Text, border and icon tint always use this theme blue; only the background fill follows
        // the item's own colour when it has one.
        int textColor = view.getContext().getResources().getColor(R.color.chat_room_blue);
        Integer argColor = item.getColor();
        if (argColor == null) {
            argColor = textColor;
        }

        // An alpha of 25 out of 255 gives a faint fill of about 10 percent opacity. For example,
        // an item colour of 0xFFFF0000 becomes 0x19FF0000.
        int buttonPrimary = Color.argb(
                25,
                Color.red(argColor),
                Color.green(argColor),
                Color.blue(argColor));

        GradientDrawable shape =  new GradientDrawable();
        shape.setStroke(1, textColor);
        shape.setCornerRadius(10);
        shape.setColor(buttonPrimary);

        holder.actionButton.setBackground(shape);
        holder.actionButton.setTextColor(textColor);
        holder.actionButton.setText(item.getLabel());
        // A new listener is set on every bind, so a recycled button broadcasts the item it shows
        // now rather than the one it showed before.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                broadcastAction(item);
            }
        });

        holder.soundIndicator.setColorFilter(textColor);
        // GONE rather than INVISIBLE lets the button take the space of a hidden indicator.
        if (item.isSoundEnabled()) {
            holder.soundIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.soundIndicator.setVisibility(View.GONE);
        }

        holder.motionIndicator.setColorFilter(textColor);
        if (item.isMotionEnabled()) {
            holder.motionIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.motionIndicator.setVisibility(View.GONE);
        }

        return view;
    }

    private void broadcastAction(ActionButtonItem action) {
        // Receivers registered with LocalBroadcastManager for this action string read the tapped
        // item back from the "action" extra; the broadcast stays inside this app.
        Intent intent = new Intent("CHAT_ROOM_ACTION_BUTTON");
        // add data
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


}
