package app.forum;

import java.util.Date;

/**
 * Shared by topics and comments. getTitle returns null for a comment, which tells the two apart.
 */
public interface ForumItem {
    /** Returns true if the user with the given user_id posted this comment. */
    boolean isPostedBy(int user_id);

    /**
     * Returns information about the user that posted this comment.
     *
     * @return information about the user that posted this comment.
     */
    ForumUser getPoster();

    /**
     * Returns the date this comment was posted.
     *
     * @return the date this comment was posted.
     */
    Date getCreatedAt();

    /**
     * Returns the message contents of this comment. In a closing comment, this value is
     * null.
     *
     * @return the message contents of this comment.
     */
    String getMessage();

    /**
     * A topic returns its title and a comment returns null.
     *
     * @return the topic's title or null if this comment is posted in a topic.
     */
    String getTitle();
}
