/*
 * Shows system messages in a balloon. The constructor tells the balloon which child is its main
 * content. setItem stores any item but writes text only for a SystemItem, so other item types
 * leave the previous text in place.
 */
package app.chat.holder;

import android.view.View;
import android.widget.TextView;

import app.chat.timeline.SystemItem;
import app.chat.timeline.TimelineItem;

import jp.co.akademia.missionjapanese.R;

public class TextMessageViewHolder extends BalloonViewHolder {


    public final TextView messageText;

    public TextMessageViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_text);

        balloon.setMainContentId(R.id.message_text);
    }
    @Override
    public void setItem(TimelineItem item){
        super.setItem(item);

        if(!(item instanceof SystemItem))return;

        SystemItem systemItem = (SystemItem) item;
        messageText.setText(systemItem.getDisplayText(getBalloonContext()));
    }
}
