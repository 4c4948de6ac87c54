package items;

/**
 * Section header row of the matching request list.
 */
public class HeaderItem extends ListItem {
    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
