package unnamed;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.Deflater;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The RFB messages on their way from the VNC server through the sharer (VNCServer reads them,
 * VncUpdateListener writes them into operations) to the VncImage of every client, and the
 * viewer's input and edit requests on their way back.
 */
public class VncProtocolTest {

  private static final int RED = 0xF800, GREEN = 0x07E0, BLUE = 0x001F, WHITE = 0xFFFF;

  private VncImage image;

  /** A 32x16 view of the desktop area at (100,50), 16 bits per pixel, little-endian. */
  private VncImage newImage() throws Exception {
    VncSession format = new VncSession();
    format.bitsPerPixel = 16;
    format.depth = 16;
    format.trueColour = true;
    format.redMax = 31;
    format.greenMax = 63;
    format.blueMax = 31;
    format.redShift = 11;
    format.greenShift = 5;
    format.width = 32;
    format.height = 16;
    VncImage prototype = (VncImage) ObjectFactory.createObject(18);
    prototype.setPixelFormat(format);
    prototype.setOrigin(100, 50);
    ByteArrayOutputStream created = new ByteArrayOutputStream();
    prototype.writeTo(new DataOutputStream(created));
    VncImage img = (VncImage) prototype.clone();
    img.attach(new Key(1, 2), null);
    img.readFrom(new DataInputStream(new ByteArrayInputStream(created.toByteArray())));
    return img;
  }

  private static void pixel(DataOutputStream out, int p) throws Exception {
    out.writeByte(p & 0xff);
    out.writeByte(p >> 8);
  }

  private static void rect(DataOutputStream out, int x, int y, int w, int h, int encoding) throws Exception {
    out.writeShort(x);
    out.writeShort(y);
    out.writeShort(w);
    out.writeShort(h);
    out.writeInt(encoding);
  }

