package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.media.Format;
import javax.media.format.VideoFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Own camera video sent by the video agent reaches a peer on loopback, where it is decoded and
 * drawn as a participant tile does it; stopping the agent stops it; Apply in the video preferences
 * tab changes what is sent; a new agent mode hands the lip sync preference on.
 */
public class VideoManagerTest {

  static {
    // the audio agent, which AvControl builds, runs on the audio stand-in with PCMU only
    System.setProperty("mstar.audio.codec", "0");
  }

  private static final int SEND_PORT = 41110;
  private static final int PEER_PORT = 41112;

  private static VideoManager video;
  private static VideoCodecChain chain;
  private static Frame window;
  private static final int[] received = new int[3]; // frames, bytes of the current frame, bytes of the last
  private static final Vector lipsync = new Vector(); // what the participants window is told

  @BeforeClass
  public static void join() throws Exception {
    DatagramSession peer = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(),
        "127.0.0.1", SEND_PORT, PEER_PORT, 1, null, 0, 31, RtpConstants.MEDIA_VIDEO,
        false, false, true, new Integer(4711), null, null);
    chain = new VideoCodecChain(new VideoFormat(VideoFormat.JPEG_RTP, new Dimension(352, 288), -1,
        Format.byteArray, -1f), new Dimension(352, 288), new Integer(4711));
    window = new Frame();
    window.add(chain.getComponent());
    window.pack();
    window.setVisible(true);
    chain.setShowing(true);
    new QueueWorker(new Combiner() {
      public Object combine(Object packet, Object key) {
        RtpPacket p = (RtpPacket) packet;
        chain.processFrame(p, p.marker, p.marker);
        synchronized (received) {
          received[1] += p.payloadLength;
          if (p.marker) {
            received[0]++;
            received[2] = received[1];
            received[1] = 0;
          }
        }
        return null;
      }
    }, "videoQueue", peer.eventSink);

    video = VideoManager.getInstance();
    video.setVideoListener((ChatWindowControl) Proxy.newProxyInstance(
        ChatWindowControl.class.getClassLoader(), new Class[] { ChatWindowControl.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("setLipsync")) {
              lipsync.addElement(args[0]);
            }
            return null;
          }
        }));
    video.agentJoin("127.0.0.1", PEER_PORT, SEND_PORT, 1, null, null, null,
        RtpConstants.MEDIA_VIDEO, "H261");
    video.setAgentMode(0);
    video.setVideoEnabled(true);
  }

  @AfterClass
  public static void leave() {
    video.agentStop();
    window.dispose();
  }

  private static int frames() {
    synchronized (received) {
      return received[0];
    }
  }

  /** Waits for the given number of further frames and returns the size of the last one. */
  private static int awaitFrames(int count) throws InterruptedException {
    int target = frames() + count;
    for (int i = 0; i < 200 && frames() < target; i++) {
      Thread.sleep(50);
    }
    assertTrue("no video received", frames() >= target);
    synchronized (received) {
      return received[2];
    }
  }

  @Test
  public void cameraVideoReachesThePeerUntilStopped() throws Exception {
    video.agentStart();
    awaitFrames(3);
    Thread.sleep(500);
    // the camera's colour bars and its black clock line, not the renderer's grey background
    Point p = chain.getComponent().getLocationOnScreen();
    Robot robot = new Robot();
    Color top = robot.getPixelColor(p.x + 5, p.y + 5);
    Color bottom = robot.getPixelColor(p.x + 300, p.y + 286);
    assertFalse(top.getRed() == top.getGreen() && top.getGreen() == top.getBlue());
    assertTrue(bottom.getRed() < 40 && bottom.getGreen() < 40 && bottom.getBlue() < 40);

    video.agentStop();
    Thread.sleep(1000);
    int stopped = frames();
    Thread.sleep(1000);
    assertEquals(stopped, frames());
  }

  @Test
  public void cameraVideoStartsAgainAfterACameraThatGrabsNothing() throws Exception {
    video.agentStart();
    awaitFrames(3);
    // the camera stops delivering: more than fifty empty grabs in a row restart the capture
    VideoDeviceHandler.getInstance().close();
    Thread.sleep(8000);
    awaitFrames(3);
    video.agentStop();
  }

  @Test
  public void applyingALowerQualitySendsSmallerFrames() throws Exception {
    VideoSourcePanel prefs = VideoDeviceHandler.getStatsHandler();
    prefs.qualityCombo.setSelectedIndex(2);
    prefs.applyChanges();
    video.agentStart();
    awaitFrames(3);
    int high = awaitFrames(1);

    prefs.qualityCombo.setSelectedIndex(0);
    prefs.applyChanges();
    awaitFrames(2);
    int low = awaitFrames(1);
    video.agentStop();
    assertTrue(low + " not below " + high, low < high * 3 / 4);
  }

  @Test
  public void aCancelledCameraPickIsNotUsed() {
    VideoSourcePanel prefs = VideoDeviceHandler.getStatsHandler();
    prefs.reloadValues();
    String camera = VideoDeviceHandler.getInstance().getDeviceName();
    int stored = prefs.deviceCombo.getSelectedIndex();
    prefs.deviceCombo.setSelectedIndex(1 - stored);
    prefs.reloadValues(); // Cancel in the preferences window
    assertEquals(stored, prefs.deviceCombo.getSelectedIndex());
    assertEquals(camera, VideoDeviceHandler.getInstance().getDeviceName());
  }

  @Test
  public void aNewAgentModeKeepsTheLipSyncPreference() {
    PreferenceStore.getInstance().setUserValue("prineto.video.lipsync", "false");
    video.setAgentMode(0);
    assertEquals(Boolean.FALSE, lipsync.lastElement());
    PreferenceStore.getInstance().setUserValue("prineto.video.lipsync", "true");
    video.setAgentMode(0);
    assertEquals(Boolean.TRUE, lipsync.lastElement());
  }
}
