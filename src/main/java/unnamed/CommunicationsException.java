package unnamed;

/**
 * Thrown when the SIP stack fails to start, register, call or hang up.
 */
public class CommunicationsException extends ApplicationException {

    public CommunicationsException(String message) {
        super(message);
    }
}
