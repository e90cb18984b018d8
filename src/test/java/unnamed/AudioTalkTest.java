package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.Provider;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.VolumeListener;

/**
 * Talking and listening between audio agents on loopback: public talk looped back to oneself,
 * private talk between two agents, muted public audio and receive off. Needs the mAudio and
 * mMixer stand-ins on java.library.path.
 */
public class AudioTalkTest {

  private static final Random random = new Random();
  private AudioAgent first, second;

  @BeforeClass
  public static void useCodecOfTheStandIn() {
    // The stand-in engine codes PCMU only.
    System.setProperty("mstar.audio.codec", "0");
  }

  /**
   * Leaves the session. The agents are not disposed: that would terminate the one voice engine
   * that every agent of this process shares.
   */
  @After
  public void leave() throws Exception {
    leave(first);
    leave(second);
  }

  static void leave(AudioAgent agent) throws Exception {
    if (agent == null) return;
    agent.getAudioControl().dispose();
    agent.getConnection().destroy();
    agent.getAudioDevice().close();
  }

  /** The loudest speaker level the volume source reported. */
  private static final class Levels implements VolumeListener {
    volatile int speaker = 0;
    public void setMicLevel(int level) {}
    public void setSpeakerLevel(int level) { if (level > speaker) speaker = level; }
  }

  /** Builds an agent and joins it as AudioAgentWrapper.agentStart does. */
  static AudioAgent join(int ssrc, int port, int sendPort) throws Exception {
    AudioAgent agent = (AudioAgent) Provider.getInstance().create("prineto.agent.audio.AudioAgent");
    AudioDevice device = agent.getAudioDevice();
    device.setProperty("mstar.audio.ssrc", new Integer(ssrc));
    device.open();
    agent.getConnection().open(ssrc, "127.0.0.1", port, sendPort, 0, null,
        !device.getBooleanProperty("mstar.audio.enablertcp"));
    agent.getAudioControl().setReceiving(true);
    return agent;
  }

  private static int port() {
    return 20000 + 4 * random.nextInt(5000);
  }

  private static Levels listen(AudioAgent agent) {
    Levels levels = new Levels();
    agent.getVolumeSource().addVolumeListener(levels);
    return levels;
  }

  @Test
  public void talkWithLoopbackIsHeard() throws Exception {
    int p = port();
    first = join(1001, p, p);
    first.getAudioControl().setProperty("mstar.audio.loopback", Boolean.TRUE);
    Levels levels = listen(first);
    assertTrue(first.getAudioControl().setSending(true));
    Thread.sleep(700);
    assertTrue("speaker level " + levels.speaker, levels.speaker > 0);
  }

  @Test
  public void mutedPublicAudioAndReceiveOffAreNotHeard() throws Exception {
    int p = port();
    first = join(1002, p, p);
    first.getAudioControl().setProperty("mstar.audio.loopback", Boolean.TRUE);
    first.getConnection().setSourceFilter(new int[0]);
    Levels levels = listen(first);
    first.getAudioControl().setSending(true);
    Thread.sleep(500);
    assertEquals(0, levels.speaker);

    first.getConnection().setSourceFilter(null);
    assertTrue(first.getAudioControl().setReceiving(false));
    Thread.sleep(500);
    assertEquals(0, levels.speaker);
  }

  @Test
  public void privateTalkReachesOnlyTheChosenParticipant() throws Exception {
    int p = port(), q = p + 2;
    first = join(2001, p, q);
    second = join(2002, q, p);
    // ChannelRegistry reports the other side's audio; AudioAgentWrapper.onAudioStarted does this.
    second.getConnection().touchSource(2001);
    Levels levels = listen(second);

    assertTrue(first.getAudioControl().setSendingTo(true, new int[] { 2003 }));
    Thread.sleep(500);
    assertEquals("audio for another participant is not played", 0, levels.speaker);

    first.getAudioControl().setSendingTo(false, null);
    assertTrue(first.getAudioControl().setSendingTo(true, new int[] { 2002 }));
    Thread.sleep(700);
    assertTrue("speaker level " + levels.speaker, levels.speaker > 0);
  }

  @Test
  public void privateTalkMovedFromOneselfToAnotherIsNoLongerHeardBack() throws Exception {
    int p = port();
    first = join(2011, p, p + 2);
    Levels levels = listen(first);
    assertTrue(first.getAudioControl().setSendingTo(true, new int[] { 2011 }));
    Thread.sleep(700);
    assertTrue("speaker level " + levels.speaker, levels.speaker > 0);

    first.getAudioControl().setSendingTo(true, new int[] { 2012 });
    Thread.sleep(300);
    levels.speaker = 0;
    Thread.sleep(500);
    assertEquals(0, levels.speaker);
  }

  @Test
  public void aLocalPropertySetToNullIsRemoved() throws Exception {
    int p = port();
    first = join(3001, p, p);
    first.getAudioControl().setProperty("mstar.audio.walkietalkie", Boolean.TRUE);
    assertEquals(Boolean.TRUE, first.getAudioControl().setProperty("mstar.audio.walkietalkie", null));
    try {
      first.getAudioControl().getProperty("mstar.audio.walkietalkie");
      fail("the name is still held");
    } catch (NumberFormatException e) {
    }
  }
}
