package app.group;

/**
 * Receives a group name and pass phrase for the join form, from a scanned QR code or from a
 * choice made before the form was shown.
 */
public interface QrResultListener {
    void onResult(String name, String phrase);

    /** Hands a scanned name and phrase to the form. */
    default void submit(String name, String phrase) {
        onResult(name, phrase);
    }

    /** Records how the user came to the form; the app sends no analytics, so nothing is kept. */
    default void logEvent(String category, String action) {
    }
}
