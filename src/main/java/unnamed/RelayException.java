package unnamed;

/**
 * Thrown when a multicast relay can't be set up.
 */
public class RelayException extends ApplicationException {

    public RelayException(String message) {
        super(message);
    }
}
