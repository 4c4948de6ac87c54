/*
 * Pairs a source kind, text or file, with a string value so the pair can cross Android parcels.
 * Instances come from the public constructor, the fromFile or fromText factories, or CREATOR.
 * writeToParcel and the Parcel constructor must keep the same order: type ordinal first, then the
 * value string.
 */
package mission;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaSource implements Parcelable {
    private SourceType type;
    private String value;

    protected MediaSource(Parcel src) {
        int i = src.readInt();
        // -1 marks a null type, matching writeToParcel; any other int is used as an ordinal, so
        // reordering the SourceType constants changes what a parcel written earlier decodes to.
        type = i == -1 ? null : SourceType.values()[i];
        value = src.readString();
    }

    public MediaSource(SourceType type, String value) {
        this.type = type;
        this.value = value;
    }

    public static MediaSource fromFile(final String value) {
        return new MediaSource(SourceType.FILE, value);
    }

    public static MediaSource fromText(final String value) {
        return new MediaSource(SourceType.TEXT, value);
    }

    public SourceType getType() { return type; }
    public String getValue() {
        return value;
    }

    public enum SourceType {
        TEXT, FILE;

        public boolean isFile() {
            return this == FILE;
        }

        public boolean isText() {
            return this == TEXT;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the enum ordinal, or -1 when type is null, so the Parcel constructor can restore
        // null without a separate flag.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(value);
    }

    public static final Parcelable.Creator<MediaSource> CREATOR
            = new Parcelable.Creator<MediaSource>() {
        @Override
        public MediaSource createFromParcel(Parcel src) {
            return new MediaSource(src);
        }

        @Override
        public MediaSource[] newArray(int size) {
            return new MediaSource[size];
        }
    };
}
