/*
 * Holds a document page as an ordered list of layers: the bottom layer at index 0, the regular
 * layers, then the top layer last. Opcode 75 sets the title, and reversing it captures the current
 * title in the same format as the serialized data: one length byte followed by at most 255 UTF-8
 * bytes. Drawing paints the bottom layer, the viewable regular layers, the top layer and then any
 * active progress overlay. Hit testing and area selection look only at regular layers. The page
 * size is cached until toggle or applyBounds marks it dirty, and mode changes notify the
 * registered listeners.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

public class Page extends Layer {

	public static final Page INSTANCE = new Page();
	public static final int TYPE_BOTTOM = 0;
	public static final int MODE_LOCKED = 1;
	public static final int MODE_EDITABLE = 2;

	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_TOP = 255;
	/**
	 * Used when a title change is reversed while no title is set.
	 */
	private static final String UNTITLED_TITLE = Messages.getBundle().getString("untitledTitle");

	private String title;
	private File file;
	/**
	 * These point at entries that are also in members, and toggle keeps them at the two ends of
	 * the list.
	 */
	private Layer bottomLayer, topLayer;

	private ProgressOverlay overlay;

	private int mode;

	private Vector listeners;

	public Point origin;

	private Dimension cachedSize;
	/**
	 * Within this class, only toggle and applyBounds set this.
	 */
	private boolean sizeDirty;

	public Page() {
	}

	@Override
	public void attach(Key key, GraphObject parent) {
		super.attach(key, parent);
		mode = MODE_EDITABLE;
	}

	public int getType() {
		return 15;
	}

	@Override
	public Object clone() {
		// The inherited clone has already copied each layer. The special-layer fields are pointed
		// at the copy at the same index, so the clone never shares layers with the original.
		Page page = (Page) super.clone();
		if (bottomLayer != null) {
			int i = members.indexOf(bottomLayer);
			page.bottomLayer = (Layer) (i >= 0 ? page.members.elementAt(i) : bottomLayer.clone());
		}
		if (topLayer != null) {
			int i = members.indexOf(topLayer);
			page.topLayer = (Layer) (i >= 0 ? page.members.elementAt(i) : topLayer.clone());
		}
		return page;
	}

	@Override
	public boolean applyOperation(Operation operation) {
		switch (operation.opcode) {
		case 75:
			// The payload is one unsigned length byte followed by that many bytes; for example
			// [2,'A','b'] sets the title "Ab".
			ByteArrayInputStream title = new ByteArrayInputStream(operation.payload);
			int length = title.read() & 0xFF;
			byte[] data = new byte[length];
			title.read(data, 0, length);
			String str = null;
			try {
				str = Utf8Util.fromUtf8(data);
			} catch (UTFDataFormatException e) {
				// Not valid UTF-8: fall back to the platform charset
				str = new String(data);
			}
			setTitle(str);
			return true;
		default:
			return super.applyOperation(operation);
		}
	}

	@Override
	public Operation reverseOperation(Operation operation) {
		switch (operation.opcode) {
		case 75: {
			// As a side effect, a null title is replaced by the default one before it is captured.
			if (title == null) {
				title = UNTITLED_TITLE;
			}
			byte[] data = Utf8Util.toUtf8Bytes(title);
			ByteArrayOutputStream opdata = new ByteArrayOutputStream(data.length + 1);
			// Titles are cut to 255 bytes so the length still fits in one byte.
			int n = Math.min(data.length, 255);
			opdata.write(n);
			opdata.write(data, 0, n);
			return new Operation((byte) 75, operation.firstKey, operation.secondKey, opdata
					.toByteArray(),
					false);
		}
		default:
			return super.reverseOperation(operation);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Stores the mode first, then calls each listener in the order they were added.
	 */
	public void setMode(int mode) {
		this.mode = mode;

		if (listeners != null) {
			for (int n = 0; n < listeners.size(); n++) {
				((PageUpdateListener) listeners.elementAt(n)).onPageUpdated(this);
			}
		}
	}

	public void addListener(PageUpdateListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// Adding the same listener twice has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PageUpdateListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	public void setOverlay(ProgressOverlay overlay) {
		this.overlay = overlay;
	}

	public ProgressOverlay getOverlay() {
		return overlay;
	}

	public void drawContent(Graphics2D g) {
		if (members != null && members.size() > 0) {
			if (bottomLayer != null) {
				bottomLayer.paint(g);
			}
			for (int i = 0; i < members.size(); i++) {
				Layer layer = (Layer) members.elementAt(i);
				if (layer == null || layer == bottomLayer || layer == topLayer) {
					continue;
				}
				if (layer.isViewable()) {
					layer.paint(g);
				}
			}
			if (topLayer != null) {
				topLayer.paint(g);
			}
		}

		if (overlay != null && overlay.isActive()) {
			// If the page is drawn scaled, the overlay paints on a copy with the inverse scale,
			// keeping its on-screen size. At scale 2 the copy is scaled by 0.5, and the existing
			// translation still applies.
			AffineTransform transform = g.getTransform();
			if ((transform.getType() & AffineTransform.TYPE_MASK_SCALE) != 0) {
				Graphics2D cg = (Graphics2D) g.create();
				cg.scale(1.0 / transform.getScaleX(), 1.0 / transform.getScaleY());
				overlay.paintOverlay(cg);
				cg.dispose();
			} else {
				overlay.paintOverlay(g);
			}
		}
	}

	public int getExtraSize() {
		// One length byte plus the UTF-8 bytes. For example, "Ab" gives 3. A null title gives 1.
		int length = 1;
		if (title != null) {
			length += Math.min(Utf8Util.utf8Length(title), 255);
		}
		return length;
	}

	/**
	 * Must write exactly as many bytes as getExtraSize counts, which is why both use the same 255
	 * cap.
	 */
	public void writeData(DataOutputStream out) throws IOException {
		if (title != null) {
			byte[] data = Utf8Util.toUtf8Bytes(title);
			int n = Math.min(data.length, 255);
			out.write(n);
			out.write(data, 0, n);
		} else {
			out.write(0);
		}
	}

	public void readData(DataInputStream in) throws IOException {
		int len = in.read() & 0xFF;
		// A zero length leaves the current title as it is. The mode is reset to editable either
		// way.
		if (len > 0) {
			byte[] data = new byte[len];
			in.readFully(data, 0, len);
			String str = null;
			try {
				str = Utf8Util.fromUtf8(data);
			} catch (UTFDataFormatException e) {
				str = new String(data);
			}
			setTitle(str);
		}
		mode = MODE_EDITABLE;
	}

	/**
	 * Rejects anything that is not a Layer, and refuses to re-add a bottom or top layer that is
	 * already present. A regular layer is removed if present and then placed just below the top
	 * layer, or at the end if there is none. For example, adding L2 to [B,L1,T] gives [B,L1,L2,T].
	 * Unlike Layer.toggle, re-toggling a regular layer returns true.
	 */
	public synchronized boolean toggle(GraphObject obj) {
		if ((obj instanceof Layer) == false) {
			return false;
		}
		Layer layer = (Layer) obj;
		if (members.contains(layer)) {
			if (layer.type == TYPE_BOTTOM || layer.type == TYPE_TOP) {
				return false;
			}
			members.removeElement(layer);
		}
		int idx;
		if (layer.type == TYPE_BOTTOM) {
			bottomLayer = layer;
			idx = 0;
		} else if (layer.type == TYPE_TOP) {
			topLayer = layer;
			idx = members.size();
		} else {
			if (topLayer != null) {
				idx = members.size() - 1;
			} else {
				idx = members.size();
			}
		}
		members.insertElementAt(layer, idx);
		sizeDirty = true;
		return true;
	}

	public synchronized int moveFigure(GraphObject obj, int idx) {
		int pos = members.indexOf(obj);
		// Bottom and top layers never move, and their current index is returned.
		if (obj == bottomLayer || obj == topLayer) {
			return pos;
		}
		if (pos != -1) {
			members.removeElementAt(pos);
		}
		// "Top" here means just below the top layer, so that layer stays last. idx is counted
		// after the removal.
		if (idx == Integer.MAX_VALUE) {
			// move to top
			if (topLayer != null) {
				idx = members.size() - 1;
			} else {
				idx = members.size();
			}
		}
		members.insertElementAt(obj, idx);
		return pos;
	}

	public Layer getTopLayer() {
		return topLayer;
	}

	public Layer getBottomLayer() {
		return bottomLayer;
	}

	public boolean isRegularLayer(Layer layer) {
		if (layer == null) {
			return false;
		}
		if (layer.type == TYPE_BOTTOM || layer.type == TYPE_TOP) {
			return false;
		}
		return true;
	}

	/**
	 * Searches the regular layers from topmost down and returns the first figure any of them
	 * reports. The bottom and top layers are never hit.
	 */
	public GraphObject hitTest(int x, int y) {
		Layer obj;
		for (int i = members.size() - 1; i >= 0; i--) {
			obj = (Layer) members.elementAt(i);
			if (obj == null || obj == bottomLayer || obj == topLayer) {
				continue;
			}
			if (obj.isViewable()) {
				GraphObject figure = obj.hitTest(x, y);
				if (figure != null) {
					return figure;
				}
			}
		}
		return null;
	}

	public GraphObject[] getFiguresIn(Area area) {
		GraphObject[] array = null;
		Layer obj;
		Vector v = new Vector();
		for (int i = 0; i < members.size(); i++) {
			obj = (Layer) members.elementAt(i);
			if (obj == null || obj == bottomLayer || obj == topLayer) {
				continue;
			}
			if (obj.isViewable()) {
				array = obj.getFiguresIn(area);
				for (int n = 0; n < array.length; n++) {
					v.addElement(array[n]);
				}
			}
		}
		array = new GraphObject[v.size()];
		v.copyInto(array);
		return array;
	}
	
	/**
	 * Unlike getFiguresIn, this includes the bottom and top layers. It skips layers and figures
	 * that are not viewable and keeps layer order, then member order.
	 */
	public GraphObject[] getAllFigures() {
		GraphObject[] array = null;
		Layer obj;
		Vector v = new Vector();
		for (int i = 0; i < members.size(); i++) {
			obj = (Layer) members.elementAt(i);
			if (obj == null || obj.isViewable() == false) {
				continue;
			}
			
			for(int j = 0; j < obj.members.size(); j++) {
				GraphObject g = (GraphObject)obj.members.elementAt(j);
					if (g.isViewable()) {
					v.addElement(g);
				}
			}
			
		}
		array = new GraphObject[v.size()];
		v.copyInto(array);
		return array;
	}

	public Dimension getSize() {
		return computeSize();
	}

	/**
	 * Width and height are maxima taken separately over the viewable layers, excluding the top
	 * layer but including the bottom one. Layers of 100×50 and 80×120 give 100×120. A copy is
	 * returned so callers cannot change the cache.
	 */
	public Dimension computeSize() {
		Dimension size = null;
		Layer obj;
		if (cachedSize != null && !sizeDirty) {
			size = (Dimension) cachedSize.clone();
		} else {
			size = new Dimension();
			for (int i = 0; i < members.size(); i++) {
				obj = (Layer) members.elementAt(i);
				if (obj == null || obj == topLayer) {
					continue;
				}
				if (obj.isViewable()) {
					Dimension dim = obj.getSize();
					if (dim.width > size.width) {
						size.width = dim.width;
					}
					if (dim.height > size.height) {
						size.height = dim.height;
					}
				}
			}
			if (cachedSize == null) {
				cachedSize = (Dimension) size.clone();
			} else {
				cachedSize.setSize(size);
			}
			sizeDirty = false;
		}
		return size;
	}

	public void applyBounds(int x, int y, int width, int height) {
		super.applyBounds(x, y, width, height);
		sizeDirty = true;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public GraphObject copyObject() {
		// Returns the shared prototype, unlike Layer, which builds a new copy.
		return INSTANCE;
	}

	public String toString() {
		return "Page";
	}

}
