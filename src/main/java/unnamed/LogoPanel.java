/*
 * Shows an image loaded once in the constructor, stretched over the whole panel on each paint.
 * When the loader throws an IOException the image stays null, and paint draws the site address in
 * white instead, centred horizontally with its baseline 20 pixels above the vertical middle. The
 * panel is left transparent so the parent shows through.
 */
package unnamed;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * Panel that displays a logo image, or the site address when the image
 * could not be loaded.
 */
public class LogoPanel extends JPanel {

    private static final String sloganText = Messages.getBundle().getString("sloganText");
    private static final boolean debugMode = false;
    private String slogan = sloganText;
    private String siteUrl = "www.vendor.example";
    private Font textFont = new Font("Serif", Font.BOLD, 14);
    private FontMetrics fontMetrics = null;
    public static String logoPath = "prineto/img/prineto.jbm";
    private Image logoImage;

    public LogoPanel() {
        // Reads the static logoPath at construction time, so assigning that public field first
        // changes the image that every later no-argument panel loads.
        this(logoPath);
    }

    public LogoPanel(String path) {
        setOpaque(false);
        setSize(getPreferredSize());
        setFont(textFont);
        fontMetrics = getFontMetrics(textFont);

        try {
            logoImage = ImageLoader.getResourceImage(path);
        } catch (IOException ex) {
            logoImage = null;
        }
        setVisible(true);
    }

    public void paint(java.awt.Graphics g) {
        super.paint(g);
        java.awt.Dimension dimension = getSize();
        fontMetrics.stringWidth(slogan);
        int siteWidth = fontMetrics.stringWidth(siteUrl);

        if (logoImage == null) {
            g.setColor(java.awt.Color.white);
            g.drawString(siteUrl, (dimension.width - siteWidth) / 2, dimension.height / 2 - 20);
        } else {
            g.drawImage(logoImage, 0, 0, dimension.width, dimension.height, this);
        }
    }

    private static void discard(Object o) {
    }
}
