package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import mms.MediaServer;

import org.junit.Test;

/**
 * Recording to the media server stand-in, browsing it as the playback wizard's file panel does,
 * and playing the recording from it to a multicast group (lo must carry multicast).
 */
public class MediaServerTest {

  VcrPanel vcr;

  VcrPanel panel() {
    JFrame frame = new JFrame("vcr");
    vcr = new VcrPanel(frame);
    frame.getContentPane().add(vcr);
    frame.pack();
    frame.setVisible(true);
    return vcr;
  }

  void press(final int button) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        vcr.vcrButtons[button].doClick();
      }
    });
  }

  @Test
  public void recordBrowseAndPlayOnTheServer() throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    File root = VcrPlaybackTest.tempDir("mms");
    MediaServer server = new MediaServer(root, 0, null);
    new Thread(server).start();
    MediaServerClient client = new MediaServerClient("127.0.0.1", server.getPort(), "mms");

    panel().startRecording("/talk", client, VcrPlaybackTest.sdp("239.77.12.4", 46106), null, false);
    press(VcrPlaybackTest.RECORD);
    Thread.sleep(300);
    VcrPlaybackTest.send("239.77.12.4", 46106, 4);
    press(VcrPlaybackTest.STOP);
    Thread.sleep(500);
    assertTrue(new File(root, "talk/talk.sdp").exists());
    assertTrue(new File(root, "talk/audio.rtp").length() > 100);
    FileWriter w = new FileWriter(new File(root, "talk/INDEX"));
    w.write("1 0 500 Start\n");
    w.close();

    // the wizard's file panel browses the server and reads the recording's description
    MmsFileSystemView view = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
    File dir = view.createFileObject("127.0.0.1:" + server.getPort() + "/");
    File[] entries = view.getFiles(dir, false);
    assertEquals(1, entries.length);
    assertTrue(entries[0].isFile());
    SdpFileChooserPanel files = new SdpFileChooserPanel(new JFrame(), false);
    files.chooser.setSelectedFile(entries[0]);
    assertTrue(files.isComplete());
    SessionDescription sd = files.getDocument();
    String path = view.getRelativePath((VirtualFile) files.getFile());
    assertEquals("/talk.sdp", path);

    // played to a group the server hands out, as the wizard's source list gets one
    String[] group = client.getRandomGroup(false, client.getScopes()[0]).split("/");
    sd.mediaDescriptions[0].setAddress(group[0]);
    sd.mediaDescriptions[0].setPort(group[1]);
    sd.mediaDescriptions[0].setTtl(group[2]);
    MulticastSocket in = new MulticastSocket(Integer.parseInt(group[1]));
    in.joinGroup(InetAddress.getByName(group[0]));
    in.setSoTimeout(3000);
    assertTrue(panel().startPlayback(path, client, sd, 2, false, true, null));
    for (int i = 0; i < 150 && (!vcr.positionSlider.isEnabled() || vcr.positionSlider.getMaximum() == 10); i++) Thread.sleep(100);
    new File(root, "talk/INDEX").delete();
    vcr.apply(IndexWindow.EVENT_SAVE, -1);
    assertEquals("1 0 500 Start\n", new String(VcrPlaybackTest.read(new File(root, "talk/INDEX"))));
    press(VcrPlaybackTest.PLAY);
    StringBuffer payloads = new StringBuffer();
    byte[] buffer = new byte[1500];
    while (payloads.length() < 12) {
      DatagramPacket p = new DatagramPacket(buffer, buffer.length);
      in.receive(p);
      if (p.getLength() == 14) payloads.append(new String(buffer, 12, 2)).append(' ');
    }
    assertEquals("p1 p2 p3 p4 ", payloads.toString());
    in.close();
    vcr.stopSession();
    server.close();
  }

  @Test
  public void groupIsSetOnAConnectionWithoutTtl() throws Exception {
    // a unicast recording's description, given a group as the wizard's source list does
    SessionDescription sd = new SessionDescription("v=0\no=t 1 1 IN IP4 127.0.0.1\ns=vcr\nt=0 0\n"
        + "m=audio 46108 RTP/AVP 0\nc=IN IP4 127.0.0.1\n");
    sd.mediaDescriptions[0].setAddress("239.77.12.5");
    sd.mediaDescriptions[0].setTtl("1");
    assertEquals("239.77.12.5", sd.mediaDescriptions[0].getAddress());
    assertEquals(1, sd.mediaDescriptions[0].getTtl());
  }
}
