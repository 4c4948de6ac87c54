/*
 * A ForumUser that also records whether a private-topic member is accepted, parsed from JSON or
 * restored from a Parcel after the inherited fields.
 */
package app.forum;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMember extends ForumUser {
	boolean accepted = false;

	public TopicMember(JSONObject object) throws JSONException {
		super(object);
		// The accepted key is required; without it getBoolean throws JSONException.
		accepted = object.getBoolean("accepted");
	}

	public TopicMember(Parcel in) {
		// The parent's five fields must be read first, mirroring writeToParcel, which writes them
		// before the flag stored as 1 or 0.
		super(in);
		accepted = in.readInt() == 1;
	}

	public boolean isAccepted() {
		return accepted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeInt(accepted ? 1 : 0);
	}

	public static final Parcelable.Creator<TopicMember> CREATOR = new Parcelable.Creator<TopicMember>() {

		@Override
		public TopicMember createFromParcel(Parcel parcel) {
			return new TopicMember(parcel);
		}

		@Override
		public TopicMember[] newArray(int i) {
			return new TopicMember[i];
		}
	};

}
