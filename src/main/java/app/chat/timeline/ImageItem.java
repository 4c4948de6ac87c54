/*
 * Timeline entry for an image posted by a user. It holds the image URL given at construction.
 */
package app.chat.timeline;

import java.util.Date;

public class ImageItem extends UserItem {
    private String imageUrl;
    private boolean loaded;

    public ImageItem(Date date, String userId, String imageUrl, String name, String avatar) {
        super(ItemType.IMAGE, date, userId, name, avatar);

        this.imageUrl = imageUrl;
        this.loaded = false;
    }

    /**
     * This never reports a match, so no other item counts as the same image entry.
     */
    @Override
    public boolean isSameItem(TimelineItem item) {
        return false;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
