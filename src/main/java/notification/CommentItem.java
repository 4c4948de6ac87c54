/*
 * Wraps a Comment as a list row tagged with the Comment item type.
 */
package notification;

public class CommentItem extends ListItem {

  private Comment comment;

  public CommentItem(Comment comment) {
    type = ItemType.Comment;
    this.comment = comment;
  }

  public Comment getComment() {
    return comment;
  }
}
