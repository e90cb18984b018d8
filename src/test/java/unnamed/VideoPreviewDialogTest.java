package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The device preview dialog opens the camera, runs its source and format dialogs and closes again.
 */
public class VideoPreviewDialogTest {

  private static JButton button(Container c, String text) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof JButton && text.equals(((JButton) children[i]).getText())) {
        return (JButton) children[i];
      }
      if (children[i] instanceof Container) {
        JButton b = button((Container) children[i], text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  @Test
  public void previewRunsTheSourceAndFormatDialogsAndCloses() throws Exception {
    final VideoPreviewDialog dialog = new VideoPreviewDialog(0, null);
    Thread modal = new Thread() {
      public void run() {
        dialog.setVisible(true);
      }
    };
    modal.start();
    for (int i = 0; i < 50 && !dialog.isShowing(); i++) {
      Thread.sleep(100);
    }
    assertTrue(dialog.isShowing());

    JButton source = button(dialog.getContentPane(), Messages.getBundle().getString("sourceButtonName"));
    source.doClick();
    for (int i = 0; i < 50 && !source.isEnabled(); i++) {
      Thread.sleep(100);
    }
    assertTrue(source.isEnabled());

    JButton format = button(dialog.getContentPane(), Messages.getBundle().getString("formatButtonName"));
    format.doClick();
    for (int i = 0; i < 50 && !format.isEnabled(); i++) {
      Thread.sleep(100);
    }
    assertTrue(format.isEnabled());

    button(dialog.getContentPane(), Messages.getBundle().getString("closeButtonName")).doClick();
    modal.join(5000);
    assertFalse(modal.isAlive());
    assertFalse(dialog.isShowing());
  }
}
