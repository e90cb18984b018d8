package prineto.nativeinterface;

import prineto.util.ErrorMessage;

/**
 * A class for getting information about connected capture devices and their
 * configuration.
 *
 */
public class DeviceHandlerNative {

	/**
	 * Codec numbers shared with the native library; they must match the values the native side
	 * expects.
	 */
	public static final int H261 = 1;
	public static final int JPEG = 2;
	public static final int MPEG4 = 3;
	public static final int H264 = 4;

	/**
	 * The VIC aliases equal H261 and JPEG.
	 */
	public static final int VIC_H261 = H261;
	public static final int VIC_JPEG = JPEG;
	/**
	 * OSPREY_H261 and OSPREY_JPEG reuse 3 and 4, the same values as MPEG4 and H264, so these
	 * device codes cannot be told apart from codec numbers by value alone.
	 */
	public static final int OSPREY_H261 = 3;
	public static final int OSPREY_JPEG = 4;
	/**
	 * VCM_MPEG4 and VSS_H264 take 5 and 6, outside the 1 to 4 codec range.
	 */
	public static final int VCM_MPEG4 = 5;
	public static final int VSS_H264 = 6;

	/** Native library loaded? */
	public static boolean loaded = false;

	static {
		// Throwable is caught so that a missing or unloadable library does not fail class
		// initialization. The class stays usable, but any native method called afterwards throws
		// UnsatisfiedLinkError.
		try {
			// VideoDecoderNative loads the same library name. A repeated System.loadLibrary call
			// for a name already loaded is ignored.
			System.loadLibrary("mVideo");
			// Set only after the load succeeds. On failure it stays false and the error dialog is
			// shown once, during class initialization.
			loaded = true;
		} catch (Throwable t) {
			ErrorMessage.showErrorMessage(null, "Video Grabbing Error", "Video grabbing library not found!", "");
			t.printStackTrace();
		}
	}
	

	/**
	 * A non-static inner class, so every instance is tied to an enclosing DeviceHandlerNative.
	 * Native code building it from getGrabberInfo must pass that outer instance to the
	 * constructor.
	 */
	public class GrabberInfo {
		public String grabberName;
		
		/**
		 * Filled in by the native side. It is null if the native code never assigns it.
		 */
		public CodecInfo[] codecs;
	}
	
	
	/**
	 * Also a non-static inner class, with the same construction rule as GrabberInfo.
	 */
	public class CodecInfo {
		
		public String codecName;
		public boolean isHardwareCodec;
		public int codecId;
		public int codecType;
		
		/**
		 * Returns codecName, so the object can be shown directly in a list or combo box. It yields
		 * null if the native side left the name unset.
		 */
		public String toString() {
			return codecName;
		}
	}
	/**
	 * Returns the name of the default capture device as reported
	 * by the operating system.
	 *
	 * @return  The default capture device name, or <code>null</code> if
	 * 			no devices given.
	 */
	protected native String getDevice();

	/**
	 * Returns the name of the capture device at the
	 * <code>i</code>-position as reported
	 * by the operating system.
	 *
	 * @param   i Position in device list.
	 *
	 * @return  The capture device name, or <code>null</code> if no device
	 * 			was found.
	 */
	public native String getDeviceAt(int i);

	/**
	 * Get the number of detected devices as reported by the
	 * operating system.
	 *
	 * @return Number of devices
	 */
	public native int getNrOfDevices();

	/**
	 * Start capture with settings provided through <code>open</code>.
	 *
	 * @throws VideoDeviceException If device reports any errors when starting.
	 * @throws VideoFormatException If capture format not suppoerted.
	 */
	protected native void start() throws
			VideoDeviceException,
			VideoFormatException;

	/**
	 * Stop capture.
	 */
	protected native void stop();

	/**
	 * Shutdown / Cleanup
	 */
	public native void close();

	/**
	 * Open a new device.
	 *
	 * @param deviceNbr		number of the new device (for ex pointgrey etc..)
	 * @param deviceName 	Name of the new device.
	 */
	public native void open(int deviceNbr, String deviceName, int format, int bitrate, boolean mirrored);

	/**
	 * Try to take a video frame from the grabber.
	 *
	 * @param data byte buffer for the frame.
	 *
	 * @return length actual number of bytes of the frame
	 */
	protected native int grab(Buffer data);

	/**
	 * Try to get a jpeg from a video frame from the grabber.
	 * This is enabled to write a framming before the jpeg in the array.
	 *
	 * @param width  width of the grabbed frame.
	 * @param height height of the grabbed frame.
	 * @param q 	 quality of the jpegimage.
	 * @param data 	 byte buffer for the frame.
	 *
	 * @return the length of the jpegimage.
	 */
	protected native int grabjpegwithframing(int width, int height, int q, Buffer data);
	
	/**
	 * Convenience method for grab with frame - no buffer provided. If quality factor is increased
	 * the core return a new compressed image (smaller than the last).
	 *
	 * @param width  width of the grabbed frame.
	 * @param height height of the grabbed frame.
	 * @param q 	 quality of the jpegimage.
	 *
	 * @return the jpegimage
	 */
	protected native byte[] grabjpeg(int width, int height, int q);

	/**
	 * Takes a raw picture from the grabber, but the picture will be
	 * converted in the native call to fit the picture from libavcodev
	 * grabber
	 *
	 * @param data byte buffer for the frame.
	 * @param width width of the grabbed frame
	 * @param height height of the grabbed frame
	 * @param rgb
	 * 					true for rgb otherwise yuv will be returnd
	 *
	 * @return length actual number of bytes of the frame
	 */
	protected native int grabraw(byte[] data,
								 int width,
								 int height,
							 	 int format,
							 	 boolean rgb);

