package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.Provider;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import prineto.nativeinterface.VoiceEngine;

/**
 * The audio device on the stand-in engine: a sound clip that ends by itself (the private chat
 * sound), the playout delay that lip sync sets, the local source following the SSRC, and the
 * property rules.
 */
public class VoiceEngineAudioDeviceTest {

  private AudioAgent agent;
  private AudioDevice device;

  @BeforeClass
  public static void useCodecOfTheStandIn() {
    System.setProperty("mstar.audio.codec", "0");
  }

  @Before
  public void open() throws Exception {
    agent = (AudioAgent) Provider.getInstance().create("prineto.agent.audio.AudioAgent");
    device = agent.getAudioDevice();
    device.open();
  }

  @After
  public void dispose() throws Exception {
    AudioTalkTest.leave(agent);
  }

  /** An RTP packet of 20 ms of PCMU from the given source. */
  private static byte[] packet(int ssrc, int seq) {
    byte[] p = new byte[12 + 160];
    p[0] = (byte) 0x80;
    p[3] = (byte) seq;
    p[8] = (byte) (ssrc >> 24); p[9] = (byte) (ssrc >> 16); p[10] = (byte) (ssrc >> 8); p[11] = (byte) ssrc;
    for (int i = 12; i < p.length; i++) p[i] = (byte) (i % 2 == 0 ? 0x10 : 0x90);
    return p;
  }

  @Test
  public void aClipThatIsNotLoopingStopsAtItsEnd() throws Exception {
    final Vector events = new Vector();
    device.addEventListener(new AudioEventListener() {
      public void handleEvent(AudioEvent event) { events.addElement(event); }
    });
    ByteBufferAudioClip sound = new ByteBufferAudioClip(new byte[3200], 0, false);
    device.playClip(sound);
    assertTrue(device.isClipPlaying(sound));
    Thread.sleep(600);
    assertFalse(device.isClipPlaying(sound));
    AudioEvent last = (AudioEvent) events.lastElement();
    assertEquals(524290, last.getType());
    assertSame(sound, last.getAttribute(AudioEvent.AUDIO_CLIP));
  }

  @Test
  public void aClipReadsOnlyItsOwnContent() {
    byte[] out = new byte[8];
    assertEquals(2, new ByteBufferAudioClip(new byte[] {0, 0, 5, 6}, 2, 4, 0, false).read(out, 0, 8));
    assertEquals("a looping clip with nothing recorded", 0, new ByteBufferAudioClip(0, true).read(out, 0, 8));
  }

  @Test
  public void lipSyncDelayReachesTheEngineCappedAndInSteps() throws Exception {
    device.setReceiveEnabled(true);
    device.openSource(77);
    device.receiveRtp(77, packet(77, 1), 0, 172);
    int channel = device.findSource(77).channel;
    assertTrue(channel >= 0);
    ExtendedValueProvider sync = (ExtendedValueProvider) device;
    VoiceEngine engine = VoiceEngine.getVoiceEngine();

    sync.setValue(77, 200);
    assertEquals(200, engine.getDelayEstimate(channel));
    sync.setValue(77, 210);
    assertEquals("changes under 20 ms are ignored", 200, engine.getDelayEstimate(channel));
    sync.setValue(77, 2000);
    assertEquals("capped at 500 ms", 500, engine.getDelayEstimate(channel));
  }

  @Test
  public void theLocalSourceFollowsTheSsrc() {
    int ssrc = ((Integer) device.getProperty("mstar.audio.ssrc")).intValue();
    assertNotNull(device.findSource(ssrc));
    device.setProperty("mstar.audio.ssrc", new Integer(4242));
    assertNotNull(device.findSource(4242));
    assertNull(device.findSource(ssrc));
  }

  @Test
  public void propertiesReachTheEngineAndUnknownOnesAreRefused() {
    device.setProperty("mstar.audio.vad", new Integer(2));
    assertEquals(new Integer(2), device.getProperty("mstar.audio.vad"));
    device.setProperty("mstar.audio.vad", new Integer(-1));
    assertEquals(new Integer(0), device.getProperty("mstar.audio.vad"));
    device.setProperty("mstar.audio.ecmode", new Integer(1));
    assertEquals("mode 1 reaches the engine as 2", new Integer(2), device.getProperty("mstar.audio.ecmode"));
    try {
      device.setProperty("mstar.audio.nosuch", Boolean.TRUE);
      fail();
    } catch (NumberFormatException expected) {
    }
  }
}
