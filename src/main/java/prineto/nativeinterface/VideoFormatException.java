package prineto.nativeinterface;

/**
 * Thrown by the native video device.
 */
public class VideoFormatException extends Exception {

	public VideoFormatException() {
		super();
	}

	public VideoFormatException(String message) {
		super(message);
	}
}
