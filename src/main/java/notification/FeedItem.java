/*
 * Common contract that lets notices and comments share one feed display: author, time, texts and
 * icon.
 */
package notification;

import android.content.Context;
import android.widget.ImageView;

import java.util.Date;

public interface FeedItem {
    boolean isPostedBy(int userId);
    User getPoster();
    Date getCreatedAt();
    String getTitle(Context context);
    String getMessage(Context context);
    void loadIcon(Context context, ImageView imageView);
}
