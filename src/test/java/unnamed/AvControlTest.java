package unnamed;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.event.VolumeListener;

/**
 * Talking through AvControl, as the microphone and speaker buttons, the middle mouse button and
 * the mute item do, on an agent started as the session launcher starts it, in loopback on
 * 127.0.0.1; the no-private restriction; the debug dump.
 */
public class AvControlTest {

  private static AudioAgentWrapper audio;
  private static int port;
  private static volatile int speaker;

  @BeforeClass
  public static void startInLoopback() throws Exception {
    System.setProperty("mstar.audio.codec", "0");
    audio = AvControl.getAudioAgent();
    AvControl.addVolumeListener(new VolumeListener() {
      public void setMicLevel(int level) {}
      public void setSpeakerLevel(int level) { speaker = Math.max(speaker, level); }
    });
    join(new Properties());
  }

  private static void join(Properties restrictions) throws Exception {
    audio.setAgentRestrictions(restrictions);
    audio.setAgentMode(AudioAgentControl.MODE_DEFAULT);
    port = 24000 + 4 * (int) (Math.random() * 2000);
    // Sends to port + 2, where anotherParticipantIsHeard puts the other participant.
    audio.agentJoin("127.0.0.1", port, port + 2, 0, null, null, "", "audio", "PCMU");
    audio.agentStart();
  }

  @AfterClass
  public static void stop() {
    audio.agentStop();
  }

  @Before
  public void quiet() throws Exception {
    audio.getAudioControl().setProperty("mstar.audio.loopback", Boolean.TRUE);
    AvControl.setMicEnabled(false);
    AvControl.setPublicMuted(false);
    AvControl.setMicMuted(true);
    Thread.sleep(300);
    speaker = 0;
  }

  private static int speakerAfter(int ms) throws Exception {
    speaker = 0;
    Thread.sleep(ms);
    return speaker;
  }

  @Test
  public void microphoneButtonTalksAndSpeakerButtonListens() throws Exception {
    AvControl.setMicEnabled(true);
    assertTrue(audio.getAudioControl().isSending());
    assertTrue("heard in loopback", speakerAfter(600) > 0);
    AvControl.setMicMuted(false);
    assertFalse(audio.getAudioControl().isReceiving());
    assertEquals(0, speakerAfter(400));
  }

  @Test
  public void mutedPublicAudioIsNotPlayed() throws Exception {
    AvControl.setMicEnabled(true);
    AvControl.setPublicMuted(true);
    Thread.sleep(200);
    assertEquals(0, speakerAfter(400));
    AvControl.setPublicMuted(false);
    assertTrue(speakerAfter(500) > 0);
  }

  @Test
  public void anotherParticipantIsHeard() throws Exception {
    audio.getAudioControl().setProperty("mstar.audio.loopback", Boolean.FALSE);
    AvControl.setMicMuted(true);
    // The member registry reports the new audio source, and the agent plays it.
    prineto.agent.audio.AudioAgent peer = AudioTalkTest.join(7007, port + 2, port);
    try {
      peer.getAudioControl().setSending(true);
      assertTrue("peer heard", speakerAfter(1500) > 0);
    } finally {
      AudioTalkTest.leave(peer);
    }
  }

  @Test
  public void joiningAgainStartsWithoutTheMembersOfTheSessionLeft() throws Exception {
    RtpSession2 group = (RtpSession2) audio.getAgent().getConnection();
    Integer peerId = new Integer(7011);
    prineto.agent.audio.AudioAgent peer = AudioTalkTest.join(7011, port + 2, port);
    for (int i = 0; i < 100 && !group.sessionTable.containsKey(peerId); i++) {
      Thread.sleep(100);
    }
    assertTrue(group.sessionTable.containsKey(peerId));
    // Left as the session launcher leaves; the peer goes meanwhile. A member kept from before
    // would never be reported again, and so never played.
    audio.agentStop();
    audio.agentLeave();
    audio.agentReset(false);
    AudioTalkTest.leave(peer);
    // on other ports: a closed socket that a receiver still reads frees its port a moment later
    join(new Properties());
    assertFalse(group.sessionTable.containsKey(peerId));
  }

  @Test
  public void middleMouseButtonPushesToTalk() throws Exception {
    audio.getAudioControl().setProperty("mstar.audio.pushtotalk", Boolean.TRUE);
    JPanel area = new JPanel();
    AvControl.addMouseListenerTo(area);
    java.awt.event.MouseListener ptt = area.getMouseListeners()[0];
    long now = System.currentTimeMillis();
    ptt.mousePressed(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, now,
        InputEvent.BUTTON2_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON2));
    assertTrue(audio.getAudioControl().isSending());
    ptt.mouseReleased(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, now + 500, 0, 5, 5, 1, false,
        MouseEvent.BUTTON2));
    assertFalse(audio.getAudioControl().isSending());

    // A left click does not talk.
    ptt.mousePressed(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, now + 900,
        InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
    assertFalse(audio.getAudioControl().isSending());
    audio.getAudioControl().setProperty("mstar.audio.pushtotalk", Boolean.FALSE);
  }

  /** The microphone button of a control panel, found by one of its two tooltips. */
  private static ImageToggleButton microphoneButton(java.awt.Container c, String tip1, String tip2) {
    java.awt.Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof ImageToggleButton) {
        String tip = ((ImageToggleButton) children[i]).getToolTipText();
        if (tip1.equals(tip) || tip2.equals(tip)) return (ImageToggleButton) children[i];
      }
      if (children[i] instanceof java.awt.Container) {
        ImageToggleButton found = microphoneButton((java.awt.Container) children[i], tip1, tip2);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void walkieTalkiePreferenceSwitchesTheMicrophoneButtons() {
    java.util.ResourceBundle bundle = Messages.getBundle();
    String walkie = bundle.getString("walkieTalkieAudioToolTip");
    String toggle = bundle.getString("toggleToSendAudioToolTip");
    AudioControlPanel controller = AvControl.createController(AudioControlPanel.MODE_COMPACT);
    ImageToggleButton mic = microphoneButton(controller.getPanel(), walkie, toggle);
    AudioSettingsPanel page = (AudioSettingsPanel) audio.getSettingsPanel();
    javax.swing.JCheckBox box = AudioSettingsPanelTest.checkBox(page, bundle.getString("walkieTalkieButtonName"));

    box.setSelected(false);
    page.apply();
    assertEquals(toggle, mic.getToolTipText());
    box.setSelected(true);
    page.apply();
    assertEquals(walkie, mic.getToolTipText());
    AvControl.removeController(controller);
  }

  @Test
  public void noPrivateRestrictionRefusesPrivateTalk() throws Exception {
    audio.agentStop();
    Properties restrictions = new Properties();
    restrictions.setProperty("restrict.global.no-private", "1");
    join(restrictions);
    assertFalse(audio.canSendPrivateAudio());
    assertFalse(audio.getAudioControl().setSendingTo(true, new int[] { 5 }));
    assertFalse(audio.getAudioControl().isSending());
  }

  @Test
  public void debugDumpDescribesTheAgent() {
    PrintStream out = System.out;
    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    System.setOut(new PrintStream(dump, true));
    try {
      AudioAgentWrapper.dumpDebugInfo();
    } finally {
      System.setOut(out);
    }
    assertTrue(dump.toString().indexOf("Audio Connection") >= 0);
    assertTrue(dump.toString().indexOf("+ loopback: true") >= 0);
  }
}
