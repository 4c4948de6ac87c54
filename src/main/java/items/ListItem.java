package items;

/**
 * Row of the matching request list: a section header or a request.
 */
public abstract class ListItem {
    public abstract boolean isHeader();
}
