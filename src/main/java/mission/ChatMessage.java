package mission;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One line of a chat: the bot's expected line (shown as the hint), the other side's response,
 * the learner's own text, or a system line (evaluation, score, welcome). Messages are equal when
 * they show the same thing (sender, text, image and time), so a polled line is not posted twice.
 */
public class ChatMessage implements Parcelable {

    public enum TextColor {
        BLACK, RED, BLUE, GREEN, YELLOW
    }

    /** The header media of a bot line: its background video or image. */
    public enum MessageType {
        TEXT, VIDEO, IMAGE
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id;
    private String name = "";
    private String image = "";
    private String text = "";
    private SpannableString spannable;
    private String furigana = "";
    private String time = "";
    private TextColor color = TextColor.BLACK;
    private boolean fromUser;
    private boolean system;
    private boolean bot;
    private boolean fromInput;
    private boolean isFinal;
    private boolean notUnderstood;
    private boolean retry;
    private MessageType type = MessageType.TEXT;
    private String mediaPath;
    private ArrayList<MediaSource> sources = new ArrayList<>();

    public ChatMessage() {
        id = NEXT_ID.getAndIncrement();
    }

    protected ChatMessage(Parcel src) {
        id = src.readInt();
        name = src.readString();
        image = src.readString();
        text = src.readString();
        CharSequence styled = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(src);
        spannable = styled == null ? null : new SpannableString(styled);
        furigana = src.readString();
        time = src.readString();
        color = TextColor.values()[src.readInt()];
        boolean[] flags = new boolean[7];
        src.readBooleanArray(flags);
        fromUser = flags[0];
        system = flags[1];
        bot = flags[2];
        fromInput = flags[3];
        isFinal = flags[4];
        notUnderstood = flags[5];
        retry = flags[6];
        type = MessageType.values()[src.readInt()];
        mediaPath = src.readString();
        sources = src.createTypedArrayList(MediaSource.CREATOR);
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** The styled text when one was set, else the plain text (never null). */
    public CharSequence getText() {
        return spannable != null ? spannable : text;
    }

    public void setText(String text) {
        this.text = text;
        this.spannable = null;
    }

    public void setSpannable(SpannableString spannable) {
        this.spannable = spannable;
        this.text = spannable.toString();
    }

    public void setFurigana(String furigana) {
        this.furigana = furigana;
    }

    /** The reading of a bot line, shown as its hint in the partial hint mode. */
    public String getHint() {
        return furigana;
    }

    public CharSequence getHintText() {
        return furigana;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The line under the bubble: the sender's name, if any, and the time. */
    public String getInfo() {
        return TextUtils.isEmpty(name) ? time : name + " " + time;
    }

    public TextColor getColor() {
        return color;
    }

    public void setColor(TextColor color) {
        this.color = color;
    }

    public void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }

    public boolean isSelf() {
        return fromUser;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSystemMessage() {
        return system;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    /** The bot's line that the learner is to say next. */
    public boolean isHint() {
        return bot;
    }

    public void setFromInput(boolean fromInput) {
        this.fromInput = fromInput;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /** The closing line of the conversation. */
    public boolean isEnd() {
        return isFinal;
    }

    public void markNotUnderstood() {
        this.notUnderstood = true;
    }

    public void markRetry() {
        this.retry = true;
    }

    /** The dialog screen shows a bot line with the hint mode (masked in part, or not at all). */
    public boolean isPartial() {
        return bot;
    }

    /** System lines show for a moment in the dialog screen, the closing one stays. */
    public boolean isDelayed() {
        return system;
    }

    public boolean isPersistent() {
        return isFinal;
    }

    /** A bot line that only repeats the learner's input is not shown over the dialog screen. */
    public boolean isHidden() {
        return fromInput;
    }

    public MessageType getType() {
        return type;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void addSource(MediaSource source) {
        sources.add(source);
    }

    public ArrayList<MediaSource> getSources() {
        return sources;
    }

    /**
     * Keeps the turn's background with the line: a video (a file of the mission's data) or an image
     * (loaded by name for the mission), else the dialog screen's own header image.
     */
    public void record(Context context, String missionUid, String bgImage, String bgVideo) {
        if (!TextUtils.isEmpty(bgVideo) && !"null".equals(bgVideo)) {
            type = MessageType.VIDEO;
            mediaPath = AppUtils.getStorageDirectory(context) + bgVideo;
        } else {
            type = MessageType.IMAGE;
            mediaPath = TextUtils.isEmpty(bgImage) || "null".equals(bgImage) ? null : bgImage;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessage)) return false;
        ChatMessage other = (ChatMessage) o;
        return fromUser == other.fromUser && system == other.system
                && Objects.equals(name, other.name) && Objects.equals(text, other.text)
                && Objects.equals(image, other.image) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, text, image, time, fromUser, system);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(text);
        TextUtils.writeToParcel(spannable, dest, flags);
        dest.writeString(furigana);
        dest.writeString(time);
        dest.writeInt(color.ordinal());
        dest.writeBooleanArray(new boolean[]{fromUser, system, bot, fromInput, isFinal, notUnderstood, retry});
        dest.writeInt(type.ordinal());
        dest.writeString(mediaPath);
        dest.writeTypedList(sources);
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel src) {
            return new ChatMessage(src);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
