/*
 * Base list row carrying the item type that tells rows apart.
 */
package notification;

public class ListItem {
  protected ItemType type;

  public ItemType getType() {
    return type;
  }

  public enum ItemType {
    Header,
    Notification,
    Comment
  }
}
