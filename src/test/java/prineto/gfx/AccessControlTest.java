package prineto.gfx;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portal.PortalServer;
import prineto.app.basic.BasicFrame;
import prineto.client.ProClient;
import unnamed.CorridorFrame;
import unnamed.KickUserDialog;
import unnamed.Messages;
import unnamed.SessionLauncher;

/**
 * Tools, Access control, in a portal room (the portal stand-in) with a second client: lock and
 * unlock the room, and remove the other member.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccessControlTest {

  static final String BOB = "bob@127.0.0.1:2222";
  static Process bob;

  @BeforeClass
  public static void start() throws Exception {
    String room = "v=0\no=test 1 1 IN IP4 127.0.0.1\ns=Room\nt=0 0\n";
    String[] media = { "application 50720 SRRTP mstarcontrol", "audio 50722 RTP/AVP 0", "video 50724 RTP/AVP 31" };
    for (int i = 0; i < media.length; i++) {
      room += "m=" + media[i] + "\nc=IN IP4 239.255.77.2/1\n";
    }
    PortalServer portal = new PortalServer(0, room, 1000);
    portal.start();
    File alice = home(portal, "alice", "1111");
    File bobHome = home(portal, "bob", "2222");
    bob = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Duser.home=" + bobHome, "-Dmstar.cname=bob@127.0.0.1", "-Dmstar.mcast_loopback=1", "-Dmstar.audio.codec=0",
        "prineto.client.ProClient", bobHome + "/room.sdx" }).redirectErrorStream(true)
        .redirectOutput(new File(bobHome, "out.txt")).start();
    System.setProperty("user.home", alice.getPath());
    System.setProperty("mstar.cname", "alice@127.0.0.1");
    System.setProperty("mstar.mcast_loopback", "1");
    System.setProperty("mstar.audio.codec", "0");
    final String sdx = alice + "/room.sdx";
    new Thread(new Runnable() {
      public void run() {
        ProClient.main(new String[] { sdx });
      }
    }).start();
    MainWindowTest.strings = Messages.getBundle();
    MainWindowTest.waitFor(BasicFrame.class, "Room");
    for (int i = 0; i < 600 && CorridorFrame.findParticipant(BOB) == null; i++) {
      Thread.sleep(100);
    }
  }

  static File home(PortalServer portal, String user, String extension) throws Exception {
    File home = File.createTempFile(user, "");
    home.delete();
    new File(home, ".prineto").mkdirs();
    FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
    w.write("prineto.user.name=" + user + "\nprineto.user.cname_extension=" + extension + "\n");
    w.close();
    InputStream in = new URL("http://127.0.0.1:" + portal.getPort() + "/room.sdx?user=" + user + "@127.0.0.1:" + extension).openStream();
    FileOutputStream out = new FileOutputStream(new File(home, "room.sdx"));
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) {
      out.write(b, 0, n);
    }
    out.close();
    in.close();
    return home;
  }

  @AfterClass
  public static void stop() {
    bob.destroy();
  }

  @Test
  public void a_lockRoomLocksAndUnlocks() throws Exception {
    MainWindowTest.menu(BasicFrame.getInstance(), "Misc->Lock");
    Thread.sleep(1000);
    assertEquals(1, SessionLauncher.getInstance().getPortalSession().queryLockStatus());
    MainWindowTest.menu(BasicFrame.getInstance(), "Misc->Lock");
    Thread.sleep(1000);
    assertEquals(0, SessionLauncher.getInstance().getPortalSession().queryLockStatus());
  }

  @Test
  public void b_removeParticipantTakesTheOtherMemberOut() throws Exception {
    MainWindowTest.menu(BasicFrame.getInstance(), "Misc->Kick");
    KickUserDialog dialog = (KickUserDialog) MainWindowTest.waitFor(KickUserDialog.class, null);
    final JList list = (JList) MainWindowTest.find(dialog, JList.class, null);
    assertEquals(1, list.getModel().getSize());
    assertEquals(BOB, list.getModel().getElementAt(0));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list.setSelectedIndex(0);
      }
    });
    MainWindowTest.click(dialog, MainWindowTest.strings.getString("removeButtonName"));
    Thread.sleep(1000);
    assertEquals(0, list.getModel().getSize());
    for (int i = 0; i < 300 && CorridorFrame.findParticipant(BOB) != null; i++) {
      Thread.sleep(100);
    }
    assertNull(CorridorFrame.findParticipant(BOB));
  }
}