	/**
	 * Sets decimation and interlacing. Valur of 0-3 turn
	 * decimation off (0 = 1:3, 1 = 1:3 with cropped top and bottom,
	 * 3 = 640x480)
	 *
	 * @param decimate
	 * 		0 = 1:3
	 * 		1 = 1:3 with cropped top and bottom
	 * 		2 = 1:2 with cropped top and bottom
	 * 		3 = 1:1
	 */
	protected native void setdecimate(int decimate);

	/**
	 * Set parameters that affect the quality of the frames.
	 * This method is not supported for all format.
	 * Supported formats TT,H263 and MP4
	 *
	 * @param q
	 * 			better quality makes larger frames
	 * 			(MP4 format: quality value lies in range 100 (poor) - 510 (excellent))
	 *
	 */
	protected native void setquality(int q);

	/**
	 * Get parameters that affect the quality of the frames.
	 *
	 * @return current quality value.
	 */
	protected native int getquality();

	/**
	 * Get the maxmimum fps possibel for the current device.
	 * This method is not supported for all format.
	 * Supported formats MP4
	 *
	 * @return current fps value.
	 */
	protected native int getmaxfps();

	/**
	 * Set parameters that affect the framerate.
	 * This method is not supported for all format.
	 * Supported formats MP4
	 *
	 * @param frameRate the desired framerate (frames per second)
	 *
	 */
	protected native void setframerate(int frameRate);

	/**
	 * Set parameters that affect the bitrate.
	 * This method is not supported for all format.
	 * Supported formats MP4
	 *
	 * @param bitRate the desired bitrate
	 *
	 */
	protected native void setbitrate(int bitRate);

	/**
	 * Force grabber to update SharedData (VfwSharedData)
	 *
	 */
	protected native void forceUpdate();

	/**
	 * Will ask the native side for a description of codecs.
	 * @param deviceIndex
	 * @return Descripting the available codecs
	 */
	public native GrabberInfo getGrabberInfo(int deviceIndex);
	
	/**
	 * If directX, show the dialog you get when pressing "Source".
	 */
	public native void showvideosourcedialog();

	/**
	 * If directX, show the dialog you get when pressing "Format"
	 */
	public native void showvideoformatdialog();

	/**
	 * Show actual video preview.
	 */
	public native void preview();

	/**
	 * Set color format for grabber preview.
	 *
	 * @param mode 24 bit mode
	 * @throws    VideoDeviceException
	 * @throws    NoPreviewException
	 */
	public native void setPreviewWindow(int mode) throws
		VideoDeviceException, NoPreviewException;

	/**
	 * Get width as reported by grabber.
	 *
	 * @return width as reported
	 */
	public native int getWidth();

	/**
	 * Get height as reported by grabber.
	 *
	 * @return height as reported
	 */
	public native int getHeight();

	/**
	 * Enable hardware scaling
	 *
	 * @param b true for scaling, false for no scaling
	 */
	public native void setUseScaling(boolean b);

	/**
	 * Get media timestamp
	 *
	 * @return timestamp, -1 if not supported
	 */
	protected native long mediats();

	/**
	 * Retuns current input port nr
	 */
	protected native int getinputport();

	/**
	 * Sets current input port nr
	 */
	protected native void setinputport(int n);

	/**
	 * Returns number of input ports found
	 */
	protected native int getinputportnames(String[] names);

	/**
	 * Gets the number of input ports of current device
	 */
	protected native int getnumberinputports();

	/**
	 * Returns number of input ports found for given device
	 */
	protected native int getinputportnamesfordevice(int number, String[] names);

	/**
	 * Gets the number of input ports for given device
	 */
	protected native int getnumberinputportsfordevice(int number);

	/**
	 * Sets the video to be drawn inverted, native implementation is done.
	 *
	 * @param invert to have the video inverted or not.
	 */
	protected native void setinvert(int invert);

	/**
	 * Gets the invert state of the grabber.
	 *
	 * @return the invert state of the grabber.
	 */
	protected native int getinvert();

	/**
	 * Sets the video to be drawn with a label, native implementation is done.
	 *
	 * @param labelBytes
	 *            the video label.
	 */
	protected native void setlabel(byte[] labelBytes);

	/**
	 * Sets hue
	 * @param hue
	 */
	protected native void sethue(int hue);

	/**
	 * Sets brightness
	 * @param brightness
	 */
	protected native void setbrightness(int brightness);

	/**
	 * Sets contrast
	 * @param contrast
	 */
	protected native void setcontrast(int contrast);

	/**
	 * Sets saturation
	 * @param saturation
	 */
	protected native void setsaturation(int saturation);

	/**
	 * Sets color standard
	 */
	protected native void setcolorstandard(int colorstandard);
	
	/**
	 * Is DirectX supported
	 */
	public native boolean directShowSupported();
	
	/**
	 * Use DirectX or VFW
	 * @param b
	 */
	public native void setUseDirectShow(boolean b);

	/**
	 * Test for YUV support
	 * @return true if YUV is supported
	 */
	public static native boolean yuvRenderingSupported();
	
    /**
     * Settings as a raw byte array. Its layout is interpreted only on the native side, never in
     * Java.
     */
    protected native byte[] getVideoSettings();
    
    /**
     * The byte count is passed separately from the array.
     */
    protected native void setVideoSettings(byte []data, int length);    

    
}

// vim: set shiftwidth=4 tabstop=4 smartindent:
