package prineto.client;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;

import org.junit.Test;

import prineto.app.basic.BasicFrame;
import prineto.gfx.MainWindowTest;
import unnamed.CorridorFrame;
import unnamed.Messages;

/**
 * The whole program: ProClient started with a session file brings up the main window and joins each
 * agent to its medium; File->Exit leaves the session and ends the program with status 0. The client
 * runs in its own JVM (this class's main), since it exits.
 */
public class WholeProgramTest {

  static final String[] MEDIA = { "application 47720 SRRTP mstarcontrol", "application 47722 SRRTP web",
      "application 47724 SRRTP wbreliable", "application 47726 SRRTP wbbesteffort", "audio 47728 RTP/AVP 0",
      "video 47730 RTP/AVP 31" };

  @Test
  public void startsWithASessionFileAndExitsFromTheFileMenu() throws Exception {
    File home = File.createTempFile("wholeprogram", "");
    home.delete();
    new File(home, ".prineto").mkdirs();
    FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
    w.write("prineto.user.name=Eve\n");
    w.close();
    w = new FileWriter(new File(home, "everything.sdp"));
    w.write("v=0\no=e2e 1 1 IN IP4 127.0.0.1\ns=Everything\nt=0 0\n");
    for (int i = 0; i < MEDIA.length; i++) {
      w.write("m=" + MEDIA[i] + "\nc=IN IP4 127.0.0.1/1\n");
    }
    w.close();
    final Process client = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Duser.home=" + home, "-Dmstar.audio.codec=0", WholeProgramTest.class.getName(), home + "/everything.sdp" })
        .redirectErrorStream(true).start();
    new Thread(new Runnable() {
      public void run() {
        try {
          Thread.sleep(90000);
        } catch (InterruptedException e) {
        }
        client.destroy();
      }
    }).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
    StringBuffer out = new StringBuffer();
    for (String line; (line = in.readLine()) != null; ) {
      out.append(line).append('\n');
    }
    assertEquals(out.toString(), 0, client.waitFor());
    assertTrue(out.toString(), out.indexOf("Error loading internal") < 0);
    assertTrue(out.toString(), out.indexOf("up: [Chat - Everything, Prineto - Everything, Security - Everything, Viewer - Everything, "
        + "Whiteboard - Everything] participants: true media held: 6\n") >= 0);
  }

  /** The client: ProClient as the README starts it, what came up, then File->Exit. */
  public static void main(String[] args) throws Exception {
    PrintStream out = System.out;
    ProClient.main(args);
    MainWindowTest.waitFor(BasicFrame.class, "Everything");
    int held = 0;
    for (int n = 0; n < 300 && held < MEDIA.length; n++, Thread.sleep(100)) {
      held = 0;
      for (int i = 0; i < MEDIA.length; i++) {
        try {
          new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(MEDIA[i].split(" ")[1]))).close();
        } catch (java.net.SocketException e) {
          held++;
        }
      }
    }
    Vector titles = new Vector();
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i] instanceof Frame && ("" + ((Frame) windows[i]).getTitle()).endsWith(" - Everything")) {
        titles.addElement(((Frame) windows[i]).getTitle());
      }
    }
    Object[] sorted = titles.toArray();
    Arrays.sort(sorted);
    out.println("up: " + Arrays.asList(sorted) + " participants: " + CorridorFrame.getParticipantNames().hasMoreElements()
        + " media held: " + held);
    MainWindowTest.menu(BasicFrame.getInstance(), "File->Exit");
    MainWindowTest.click(MainWindowTest.waitFor(JDialog.class, null), Messages.getBundle().getString("yesButtonName"));
    Thread.sleep(60000);
    out.println("still running");
  }
}
