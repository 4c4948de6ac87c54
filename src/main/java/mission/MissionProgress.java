/*
 * Mutable holder for one progress step's numbers and text: stage, level, round, counts, points, a
 * prompt and hint, and media strings. It is filled through setters and passed between Android
 * components as a Parcelable. The no-argument constructor starts every int at zero and every
 * string empty. writeToParcel and the Parcel constructor handle all 22 fields in one fixed order,
 * so adding or moving a field needs the same change in both places.
 */
package mission;

import android.os.Parcel;
import android.os.Parcelable;

public class MissionProgress implements Parcelable {

    private int stage, level, round;
    private String title;
    private int order, kind;
    private String label;
    private String note;
    private int rank, step;
    private String caption;
    private int count, total;
    private String prompt, hint;
    private int points, bonus;
    private String extra;
    private String audio, image, video, text;

    public MissionProgress() {
        stage = level = round = 0;
        title = "";
        order = kind = 0;
        label = note = "";
        rank = step = 0;
        caption = "";
        count = total = 0;
        prompt = hint = "";
        points = bonus = 0;
        extra = "";
        audio = image = video = text = "";
    }

    protected MissionProgress(Parcel src) {
        // Reads the fields in exactly the order writeToParcel writes them: three ints, a string,
        // two ints, two strings, two ints, a string, two ints, two strings, two ints, then five
        // strings.
        stage = src.readInt();
        level = src.readInt();
        round = src.readInt();
        title = src.readString();
        order = src.readInt();
        kind = src.readInt();
        label = src.readString();
        note = src.readString();
        rank = src.readInt();
        step = src.readInt();
        caption = src.readString();
        count = src.readInt();
        total = src.readInt();
        prompt = src.readString();
        hint = src.readString();
        points = src.readInt();
        bonus = src.readInt();
        extra = src.readString();
        audio = src.readString();
        image = src.readString();
        video = src.readString();
        text = src.readString();
    }

    public void setVideo(String video) {
        // The literal text "null", as often found in JSON values, is stored as a real null, so
        // getVideo can return null even though the constructor starts it at "". The argument
        // itself must not be null, because equals is called on it.
        this.video = video.equals("null") ? null : video;
    }

    public void setImage(String image) {
        // Uses the same "null"-text-to-null rule as setVideo, setAudio and setText; no other
        // setter converts its argument.
        this.image = image.equals("null") ? null : image;
    }

    /**
     * These setters store the value as given, with no "null"-text conversion and no range checks.
     */
    public void setLevel(int level) { this.level = level; }
    public void setRound(int round) { this.round = round; }
    public void setTitle(String title) { this.title = title; }
    public void setStage(int stage) { this.stage = stage; }
    public void setLabel(String label) { this.label = label; }
    public void setKind(int kind) { this.kind = kind; }
    public void setStep(int step) { this.step = step; }
    public void setRank(int rank) { this.rank = rank; }
    public void setNote(String note) { this.note = note; }
    public void setOrder(int order) { this.order = order; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getPrompt() { return prompt; }
    public String getExtra() { return extra; }
    public int getCount() { return count; }
    public String getHint() { return hint; }
    public int getTotal() { return total; }
    public String getAudio() { return audio; }
    public String getText() { return text; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVideo() { return video; }
    public String getImage() { return image; }
    public int getRound() { return round; }
    public String getTitle() { return title; }
    public int getStage() { return stage; }
    public String getLabel() { return label; }
    public String getNote() { return note; }
    public int getOrder() { return order; }

    public void setPrompt(String prompt) { this.prompt = prompt; }
    public void setExtra(String extra) { this.extra = extra; }
    public void setBonus(int bonus) { this.bonus = bonus; }
    public void setPoints(int points) { this.points = points; }
    public void setCount(int count) { this.count = count; }
    public void setHint(String hint) { this.hint = hint; }
    public void setTotal(int total) { this.total = total; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so media fields set to null by the "null" conversion come back
        // as null on the other side.
        dest.writeInt(stage);
        dest.writeInt(level);
        dest.writeInt(round);
        dest.writeString(title);
        dest.writeInt(order);
        dest.writeInt(kind);
        dest.writeString(label);
        dest.writeString(note);
        dest.writeInt(rank);
        dest.writeInt(step);
        dest.writeString(caption);
        dest.writeInt(count);
        dest.writeInt(total);
        dest.writeString(prompt);
        dest.writeString(hint);
        dest.writeInt(points);
        dest.writeInt(bonus);
        dest.writeString(extra);
        dest.writeString(audio);
        dest.writeString(image);
        dest.writeString(video);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<MissionProgress> CREATOR
            = new Parcelable.Creator<MissionProgress>() {
        @Override
        public MissionProgress createFromParcel(Parcel src) {
            return new MissionProgress(src);
        }

        @Override
        public MissionProgress[] newArray(int size) {
            return new MissionProgress[size];
        }
    };

    public void setAudio(String audio) {
        // Like setVideo, turns the text "null" into a real null; a null argument cannot be passed.
        this.audio = audio.equals("null") ? null : audio;
    }

    public void setText(String text) {
        // Same rule as the other media setters: the text "null" is stored as null.
        this.text = text.equals("null") ? null : text;
    }
}
