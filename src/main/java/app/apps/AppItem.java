/*
 * Holds one app entry (id, name, splash image URL, description and explanation link) and lets it
 * cross Android component boundaries as a Parcelable. writeToParcel writes the five fields in a
 * fixed order: an int, three strings, then the Uri as a nested Parcelable. AppItemCreator reads
 * them back in that same order through the constructor, so the two must change together. equals
 * and hashCode both cover all five fields, treating null as equal to null and hashing it to 0, so
 * items built from the same data compare equal and hash alike.
 */
package app.apps;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppItem implements Parcelable {
    /**
     * Android's Parcel machinery looks this field up by name to rebuild instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<AppItem> CREATOR = new AppItem.AppItemCreator();
    /**
     * Only explainUrl has a setter; id is final, and the other fields are set only through the
     * constructor.
     */
    private final int id;
    @Nullable
    private String name;
    @Nullable
    private String splashUrl;
    @Nullable
    private String description;
    @Nullable
    private Uri explainUrl;

    public final int getId() {
        return this.id;
    }

    @Nullable
    public final String getName() {
        return this.name;
    }

    @Nullable
    public final String getSplashUrl() {
        return this.splashUrl;
    }

    @Nullable
    public final String getDescription() {
        return this.description;
    }

    @Nullable
    public final Uri getExplainUrl() {
        return this.explainUrl;
    }

    public final void setExplainUrl(@Nullable Uri explainUrl) {
        this.explainUrl = explainUrl;
    }

    public AppItem(int id, @Nullable String name, @Nullable String splashUrl, @Nullable String description, @Nullable Uri explainUrl) {
        super();
        this.id = id;
        this.name = name;
        this.splashUrl = splashUrl;
        this.description = description;
        this.explainUrl = explainUrl;
    }

    /**
     * Fields are compared in declaration order and the first mismatch returns false;
     * Intrinsics.areEqual treats two nulls as equal and otherwise defers to equals.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof AppItem)) {
            return false;
        } else {
            AppItem other = (AppItem) obj;
            if (this.id != other.id) {
                return false;
            } else if (!Intrinsics.areEqual(this.name, other.name)) {
                return false;
            } else if (!Intrinsics.areEqual(this.splashUrl, other.splashUrl)) {
                return false;
            } else if (!Intrinsics.areEqual(this.description, other.description)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.explainUrl, other.explainUrl);
            }
        }
    }

    /**
     * Chains with multiplier 31: (((id*31 + h(name))*31 + h(splash))*31 + h(description))*31 +
     * h(explainUrl), where h(null) is 0. For example, id 1 with every other field null gives 31,
     * 961, 29791, then 923521. Int overflow wraps silently.
     */
    @Override
    public int hashCode() {
        int part = this.id;
        String text = this.name;
        int zero = 0;
        int result;
        if (text == null) {
            result = 0;
        } else {
            result = text.hashCode();
        }

        result = (part * 31 + result) * 31;
        text = this.splashUrl;
        if (text == null) {
            part = 0;
        } else {
            part = text.hashCode();
        }

        result = (result + part) * 31;
        text = this.description;
        if (text == null) {
            part = 0;
        } else {
            part = text.hashCode();
        }

        result = (result + part) * 31;
        Uri uri = this.explainUrl;
        part = zero;
        if (uri != null) {
            part = uri.hashCode();
        }

        return result + part;
    }

    @NotNull
    @Override
    public String toString() {
        return "App(id=" + this.id + ", name=" + this.name + ", splash=" + this.splashUrl + ", description=" + this.description + ", explainUrl=" + this.explainUrl + ')';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.splashUrl);
        out.writeString(this.description);
        // The flags are passed on so the Uri is written under the same write flags as the
        // enclosing item.
        out.writeParcelable(this.explainUrl, flags);
    }

    public static final class AppItemCreator implements Parcelable.Creator<AppItem> {
        @Override
        public final AppItem createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads the values in exactly the order writeToParcel wrote them; AppItem's class
            // loader is supplied for resolving the nested Parcelable's class.
            return new AppItem(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(),
                    (Uri) parcel.readParcelable(AppItem.class.getClassLoader()));
        }

        @Override
        public final AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    }
}
