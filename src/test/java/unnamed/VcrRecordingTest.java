package unnamed;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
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

  @Test
  public void everyOperationOfAWhiteboardPacketIsRecorded() throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    SessionConfig config = new SessionConfig(new File(VcrPlaybackTest.tempDir("vcrwb"), "rec").getPath(), Integer.MIN_VALUE, -1, false);
    config.flagR = true;
    RecordingManager rm = new RecordingManager(new SessionDescription("v=0\no=t 1 1 IN IP4 127.0.0.1\ns=vcr\nt=0 0\n"
        + "c=IN IP4 239.77.12.4/1\nm=application 46106 RTP wbreliable\nm=application 46108 RTP wbbesteffort\n"), config);
    rm.getOutput().write("cont\n".getBytes());
    rm.getOutput().flush();
    Thread.sleep(300);
    // one best-effort packet that carries two moves
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    packet.write(new byte[] { (byte) 0x80, 91, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4 });
    DataOutputStream out = new DataOutputStream(packet);
    OperationCodec.writeOperation(out, new Operation((byte) 59, new Key(5, 2), new Key(5, 1), new byte[4], false));
    OperationCodec.writeOperation(out, new Operation((byte) 59, new Key(5, 3), new Key(5, 1), new byte[4], false));
    MulticastSocket socket = new MulticastSocket();
    socket.send(new DatagramPacket(packet.toByteArray(), packet.size(), InetAddress.getByName("239.77.12.4"), 46108));
    socket.close();
    Thread.sleep(500);
    rm.getOutput().write("stop\n".getBytes());
    rm.getOutput().flush();
    Thread.sleep(500);
    RandomAccessFile rtp = new RandomAccessFile(new File(rm.getFileName(), "wbbesteffort.rtp"), "r");
    new VcrHeader().readFrom(rtp);
    StringBuffer keys = new StringBuffer();
    byte[] head = new byte[PacketHeader.size()];
    PacketHeader header = new PacketHeader();
    while (rtp.read(head) == head.length) {
      header.readFrom(head, 0);
      byte[] data = new byte[header.length];
      rtp.readFully(data);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 12, data.length - 12));
      while (header.channel == 0 && in.available() > 0) keys.append(OperationCodec.readOperation(in).firstKey.minor).append(' ');
    }
    rtp.close();
    assertEquals("2 3 ", keys.toString());
  }

  static void click(final VcrPanel vcr, final int button) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        vcr.vcrButtons[button].doClick();
      }
    });
  }
}
