package member;

/** How a member's camera picture fits its avatar: filling it (COVER) or wholly inside it (CONTAIN). */
public enum ViewMode {
    COVER("cover"), CONTAIN("contain");

    private final String value;

    ViewMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Throws IllegalArgumentException for an unknown value. */
    public static ViewMode fromValue(String value) {
        for (ViewMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("unknown view mode: " + value);
    }
}
