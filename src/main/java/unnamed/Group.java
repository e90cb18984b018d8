/*
 * Groups several figures so they are drawn, selected and dragged as one unit. setMembers fills the
 * member list once, growing the group bounds over the members and saving the bounds' origin in
 * offset. drawContent then shifts every member by bounds minus offset, so moving the group's
 * bounds moves the members without editing them. Drags become opcode-59 operations that carry the
 * new position. Reversing a delete (opcode 51) produces an opcode-55 operation listing each
 * member's key pair. The serialized form is six shorts, bounds then offset, which is the 12 bytes
 * getExtraSize reports.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Group extends GraphObject {

	/**
	 * Shared prototype handed out by copyObject.
	 */
	public static final Group INSTANCE = new Group();

	public Vector members;
	public int marginX = 5, marginY = 5;
	/**
	 * Origin of the bounds when the members were set; drawContent translates by bounds minus this
	 * point.
	 */
	private Point offset;

	public Group() {
		offset = new Point(0, 0);
	}

	public int getType() {
		return 13;
	}

	public Group(GraphObject[] elements) {
		offset = new Point(0, 0);
		setMembers(elements);
	}

	/**
	 * Deep-copies each member and points its parent at the new group, and copies offset so the
	 * clone never moves the original's Point.
	 */
	public Object clone() {
		Group group = (Group) super.clone();
		if (members != null) {
			group.members = (Vector) members.clone();
			GraphObject obj;
			for (int i = 0; i < members.size(); i++) {
				obj = (GraphObject) ((GraphObject) members.elementAt(i)).clone();
				obj.parent = group;
				group.members.setElementAt(obj, i);
			}
		}
		if (offset != null) {
			group.offset = new Point(offset);
		}
		return group;
	}

	public void onHide(boolean flag) {
		GraphObject obj = null;
		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				obj = (GraphObject) members.elementAt(i);
				obj.onHide(flag);
			}
		}
	}

	/**
	 * Only a plain Group (getType 13) handles opcode 51; a subclass falls through to the default
	 * case. The payload is the member count as a short followed by each member's board major and
	 * minor as ints, so two members give 2 + 2 × 8 = 18 bytes. If serializing fails, the
	 * superclass result is used instead.
	 */
	public Operation reverseOperation(Operation operation) {
		GraphObject obj = null;
		switch (operation.opcode) {
		case 51: {
			if (getType() == 13) {
				// Store group info. for creation when undelete
				try {
					ByteArrayOutputStream buf = new ByteArrayOutputStream(getSerializedSize());
					DataOutputStream out = new DataOutputStream(buf);
					GraphObject[] elements = getMembers();
					out.writeShort(elements.length);
					for (int n = 0; n < elements.length; n++) {
						obj = elements[n];
						out.writeInt(obj.board.major);
						out.writeInt(obj.board.minor);
					}
					operation = new Operation((byte) 55, board, parent.board, buf
							.toByteArray(), false);
				} catch (Exception e) {
					System.err.println(" Error when serializing group " + e);
					return super.reverseOperation(operation);
				}
				break;
			}
		}
		default:
			return super.reverseOperation(operation);
		}
		return operation;
	}

	public int getExtraSize() {
		return 12;
	}

	/**
	 * Values are cut to 16-bit shorts, and the order must match readData.
	 */
	public void writeData(DataOutputStream out) throws IOException {
		out.writeShort(bounds != null ? bounds.x : 0);
		out.writeShort(bounds != null ? bounds.y : 0);
		out.writeShort(bounds != null ? bounds.width : 0);
		out.writeShort(bounds != null ? bounds.height : 0);

		out.writeShort(offset != null ? offset.x : 0);
		out.writeShort(offset != null ? offset.y : 0);
	}

	public void readData(DataInputStream in) throws IOException {
		// Java evaluates arguments left to right, so x, y, width and height are read in the order
		// writeData wrote them.
		bounds = new Rectangle(in.readShort(), in.readShort(), in.readShort(), in.readShort());
		offset = new Point(in.readShort(), in.readShort());
	}

	/**
	 * Only the first call, when members is still null, fills the group; later calls return at once
	 * and clear the list only for a null array. Null entries are reported and skipped.
	 */
	public void setMembers(GraphObject[] elements) {
		if (members == null) {
			members = new Vector();
		} else {
			if (elements == null) {
				members.clear();
			}
			return;
		}
		if (elements != null && elements.length > 0) {
			boolean first = false;
			Rectangle rect = null;
			for (int i = 0; i < elements.length; i++) {
				if (elements[i] != null) {
					members.addElement(elements[i]);
					rect = (Rectangle) elements[i].getBounds();
					// A copy of each member's current bounds is queued as a dirty region, then the
					// bounds are read again after deselecting. That second value is the one that
					// grows the group bounds.
					dirtyRegions.addElement(rect.clone());
					elements[i].setSelected(false);
					rect = elements[i].getBounds();
					if (!first) {
						first = true;
						setBounds(rect);
					} else {
						unionBounds(rect);
					}
				} else {
					System.err.println("Group: Error, member is null!");
				}
			}
			offset.setLocation(bounds.getLocation());
		}
	}

	/**
	 * Returns a new array on each call, and an empty one before any members are set, so callers
	 * can loop without a null check.
	 */
	public GraphObject[] getMembers() {
		if (members == null) {
			return new GraphObject[0];
		}
		GraphObject[] array;
		array = new GraphObject[members.size()];
		members.copyInto(array);

		return array;
	}

	public void drawContent(Graphics2D g) {
		if (members != null && members.size() > 0) {
			g = (Graphics2D) g.create();
			// Translation goes onto a copy of the graphics, which is disposed at the end so the
			// caller's transform is unchanged. For example, bounds moved from (10,5) to (30,25)
			// with offset (10,5) paint every member 20 right and 20 down.
			g.translate(bounds.x - offset.x, bounds.y - offset.y);

			Rectangle bounds = null;
			GraphObject figure = null;

			for (int i = 0; i < members.size(); i++) {
				figure = (GraphObject) members.elementAt(i);
				if (figure == null || !figure.isViewable()) {
					continue;
				}

				// Selected members test their selection bounds because their painting can reach
				// past the plain bounds.
				if (figure.isSelected()) {
					bounds = figure.getSelectionBounds();
				} else {
					bounds = figure.getBounds();
				}
				if (g.hitClip(bounds.x, bounds.y, bounds.width, bounds.height)) {
					figure.paint(g);
				}
			}
			g.dispose();
		}
	}

	public void drawSelection(Graphics2D g) {
		// Outline of the selection bounds
		Rectangle rect = getSelectionBounds();
		// Width and height minus one keep the outline inside the rectangle, because drawRect
		// covers one pixel more on each axis.
		g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
	}

	public Rectangle getSelectionBounds() {
		Rectangle rect = (Rectangle) getBounds().clone();
		// With the default margins, bounds (10,5,40,25) become (5,0,50,35).
		rect.grow(marginX, marginY);
		return rect;
	}

	public Point getOffset() {
		return offset;
	}

	public Dimension getSize() {
		return computeMembersSize();
	}

	/**
	 * The result is the size of the union of viewable members' bounds with an empty rectangle at
	 * (0,0), so the origin is always included. A single member at (10,10,20,20) gives 30×30.
	 */
	public Dimension computeMembersSize() {
		GraphObject figure = null;
		Rectangle bounds = new Rectangle();
		for (int i = 0; members != null && i < members.size(); i++) {
			figure = (GraphObject) members.elementAt(i);
			if (figure != null && figure.isViewable()) {
				bounds.add(figure.getBounds());
			}
		}
		return bounds.getSize();
	}

	/**
	 * A press inside a selected group locks it and records the pointer. Each drag or release while
	 * locked emits an opcode-59 operation whose position is bounds plus the pointer delta, with
	 * negative pointer coordinates clamped to 0. For example, bounds.x 10, a press at 15 and a
	 * drag to 25 give 20. A drag also moves the recorded pointer, so the next delta is measured
	 * from there.
	 */
	public Operation[] translateKeyEvent(InputEvent event) {
		Operation[] oplist = null;
		short x;
		short y;
		switch (event.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			MouseEvent me = (MouseEvent) event;
			if (selected && containsPoint(me.getX(), me.getY())) {
				locked = true;
				originX = (short) me.getX();
				originY = (short) me.getY();
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			me = (MouseEvent) event;
			x = (short) Math.max(me.getX(), 0);
			y = (short) Math.max(me.getY(), 0);
			if (selected && locked) {
				byte[] opdata = new byte[4];
				ByteUtils.writeShort((short) (bounds.x + x - originX), opdata, 0);
				ByteUtils.writeShort((short) (bounds.y + y - originY), opdata, 2);
				oplist = new Operation[1];
				oplist[0] = new Operation((byte) 59, board, parent.board, opdata, false);
			}
			locked = false;
			cacheIndex = 0;
			break;
		case MouseEvent.MOUSE_DRAGGED:
			me = (MouseEvent) event;
			x = (short) Math.max(me.getX(), 0);
			y = (short) Math.max(me.getY(), 0);
			if (selected && locked) {
				byte[] opdata = new byte[4];
				ByteUtils.writeShort((short) (bounds.x + x - originX), opdata, 0);
				ByteUtils.writeShort((short) (bounds.y + y - originY), opdata, 2);
				oplist = new Operation[1];
				oplist[0] = new Operation((byte) 59, board, parent.board, opdata, false);
				originX = x;
				originY = y;
				// cacheIndex cycles 0, 1, 2, 3. The operation is marked dirty at 0, 1 and 2, so
				// three drag events in four are dirty. A release resets the counter.
				if (cacheIndex != 3) {
					oplist[0].dirty = true;
				}
				cacheIndex = (cacheIndex == 3) ? 0 : cacheIndex + 1;
			}
			break;
		default:
			oplist = super.translateKeyEvent(event);
		}
		return oplist;
	}

	public boolean isResizable() {
		return false;
	}

	public boolean isCopyable() {
		return false;
	}

	public GraphObject copyObject() {
		return INSTANCE;
	}

	public String toString() {
		return "Group";
	}

}
