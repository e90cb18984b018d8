package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * The bundle holds every key that a class reads when it loads, with usable mnemonics and
 * accelerators, and its patterns are filled as the callers pass their arguments.
 */
public class MessagesTest {

  /** Every class whose static initialiser reads keys; a missing key fails its initialisation. */
  private static final String CLASSES = "prineto.app.vnc.VNCServer prineto.gfx.PrinetoMainFrame "
      + "AudioAgentWrapper AudioSettingsPanel AudioSetupPanel AudioStatsPanel AvControl "
      + "AwayMessageDialog BrowserSettingsPanel CertificateClassLoader ChangePermissionsDialog "
      + "ChatConstants ChatInputPanel ChatMain ChatPrefLabels ColorTable ConnectionStatsPanel "
      + "ConnectionTypePanel CorridorSettingsPanel DeletePagesDialog DeviceSelectorPanel "
      + "DialogButtons DividerToolTips DocVideoBar DownloadStatsView FileDistributor2 "
      + "FilePropertiesPanel FontChooser GraphObject IdentityPanel IndexDialog IndexWindow "
      + "InputHandler LauncherStrings LayerSelector LocalStrings LocalePanel LogoPanel "
      + "MediaServerClient MediaTypeDialog MemberInfoFrame MenuResources MmsFileSystemView "
      + "NameDialog OpHandler OpenHostDialog OpenUrlDialog Page PageConflictDialog PageRangeDialog "
      + "PageSelector ParticipantNames ParticipantTile PlaybackDialog PortalEditorPanel "
      + "PortalPages PreferencesDialog PreferencesPanel PrintPreviewDialog PrivateChatFrame "
      + "PrivateMediaPrefsPanel RecordingDirectoryPanel RequestManager ScreenCapture ScreenPrinter "
      + "SdpConfigPanel SdpFileChooserPanel SecurityInfoDialog SessionChooser SessionPageBuilder "
      + "SessionPilot SourceListPanel SplashScreen StartupWizard StatsPanel StreamStatsPanel "
      + "UiStrings UiStrings2 UploadStatsView VcrPanel VideoCodecChain VideoDeviceHandler "
      + "VideoFrame VideoManager VideoPanel VideoPreviewDialog VideoSourcePanel VideoStatsPanel "
      + "ViewerChooserDialog VoiceEngineAudioDevice VolumeControlPanel WebPanel WebSession "
      + "WebSessionManager WelcomePanel WhiteboardConstants WhiteboardToolbar";

  @Test
  public void stringClassesLoadAndKeysParse() throws Exception {
    // Error dialogs of initialisers that load native libraries are only logged.
    System.setProperty("mStar.ttyonly", "true");
    String[] names = CLASSES.split(" ");
    for (int i = 0; i < names.length; i++) {
      String name = names[i].indexOf('.') < 0 ? "unnamed." + names[i] : names[i];
      Class.forName(name, true, getClass().getClassLoader());
    }
    ResourceBundle bundle = Messages.getBundle();
    for (Enumeration e = bundle.getKeys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = bundle.getString(key);
      if (key.endsWith("Mnemonic")) {
        assertEquals(key, 1, value.length());
      } else if (key.indexOf("Accelerator") >= 0) {
        assertNotNull(key, KeyStroke.getKeyStroke(NetUtil.controlToMeta(value)));
      }
    }
  }

  @Test
  public void formatTakesOneValueAnArrayOrAVector() {
    assertEquals("Leave x?", Messages.format("Leave {0}?", "x"));
    assertEquals("a - b", Messages.format("{0} - {1}", new String[] { "a", "b" }));
    Vector v = new Vector();
    v.add("a");
    v.add(new Integer(3));
    assertEquals("a by 3", Messages.format("{0} by {1}", v));
  }
}
