package unnamed;

/**
 * Checked exception with an optional message.
 */
public class ApplicationException extends Exception {
/**
 * Constructor without a message.
 */
public ApplicationException() {
	super();
}
/**
 * Constructor.
 *
 * @param message A message describing the merit of the exception.
 */
public ApplicationException(String message) {
	super(message);
}
}
