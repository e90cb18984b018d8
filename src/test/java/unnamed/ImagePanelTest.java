package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * An image panel given an image that the toolkit is still loading.
 */
public class ImagePanelTest {

    @Test
    public void takesTheSizeOfAnImageOnceItHasLoaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Image image = Toolkit.getDefaultToolkit().createImage(png.toByteArray());
        ImagePanel panel = new ImagePanel(image);
        MediaTracker tracker = new MediaTracker(panel);
        tracker.addImage(image, 0);
        tracker.waitForID(0);
        // the image plus the 1-pixel border on each side
        assertEquals(new Dimension(18, 12), panel.getPreferredSize());
        assertEquals(new Dimension(18, 12), panel.getSize());
    }

    @Test
    public void paintsTheWholeBorderInsideThePanel() {
        ImagePanel panel = new ImagePanel(new BufferedImage(16, 10, BufferedImage.TYPE_INT_RGB));
        BufferedImage shot = new BufferedImage(18, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics g = shot.getGraphics();
        panel.paint(g);
        g.dispose();
        // raised: the right and bottom lines are the darker shade
        int dark = Color.lightGray.darker().getRGB();
        assertEquals(dark, shot.getRGB(17, 5));
        assertEquals(dark, shot.getRGB(8, 11));
    }
}
