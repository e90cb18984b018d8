package unnamed;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import prineto.util.OS;

/**
 * A line with two wing segments drawn from the tip (x2, y2).
 */
public class ArrowShape extends LineShape {
	public static final ArrowShape ARROW_INSTANCE = new ArrowShape();
	public static final double WING_ANGLE = 2.356194490192345;
	public static final double HALF_PI = Math.PI / 2;

	public short wing1X, wing1Y, wing2X, wing2Y;

	public int wingLength = 15;

	@Override
	public void setWidthIndex(byte widthIndex) {
		super.setWidthIndex(widthIndex);
		// The wings lengthen with stroke width, e.g. width 3 gives 18; the bounds are refreshed so
		// the wing endpoints follow.
		wingLength = 15 + getLineWidth();
		updateBounds();
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void updateBounds() {
		// calculate the wings' endpoints
		// domain (angle): [-PI, PI[, considers up to be -PI/2 and left to be +PI
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// Each wing turns WING_ANGLE either way from the line direction and ends wingLength from
		// the tip. A zero-length line has angle 0, so the wings lay out as if it pointed right.
		wing1X = (short)(int)Math.round(wingLength * Math.cos(angle - WING_ANGLE) + x2);
		wing1Y = (short)(int)Math.round(wingLength * Math.sin(angle - WING_ANGLE) + y2);
		wing2X = (short)(int)Math.round(wingLength * Math.cos(angle + WING_ANGLE) + x2);
		wing2Y = (short)(int)Math.round(wingLength * Math.sin(angle + WING_ANGLE) + y2);
		// finding the bounds is safe at this point
		super.updateBounds();
	}

	@Override
	public void drawContent(Graphics2D canvas) {
		super.drawContent(canvas);
		Stroke oldStroke = canvas.getStroke();
		// Square caps stick out half the stroke width past each wing end; getBounds widens the
		// wing ends on the same platform.
		if(OS.isMacintosh())
			canvas.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		else
			canvas.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		// One polyline through the tip makes the two wings meet in a single mitre join.
		int[] xPoints = new int[] {wing1X, x2, wing2X};
		int[] yPoints = new int[] {wing1Y, y2, wing2Y};
		canvas.drawPolyline(xPoints, yPoints, xPoints.length);
		canvas.setStroke(oldStroke);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// Containing the wings as well
		if(super.containsPoint(x, y))
			return true;
		int lineWidth = getLineWidth();
		// Each wing is tested as its own thick segment with the line's width and tolerance.
		if(hitsThickLine(x, y, wing1X, wing1Y, x2, y2, lineWidth, hitTolerance))
			return true;
		if(hitsThickLine(x, y, x2, y2, wing2X, wing2Y, lineWidth, hitTolerance))
			return true;
		return false;
	}

	@Override
	public Rectangle getBounds() {
		Rectangle bounds = (Rectangle)super.getBounds().clone();
		// add the padding produced by the wings' thick lines
		int lineWidth = getLineWidth();
		// Local copies let the extension below leave the stored wing endpoints unchanged.
		int wing1X = this.wing1X;
		int wing1Y = this.wing1Y;
		int wing2X = this.wing2X;
		int wing2Y = this.wing2Y;
		if(lineWidth > 1 && OS.isMacintosh()) {
			// extend the wing endpoints outwards by half the line width
			int halfWidth = (int)Math.ceil(lineWidth/2.0);
			double angle = Math.atan2(y2 - y1, x2 - x1); // lineAngle
			wing1X += (int)Math.round(halfWidth * Math.cos(angle - WING_ANGLE));
			wing1Y += (int)Math.round(halfWidth * Math.sin(angle - WING_ANGLE));
			wing2X += (int)Math.round(halfWidth * Math.cos(angle + WING_ANGLE));
			wing2Y += (int)Math.round(halfWidth * Math.sin(angle + WING_ANGLE));
		}
		Rectangle wingBounds1 = lineBounds(wing1X, wing1Y, x2, y2, lineWidth);
		Rectangle wingBounds2 = lineBounds(x2, y2, wing2X, wing2Y, lineWidth);
		bounds.add(wingBounds1);
		bounds.add(wingBounds2);
		if(lineWidth > 1) {
			double angle = Math.atan2(y2 - y1, x2 - x1);
			// E.g. width 4 gives ceil(2.83) = 3, a point pushed 3 units past the tip along the
			// line.
			int padLength = (int)Math.ceil(lineWidth / Math.sqrt(2)); // half the diagonal of a square with side lineWidth
			int padX = (int)Math.round(padLength * Math.cos(angle)); // width * cos(A)
			int padY = (int)Math.round(padLength * Math.sin(angle)); // width * sin(A)
			bounds.add(x2 + padX, y2 + padY);
		}
		bounds.grow(1, 1);
		return bounds;
	}

	@Override
	public GraphObject copyObject() {
		return ARROW_INSTANCE;
	}

	@Override
	public String toString() {
		return arrowType;
	}
}
