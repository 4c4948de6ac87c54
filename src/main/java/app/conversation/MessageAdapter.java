/*
 * Renders a chat transcript in a ListView, one row per ChatMessage, backed by the list given to
 * the constructor. getView inflates or recycles a row and keeps its child views and their original
 * sizes in a MessageViewHolder. It then applies layout by message kind, picks the text according
 * to the hint display mode, shows or hides the two avatars and sets a colored bubble background.
 * Hints and system messages are centred and widened. The other party's messages sit at the start
 * with a fixed app avatar, and the user's own messages sit at the end with the user's avatar.
 * Callers add messages or change the hint mode and then refresh the list themselves.
 */
package app.conversation;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppPreferences;

import app.settings.ChatbotSettings;

import com.talnenia.android.japaneseexercise.widget.AvatarImageButton;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

import mission.ChatMessage;

/**
 * <h1>会話メッセージの画面表示アダプター</h1>
 */
public class MessageAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference. add appends to the caller's list, and rows show whatever that list
     * contains when the ListView next asks.
     */
    private final List<ChatMessage> messages;
    // ヒントの表示モード
    private ChatbotSettings.HintMode displayMode;

    //コンストラクタ
    public MessageAdapter(Activity context, List<ChatMessage> messages) {
        this.activity = context;
        this.messages = messages;
        displayMode = ChatbotSettings.HintMode.ALL;
    }

    public void add(ChatMessage message) {
        this.messages.add(message);
    }

    @Override
    public int getCount() {
        // A null list reads as empty.
        if (messages != null) {
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public ChatMessage getItem(int position) {
        if (messages != null) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are inserted.
        return position;
    }

    /**
     * ListView の各 row となるレイアウトを inflate し、ChatMessage オブジェクトの内容で上書きします。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MessageViewHolder holder;

        // 再利用可能な View がなければ inflate する．
        if(convertView == null){
            // A new row's holder is created before any style is applied, so the widths and padding
            // it records are the layout's own values.
            convertView = vi.inflate(R.layout.list_chat_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        // Style is reapplied on every bind because a recycled row may still carry the alignment or
        // width of a different kind of message.
        applyBubbleStyle(holder, chatMessage);

        CharSequence message = "";
        // Each branch sets row visibility explicitly, because a row recycled from an OFF-mode hint
        // would otherwise stay invisible.
        if (chatMessage.isHint()) {
            String hint = "";
            switch (displayMode) {
                case ALL: {
                    // HINT表示モードがALLだった場合:
                    hint = chatMessage.getText().toString();
                    convertView.setVisibility(View.VISIBLE);
                } break;

                case PARTIAL: {
                    // HINT表示モードがPARTIALだった場合：
                    if (chatMessage.getHint().isEmpty()) {
                        // 先頭3文字以降のひらがなを○で伏せる
                        hint = chatMessage.getText().toString();
                        // Keeps the first three characters (all of a shorter text) and masks every
                        // hiragana after them, so "おはようございます" becomes "おはよ○○○○○○".
                        // Katakana and kanji stay visible.
                        int shown = Math.min(3, hint.length());
                        hint = hint.substring(0, shown)
                                + hint.substring(shown).replaceAll("[\\p{InHiragana}]", "○");
                        convertView.setVisibility(View.VISIBLE);
                    } else if (!chatMessage.getHint().contains("《")
                            || !chatMessage.getHint().contains("》") ) {
                        // In PARTIAL mode an empty hint field selects the masked message text. A
                        // hint lacking either 《 or 》 is shown as it is, so hint "よろしく" gives the
                        // marker line followed by よろしく. A hint containing both brackets shows the
                        // full message text.
                        hint = chatMessage.getHint();
                        convertView.setVisibility(View.VISIBLE);
                    } else {
                        // 《》で括っている場合
                        hint = chatMessage.getText().toString();
                        convertView.setVisibility(View.VISIBLE);
                    }
                } break;

                case OFF: {
                    // ヒントを表示しない
                    convertView.setVisibility(View.INVISIBLE);
                } break;
            }

            // ヒントの印
            message = "(ヒント)\n" + hint;

            // Hints and system messages show no avatar.
            holder.avatarLeft.setVisibility(View.GONE);
            holder.avatarRight.setVisibility(View.GONE);
        }
        else if (chatMessage.isSystemMessage()) {
            message = chatMessage.getText();
            convertView.setVisibility(View.VISIBLE);

            holder.avatarLeft.setVisibility(View.GONE);
            holder.avatarRight.setVisibility(View.GONE);
        }
        else {
            message = chatMessage.getText();
            convertView.setVisibility(View.VISIBLE);

            // Leftは相手, Rightはユーザーのアバター
            if (chatMessage.isSelf()) {
                holder.avatarLeft.setVisibility(View.GONE);
                holder.avatarRight.setVisibility(View.VISIBLE);
            } else {
                holder.avatarLeft.setVisibility(View.VISIBLE);
                holder.avatarRight.setVisibility(View.GONE);
            }
        }
        // Runs after applyBubbleStyle, so the colored background chosen here replaces the plain
        // one set there.
        setBubbleBackground(holder.bubbleLayout, chatMessage);

        holder.infoText.setText(chatMessage.getInfo());
        holder.messageText.setText(message);
        // The left avatar is always the same drawable. The right avatar is read from preferences
        // again on each bind.
        holder.avatarLeft.setImageResource(R.drawable.mj_chan);
        loadAvatar(holder.avatarRight);

        return convertView;
    }

    /**
     * ViewHolderの作成
     */
    private MessageViewHolder createViewHolder(View convertView) {
        MessageViewHolder holder = new MessageViewHolder();

        holder.avatarLeft = convertView.findViewById(R.id.avatar_icon_left);
        holder.messageText = convertView.findViewById(R.id.txtMessage);
        holder.contentLayout = convertView.findViewById(R.id.content);
        holder.bubbleLayout = convertView.findViewById(R.id.contentWithBackground);
        holder.infoText = convertView.findViewById(R.id.txtInfo);
        holder.avatarRight = convertView.findViewById(R.id.avatar_icon_right);
        // The original width and padding are captured here so applyBubbleStyle can restore them
        // for normal messages after a hint or system message has widened the same recycled row.
        holder.contentWidth = holder.contentLayout.getLayoutParams().width;
        holder.contentPadding = new int[] {
                holder.contentLayout.getPaddingLeft(), holder.contentLayout.getPaddingTop(),
                holder.contentLayout.getPaddingRight(), holder.contentLayout.getPaddingBottom()};
        holder.bubbleWidth = holder.bubbleLayout.getLayoutParams().width;

        return holder;
    }

    /**
     * ViewHolderへ表示要素のスタイルを追加
     * （メッセージの吹き出し、レイアウト）
     */
    private void applyBubbleStyle(MessageViewHolder holder, ChatMessage chatMessage) {
        LinearLayout.LayoutParams styleInfoText;

        if (chatMessage.isHint() || chatMessage.isSystemMessage()) {
            // 以下２つの場合は同じルールで配置する
            RelativeLayout.LayoutParams contentStyle =
                    (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            contentStyle.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.contentLayout.setLayoutParams(contentStyle);
            // Padding values are in pixels and apply to the left and right only.
            holder.contentLayout.setPadding(40, 0, 40, 0); // ヒント欄の幅を広くして、内容を収容しやすくする

            LinearLayout.LayoutParams styleContentWithBackground =
                    (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
            styleContentWithBackground.gravity = Gravity.CENTER;
            styleContentWithBackground.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.bubbleLayout.setLayoutParams(styleContentWithBackground);
            holder.bubbleLayout.setBackgroundResource(R.drawable.hint_message_bg);

            LinearLayout.LayoutParams styleMessageText =
                    (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
            styleMessageText.gravity = Gravity.CENTER; // 中部
            holder.messageText.setLayoutParams(styleMessageText);

            styleInfoText = (LinearLayout.LayoutParams) holder.infoText.getLayoutParams();
            styleInfoText.gravity = Gravity.END;
        }
        else {
            // 通常メッセージ：左が相手、右がユーザー
            RelativeLayout.LayoutParams contentStyle =
                    (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            contentStyle.width = holder.contentWidth;
            holder.contentLayout.setLayoutParams(contentStyle);
            holder.contentLayout.setPadding(holder.contentPadding[0], holder.contentPadding[1],
                    holder.contentPadding[2], holder.contentPadding[3]);
            // The width is written into the params object, and the setLayoutParams call in either
            // branch below applies it.
            holder.bubbleLayout.getLayoutParams().width = holder.bubbleWidth;
            if (!chatMessage.isSelf()) {
                LinearLayout.LayoutParams styleContentWithBackground =
                        (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
                styleContentWithBackground.gravity = Gravity.START; // 左部
                holder.bubbleLayout.setLayoutParams(styleContentWithBackground);
                holder.bubbleLayout.setBackgroundResource(R.drawable.friend_message_bg);

                LinearLayout.LayoutParams styleMessageText =
                        (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
                styleMessageText.gravity = Gravity.START;
                holder.messageText.setLayoutParams(styleMessageText);

                styleInfoText = (LinearLayout.LayoutParams) holder.infoText.getLayoutParams();
                styleInfoText.gravity = Gravity.START;
            } else {
                LinearLayout.LayoutParams styleContentWithBackground =
                        (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
                styleContentWithBackground.gravity = Gravity.END; // 右部
                holder.bubbleLayout.setLayoutParams(styleContentWithBackground);
                holder.bubbleLayout.setBackgroundResource(R.drawable.self_message_bg);

                LinearLayout.LayoutParams styleMessageText =
                        (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
                styleMessageText.gravity = Gravity.END;
                holder.messageText.setLayoutParams(styleMessageText);

                styleInfoText = (LinearLayout.LayoutParams) holder.infoText.getLayoutParams();
                styleInfoText.gravity = Gravity.END;
            }
        }

        // Every branch assigns styleInfoText, so the info line is aligned to the end for hints,
        // system messages and the user's own messages, and to the start for the other party.
        holder.infoText.setLayoutParams(styleInfoText);
    }

    /**
     * 画面右部のアバター画像の読み込み
     */
    private void loadAvatar(ImageView target) {
        // Without an activity, the target keeps whatever image it had.
        if (activity == null) return;

        // ユーザーのアバター名を取得
        String avatar = AppPreferences.getAvatar(activity);

        // アバター名が無い場合は既定の画像リソースをセットする
        if(avatar == null || avatar.isEmpty()) {
            target.setImageResource(R.drawable.name_icon);
        } else {
            // A non-empty avatar name is rendered by an AvatarImageButton, and that button's
            // bitmap is set on the target.
            AvatarImageButton btn = new AvatarImageButton(activity);
            btn.setAvatar(avatar);
            target.setImageBitmap(btn.getImageBitmap());
        }
    }

    /**
     * メッセージのスタイルのセットする
     */
    private void setBubbleBackground(LinearLayout bubbleLayout, ChatMessage chatMessage) {
        int resId;

        // Hints and system messages share one palette, and other messages use the friend or self
        // palette by side. Any color other than RED, YELLOW, GREEN or BLUE gets the plain
        // background of its group.
        if (chatMessage.isHint() || chatMessage.isSystemMessage()) {
            switch (chatMessage.getColor()) {
                case RED:
                    resId = R.drawable.hint_message_red_bg;
                    break;
                case YELLOW:
                    resId = R.drawable.hint_message_yellow_bg;
                    break;
                case GREEN:
                    resId = R.drawable.hint_message_green_bg;
                    break;
                case BLUE:
                    resId = R.drawable.hint_message_blue_bg;
                    break;
                default:
                    resId = R.drawable.hint_message_bg;
                    break;
            }
        } else {
            if (!chatMessage.isSelf()) {
                // 相手のmessage
                switch (chatMessage.getColor()) {
                    case RED:
                        resId = R.drawable.friend_message_red_bg;
                        break;
                    case YELLOW:
                        resId = R.drawable.friend_message_yellow_bg;
                        break;
                    case GREEN:
                        resId = R.drawable.friend_message_green_bg;
                        break;
                    case BLUE:
                        resId = R.drawable.friend_message_blue_bg;
                        break;
                    default:
                        resId = R.drawable.friend_message_bg;
                        break;
                }
            } else {
                // ユーザーmessage
                switch (chatMessage.getColor()) {
                    case RED:
                        resId = R.drawable.self_message_red_bg;
                        break;
                    case YELLOW:
                        resId = R.drawable.self_message_yellow_bg;
                        break;
                    case GREEN:
                        resId = R.drawable.self_message_green_bg;
                        break;
                    case BLUE:
                        resId = R.drawable.self_message_blue_bg;
                        break;
                    default:
                        resId = R.drawable.self_message_bg;
                        break;
                }
            }
        }
        // The drawable is resolved without a theme, and the background set here is the one the row
        // finally shows.
        bubbleLayout.setBackground(
                ResourcesCompat.getDrawable(activity.getResources(), resId, null));
    }

    /**
     * ヒントの表示モードをセットする
     * @param mode: HintMode.ALL|HintMode.PARTIAL|HintMode.OFF
     */
    public void setDisplayMode(ChatbotSettings.HintMode mode) {
        // Does not refresh the list. Call notifyDataSetChanged on this adapter afterwards so the
        // visible rows change.
        displayMode = mode;
    }

    /**
     * Message表示要素ViewHolder
     */
    private static class MessageViewHolder {
        /**
         * Holds the views and original measurements of one row in the row's tag, so a recycled row
         * skips findViewById.
         */
        public ImageView avatarLeft;
        public TextView messageText;
        public LinearLayout contentLayout;
        public LinearLayout bubbleLayout;
        public TextView infoText;
        public ImageView avatarRight;
        public int contentWidth;
        /**
         * The order is left, top, right, bottom, matching setPadding.
         */
        public int[] contentPadding;
        public int bubbleWidth;
    }
}
