package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Graphical object to be handled by a graphics context
 */

public abstract class GraphObject implements Cloneable
{
	/** Types */
	public static final String arrowType;
	public static final String basicImageType;
	public static final String basicTelePointerType;
	public static final String circleType;
	public static final String colorPickerType;
	public static final String filledCircleType;
	public static final String fillRectangleType;
	public static final String freeHandType;
	public static final String imageType;
	public static final String lineType;
	public static final String markerPenType;
	public static final String rectangleType;
	public static final String rectangle3dType;
	public static final String telepointerType;
	public static final String textPlainType;
	public static final String textType;
	public static final String basicTextPlainType;
	public static final String basicTextType;
	public static final String fillRectangle3dType;

	public static final String boldTypeKey;
	public static final String italicTypeKey;

	static
	{
		ResourceBundle bundle = Messages.getBundle();
		boldTypeKey          = bundle.getString("typeBold");
		italicTypeKey        = bundle.getString("typeItalic");
		arrowType            = bundle.getString("arrowType");
		basicImageType       = bundle.getString("basicImageType");
		basicTelePointerType = bundle.getString("basicTelePointerType");
		circleType           = bundle.getString("circleType");
		colorPickerType      = bundle.getString("colorPickerType");
		filledCircleType     = bundle.getString("filledCircleType");
		fillRectangleType    = bundle.getString("fillRectangleType");
		freeHandType         = bundle.getString("freeHandType");
		imageType            = bundle.getString("imageType");
		lineType             = bundle.getString("lineType");
		markerPenType        = bundle.getString("markuppenType");
		rectangleType        = bundle.getString("rectangleType");
		rectangle3dType      = bundle.getString("rectangle3dType");
		telepointerType      = bundle.getString("telepointerType");
		textPlainType        = bundle.getString("textPlainType");
		textType             = bundle.getString("textType");
		basicTextPlainType   = bundle.getString("basicTextPlainType");
		basicTextType        = bundle.getString("basicTextType");
		fillRectangle3dType  = bundle.getString("fillRectangle3dType");
	}

	public static final String vncImageType = "VNC Image";

	/** Permissions */
	public static final int bitRead        = 1;

	public static final int bitWrite       = 1<<1;

	public static final int bitRemoteRead  = 1<<2;

	public static final int bitRemoteWrite = 1<<3;

	public static final int bitPointer     = 1<<4;

	/**
	 * Covers only the read and write bits, value 3.
	 */
	public static final int bitMask        = bitRead | bitWrite;

	public static final byte kind0 = 0;
	public static final byte kind1    = 1;
	public static final byte kind2 = 2;
	public static final byte kind3  = 3;
	public static final byte kind4        = 4;
	public static final byte kind5      = 5;
	public static final byte kind6   	= 6;
	public static final byte kind7 = 7;

	/** Line widths */
	public static final byte 	widthIndex0 = 0;
	public static final byte 	widthIndex1 = 1;
	public static final byte 	widthIndex2 = 2;
	public static final byte 	widthIndex3 = 3;
	public static final byte 	widthIndex4 = 4;
	public static final byte 	widthIndex5 = 5;
	public static final byte 	widthIndex6 = 6;
	public static final byte 	widthIndex7 = 7;
	public  static final int MIN_INDEX = 0;
	/**
	 * isValidIndex accepts 0 through 63, while widthAt only uses the low three bits.
	 */
	public  static final int MAX_INDEX = 63; // 00111111
	public  static final int[]  LINE_WIDTHS = new int[]{0,1,3,5,7,9,15,25};

	public Key board;
	public GraphObject parent;
	public byte widthIndex=widthIndex1;
	public Color fillColor = Color.black;
	public Color lineColor = new Color(200,0,0);
	public boolean selected = false;
	public boolean active = true;
	public boolean locked = false;
	public short originX;
	public short originY;
	public int pendingCount = 0;
	public int cacheIndex;
	public Point anchor;
	public Rectangle bounds = new Rectangle();

	public int handleSize = 3;

	public int hitTolerance = 4;

	public int gridSpacing = 6;

	public int minWidth = gridSpacing;

	public int minHeight = gridSpacing/2;

	public int snapDistance = gridSpacing/2;

