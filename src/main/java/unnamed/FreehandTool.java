/*
 * Freehand polyline shape that also serves as the drawing tool. Points live in the parallel
 * xPoints/yPoints arrays, of which only the first pointCount entries count. pointSet marks the
 * indices that were set directly rather than filled in. Mouse events become Operation objects
 * (create, set point, move) instead of editing the shape directly; applyOperation then changes the
 * points and refreshes bounds and anchor through updatePointBounds. writeData and readData share
 * one byte layout, sized by getExtraSize: RGB, width index, a short pair per point, then alpha.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.BitSet;

import prineto.util.OS;

public class FreehandTool extends GraphObject
{
	/**
	 * Shared prototype, also what copyObject hands out.
	 */
	static public final FreehandTool INSTANCE            = new FreehandTool();

	/**
	 * Static and loaded lazily by the first constructor that finds it null. If loading fails it
	 * stays null, getCursor falls back to the superclass cursor, and the next constructor tries
	 * again.
	 */
	static private Cursor            freehandCursor;

	private static final String      CURSOR_PATH         = "prineto/img/wb_freehand_cursor.jbm";

	private static final String      CURSOR_PATH_16      = "prineto/img/wb_freehand_cursor_16.jbm";

	public static final int          INITIAL_CAPACITY    = 100;

	/**
	 * Capacity can exceed pointCount; entries past pointCount are ignored by drawing, hit testing
	 * and serialization.
	 */
	public int[]                     xPoints             = new int[INITIAL_CAPACITY];

	public int[]                     yPoints             = new int[INITIAL_CAPACITY];

	public int                       pointCount          = 0;

	/**
	 * Only bits for points set by opcode 69 or read by readData are on. Gap points filled by
	 * opcode 69 stay off, so later moves can carry them along.
	 */
	private BitSet                   pointSet            = new BitSet();

	public FreehandTool()
	{
		try
		{
			if (freehandCursor == null)
			{
				// Uses the 32-pixel image with hotspot (16,16) when the toolkit supports exactly
				// 32x32 cursors, otherwise the 16-pixel image with hotspot (7,14).
				Dimension dim = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);

				if (dim.width == 32 && dim.height == 32)
					freehandCursor = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getResourceImage(CURSOR_PATH), 
																					new Point(16, 16), "freehand_cursor");
				else
					freehandCursor = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getResourceImage(CURSOR_PATH_16), 
																					new Point(7, 14), "freehand_cursor");
			}
		}
		catch (Exception exc)
		{
			System.err.println("Error loading image: " + exc);
		}
	}
	
	@Override
	public int getType()
	{
		return 1;
	}

	@Override
	public Object clone()
	{
		// Arrays and bit set are cloned so that editing the copy's points never changes this
		// shape.
		FreehandTool obj = (FreehandTool)super.clone();

		obj.xPoints = xPoints.clone();
		obj.yPoints = yPoints.clone();
		obj.pointSet = (BitSet)pointSet.clone();
		
		return obj;
	}

	@Override
	public boolean applyOperation(Operation operation)
	{
		switch (operation.opcode)
		{
			 // Move line to (x, y)
			case 60:
				// The payload holds two shorts, the new x and y of the bounds' top-left corner.
				// Translating by the difference moves every point and the bounds together: bounds
				// at (10,20) with payload (15,20) gives translate(5,0).
				if (operation.payload == null || operation.payload.length < 4)
					return false;

				short x = ByteUtils.readShort(operation.payload, 0);
				short y = ByteUtils.readShort(operation.payload, 2);

				translate(x - bounds.x, y - bounds.y);

				break;

				// Set points in line
			case 69:
				if (operation.payload == null || operation.payload.length < 6)
					return false;

				// The index is a signed short, so payload values above 32767 read as negative and
				// are rejected.
				int index = ByteUtils.readShort(operation.payload, 0);
				if (index < 0)
					return false;

				x = ByteUtils.readShort(operation.payload, 2);
				y = ByteUtils.readShort(operation.payload, 4);

				// An index past the end extends the line and fills the gap with the new point, so
				// no stale or zero points appear. For example, with pointCount 3 and index 5,
				// points 3, 4 and 5 all get (x,y), pointCount becomes 6, and only bit 5 is set.
				if (pointCount - 1 < index)
				{
					// Allocate more space
					if (index >= xPoints.length)
						ensureCapacity(index);

					// Set interval points to startpoint
					for (int i = pointCount; i <= index; i++)
					{
						xPoints[i] = x;
						yPoints[i] = y;
					}

					pointSet.set(index);

					// Update virtual array length
					pointCount = index + 1;
				}
				else
				{
					// The point at index is always written, and the copy carries forward over
					// following gap points until a directly set one. With bits 2 and 5 set, moving
					// point 2 also moves 3 and 4 and stops at 5.
					for (int i = index; i < pointCount; i++)
					{
						// Always set point index, others only if unassigned
						if (i != index && pointSet.get(i))
							break;

						xPoints[i] = x;
						yPoints[i] = y;
					}

					pointSet.set(index);
				}

				// Update bounds
				updatePointBounds();

				// Anchor follows the last point after every change.
				anchor = new Point(xPoints[pointCount - 1], yPoints[pointCount - 1]);

				break;

			default:
				return super.applyOperation(operation);
		}

		return true;
	}

	@Override
	public Operation reverseOperation(Operation operation)
	{
		Operation op = null;

		switch (operation.opcode)
		{
			 // Move line
			case 60:
				// Only while selected. With a handle pending, the reverse is an opcode 69 that
				// puts point pendingCount-1 back at its current coordinates, so it must be built
				// before the forward operation is applied. With no handle, the superclass builds
				// it. When not selected, the result is null.
				if (selected)
				{
					if (pendingCount <= 0)
						return super.reverseOperation(operation);

					byte[] payload = new byte[6];
					short index = (short)(pendingCount - 1);
					
					ByteUtils.writeShort(index, payload, 0);
					ByteUtils.writeShort((short)xPoints[index], payload, 2);
					ByteUtils.writeShort((short)yPoints[index], payload, 4);

					op = new Operation((byte)69, operation.firstKey, operation.secondKey, payload, false);
				}
				break;

			default:
				return super.reverseOperation(operation);
		}

		return op;
	}

	@Override
	public void drawContent(Graphics2D g)
	{
		if (pointCount > 0)
		{
			// The caller's stroke is saved and put back so later drawing on the same Graphics
			// keeps its own stroke. macOS gets round caps and other systems butt caps.
			Stroke oldStroke = g.getStroke();

			if (OS.isMacintosh()) {
				g.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			} else {
				g.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));	
			}
			
			g.drawPolyline(xPoints, yPoints, pointCount);
			g.setStroke(oldStroke);
		}
	}

	@Override
	public void drawSelection(Graphics2D g)
	{
		// One filled handle per point, offset and sized by the inherited fields.
		for (int i = 0; i < pointCount; i++)
			g.fillRect(xPoints[i] - minHeight, yPoints[i] - snapDistance, gridSpacing, minWidth);
	}

	/**
	 * Must match the bytes writeData emits. For example, 10 points give 3 + 1 + 40 + 1 = 45 bytes.
	 */
	@Override
	public int getExtraSize()
	{
		//    R    G    B    MODE  POINTS           A
		return 1 + 1 + 1 + 1 + pointCount * 4 + 1;
	}

	@Override
	public void writeData(DataOutputStream out) throws IOException
	{
		// Color
		out.write(this.fillColor.getRed());
		out.write(this.fillColor.getGreen());
		out.write(this.fillColor.getBlue());
		// write keeps only the low 8 bits, and writeShort the low 16, so coordinates outside the
		// short range are truncated.
		out.write(this.widthIndex);

		for (int i = 0; i < pointCount; i++)
		{
			out.writeShort(xPoints[i]);
			out.writeShort(yPoints[i]);
		}
		
		// Alpha comes last; readData treats it as optional and defaults to opaque.
		out.write(this.fillColor.getAlpha());
	}

	@Override
	public void readData(DataInputStream in) throws IOException
	{
		// Colors
		int r = in.read();
		int g = in.read();
		int b = in.read();
		int a;
		setWidthIndex((byte)in.read());

		// Coordinates
		for (int i = 0; in.available() >= 4;)
		{
			short x, y;

			try
			{
				x = in.readShort();
				y = in.readShort();
			}
			catch (EOFException ex)
			{
				break;
			}

			// ensureCapacity(i) makes room for i plus INITIAL_CAPACITY entries.
			if (i >= xPoints.length)
				ensureCapacity(i);

			xPoints[i] = x;
			yPoints[i] = y;
			pointSet.set(i);

			// pointCount is updated after each pair, so an EOF in mid-pair keeps only the complete
			// points.
			pointCount = ++i;
		}

		// Update bounds
		updatePointBounds();
		
		a = 255;
		if (in.available() >= 1) 
			a = in.read();
		
		setFillColor(new Color(r, g, b, a));
	}

	@Override
	public Cursor getCursor()
	{
		if (freehandCursor != null)
			return freehandCursor;
		else
			return super.getCursor();
	}

	@Override
	public boolean containsPoint(int x, int y)
	{
		// The superclass test must pass first. Then each consecutive pair of points is tested as a
		// thick segment, so a one-point line never hits.
		if (!super.containsPoint(x, y))
			return false;

		int lastX, lastY;
		int thisX, thisY;
		int lineWidth = getLineWidth();

		lastX = xPoints[0];
		lastY = yPoints[0];
		
		for (int i = 1; i < pointCount; i++)
		{
			thisX = xPoints[i];
			thisY = yPoints[i];
			
			if (LineShape.hitsThickLine(x, y, lastX, lastY, thisX, thisY, lineWidth, hitTolerance))
				return true;

			lastX = thisX;
			lastY = thisY;
		}

		return false;
	}

	@Override
	public Rectangle getBounds()
	{
		// The inherited rectangle is copied so growing it leaves the stored bounds untouched.
		// Grows by half the stroke width, rounded up, plus one: width 5 gives ceil(2.5) + 1 = 4
		// pixels per side.
		Rectangle bounds = (Rectangle)super.getBounds().clone();
		int lineWidth = getLineWidth();

		if (lineWidth > 1)
		{
			int size = (int)Math.ceil(lineWidth / 2d);
			bounds.grow(size, size);
		}

		bounds.grow(1, 1);

		return bounds;
	}

	@Override
	public Rectangle getSelectionBounds()
	{
		// Adds the handle area around the bounds corners and, when a handle is pending, that
		// handle's rectangle, so repainting covers everything drawSelection paints.
		Rectangle bounds = getBounds();
		
		// Grow bounds for selection handles
		bounds.add(this.bounds.x - minHeight, this.bounds.y - snapDistance);
		bounds.add(this.bounds.x + this.bounds.width + minHeight, this.bounds.y + this.bounds.height + snapDistance);

		// Add potential area for pendinghandle
		if (pendingCount > 0)
		{
			bounds.add(new Rectangle(xPoints[pendingCount - 1] - minHeight, yPoints[pendingCount - 1] - snapDistance, gridSpacing, minWidth));
		}

		return bounds;
	}

	/**
	 * Returns the 1-based index of the first point within hitTolerance on both axes, or 0, so
	 * pendingCount 0 means no handle.
	 */
	public int findPointIndex(int x, int y)
	{
		// The lowest matching index wins. The test is strict, so a distance equal to hitTolerance
		// misses.
		for (int i = 0; i < pointCount; i++)
		{
			if (Math.abs(xPoints[i] - x) < hitTolerance && Math.abs(yPoints[i] - y) < hitTolerance)
				return i + 1;
		}

		return 0;
	}

	public void updatePointBounds()
	{
		// Polygon is used only to get the bounding box of the used points. Width and height get +1
		// so a straight line still has area: (0,0) to (4,0) gives 5x1.
		Rectangle bounds = new Polygon(xPoints, yPoints, pointCount).getBounds();
		bounds.width++;
		bounds.height++;
		
		super.applyBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void markDirty(int x, int y)
	{
		// Unions a one-pixel rectangle at (x,y) into the bounds.
		unionBounds(new Rectangle(x, y, 1, 1));
	}

	@Override
	public void translate(int dx, int dy)
	{
		// Points move first, then the superclass moves the bounds by the same offset.
		for (int i = 0; i < pointCount; i++)
		{
			xPoints[i] += dx;
			yPoints[i] += dy;
		}

		super.translate(dx, dy);
	}

	public synchronized void ensureCapacity(int index)
	{
		// New length is index + INITIAL_CAPACITY, so index always fits. Only the used entries are
		// copied.
		int[] tmpXPoints = new int[index + INITIAL_CAPACITY];
		int[] tmpYPoints = new int[index + INITIAL_CAPACITY];
		int length = Math.min(pointCount, xPoints.length);

		System.arraycopy(xPoints, 0, tmpXPoints, 0, length);
		System.arraycopy(yPoints, 0, tmpYPoints, 0, length);

		xPoints = tmpXPoints;
		yPoints = tmpYPoints;
	}

	@Override
	public Operation[] translateKeyEvent(InputEvent e)
	{
		Operation[] op = null;

		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
				MouseEvent pressevent = (MouseEvent)e;

				// While drawing, the press builds a one-point line in the current color and width
				// and serializes it into an opcode 50 create operation. With Shift held, the press
				// is passed to LineShape with this color temporarily installed in AppSettings,
				// then the setting is restored. pointCount is cleared afterwards either way.
				if (active)
				{
					// Start new line
					xPoints[0] = pressevent.getX();
					yPoints[0] = pressevent.getY();
					pointCount = 1;

					markDirty(xPoints[0], yPoints[0]);

					setFillColor(AppSettings.getColor());
					setWidthIndex(AppSettings.getWidthIndex());

					ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
					try
					{
						if (e.isShiftDown())
						{
							Color c = AppSettings.getColor();
							AppSettings.setColor(this.fillColor);
							op = LineShape.LINE_INSTANCE.translateKeyEvent(e);
							AppSettings.setColor(c);
						}
						else
						{
							this.writeTo(new DataOutputStream(writeStream));

							op = new Operation[1];
							op[0] = new Operation((byte)50, this.board, this.parent != null ? this.parent.board : null,
							                                writeStream.toByteArray(), false);
						}
					}
					catch (IOException ex)
					{
						System.err.println("FreeHand: Error when building CREATE operation" + ". <" + ex + ">");
					}

					pointCount = 0;
				}
				else if (selected)
				{
					// Pick a point handle
					pendingCount = findPointIndex(pressevent.getX(), pressevent.getY());

					// Grab the whole line
					if (pendingCount == 0 && containsPoint(pressevent.getX(), pressevent.getY()))
					{
						locked = true;
						originX = (short)pressevent.getX();
						originY = (short)pressevent.getY();
					}
				}

				break;

			case MouseEvent.MOUSE_RELEASED:
				// While drawing, the release serializes the tool's current state into another
				// opcode 50 create operation.
				if (active)
				{
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try
					{
						this.writeTo(new DataOutputStream(stream));

						op = new Operation[1];
						op[0] = new Operation((byte)50, this.board, this.parent != null ? this.parent.board : null,
						                                stream.toByteArray(), false);
					}
					catch (IOException ex)
					{
						System.err.println("FreeHand: Error when building CREATE operation" + ". <" + ex + ">");
					}
				}
				else if (selected)
				{
					MouseEvent releaseevent = (MouseEvent)e;
				
					// coordinates out of bounds
					short tmpx = (short)Math.max(releaseevent.getX(), 0);
					short tmpy = (short)Math.max(releaseevent.getY(), 0);
					byte[] payload;

					if (pendingCount > 0)
					{
						payload = new byte[6];
						
						// The handle index is sent 0-based.
						ByteUtils.writeShort((short)(pendingCount - 1), payload, 0);
						ByteUtils.writeShort(tmpx, payload, 2);
						ByteUtils.writeShort(tmpy, payload, 4);

						op = new Operation[1];
						op[0] = new Operation((byte)69, this.board, this.parent != null ? this.parent.board : null, payload, false);
					}
					else if (locked)
					{
						payload = new byte[4];

						// The target top-left is the bounds plus the pointer's offset from the
						// last recorded origin.
						ByteUtils.writeShort((short)(this.bounds.x + tmpx - originX), payload, 0);
						ByteUtils.writeShort((short)(this.bounds.y + tmpy - originY), payload, 2);

						op = new Operation[1];
						op[0] = new Operation((byte)59, this.board, this.parent != null ? this.parent.board : null, payload, false);
					}
				}

				// All drag state is reset on every release, whichever branch ran.
				active = false;
				locked = false;
				pendingCount = 0;
				cacheIndex = 0;
				break;

			case MouseEvent.MOUSE_DRAGGED:
				MouseEvent dragevent = (MouseEvent)e;

				if (active)
				{
					// Add point or update end point
					byte[] payload = new byte[6];

					// Uses pointCount as the index, so applying this to a shape with that many
					// points appends one point.
					ByteUtils.writeShort((short)pointCount, payload, 0);
					ByteUtils.writeShort((short)dragevent.getX(), payload, 2);
					ByteUtils.writeShort((short)dragevent.getY(), payload, 4);

					op = new Operation[1];
					op[0] = new Operation((byte)69, this.board, this.parent != null ? this.parent.board : null, payload, false);
				}
				else if (selected)
				{
					// coordinates out of bounds
					short tmpx = (short)Math.max(dragevent.getX(), 0);
					short tmpy = (short)Math.max(dragevent.getY(), 0);
					byte[] payload;
					
					if (pendingCount > 0)
					{
						payload = new byte[6];

						ByteUtils.writeShort((short)(pendingCount - 1), payload, 0);
						ByteUtils.writeShort(tmpx, payload, 2);
						ByteUtils.writeShort(tmpy, payload, 4);

						op = new Operation[1];
						op[0] = new Operation((byte)69, this.board, this.parent != null ? this.parent.board : null, payload, false);
					}
					else if (locked)
					{
						payload = new byte[4];
						
						ByteUtils.writeShort((short)(bounds.x + tmpx - originX), payload, 0);
						ByteUtils.writeShort((short)(bounds.y + tmpy - originY), payload, 2);

						op = new Operation[1];
						op[0] = new Operation((byte)59, this.board, this.parent != null ? this.parent.board : null, payload, false);

						// The origin moves with each drag step so the next offset is relative to
						// this position. For example, origin (100,100), a drag to (105,102) and
						// bounds at (20,30) give a move to (25,32), and the origin becomes
						// (105,102).
						originX = tmpx;
						originY = tmpy;
					}
				}

				if (op != null && op.length > 0 && op[0] != null)
				{
					// Every fourth operation is left unmarked
					if (cacheIndex != 3)
						op[0].dirty = true;

					// cacheIndex cycles 0, 1, 2, 3, 0 across drags and is reset to 0 on release.
					cacheIndex = (cacheIndex == 3) ? 0 : cacheIndex + 1;
				}
				break;

			default:
				op = super.translateKeyEvent(e);
				break;
		}

		return op;
	}

	@Override
	public String toString()
	{
		return freeHandType;
	}

	@Override
	public GraphObject copyObject()
	{
		// Always the shared instance, not a copy.
		return FreehandTool.INSTANCE;
	}
}
