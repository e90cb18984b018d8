package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portal.PortalServer;

import prineto.app.basic.BasicFrame;
import prineto.client.ProClient;
import prineto.gfx.MainWindowTest;

/**
 * The whiteboard of the client as ProClient starts it, in a portal session on loopback multicast
 * with a second client in another JVM (the main method below): this client in normal mode, the
 * other in expert mode, started with "-w file.mwb" and with a session that restricts saving. The
 * session is moderated: this client joins as a presenter, the other as the moderator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WhiteboardClientTest {

  private static int port = 42000 + 8 * (int) (Math.random() * 2000);
  private static File homeA;
  private static WhiteboardFixture wb;
  private static Process peer;
  private static PrintStream toPeer;
  private static BufferedReader fromPeer;

  /** This client, in normal mode: the whiteboard is a tab of the main window. */
  @BeforeClass
  public static void start() throws Exception {
    homeA = home("clientA", "prineto.user.name=Anna\nprineto.user.cname_extension=1\n");
    System.setProperty("user.home", homeA.getPath());
    System.setProperty("mstar.mcast_loopback", "1");
    // two clients of one user on one machine need names of their own: objects are keyed by it
    System.setProperty("mstar.cname", "anna@127.0.0.1");
    ProClient.main(new String[] { session(homeA, "a=moderation:1\r\n").getPath() });
    MainWindowTest.waitFor(BasicFrame.class, "Board");
    PageView view = (PageView) WhiteboardFixture.find(BasicFrame.getInstance().getContentPane(), PageView.class);
    JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, view);
    Component tab = view;
    while (tab.getParent() != tabs) tab = tab.getParent();
    Rectangle r = tabs.getBoundsAt(tabs.indexOfComponent(tab));
    WhiteboardFixture.press(tabs, r.x + r.width / 2, r.y + r.height / 2, false);
    wb = new WhiteboardFixture(whiteboard(), BasicFrame.getInstance());
  }

  @AfterClass
  public static void close() throws Exception {
    if (peer != null) peer.destroy();
  }

  private static File home(String name, String settings) throws Exception {
    File home = File.createTempFile(name, "");
    home.delete();
    new File(home, ".prineto").mkdirs();
    FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
    w.write(settings);
    w.close();
    return home;
  }

  /**
   * The SDX file that a portal stand-in hands the client for a session of control and whiteboard
   * media on a group and ports of this run (a portal session: SDP files of multicast sessions are
   * joined to receive only).
   */
  private static File session(File dir, String extra) throws Exception {
    StringBuffer sdp = new StringBuffer("v=0\r\no=test 1 1 IN IP4 127.0.0.1\r\ns=Board\r\nt=0 0\r\n" + extra);
    String[] media = { "mstarcontrol", "wbreliable", "wbbesteffort" };
    for (int i = 0; i < media.length; i++) {
      sdp.append("m=application " + (port + 2 * i) + " SRRTP " + media[i] + "\r\nc=IN IP4 239.77.66.56/1\r\n");
    }
    PortalServer portal = new PortalServer(0, sdp.toString(), 60000);
    portal.start();
    File sdx = new File(dir, "board.sdx");
    InputStream in = new URL("http://127.0.0.1:" + portal.getPort() + "/board.sdx?user=" + dir.getName() + "@127.0.0.1").openStream();
    OutputStream out = new FileOutputStream(sdx);
    for (int c; (c = in.read()) != -1; ) out.write(c);
    out.close();
    in.close();
    return sdx;
  }

  static WhiteboardFrame whiteboard() {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) if (windows[i] instanceof WhiteboardFrame) return (WhiteboardFrame) windows[i];
    return null;
  }

  static String shows(WhiteboardFixture w) {
    return (w.page() == null ? "-" : w.page().getTitle()) + ": " + w.types();
  }

  /** Asks the peer for a line until it is the one expected, for up to 30 seconds. */
  private static void peer(String command, String expected) throws Exception {
    String line = null;
    for (long end = System.currentTimeMillis() + WhiteboardFixture.TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(200)) {
      toPeer.println(command);
      while (!(line = fromPeer.readLine()).startsWith("> ")) {
      }
      if (line.equals("> " + expected)) return;
    }
    assertEquals("> " + expected, line);
  }

  /** The other client, in expert mode, opens a file into the session, which restricts its saving. */
  @Test
  public void a_clientsShareDrawingPagesAndPointer() throws Exception {
    File homeB = home("clientB", "prineto.user.name=Ben\nprineto.mode=false\n");
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.types("6");
    wb.menu("Document->RenamePage");
    wb.answer("Saved", "OK");
    File file = new File(homeA, "board.mwb");
    wb.menu("File->SaveAs");
    wb.choose(file);
    wb.menu("Document->DeletePage");
    wb.answer(null, "Yes");
    wb.types("");

    // the other client opens the file into the session
    peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"), "-Dmstar.audio.codec=0", "-Dmstar.mcast_loopback=1",
        "-Dmstar.cname=ben@127.0.0.1", "-Duser.home=" + homeB, WhiteboardClientTest.class.getName(), "-w", file.getPath(),
        session(homeB, "a=restrict.wb.no-save\r\na=moderation:0\r\n").getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    toPeer = new PrintStream(peer.getOutputStream(), true);
    fromPeer = new BufferedReader(new InputStreamReader(peer.getInputStream()));
    peer("show", "Saved: 6");
    wb.title("Saved");
    wb.types("6");
    peer("menus", "save false open true");

    // drawing both ways
    wb.tool("ModeChanged4");
    wb.drag(250, 50, 350, 120);
    peer("show", "Saved: 6 4");
    toPeer.println("draw 2 20 250 200 250");
    wb.types("6 4 2");

    // this client leads page changes: the other follows to the new page and sees its pointer
    wb.menu("Document->LeadPageChanges");
    wb.menu("Document->CreateNewPage");
    wb.answer("Next", "OK");
    peer("show", "Next: ");
    wb.tool("ModeChanged12");
    wb.press(wb.view, 300, 200, false);
    peer("show", "Next: 12");
  }

  /**
   * This client leaves and joins the session again as a listener through the web viewer; the
   * moderator makes it a presenter, and then a listener again.
   */
  @Test
  public void b_roleSetByTheModeratorReachesChatAndWhiteboard() throws Exception {
    Window[] windows = Window.getWindows();
    Container chat = null;
    for (int i = 0; i < windows.length; i++) if (windows[i] instanceof ChatFrame) chat = ((ChatFrame) windows[i]).getContentPane();
    final JTextField input = (JTextField) WhiteboardFixture.find(chat, JTextField.class);
    SessionLauncher.getInstance().joinNetless();
    final File sdx = session(homeA, "a=moderation:3\r\n");
    final boolean[] joined = new boolean[1];
    Thread join = new Thread() {
      public void run() {
        try {
          joined[0] = ClientFrame.getInstance().joinFromStream(sdx.toURI().toString(), new FileInputStream(sdx));
        } catch (Exception e) {
        }
      }
    };
    join.start();
    // leaving the net-less session asks whether to save the whiteboard
    wb.answer(null, "No");
    join.join();
    assertTrue(joined[0]);
    for (int i = 0; i < 3; i++) {
      final int level = i == 1 ? 1 : 3;
      if (i > 0) toPeer.println("role anna@127.0.0.1:1 " + level);
      final boolean enabled = level == 1;
      WhiteboardFixture.until("role " + level, new WhiteboardFixture.Check() {
        public boolean holds() {
          return input.isEnabled() == enabled && wb.item("Document->CreateNewPage").isEnabled() == enabled
              && wb.toolbar.toolbarButtons[19].isEnabled() == enabled;
        }
      });
    }
  }

  /**
   * The other client, off the screen: ProClient with the arguments, then commands: "show" prints
   * "> page: types", "menus" whether saving and opening are enabled, "draw MODE x1 y1 x2 y2" draws
   * with a tool by mouse events, "role MEMBER LEVEL" sets a member's role from its tile menu.
   */
  public static void main(String[] args) throws Exception {
    PrintStream out = System.out;
    ProClient.main(args);
    // expert mode: the whiteboard has its own frame, raised for the file
    WhiteboardFixture.until("the whiteboard frame", new WhiteboardFixture.Check() {
      public boolean holds() {
        return whiteboard() != null && whiteboard().isShowing();
      }
    });
    final WhiteboardFixture w = new WhiteboardFixture(whiteboard(), whiteboard());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // as if on another machine: off the screen, and never taking the keyboard
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          windows[i].setLocation(0, 2000);
          windows[i].setFocusableWindowState(false);
        }
      }
    });
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      StringTokenizer st = new StringTokenizer(line);
      String command = st.nextToken();
      if (command.equals("show")) {
        out.println("> " + shows(w));
      } else if (command.equals("menus")) {
        out.println("> save " + w.item("File->Save").isEnabled() + " open " + w.item("File->OpenWBDocument").isEnabled());
      } else if (command.equals("draw")) {
        w.drawByEvents(st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
            Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
      } else if (command.equals("role")) {
        final String member = st.nextToken();
        WhiteboardFixture.until("the member's tile", new WhiteboardFixture.Check() {
          public boolean holds() {
            return CorridorFrame.findParticipant(member) != null;
          }
        });
        ParticipantTile tile = CorridorFrame.findParticipant(member);
        tile.addMenuItems(new JPopupMenu());
        (st.nextToken().equals("3") ? tile.listenerItem : tile.presenterItem).doClick();
      }
    }
    System.exit(0);
  }
}
