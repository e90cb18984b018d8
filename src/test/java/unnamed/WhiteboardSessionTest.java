package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Two whiteboards in one session on loopback multicast (lo must carry multicast): this one, and
 * a peer in a second JVM (the main method below) that reads commands and prints what it shows.
 */
public class WhiteboardSessionTest {

  private static final String GROUP = "239.77.66.55";
  /** A port of this run, so that no other session on the machine is met. */
  private static int port = 40000 + 2 * (int) (Math.random() * 5000);

  private WhiteboardFixture wb;
  private Process peer;
  private PrintStream toPeer;
  private BufferedReader fromPeer;

  @After
  public void close() throws Exception {
    if (peer != null) peer.destroy();
    if (wb != null) wb.dispose();
  }

  private void startPeer() throws Exception {
    peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Dmstar.mcast_loopback=1", "-Dmstar.cname=peer@127.0.0.1", "-Dmstar.audio.codec=0",
        WhiteboardSessionTest.class.getName(), String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    toPeer = new PrintStream(peer.getOutputStream(), true);
    fromPeer = new BufferedReader(new InputStreamReader(peer.getInputStream()));
  }

  /** Asks the peer for its page until it shows what is expected, for up to 30 seconds. */
  private void peerShows(String expected) throws Exception {
    String shown = null;
    for (int t = 0; t < 150; t++) {
      toPeer.println("show");
      String line;
      while (!(line = fromPeer.readLine()).startsWith("SHOWS ")) {
      }
      shown = line.substring(6);
      if (shown.equals(expected)) return;
      Thread.sleep(200);
    }
    assertEquals(expected, shown);
  }

  private static String shows(WhiteboardFixture w) {
    return (w.page() == null ? "-" : w.page().getTitle()) + ": " + w.types();
  }

  private void shows(final String expected) throws Exception {
    WhiteboardFixture.until(expected, new WhiteboardFixture.Check() {
      public boolean holds() {
        return expected.equals(shows(wb));
      }
    });
  }

  @Test
  public void twoWhiteboardsShareDrawingPagesAndPointer() throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    wb = new WhiteboardFixture();
    join(wb);
    wb.tool("ModeChanged6");
    wb.drag(50, 50, 150, 120);
    wb.menu("Document->RenamePage");
    wb.answer("First", "OK");
    // the peer joins late and is brought up to date
    startPeer();
    peerShows("First: 6");
    toPeer.println("draw 4 250 50 350 120");
    shows("First: 6 4");
    wb.tool("ModeChanged12");
    wb.press(wb.view, 300, 200, false);
    peerShows("First: 6 4 12");
    wb.menu("Document->LeadPageChanges");
    wb.menu("Document->CreateNewPage");
    wb.answer("Second", "OK");
    wb.tool("ModeChanged2");
    wb.drag(20, 250, 200, 250);
    peerShows("Second: 2");
  }

  /** Joins the session on loopback multicast, as WhiteboardLauncher.main does. */
  private static void join(final WhiteboardFixture w) throws Exception {
    w.frame.agentJoin(GROUP, port, port, 1, null, null, "test", RtpConstants.MEDIA_WB_RELIABLE, null);
    w.frame.agentJoin(GROUP, port + 2, port + 2, 1, null, null, "test", RtpConstants.MEDIA_WB_BEST_EFFORT, null);
    prineto.gfx.PrinetoMainFrame.addFrame(w.frame, WhiteboardFrame.toolImage, "Whiteboard", null, 'w');
    w.frame.setAgentMode(0);
    w.frame.setAgentMode(0);
    w.frame.agentStart();
    w.frame.agentStart();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        w.frame.setVisible(true);
        w.frame.setBounds(0, 0, 620, 460);
      }
    });
    WhiteboardFixture.until("the whiteboard shown", new WhiteboardFixture.Check() {
      public boolean holds() {
        return w.view.isShowing();
      }
    });
  }

  /**
   * The peer, below the screen: "draw MODE x1 y1 x2 y2" draws with a tool by mouse events,
   * "show" prints "SHOWS page: types".
   */
  public static void main(String[] args) throws Exception {
    port = Integer.parseInt(args[0]);
    final WhiteboardFixture w = new WhiteboardFixture();
    join(w);
    w.frame.setLocation(0, 2000);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      StringTokenizer st = new StringTokenizer(line);
      String command = st.nextToken();
      if (command.equals("show")) {
        System.out.println("SHOWS " + shows(w));
      } else if (command.equals("draw")) {
        w.drawByEvents(st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
            Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
      }
    }
    System.exit(0);
  }
}
