/*
 * A list header row that either shows a fixed title and optional subtitle or derives its title
 * from a Notice. It also tracks whether its section is expanded.
 */
package notification;

import android.content.Context;
import android.text.TextUtils;

public class HeaderItem extends ListItem {
  private boolean expanded = false;

  private Notice notice;
  private Context context;
  private String title;
  private String subtitle;

  public HeaderItem(Context context, Notice notice) {
    type = ItemType.Header;
    this.context = context;
    this.notice = notice;
  }

  public HeaderItem(String title) {
    this(title, null);
  }

  public HeaderItem(String title, String subtitle) {
    type = ItemType.Header;
    this.title = title;
    this.subtitle = subtitle;
  }

  public Notice getNotice() {
    return notice;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getTitle() {
    // A non-empty explicit title wins; otherwise the notice's title is used, and a header with
    // neither yields an empty string.
    if (!TextUtils.isEmpty(title)) {
      return title;
    } else if (notice != null) {
      return notice.getTitle(context);
    }
    return "";
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
