/*
 * A Group whose member vector is created empty on attach and keeps figures in stacking order. The
 * last element is topmost: the inherited drawContent paints in index order and hitTest searches
 * from the end. The only serialized data is one type byte, and key events produce no operations.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.geom.Area;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Layer extends Group {

	public static final Layer INSTANCE = new Layer();

	/**
	 * Stored as a single byte, so only the low 8 bits survive serialization; Page treats 0 and 255
	 * specially.
	 */
	public int type;

	public void attach(Key key, GraphObject parent) {
		super.attach(key, parent);
		// Any earlier members are dropped when the layer is attached.
		super.members = new Vector();
	}

	public int getType() {
		return 14;
	}

	public int getExtraSize() {
		return 1;
	}

	public void writeData(DataOutputStream out) throws IOException {
		out.write(type & 0xFF);
	}

	public void readData(DataInputStream in) throws IOException {
		type = in.read() & 0xFF;
	}

	/**
	 * Returns true only for a figure not yet present, and only then extends the layer's bounds. An
	 * existing member is re-appended and returns false.
	 */
	public synchronized boolean toggle(GraphObject obj) {
		boolean insert = true;
		if (members.contains(obj)) {
			// already a member: move it to the end
			members.remove(obj);
			insert = false;
		} else {
			unionBounds(obj.getBounds());
		}

		members.addElement(obj);
		return insert;
	}

	public synchronized boolean removeFigure(GraphObject figure) {
		return members.remove(figure);
	}

	/**
	 * Returns the old index, or -1 if the figure was absent. idx counts positions after the
	 * removal, and Integer.MAX_VALUE appends. For example, moving a in [a,b,c] to 1 gives [b,a,c]
	 * and returns 0.
	 */
	public synchronized int moveFigure(GraphObject obj, int idx) {
		int pos = members.indexOf(obj);
		if (pos != -1) {
			members.removeElementAt(pos);
		}
		if (idx == Integer.MAX_VALUE) {
			// move to top
			members.addElement(obj);
		} else {
			members.insertElementAt(obj, idx);
		}
		return pos;
	}

	public GraphObject hitTest(int x, int y) {
		GraphObject obj = null;
		// Searches from the last element so the topmost viewable figure wins.
		for (int i = members.size() - 1; i >= 0; i--) {
			obj = (GraphObject) members.elementAt(i);
			if (obj.isViewable()) {
				if (obj.containsPoint(x, y)) {
					return obj;
				}
			}
		}
		return null;
	}

	public GraphObject[] getFiguresIn(Area area) {
		GraphObject[] array = null;
		GraphObject obj = null;
		Vector v = new Vector();
		for (int i = 0; i < members.size(); i++) {
			obj = (GraphObject) members.elementAt(i);
			if (obj.isViewable()) {
				// Takes only figures whose bounds lie wholly inside the area.
				if (area.contains(obj.getBounds())) {
					v.addElement(obj);
				}
			}
		}
		array = new GraphObject[v.size()];
		v.copyInto(array);
		return array;
	}

	public void applyBounds(int x, int y, int width, int height) {
		// A negative origin is clamped to 0 while the size shrinks by the same amount, so the far
		// edge stays put: x = -5 with width 100 becomes x = 0 with width 95.
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		super.applyBounds(x, y, width, height);
	}

	public Operation[] translateKeyEvent(InputEvent event) {
		return null;
	}

	public GraphObject copyObject() {
		// A fresh, unattached layer that copies only the type, not the members.
		Layer copy = new Layer();
		copy.type = type;
		return copy;
	}

	public String toString() {
		return "Layer";
	}

}
