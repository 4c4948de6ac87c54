package camera;

/** The camera a member sends from. */
public enum CameraToUse {
    FRONT("front"), REAR("rear");

    private final String value;

    CameraToUse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Throws IllegalArgumentException for an unknown value. */
    public static CameraToUse fromValue(String value) {
        for (CameraToUse camera : values()) {
            if (camera.value.equals(value)) {
                return camera;
            }
        }
        throw new IllegalArgumentException("unknown camera: " + value);
    }
}
