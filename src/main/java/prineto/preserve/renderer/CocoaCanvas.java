package prineto.preserve.renderer;

import com.apple.eawt.CocoaComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.H261Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.ChunkSink;

/**
 * Canvas used to render video data on Mac OS X. This connects to native code
 * using a CocoaComponent as parent, so that it may communicate with the
 * native run-time C library.
 */
public class CocoaCanvas extends CocoaComponent implements PrinetoRenderer {

	// Various format ID's that may be used by the native methods.
	// Invoked using the setFormat native call.
	static public final int YUV2 = 0;
	static public final int H261 = 1;
	static public final int YUV420 = 2;

	// Static locking object
	private static Object staticLock = new Object();

	// Current output size
	public int width = 88;
	public int height = 72;

	public boolean showing = false;
	
	public Buffer buffer = new Buffer();
	
	private int mediawidth;
	private int mediaheight;
	private int decimate = 1;
	private int frameSize;

	private boolean resizable;

	private int bpp;
	
	// Data format.
	private final Format defaultFormat;
	private final Format supportedFormats[];
	private Format currentFormat;
	private int currentFormatId;

	private ChunkSink decoder = null;
	private int[] rgbData;
	private byte[] frameBuffer;

	// If we want to use BufferedImage to access pixels.
	private BufferedImage rgbImage = null;

	// Set whenever a new frame has been received
	private boolean frameInvalid = true;

	// To call on objects in the native code, the address to the NSView created
	// by native code is acquired by the canvas and is used on method calls to
	// it. This is the same value returned and used by native code so that it
	// may find object addresses that correspond to this canvas object.
	private int view = 0;

	private static final int kRenderData = 1;
	private static final int kMakePort = 2;
	private static final int kDestroy = 3;

