/*
 * Decodes JPEG data from a byte array or a file into packed ARGB int pixels, using one JPEG
 * ImageReader found when the object is built. Both decode methods reuse that reader and set its
 * input again for each call.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class JpegDecoder implements ImageObserver {

    public ImageReader			reader;
    public ImageReadParam		readParam;

    public JpegDecoder() {
		// Only the first reader registered for the format is used. When none is found, reader and
		// readParam stay null, and each decode call then fails inside its own catch block.
		Iterator iter = ImageIO.getImageReadersByFormatName("JPG");
		if (iter.hasNext()) {
			reader = (ImageReader)iter.next();
			readParam = reader.getDefaultReadParam();
		}
    }

    public boolean imageUpdate(Image img, int infoflags,
			  int x, int y, int width, int height) {
    	return true;
    }

    public void decodeBytes(byte[] jpegBytes, int[] pixels) {
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(jpegBytes);
			MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(bIn);
			reader.setInput(iis);
			BufferedImage bufferedImage = reader.read(0);
			// The caller's array is filled row by row with a stride equal to the image width, so
			// it needs at least width times height ints. Errors are only printed.
			bufferedImage.getRGB(0, 0, bufferedImage.getWidth(this), bufferedImage.getHeight(this), pixels, 0, bufferedImage.getWidth(this));
		} catch ( Exception e ) {
			e.printStackTrace();
		}
    }

    public int[] decodeFile(File filename) {
		int[] pix = null;

		FileImageInputStream iis = null;
		try {
			iis = new FileImageInputStream(filename);
			reader.setInput(iis);
			BufferedImage bufferedImage = reader.read(0);
			// A null array makes getRGB allocate one of width times height. On any failure pix
			// stays null, so null is returned.
			pix = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(this), bufferedImage.getHeight(this), null, 0, bufferedImage.getWidth(this));
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try { if ( iis != null ) iis.close(); } catch ( Exception e ) { }
		}
		return pix;
    }

    public static void main( String[] args ) {
    }
}