	/** Vector containing the regions that have been recorded since 
	 last clearRegions call. The Rectangle objects' coordinates are
	 relative to the outer Group parent component.
	 Note that lock on this object should be acquired to perform
	 operations on it.
	 */
	public Vector dirtyRegions = new Vector();

	private Object lock;

	private boolean enabled = true;

	/** Permission bit mask, inherited from the parent when attached. */   
	public byte permissions;

	/** Attaches this object to its board key and parent. Permissions are taken from the parent, or all set without one. */
	public void attach(Key board, GraphObject parent)
	{
		this.board = board;
		this.parent = parent;
		// A child copies its parent's mask once, at attach time. Without a parent, 31 sets all
		// five permission bits (1+2+4+8+16).
		if(parent!=null) permissions = parent.permissions;
		else permissions = 31;
	}

	public final Object getLock()
	{
		// The lock is created lazily under the object's monitor, with a second check so two
		// threads cannot create different locks.
		if(lock == null)
			synchronized(this)
			{
				if(lock == null)
					lock = new Object();
			}
		return lock;
	}

  public abstract int getType();

	public static final boolean isValidIndex(int index)
	{
		return (index>=0 && index<=MAX_INDEX);
	}

	/** Tells whether this object may be edited by its local user.
	 * Inherits its parent's property, so if a parent is not editable neither is this object.
	 */
	public boolean isEditable()
	{
		// Local-major boards are checked against bitWrite, others against bitRemoteWrite.
		// Editing also requires this object and every ancestor to be enabled and editable.
		boolean allowed = (AppSettings.localCnameHash == board.major) ? (permissions&bitWrite)!=0 : (permissions&bitRemoteWrite)!=0;
		return enabled && allowed
		&& (parent==null || parent.isEditable());
	}

	/** Tells whether this object is visible to its local user.
	 * Inherits its parent's property, so if a parent has no view permission neither has this object.
	 */
	public boolean isViewable()
	{
		// Local-major boards are checked against bitRead, others against bitRemoteRead. A single
		// failing ancestor hides the whole subtree.
		boolean allowed = (AppSettings.localCnameHash == board.major) ? (permissions&bitRead)!=0 : (permissions&bitRemoteRead)!=0;
		return enabled && allowed
		&& (parent==null || parent.isViewable());
	}

	/** Tells whether this object is enabled. */
	public boolean isEnabled()
	{
		return enabled;
	}

	/** Enables or disables this object. */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** Translates a key event into a list of operations. Returns null if there is no mapping for this event.
	 */
	public Operation[] translateKeyEvent(InputEvent e)
	{
		switch(e.getID())
		{
		case KeyEvent.KEY_PRESSED :
		{
			// arrow keys move selected objects one pixel at a time
			if(selected)
			{
				KeyEvent ke = (KeyEvent) e;
				int ic = 0;
				int jc = 0;
				switch(ke.getKeyCode())
				{
				case KeyEvent.VK_LEFT : ic = -1; break;
				case KeyEvent.VK_RIGHT : ic = 1; break;
				case KeyEvent.VK_UP : jc = -1; break;
				case KeyEvent.VK_DOWN : jc = 1; break;
				}

				if(ic!=0 || jc!=0)
				{
					// The move is refused when it would leave the right or bottom edge at 1 or
					// less, so an object cannot be pushed entirely past the top-left corner.
					if(parent!=null && bounds.x+bounds.width+ic >1 && bounds.y+bounds.height+jc>1)
					{
						byte[] payload = new byte[4];
						// The payload uses the same layout that opcode 59 reads in applyOperation:
						// x as a short at offset 0, y as a short at offset 2. It holds the new
						// absolute position, not a delta.
						ByteUtils.writeShort((short) (bounds.x+ic), payload, 0);
						ByteUtils.writeShort((short) (bounds.y+jc), payload, 2);
						// This needs a parent, because the operation's second key is the parent's
						// board.
						return new Operation[]{new Operation((byte) 59, board, parent.board, payload, false)};
					}
				}
			}
		}
		}
		return null;
	}

