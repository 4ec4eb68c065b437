package cfca.ra.common.format;

/**
 * Raised when a layout cannot be read, or an object cannot be turned into a message by it or a
 * message back into an object.
 */
public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
