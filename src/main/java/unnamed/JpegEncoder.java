package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JFrame;

/**
 * Implements a simple wrapper for ImageIO:s default JPEG encoder.
 *
 */
public class JpegEncoder
{

    /**
     * Used to write the image to an OutputStream that accepts
     * a suitable ImageOutputStream object.
     */
    public ImageWriter writer;

    /**
     * Used to specify image-writing operations.
     */
    public ImageWriteParam writeParam;

    public JpegEncoder()
    {
        // A quality of 0.5 balances file size and image quality.
        this(0.5f); // Default compression value
    }

    /**
     * @param quality A float between 0 and 1.
     * 1 specifies minimum compression and maximum quality.
     */
    public JpegEncoder(float quality)
    {

        // Obtain a suitable writer
        Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
        // If no JPEG writer is registered, writer and writeParam stay null. encode then returns
        // null, and saveToFile only prints the error.
        if (iter.hasNext())
        {
            writer = (ImageWriter) iter.next();
            writeParam = writer.getDefaultWriteParam();
            // Explicit mode must be set first; otherwise setCompressionQuality throws
            // IllegalStateException.
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(quality);
        }
    }

    /**
     * Encodes the given image array of pixels.
     * @return The image encoded in JPEG format.
     */
    public byte[] encodePixels(int[] pixels, int w, int h)
    {
        // pixels holds w*h ARGB values, row by row, with a row stride of w. A 2x2 image needs 4
        // entries.
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        i.setRGB(0, 0, w, h, pixels, 0, w);

        return encode(i);
    }

    /**
     * Encodes the given image source.
     * @return The image encoded in JPEG format.
     */
    public byte[] encode(BufferedImage bi)
    {
        try
        {

            IIOImage img = new IIOImage(bi, null, null);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream imgout = new MemoryCacheImageOutputStream(
                    bout);

            // The writer is shared by every call, and each call replaces its output, so one
            // encoder must not be used from several threads at once.
            writer.setOutput(imgout);
            writer.write(null, img, writeParam);
            return bout.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null on any failure; the exception is only printed.
        return null;
    }

    /**
     * Stores the given image source to a file.
     */
    public void saveToFile(BufferedImage bi, File file)
    {
        try
        {
            IIOImage img = new IIOImage(bi, null, null);
            FileImageOutputStream imgout = new FileImageOutputStream(file);
            try
            {
                writer.setOutput(imgout);
                writer.write(null, img, writeParam);
            }
            finally
            {
                imgout.close();
            }
        }
        catch (Exception e)
        {
            // Errors are printed only; the caller cannot tell whether the file was written.
            e.printStackTrace();
        }
    }

    /**
     * Test method
     */
    public static void main(String[] args)
    {
        JpegEncoder enc = new JpegEncoder();

        JFrame f = new JFrame("JPEGEncoder");
        Image img = null;
        try
        {
            img = ImageLoader.getResourceImage("prineto/img/prineto.jbm");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        BufferedImage bi = new BufferedImage(img.getWidth(f), img.getHeight(f),
                BufferedImage.TYPE_INT_RGB);
        // Copies the loaded image into an RGB buffer, which is the form encode and saveToFile
        // take.
        bi.getGraphics().drawImage(img, 0, 0, f);

        enc.saveToFile(bi, new File("C:/temp/logo.jpg"));

        Image img2 = ImageLoader.getImageFromBytes(enc.encode(bi));

        ImagePanel panel = new ImagePanel(img2);
        f.getContentPane().add(panel);
        f.pack();
        f.setVisible(true);
    }

}
