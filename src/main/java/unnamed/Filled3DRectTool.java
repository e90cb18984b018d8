/*
 * Fills the whole inherited box from left to right and top to bottom as a raised 3D rectangle;
 * copies return the shared INSTANCE.
 */
package unnamed;

import java.awt.Graphics2D;

public class Filled3DRectTool extends RulerHandle {
	public final static Filled3DRectTool INSTANCE = new Filled3DRectTool();
	@Override
	public int getType() { return 9; }

	@Override
	public void drawContent(Graphics2D graphics)
	{
		graphics.fill3DRect(left, top, right-left, bottom-top, true);
	}

	@Override
	public GraphObject copyObject() { return INSTANCE; }
	@Override
	public String toString() { return fillRectangle3dType; }
}
