package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * A toggle switch shown in a window, switched on and off.
 */
public class ToggleSwitchTest {

    private static void flush() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void switchingTakesTheSizeOfTheNewState() throws Exception {
        final ToggleSwitch toggle = new ToggleSwitch(false);
        final JFrame frame = new JFrame();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                JPanel panel = new JPanel();
                panel.add(toggle);
                frame.getContentPane().add(panel);
                frame.setSize(200, 100);
                frame.setVisible(true);
            }
        });
        flush();
        assertEquals(new Dimension(9, 20), toggle.getSize());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                toggle.setSelected(true);
            }
        });
        flush();
        assertEquals(new Dimension(40, 9), toggle.getSize());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }
}
