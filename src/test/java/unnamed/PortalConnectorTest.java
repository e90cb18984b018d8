package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.PortalServer;

/**
 * Portal sessions against the portal stand-in: join, alive with member messages shown in the chat,
 * lock and query, kick, reconnect and leave, as the launcher drives PortalConnector.
 */
public class PortalConnectorTest {

  private static final String ROOM = "v=0\r\no=room 7 1 IN IP4 127.0.0.1\r\ns=Room\r\nt=0 0\r\n"
      + "m=application 0 SRRTP mstarcontrol\r\nc=IN IP4 127.0.0.1/0\r\n";
  private static PortalServer portal;
  private static final Vector heard = new Vector();

  @BeforeClass
  public static void startPortal() throws Exception {
    portal = new PortalServer(0, ROOM, 60000);
    portal.start();
    if (PortalPages.instance == null) {
      new PortalPages(-1, false, null, true); // the viewer makes these before any portal join
    }
    // What the portal connector tells the application is shown in the chat
    new ChatManager().addListener(new MessageListener() {
      public void receiveMessage(MediaEvent e) {
        heard.addElement(e.getName());
      }
    });
  }

  private static boolean heard(String text) throws Exception {
    for (int i = 0; i < 50; i++) {
      if (heard.toString().indexOf(text) >= 0) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  @AfterClass
  public static void stopPortal() throws Exception {
    portal.close();
  }

  /** A participant's connector, set up from the SDX the portal hands it. */
  private static PortalConnector participant(String cname) throws Exception {
    InputStream in = new URL("http://127.0.0.1:" + portal.getPort() + "/s.sdx?user=" + cname).openStream();
    StringBuffer sdx = new StringBuffer();
    int c;
    while ((c = in.read()) != -1) {
      sdx.append((char) c);
    }
    in.close();
    SessionDescription sd = new SessionDescription(sdx.toString());
    assertTrue(PortalConnector.isValidSdx(sd));
    PortalConnector p = new PortalConnector();
    p.setSdx(sd);
    return p;
  }

  @Test
  public void joinLockQueryAndKick() throws Exception {
    PortalConnector a = participant("a@host");
    assertEquals("Room", a.connect().sessionName);
    a.onConnected();
    assertTrue(a.hasLockCommands());
    assertEquals(200, a.setLock(true));
    assertEquals(1, a.queryLockStatus());
    PortalConnector b = participant("b@host");
    try {
      b.connect();
      fail("a locked room let a participant in");
    } catch (PortalException e) {
    }
    assertEquals(200, a.setLock(false));
    assertEquals(0, a.queryLockStatus());
    assertEquals("Room", b.connect().sessionName);
    b.onConnected();
    assertEquals(500, a.kickUser("nobody")); // not a user@host name
    assertEquals(200, a.kickUser("b@host"));
    b.run(); // b's next alive is answered 499
    assertTrue(heard.toString(), heard("You were removed from the room by a@host"));
    a.disconnect(true);
  }

  @Test
  public void joiningWithAPlainSdpInsteadOfAnSdxFails() throws Exception {
    try {
      SessionLauncher.getInstance().joinPortalSession(new SessionDescription(ROOM));
      fail("a session description that is no portal sdx was taken as joined");
    } catch (SessionException e) {
    }
  }

  @Test
  public void aliveBringsMemberMessagesAndReconnectBringsNewSdx() throws Exception {
    PortalConnector a = participant("c@host");
    a.connect();
    a.onConnected();
    PortalConnector b = participant("d@host");
    b.connect();
    b.onConnected();
    a.run(); // alive: the portal tells a that d joined
    b.disconnect(true); // leave
    a.run();
    assertTrue(heard.toString(), heard("joined /d@host"));
    assertTrue(heard.toString(), heard("left /d@host"));
    assertEquals("Portal room", a.getRejoinSDX(null).sessionName);
    a.disconnect(true);
  }
}
