package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Images on a page: the formats the whiteboard takes, and an image object sent as a create
 * operation arriving with its bytes and size intact.
 */
public class ImagePageTest {

  private static byte[] encode(String format) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), format, out);
    return out.toByteArray();
  }

  @Test
  public void detectsTheFormatsItTakes() throws Exception {
    assertEquals(1, ImagePage.detectFormat(encode("gif")));
    assertEquals(2, ImagePage.detectFormat(encode("jpeg")));
    assertEquals(3, ImagePage.detectFormat(encode("png")));
    assertEquals(0, ImagePage.detectFormat("GIF87a...".getBytes("ISO-8859-1")));
    assertFalse(ImagePage.isSupported("BM....".getBytes("ISO-8859-1")));
    assertFalse(ImagePage.isSupported(new byte[] { (byte) 0xff }));
  }

  @Test
  public void arrivesWholeThroughACreateOperation() throws Exception {
    byte[] png = encode("png");
    ImagePage template = (ImagePage) ObjectFactory.createObject(11);
    template.translate(40 - template.getBounds().x, 50 - template.getBounds().y);
    template.setData(png, true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    template.writeTo(new DataOutputStream(bytes));
    template.setData(null, false);

    ShapeTree tree = new ShapeTree();
    OpHandler handler = new OpHandler(tree, false);
    Key page = new Key(7, 1);
    handler.applyOperation(new Operation((byte) 50, page, null, new byte[] { 15, 0 }, false), false);
    Key layer = new Key(7, 2);
    handler.applyOperation(new Operation((byte) 50, layer, page, new byte[] { 14, 0 }, false), false);
    GraphObject image = handler.applyOperation(new Operation((byte) 50, new Key(7, 3), layer, bytes.toByteArray(), false), false);
    assertTrue(image instanceof ImagePage);
    assertArrayEquals(png, ((ImagePage) image).getImageData());
    assertEquals(new java.awt.Rectangle(40, 50, 30, 20), image.getBounds());
  }
}
