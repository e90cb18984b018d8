/*
 * Toggle button that paints itself from skin images picked by style, for a lone button or a left,
 * right or center segment, then draws its icon and label on top. loadImages fetches the up, down,
 * selected and disabled images and scales them to getPreferredSize. It runs in the constructor, in
 * setStyle and setPreferredSize, and from paint whenever upImage is null. When no explicit size
 * was set, getPreferredSize in turn depends on upImage, so the two methods feed each other. State
 * flags and icons such as selected, pressed, hovered and icon come from ImageToggleButton.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class MacButton extends ImageToggleButton
{

    private static final int PADDING_X = 6;
    private static final int PADDING_Y = 6;
    /**
     * Preferred width of a bordered button that has a label, and the width getMaximumSize always
     * reports.
     */
    public static final int MAX_WIDTH = 50;

    /**
     * Each style has up, down and selected images; loadImages reuses the up image as the disabled
     * image.
     */
    private static final String SINGLE_UP_IMAGE = "prineto/img/mac_button_single_up.jbm";
    private static final String SINGLE_DOWN_IMAGE = "prineto/img/mac_button_single_down.jbm";
    private static final String SINGLE_SELECTED_IMAGE = "prineto/img/mac_button_single_selected.jbm";

    private static final String CENTER_UP_IMAGE = "prineto/img/mac_button_center_up.jbm";
    private static final String CENTER_DOWN_IMAGE = "prineto/img/mac_button_center_down.jbm";
    private static final String CENTER_SELECTED_IMAGE = "prineto/img/mac_button_center_selected.jbm";

    private static final String LEFT_UP_IMAGE = "prineto/img/mac_button_left_up.jbm";
    private static final String LEFT_DOWN_IMAGE = "prineto/img/mac_button_left_down.jbm";
    private static final String LEFT_SELECTED_IMAGE = "prineto/img/mac_button_left_selected.jbm";

    private static final String RIGHT_UP_IMAGE = "prineto/img/mac_button_right_up.jbm";
    private static final String RIGHT_DOWN_IMAGE = "prineto/img/mac_button_right_down.jbm";
    private static final String RIGHT_SELECTED_IMAGE = "prineto/img/mac_button_right_selected.jbm";

    private static final String SPACE_KEY_ACTION = "space_keyboard_action";

    private Image upImage, selectedImage, downImage;
    private Image disabledImage;
    /**
     * Holds the real up image while setFocusPainted(true) has swapped the selected image into
     * upImage.
     */
    private Image savedUpImage;
    private int style = 0; // 0 single, 1 left, 2 right, 3 center
    /**
     * Explicit size from setPreferredSize; when null, the size is derived from upImage.
     */
    private Dimension preferredSize;