	static {
		// A load failure is only printed. The first native call afterwards throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("mCocoaCanvas");
			initCocoa();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public CocoaCanvas() {
		// Built once from the initial 88x72 size as planar YUV 4:2:0: 88*72 = 6336 luma bytes and
		// 9504 bytes per frame. Later resizes do not change it.
		defaultFormat = new YUVFormat(new Dimension(width, height),
				(int) (width * height * 1.5), Format.byteArray, -1.0F,
				4, width, width / 2, 0, width * height,
				(int) (width * height * 1.25));
		supportedFormats = new VideoFormat[2];
		supportedFormats[0] = defaultFormat;
		// The H.261 maximum data length is four bytes per pixel, 88*72*4 = 25344.
		supportedFormats[1] = new H261Format(new Dimension(width, height),
				width * height * 4, Format.byteArray, -1.0F, 0);
	}

	// Create a container NSView for this canvas and return address to it.
	public int createNSView() {
		// A canvas owns at most one native view, so an existing one is destroyed before another is
		// created.
		if (view != 0) {
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		view = _createNSView();

		// The new view takes its format and sizes from the Java fields, so settings made while
		// view was 0 apply here. With YUV2 and decimate 2 the source is 176x144.
		setFormat(view, currentFormatId);
		if (currentFormatId == YUV2) {
			setSourceSize(view, 352/decimate, 288/decimate);
		} else {
			setSourceSize(view, 352, 288);
		}
		setDestSize(view, width, height);
		
		return view;
	}

	public int render(ByteBuffer in, int length) {
		int rv = 0;
		// Lock order is staticLock, then the per-canvas rendering lock. staticLock is shared by
		// all canvases, so only one canvas renders at a time.
		synchronized (staticLock) {
			if (view != 0) {
				synchronized (getRenderingLock()) {
					rv = _render(view, in, length);
				}
				// Painting happens outside the rendering lock but still under staticLock.
				paintNative(view);
			}
		}
		return rv;
	}

	// Functions to ensure safe access to the native calls.
	public void setNativeFormat(int view, int fmt_id) {
		synchronized (getRenderingLock()) {
			setFormat(view, fmt_id);
		}
	}

	public void setNativeSourceSize(int view, int width, int height) {
		synchronized (getRenderingLock()) {
			setSourceSize(view, width, height);
		}
	}

	public void setNativeDestSize(int view, int width, int height) {
		synchronized (getRenderingLock()) {
			setDestSize(view, width, height);
		}
	}

	// Clip the native view of this canvas
	public void setClip(int x, int y, int w, int h) {
		setClip(view, x, y, w, h);
	}

	// IMPORTANT STATIC NATIVE METHODS
	public static native void initCocoa();

	// Create a container NSView for this canvas and return address to it.
	public native int _createNSView();

	// Paint the native view
	public native int paintNative(int view);

	// Render incoming data using native encoder bindings. Arguments are
	// incoming data array and the length of that array.
	private native int _render(int view, Object buf, int length);

	// Render one frame using native encoder bindings. Arguments are the
	// incoming ByteBuffer and its length.
	public native int _renderInitialFrame(int view, Object buf, int length);

	// Sets the input format
	private native void setFormat(int view, int fmt_id);

	// Set the size of the frame that is rendered - assumed frame of that
	// dimensions.
	private native void setSourceSize(int view, int width, int height);

	// Clip the native view
	public native void setClip(int view, int x, int y, int w, int h);

	// Set the output size of the rendering.
	private native void setDestSize(int view, int width, int height);

	// Finalize the native view.
	private native void _finalize(int view);

	/**
	 * Holding the rendering lock keeps the view from being destroyed during _render. Zeroing view
	 * makes render() and createNSView() skip the old address.
	 */
	public void finalize() throws Throwable {
		synchronized (getRenderingLock()) {
			if (view != 0) {
				_finalize(view);
				view = 0;
			}
	    	super.finalize();
		}
	}

	public void setSize(int w, int h) {
		// Negative sizes are ignored and zero is accepted. The native destination size is only
		// updated once a view exists.
		if (w < 0 || h < 0) {
			return;
		}
		super.setSize(w, h);
		width = w;
		height = h;
		if (view != 0) {
			setDestSize(view, w, h);
		}
	}
	
	public void setBounds(int x, int y, int w, int h) {
		// The superclass gets the bounds even when negative; only the cached size and native view
		// skip them.
		super.setBounds(x, y, w, h);
		if (w < 0 || h < 0) {
			return;
		}
		width = w;
		height = h;
		if (view != 0) {
			setDestSize(view, w, h);
		}
	}
	
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	public void setMediaSize(int w, int h) {
		mediawidth = w;
		mediaheight = h;
	}

	public Dimension getMediaSize() {
		return new Dimension(mediawidth, mediaheight);
	}

	public int render(Buffer buffer, boolean firstRender) {
		int rv = 0;
		this.buffer = buffer;
		frameInvalid = true;
		if (buffer.getData() instanceof ByteBuffer) {
			ByteBuffer buf = (ByteBuffer) buffer.getData();
			// The limit is taken as the data length. clear() afterwards resets position and limit
			// so the buffer can be refilled.
			rv = render(buf, buf.limit());
			buf.clear();
		} else {
			// Non-ByteBuffer data is not rendered, and 0 is returned.
			System.err
					.println("Only ByteBuffer rendering supported now!");
		}
		return rv;
	}

	public int renderInitialFrame(Buffer buffer) {
		if (view != 0) {
			synchronized (staticLock) {
				if (buffer.getData() instanceof ByteBuffer) {
					ByteBuffer buf = (ByteBuffer) buffer.getData();
					// This call holds only staticLock, not the rendering lock, and its result is
					// discarded; 0 is always returned.
					_renderInitialFrame(view, buf, buf.limit());
					buf.clear();
					paintNative(view);
				}
			}
		}
		return 0;
	}

	public Format[] getSupportedInputFormats() {
		return supportedFormats;
	}

	public Format setInputFormat(Format format) {
		currentFormat = format;
		// Any format that is not a YUVFormat is treated as H261.
		if (currentFormat instanceof YUVFormat) {
			currentFormatId = YUV2;
		} else {
			currentFormatId = H261;
		}
		setFormat(view, currentFormatId);
		return format;
	}

	public Format getInputFormat() {
		return currentFormat;
	}

	public void setDecimate(int decimate) {
		// Decimation only applies to YUV2; other formats keep decimate at 1 and a full 352x288
		// source. A decimate of 0 throws ArithmeticException.
		if (currentFormatId == YUV2) {
			this.decimate = decimate;
			setSourceSize(view, 352/decimate, 288/decimate);
			// Two bytes per source pixel: decimate 2 gives 176*144*2 = 50688 bytes.
			frameBuffer = new byte[(352/decimate)*(288/decimate)*2];
		} else {
			frameBuffer = new byte[(352/decimate)*(288/decimate)*2];
			this.decimate = 1;
			setSourceSize(view, 352, 288);
		}
	}
	
	public int getDecimate() {
		return decimate;
	}
	
	public void setBpp(int bpp) {
		this.bpp = bpp;
	}
	
	public int getBpp() {
		return bpp;
	}

	public Buffer getBuffer() {
		return buffer;
	}
	
	public void setBuffer(Buffer buffer) {
		this.buffer = buffer;
	}
	
	public boolean isResizable() {
		return resizable;
	}
	
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}
	
	public void setShowing(boolean showing) {
		this.showing = showing;
	}
	
	public boolean isShowing() {
		return showing;
	}
	
	public int getCurrentFrameSize() {
		return frameSize;
	}
	
	public void setCurrentFrameSize(int size) {
		this.frameSize = size;
	}
	
	public Color getPreferredBackground() {
		return new Color(128, 128, 128);
	}
	
	public java.awt.Component getComponent() {
		return this;
	}
	
	public void reset() {
		synchronized (getTreeLock()) {
			// Moving by one pixel and back forces a bounds change on the native view without
			// changing its final position. getParent() must be non-null.
			setBounds(getX()+1, getY()+1, getWidth(), getHeight());
			setBounds(getX()-1, getY()-1, getWidth(), getHeight());
			getParent().doLayout();
		}
	}
	
	public void open() {}
	
	public Dimension getPreferredSize() {
		// When resizable, the preferred, minimum and maximum sizes all follow the parent's
		// preferred size.
		if (!resizable) {
			return new Dimension(width, height);
		} else {
			return getParent().getPreferredSize();
		}
	}
	
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}


