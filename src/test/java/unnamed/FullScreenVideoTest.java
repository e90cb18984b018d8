package unnamed;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.junit.Test;

import prineto.gfx.PrinetoMainFrame;

/**
 * Tools > Full Screen: the participants window shows the video over the whole screen until the
 * full screen key is pressed again.
 */
public class FullScreenVideoTest {

  static {
    // the audio agent, which AvControl builds, runs on the audio stand-in with PCMU only
    System.setProperty("mstar.audio.codec", "0");
  }

  private static FullScreenVideoWindow showing() {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i] instanceof FullScreenVideoWindow && windows[i].isShowing()) {
        return (FullScreenVideoWindow) windows[i];
      }
    }
    return null;
  }

  @Test
  public void fullScreenUntilTheKeyIsPressedAgain() throws Exception {
    String title = Messages.getBundle().getString("videoPrefTitle");
    PrinetoMainFrame.addPrefTab(title);
    AvControl.getVideoAgent();
    PrinetoMainFrame.addPrefPanel(title, VideoDeviceHandler.getStatsHandler());
    final CorridorFrame corridor = new CorridorFrame();
    Thread overlay = new Thread() {
      public void run() {
        corridor.enterOverlayMode();
      }
    };
    overlay.start();
    FullScreenVideoWindow window = null;
    for (int i = 0; i < 50 && window == null; i++) {
      Thread.sleep(100);
      window = showing();
    }
    Thread.sleep(500);
    Rectangle screen = window.getGraphicsConfiguration().getBounds();
    assertEquals(screen.getSize(), window.getSize());

    JComponent keys = window.getRootPane();
    keys.dispatchEvent(new KeyEvent(keys, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
    overlay.join(5000);
    assertFalse(overlay.isAlive());
    assertNull(showing());
    corridor.dispose();
  }
}
