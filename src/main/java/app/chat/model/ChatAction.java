/*
 * Groups one page of action buttons and passes them through a Parcel as a typed list, so each
 * button goes through ActionButtonItem's own JSON writing and parsing.
 */
package app.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A page of action buttons. */
public class ChatAction implements Parcelable {
    public static final Parcelable.Creator<ChatAction> CREATOR = new Parcelable.Creator<ChatAction>() {
        @Override
        public ChatAction createFromParcel(Parcel source) {
            List<ActionButtonItem> actions = new ArrayList<>();
            // Reading with ActionButtonItem.CREATOR mirrors writeTypedList below and restores the
            // buttons in the same order.
            source.readTypedList(actions, ActionButtonItem.CREATOR);
            return new ChatAction(actions);
        }

        @Override
        public ChatAction[] newArray(int size) {
            return new ChatAction[size];
        }
    };

    private final List<ActionButtonItem> actions;

    public ChatAction(List<ActionButtonItem> actions) {
        this.actions = actions;
    }

    public List<ActionButtonItem> getActions() {
        return actions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element is written through its writeToParcel.
        dest.writeTypedList(actions);
    }
}
