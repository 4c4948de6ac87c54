/*
 * Wraps a Notice as a list row tagged with the Notification item type.
 */
package notification;

public class NotificationItem extends ListItem {

  private Notice notice;

  public NotificationItem(Notice notice) {
    type = ItemType.Notification;
    this.notice = notice;
  }

  public Notice getNotice() {
    return notice;
  }
}
