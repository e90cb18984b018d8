package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Whiteboard File > Import snapshot puts a picture from the sending camera on the page.
 */
public class CameraSnapshotTest {

  static {
    // the audio agent, which AvControl builds, runs on the audio stand-in with PCMU only
    System.setProperty("mstar.audio.codec", "0");
  }

  @Test
  public void importSnapshotPutsACameraPictureOnThePage() throws Exception {
    WhiteboardFixture wb = new WhiteboardFixture();
    VideoManager video = AvControl.getVideoAgent();
    try {
      video.setAudioSync(true);
      WhiteboardFixture.until("the camera sending", new WhiteboardFixture.Check() {
        public boolean holds() {
          return VideoDeviceHandler.getInstance() != null && VideoDeviceHandler.getInstance().transmitting;
        }
      });
      wb.menu("File->ImportSnapshot");
      wb.types("11");
    } finally {
      video.setAudioSync(false);
      wb.dispose();
    }
  }
}
