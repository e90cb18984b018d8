package unnamed;

/**
 * Thrown by OptionParser for a command-line option it can't take.
 */
public class OptionException extends ApplicationException {

    public OptionException(String message) {
        super(message);
    }
}
