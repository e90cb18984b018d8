package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The telepointer (type 12): an arrow that a user places on the top layer of a page with a mouse
 * press. The owner's copy is resent by the Ticker every two seconds; a remote copy is marked
 * active by each update it receives, and the Ticker drops it when its updates stop.
 */
public class Element2 extends ArrowElement
{
	public static final Element2 INSTANCE = new Element2();

	private boolean pendingRemoval;

	/** A press or drag places the pointer at the mouse, through a create operation. */
	public Operation[] translateKeyEvent(InputEvent e)
	{
		switch(e.getID())
		{
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_DRAGGED:
			MouseEvent m = (MouseEvent) e;
			return new Operation[]{createOperation(m.getX(), m.getY())};
		}
		return super.translateKeyEvent(e);
	}

	private Operation createOperation(int x, int y)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			DataOutputStream stream = new DataOutputStream(out);
			stream.write(getType());
			stream.writeShort(x);
			stream.writeShort(y);
		}
		catch(IOException ex)
		{
			System.err.println("Telepointer: Error when building CREATE operation. <" + ex + ">");
		}
		return new Operation((byte) 50, board, parent != null ? parent.board : null, out.toByteArray(), false);
	}

	/** Shows the pointer to everyone (op 52), or hides it (op 53) when its owner may not edit. */
	public Operation[] createMoveOps(boolean shown)
	{
		return new Operation[]{new Operation(shown ? Operation.OP_52 : Operation.OP_53, board, parent.board, null, false)};
	}

	/**
	 * Sent only: makes the remote copies of the pointer viewable and not editable by the other
	 * users, while the owner keeps full rights on its own copy.
	 */
	public Operation[] createCleanupOps()
	{
		byte[] payload = new byte[]{(byte) (bitRead | bitWrite | bitRemoteRead | bitPointer)};
		return new Operation[]{new Operation(Operation.OP_71, board, parent.board, payload, false)};
	}

	/** True while the pointer is placed and shown, so the Ticker resends it. */
	public boolean hasOperations()
	{
		return board != null && parent != null && isEnabled();
	}

	/** The operation that repeats the pointer's place to the others. */
	public Operation[] getOperations()
	{
		if(!hasOperations()) return null;
		return new Operation[]{createOperation(position.x, position.y)};
	}

	public void readData(DataInputStream in) throws IOException
	{
		super.readData(in);
		setActive(true);
		if(board != null && board.major != AppSettings.localCnameHash) pendingRemoval = true;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isVisible()
	{
		return isEnabled() && anchor != null;
	}

	public boolean isPendingRemoval()
	{
		return pendingRemoval;
	}

	public void setPendingRemoval(boolean pendingRemoval)
	{
		this.pendingRemoval = pendingRemoval;
	}

	public void drawContent(Graphics2D g)
	{
		if(!isEnabled()) return;
		Polygon p = getPolygonAt(position);
		g.setColor(lineColor);
		g.fillPolygon(p);
		g.setColor(Color.black);
		g.drawPolygon(p);
	}

	public GraphObject copyObject()
	{
		return INSTANCE;
	}
}
