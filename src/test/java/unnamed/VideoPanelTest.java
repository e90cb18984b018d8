package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first-run wizard's video step lists the camera and stores the chosen one.
 */
public class VideoPanelTest {

  static {
    // the audio agent, which AvControl builds, runs on the audio stand-in with PCMU only
    System.setProperty("mstar.audio.codec", "0");
  }

  @Test
  public void videoStepStoresTheChosenCamera() {
    AvControl.getVideoAgent();
    VideoPanel step = new VideoPanel(null);
    assertTrue(step.hasDevices());
    PreferenceStore.getInstance().setUserValue("prineto.video.video_device_index", "3");
    step.applySelection();
    assertEquals(0, PreferenceStore.getInstance().getInt("prineto.video.video_device_index", -1));
  }
}
