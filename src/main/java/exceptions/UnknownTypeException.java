package exceptions;

/**
 * A server object of a type the app does not know, such as a notification request whose "type"
 * names no notification class.
 */
public class UnknownTypeException extends Exception {
    public UnknownTypeException(String type) {
        super("Unknown type: " + type);
    }
}
