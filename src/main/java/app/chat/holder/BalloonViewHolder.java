/*
 * Base for balloon-style chat rows. The constructor finds the row's balloon view, and subclasses
 * use its context for resources and strings. setItem keeps the timeline item last given in a
 * package-visible field, which subclasses may read.
 */
package app.chat.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.timeline.TimelineItem;

import com.talnenia.android.japaneseexercise.widget.BalloonView;

import jp.co.akademia.missionjapanese.R;

public abstract class BalloonViewHolder extends RecyclerView.ViewHolder {

    public final BalloonView balloon;
    TimelineItem item;

    public BalloonViewHolder(View itemView) {
        super(itemView);

        balloon = itemView.findViewById(R.id.balloon_view);

    }
    protected Context getBalloonContext(){
        return balloon.getContext();
    }
    public void setItem(TimelineItem item){
        this.item = item;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
