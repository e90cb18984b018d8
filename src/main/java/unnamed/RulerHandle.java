/*
 * Rectangle shape painted as a solid fill, hit-tested with a handleSize margin around its edges,
 * and never truly copied, since every copy returns the one shared instance.
 */
package unnamed;

import java.awt.Graphics2D;

/**
 * RulerHandle - Object used to identify the ruler's handle
 */
public class RulerHandle extends RectangleShape {

	public final static RulerHandle INSTANCE = new RulerHandle();

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		g2d.fillRect(left, top, right - left, bottom - top);
	}

	@Override
	public boolean containsPoint(int px, int py) {
		// The bounds are strict, so with left 10 and handleSize 3, x 8 hits but x 7 misses.
		if (py > top - handleSize &&
				py < bottom + handleSize &&
				px > left - handleSize &&
				px < right + handleSize)
			return true;
		else
			return false;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public GraphObject copyObject() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return GraphObject.fillRectangleType;
	}
}
