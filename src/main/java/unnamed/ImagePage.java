package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image on a page (type 11). It keeps the encoded bytes (GIF, JPEG or PNG) as they were
 * received, so they can be sent on and saved unchanged, and draws the decoded image into its
 * bounds. It is moved and resized by its handles as a rectangle is.
 */
public class ImagePage extends RectangleShape
{
	public static final ImagePage INSTANCE = new ImagePage();

	private byte[] data;
	private BufferedImage image;
	private ImageObserver observer;
	private double dimming;

	public int getType()
	{
		return 11;
	}

	/** Returns 0 for GIF87a, 1 for GIF89a, 2 for JPEG, 3 for PNG and -1 for anything else. */
	public static int detectFormat(byte[] data)
	{
		if(startsWith(data, WhiteboardConstants.GIF87A_HEADER)) return 0;
		if(startsWith(data, WhiteboardConstants.GIF89A_HEADER)) return 1;
		if(startsWith(data, WhiteboardConstants.JPEG_SOI_MARKER)) return 2;
		if(startsWith(data, WhiteboardConstants.PNG_SIGNATURE_PREFIX)) return 3;
		return -1;
	}

	public static boolean isSupported(byte[] header)
	{
		return detectFormat(header) != -1;
	}

	private static boolean startsWith(byte[] data, byte[] prefix)
	{
		if(data == null || data.length < prefix.length) return false;
		for(int i = 0; i < prefix.length; i++) if(data[i] != prefix[i]) return false;
		return true;
	}

	/**
	 * Sets the encoded image. With decode set the bytes are decoded at once and the object takes
	 * the image's size; otherwise only the bytes are kept (null drops them).
	 */
	public void setData(byte[] data, boolean decode)
	{
		this.data = data;
		image = null;
		if(decode && data != null)
		{
			decode();
			if(image != null) applyBounds(bounds.x, bounds.y, image.getWidth(), image.getHeight());
		}
	}

	public byte[] getImageData()
	{
		return data;
	}

	private void decode()
	{
		try
		{
			image = ImageIO.read(new ByteArrayInputStream(data));
		}
		catch(IOException e)
		{
			System.err.println("ImagePage: Error decoding image <" + e + ">");
		}
	}

	public void setImageObserver(ImageObserver observer)
	{
		this.observer = observer;
	}

	/** Sets how far the image is faded towards white, from 0.0 (not at all) to 1.0. */
	public void setDimming(double dimming)
	{
		this.dimming = dimming;
	}

	public int getExtraSize()
	{
		return 12 + (data != null ? data.length : 0);
	}

	public void writeData(DataOutputStream stream) throws IOException
	{
		stream.writeShort(bounds.x);
		stream.writeShort(bounds.y);
		stream.writeShort(bounds.width);
		stream.writeShort(bounds.height);
		if(data == null) stream.writeInt(0);
		else
		{
			stream.writeInt(data.length);
			stream.write(data);
		}
	}

	public void readData(DataInputStream stream) throws IOException
	{
		int x = stream.readShort();
		int y = stream.readShort();
		int width = stream.readShort();
		int height = stream.readShort();
		byte[] bytes = new byte[stream.readInt()];
		stream.readFully(bytes);
		data = bytes;
		decode();
		applyBounds(x, y, width, height);
	}

	public void drawContent(Graphics2D g)
	{
		Rectangle r = bounds;
		if(image == null)
		{
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			return;
		}
		g.drawImage(image, r.x, r.y, r.width, r.height, observer);
		if(dimming > 0)
		{
			Composite c = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.min(dimming, 1.0)));
			g.setColor(Color.white);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setComposite(c);
		}
	}

	public boolean containsPoint(int x, int y)
	{
		return getSelectionBounds().contains(x, y);
	}

	public GraphObject copyObject()
	{
		return INSTANCE;
	}

	public String toString()
	{
		return imageType;
	}
}