	public void close() {
		if (view != 0) {
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setDecoder(ChunkSink decoder) {
		this.decoder = decoder;
	}

	public void processRightMouseDown(int x, int y, int mods) {
		// A native right-click becomes an AWT BUTTON3 press. It is dispatched later on the event
		// thread, not on the native caller's thread.
		final MouseEvent e = new MouseEvent(this,
                MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(),
                MouseEvent.BUTTON3_DOWN_MASK,
                x,
                y,
                0,
                false,
                MouseEvent.BUTTON3);
		java.awt.EventQueue.invokeLater(new Runnable() {
	        public void run() {
	            dispatchEvent(e);
	        }
	    });
	}

	public void paint(Graphics g) {
		// The Graphics is unused; the native view paints itself. update() skips the background
		// clear to avoid flicker.
		paintNative(view);
	}
	
	public void update(Graphics g) {
		paint(g);
	}

	private long lastRendered;
	private int renderInterval;
	
	public void setLastRendered(long lastRendered) {
		this.lastRendered = lastRendered;
	}
	
	public boolean readyToRender() {
		// Strictly greater, so a renderer is not ready in the same millisecond the interval ends.
		return (System.currentTimeMillis() > lastRendered + renderInterval);
	}
	
	public void setRenderInterval(int renderInterval) {
		Random r = new Random();
		// Random phase: with an interval of 100 ms, lastRendered starts 0 to 99 ms in the past, so
		// renderers created together do not all render on the same tick.
		lastRendered = System.currentTimeMillis() - (int) (r.nextDouble() * renderInterval);
		this.renderInterval = renderInterval;
	}
	
	private int renderFormat;
	
	public void setRenderFormat(int fmt) {
		this.renderFormat = fmt;
	}
	
	public int getRenderFormat() {
		return renderFormat;
	}
	
	/**
	 * @see prineto.comp.video.render.PrinetoRenderer#getRenderingLock()
	 */
	public Object getRenderingLock() {
		// The lock is per canvas; staticLock is the one shared between canvases.
		return renderingLock;
	}
	
	private Object renderingLock = new Object();

	public static void main(String args[]) {
	}
}
