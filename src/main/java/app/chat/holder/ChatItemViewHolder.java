/*
 * Binds one chat timeline item into a row that can show a text balloon, an image balloon or a
 * coloured action-button balloon. bindItem stores the item through the base holder and writes a
 * formatted timestamp. updateBody then hides every section and shows only the balloon and content
 * for the item's type, handing the item to bindMessage, bindImage or bindActionButton. A repeat
 * counter is shown only when the item's count is above one. Each view looked up in the constructor
 * is used without a null check, so the row layout must contain all of them.
 */
package app.chat.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.widget.BalloonView;

import app.chat.model.ChatEntry;
import member.Member;
import app.chat.timeline.ActionButtonItem;
import app.chat.timeline.ImageItem;
import app.chat.timeline.TextMessageItem;
import app.chat.timeline.UserItem;
import app.core.AppUtils;

import jp.co.akademia.missionjapanese.R;

public abstract class ChatItemViewHolder extends BalloonViewHolder {
    final TextView timestampText, countText;

    final TextView messageText;
    final LinearLayout messageContent;

    final ImageView imageView;
    final LinearLayout imageContent;

    final TextView actionButtonText;
    final LinearLayout actionButtonContent;

    final BalloonView balloonView, actionBalloonView;

    public ChatItemViewHolder(View view) {
        super(view);

        timestampText = (TextView) view.findViewById(R.id.timestamp_text);
        countText = (TextView) view.findViewById(R.id.count_text);

        messageText = (TextView) view.findViewById(R.id.message_text);
        messageContent = (LinearLayout) view.findViewById(R.id.message_content);

        imageView = (ImageView) view.findViewById(R.id.image_view);
        imageContent = (LinearLayout) view.findViewById(R.id.image_content);

        actionButtonText = (TextView) view.findViewById(R.id.action_button_text);
        actionButtonContent = (LinearLayout) view.findViewById(R.id.action_button_content);

        balloonView = (BalloonView) view.findViewById(R.id.balloon_view);
        actionBalloonView = (BalloonView) view.findViewById(R.id.action_balloon_view);
    }

    /**
     * Everything is hidden first because a reused holder may still show the sections of the item
     * it held before. A type the switch does not cover leaves both balloons hidden but still
     * updates the counter. Each cast relies on getType matching the item's class; a mismatch
     * throws ClassCastException.
     */
    private void updateBody(UserItem user) {
        balloonView.setVisibility(View.GONE);

        actionBalloonView.setVisibility(View.GONE);

        messageContent.setVisibility(View.GONE);

        imageContent.setVisibility(View.GONE);

        actionButtonContent.setVisibility(View.GONE);

        switch (user.getType()) {
            case MESSAGE:
                balloonView.setVisibility(View.VISIBLE);
                messageContent.setVisibility(View.VISIBLE);
                bindMessage((TextMessageItem) user);
                break;
            case IMAGE:
                balloonView.setVisibility(View.VISIBLE);
                imageContent.setVisibility(View.VISIBLE);
                bindImage((ImageItem) user);

                break;
            case ACTION_BUTTON:
                actionBalloonView.setVisibility(View.VISIBLE);
                actionButtonContent.setVisibility(View.VISIBLE);
                bindActionButton((ActionButtonItem) user);
                break;
        }

        // The text is set even when it is hidden: a count of 1 hides the counter, while a count of
        // 3 shows the formatted string with 3.
        countText.setText(getBalloonContext().getString(R.string.chat_room_timeline_item_times, user.getCount()));
        if (user.getCount() > 1) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the bound item is of any other class, or when no item is bound.
     */
    TextMessageItem getMessage() {
        return item instanceof TextMessageItem ? (TextMessageItem) item : null;
    }

    /**
     * A null or empty label falls back to the default text, and a null colour falls back to the
     * others-talk balloon colour. A new GradientDrawable replaces the balloon background on each
     * bind. The label is black on a light colour and white on a dark one, so it stays readable.
     */
    void bindActionButton(ActionButtonItem item) {
        ChatEntry button = item.getButton();
        String text = button.getText();
        if (TextUtils.isEmpty(text)) {
            text = button.getDefaultText();
        }
        actionButtonText.setText(text);
        Integer color = button.getColor();
        if (color == null) {
            color = getBalloonContext().getResources().getColor(R.color.timeline_balloon_bg_others_talk);
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        actionBalloonView.setBackground(shape);
        int textColor = AppUtils.isLightColor(color)?Color.BLACK:Color.WHITE;
        actionButtonText.setTextColor(textColor);
    }

    /**
     * The value from getImageUrl goes straight to AppUtils.decodeBase64Bitmap, and the result is
     * set on the view with nothing cached between binds.
     */
    void bindImage(ImageItem item) {
        Bitmap bitmap = AppUtils.decodeBase64Bitmap(item.getImageUrl());
        imageView.setImageBitmap(bitmap);
    }

    /**
     * setItem must run before updateBody so that getMessage and the base holder see the new item.
     */
    public void bindItem(UserItem item, Member owner) {
        super.setItem(item);
        final String timestampLabel = AppUtils.formatLocalDateTime(item.getDate());
        timestampText.setText(timestampLabel);
        updateBody(item);
    }

    /**
     * Leading and trailing whitespace is trimmed; getText must not return null.
     */
    void bindMessage(TextMessageItem message) {
        String textMessage = message.getText().trim();
        messageText.setText(textMessage);
    }
}
