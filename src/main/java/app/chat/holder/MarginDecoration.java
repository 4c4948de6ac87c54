/*
 * Adds the same spacing around every RecyclerView item. fromContext reads the margin in pixels
 * from a dimension resource. getItemOffsets applies that margin to the top, right and bottom of
 * each item and leaves the left edge at zero.
 */
package app.chat.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.akademia.missionjapanese.R;

public class MarginDecoration extends RecyclerView.ItemDecoration {
    private int margin;
    public MarginDecoration(int margin){
        this.margin=margin;
    }
    public static MarginDecoration fromContext(Context context){
        Resources resources= context.getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.recycler_item_avatar_margin);
        return new MarginDecoration(margin);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Offsets do not depend on position. For example, a 16px margin puts 16px above, beside
        // and below every item, so neighbouring items in a vertical list end up 32px apart.
        outRect.top=margin;
        outRect.left=0;
        outRect.right=margin;
        outRect.bottom=margin;
    }

}
