package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Inflater;

import javax.swing.KeyStroke;

/**
 * The view of a shared desktop on a page (type 18), in the sharer's client and in every other
 * one. It draws the RFB server messages that the sharer's VncUpdateListener sends to it as
 * operations: 76 (or 85, deflated) a framebuffer update, 78 a colour map, 83 a bell or the
 * desktop's cut text, 82 the origin of the shared area on the desktop, 60 its size. 80 gives
 * control of the desktop to the participant in the payload and 79 takes it back. While its user
 * holds control, key and mouse events become RFB client messages (op 77) and copy, cut and paste
 * become edit requests (op 84: an EDIT_ byte, then the text of a paste).
 */
public class VncImage extends GraphObject implements RfbConstants
{
	public static final VncImage INSTANCE = new VncImage();

	private static final byte EDIT_COPY = 0;
	private static final byte EDIT_CUT = 1;
	private static final byte EDIT_PASTE = 2;

	private static KeyStroke copyKey;
	private static KeyStroke cutKey;
	private static KeyStroke pasteKey;
	private static Component editComponent;

	/** True while the local participant holds control of the shared desktop. */
	public boolean serverActionsEnabled = false;

	private VncSession session;
	private Point origin = new Point();
	private BufferedImage image;
	private int[] palette = new int[256];
	private ImageObserver observer;
	private int modifiers;
	private int background;
	private int foreground;

	public int getType()
	{
		return 18;
	}

	public static void setCopyEvent(KeyStroke key, Component component)
	{
		copyKey = key;
		editComponent = component;
	}

	public static void setCutEvent(KeyStroke key, Component component)
	{
		cutKey = key;
		editComponent = component;
	}

	public static void setPasteEvent(KeyStroke key, Component component)
	{
		pasteKey = key;
		editComponent = component;
	}

	public void setImageObserver(ImageObserver observer)
	{
		this.observer = observer;
	}

	/** Takes the pixel format and the size of the shared area from the server's session. */
	public void setPixelFormat(VncSession format)
	{
		if(session == null) session = new VncSession();
		session.bitsPerPixel = format.bitsPerPixel;
		session.depth = format.depth;
		session.bigEndian = format.bigEndian;
		session.trueColour = format.trueColour;
		session.redMax = format.redMax;
		session.greenMax = format.greenMax;
		session.blueMax = format.blueMax;
		session.redShift = format.redShift;
		session.greenShift = format.greenShift;
		session.blueShift = format.blueShift;
		resize(format.width, format.height);
	}

	/** Sets where the shared area lies on the desktop. */
	public void setOrigin(int x, int y)
	{
		origin.setLocation(x, y);
	}

	public Point getOrigin()
	{
		return new Point(origin);
	}

	/** Gives the image a new size, keeping what fits of the old one. */
	private void resize(int width, int height)
	{
		synchronized(getLock())
		{
			session.width = width;
			session.height = height;
			BufferedImage old = image;
			image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
			if(old != null)
			{
				Graphics2D g = image.createGraphics();
				g.drawImage(old, 0, 0, null);
				g.dispose();
			}
		}
		applyBounds(bounds.x, bounds.y, width, height);
	}

