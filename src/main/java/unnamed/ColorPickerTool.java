/*
 * A graph object with no geometry and no stored data: it serializes nothing and draws nothing, and
 * mainly supplies a mouse cursor. The cursor sits in a static field that the first constructor
 * call loads, and every later instance reuses it. getCursor falls back to the superclass cursor
 * when loading failed, and copyObject hands back the shared INSTANCE.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ColorPickerTool extends GraphObject {
	public static final ColorPickerTool INSTANCE = new ColorPickerTool();
	private static Cursor cursor;
	
	private final static String CURSOR_PATH = "prineto/img/wb_color_picker_cursor.jbm";
	private final static String CURSOR_PATH_16 = "prineto/img/wb_color_picker_cursor_16.jbm";

	/**
	 * If the cursor is already loaded, the constructor returns at once. Otherwise it uses the
	 * 32-pixel image with hotspot (17, 15) only when the toolkit's best size for a 32x32 request
	 * is exactly 32x32, and the 16-pixel image with hotspot (2, 13) otherwise; any failure is only
	 * logged and leaves cursor null.
	 */
	public ColorPickerTool() {
		try {
			if (cursor != null)
				return;
			Dimension bestCursor = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
			if (bestCursor.width == 32 && bestCursor.height == 32)
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(
						ImageLoader.getResourceImage(CURSOR_PATH), new Point(17, 15), "colorpicker_cursor");
			else
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(
						ImageLoader.getResourceImage(CURSOR_PATH_16), new Point(2, 13), "colorpicker_cursor");
		} catch (Exception ex) {
			System.err.println("Error loading image: " + ex);
		}
	}

	@Override
	public int getType() {
		return 17;
	}

	@Override
	public int getExtraSize() {
		return 0;
	}

	@Override
	public void writeData(DataOutputStream out) throws IOException {
		// nothing to do here
	}

	@Override
	public void readData(DataInputStream in) throws IOException {
		// nothing to read
	}

	@Override
	public void drawContent(Graphics2D graphics) {

	}

	@Override
	public void drawSelection(Graphics2D graphics) {

	}

	@Override
	public Cursor getCursor() {
		if (cursor != null)
			return cursor;
		return super.getCursor();
	}

	@Override
	public GraphObject copyObject() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return colorPickerType;
	}
}
