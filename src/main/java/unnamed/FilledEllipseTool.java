/*
 * A filled ellipse that keeps the inherited corners, operations and mouse handling. It fills the
 * oval and counts its whole interior as a hit, not just the outline ring. It reports itself as not
 * copyable, and copies return the shared INSTANCE.
 */
package unnamed;

import java.awt.Graphics2D;

public class FilledEllipseTool extends EllipseTool {
	public final static FilledEllipseTool INSTANCE = new FilledEllipseTool();
	@Override
	public int getType() { return 5; }

	@Override
	public void drawContent(Graphics2D graphics)
	{
		// fill a shape containing the ellipse
		graphics.fillOval(left, top, right-left-1, bottom-top-1);
	}

	@Override
	public boolean containsPoint(int pX, int pY)
	{
		if(pY > top - handleSize && pY < bottom + handleSize && pX > left - handleSize && pX < right + handleSize)
		{
			int aRadius, bRadius, x, y;
			aRadius = (endX - startX) >>> 1;
			bRadius = (endY - startY) >>> 1;
			x = pX - (startX + aRadius);
			y = pY - (startY + bRadius);

			// Accepts points where x²/a² + y²/b² is below 1.2, a slight margin past the edge.
			if(((double) (x * x) / (aRadius * aRadius)) + ((double) (y * y) / (bRadius * bRadius)) - 1 < 0.2)
				return true; else
					return false;
		}
		return false;
	}
	
	@Override
	public boolean isCopyable(){ return false; }

	@Override
	public GraphObject copyObject() { return INSTANCE; }
	@Override
	public String toString() { return filledCircleType; }
}
