package prineto.nativeinterface;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.util.WindowUtil;

/**
 * Stand-in for the client's native screen and window capture library. It works on the windows of
 * this program, whose handles are those of the WindowUtil stand-in, and grabs the screen with
 * java.awt.Robot. Windows of other programs cannot be picked.
 */
public class ScreenCaptureNative {

	public static boolean loaded = true;

	private static Window find(int handle) {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (WindowUtil.getWindowHandle(windows[i]) == handle) {
				return windows[i];
			}
		}
		return null;
	}

	public static String getWindowTitle(int handle) {
		Window w = find(handle);
		if (w instanceof Frame) {
			return ((Frame) w).getTitle();
		}
		if (w instanceof Dialog) {
			return ((Dialog) w).getTitle();
		}
		return null;
	}

	public static void toBack(int handle) {
		Window w = find(handle);
		if (w != null) {
			w.toBack();
		}
	}

	/** Raises the window; the second handle, the window that had the focus, is not needed here. */
	public static void toFront(int handle, int focused) {
		Window w = find(handle);
		if (w != null) {
			w.toFront();
		}
	}

	public static int getFocusedWindow() {
		return WindowUtil.getWindowHandle(
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow());
	}

	public static void setFocus(int handle) {
		Window w = find(handle);
		if (w != null) {
			w.toFront();
			w.requestFocus();
		}
	}

	/**
	 * The handle of the showing window under the screen point, 0 if none. Where windows overlap,
	 * the smallest is taken, as a dialog lies over its frame.
	 */
	public int setCaptureWindow(int x, int y) {
		Window[] windows = Window.getWindows();
		Window found = null;
		for (int i = 0; i < windows.length; i++) {
			Window w = windows[i];
			if (w.isShowing()) {
				Rectangle r = new Rectangle(w.getLocationOnScreen(), w.getSize());
				if (r.contains(x, y) && (found == null
						|| r.width * r.height < found.getWidth() * found.getHeight())) {
					found = w;
				}
			}
		}
		return WindowUtil.getWindowHandle(found);
	}

	public void setWindowOnTop(int handle, boolean onTop) {
		Window w = find(handle);
		if (w != null) {
			w.setAlwaysOnTop(onTop);
			if (onTop) {
				w.toFront();
			}
		}
	}

	public boolean isWindowShowing(int handle) {
		Window w = find(handle);
		return w != null && w.isShowing();
	}

	/** The window as it shows on the screen, as JPEG of the quality (0 to 100); null on failure. */
	public byte[] getWindowAsJpeg(int handle, int quality) {
		Window w = find(handle);
		if (w == null || !w.isShowing()) {
			return null;
		}
		try {
			BufferedImage image = new Robot().createScreenCapture(
					new Rectangle(w.getLocationOnScreen(), w.getSize()));
			ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
			ios.close();
			writer.dispose();
			return out.toByteArray();
		} catch (Exception e) {
			System.err.println("ScreenCaptureNative: " + e);
			return null;
		}
	}
}
