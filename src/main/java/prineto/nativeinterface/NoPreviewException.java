package prineto.nativeinterface;

/**
 * Thrown by the native video device.
 */
public class NoPreviewException extends Exception {

	public NoPreviewException() {
		super();
	}

	public NoPreviewException(String message) {
		super(message);
	}
}
