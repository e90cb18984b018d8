package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.swing.JCheckBoxMenuItem;

import org.junit.Test;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.gfx.PrinetoMainFrame;

/**
 * The video window as the participants window owns it: the size menu (small, normal, large;
 * small is left out on Linux) scales the selected video; the video preferences' resizable setting
 * turns the size menu on and off; the popup's "video follows audio" item sets that preference.
 */
public class VideoFrameTest {

  static {
    // the audio agent, which AvControl builds, runs on the audio stand-in with PCMU only
    System.setProperty("mstar.audio.codec", "0");
  }

  private static JCheckBoxMenuItem popupItem(Container c, String text) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof JCheckBoxMenuItem && text.equals(((JCheckBoxMenuItem) children[i]).getText())) {
        return (JCheckBoxMenuItem) children[i];
      }
      if (children[i] instanceof Container) {
        JCheckBoxMenuItem item = popupItem((Container) children[i], text);
        if (item != null) {
          return item;
        }
      }
    }
    return null;
  }

  @Test
  public void sizeMenuResizableAndVideoFollowsAudio() throws Exception {
    PrinetoMainFrame.addPrefTab(Messages.getBundle().getString("videoPrefTitle"));
    VideoManager video = VideoManager.getInstance();
    CorridorFrame corridor = new CorridorFrame();
    VideoFrame frame = corridor.getVideoFrame();
    PrinetoMainFrame.addFrame(frame, VideoFrame.toolImage, "Video", null, 'V');
    video.setVideoListener(corridor);
    video.setAgentMode(0);
    VideoCodecChain chain = new VideoCodecChain(new VideoFormat(VideoFormat.JPEG_RTP,
        new Dimension(352, 288), -1, Format.byteArray, -1f), new Dimension(176, 144), new Integer(1));
    PrinetoRenderer renderer = chain.createRenderer(new Dimension(352, 288), VideoFormat.JPEG_RTP);
    frame.setRenderer(renderer);
    frame.setTarget(renderer.getComponent());
    frame.setActive(true);
    frame.setVisible(true);
    Thread.sleep(500);

    assertEquals(2, frame.sizeMenu.getItemCount());
    frame.largeSizeItem.doClick();
    assertEquals(new Dimension(704, 576), renderer.getComponent().getSize());
    frame.setRenderer(renderer);
    assertEquals(new Dimension(704, 576), renderer.getComponent().getSize());
    frame.normalSizeItem.doClick();
    assertEquals(new Dimension(352, 288), renderer.getComponent().getSize());

    // the preferences tab's resizable setting reaches the window through the participants window
    VideoPreferences settings = VideoDeviceHandler.getStatsHandler();
    settings.setResizeVideoWindow(false);
    assertFalse(frame.sizeMenu.isEnabled());
    settings.setResizeVideoWindow(true);
    assertTrue(frame.sizeMenu.isEnabled());

    // the popup's "video follows audio" item
    Component target = renderer.getComponent();
    target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
    JCheckBoxMenuItem follow = null;
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length && follow == null; i++) {
      if (windows[i].isShowing()) {
        follow = popupItem(windows[i], Messages.getBundle().getString("videoFollowButtonName"));
      }
    }
    boolean follows = settings.isVideoFollowsAudio();
    assertEquals(follows, follow.isSelected());
    follow.doClick();
    assertEquals(!follows, settings.isVideoFollowsAudio());
    frame.dispose();
    corridor.dispose();
  }
}
