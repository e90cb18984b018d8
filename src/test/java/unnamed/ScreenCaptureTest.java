package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The standalone window sender (ScreenCapture.main): the window picked with the crosshair is sent
 * to the group as JPEG in numbered pieces that put it back together.
 */
public class ScreenCaptureTest {

  @Test
  public void thePickedWindowIsSentToTheGroup() throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    MulticastSocket group = new MulticastSocket(44440);
    group.joinGroup(InetAddress.getByName("229.29.29.29"));
    group.setSoTimeout(10000);
    ScreenCapture capture = new ScreenCapture("229.29.29.29", 44440, 3, 0, 90, RtpConstants.MEDIA_WB_RELIABLE);
    capture.setDelay(100);
    JFrame own = new JFrame("ScreenCap");
    own.getContentPane().add(capture.getComponent());
    own.setBounds(0, 0, 100, 60);
    own.setVisible(true);
    JFrame document = new JFrame("Document");
    JPanel red = new JPanel();
    red.setBackground(Color.red);
    document.getContentPane().add(red);
    document.setBounds(400, 300, 240, 180);
    document.setVisible(true);
    Thread.sleep(500);

    pickWindowAt(capture, 520, 390);

    // each piece: RTP header, then type 184, session, stream, image number, total, piece size, index
    byte[] image = null;
    int got = 0, number = -1;
    while (image == null || got < image.length) {
      DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
      group.receive(p);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 12, p.getLength() - 12));
      assertEquals(184, in.readUnsignedByte());
      in.readInt();
      in.readByte();
      int n = in.readInt();
      int total = in.readInt();
      int block = in.readShort();
      int index = in.readInt();
      if (n != number) {
        number = n;
        image = new byte[total];
        got = 0;
      }
      in.readFully(image, index * block, p.getLength() - 12 - 20);
      got += p.getLength() - 12 - 20;
    }
    capture.stopCapture();
    own.dispose();
    document.dispose();
    group.close();

    BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image, 11, image.length - 11));
    assertEquals(240, picture.getWidth());
    assertEquals(Color.red.getRGB() & 0xf0f0f0, picture.getRGB(120, 90) & 0xf0f0f0);
  }

  @Test
  public void aWindowThatIsClosedStopsTheCaptureAfterOneMessage() throws Exception {
    ScreenCapture capture = new ScreenCapture("229.29.29.29", 44441, 3, 0, 90, RtpConstants.MEDIA_WB_RELIABLE);
    capture.setDelay(100);
    JFrame own = new JFrame("ScreenCap");
    own.getContentPane().add(capture.getComponent());
    own.setBounds(0, 0, 100, 60);
    own.setVisible(true);
    JFrame document = new JFrame("Document");
    document.setBounds(400, 300, 240, 180);
    document.setVisible(true);
    Thread.sleep(500);

    pickWindowAt(capture, 520, 390);
    Thread.sleep(1500);
    document.setVisible(false);

    // the user confirms the message once; it must not come back
    final String ok = DialogButtons.OK_BUTTON_NAMES[0];
    final JDialog message = WhiteboardFixture.dialog(null, ok);
    SwingUtilities.invokeLater(new Runnable() { public void run() { WhiteboardFixture.button(message, ok).doClick(); } });
    WhiteboardFixture.closed(message);
    Thread.sleep(2500);
    capture.stopCapture();
    boolean again = false;
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i] instanceof JDialog && windows[i].isShowing()) {
        again = true;
        final AbstractButton button = WhiteboardFixture.button((JDialog) windows[i], ok);
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
      }
    }
    own.dispose();
    document.dispose();
    assertFalse(again);
  }

  /** Drags the crosshair from the capture's own window onto the screen point x, y. */
  private static void pickWindowAt(ScreenCapture capture, int x, int y) {
    Component crosshair = capture.getComponent();
    Point from = crosshair.getLocationOnScreen();
    x -= from.x;
    y -= from.y;
    long t = System.currentTimeMillis();
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_PRESSED, t, 0, 2, 2, 1, false));
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_DRAGGED, t, 0, x, y, 0, false));
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false));
  }
}