	/** Performs the sub-classable part of an operation for this object.
	 * @return false if the operation is not recognized.
	 */
	public boolean applyOperation(Operation op)
	{
		switch(op.opcode)
		{
		case 52 : // enable
			enabled = true;
			break;
		case 53 : // disable
			enabled = false;
			break;
		case 51 : // delete
			enabled = false;
			onHide(true);
			break;
		case 74 : // line width
			// Each opcode rejects a short or null payload by returning false before reading any
			// bytes.
			if(!hasPayload(op, 1)) return false;
			setWidthIndex(op.payload[0]);
			break;
		case 72 : // fill color
			if(!hasPayload(op, 3)) return false;
			int r = op.payload[0] & 0xFF;
			int g = op.payload[1] & 0xFF;
			int b = op.payload[2] & 0xFF;
			int a;

			// Alpha is optional. A 3-byte payload gives an opaque colour (alpha 255).
			if(op.payload.length >= 4) a = op.payload[3] & 0xFF;
			else a = 255;

			setFillColor(new Color(r,g,b,a));
			break;
		case 59 : // move
			if(!hasPayload(op, 4)) return false;
			short x1 = ByteUtils.readShort(op.payload, 0);
			short y1 = ByteUtils.readShort(op.payload, 2);
			// The absolute position in the payload is turned back into a delta, so translate and
			// applyBounds still propagate bounds to the parents.
			translate(x1-bounds.x, y1-bounds.y);
			break;
		case 60 : // resize
			if(!hasPayload(op, 8)) return false;
			x1 =  ByteUtils.readShort(op.payload, 0);
			y1 =  ByteUtils.readShort(op.payload, 2);
			short width = ByteUtils.readShort(op.payload, 4);
			short height = ByteUtils.readShort(op.payload, 6);
			applyBounds(x1, y1, width, height);
			break;
		case 71 : // permissions
			if(!hasPayload(op, 1)) return false;
			permissions = op.payload[0];
			break;
		default :
			System.err.println("GraphObj <"+this+" - "+board+">: Performing unknown operation "+op.opcode);
			return false;
		}
		return true;
	}

	/** Tells whether the operation carries at least the given number of payload bytes. */
	private static boolean hasPayload(Operation op, int length)
	{
		return op.payload != null && op.payload.length >= length;
	}

