package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.Provider;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.VolumeListener;

/**
 * The audio test dialog (record the microphone, play it back, play the reference sound) and the
 * volume popup, on the stand-in engine and mixer.
 */
public class VolumeControlPanelTest {

  private AudioAgent agent;
  private VolumeControlPanel panel;
  private final Vector events = new Vector();
  private volatile int micLevel, speakerLevel;

  @BeforeClass
  public static void useCodecOfTheStandIn() {
    System.setProperty("mstar.audio.codec", "0");
  }

  @Before
  public void build() {
    agent = (AudioAgent) Provider.getInstance().create("prineto.agent.audio.AudioAgent");
    agent.getVolumeSource().addVolumeListener(new VolumeListener() {
      public void setMicLevel(int level) { micLevel = Math.max(micLevel, level); }
      public void setSpeakerLevel(int level) { speakerLevel = Math.max(speakerLevel, level); }
    });
    agent.getAudioDevice().addEventListener(new AudioEventListener() {
      public void handleEvent(AudioEvent event) { events.addElement(new Integer(event.getType())); }
    });
    panel = new VolumeControlPanel(agent);
    panel.refreshControls();
  }

  @After
  public void dispose() throws Exception {
    panel.release();
    AudioTalkTest.leave(agent);
  }

  private static void collect(Container c, Class type, Vector found) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i])) found.addElement(children[i]);
      if (children[i] instanceof Container) collect((Container) children[i], type, found);
    }
  }

  /** The toggles in their row: play, record, reference. */
  private JToggleButton toggle(int index) {
    Vector found = new Vector();
    collect(panel, JToggleButton.class, found);
    return (JToggleButton) found.elementAt(index);
  }

  private JButton stopButton() {
    Vector found = new Vector();
    collect(panel, JButton.class, found);
    return (JButton) found.elementAt(0);
  }

  @Test
  public void recordsTheMicrophoneAndPlaysItBack() throws Exception {
    JToggleButton play = toggle(0), record = toggle(1);
    assertFalse("nothing to play before a recording", play.isEnabled());

    record.doClick();
    Thread.sleep(500);
    assertTrue(agent.getAudioDevice().isRecording(null));
    assertTrue("mic level " + micLevel, micLevel > 0);
    stopButton().doClick();
    assertFalse(agent.getAudioDevice().isRecording(null));
    assertTrue(play.isEnabled());

    play.doClick();
    Thread.sleep(500);
    assertTrue("speaker level " + speakerLevel, speakerLevel > 0);
    stopButton().doClick();
    Thread.sleep(200);
    assertEquals(new Integer(524296), events.elementAt(1));
    assertTrue(events.contains(new Integer(524290)));
    assertTrue(record.isEnabled());
  }

  @Test
  public void playsTheReferenceSoundUntilStopped() throws Exception {
    toggle(2).doClick();
    Thread.sleep(300);
    assertEquals(new Integer(524289), events.firstElement());
    assertFalse("recording is locked while the reference plays", toggle(1).isEnabled());
    stopButton().doClick();
    Thread.sleep(200);
    assertTrue(events.contains(new Integer(524290)));
    assertTrue(toggle(1).isEnabled());
  }

  @Test
  public void volumePopupSetsTheSpeakerGain() throws Exception {
    GainSliderPanel popup = new GainSliderPanel(agent.getMixerControl());
    Vector sliders = new Vector();
    collect(popup, JSlider.class, sliders);
    JSlider popupSpeaker = (JSlider) sliders.elementAt(1);
    int gain = popupSpeaker.getValue() == 100 ? 120 : 100;
    popupSpeaker.setValue(gain);
    assertEquals(gain, agent.getMixerControl().getCurrentOutputGain());

    // The test panel's speaker slider (its second) follows the mixer.
    sliders.clear();
    collect(panel, JSlider.class, sliders);
    assertEquals(gain, ((JSlider) sliders.elementAt(1)).getValue());
    popup.release();
  }
}
