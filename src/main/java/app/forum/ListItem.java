/*
 * Base list entry; each subclass sets type to tell entries apart.
 */
package app.forum;

public class ListItem {

	protected ItemType type;

	public enum ItemType {
		Header, Forum, Comment
	}

    public ItemType getType() {
	    return type;
	}
}
