/*
 * Rubber-band selection rectangle whose mouse events become operations carrying its corners, drawn
 * as an XOR outline. A press serializes the shape at the press point into an opcode 50 create
 * operation. Drags send opcode 60 with the fixed start corner and the current corner, and a
 * release sends opcode 51 with no payload. Every operation built here is marked dirty.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SelectionTool extends RectangleShape
{
	public static final SelectionTool INSTANCE = new SelectionTool();

	@Override
	public int getType()
	{
		return 0;
	}

	@Override
	public void drawContent(Graphics2D g)
	{
		// XOR with white makes drawing the same rectangle twice erase it, so the outline can come
		// and go without repainting what lies beneath. The -1 keeps the outline inside the bounds.
		g.setXORMode(Color.white);
		g.drawRect(left, top, right - left - 1, bottom - top - 1);
		g.setPaintMode();
	}

	@Override
	public Cursor getCursor()
	{
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	@Override
	public Operation[] translateKeyEvent(InputEvent e)
	{
		Operation[] op = null;

		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
				MouseEvent pressevent = (MouseEvent)e;
				// Start and end both take the press point, so the rectangle begins empty. Bounds
				// are updated before serializing so the create operation carries them.
				endX = startX = (short)pressevent.getX();
				endY = startY = (short)pressevent.getY();

				updateBounds();

				// Build create-operation
				ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
				try
				{
					this.writeTo(new DataOutputStream(writeStream));

					op = new Operation[1];
					op[0] = new Operation((byte)50, this.board, this.parent != null ? this.parent.board : null, writeStream.toByteArray(), false);
					op[0].dirty = true;
				}
				catch (IOException ex)
				{
					System.err.println("SelectionRectangle: Error when building CREATE operation" + ". <" + ex + ">");
				}

				break;

			case MouseEvent.MOUSE_RELEASED:
				op = new Operation[1];
				op[0] = new Operation((byte)51, this.board, this.parent.board, null, false);
				op[0].dirty = true;
				break;

			case MouseEvent.MOUSE_DRAGGED:
				MouseEvent dragevent = (MouseEvent)e;
				
				// coordinates out of bounds
				short tmpx = (short)Math.max(dragevent.getX(), 0);
				short tmpy = (short)Math.max(dragevent.getY(), 0);

				byte[] payload = new byte[8];
				
				ByteUtils.writeShort(startX, payload, 0);
				ByteUtils.writeShort(startY, payload, 2);
				ByteUtils.writeShort(tmpx, payload, 4);
				ByteUtils.writeShort(tmpy, payload, 6);

				op = new Operation[1];
				op[0] = new Operation((byte)60, this.board, this.parent.board, payload, false);
				op[0].dirty = true;
				break;
		}

		return op;
	}

	@Override
	public String toString()
	{
		return "Selection";
	}

	@Override
	public GraphObject copyObject()
	{
		// Always the shared instance.
		return SelectionTool.INSTANCE;
	}
}
