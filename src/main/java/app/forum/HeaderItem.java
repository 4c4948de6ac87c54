/*
 * Header list entry that wraps a ForumTopic and supplies a display title and subtitle.
 */
package app.forum;

import android.text.TextUtils;

public class HeaderItem extends ListItem {

	private ForumTopic topic;
	private String subtitle;
	private String title;

	public HeaderItem (ForumTopic topic) {
		type = ItemType.Header;
		this.topic = topic;
	}

	public ForumTopic getTopic() {
		return topic;
	}

	/**
	 * A null or empty title yields the topic's title, or "" when there is no topic.
	 */
	public String getDisplayTitle() {
		if (TextUtils.isEmpty(title)) {
			return (topic != null) ? topic.getTitle() : "";
		} else {
			return title;
		}
	}

	public String getSubtitle() {
		return subtitle;
	}

}