	public boolean applyOperation(Operation op)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(op.payload == null ? new byte[0] : op.payload));
			switch(op.opcode)
			{
			case 76 :
			case 78 :
			case 83 :
				applyServerMessage(in);
				return true;
			case 85 :
				applyServerMessage(new DataInputStream(new ByteArrayInputStream(inflate(op.payload))));
				return true;
			case 82 :
				setOrigin(in.readShort(), in.readShort());
				return true;
			case 60 :
				// the shared area's corners on the desktop
				int x1 = in.readShort();
				int y1 = in.readShort();
				int x2 = in.readShort();
				int y2 = in.readShort();
				resize(x2 - x1, y2 - y1);
				return true;
			case 79 :
			case 80 :
				int participant = in.readInt();
				if(op.opcode == 80)
					serverActionsEnabled = (participant == AppSettings.localCnameHash);
				else if(participant == AppSettings.localCnameHash)
					serverActionsEnabled = false;
				return true;
			}
		}
		catch(IOException e)
		{
			System.err.println("VncImage: Error reading operation " + op.opcode + " <" + e + ">");
			return false;
		}
		return super.applyOperation(op);
	}

	private static byte[] inflate(byte[] data) throws IOException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buffer = new byte[65536];
		try
		{
			while(!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				if(n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Truncated update");
				out.write(buffer, 0, n);
			}
		}
		catch(java.util.zip.DataFormatException e)
		{
			throw new IOException(e.toString());
		}
		return out.toByteArray();
	}

	private void applyServerMessage(DataInputStream in) throws IOException
	{
		if(session == null) return;
		Header2 message = new RfbMessageCodec(session).readServerMessage(in);
		if(message instanceof FramebufferUpdate)
		{
			synchronized(getLock())
			{
				Graphics2D g = image.createGraphics();
				g.translate(-origin.x, -origin.y);
				EncodedRectangle[] rectangles = ((FramebufferUpdate) message).rectangles;
				for(int i = 0; i < rectangles.length; i++)
					drawRectangle(g, rectangles[i]);
				g.dispose();
			}
			if(observer != null)
				observer.imageUpdate(image, ImageObserver.FRAMEBITS, 0, 0, image.getWidth(), image.getHeight());
		}
		else if(message instanceof ColourMapMessage)
		{
			ColourMapMessage map = (ColourMapMessage) message;
			for(int i = 0; i < map.reds.length && map.firstColour + i < palette.length; i++)
				palette[map.firstColour + i] = ((map.reds[i] >> 8) << 16) | ((map.greens[i] >> 8) << 8) | (map.blues[i] >> 8);
		}
		else if(message instanceof BellMessage)
		{
			Toolkit.getDefaultToolkit().beep();
		}
		else if(message instanceof CutTextMessage && serverActionsEnabled)
		{
			String text = new String(((CutTextMessage) message).text, "ISO-8859-1");
			try
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
			}
			catch(IllegalStateException e)
			{
				System.err.println("VncImage: Clipboard busy <" + e + ">");
			}
		}
	}

	private void drawRectangle(Graphics2D g, EncodedRectangle rectangle)
	{
		switch(rectangle.encodingType)
		{
		case RAW_ENCODING :
			drawPixels(g, rectangle.x, rectangle.y, rectangle.width, rectangle.height, ((RawRectangle) rectangle).data);
			break;
		case COPY_RECT_ENCODING :
			CopyRectangle cr = (CopyRectangle) rectangle;
			g.copyArea(cr.srcX, cr.srcY, cr.width, cr.height, cr.x - cr.srcX, cr.y - cr.srcY);
			break;
		case RRE_ENCODING :
			RreRectangle rr = (RreRectangle) rectangle;
			fill(g, rr.x, rr.y, rr.width, rr.height, toRgb(fromWire(rr.value)));
			for(int i = 0; i < rr.children.length; i++)
			{
				RreRectangle c = rr.children[i];
				fill(g, rr.x + c.x, rr.y + c.y, c.width, c.height, toRgb(fromWire(c.value)));
			}
			break;
		case CORRE_ENCODING :
			NestedRectangle nr = (NestedRectangle) rectangle;
			fill(g, nr.x, nr.y, nr.width, nr.height, toRgb(fromWire(nr.value)));
			for(int i = 0; i < nr.children.length; i++)
			{
				NestedRectangle c = nr.children[i];
				fill(g, nr.x + (c.x & 0xff), nr.y + (c.y & 0xff), c.width & 0xff, c.height & 0xff, toRgb(fromWire(c.value)));
			}
			break;
		case HEXTILE_ENCODING :
			TileRectangle tr = (TileRectangle) rectangle;
			for(int i = 0; i < tr.subTiles.length; i++)
			{
				TileRectangle tile = tr.subTiles[i];
				int x = tr.x + tile.x;
				int y = tr.y + tile.y;
				if(tile.isRawTile())
				{
					drawPixels(g, x, y, tile.width, tile.height, tile.data);
					continue;
				}
				// a tile without its own background or foreground keeps the previous tile's
				if(tile.hasFlag(HEXTILE_BACKGROUND)) background = toRgb(fromWire(tile.background));
				if(tile.hasFlag(HEXTILE_FOREGROUND)) foreground = toRgb(fromWire(tile.foreground));
				fill(g, x, y, tile.width, tile.height, background);
				if(tile.hasFlag(HEXTILE_SUBRECTS))
					for(int j = 0; j < tile.subTiles.length; j++)
					{
						TileRectangle s = tile.subTiles[j];
						int rgb = tile.hasFlag(HEXTILE_COLOURED) ? toRgb(fromWire(s.foreground)) : foreground;
						fill(g, x + s.x, y + s.y, s.width, s.height, rgb);
					}
			}
			break;
		}
	}

	private void fill(Graphics2D g, int x, int y, int width, int height, int rgb)
	{
		g.setColor(new Color(rgb));
		g.fillRect(x, y, width, height);
	}

	private void drawPixels(Graphics2D g, int x, int y, int width, int height, byte[] data)
	{
		if(width <= 0 || height <= 0) return;
		int bytes = session.bitsPerPixel / 8;
		int[] rgb = new int[width * height];
		for(int i = 0; i < rgb.length; i++)
		{
			int p = 0;
			for(int k = 0; k < bytes; k++)
			{
				int b = data[i * bytes + k] & 0xff;
				if(session.bigEndian) p = (p << 8) | b;
				else p |= b << (8 * k);
			}
			rgb[i] = toRgb(p);
		}
		BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		pixels.setRGB(0, 0, width, height, rgb, 0, width);
		g.drawImage(pixels, x, y, null);
	}

	/** The codec reads a pixel value as big-endian; this puts it in the session's byte order. */
	private int fromWire(int value)
	{
		switch(session.bitsPerPixel)
		{
		case 16 :
			return session.bigEndian ? value & 0xffff : ((value & 0xff) << 8) | ((value >> 8) & 0xff);
		case 32 :
			return session.bigEndian ? value : Integer.reverseBytes(value);
		}
		return value & 0xff;
	}

	private int toRgb(int pixel)
	{
		if(!session.trueColour) return palette[pixel & 0xff];
		return (scale(pixel >> session.redShift, session.redMax) << 16)
			| (scale(pixel >> session.greenShift, session.greenMax) << 8)
			| scale(pixel >> session.blueShift, session.blueMax);
	}

	private static int scale(int value, int max)
	{
		return max == 0 ? 0 : (value & max) * 255 / max;
	}

	/** Turns the local user's key and mouse events into RFB client messages, while in control. */
	public Operation[] translateKeyEvent(InputEvent e)
	{
		if(!serverActionsEnabled) return null;
		Vector events = new Vector();
		switch(e.getID())
		{
		case KeyEvent.KEY_PRESSED :
			KeyStroke stroke = KeyStroke.getKeyStrokeForEvent((KeyEvent) e);
			if(stroke.equals(copyKey)) return createEndEditMessages();
			if(stroke.equals(cutKey)) return createBeginEditMessages();
			if(stroke.equals(pasteKey)) return createPasteMessages(getClipboardText());
			// fall through
		case KeyEvent.KEY_RELEASED :
			modifiers = KeyEventUtil.collectModifierChanges(e, modifiers, events);
			int code = ((KeyEvent) e).getKeyCode();
			if(code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT
				&& code != KeyEvent.VK_META && code != KeyEvent.VK_ALT_GRAPH)
				KeyEventUtil.addKeyEvent((KeyEvent) e, code, e.getID() == KeyEvent.KEY_PRESSED, events);
			break;
		case MouseEvent.MOUSE_PRESSED :
		case MouseEvent.MOUSE_RELEASED :
		case MouseEvent.MOUSE_DRAGGED :
		case MouseEvent.MOUSE_MOVED :
			modifiers = KeyEventUtil.collectModifierChanges(e, modifiers, events);
			KeyEventUtil.addMouseEvent((MouseEvent) e, new Point(bounds.x - origin.x, bounds.y - origin.y), events);
			break;
		default :
			return null;
		}
		Operation[] ops = new Operation[events.size()];
		RfbMessageCodec codec = new RfbMessageCodec();
		try
		{
			for(int i = 0; i < ops.length; i++)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				codec.writeMessage((Header2) events.elementAt(i), new DataOutputStream(bytes));
				ops[i] = new Operation((byte) 77, board, parent.board, bytes.toByteArray(), true);
			}
		}
		catch(IOException ioe)
		{
			System.err.println("VncImage: Error writing input message <" + ioe + ">");
			return null;
		}
		return ops;
	}

	private static String getClipboardText()
	{
		try
		{
			Toolkit toolkit = editComponent != null ? editComponent.getToolkit() : Toolkit.getDefaultToolkit();
			return (String) toolkit.getSystemClipboard().getData(DataFlavor.stringFlavor);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** Pastes the text into the shared desktop. */
	public Operation[] createPasteMessages(String text)
	{
		if(text == null) return null;
		byte[] chars;
		try
		{
			chars = text.getBytes("ISO-8859-1");
		}
		catch(java.io.UnsupportedEncodingException e)
		{
			chars = text.getBytes();
		}
		byte[] payload = new byte[chars.length + 1];
		payload[0] = EDIT_PASTE;
		System.arraycopy(chars, 0, payload, 1, chars.length);
		return new Operation[] {new Operation((byte) 84, board, parent.board, payload, true)};
	}

	/** Cuts the selection on the shared desktop. */
	public Operation[] createBeginEditMessages()
	{
		return new Operation[] {new Operation((byte) 84, board, parent.board, new byte[] {EDIT_CUT}, true)};
	}

	/** Copies the selection on the shared desktop. */
	public Operation[] createEndEditMessages()
	{
		return new Operation[] {new Operation((byte) 84, board, parent.board, new byte[] {EDIT_COPY}, true)};
	}

	/**
	 * Turns an edit request into the messages for the VNC server: the key strokes Ctrl+C, Ctrl+X
	 * or Ctrl+V, a paste preceded by the text as the client's cut text. Null for anything else.
	 */
	public static Header2[] createEditOps(byte[] payload)
	{
		if(payload == null || payload.length == 0) return null;
		Vector events = new Vector();
		int keySym;
		switch(payload[0])
		{
		case EDIT_COPY :
			keySym = 'c';
			break;
		case EDIT_CUT :
			keySym = 'x';
			break;
		case EDIT_PASTE :
			DataBlock text = new DataBlock();
			text.count = payload.length - 1;
			text.data = new byte[text.count];
			System.arraycopy(payload, 1, text.data, 0, text.count);
			events.addElement(text);
			keySym = 'v';
			break;
		default :
			return null;
		}
		KeyEventUtil.emitModifierChanges(InputEvent.CTRL_DOWN_MASK, 0, events);
		for(int i = 0; i < 2; i++)
		{
			KeyRecord key = new KeyRecord();
			key.pressed = (i == 0);
			key.keySym = keySym;
			events.addElement(key);
		}
		KeyEventUtil.emitModifierChanges(0, InputEvent.CTRL_DOWN_MASK, events);
		Header2[] messages = new Header2[events.size()];
		events.copyInto(messages);
		return messages;
	}

	public int getExtraSize()
	{
		return 25;
	}

	public void writeData(DataOutputStream stream) throws IOException
	{
		stream.writeShort(bounds.x);
		stream.writeShort(bounds.y);
		stream.writeShort(bounds.width);
		stream.writeShort(bounds.height);
		stream.writeShort(origin.x);
		stream.writeShort(origin.y);
		stream.writeByte(session.bitsPerPixel);
		stream.writeByte(session.depth);
		stream.writeBoolean(session.bigEndian);
		stream.writeBoolean(session.trueColour);
		stream.writeShort(session.redMax);
		stream.writeShort(session.greenMax);
		stream.writeShort(session.blueMax);
		stream.writeByte(session.redShift);
		stream.writeByte(session.greenShift);
		stream.writeByte(session.blueShift);
	}

	public void readData(DataInputStream stream) throws IOException
	{
		int x = stream.readShort();
		int y = stream.readShort();
		int width = stream.readShort();
		int height = stream.readShort();
		setOrigin(stream.readShort(), stream.readShort());
		VncSession format = new VncSession();
		format.bitsPerPixel = stream.readUnsignedByte();
		format.depth = stream.readUnsignedByte();
		format.bigEndian = stream.readBoolean();
		format.trueColour = stream.readBoolean();
		format.redMax = stream.readUnsignedShort();
		format.greenMax = stream.readUnsignedShort();
		format.blueMax = stream.readUnsignedShort();
		format.redShift = stream.readUnsignedByte();
		format.greenShift = stream.readUnsignedByte();
		format.blueShift = stream.readUnsignedByte();
		format.width = width;
		format.height = height;
		bounds.setLocation(x, y);
		session = null;
		image = null;
		setPixelFormat(format);
	}

	public Object clone()
	{
		VncImage result = (VncImage) super.clone();
		result.origin = new Point(origin);
		result.palette = palette.clone();
		result.session = null;
		result.image = null;
		if(session != null) result.setPixelFormat(session);
		return result;
	}

	public void drawContent(Graphics2D gc)
	{
		if(image == null)
		{
			gc.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			return;
		}
		gc.drawImage(image, bounds.x, bounds.y, observer);
	}

	public void drawSelection(Graphics2D gc)
	{
		gc.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
	}

	public boolean isResizable()
	{
		return false;
	}

	public GraphObject copyObject()
	{
		return INSTANCE;
	}

	public String toString()
	{
		return vncImageType;
	}
}
