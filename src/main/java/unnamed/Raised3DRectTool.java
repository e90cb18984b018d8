/*
 * Outlines the inherited box as a raised 3D rectangle one pixel smaller, so its far edges fall at
 * right-1 and bottom-1; copies return the shared INSTANCE.
 */
package unnamed;

import java.awt.Graphics2D;

public class Raised3DRectTool extends RectangleShape {
	public final static Raised3DRectTool INSTANCE = new Raised3DRectTool();
	@Override
	public int getType() { return 7; }

	@Override
	public void drawContent(Graphics2D graphics)
	{
		graphics.draw3DRect(left, top, right-left-1, bottom-top-1, true);
	}

	@Override
	public GraphObject copyObject() { return INSTANCE; }
	@Override
	public String toString() { return rectangle3dType; }
}
