package unnamed;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import prineto.gfx.MainWindowTest;

/**
 * Instant recording as File->Record starts it: a VcrPanel records the session into a temporary
 * folder, and stopping asks where to save it (lo must carry multicast).
 */
public class VcrRecordingTest {

  @Test
  public void instantRecordingIsSavedToAFolder() throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    File tmp = VcrPlaybackTest.tempDir("vcrrec");
    JFrame frame = new JFrame("vcr");
    final VcrPanel vcr = new VcrPanel(frame);
    frame.getContentPane().add(vcr);
    frame.pack();
    frame.setVisible(true);
    vcr.startRecording(new File(tmp, "rec_1").getPath(), null, VcrPlaybackTest.sdp("239.77.12.3", 46104), null, true);
    click(vcr, VcrPlaybackTest.RECORD);
    Thread.sleep(300);
    VcrPlaybackTest.send("239.77.12.3", 46104, 4);
    click(vcr, VcrPlaybackTest.STOP);
    String save = VcrPlaybackTest.text("saveButtonName");
    MainWindowTest.click(MainWindowTest.waitFor(JDialog.class, VcrPlaybackTest.text("saveRecordingHeader")), save);
    Window chooser = null;
    for (int i = 0; i < 50 && chooser == null; i++, Thread.sleep(100)) {
      Window[] all = Window.getWindows();
      for (int k = 0; k < all.length; k++) {
        java.util.Vector found = new java.util.Vector();
        VcrPlaybackTest.all(all[k], JFileChooser.class, found);
        if (all[k].isShowing() && !found.isEmpty()) chooser = all[k];
      }
    }
    File saved = new File(tmp, "My talk");
    MainWindowTest.setText((JDialog) chooser, saved.getPath());
    MainWindowTest.click((JDialog) chooser, save);
    File folder = new File(tmp, "My_talk");
    for (int i = 0; i < 50 && new File(tmp, "rec_1").exists(); i++) Thread.sleep(100);
    String[] files = folder.list();
    Arrays.sort(files);
    assertEquals("[INFO, My_talk.sdp, audio.idx, audio.rtp]", Arrays.asList(files).toString());
    assertFalse(new File(tmp, "rec_1").exists());
    assertEquals("My talk", SessionDescription.fromFile(new File(folder, "My_talk.sdp").getPath()).sessionName);
    // the four packets, in order
    RandomAccessFile rtp = new RandomAccessFile(new File(folder, "audio.rtp"), "r");
    new VcrHeader().readFrom(rtp);
    StringBuffer payloads = new StringBuffer();
    byte[] head = new byte[PacketHeader.size()];
    PacketHeader header = new PacketHeader();
    while (rtp.read(head) == head.length) {
      header.readFrom(head, 0);
      byte[] packet = new byte[header.length];
      rtp.readFully(packet);
      if (header.channel == 0) payloads.append(new String(packet, 12, 2)).append(' ');
    }
    rtp.close();
    assertEquals("p1 p2 p3 p4 ", payloads.toString());
    frame.dispose();
  }

  static void click(final VcrPanel vcr, final int button) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        vcr.vcrButtons[button].doClick();
      }
    });
  }
}