  /** A framebuffer update as the server sends it: raw, RRE, hextile and CopyRect rectangles. */
  private static byte[] serverUpdate() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(4);
    rect(out, 100, 50, 2, 1, 0);
    pixel(out, RED);
    pixel(out, GREEN);
    rect(out, 110, 50, 4, 4, 2);
    out.writeInt(1);
    pixel(out, BLUE);
    pixel(out, WHITE);
    out.writeShort(1);
    out.writeShort(1);
    out.writeShort(2);
    out.writeShort(2);
    // two 16x12 tiles; the second has no background of its own and keeps the first one's
    rect(out, 100, 54, 32, 12, 5);
    out.writeByte(2 | 4 | 8);
    pixel(out, RED);
    pixel(out, GREEN);
    out.writeByte(1);
    out.writeByte(0x00);
    out.writeByte(0x33);
    out.writeByte(8);
    out.writeByte(1);
    out.writeByte(0x22);
    out.writeByte(0x00);
    rect(out, 131, 50, 1, 1, 1);
    out.writeShort(100);
    out.writeShort(50);
    return bytes.toByteArray();
  }

  /** The sharer's side: VNCServer reads the message, VncUpdateListener writes it again. */
  private static byte[] relay(byte[] fromServer, VncSession session) throws Exception {
    Header2 message = new RfbMessageCodec(session).readServerMessage(new DataInputStream(new ByteArrayInputStream(fromServer)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new RfbMessageCodec(session).writeMessage(message, new DataOutputStream(out));
    return out.toByteArray();
  }

  private int rgb(int x, int y) throws Exception {
    java.lang.reflect.Field f = VncImage.class.getDeclaredField("image");
    f.setAccessible(true);
    return ((BufferedImage) f.get(image)).getRGB(x, y) & 0xffffff;
  }

  @Test
  public void drawsEachEncodingInThePixelFormatOfTheServer() throws Exception {
    image = newImage();
    VncSession session = new VncSession();
    session.bitsPerPixel = 16;
    byte[] payload = relay(serverUpdate(), session);
    assertTrue(image.applyOperation(new Operation((byte) 76, image.board, null, payload, false)));
    assertEquals(0xff0000, rgb(0, 0));
    assertEquals(0x00ff00, rgb(1, 0));
    assertEquals(0x0000ff, rgb(10, 0));
    assertEquals(0xffffff, rgb(11, 1));
    assertEquals(0x00ff00, rgb(3, 7));
    assertEquals(0xff0000, rgb(4, 8));
    assertEquals(0xff0000, rgb(17, 5));
    assertEquals(0x00ff00, rgb(18, 6));
    assertEquals(0xff0000, rgb(31, 0));

    // the same update deflated (op 85), after the area moved one pixel to the right (op 82)
    image = newImage();
    image.applyOperation(new Operation((byte) 82, image.board, null, new byte[] {0, 101, 0, 50}, false));
    Deflater deflater = new Deflater();
    deflater.setInput(payload);
    deflater.finish();
    byte[] packed = new byte[payload.length + 64];
    packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
    image.applyOperation(new Operation((byte) 85, image.board, null, packed, false));
    assertEquals(0x00ff00, rgb(0, 0));
    assertEquals(0x00ff00, rgb(2, 7));
  }

  @Test
  public void eachConnectionReadsWithItsOwnPixelSize() throws Exception {
    VncSession session = new VncSession();
    session.bitsPerPixel = 16;
    byte[] expected = relay(serverUpdate(), session);
    RfbMessageCodec codec = new RfbMessageCodec(session);
    // a second connection, to a server of 32 bits per pixel
    VncSession other = new VncSession();
    other.bitsPerPixel = 32;
    new RfbMessageCodec(other);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    codec.writeMessage(codec.readServerMessage(new DataInputStream(new ByteArrayInputStream(serverUpdate()))), new DataOutputStream(out));
    assertArrayEquals(expected, out.toByteArray());
  }

  @Test
  public void readsTheDesktopNameWhenTheServerSendsItInPieces() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("RFB 003.003\n");
    out.writeInt(1);
    out.writeShort(32);
    out.writeShort(16);
    out.write(new byte[] {16, 16, 0, 1});
    out.writeShort(31);
    out.writeShort(63);
    out.writeShort(31);
    out.write(new byte[] {11, 5, 0, 0, 0, 0});
    out.writeInt(4);
    out.writeBytes("desk");
    // the network hands over one byte at a time
    ByteArrayInputStream pieces = new ByteArrayInputStream(bytes.toByteArray()) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }
    };
    VncSession session = new RfbHandshake(new DataInputStream(pieces), new ByteArrayOutputStream()).handshake(null, null);
    assertEquals(32, session.width);
    assertEquals("desk", session.desktopName);
  }

  @Test
  public void onlyTheParticipantGivenControlSendsInput() throws Exception {
    image = newImage();
    image.attach(new Key(1, 2), newImage());
    byte[] me = new byte[4], other = new byte[4];
    ByteUtils.writeInt(AppSettings.localCnameHash, me, 0);
    ByteUtils.writeInt(AppSettings.localCnameHash + 1, other, 0);
    JPanel source = new JPanel();
    MouseEvent move = new MouseEvent(source, MouseEvent.MOUSE_MOVED, 0, 0, 5, 6, 0, false);
    assertNull(image.translateKeyEvent(move));

    image.applyOperation(new Operation((byte) 80, image.board, null, me, true));
    assertTrue(image.serverActionsEnabled);
    Operation[] ops = image.translateKeyEvent(move);
    assertEquals(77, ops[0].opcode);
    MouseRecord pointer = (MouseRecord) new RfbMessageCodec().readClientMessage(new DataInputStream(new ByteArrayInputStream(ops[0].payload)));
    assertEquals(105, pointer.dx);
    assertEquals(56, pointer.dy);
    ops = image.translateKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
    KeyRecord key = (KeyRecord) new RfbMessageCodec().readClientMessage(new DataInputStream(new ByteArrayInputStream(ops[0].payload)));
    assertTrue(key.pressed);
    assertEquals('a', key.keySym);

    // a paste travels as an edit request (op 84) and reaches the server as cut text and Ctrl+V
    ops = image.createPasteMessages("hi");
    assertEquals(84, ops[0].opcode);
    Header2[] messages = VncImage.createEditOps(ops[0].payload);
    assertEquals("hi", new String(((DataBlock) messages[0]).data));
    assertEquals(0xffe3, ((KeyRecord) messages[1]).keySym);
    assertEquals('v', ((KeyRecord) messages[2]).keySym);
    assertFalse(((KeyRecord) messages[4]).pressed);
    assertEquals('c', ((KeyRecord) VncImage.createEditOps(image.createEndEditMessages()[0].payload)[1]).keySym);
    assertEquals('x', ((KeyRecord) VncImage.createEditOps(image.createBeginEditMessages()[0].payload)[1]).keySym);

    image.applyOperation(new Operation((byte) 79, image.board, null, other, true));
    assertTrue(image.serverActionsEnabled);
    image.applyOperation(new Operation((byte) 80, image.board, null, other, true));
    assertFalse(image.serverActionsEnabled);
    image.applyOperation(new Operation((byte) 80, image.board, null, me, true));
    image.applyOperation(new Operation((byte) 79, image.board, null, me, true));
    assertFalse(image.serverActionsEnabled);
  }

  @Test
  public void passwordFileIsTheOneVncServersRead() throws Exception {
    File file = File.createTempFile("mVNC", ".db");
    file.deleteOnExit();
    PasswordFile.writePassword("password".getBytes(), file.getPath());
    byte[] stored = new byte[8];
    FileInputStream in = new FileInputStream(file);
    in.read(stored);
    in.close();
    // what vncpasswd stores for "password"
    assertArrayEquals(new byte[] {(byte) 0xdb, (byte) 0xd8, 0x3c, (byte) 0xfd, 0x72, 0x7a, 0x14, 0x58}, stored);
    assertEquals("password", new String(PasswordFile.readPassword(file.getPath()), 0, 8));
  }
}