// Construction and initialisation
// ===============================

    public MacButton()
    {
        this(true, null, null);
    }

    public MacButton(boolean borderPainted)
    {
        this(borderPainted, null, null);
    }

    public MacButton(Image icon)
    {
        this(true, icon, null);
    }

    public MacButton(boolean borderPainted, Image icon)
    {
        this(borderPainted, icon, null);
    }

    public MacButton(String label)
    {
        this(true, null, label);
    }

    public MacButton(boolean borderPainted, String label)
    {
        this(borderPainted, null, label);
    }

    /**
     * All other constructors land here. Images load after super returns and the field initializers
     * have run, with style still 0, so every button starts with the single-style images.
     */
    public MacButton(boolean borderPainted, Image icon, String label)
    {
        super(borderPainted, icon, label);
        loadImages();
    }

    public void setStyle(int style)
    {
        // Values other than 1, 2 and 3 fall to the single-button images; the new set is loaded and
        // scaled at once.
        this.style = style;
        loadImages();
    }

    private void loadImages()
    {
        // Old images are flushed before being replaced so their pixel data can be released.
        if (upImage != null)
        {
            upImage.flush();
        }
        if (downImage != null)
        {
            downImage.flush();
        }
        if (selectedImage != null)
        {
            selectedImage.flush();
        }

        try
        {
            switch (style)
            {
            case 1:
                upImage = ImageLoader.getResourceImage(LEFT_UP_IMAGE);
                downImage = ImageLoader.getResourceImage(LEFT_DOWN_IMAGE);
                selectedImage = ImageLoader.getResourceImage(LEFT_SELECTED_IMAGE);
                disabledImage = ImageLoader.getResourceImage(LEFT_UP_IMAGE);
                break;
            case 2:
                upImage = ImageLoader.getResourceImage(RIGHT_UP_IMAGE);
                downImage = ImageLoader.getResourceImage(RIGHT_DOWN_IMAGE);
                selectedImage = ImageLoader.getResourceImage(RIGHT_SELECTED_IMAGE);
                disabledImage = ImageLoader.getResourceImage(RIGHT_UP_IMAGE);
                break;
            case 3:
                upImage = ImageLoader.getResourceImage(CENTER_UP_IMAGE);
                downImage = ImageLoader.getResourceImage(CENTER_DOWN_IMAGE);
                selectedImage = ImageLoader.getResourceImage(CENTER_SELECTED_IMAGE);
                disabledImage = ImageLoader.getResourceImage(CENTER_UP_IMAGE);
                break;
            default:
                upImage = ImageLoader.getResourceImage(SINGLE_UP_IMAGE);
                downImage = ImageLoader.getResourceImage(SINGLE_DOWN_IMAGE);
                selectedImage = ImageLoader.getResourceImage(SINGLE_SELECTED_IMAGE);
                disabledImage = ImageLoader.getResourceImage(SINGLE_UP_IMAGE);
                break;
            }

            // Without an explicit size, an unlabelled bordered button asks for the up image's own
            // size, so nothing is scaled. A labelled one asks for MAX_WIDTH by the image height,
            // so all four images are stretched to 50 pixels wide.
            Dimension prefSize = getPreferredSize();
            // Only upImage is compared; the other three go through scaleImage, which leaves any
            // image that already has the right size untouched.
            if (prefSize.width != upImage.getWidth(this) || prefSize.height != upImage.getHeight(this))
            {
                upImage = scaleImage(upImage, prefSize.width, prefSize.height);
                downImage = scaleImage(downImage, prefSize.width, prefSize.height);
                selectedImage = scaleImage(selectedImage, prefSize.width, prefSize.height);
                disabledImage = scaleImage(disabledImage, prefSize.width, prefSize.height);
            }
        }
        catch (Exception ex)
        {
            // A failure keeps the images assigned before it, leaves the later fields as they were,
            // and is only printed.
            System.err.println("MacButton: Exception while loading images.");
            ex.printStackTrace();
        }
    }

    /**
     * Returns the same image when its size already matches. Otherwise it makes a smooth-scaled
     * copy and flushes the source. Before an image is fully loaded, getWidth returns -1, which
     * differs from any positive target, so a copy is made.
     */
    private Image scaleImage(Image image, int width, int height)
    {
        if (image.getWidth(this) == width && image.getHeight(this) == height)
        {
            return image;
        }
        Image scaledImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        image.flush();
        return scaledImage;
    }

    @Override
    public void setFocusPainted(boolean focusPainted)
    {
        // Replaces the inherited focus painting with an image swap: true shows the selected image
        // as the resting face, and false restores the saved one. A false with no earlier true sets
        // upImage to null, so the next paint reloads all images.
        if (focusPainted)
        {
            savedUpImage = upImage;
            upImage = selectedImage;
        }
        else
        {
            upImage = savedUpImage;
        }
    }

    @Override
    public void paint(Graphics g)
    {
        // Reloads when upImage was never loaded or was cleared by setFocusPainted.
        if (upImage == null)
        {
            loadImages();
        }

        Dimension size;

        if (icon != null)
        {
            size = new Dimension(icon.getWidth(this), icon.getHeight(this));
        }
        else
        {
            size = getSize();
        }

        Rectangle bounds = getBounds();

        // The offset centres the icon: bounds of 40x30 with a 24x16 icon give (8, 7). With no
        // icon, size is the component's own size, so the offset is (0, 0).
        Point offset = new Point((bounds.width - size.width) / 2, (bounds.height - size.height) / 2);

        if (borderPainted)
        {
            // The background image is stretched over the whole bounds and is chosen in priority
            // order: disabled, selected, pressed while hovered, then up.
            if (!isEnabled())
            {
                g.drawImage(disabledImage, 0, 0, bounds.width, bounds.height, this);
            }
            else if (selected)
            {
                g.drawImage(selectedImage, 0, 0, bounds.width, bounds.height, this);
            }
            else if (pressed && hovered)
            {
                g.drawImage(downImage, 0, 0, bounds.width, bounds.height, this);
            }
            else
            {
                g.drawImage(upImage, 0, 0, bounds.width, bounds.height, this);
            }


        }
        if (icon != null)
        {
            if (!isEnabled())
            {
                if (selected && selectedIcon != null)
                {
                    g.drawImage(disabledSelectedIcon, (int) offset.getX(), (int) offset.getY(), this);
                }
                else
                {
                    g.drawImage(disabledIcon, (int) offset.getX(), (int) offset.getY(), this);
                }
            }
            else
            {
                // An enabled icon follows the same order. Pressing while hovered shows the
                // rollover icon when one is set, else the plain icon.
                if (selected && selectedIcon != null)
                {
                    g.drawImage(selectedIcon, (int) offset.getX(), (int) offset.getY(), this);
                }
                else if (pressed && hovered)
                {
                    if (rolloverIcon != null)
                    {
                        g.drawImage(rolloverIcon, (int) offset.getX(), (int) offset.getY(), this);
                    }
                    else
                    {
                        g.drawImage(icon, (int) offset.getX(), (int) offset.getY(), this);
                    }
                }
                else
                {
                    g.drawImage(icon, (int) offset.getX(), (int) offset.getY(), this);
                }
            }
        }
        if (label != null)
        {
            g.setColor(Color.black);
            g.setFont(getFont().deriveFont(Font.PLAIN, 9f));
            FontMetrics fm = getFontMetrics(getFont());

            // The label starts 8 pixels right of the offset, or after the icon and iconTextGap
            // when there is an icon. Its baseline sits one maximum ascent below the offset. A
            // pressed and hovered button lifts it 1 pixel, and a disabled one draws it gray.
            int x = (int) offset.getX();
            int y = (int) offset.getY();
            x += 8;
            if (icon != null)
            {
                x += icon.getWidth(this) + iconTextGap;
            }
            y += fm.getMaxAscent();
            if (!isEnabled())
            {
                g.setColor(Color.gray);
                g.drawString(label, x, y);
            }
            else
            {
                if (pressed && hovered)
                {
                    g.drawString(label, x, y - 1);
                }
                else
                {
                    g.drawString(label, x, y);
                }
            }
        }
    }

    @Override
    public void setPreferredSize(Dimension aPreferredSize)
    {
        // Reloading rescales every image to the new size; passing null goes back to the size
        // derived from upImage.
        preferredSize = aPreferredSize;
        loadImages();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // An explicit size wins. Otherwise a bordered button with images sizes to upImage, taking
        // width MAX_WIDTH when it has a label, and anything else falls back to the inherited size.
        if (preferredSize != null)
        {
            return preferredSize;
        }

        if (borderPainted && upImage != null)
        {
            if (label != null)
            {
                return new Dimension(MAX_WIDTH, upImage.getHeight(this));
            }
            else
            {
                return new Dimension(upImage.getWidth(this), upImage.getHeight(this));
            }
        }
        else
        {
            return super.getPreferredSize();
        }
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Caps the width at MAX_WIDTH while keeping the preferred height, so layouts that honour
        // maximum size keep the button at 50 pixels or less.
        return new Dimension(MAX_WIDTH, getPreferredSize().height);
    }

    public static void main(String[] args)
    {
        // Demo frame with one enabled and one disabled button carrying icons; if loading fails,
        // both buttons get null passed to setIcon.
        Image img_norm = null;
        Image img_disabled = null;

        try
        {
            img_norm = ImageLoader.getResourceImage("prineto/img/wb_markuppen_large.jbm");
            img_disabled = ImageLoader.getResourceImage("prineto/img/wb_markuppen.jbm");
        }
        catch (Exception ex)
        {
            System.err.println("Exception loading images");
            ex.printStackTrace();
        }

        JPanel panel = new JPanel();
        JFrame f = new JFrame();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        ImageToggleButton btn = new MacButton();
        btn.setIcon(img_norm);
        MacButton btn2 = new MacButton();
        btn2.setIcon(img_disabled);
        btn2.setEnabled(false);
        panel.add(btn);
        panel.add(btn2);
        f.getContentPane().add(panel, BorderLayout.CENTER);

        f.pack();
        f.setVisible(true);
    }

// Event handling
// ===================================

    private static final ActionListener CLICK_LISTENER  = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            ((MacButton)e.getSource()).doClick();
        }
    };

}
