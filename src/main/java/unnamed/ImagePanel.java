/*
 * Draws an image at its natural size, optionally inside a one-pixel 3D border, and falls back to a
 * filtered copy or a fill rectangle when the image is hidden or absent. setImage caches the
 * image's width and height, and imageUpdate calls it again once a loading image reports its size.
 * Preferred size, minimum size and bounds all follow that cached size, plus two pixels when the
 * border shows. Each property setter repaints at once.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.JComponent;

public class ImagePanel extends JComponent {

    private Image image;
    /**
     * Image.getWidth/getHeight return -1 until the size is known, so these can hold -1 while
     * loading.
     */
    private int imageWidth;
    private int imageHeight;

    private ImageFilter imageFilter;
    private Image filteredImage;
    public boolean showImage;
    public boolean showBorder;
    public boolean raised;
    public Color fillColor;

    public ImagePanel() {
        this(null, false, true, true, Color.lightGray);
    }

    public ImagePanel(Image image) {
        this(image, true, true, true, Color.lightGray);
    }

    public ImagePanel(Image image, boolean showImage) {
        this(image, showImage, true, true, Color.lightGray);
    }

    public ImagePanel(Image image, boolean showImage, boolean showBorder, boolean raised, Color fillColor) {
        this.showImage = showImage;
        this.showBorder = showBorder;
        this.raised = raised;
        this.fillColor = fillColor;
        setImage(image);
    }

    /**
     * With showImage false, paint draws filteredImage instead of the source image, with no border;
     * image must be non-null because its source is read here.
     */
    public ImagePanel(Image image, ImageFilter filter) {
        this(image, false, false, false, null);
        this.imageFilter = filter;
        filteredImage = createImage(new FilteredImageSource(image.getSource(), filter));
    }

    public void setImage(Image image) {
        this.image = image;
        if (image != null) {
            imageWidth = image.getWidth(this);
            imageHeight = image.getHeight(this);
        } else {
            imageWidth = 0;
            imageHeight = 0;
        }
        // Component.setSize goes through setBounds, which replaces the zero size with the image
        // size for a non-null image, so this resizes to fit.
        setSize(0, 0);
        repaint();
    }

    public Image getImage() {
        return image;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        repaint();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        repaint();
    }

    public void setRaised(boolean raised) {
        this.raised = raised;
        repaint();
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        repaint();
    }

    public Dimension getPreferredSize() {
        if (image != null) {
            // A 100x50 image with a border gives 102x52, one pixel on each side.
            int bw = showBorder ? 2 : 0;
            int bh = showBorder ? 2 : 0;
            return new Dimension(imageWidth + bw, imageHeight + bh);
        } else {
            return super.getPreferredSize();
        }
    }

    public Dimension getMinimumSize() {
        if (image != null) {
            return getPreferredSize();
        } else {
            return super.getMinimumSize();
        }
    }

    /**
     * For a non-null image the requested width and height are ignored, so layout managers cannot
     * stretch the component.
     */
    public void setBounds(int x, int y, int w, int h) {
        if (image != null) {
            int bw = showBorder ? 2 : 0;
            int bh = showBorder ? 2 : 0;
            super.setBounds(x, y, imageWidth + bw, imageHeight + bh);
        } else {
            super.setBounds(x, y, w, h);
        }
    }

    /**
     * Painting without the default clear keeps the image area from flickering.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        int x = 0;
        int y = 0;

        if (showBorder) {
            // The offset places content inside the 3D rectangle at 0,0, whose width of
            // imageWidth+1 covers imageWidth+2 pixels.
            x = 1;
            y = 1;
        }

        if (image != null && showImage) {
            g.drawImage(image, x, y, this);
        } else if (filteredImage != null) {
            g.drawImage(filteredImage, x, y, this);
        } else {
            g.setColor(fillColor);
            g.fillRect(x, y, imageWidth + x, imageHeight + y);
        }

        if (showBorder) {
            g.setColor(fillColor);
            g.draw3DRect(0, 0, imageWidth + 1, imageHeight + 1, raised);
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if (img != image && img != filteredImage) {
            // Returning false tells the producer this component wants no more updates for an
            // unrelated image.
            return false;
        }
        // Once a loading image's size is known, the stored size and the bounds are taken from it.
        if (img == image && (flags & (WIDTH | HEIGHT)) != 0) {
            setImage(image);
        }
        return super.imageUpdate(img, flags, x, y, w, h);
    }
}
