package prineto.nativeinterface;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.util.WindowUtil;

/**
 * Stand-in for the client's native screen and window capture library. It grabs the screen with
 * java.awt.Robot. The windows of this program have the handles of the WindowUtil stand-in; the
 * windows of other programs are found with xwininfo (Debian's x11-utils) and have their X window
 * ids as handles. Only the windows of this program are raised and lowered.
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

	/** The output of xwininfo with the given arguments, empty if it cannot run. */
	private static String xwininfo(String args) {
		StringBuffer out = new StringBuffer();
		try {
			Process p = Runtime.getRuntime().exec("xwininfo " + args);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				out.append(line).append('\n');
			}
			p.waitFor();
		} catch (Exception e) {
			System.err.println("ScreenCaptureNative: " + e);
		}
		return out.toString();
	}

	private static String field(String info, String name) {
		Matcher m = Pattern.compile(name + ":\\s*(.*)").matcher(info);
		return m.find() ? m.group(1).trim() : null;
	}

	/** The screen bounds of a viewable window of another program, null if there is none. */
	private static Rectangle foreignBounds(int handle) {
		String info = xwininfo("-id " + handle);
		if (!"IsViewable".equals(field(info, "Map State"))) {
			return null;
		}
		return new Rectangle(Integer.parseInt(field(info, "Absolute upper-left X")),
				Integer.parseInt(field(info, "Absolute upper-left Y")),
				Integer.parseInt(field(info, "Width")), Integer.parseInt(field(info, "Height")));
	}

	public static String getWindowTitle(int handle) {
		Window w = find(handle);
		if (w instanceof Frame) {
			return ((Frame) w).getTitle();
		}
		if (w instanceof Dialog) {
			return ((Dialog) w).getTitle();
		}
		Matcher m = Pattern.compile("Window id: \\S+ \"(.*)\"").matcher(xwininfo("-id " + handle));
		return m.find() ? m.group(1) : null;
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
	 * The handle of the showing window under the screen point, 0 if none. Where windows of this
	 * program overlap, the smallest is taken, as a dialog lies over its frame. Outside them, the
	 * topmost viewable top-level window of another program is taken.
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
		if (found != null) {
			return WindowUtil.getWindowHandle(found);
		}
		// xwininfo lists the children of the root window topmost first
		Matcher m = Pattern.compile("(0x[0-9a-f]+) .*\\s(\\d+)x(\\d+)\\+-?\\d+\\+-?\\d+\\s+\\+(-?\\d+)\\+(-?\\d+)")
				.matcher(xwininfo("-root -children"));
		while (m.find()) {
			Rectangle r = new Rectangle(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
					Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			int handle = Integer.decode(m.group(1)).intValue();
			if (r.contains(x, y) && foreignBounds(handle) != null) {
				return handle;
			}
		}
		return 0;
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
		return w != null ? w.isShowing() : foreignBounds(handle) != null;
	}

	/** The window as it shows on the screen, as JPEG of the quality (0 to 100); null on failure. */
	public byte[] getWindowAsJpeg(int handle, int quality) {
		Window w = find(handle);
		Rectangle bounds = w == null ? foreignBounds(handle)
				: w.isShowing() ? new Rectangle(w.getLocationOnScreen(), w.getSize()) : null;
		if (bounds == null) {
			return null;
		}
		try {
			BufferedImage image = new Robot().createScreenCapture(bounds);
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
