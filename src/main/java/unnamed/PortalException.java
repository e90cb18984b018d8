package unnamed;

/**
 * Thrown when the connection to a portal fails or its reply can't be used.
 */
public class PortalException extends ApplicationException {

    public PortalException(String message) {
        super(message);
    }
}