	/** Returns the operation which undoes the given operation, built from this object's current state.
	* Note that this method must be called BEFORE applying the reverse operation to this GraphObject.
	* @return null if the operation is not recognized.
	*/
	public Operation reverseOperation(Operation op)
	{
		Operation reverse = null;

		switch(op.opcode)
		{
		case 51 : // delete, undone by recreating the object from its serialized state
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(getSerializedSize());
				this.writeTo(new DataOutputStream(baos));
				// On IOException no reverse is built and null is returned.
				reverse = new Operation((byte) 50, op.firstKey, op.secondKey, baos.toByteArray(), false);
			}
			catch (IOException e)
			{
				System.err.println("OpHandler: Error restoring GraphObj <"+e+">");
				e.printStackTrace();
			}
			break;
		case 52 : // enable
			reverse = (Operation) op.clone();
			reverse.opcode = 53;
			break;
		case 53 : // disable
			reverse = (Operation) op.clone();
			reverse.opcode = 52;
			break;
		case 74 : // line width
			byte[] payload = new byte[]{widthIndex};
			reverse = new Operation((byte) 74, op.firstKey, op.secondKey, payload, false);
			break;
		case 72 : // fill color
			// Always four bytes including alpha, which applyOperation accepts because alpha is
			// optional there.
			payload = new byte[]{(byte)fillColor.getRed(), (byte)fillColor.getGreen(), (byte)fillColor.getBlue(), (byte)fillColor.getAlpha()};
			reverse = new Operation((byte) 72, op.firstKey, op.secondKey, payload, false);
			break;
		case 59 : // move
			payload = new byte[4];
			// Casting to short keeps only the low 16 bits, so coordinates outside -32768..32767 do
			// not survive the round trip.
			ByteUtils.writeShort((short) bounds.x, payload, 0);
			ByteUtils.writeShort((short) bounds.y, payload, 2);
			reverse = new Operation((byte) 59, op.firstKey, op.secondKey, payload, false);
			break;
		case 60 : // resize
			payload = new byte[8];
			ByteUtils.writeShort((short) bounds.x, payload, 0);
			ByteUtils.writeShort((short) bounds.y, payload, 2);
			ByteUtils.writeShort((short) bounds.width, payload, 4);
			ByteUtils.writeShort((short) bounds.height, payload, 6);
			reverse = new Operation((byte) 60, op.firstKey, op.secondKey, payload, false);
			break;
		case 71 : // permissions
			payload = new byte[] {permissions};
			reverse = new Operation((byte) 71, op.firstKey, op.secondKey, payload, false);
			break;
		default :
			System.err.println("GraphObj <"+this+" - "+board+">: Reversing unknown operation "+op.opcode);
			return null;
		}
		return reverse;
	}

	/** Returns the number of bytes needed to serialize this object */
	public int getSerializedSize()
	{
		return 1+getExtraSize();
	}

	/** Returns the number of bytes needed to serialize the extra information of this object */
	public int getExtraSize()
	{
		return 0;
	}

	/** Serializes this object's properties on an output stream */
	public abstract void writeData(DataOutputStream stream) throws IOException;

	/** Restores this object's properties from an input stream */
	public abstract void readData(DataInputStream stream) throws IOException;

	/** Serializes this object on an output stream.
	 * Alias for stream.write(this.getType()); writeData(stream);
	 */
	public final void writeTo(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		writeData(stream);
	}

	/** Restores this object's properties on an input stream.
	 * Alias for stream.read(); readData(stream);
	 */
	public final void readFrom(DataInputStream stream) throws IOException
	{
		// The type byte written by writeTo is read and discarded; the caller must already have
		// created an object of the right type.
		stream.read();
		readData(stream);
	}

	/** Records the region occupied by this object at this moment, relative to its outer Group parent component.
	 */
	public void recordRegion()
	{
		synchronized(getLock())
		{
			Rectangle r;
			if(isSelected()) r = (Rectangle) getSelectionBounds().clone();
			else r = (Rectangle) getBounds().clone();

			GraphObject o2 = parent;
			
			// Each ancestor's location, minus a Group's scroll offset, is added in turn. Example:
			// an object at (10,10) inside a Group at (100,50) with offset (20,0) is recorded at
			// (90,60).
			while(o2!=null)
			{
				Point p = o2.getBounds().getLocation();
				if(o2 instanceof Group)
				{
					Point p2 = ((Group)o2).getOffset();
					p.translate(-p2.x, -p2.y);
				}
				r.translate(p.x,p.y);
				o2 = o2.parent;
			}

			// A copy is stored, so later changes to bounds do not alter recorded regions.
			dirtyRegions.addElement(r);
		}
	}

	/** Returns the regions saved by recordRegion method calls. The Rectangle objects' coordinates are relative
	 * to this object's outer Group parent component.
	 * Note that a lock MUST be acquired on this Vector to perform some operations on it. Use getLock() to do this.
	 */
	public Vector getRegions()
	{
		synchronized(getLock()) { return dirtyRegions; }
	}

	/** Paints this object, and its selection when selected, on the given graphics.
	 */
	public void paint(Graphics2D gc)
	{
		synchronized(getLock())
		{
			gc.setColor(fillColor);
			drawContent(gc);
			if(isSelected()) 
			{
				gc.setColor(lineColor);
				drawSelection(gc);
			}
		}
	}

	/** Clears the dirty regions of this object and records its current region. */
	public void clearRegions()
	{
		synchronized(getLock())
		{
			// After clearing, the current region is recorded at once, so the vector is never empty
			// after this call.
			dirtyRegions.clear();
			recordRegion();
		}
	}

	public Object clone()
	{
		GraphObject result = null;

		try
		{
			result = (GraphObject) super.clone();

			// The clone must not share the original's lock; a new one is created on first use.
			result.lock = null;

			// setActive(false) clears the anchor, but the anchor is copied on the next lines, so
			// the clone still gets its own copy of it.
			result.setActive(false);

			if(board!=null) result.board = (Key)board.clone();
			if(anchor!=null) result.anchor = new Point(anchor);
			if(bounds!=null) result.bounds = new Rectangle(bounds);
			// The clone starts with an empty region list rather than the original's pending
			// regions.
			if(dirtyRegions!=null) result.dirtyRegions = new Vector();
			result.cacheIndex = 0;
		}
		catch(CloneNotSupportedException e) { System.err.println("Cloning error: "+e); }

		return result;
	}

	public Point getAnchor()
	{
		return anchor;
	}

	/** Implementation of the content drawing. Do not synchronize this method, it's done automatically in paint. */
	public abstract void drawContent(Graphics2D gc);

	/** Implementation of the selection drawing. Do not synchronize this method, it's done automatically in paint. */
	public abstract void drawSelection(Graphics2D gc);

	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor; 
	}

	public void setWidthIndex(byte widthIndex)
	{
		this.widthIndex = widthIndex;
	} 

	public int getLineWidth()
	{
		return widthAt(widthIndex);
	}

	/** Returns the line width of this object multiplied by the given scale */
	public int scaledWidth(double scale)
	{
		return (int) Math.round(widthAt(widthIndex)*scale);
	}

	public static int widthAt(byte b)
	{
		// Masking with 7 maps any byte onto the eight table entries. Example: index 9 gives entry
		// 1, width 1.
		return LINE_WIDTHS[b & 7];
	}

	public static byte indexOfWidth(int width)
	{
		for(int i=0; i< LINE_WIDTHS.length; i++) if(width == LINE_WIDTHS[i]) return (byte) i;
		// Widths not found in the table fall back to index 1, width 1.
		return 1;
	}

	/** Returns true if the given object represents the same object than this object (in the same board of course) */
	public boolean equals(Object o)
	{
		if(o instanceof GraphObject)
		{
			GraphObject go = (GraphObject)o;
			// Identity is the board key alone: two objects with equal keys are equal whatever
			// their other state.
			if(board == go.board || board.equals(go.board)) return true;
			else return false;
		}

		return false;
	}

	public int hashCode()
	{
		return board == null ? 0 : board.hashCode();
	}

	public Cursor getCursor()
	{
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	public boolean containsPoint(int x, int y)
	{
		Rectangle r;
		if(isSelected()) r = getSelectionBounds();
		else r = getBounds();

		return r.contains(x,y);
	}

	public void unionBounds(Rectangle argRect)
	{
		int x = Math.min(bounds.x,argRect.x);
		int y = Math.min(bounds.y,argRect.y);
		// Width and height are measured from the new top-left corner. Example: (0,0,10,10) united
		// with (5,5,10,10) gives (0,0,15,15).
		int w = Math.max(bounds.x+bounds.width-x,argRect.x+argRect.width-x);
		int h = Math.max(bounds.y+bounds.height-y,argRect.y+argRect.height-y);

		applyBounds(x, y, w, h);
	}

	public void setBounds(Rectangle r)
	{
		applyBounds(r.x, r.y, r.width, r.height);
	}

	public void applyBounds(int x, int y, int width, int height)
	{
		bounds.setBounds(x, y, width, height);
		// A parent's bounds only ever grow to include the child, and each parent passes the change
		// on to its own parent up the chain.
		if(parent!=null) parent.unionBounds(bounds);
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public Rectangle getSelectionBounds()
	{
		return getBounds();
	}

	/** translate the position of this GraphObj from (dx,dy) */
	public void translate(int dx, int dy)
	{
		applyBounds(bounds.x+dx,bounds.y+dy,bounds.width,bounds.height);
	}    

	/** Called when this object is hidden; does nothing by default */
	public void onHide(boolean hide) { }

	/** Method called to test whether or not this GraphObj is selected */
	public boolean isSelected()
	{
		synchronized(getLock()) { return selected; }
	}

	/** Method called to select or deselect this GraphObj */
	public void setSelected(boolean selected)
	{
		synchronized(getLock())
		{
			this.selected = selected;
		}
	}

	/** Method called to activate or desactivate this GraphObj */
	public void setActive(boolean active)
	{
		this.active = active;
		// Deactivating drops the anchor, so getAnchor returns null until something sets it again.
		if(!active) anchor = null;
	}

	/** Returns true if this object is selected AND has some pending operations. */
	public boolean hasPending()
	{
		// Reads selected without taking the lock, unlike isSelected.
		return selected && pendingCount>0;
	}

	public boolean isMovable()
	{
		return true;
	}

	public boolean isResizable()
	{
		return true;
	}

	public boolean isCopyable()
	{
		return true;
	}

	public abstract GraphObject copyObject();

	public String toString()
	{
		return "GraphObj";
	}
}
