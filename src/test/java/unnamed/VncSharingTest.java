package unnamed;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Desktop sharing on this display with Debian's x11vnc, from the whiteboard's share button: a
 * small "desktop" window lies in the shared area and the page's VncImage must show it and pass
 * input and the clipboard to it. The tests run in name order, one sharing session after another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VncSharingTest {

  private static final int AREA_X = 660, AREA_Y = 470;
  private static final int PEER = 4242;

  private static WhiteboardFixture wb;
  private static JFrame desk;
  private static JPanel deskPanel;
  private static JTextField deskField;
  private static SharingPanel sharing;

  @BeforeClass
  public static void open() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        desk = new JFrame();
        desk.setUndecorated(true);
        deskPanel = new JPanel(new BorderLayout());
        deskPanel.setBackground(Color.red);
        deskField = new JTextField();
        deskPanel.add(deskField, BorderLayout.NORTH);
        desk.setContentPane(deskPanel);
        desk.setBounds(AREA_X + 20, AREA_Y + 20, 200, 80);
        desk.setVisible(true);
      }
    });
    wb = new WhiteboardFixture();
    sharing = VncManager.getInstance().getController();
    // the area the window selector was left at last time
    VncManager.getInstance().getVncServer().getPrefs().saveWindowBounds(AREA_X, AREA_Y, 300, 200, false);
  }

  @AfterClass
  public static void close() throws Exception {
    sharing.dismiss();
    wb.dispose();
  }

  /** The share button, a page name, then the start button of the control frame. */
  private static void share(String pageName) throws Exception {
    wb.click(sharing.getComponent(0));
    wb.answer(pageName, "OK");
    // With no window manager, the control frame can map before X and AWT agree on its place and
    // size; placing it again once it shows makes them agree before the pointer goes there.
    WhiteboardFixture.until("the control frame", new WhiteboardFixture.Check() {
      public boolean holds() {
        return sharing.getSelectorFrame().isShowing();
      }
    });
    onEdt(new Runnable() { public void run() {
      sharing.getSelectorFrame().pack();
      sharing.getSelectorFrame().repositionWindow();
    } });
    wb.click(WhiteboardFixture.find(sharing.getSelectorFrame().getContentPane(), ImageToggleButton.class));
  }

  /** Runs on the event thread and gives the desktop a moment (a blinking caret keeps the event queue busy). */
  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
    Thread.sleep(300);
  }

  private static ImageToggleButton controlButton() {
    for (int i = 0; i < wb.toolbar.toolbarButtons.length; i++) {
      if ("ModeChanged18".equals(wb.toolbar.toolbarButtons[i].getActionCommand())) return wb.toolbar.toolbarButtons[i];
    }
    return null;
  }

  /** The toolbar's VNC control mode, without taking the pointer. */
  private static void controlMode() throws Exception {
    onEdt(new Runnable() { public void run() { controlButton().doClick(); } });
  }

  private static VncImage image() {
    GraphObject[] f = wb.figures();
    for (int i = 0; i < f.length; i++) if (f[i] instanceof VncImage) return (VncImage) f[i];
    return null;
  }

  private static int rgb(int x, int y) throws Exception {
    java.lang.reflect.Field f = VncImage.class.getDeclaredField("image");
    f.setAccessible(true);
    return ((BufferedImage) f.get(image())).getRGB(x, y);
  }

  private static boolean shows(int x, int y, Color c) throws Exception {
    for (int t = 0; t < 100; t++) {
      Color seen = new Color(image() == null ? 0 : rgb(x, y));
      if (Math.abs(seen.getRed() - c.getRed()) + Math.abs(seen.getGreen() - c.getGreen()) + Math.abs(seen.getBlue() - c.getBlue()) < 120) return true;
      Thread.sleep(100);
    }
    return false;
  }

  private static void choose(final int index) throws Exception {
    final JComboBox combo = (JComboBox) WhiteboardFixture.find(sharing.getSelectorFrame().getContentPane(), JComboBox.class);
    onEdt(new Runnable() { public void run() { combo.setSelectedIndex(index); } });
  }

  private static void send(final Component c, final java.awt.AWTEvent e) throws Exception {
    onEdt(new Runnable() { public void run() { c.dispatchEvent(e); } });
  }

  private static String clipboard() throws Exception {
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  @Test
  public void a_sharesTheAreaOnAPageAndFollowsChanges() throws Exception {
    share(null);
    for (int t = 0; t < 100 && image() == null; t++) Thread.sleep(100);
    assertEquals(new Point(AREA_X, AREA_Y), image().getOrigin());
    assertEquals(300, image().getBounds().width);
    assertTrue(shows(120, 70, Color.red));
    onEdt(new Runnable() { public void run() { deskPanel.setBackground(Color.blue); } });
    assertTrue(shows(120, 70, Color.blue));
  }

  @Test
  public void b_participantGivenControlMovesThePointerAndTypes() throws Exception {
    ParticipantNames.getInstance().putMapping(AppSettings.localCnameHash, PEER);
    ParticipantTable member = new ParticipantTable();
    member.name = "peer";
    final MemberEvent joined = new MemberEvent(this, MemberEvent.MEMBER_JOINED, PEER, RtpConstants.MEDIA_WB_RELIABLE, member);
    onEdt(new Runnable() { public void run() { sharing.getSelectorFrame().onEventJoined(joined); } });
    choose(1);
    assertTrue(image().serverActionsEnabled);
    assertTrue(controlButton().isEnabled());
    controlMode();
    send(wb.view, new MouseEvent(wb.view, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 40, 30, 1, false));
    send(wb.view, new MouseEvent(wb.view, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 30, 1, false));
    WhiteboardFixture.until("the pointer moved", new WhiteboardFixture.Check() {
      public boolean holds() {
        return new Point(AREA_X + 40, AREA_Y + 30).equals(MouseInfo.getPointerInfo().getLocation());
      }
    });
    send(wb.view, new KeyEvent(wb.view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_O, 'o'));
    send(wb.view, new KeyEvent(wb.view, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'o'));
    for (int t = 0; t < 50 && !deskField.getText().equals("o"); t++) Thread.sleep(100);
    assertEquals("o", deskField.getText());
    choose(0);
    assertFalse(image().serverActionsEnabled);
    assertFalse(controlButton().isEnabled());
  }

  @Test
  public void c_pastesIntoAndCopiesFromTheDesktop() throws Exception {
    choose(1);
    controlMode();
    // the control mode takes the focus; a click through the shared desktop gives it back
    WhiteboardFixture.until("the control mode took the focus", new WhiteboardFixture.Check() {
      public boolean holds() {
        return !deskField.isFocusOwner();
      }
    });
    send(wb.view, new MouseEvent(wb.view, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 40, 30, 1, false));
    send(wb.view, new MouseEvent(wb.view, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 30, 1, false));
    WhiteboardFixture.until("the desktop has the focus", new WhiteboardFixture.Check() {
      public boolean holds() {
        return deskField.isFocusOwner();
      }
    });
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("k"), null);
    wb.frame.getActionController().actionPerformed(new ActionEvent(wb.frame, 0, "Edit->Paste"));
    for (int t = 0; t < 50 && !deskField.getText().equals("ok"); t++) Thread.sleep(100);
    assertEquals("ok", deskField.getText());
    onEdt(new Runnable() { public void run() { deskField.selectAll(); } });
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("-"), null);
    wb.frame.getActionController().actionPerformed(new ActionEvent(wb.frame, 0, "Edit->Copy"));
    for (int t = 0; t < 50 && !"ok".equals(clipboard()); t++) Thread.sleep(100);
    assertEquals("ok", clipboard());
    choose(0);
  }

  @Test
  public void d_stopsAndReturns() throws Exception {
    Component start = WhiteboardFixture.find(sharing.getSelectorFrame().getContentPane(), ImageToggleButton.class);
    wb.click(start.getParent().getComponent(1));
    WhiteboardFixture.until("sharing stopped", new WhiteboardFixture.Check() {
      public boolean holds() {
        return !VncManager.getInstance().getVncServer().isConnected();
      }
    });
    wb.click(start.getParent().getComponent(2));
    WhiteboardFixture.until("sharing closed", new WhiteboardFixture.Check() {
      public boolean holds() {
        return !VncManager.getInstance().isRunning() && !((ImageToggleButton) sharing.getComponent(0)).isSelected();
      }
    });
  }

  @Test
  public void e_remoteServerFromThePreferencesAsksForItsPassword() throws Exception {
    ServerSocket free = new ServerSocket(0);
    final int port = free.getLocalPort();
    free.close();
    Process server = new ProcessBuilder("x11vnc", "-listen", "127.0.0.2", "-rfbport", "" + port,
        "-passwd", "secret", "-forever", "-shared", "-q").start();
    final VncOptionsPanel prefs = VncManager.getInstance().getVncServer().getPrefs();
    try {
      onEdt(new Runnable() { public void run() {
        ((JRadioButton) WhiteboardFixture.find(prefs, JRadioButton.class).getParent().getComponent(1)).doClick();
        Vector fields = new Vector();
        Component[] c = ((JTextField) WhiteboardFixture.find(prefs, JTextField.class)).getParent().getComponents();
        for (int i = 0; i < c.length; i++) if (c[i] instanceof JTextField) fields.add(c[i]);
        ((JTextField) fields.get(0)).setText("127.0.0.2");
        ((JTextField) fields.get(1)).setText("" + port);
        prefs.applyChanges();
      } });
      share("remote");
      javax.swing.JDialog login = WhiteboardFixture.dialog(javax.swing.JPasswordField.class, null);
      ((JTextField) WhiteboardFixture.find(login.getContentPane(), javax.swing.JPasswordField.class)).setText("secret");
      wb.key(KeyEvent.VK_ENTER);
      WhiteboardFixture.closed(login);
      for (int t = 0; t < 100 && image() == null; t++) Thread.sleep(100);
      assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, image().getBounds().width);
      assertTrue(shows(AREA_X + 100, AREA_Y + 50, Color.blue));
    } finally {
      sharing.dismiss();
      prefs.setLocalServer(true);
      server.destroy();
    }
  }
}
