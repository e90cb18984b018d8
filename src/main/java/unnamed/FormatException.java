package unnamed;

/**
 * Thrown when a binary header has a bad length or an unknown magic number.
 */
public class FormatException extends ApplicationException {

    public FormatException(String message) {
        super(message);
    }
}
