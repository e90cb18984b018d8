package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Whiteboard document video: the crosshair dragged onto a window picks it, and its snapshots reach
 * the whiteboard's sink as JPEG, once or, in continuous capture, until stopped.
 */
public class DocVideoBarTest {

  private JFrame whiteboard;
  private JFrame document;
  private final Vector titles = new Vector();
  private final Vector frames = new Vector();
  private final Vector stopped = new Vector();

  private final DataSink sink = new DataSink() {
    public void deliverObject(Object id) {
    }

    public void removeObject(Object id) {
      stopped.addElement(id);
    }

    public void sendNotification(String title, int modifiers) {
      titles.addElement(title);
    }

    public void sendBytes(Object id, byte[] jpeg, int index) {
      frames.addElement(jpeg);
    }
  };

  @Before
  public void showWindows() {
    whiteboard = new JFrame("Whiteboard");
    whiteboard.setBounds(0, 0, 300, 100);
    document = new JFrame("Document");
    JPanel red = new JPanel();
    red.setBackground(Color.red);
    document.getContentPane().add(red);
    document.setBounds(400, 300, 240, 180);
    document.setVisible(true);
  }

  @After
  public void closeWindows() {
    whiteboard.dispose();
    document.dispose();
  }

  /** Drags from the crosshair button to the middle of the document window. */
  private void dragOntoDocument(Component crosshair) throws Exception {
    Thread.sleep(500);
    Point from = crosshair.getLocationOnScreen();
    Point to = document.getLocationOnScreen();
    int x = to.x + document.getWidth() / 2 - from.x, y = to.y + document.getHeight() / 2 - from.y;
    long t = System.currentTimeMillis();
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_PRESSED, t, 0, 2, 2, 1, false));
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_DRAGGED, t, 0, x, y, 0, false));
    crosshair.dispatchEvent(new MouseEvent(crosshair, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false));
  }

  private void await(Vector v, int size) throws InterruptedException {
    for (int i = 0; i < 100 && v.size() < size; i++) {
      Thread.sleep(100);
    }
    assertTrue(v.size() >= size);
  }

  @Test
  public void draggingTheCrosshairOntoAWindowSendsItsSnapshot() throws Exception {
    DocVideoBar bar = new DocVideoBar(sink);
    whiteboard.getContentPane().add(bar.getToolBar());
    whiteboard.setVisible(true);
    dragOntoDocument(bar.getToolBar().getComponent(0));

    await(frames, 1);
    assertEquals("Document", titles.elementAt(0));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) frames.elementAt(0)));
    assertEquals(document.getWidth(), image.getWidth());
    Color middle = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    assertTrue(middle.getRed() > 200 && middle.getGreen() < 60 && middle.getBlue() < 60);
  }

  @Test
  public void continuousCaptureSendsFramesUntilTheShareButtonStopsIt() throws Exception {
    DocVideoBar bar = new DocVideoBar(sink);
    bar.setMode(DocVideoBar.MODE_CONTINUOUS);
    whiteboard.getContentPane().add(bar.getToolBar());
    whiteboard.setVisible(true);
    dragOntoDocument(bar.getToolBar().getComponent(0));

    await(frames, 2);
    ((ImageToggleButton) bar.getToolBar().getComponent(1)).doClick();
    await(stopped, 1);
    int sent = frames.size();
    Thread.sleep(1500);
    assertEquals(sent, frames.size());
  }
}
