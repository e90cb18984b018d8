/*
 * Draws a tab-shaped toggle button from one of two image sets, up-opening or down-opening, chosen
 * by the style value and loaded once in the constructor. Painting first draws a background image:
 * the highlighted one, the selected one, or the normal one, depending on state. It then draws
 * either a centred bold label with a white shadow or a centred icon. Both are nudged one pixel up
 * or down depending on style and selection. Every constructor funnels into the four-argument one.
 * When no preferred size is set, the preferred size comes from the fixed tab width and the normal
 * image's height.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

public class TabButton extends ImageToggleButton
{
    public static final int TAB_WIDTH = 50;

    private static final String UP_UNSELECTED_PATH = "prineto/img/tab_up_unselected.jbm";
    private static final String UP_SELECTED_PATH = "prineto/img/tab_up_selected.jbm";
    private static final String UP_HIGHLIGHTED_PATH = "prineto/img/tab_up_highlighted.jbm";
    private static final String DOWN_UNSELECTED_PATH = "prineto/img/tab_down_unselected.jbm";
    private static final String DOWN_SELECTED_PATH = "prineto/img/tab_down_selected.jbm";
    private static final String DOWN_HIGHLIGHTED_PATH = "prineto/img/tab_down_highlighted.jbm";

    private Image normalImage;

    private Image pressedImage;

    private Image highlightedImage;

    private Dimension preferredSize;

    // 0 = tab opening upwards, 1 = tab opening downwards
    private int style = 0;

    /**
     * When true, the highlighted image replaces both the normal and the selected background.
     */
    public boolean highlighted;

    public TabButton()
    {
        this(true, null, null);
    }

    public TabButton(boolean selected)
    {
        this(selected, null, null);
    }

    public TabButton(Image normalImage)
    {
        this(true, normalImage, null);
    }

    public TabButton(boolean selected, Image normalImage)
    {
        this(selected, normalImage, null);
    }

    public TabButton(String displayString)
    {
        this(true, null, displayString);
    }

    public TabButton(boolean selected, String displayString)
    {
        this(selected, null, displayString);
    }

    public TabButton(boolean selected, Image normalImage, String displayString)
    {
        this(selected, normalImage, displayString, 0);
    }

    public TabButton(boolean selected, Image normalImage, String displayString, int style)
    {
        // The superclass receives the state, image and text first, so the loaded images below
        // overwrite nothing it set up.
        super(selected, normalImage, displayString);
        pressMode = 1;
        this.style = style;
        loadImages();
    }

    private void loadImages()
    {
        getSize();
        try
        {
            // Any style other than 0 or 1 matches no case and leaves all three images null.
            switch (style)
            {
                case 0:
                    normalImage = ImageLoader.getResourceImage(UP_UNSELECTED_PATH);
                    highlightedImage = ImageLoader.getResourceImage(UP_HIGHLIGHTED_PATH);
                    pressedImage = ImageLoader.getResourceImage(UP_SELECTED_PATH);
                    break;
                case 1:
                    normalImage = ImageLoader.getResourceImage(DOWN_UNSELECTED_PATH);
                    highlightedImage = ImageLoader.getResourceImage(DOWN_HIGHLIGHTED_PATH);
                    pressedImage = ImageLoader.getResourceImage(DOWN_SELECTED_PATH);
                    break;
            }
        }
        catch (Exception e)
        {
            // A load failure is only reported; painting and sizing then run with whichever images
            // were set before the exception.
            System.err.println("TabButton: Exception while loading images.");
        }
    }

    @Override
    public void setFocusPainted(boolean b)
    {
        // Setting focus painting toggles the highlighted flag instead of passing the call to the
        // superclass.
        highlighted = b;
    }

    @Override
    public void paint(Graphics g)
    {
        Rectangle rect = getBounds();
        Shape s;
        Dimension dim;
        // A disabled tab draws no background image at all, only the grey label or nothing.
        if (isEnabled())
        {
            //Paint the local icon
            if (highlighted)
            {
                g.drawImage(highlightedImage, 0, 0, rect.width, rect.height, this);
            }
            else
            {
                // The selected image is also shown while the button is held with the pointer over
                // it, giving press feedback before the toggle commits.
                if (!selected && !(pressed && hovered))
                {
                    g.drawImage(normalImage, 0, 0, rect.width, rect.height, this);
                }
                else
                {
                    g.drawImage(pressedImage, 0, 0, rect.width, rect.height, this);
                }
            }
        }
        if (super.label != null)
        {
            g.setFont(getFont().deriveFont(Font.BOLD, 11.0F));
            FontMetrics fm = getFontMetrics(getFont().deriveFont(Font.BOLD, 11.0F));
            int w = fm.stringWidth(super.label);
            // Centres the text: with a width of 50 and text 30 pixels wide, x = 25 - 15 = 10.
            int x = rect.width / 2 - w / 2;
            int y;
            s = null;
            // An unselected up tab sits its text one pixel lower (ascent + 3) and an unselected
            // down tab one pixel higher (ascent + 1) than a selected tab (ascent + 2).
            if (style == 0)
            {
                if (selected || (pressed && hovered))
                {
                    y = fm.getMaxAscent() + 2;
                }
                else
                {
                    y = fm.getMaxAscent() + 3;
                }
            }
            else
            {
                if (selected || (pressed && hovered))
                {
                    y = fm.getMaxAscent() + 2;
                }
                else
                {
                    y = fm.getMaxAscent() + 1;
                }
            }
            // Text wider than the tab gives a negative x, for example 25 - 30 = -5 for 60-pixel
            // text. It is then pinned to 2 and clipped to width - 4, so it is cut at both edges.
            if (x < 2)
            {
                x = 2;
                // The old clip is kept so it can be restored after drawing.
                s = g.getClip();
                g.setClip(x, 0, rect.width + (-4), rect.height);
            }

            if (!isEnabled())
            {
                g.setColor(Color.gray);
                g.drawString(super.label, x, y);
            }
            else
            {
                g.setColor(Color.white);
                // The white copy one pixel lower acts as an embossed shadow beneath the black
                // text.
                g.drawString(super.label, x, y + 1);
                //Paint the text over its white shadow
                g.setColor(Color.black);
                g.drawString(super.label, x, y);
            }
            if (s != null)
            {
                g.setClip(s);
            }
        }
        else if (icon != null)
        {
            // The icon is reached only when there is no label, and it is drawn only while the tab
            // is enabled.
            dim = new Dimension(icon.getWidth(this), icon.getHeight(this));
            if (isEnabled())
            {
                int x = rect.width / 2 - dim.width / 2;
                int y = rect.height / 2 - dim.height / 2;
                if (style == 0)
                {
                    if (selected || (pressed && hovered))
                    {
                        // The icon shifts by the same one-pixel rule as the text: down for
                        // unselected up tabs, up for unselected down tabs.
                        y = rect.height / 2 - dim.height / 2;
                    }
                    else
                    {
                        y = rect.height / 2 - dim.height / 2 + 1;
                    }
                }
                else
                {
                    if (selected || (pressed && hovered))
                    {
                        y = rect.height / 2 - dim.height / 2;
                    }
                    else
                    {
                        y = rect.height / 2 - dim.height / 2 - 1;
                    }
                }
                g.drawImage(icon, x, y, this);
            }
        }
    }

    @Override
    public void setPreferredSize(Dimension aSize)
    {
        preferredSize = aSize;
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (preferredSize != null)
        {
            return preferredSize;
        }
        // The default height depends on the normal image having been loaded.
        return new Dimension(TAB_WIDTH, normalImage.getHeight(this));
    }

    @Override
    public Dimension getMaximumSize()
    {
        // The width is capped at the tab width even when a wider preferred size was set.
        return new Dimension(TAB_WIDTH, getPreferredSize().height);
    }
}
