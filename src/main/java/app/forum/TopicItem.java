/*
 * List entry of type Forum that wraps one ForumTopic.
 */
package app.forum;

public class TopicItem extends ListItem {

	private ForumTopic topic;

	public TopicItem (ForumTopic topic) {
		type = ItemType.Forum;
		this.topic = topic;
	}

	public ForumTopic getTopic() {
		return topic;
	}

}
