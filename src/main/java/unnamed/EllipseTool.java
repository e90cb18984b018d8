/*
 * An ellipse whose geometry is two corner points; updateBounds turns them into an ordered box and
 * a center, which drawing, hit testing and the four edge handles use. Every geometry change
 * travels as an opcode 60 operation whose 8-byte payload holds the four corners: translateKeyEvent
 * builds these from mouse input, applyOperation installs them, and reverseOperation captures the
 * current corners. A press while active instead emits one opcode 50 operation carrying the
 * serialized object.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This GraphObject is used for both Ellipse, and Filled ellipse
 */
public class EllipseTool extends GraphObject {
	/**
	 * Single shared instance. copyObject() returns a new object rather than it.
	 */
	public final static EllipseTool INSTANCE = new EllipseTool();

	/**
	 * Corners as dragged: start may lie right of or below end, so drawing and hit tests use the
	 * ordered fields below.
	 */
	public short startX;
	public short endX;
	public short startY;
	public short endY;

	/**
	 * Set only by updateBounds, so they must be recomputed after any change to the corners.
	 */
	public short left;
	public short centerX;
	public short right;
	public short top;
	public short centerY;
	public short bottom;

	/**
	 * Width-to-height ratio recorded on a press on a selected ellipse; Shift-drags of a handle use
	 * it to keep proportions.
	 */
	private double aspectRatio;

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public boolean applyOperation(Operation oper) {
		switch (oper.opcode) {
		// The payload holds four shorts at offsets 0, 2, 4 and 6: startX, startY, endX, endY.
		case 60:
			// set the ellipse's corner points
			startX = ByteUtils.readShort(oper.payload, 0);
			startY = ByteUtils.readShort(oper.payload, 2);
			endX = ByteUtils.readShort(oper.payload, 4);
			endY = ByteUtils.readShort(oper.payload, 6);
			updateBounds();
			return true;
		default:
			return super.applyOperation(oper);
		}
	}

	@Override
	public Operation reverseOperation(Operation oper) {
		switch (oper.opcode) {
		// This must run before the same operation is applied, since it reads the corners that the
		// operation will overwrite.
		case 60: {
			// build the reverse operation from the current corner points
			byte[] newPayload = new byte[8];
			ByteUtils.writeShort(startX, newPayload, 0);
			ByteUtils.writeShort(startY, newPayload, 2);
			ByteUtils.writeShort(endX, newPayload, 4);
			ByteUtils.writeShort(endY, newPayload, 6);
			return new Operation((byte) 60, oper.firstKey,
					oper.secondKey, newPayload, false);
		}
		default:
			return super.reverseOperation(oper);
		}
	}

