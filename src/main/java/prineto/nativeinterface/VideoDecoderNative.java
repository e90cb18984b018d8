package prineto.nativeinterface;

import prineto.util.ErrorMessage;

/**
 * A native decoder of YUV frames. The application shall retrieve handle to
 * a decoder thru <code>initialize(...)</code>.
 */
public class VideoDecoderNative{
	
	/**
	 * Decoding succesful. 
	 */
	public static final int DECODE_OK= 0;
	
	/**
	 * Decoding succesful, but resize requested. 
	 */
	public static final int DECODE_RESIZE= 1;

	/**
	 * Native decoder reported an error. 
	 */
	public static final int DECODE_ERROR= 2;

	/**
	 * RGB16, only pattern 5:5:5 is supported in the resulting frames
	 * coming from <code>getFrame</code>. Each value per pixel is in
	 * the least-significant word of an integer.
	 */
	public static final int RGB16= 1;

	/**
	 * RGB24, in the byte order 8-8-8 packed. 
	 */
	public static final int RGB24= 2;

	/**
	 * RGBA32, in the byte order 8-8-8-8 packed. The padding on
	 * the alpha channel is undefined and must not be used.
	 */
	public static final int RGB32= 3;

	/**
	 * YUV41, in the byte order.
	 */
	public static final int YUV411= 4;

	/**
	 * YUV422, in the byte order.
	 */
	public static final int YUV422_QT= 5;
	
	/**
	 * False when mVideo failed to load. In that case native methods throw UnsatisfiedLinkError if
	 * called.
	 */
	public static boolean loaded= false;
	static{
		try{
			// The same library as DeviceHandlerNative. Whichever class initializes first does the
			// actual load, and later calls for the same name are ignored.
			System.loadLibrary("mVideo");
			loaded= true;		
		} catch(Throwable t){
			ErrorMessage.showErrorMessage(null, "Video Decoder Error", "Video decoder library not found!", "");
          t.printStackTrace();
		}
	}
	
	/**
	 * Maps bits per pixel to a format code: 16 gives RGB16 (1), 24 gives RGB24 (2), 32 gives RGB32
	 * (3).
	 */
	public int getRGBFormat(int nbr_of_bits) {
		// -1 matches none of the format constants. Callers must check for it before passing the
		// result on as a desired format.
		int returnValue = -1;
		switch (nbr_of_bits) {
		case 16: 	returnValue = VideoDecoderNative.RGB16;
					break;
		case 24: 	returnValue = VideoDecoderNative.RGB24;
					break;
		case 32: 	returnValue = VideoDecoderNative.RGB32;
					break;
        // Any other depth, for example 15 or 8, is only logged and yields -1.
        default: 
            System.out.println("Unknown RGB format, bpp: " + nbr_of_bits);
		}
		return returnValue;
	}
	
	/**
	 * Initialize a decoder handle.
	 * 
	 * @param w Width of incoming video stream 
	 * @param h Height of incoming video stream 
	 * @param codec Codec to decode from
	 * @param desired Desired <code>RGB*</code> to receive
	 * @return Handle to use when requesting frame decoding 
	 */
	protected synchronized static int initialize(int w, int h, int codec, int desired, int maxbytes){
		// The five-argument form always passes desperate as true.
		return initialize(w,h,codec,desired,maxbytes,true);
	}
	/**
	 * A static synchronized native method still takes the class lock. Both initialize overloads
	 * are therefore serialized across threads.
	 */
	protected synchronized native static int initialize(int w, int h, int codec, int desired, int maxbytes, boolean desperate);
	
	/**
	 * Remove a decoder.
	 * 
	 * @param handle Which handle to remove.
	 */
	protected native void remove(int handle);

	/**
	 * Request actual decoding into specified frame slot. 
	 * 
	 * @param data RGB data <code>byte[]</code> or <code>int[]</code>
	 * @param plane Plane in a frame to write into converted frame, a copy is made.
	 * @return A successcode <code>
	 * <blockquote><pre>
     * DECODE_OK
     * DECODE_RESIZE
     * DECODE_ERROR
     * </pre></blockquote></code>
	 */
	protected native int getFrame(Object data, int plane, int index, int mode);
	protected native int getRGBFrame(Object data, int plane, int index, int mode);
	protected native int getRGBFrame2(Object data, int plane, int index, int mode);
	protected native int getMacFrame(Object data, int plane, int index);
	protected native int getYUVFrame(Object data, int mode);
	
	/**
	 * Return last frame timestamp supplied by the decoder.
	 * @param handle
	 * @return Return the frame timestamp of the decoder. -1 is unsupported. */
	protected native int getTimestamp(int handle);

	/**
	 * Request to flush out the next frame from the decoder. 
	 * 
	 * @param handle Which decoder handle to use.
	 * @return A successcode <code>
	 * <blockquote><pre>
     * DECODE_OK
     * DECODE_RESIZE
     * DECODE_ERROR
     * </pre></blockquote></code>
	 */	
	protected native int nextFrame(int handle);
	
	/**
	 * Simple native decoding of a frame.
	 * 
     * @param byteData Data to decode
     * @param i Data offset into <code>byteData</code>
     * @param len Size of data to decode starting from offset <code>i</code>
     * @param frameIndex Frame index in the decoder to use.
     * @param codec Codec to use while decoding.
     * @param handle Which decoder handle to use.
     * @return A successcode <code>
	 * <blockquote><pre>
     * DECODE_OK
     * DECODE_RESIZE
     * DECODE_ERROR
     * </pre></blockquote></code>
	 */
	protected native int decode(boolean planar, byte[] byteData, int i, int len, int frameIndex, short codec, int handle);
	protected native int decode2(boolean planar, Object weakData, int i, int len, int frameIndex, short codec, int handle);
	
    /**
     * Decodes a list of frames in one call. */
	protected native int decodelist(byte data[][],int[] offsets, int[] lengths, int count, int width, int height, int handle);
    
    /**
     * Transcode h26x frame into h261. */
	protected native int recodeFrameIntoH261(Buffer frame, boolean free, int desired);

	/**
	 * Get actual frame width as reported by the decoder. Set after decoding
	 * 
	 * @param handle
	 * @return Width of the decoded frame in the handled decoder.
	 */
	public native int getFrameWidth(int handle);

	/**
	 * Get actual frame height as reported by the decoder. Set after decoding
	 * 
	 * @param handle
	 * @return Height of the decoded frame in the handled decoder.
	 */
	public native int getFrameHeight(int handle);

}

// vim: set shiftwidth=4 tabstop=4 smartindent:
