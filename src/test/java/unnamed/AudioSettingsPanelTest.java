package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.Provider;

/**
 * The audio preferences page: Apply stores the settings and hands them to the audio system;
 * Defaults restores the default choices.
 */
public class AudioSettingsPanelTest {

  private AudioAgent agent;
  private AudioSettingsPanel page;
  private final ResourceBundle bundle = Messages.getBundle();

  @BeforeClass
  public static void useCodecOfTheStandIn() {
    System.setProperty("mstar.audio.codec", "0");
  }

  @Before
  public void build() {
    agent = (AudioAgent) Provider.getInstance().create("prineto.agent.audio.AudioAgent");
    page = new AudioSettingsPanel(agent);
  }

  @After
  public void dispose() throws Exception {
    AudioTalkTest.leave(agent);
  }

  private static Component find(Container c, String text, Class type) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i])) {
        if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText()))
          return children[i];
        if (children[i] instanceof JComboBox && ((JComboBox) children[i]).getItemCount() > 0
            && text.equals(((JComboBox) children[i]).getItemAt(0)))
          return children[i];
      }
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], text, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  static javax.swing.JCheckBox checkBox(Container c, String text) {
    return (javax.swing.JCheckBox) find(c, text, javax.swing.JCheckBox.class);
  }

  @Test
  public void applyStoresTheSettingsAndDefaultsRestoresThem() {
    AbstractButton loopback = (AbstractButton) find(page, bundle.getString("audioLoopbackButtonName"), AbstractButton.class);
    JComboBox vad = (JComboBox) find(page, bundle.getString("choiceTextOff"), JComboBox.class);
    loopback.setSelected(true);
    vad.setSelectedIndex(3);
    page.apply();

    PreferenceStore prefs = PreferenceStore.getInstance();
    assertEquals("true", prefs.getValue("prineto.audio.audio_loopback"));
    assertEquals("2", prefs.getValue("prineto.audio.vad"));
    assertTrue(agent.getConnection().isLoopback());
    assertEquals(new Integer(2), agent.getAudioDevice().getProperty("mstar.audio.vad"));

    ((AbstractButton) find(page, bundle.getString("defaultSettingsButtonName"), AbstractButton.class)).doClick();
    assertFalse(loopback.isSelected());
    assertEquals(1, vad.getSelectedIndex());
    page.apply();
    assertEquals("false", prefs.getValue("prineto.audio.audio_loopback"));
    assertFalse(agent.getConnection().isLoopback());
    assertEquals(new Integer(0), agent.getAudioDevice().getProperty("mstar.audio.vad"));
  }
}
