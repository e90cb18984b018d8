/*
 * A freehand pen that forces alpha 96 onto every color given to setFillColor and keeps the
 * freehand parent's type code. The first construction loads a custom cursor into a static field,
 * choosing the 32-pixel or 16-pixel image from the toolkit's best size for a 32x32 request. Later
 * instances reuse that cursor, and getCursor falls back to the parent's cursor when loading
 * failed. Copies return the shared INSTANCE.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class HighlighterTool extends FreehandTool {
	public static final HighlighterTool INSTANCE = new HighlighterTool();
	
	private final static String CURSOR_PATH2 = "prineto/img/wb_markuppen_cursor.jbm";
	private final static String CURSOR_PATH_162 = "prineto/img/wb_markuppen_cursor_16.jbm";
	public final static byte CODE = 6;
	public final static Color DEFAULT_COLOR = Color.orange;
	private static Cursor cursor;

	public HighlighterTool() {
		super();
		try {
			if (cursor != null)
				return;
			Dimension bestCursor = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
			if (bestCursor.width == 32 && bestCursor.height == 32)
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(
						ImageLoader.getResourceImage(CURSOR_PATH2), new Point(15, 16), "markuppen_cursor");
			else
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(
						ImageLoader.getResourceImage(CURSOR_PATH_162), new Point(6, 14), "markuppen_cursor");
		} catch (Exception ex) {
			System.err.println("Error loading image: " + ex);
		}
	}

	@Override
	public int getType() {
		return super.getType();
	}

	@Override
	public void setFillColor(Color fColor) {
		// highlighter strokes are drawn semi-transparent
		super.setFillColor(new Color(fColor.getRed(), fColor.getGreen(), fColor.getBlue(), 96));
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
		return markerPenType;
	}
}
