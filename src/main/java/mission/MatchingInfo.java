/*
 * Holds one matching's id, time window, mission, master, players and status as final fields that
 * can be passed between Android components as a Parcelable. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor reads them back in that same order. CREATOR routes each
 * incoming Parcel to that constructor. A null start or end date is written as -1 and read back as
 * null.
 */
package mission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A matching: a chat session on a mission between its master and players (a chatbot session is
 * one too), open from startAt to endAt.
 */
public class MatchingInfo implements Parcelable {
    private final int id;
    private final Date startAt;
    private final Date endAt;
    private final Mission mission;
    private final User master;
    private final ArrayList<User> players;
    private final String status;

    public MatchingInfo(int id, Date startAt, Date endAt, Mission mission, User master,
                        ArrayList<User> players, String status) {
        this.id = id;
        this.startAt = startAt;
        this.endAt = endAt;
        this.mission = mission;
        this.master = master;
        this.players = players;
        this.status = status;
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order; adding or moving a field on
     * one side only shifts every later read. A stored -1 always becomes a null Date, so a real
     * time of -1 ms would also come back as null.
     */
    protected MatchingInfo(Parcel src) {
        id = src.readInt();
        long start = src.readLong();
        startAt = start == -1 ? null : new Date(start);
        long end = src.readLong();
        endAt = end == -1 ? null : new Date(end);
        mission = src.readParcelable(Mission.class.getClassLoader());
        master = src.readParcelable(User.class.getClassLoader());
        // Pairs with writeTypedList, which writes each User through its own writeToParcel.
        players = src.createTypedArrayList(User.CREATOR);
        status = src.readString();
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // getTime gives milliseconds since the epoch; -1 marks a missing date, since writeLong
        // cannot carry null.
        dest.writeLong(startAt == null ? -1 : startAt.getTime());
        dest.writeLong(endAt == null ? -1 : endAt.getTime());
        dest.writeParcelable(mission, flags);
        dest.writeParcelable(master, flags);
        dest.writeTypedList(players);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<MatchingInfo> CREATOR = new Parcelable.Creator<MatchingInfo>() {
        @Override
        public MatchingInfo createFromParcel(Parcel src) {
            return new MatchingInfo(src);
        }

        @Override
        public MatchingInfo[] newArray(int size) {
            return new MatchingInfo[size];
        }
    };
}
