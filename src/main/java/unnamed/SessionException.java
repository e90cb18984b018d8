package unnamed;

/**
 * Thrown when joining a session fails or is aborted.
 */
public class SessionException extends ApplicationException {

    public SessionException() {
        super();
    }

    public SessionException(String message) {
        super(message);
    }
}
