/*
 * Maps room modes to the strings the server sends. fromApiName scans every constant and throws for
 * a name that matches none, which ChatRoom turns into NONE. isSimplified is true for exactly the
 * four "-s" variants.
 */
package app.model.room;

public enum RoomMode {

    NONE(""),
    HQ("hq"),
    HQ_S("hq-s"),
    NO_VIDEO("novideo"),
    NO_VIDEO_S("novideo-s"),
    LO_VIDEO("lowvideo"),
    LO_VIDEO_S("lowvideo-s"),
    SMOOTH_VIDEO("smoothvideo"),
    SMOOTH_VIDEO_S("smoothvideo-s");

    private final String apiName;

    RoomMode(String apiName) {
        this.apiName = apiName;
    }

    /**
     * Matching is case-sensitive, so "HQ" throws while "hq" gives HQ.
     */
    public static RoomMode fromApiName(String name) {
        for (RoomMode m : RoomMode.values()) {
            if (m.getApiName().equals(name)) {
                return m;
            }
        }

        throw new IllegalArgumentException("undefined : " + name);
    }

    public String getApiName() {
        return this.apiName;
    }

    public boolean isSimplified() {
        return this == NO_VIDEO_S || this == LO_VIDEO_S || this == SMOOTH_VIDEO_S || this == HQ_S;
    }

}
