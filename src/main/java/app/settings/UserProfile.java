/*
 * Holds one user's profile as immutable strings plus a policy flag, built either field by field or
 * from the profile read from the server; only the server path sets the id.
 */
package app.settings;

import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

/**
 * The signed-in user's id, names, avatar and whether the current privacy policy is agreed.
 */
public class UserProfile {
    /** The server's user id; set only for a profile read from the server. */
    private int id;
    private final String username;
    private final String firstname;
    private final String lastname;
    private final String nickname;
    private final String avatarName;
    private final boolean policyAgreed;

    /**
     * Leaves id at its default 0, so getId() gives 0 for a profile built this way.
     */
    public UserProfile(String username, String firstname, String lastname, String nickname,
            String avatarName, boolean policyAgreed) {
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.nickname = nickname;
        this.avatarName = avatarName;
        this.policyAgreed = policyAgreed;
    }

    /**
     * Copies every profile field except name, locale and language, which are dropped; id is set
     * after the delegated call because the field-by-field constructor has no id parameter.
     */
    public UserProfile(WebServiceResponse.ProfileResponse.Profile profile) {
        this(profile.username, profile.firstname, profile.lastname, profile.nickname,
                profile.avatar_name, profile.policy_agreed);
        this.id = profile.id;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isPolicyAgreed() {
        return policyAgreed;
    }
}
