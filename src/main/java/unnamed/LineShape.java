/*
 * Models a straight line as four short endpoint coordinates and turns mouse gestures into
 * operations carrying new endpoints. Opcode 60 brings endpoints in through applyOperation, which
 * then calls updateBounds, and reverseOperation builds the matching undo from the current fields.
 * hitsThickLine and lineBounds widen the bare segment by half the stroke width for hit tests and
 * repaint bounds, and ArrowShape reuses both for its wings. Serialization writes 13 bytes in a
 * fixed order that readData mirrors. Press, drag and release share gesture state across calls:
 * active, selected, pendingCount, locked, originX/originY and cacheIndex.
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

public class LineShape extends GraphObject {
	/**
	 * copyObject hands out this one static instance instead of building a new object.
	 */
	public static final LineShape LINE_INSTANCE = new LineShape();

	/**
	 * The endpoints are shorts, so translate and the payload casts wrap silently once a value
	 * passes the 16-bit range.
	 */
	public short x1, y1, x2, y2;

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean applyOperation(Operation op) {
		switch(op.opcode) {
		// The 8-byte payload holds x1, y1, x2, y2 at offsets 0, 2, 4 and 6.
		case 60: // set end points
			x1 = ByteUtils.readShort(op.payload, 0);
			y1 = ByteUtils.readShort(op.payload, 2);
			x2 = ByteUtils.readShort(op.payload, 4);
			y2 = ByteUtils.readShort(op.payload, 6);
			// updateBounds runs only after all four fields are set, because subclasses such as
			// ArrowShape derive more geometry from them there.
			updateBounds();
			return true;
		default:
			return super.applyOperation(op);
		}
	}

	@Override
	public Operation reverseOperation(Operation op) {
		Operation reverseOp = null;
		switch(op.opcode) {
		// Captures the fields as they are now, so it must run before the same operation is
		// applied; otherwise the undo would carry the new endpoints. It copies both keys so the
		// undo targets the same object.
		case 60:
			byte[] payload = new byte[8];
			ByteUtils.writeShort(x1, payload, 0);
			ByteUtils.writeShort(y1, payload, 2);
			ByteUtils.writeShort(x2, payload, 4);
			ByteUtils.writeShort(y2, payload, 6);
			return new Operation((byte) 60, op.firstKey, op.secondKey, payload, false);
		default:
			return super.reverseOperation(op);
		}
	}

	@Override
	public void drawContent(Graphics2D canvas) {
		Stroke oldStroke = canvas.getStroke();
		canvas.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		canvas.drawLine(x1, y1, x2, y2);
		canvas.setStroke(oldStroke);
	}

	@Override
	public void drawSelection(Graphics2D canvas) {
		canvas.fillRect(x1 - minHeight, y1 - snapDistance, gridSpacing, minWidth);
		canvas.fillRect(x2 - minHeight, y2 - snapDistance, gridSpacing, minWidth);
	}

	@Override
	public int getExtraSize() {
		// 13 = three colour bytes + one width-index byte + four 2-byte coordinates + one alpha
		// byte, the same layout writeData produces.
		return 13;
	}

	@Override
	public void writeData(DataOutputStream output) throws IOException {
		output.write(fillColor.getRed());
		output.write(fillColor.getGreen());
		output.write(fillColor.getBlue());
		output.write(widthIndex);
		output.writeShort(x1);
		output.writeShort(y1);
		output.writeShort(x2);
		output.writeShort(y2);
		// Alpha goes last so that a stream ending right before it still reads, with readData
		// falling back to 255.
		output.write(fillColor.getAlpha());
	}

	@Override
	public void readData(DataInputStream input) throws IOException {
		int red = input.read();
		int green = input.read();
		int blue = input.read();
		// setWidthIndex may call an overriding updateBounds while the coordinates are still stale,
		// so updateBounds is called again once everything is read.
		setWidthIndex((byte)input.read());
		x1 = input.readShort();
		y1 = input.readShort();
		x2 = input.readShort();
		y2 = input.readShort();
		int alpha = 255;
		if(input.available() >= 1)
			alpha = input.read();
		fillColor = new Color(red, green, blue, alpha);
		updateBounds();
	}

	public void updateBounds() {
		// Example: endpoints (10,20) and (4,30) give x=4, y=20, width=6, height=10; a vertical or
		// horizontal line gets zero width or height.
		super.applyBounds(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
	}

	@Override
	public void translate(int x, int y) {
		x1 += x;
		x2 += x;
		y1 += y;
		y2 += y;
		updateBounds();
	}

	/**
	 * Accepts a point within half the stroke width plus hitTolerance of the segment: first a
	 * padded bounding-box test, then a perpendicular-distance test.
	 */
	public static boolean hitsThickLine(int pX, int pY, int x1, int y1, int x2, int y2, int lineWidth, int hitTolerance) {
		// Tests for horizontal and vertical lines as well
		int minX = Math.min(x1, x2);
		int maxX = Math.max(x1, x2);
		int minY = Math.min(y1, y2);
		int maxY = Math.max(y1, y2);
		// Example: lineWidth 3 and hitTolerance 2 give halfWidth ceil(1.5)+2 = 4; at 45 degrees dx
		// = dy = round(4*0.707) = 3.
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// max half-width of the line, incl. extra tolerance from cursor
		int halfWidth = (int)Math.ceil(lineWidth/2.0) + hitTolerance;
		// number of pixels that need to be added to each side to form a line with the desired thickness
		int dx = (int)Math.abs(Math.round(halfWidth * Math.sin(angle))); // lineWidth * sin(A)/2
		int dy = (int)Math.abs(Math.round(halfWidth * Math.cos(angle))); // lineWidth * cos(A)/2
		// first, check the square area that CONTAINS the line
		if(pX >= minX - dx && pX <= maxX + dx && pY >= minY - dy && pY <= maxY + dy) {
			// then, check the actual line
			int deltaX = maxX - minX;
			int deltaY = maxY - minY;
			// Ratio of the shorter extent to the longer one, near zero only for axis-aligned
			// lines. A zero-length line gives 0/0 = NaN, which fails both comparisons and falls
			// through with angle 0, so the test becomes |pY - y1| < halfWidth.
			double minOpacity;
			if(deltaX > deltaY)
				minOpacity = (double)deltaY / deltaX;
			else
				minOpacity = (double)deltaX / deltaY;
			if(minOpacity > -0.001 && minOpacity < 0.001)
				// treat perfectly horizontal and vertical lines as rectangles
				return (pX >= minX - dx && pX <= maxX + dx && pY >= minY - dy && pY <= maxY + dy);
			// Gap in y between the point and the line at pX, scaled by cos(angle) into a
			// perpendicular distance. Example: a 45-degree line from (0,0) and point (10,4) give
			// lineOffsetY 10, diff 6, distance about 4.24, which misses at halfWidth 4.
			int offsetY = pY - y1;
			int lineOffsetY = (int)((pX - x1) * Math.tan(angle));
			int diff = lineOffsetY - offsetY;
			double distance = diff * Math.cos(angle);
			return Math.abs(distance) < halfWidth;
		}
		return false;
	}

	@Override
	public boolean containsPoint(int x, int y) {
		return hitsThickLine(x, y, x1, y1, x2, y2, getLineWidth(), hitTolerance);
	}

	public static Rectangle lineBounds(int x1, int y1, int x2, int y2, int lineWidth) {
		Rectangle bounds = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1-x2), Math.abs(y1-y2));
		if(lineWidth > 1) {
			// Example: a horizontal line (0,5)-(10,5) with lineWidth 4 gets halfWidth 2, so y
			// becomes 3 and height 4.
			int halfWidth = (int)Math.ceil(lineWidth/2.0);
			// add the padding produced by the thick line
			if(x1 == x2) {
				// add LineWidth/2 to both sides of the bounds rect
				bounds.x -= halfWidth;
				bounds.width += 2*halfWidth; // grow +- halfWidth units
			} else if(y1 == y2) {
				// same for y axis.
				bounds.y -= halfWidth;
				bounds.height += 2*halfWidth; // grow +- halfWidth units
			} else {
				double angle = Math.atan2(y2 - y1, x2 - x1);
				// Absolute values keep the growth outward for every direction of the line.
				int padX = Math.abs((int)Math.round(halfWidth * Math.sin(angle))); // width * sin(A)
				int padY = Math.abs((int)Math.round(halfWidth * Math.cos(angle))); // width * cos(A)
				bounds.grow(padX, padY);
			}
		}
		return bounds;
	}

	@Override
	public Rectangle getBounds() {
		Rectangle bounds;
		int lineWidth = getLineWidth();
		if(lineWidth > 1)
			bounds = lineBounds(x1, y1, x2, y2, lineWidth);
		else
			bounds = (Rectangle)super.getBounds().clone();
		bounds.grow(1, 1); // pad by 1 unit
		return bounds;
	}

	@Override
	public Rectangle getSelectionBounds() {
		// Adds the same handle rectangles that drawSelection fills, so repainting the selection
		// covers the handles too.
		Rectangle bounds = (Rectangle)getBounds().clone();
		bounds.add(new Rectangle(x1 - minHeight, y1 - snapDistance, gridSpacing, minWidth));
		bounds.add(new Rectangle(x2 - minHeight, y2 - snapDistance, gridSpacing, minWidth));
		return bounds;
	}

	public int getHandleAt(int x, int y) {
		// The comparison is strict, so a handle is hit only within hitTolerance-1 pixels on each
		// axis; if both endpoints lie under the cursor, endpoint 1 wins.
		if(Math.abs(x1 - x) < hitTolerance && Math.abs(y1 - y) < hitTolerance)
			return 1; // first corner
		else if(Math.abs(x2 - x) < hitTolerance && Math.abs(y2 - y) < hitTolerance)
			return 2; // second corner
		return 0; // no corner
	}

	@Override
	public Operation[] translateKeyEvent(InputEvent event) { 
		Operation[] operations = null;
		switch(event.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			MouseEvent mouseEvent = (MouseEvent)event;
			// A freshly created line serializes itself into a single opcode-50 create operation;
			// if writeTo throws, operations stays null and the press yields nothing.
			if(active) {
				// we just created the object
				x1 = x2 = (short)mouseEvent.getX();
				y1 = y2 = (short)mouseEvent.getY();
				fillColor = AppSettings.getColor();
				setWidthIndex(AppSettings.getWidthIndex());
				ByteArrayOutputStream memout = new ByteArrayOutputStream();
				try {
					writeTo(new DataOutputStream(memout));
					operations = new Operation[1];
					// create operation
					operations[0] = new Operation((byte) 50, board, (parent != null ? parent.board : null), memout.toByteArray(), false);
				} catch(IOException ex) {
					System.err.println("Line: Error when building CREATE operation. <" + ex + ">");
				}
			} else {
				// determine if the mouse is hovering over a resize corner
				if(selected) {
					// pendingCount holds the grabbed handle (1 or 2, or 0 for none); only a press
					// on the line away from both handles starts a move and records the origin.
					pendingCount = getHandleAt(mouseEvent.getX(), mouseEvent.getY());
					if(pendingCount == 0 && containsPoint(mouseEvent.getX(), mouseEvent.getY())) {
						locked = true;
						originX = (short)mouseEvent.getX();
						originY = (short)mouseEvent.getY();
					}
				}
			}
			break;
		case MouseEvent.MOUSE_RELEASED: {
			// Release always sends the current endpoints without the dirty mark and clears the
			// gesture state, including the dirty cycle, for the next gesture.
			byte[] payload = new byte[8];
			ByteUtils.writeShort(x1, payload, 0);
			ByteUtils.writeShort(y1, payload, 2);
			ByteUtils.writeShort(x2, payload, 4);
			ByteUtils.writeShort(y2, payload, 6);
			operations = new Operation[1];
			operations[0] = new Operation((byte) 60, board, (parent != null ? parent.board : null), payload, false);
			active = false;
			pendingCount = 0;
			locked = false;
			cacheIndex = 0;
			break;
		}
		case MouseEvent.MOUSE_DRAGGED:
			mouseEvent = (MouseEvent)event;
			// Drag positions are clamped at 0, so a line cannot be dragged into negative
			// coordinates.
			short newX = (short)Math.max(mouseEvent.getX(), 0);
			short newY = (short)Math.max(mouseEvent.getY(), 0);
			if(active) {
				// Shift snaps to horizontal, vertical or 45 degrees. Example from (0,0): a drag to
				// (10,3) has 10 > 6 and becomes (10,0); a drag to (10,7) takes min 7 and becomes
				// (7,7).
				if(event.isShiftDown()) {
					int deltaX = Math.abs(newX - x1);
					int deltaY = Math.abs(newY - y1);
					if(deltaX > 2*deltaY)
						newY = y1;
					else if(deltaY > 2*deltaX)
						newX = x1;
					else {
						newX = (short)(x1 + Math.min(deltaX, deltaY) * ((newX - x1 < 0) ? -1 : 1));
						newY = (short)(y1 + Math.min(deltaX, deltaY) * ((newY - y1 < 0) ? -1 : 1));
					}
				}
				// While the line is being created, only endpoint 2 follows the mouse; the fields
				// change only when the operation is applied.
				byte[] payload = new byte[8];
				ByteUtils.writeShort(x1, payload, 0);
				ByteUtils.writeShort(y1, payload, 2);
				ByteUtils.writeShort(newX, payload, 4);
				ByteUtils.writeShort(newY, payload, 6);
				operations = new Operation[1];
				operations[0] = new Operation((byte) 60, board, (parent != null ? parent.board : null), payload, false);
			} else if(selected) {
				if(pendingCount > 0) {
					short newX1 = x1;
					short newY1 = y1;
					short newX2 = x2;
					short newY2 = y2;
					switch(pendingCount) {
					case 1:
						newX1 = newX;
						newY1 = newY;
						if(event.isShiftDown()) {
							int deltaX = Math.abs(newX2 - newX1);
							int deltaY = Math.abs(newY2 - newY1);
							if(deltaX > 2*deltaY) {
								newY1 = newY2; // fix newY to the angle-constraint
							} else if(deltaY > 2*deltaX) {
								newX1 = newX2; // fix newX to the angle-constraint
							} else {
								newX1 = (short) (newX2 + Math.min(deltaX, deltaY) * ((newX1 - newX2 < 0) ? -1 : 1));
								newY1 = (short) (newY2 + Math.min(deltaX, deltaY) * ((newY1 - newY2 < 0) ? -1 : 1));
							}
						}
						break;
					case 2:
						newX2 = newX;
						newY2 = newY;
						if(event.isShiftDown()) {
							int deltaX = Math.abs(newX2 - newX1);
							int deltaY = Math.abs(newY2 - newY1);
							if(deltaX > 2*deltaY) {
								newY2 = newY1; // fix newY to the angle-constraint
							} else if(deltaY > 2*deltaX) {
								newX2 = newX1; // fix newX to the angle-constraint
							} else {
								newX2 = (short) (newX1 + Math.min(deltaX, deltaY) * ((newX2 - newX1 < 0) ? -1 : 1));
								newY2 = (short) (newY1 + Math.min(deltaX, deltaY) * ((newY2 - newY1 < 0) ? -1 : 1));
							}
						}
						break;
					}
					if(event.isShiftDown()) {
						int deltaX = Math.abs(newX2 - newX1);
						int deltaY = Math.abs(newY2 - newY1);
						if(deltaX > 2*deltaY) // if deltaX is too long
							newY2 = newY1; // fix newY to the angle-constraint
						else if(deltaY > 2*deltaX) // if deltaY is too long
							newX2 = newX1; // fix newX to the angle-constraint
						else {
							if(pendingCount == 1) {
								newX1 = (short) (newX2 + Math.min(deltaX, deltaY) * ((newX1 - newX2 < 0) ? -1 : 1));
								newY1 = (short) (newY2 + Math.min(deltaX, deltaY) * ((newY1 - newY2 < 0) ? -1 : 1));
							} else {
								newX2 = (short) (newX1 + Math.min(deltaX, deltaY) * ((newX2 - newX1 < 0) ? -1 : 1));
								newY2 = (short) (newY1 + Math.min(deltaX, deltaY) * ((newY2 - newY1 < 0) ? -1 : 1));
							}
						}
					}
					byte[] payload = new byte[8];
					ByteUtils.writeShort(newX1, payload, 0);
					ByteUtils.writeShort(newY1, payload, 2);
					ByteUtils.writeShort(newX2, payload, 4);
					ByteUtils.writeShort(newY2, payload, 6);
					operations = new Operation[1];
					operations[0] = new Operation((byte) 60, board, (parent != null ? parent.board : null), payload, false);
				} else if(locked) {
					byte[] payload = new byte[8];
					// Moves by the change since the previous drag event and then resets the
					// origin, so each operation carries only an incremental shift added to the
					// current fields.
					int deltaX = newX - originX;
					int deltaY = newY - originY;
					ByteUtils.writeShort((short)(x1 + deltaX), payload, 0);
					ByteUtils.writeShort((short)(y1 + deltaY), payload, 2);
					ByteUtils.writeShort((short)(x2 + deltaX), payload, 4);
					ByteUtils.writeShort((short)(y2 + deltaY), payload, 6);
					operations = new Operation[1];
					operations[0] = new Operation((byte) 60, board, (parent != null ? parent.board : null), payload, false);
					originX = newX;
					originY = newY;
				}
			}
			// Operations dirty state toggling:
			// - 0: dirty
			// - 1: dirty
			// - 2: dirty
			// - 3: not dirty
			if(operations != null && operations.length > 0 && operations[0] != null) {
				// cacheIndex advances only when an operation was produced, so drags that produce
				// nothing do not use up a step of the cycle.
				if(cacheIndex != 3)
					operations[0].dirty = true;
				cacheIndex = (cacheIndex == 3 ? 0 : cacheIndex + 1);
			}
			break;
		default:
			// All other event types are handled by GraphObject.
			operations = super.translateKeyEvent(event);
			break;
		}
		return operations;
	}

	@Override
	public GraphObject copyObject() {
		return LINE_INSTANCE;
	}

	@Override
	public String toString() {
		return lineType;
	}
}
