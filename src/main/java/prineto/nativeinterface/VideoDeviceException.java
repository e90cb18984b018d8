package prineto.nativeinterface;

/**
 * Thrown by the native video device.
 */
public class VideoDeviceException extends Exception {

	public VideoDeviceException() {
		super();
	}

	public VideoDeviceException(String message) {
		super(message);
	}
}
