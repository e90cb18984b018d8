package unnamed;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.gfx.MainWindowTest;

/**
 * A recording made by RecordingManager from RTP on loopback multicast (lo must carry multicast),
 * played back as the client plays a recording's .sdp given at start-up: the VcrPanel buttons, the
 * chapter index and an encrypted recording.
 */
public class VcrPlaybackTest {

  static final int REWIND = 0, STOP = 1, PAUSE = 2, PLAY = 3, RECORD = 4, FORWARD = 5;

  static File recording;
  JFrame frame;
  VcrPanel vcr;
  Mailbox received = new Mailbox();
  DatagramSession session;

  /** An audio session on a loopback multicast group. */
  static SessionDescription sdp(String group, int port) throws Exception {
    return new SessionDescription("v=0\no=t 1 1 IN IP4 127.0.0.1\ns=vcr\nt=0 0\nm=audio " + port
        + " RTP/AVP 0\nc=IN IP4 " + group + "/1\n");
  }

  /** Sends count RTP packets with the payloads "p1", "p2", ... 400 ms apart. */
  static void send(String group, int port, int count) throws Exception {
    MulticastSocket out = new MulticastSocket();
    for (int i = 0; i < count; i++) {
      byte[] b = { (byte) 0x80, 0, 0, (byte) i, 0, 0, 0, 0, 1, 2, 3, 4, 'p', (byte) ('1' + i) };
      out.send(new DatagramPacket(b, b.length, InetAddress.getByName(group), port));
      Thread.sleep(400);
    }
    out.close();
  }

  /** Records four packets with RecordingManager, driven through its control pipes; returns the .sdp. */
  static File record(File dir, String group, int port, CipherParameters cipher) throws Exception {
    System.setProperty("mstar.mcast_loopback", "1");
    SessionConfig config = new SessionConfig(new File(dir, "rec").getPath(), Integer.MIN_VALUE, -1, false);
    config.flagR = true;
    config.sender = cipher;
    RecordingManager rm = new RecordingManager(sdp(group, port), config);
    OutputStream control = rm.getOutput();
    control.write("cont\n".getBytes());
    control.flush();
    Thread.sleep(300);
    send(group, port, 4);
    control.write("stop\n".getBytes());
    control.flush();
    Thread.sleep(500);
    return new File(rm.getFileName(), "rec.sdp");
  }

  static File tempDir(String name) throws Exception {
    File dir = File.createTempFile(name, "");
    dir.delete();
    dir.mkdirs();
    return dir;
  }

  @BeforeClass
  public static void makeRecording() throws Exception {
    recording = record(tempDir("vcrplay"), "239.77.12.1", 46100, null);
  }

  @After
  public void close() throws Exception {
    if (vcr != null) vcr.stopSession();
    if (session != null) session.close();
    if (frame != null) frame.dispose();
  }

  /** Plays the .sdp as ProClient does with a file argument, listening as the joined session does. */
  boolean play(File sdpFile, CipherParameters key, boolean author) throws Exception {
    SessionDescription sd = new CommandLineOptions(new String[] { sdpFile.getPath() }).sdpPacket;
    session = NetControl.getInstance().openSession(new Mailbox(), received, "127.0.0.1", 0, 0, 0, 0, 90,
        RtpConstants.MEDIA_AUDIO, true, false, true, null, null);
    session.start();
    frame = new JFrame("vcr");
    vcr = new VcrPanel(frame);
    frame.getContentPane().add(vcr);
    frame.pack();
    frame.setVisible(true);
    boolean started = vcr.startPlayback(sd.getAttribute("mvcr_recpath"), null, sd, 0, false, author, key);
    // the slider is enabled just before its maximum is set to the recording's length
    for (int i = 0; started && i < 150 && (!vcr.positionSlider.isEnabled() || vcr.positionSlider.getMaximum() == 10); i++) Thread.sleep(100);
    return started;
  }

