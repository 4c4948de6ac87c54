/*
 * List entry of type Comment that wraps one PostComment for display lists.
 */
package app.forum;

public class CommentItem extends ListItem {

	private PostComment comment;

	public CommentItem (PostComment comment) {
		type = ItemType.Comment;
		this.comment = comment;
	}

	public PostComment getComment() {
	    return comment;
	}

}