	@Override
	public void drawContent(Graphics2D graphics) {
		// The old stroke is restored afterwards so this width does not carry over to later drawing
		// on the same Graphics2D.
		Stroke oldStroke = graphics.getStroke();
		graphics.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER));
		// use an elliptical shape
		graphics.drawOval(left, top, right - left - 1, bottom - top - 1);
		graphics.setStroke(oldStroke);
	}

	@Override
	public void drawSelection(Graphics2D graphics) {
		// fill the handles
		graphics.fillRect(centerX - handleSize, top - snapDistance, gridSpacing,
				minWidth);
		graphics.fillRect(right - handleSize, centerY - snapDistance, gridSpacing,
				minWidth);
		graphics.fillRect(centerX - handleSize, bottom - snapDistance,
				gridSpacing, minWidth);
		graphics.fillRect(left - handleSize, centerY - snapDistance, gridSpacing,
				minWidth);
	}

	@Override
	public GraphObject copyObject() {
		return new EllipseTool();
	}

	@Override
	public int getExtraSize() {
		// Matches writeData: 3 color bytes, 1 width byte, 4 shorts (8 bytes) and 1 alpha byte, 13
		// in all.
		return 13;
	}

	@Override
	public void writeData(DataOutputStream out) throws IOException {
		out.write(fillColor.getRed());
		out.write(fillColor.getGreen());
		out.write(fillColor.getBlue());
		out.write(widthIndex);
		out.writeShort(startX);
		out.writeShort(startY);
		out.writeShort(endX);
		out.writeShort(endY);
		out.write(fillColor.getAlpha());
	}

	@Override
	public void readData(DataInputStream in) throws IOException {
		int r, g, b, a;
		r = in.read();
		g = in.read();
		b = in.read();
		setWidthIndex((byte) in.read());
		startX = in.readShort();
		startY = in.readShort();
		endX = in.readShort();
		endY = in.readShort();
		// Alpha is read only if available() reports a byte left; otherwise the color is opaque
		// (255).
		if (in.available() >= 1)
			a = in.read();
		else
			a = 255;
		fillColor = new Color(r, g, b, a);
		updateBounds();
	}

	/**
	 * Orders each coordinate pair: start (50, 10) and end (20, 40) give left 20, right 50, top 10,
	 * bottom 40 and center (35, 25).
	 */
	public void updateBounds() {
		if (startX < endX) {
			left = startX;
			right = endX;
		} else {
			left = endX;
			right = startX;
		}
		if (startY < endY) {
			top = startY;
			bottom = endY;
		} else {
			top = endY;
			bottom = startY;
		}
		centerX = (short) ((left + right) / 2);
		centerY = (short) ((top + bottom) / 2);
		super.applyBounds(left, top, right - left, bottom - top);
	}

	@Override
	public void translate(int deltaX, int deltaY) {
		// Compound assignment narrows the int sum back to short, so large moves wrap.
		startX += deltaX;
		endX += deltaX;
		startY += deltaY;
		endY += deltaY;
		updateBounds();
	}

	@Override
	public boolean containsPoint(int pX, int pY) {
		// The hit band's half-width is half the stroke plus handleSize; stroke 4 with handleSize 3
		// gives 5.
		int semiDelta = (getLineWidth() / 2) + handleSize;
		if (pY <= bottom + semiDelta && // bounds widened by half the stroke
																		// width and the pick margin
				pY >= top - semiDelta && pX <= right + semiDelta
				&& pX >= left - semiDelta) {
			int aRadius, bRadius, aMin, bMin, aPlus, bPlus;
			double x, y;

			aRadius = (right - left) >>> 1;
			bRadius = (bottom - top) >>> 1;

			// The inner and outer ellipses are the outline shrunk and grown by semiDelta on each
			// axis.
			aMin = aRadius - semiDelta;
			bMin = bRadius - semiDelta;

			aPlus = aRadius + semiDelta;
			bPlus = bRadius + semiDelta;

			x = pX - (left + aRadius);
			y = pY - (top + bRadius);

			// Only a ring around the outline counts as a hit: points inside the
			// inner ellipse are rejected, points inside the outer one accepted.
			if (Math.abs(x) < aMin && Math.abs(y) < bMin) {
				// Compares |y| with the inner curve's half-height at x: aMin 10, bMin 5 and x 6
				// give 5*sqrt(0.64) = 4, so y 3 is rejected.
				if (Math.abs(y) < Math.abs(bMin * Math.sqrt(1
						- x * x / (aMin * aMin)))) {
					return false; // within inner circle
				}
			}
			// Beyond the outer ellipse's x range the sqrt argument is negative and yields NaN, so
			// the comparison is false.
			if (Math.abs(y) < Math.abs(bPlus * Math.sqrt(1 - x * x
					/ (aPlus * aPlus)))) {
				return true; // within outer circle
			}
		}
		return false;
	}

	@Override
	public Rectangle getBounds() {
		int lineWidth = getLineWidth();
		Rectangle b;
		if (lineWidth > 1) {
			int gx = (int) Math.ceil(lineWidth / 2.0);
			b = (Rectangle) super.getBounds().clone();
			b.grow(gx, gx);
		} else {
			b = super.getBounds();
		}
		return b;
	}

	@Override
	public Rectangle getSelectionBounds() {
		Rectangle b = (Rectangle) getBounds().clone();
		b.add(left - handleSize, top - snapDistance);
		b.add(right + handleSize, bottom + snapDistance);
		return b;
	}

	// check if the co-ordinate is a handle or not
	public int getHandleAt(int pX, int pY) {
		// Handles are tested in N, E, S, W order, so on a tiny ellipse the first match wins.
		if (Math.abs(pX - centerX) < hitTolerance && // N
				Math.abs(pY - top) < hitTolerance) {
			return 1;
		}
		if (Math.abs(pX - right) < hitTolerance && // E
				Math.abs(pY - centerY) < hitTolerance) {
			return 2;
		}
		if (Math.abs(pX - centerX) < hitTolerance && // S
				Math.abs(pY - bottom) < hitTolerance) {
			return 3;
		}
		if (Math.abs(pX - left) < hitTolerance && // W
				Math.abs(pY - centerY) < hitTolerance) {
			return 4;
		}
		return 0; // Within none of the handles.
	}

	@Override
	public Operation[] translateKeyEvent(InputEvent ev) {
		switch (ev.getID()) {
		case MouseEvent.MOUSE_PRESSED: {
			MouseEvent me = (MouseEvent) ev;
			// A new shape collapses both corners onto the press point and takes its color and
			// width from AppSettings before serializing.
			if (active) {
				startX = endX = (short) me.getX(); // new start-node when the object
																						// is created
				startY = endY = (short) me.getY();
				fillColor = AppSettings.getColor(); // get the color
				setWidthIndex(AppSettings.getWidthIndex()); // get the mode/style
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try {
					writeTo(new DataOutputStream(bo));
					Operation[] oper = new Operation[1];
					oper[0] = new Operation((byte) 50, board,
							(parent != null ? parent.board : null), bo.toByteArray(),
							false);
					return oper;
				}
				catch (IOException e) {
					System.err.println(
							"Rectangle: Error when building CREATE operation. <" + e + ">");
				}
			} else if (selected) {
				pendingCount = getHandleAt(me.getX(), me.getY());
				if (pendingCount == 0 && containsPoint(me.getX(), me.getY())) {
					locked = true;
					originX = (short) me.getX();
					originY = (short) me.getY();
				} else
					aspectRatio = (double) Math.max(endX - startX, 1)
						/ Math.max(endY - startY, 1);
			}
			break;
		}
		case MouseEvent.MOUSE_RELEASED: {
			MouseEvent curPos = (MouseEvent) ev;
			short x1 = startX, y1 = startY;
			short x2 = endX, y2 = endY;
			// Corners are ordered and any zero span is widened by one, so (30,30)-(30,50) becomes
			// (30,30)-(31,50).
			if (x1 > x2) {
				short tmp = x2;
				x2 = x1;
				x1 = tmp;
			}
			if (y1 > y2) {
				short tmp = y2;
				y2 = y1;
				y1 = tmp;
			}
			if (x1 == x2)
				++x2;
			if (y1 == y2)
				++y2;
			byte[] newPayload = new byte[8];
			ByteUtils.writeShort(x1, newPayload, 0);
			ByteUtils.writeShort(y1, newPayload, 2);
			ByteUtils.writeShort(x2, newPayload, 4);
			ByteUtils.writeShort(y2, newPayload, 6);
			Operation[] operArray = new Operation[1];
			operArray[0] = new Operation((byte) 60, board,
					(parent != null ? parent.board : null), newPayload, false);
			// Release ends any create, resize or move and resets the drag counter.
			active = false;
			pendingCount = 0;
			locked = false;
			cacheIndex = 0;
			return operArray;
		}
		case MouseEvent.MOUSE_DRAGGED: {
			MouseEvent me2 = (MouseEvent) ev;
			short curX = (short) Math.max(me2.getX(), 0);
			short curY = (short) Math.max(me2.getY(), 0);
			Operation[] oper = null;
			if (active) {
				// Shift gives both offsets the smaller magnitude, each with its own sign: start
				// (10,10) with cursor (50,30) gives end (30,30).
				if (ev.isShiftDown()) {
					int s = Math.min(Math.abs(curX - startX), Math.abs(curY
							- startY));
					curX = (short)(startX + ((curX - startX) < 0 ? -1 : 1) * s);
					curY = (short)(startY + ((curY - startY) < 0 ? -1 : 1) * s);
				}
				byte[] newPayload = new byte[8];
				ByteUtils.writeShort(startX, newPayload, 0);
				ByteUtils.writeShort(startY, newPayload, 2);
				ByteUtils.writeShort(curX, newPayload, 4);
				ByteUtils.writeShort(curY, newPayload, 6);

				oper = new Operation[1];
				oper[0] = new Operation((byte) 60, board,
						(parent != null ? parent.board : null), newPayload, false);
			} else if (selected) {
				if (pendingCount > 0) {
					short x1 = startX, y1 = startY;
					short x2 = endX, y2 = endY;
					// Only the dragged edge follows the cursor; with Shift the adjacent coordinate
					// follows aspectRatio, so ratio 2.0 and an E drag to width 60 sets height 30.
					switch (pendingCount) {
					case 1: // N
						y1 = curY; // top=current Y-position
						if (ev.isShiftDown())
							x1 = (short) (x2 - Math.round((y2 - y1)
									* aspectRatio));
						break;
					case 2: // E
						x2 = curX; // right=current X-Position
						if (ev.isShiftDown())
							y2 = (short) (y1 + Math.round((x2 - x1)
									/ aspectRatio));
						break;
					case 3: // S
						y2 = curY; // bottom=current Y-position
						if (ev.isShiftDown())
							x2 = (short) (x1 + Math.round((y2 - y1)
									* aspectRatio));
						break;
					case 4: // W
						x1 = curX; // left=current X-position
						if (ev.isShiftDown())
							y1 = (short) (y2 - Math.round((x2 - x1) / aspectRatio));
						break;
					}
					byte[] newPayload = new byte[8];
					ByteUtils.writeShort(x1, newPayload, 0);
					ByteUtils.writeShort(y1, newPayload, 2);
					ByteUtils.writeShort(x2, newPayload, 4);
					ByteUtils.writeShort(y2, newPayload, 6);
					oper = new Operation[1];
					oper[0] = new Operation((byte) 60, board,
							(parent != null ? parent.board : null), newPayload, false);
				} else if (locked) {
					byte[] newPayload = new byte[8];
					int dX = curX - originX;
					int dY = curY - originY;
					ByteUtils.writeShort((short) (startX + dX), newPayload, 0);
					ByteUtils.writeShort((short) (startY + dY), newPayload, 2);
					ByteUtils.writeShort((short) (endX + dX), newPayload, 4);
					ByteUtils.writeShort((short) (endY + dY), newPayload, 6);
					oper = new Operation[1];
					oper[0] = new Operation((byte) 60, board,
							(parent != null ? parent.board : null), newPayload, false);
					originX = curX;
					originY = curY;
				}
			}
			if (oper != null && oper.length > 0 && oper[0] != null) {
				// every fourth drag operation is sent without the dirty flag
				if (cacheIndex != 3)
					oper[0].dirty = true;
				// The counter cycles 0 to 3, and release also resets it to 0.
				cacheIndex = cacheIndex == 3 ? 0 : cacheIndex + 1;
			}
			return oper;
		}
		default:
			return super.translateKeyEvent(ev);
		}
		return null;
	}

	@Override
	public String toString() {
		return circleType;
	}
}