  void press(final int button) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        vcr.vcrButtons[button].doClick();
      }
    });
  }

  /** The payloads received within ms, such as "p1 p2", each arrival time kept in times. */
  String payloads(long ms) throws Exception {
    StringBuffer b = new StringBuffer();
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
      while (!received.isEmptyNow()) {
        Object o = received.take();
        if (o instanceof RtpPacket) {
          DatagramPacket p = ((RtpPacket) o).packet;
          b.append(b.length() == 0 ? "" : " ").append(new String(p.getData(), p.getOffset() + 12, 2));
          times.addElement(new Long(System.currentTimeMillis()));
        }
      }
    }
    return b.toString();
  }

  Vector times = new Vector();

  long time(int i) {
    return ((Long) times.elementAt(i)).longValue();
  }

  @Test
  public void recordingPlaysBackAtItsTimes() throws Exception {
    assertTrue(play(recording, null, false));
    // four packets 400 ms apart, the first 300 ms into the recording
    assertEquals(1500, vcr.positionSlider.getMaximum(), 150);
    assertEquals("", payloads(500));
    press(PLAY);
    assertEquals("p1 p2 p3 p4", payloads(2000));
    for (int i = 1; i < 4; i++) {
      assertEquals(400, time(i) - time(i - 1), 100);
    }
  }

  @Test
  public void playAgainAtTheEndResendsNothing() throws Exception {
    assertTrue(play(recording, null, false));
    press(PLAY);
    assertEquals("p1 p2 p3 p4", payloads(2000));
    for (int i = 0; i < 50 && vcr.isPlaying(); i++) Thread.sleep(100);
    press(PLAY);
    assertEquals("", payloads(800));
  }

  @Test
  public void buttonsPauseRewindForwardSeekAndLoop() throws Exception {
    assertTrue(play(recording, null, false));
    press(PLAY);
    assertEquals("p1 p2", payloads(900));
    press(PAUSE);
    assertEquals("", payloads(800));
    long at = vcr.localPlayback.getCurrentTime();
    Thread.sleep(300);
    assertEquals(at, vcr.localPlayback.getCurrentTime());
    press(REWIND);
    assertEquals(0, vcr.localPlayback.getCurrentTime());
    press(PAUSE);
    assertEquals("p1 p2", payloads(900));
    press(STOP);
    assertEquals(0, vcr.positionSlider.getValue());
    assertEquals("", payloads(600));
    press(PLAY);
    // the slider seeks where it is let go
    final MouseEvent release = new MouseEvent(vcr.positionSlider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        vcr.positionSlider.setValue(1400);
        vcr.mouseReleased(release);
      }
    });
    assertEquals("p4", payloads(800));
    press(FORWARD);
    Thread.sleep(1000);
    assertFalse(vcr.isPlaying());
    // Ctrl on play loops: the end starts the recording again
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        ImageToggleButton play = vcr.vcrButtons[PLAY];
        play.dispatchEvent(new MouseEvent(play, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false, 0));
        play.dispatchEvent(new MouseEvent(play, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        play.dispatchEvent(new MouseEvent(play, MouseEvent.MOUSE_RELEASED, 0,
            InputEvent.CTRL_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
      }
    });
    String twice = payloads(3500);
    assertTrue(twice, twice.indexOf("p1 p2 p3 p4 p1 p2") != -1);
  }

  @Test
  public void encryptedRecordingNeedsItsKey() throws Exception {
    CipherParameters cipher = new CipherParameters("alg=blowfish,blm=cbc,pad=pkcs5padding");
    cipher.setKeyParameters(new KeyParameters("ALG=BLOWFISH,KEY=" + new String(Base64.encode("secret77".getBytes(), false)) + ",VRF=FALSE"));
    File sdpFile = record(tempDir("vcrkey"), "239.77.12.2", 46102, cipher);
    assertNotNull(SessionDescription.fromFile(sdpFile.getPath()).getAttribute("mvcr_cipherkey"));
    CipherParameters wrong = new CipherParameters(cipher.toString());
    wrong.setKeyParameters(new KeyParameters("ALG=BLOWFISH,KEY=" + new String(Base64.encode("wrong123".getBytes(), false)) + ",VRF=FALSE"));
    final boolean[] started = { true };
    final File f = sdpFile;
    final CipherParameters w = wrong;
    new Thread(new Runnable() {
      public void run() {
        try {
          started[0] = play(f, w, false);
        } catch (Exception e) {
          fail(e.toString());
        }
      }
    }).start();
    MainWindowTest.click(MainWindowTest.waitFor(javax.swing.JDialog.class, Messages.getBundle().getString("failedStartingPlaybackHeader")), "OK");
    Thread.sleep(500);
    assertFalse(started[0]);
    close();
    assertTrue(play(sdpFile, cipher, false));
    press(PLAY);
    assertEquals("p1 p2 p3 p4", payloads(1800));
  }

  static void all(Container c, Class type, Vector found) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      if (type.isInstance(c.getComponent(i))) found.addElement(c.getComponent(i));
      if (c.getComponent(i) instanceof Container) all((Container) c.getComponent(i), type, found);
    }
  }

  static byte[] read(File f) throws Exception {
    java.io.RandomAccessFile in = new java.io.RandomAccessFile(f, "r");
    byte[] data = new byte[(int) in.length()];
    in.readFully(data);
    in.close();
    return data;
  }

  static String text(String key) {
    return Messages.getBundle().getString(key);
  }

  /** Types a chapter's name and time into the index dialog and confirms it. */
  static void chapter(String name, String time) throws Exception {
    IndexDialog d = (IndexDialog) MainWindowTest.waitFor(IndexDialog.class, null);
    Vector fields = new Vector();
    all(d, JTextField.class, fields);
    ((JTextField) fields.elementAt(0)).setText(name);
    ((JTextField) fields.elementAt(1)).setText(time);
    MainWindowTest.click(d, text("okButtonName"));
  }

  /** Selects the chapter of a name in the index window's tree, as a click on it does. */
  static void select(Window index, final String name) throws Exception {
    Vector trees = new Vector();
    all(index, JTree.class, trees);
    final JTree tree = (JTree) trees.firstElement();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < tree.getRowCount(); i++) {
          tree.expandRow(i);
        }
        for (int i = 0; i < tree.getRowCount(); i++) {
          if (tree.getPathForRow(i).getLastPathComponent().toString().equals(name)) tree.setSelectionRow(i);
        }
      }
    });
    Thread.sleep(300);
  }

  void index(Window window, String button, String name) throws Exception {
    if (name != null) select(window, name);
    MainWindowTest.click((Container) window, text(button));
  }

  /** A seek over a record with a damaged length goes on from the indexed record 20 s later. */
  @Test
  public void seekSkipsADamagedRecordByTheIndex() throws Exception {
    String name = new File(tempDir("vcrdamaged"), "web").getPath();
    java.io.RandomAccessFile rtp = new java.io.RandomAccessFile(name + ".rtp", "rw");
    java.io.RandomAccessFile idx = new java.io.RandomAccessFile(name + ".idx", "rw");
    VcrHeader header = new VcrHeader();
    header.channels = 1;
    header.marks = new int[] { 0 };
    rtp.write(header.toBytes());
    long[] offsets = new long[10];
    for (int i = 0; i < 10; i++) {
      offsets[i] = rtp.getFilePointer();
      PacketHeader record = new PacketHeader();
      record.channel = 1;
      record.length = i == 3 ? 0 : 20;
      record.timeDelta = i * 5000;
      rtp.write(record.toBytes());
      rtp.write(new byte[] { (byte) 0x80, 0, 0, (byte) i, 0, 0, 0, 0, 1, 2, 3, 4, 'p', 'a', 'y', 'l', 'o', 'a', 'd', '!' });
      IndexEntry entry = new IndexEntry();
      entry.timeDelta = i * 5000;
      entry.offset = offsets[i];
      idx.write(entry.toBytes());
    }
    rtp.close();
    idx.close();
    SessionConfig config = new SessionConfig();
    config.name = name;
    session = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), "127.0.0.1", 0, 0, 0, 0, 90,
        RtpConstants.MEDIA_WEB, true, false, true, null, null);
    RtpFilePlayer player = new RtpFilePlayer(null, session, config, RtpConstants.MEDIA_WEB);
    // the seeks run one after another, as on the player's thread
    long at = player.seekToTime(0, 40000);
    for (int i = 0; i < 10 && player.isPendingSeek(); i++) {
      player.setPendingSeek(false);
      at = player.seekToTime(at, player.seekTime);
    }
    assertFalse(player.isPendingSeek());
    // the last good record is at 10 s, so reading goes on from the one at 35 s
    assertEquals(offsets[7], player.dataPosition);
  }

  @Test
  public void chaptersBackAtTopLevelStaySiblings() {
    IndexWindow index = new IndexWindow(null, null);
    index.loadIndex("1 0 -1 A\n1 2 5 B\n1 0 -1 C\n1 0 -1 D\n1 0 -1 E\n");
    assertEquals("1 0 -1 A\n1 1 5 B\n1 0 -1 C\n1 0 -1 D\n1 0 -1 E\n", index.toText());
  }

  @Test
  public void chaptersAreEditedSavedLoadedAndJumpedTo() throws Exception {
    File file = new File(recording.getParentFile(), "INDEX");
    file.delete();
    assertTrue(play(recording, null, true));
    Vector buttons = new Vector();
    all(vcr, ImageToggleButton.class, buttons);
    final ImageToggleButton indexButton = (ImageToggleButton) buttons.lastElement();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        indexButton.doClick();
      }
    });
    Window window = MainWindowTest.waitFor(IndexWindow.class, null);
    index(window, "addButtonName", null);
    chapter("Part", "");
    index(window, "addButtonName", null);
    chapter("Part 2", "00:00:01");
    index(window, "insertButtonName", "Part");
    chapter("Intro", "00:00:00");
    index(window, "editButtonName", "Intro");
    chapter("Begin", "00:00:00");
    // removing a chapter leaves the times of the others, "Part 2" beside "Part" too
    index(window, "removeButtonName", "Part");
    index(window, "saveButtonName", null);
    assertEquals("1 0 0 Begin\n1 0 1000 Part 2\n", new String(read(file)));
    java.io.FileWriter w = new java.io.FileWriter(file);
    w.write("1 0 -1 Story\n1 1 1100 Last\n");
    w.close();
    index(window, "loadButtonName", null);
    select(window, "Story");
    select(window, "Last");
    assertEquals(1100, vcr.localPlayback.getCurrentTime(), 50);
  }
}
