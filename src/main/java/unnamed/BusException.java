package unnamed;

/**
 * Thrown when a control bus message can't be parsed.
 */
public class BusException extends ApplicationException {

    public BusException(String message) {
        super(message);
    }
}
