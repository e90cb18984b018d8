package prineto.client;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prineto.app.basic.BasicFrame;
import prineto.gfx.MainWindowTest;
import unnamed.Messages;
import unnamed.PreferenceStore;
import unnamed.StartupWizard;

/**
 * The first start, with a bad option and no home folder: the usage, the first-run wizard, and the
 * notice that the home folder was made.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

  static File home;
  static ResourceBundle strings;

  @BeforeClass
  public static void start() throws Exception {
    home = File.createTempFile("firststart", "");
    home.delete();
    home.mkdirs();
    System.setProperty("user.home", home.getPath());
    System.setProperty("mstar.audio.codec", "0");
    new Thread(new Runnable() {
      public void run() {
        ProClient.main(new String[] { "-x" });
      }
    }).start();
    strings = Messages.getBundle();
  }

  @Test
  public void a_badOptionShowsTheUsage() throws Exception {
    Window usage = MainWindowTest.waitFor(JDialog.class, "Command Line Options");
    MainWindowTest.click(usage, strings.getString("okButtonName"));
  }

  @Test
  public void b_wizardStepsThroughAndFinishSaves() throws Exception {
    Window wizard = MainWindowTest.waitFor(StartupWizard.class, null);
    assertFalse(new File(home, ".prineto/prineto.properties").exists());
    MainWindowTest.click(wizard, strings.getString("nextButtonName"));
    MainWindowTest.setText(wizard, "Wizard User");
    for (int i = 0; i < 4; i++) {
      MainWindowTest.click(wizard, strings.getString("nextButtonName"));
    }
    MainWindowTest.click(wizard, strings.getString("backButtonName"));
    MainWindowTest.click(wizard, strings.getString("nextButtonName"));
    MainWindowTest.click(wizard, strings.getString("finishButtonName"));
    Thread.sleep(1000);
    assertFalse(wizard.isShowing());
    assertTrue(PreferenceStore.getInstance().fileExists());
    assertEquals("Wizard User", PreferenceStore.getInstance().getValue("prineto.user.name"));
  }

  @Test
  public void c_newHomeFolderIsReported() throws Exception {
    Window notice = MainWindowTest.waitFor(JDialog.class, strings.getString("userDirCreatedHeader"));
    MainWindowTest.click(notice, strings.getString("okButtonName"));
    MainWindowTest.waitFor(BasicFrame.class, null);
  }
}
