/*
 * Draws a small fixed size button that opens a FontChooser in an undecorated JWindow under itself
 * and closes it again on the next click. Mouse handlers track hover and press state so a release
 * only toggles the popup when it was pressed and released over the button with the primary button.
 * The selected flag mirrors whether the popup window exists, and paint uses it to draw the arrow
 * area sunken. The chooser lives for the whole life of the button and is moved into a new window
 * on each open; its action events are passed on to this button's own listeners, and moving or
 * removing the button from its window closes the popup.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.GrayFilter;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import prineto.util.OS;

/**
 * Font popup button.
 * <p>
 * This component is a font popup button, which pops up a FontChooser
 * after being clicked once.
 */
public class FontPopupButton extends JComponent implements MouseListener, ActionListener {

    /**
     * Reused rectangle for the arrow area, recomputed on every paint from the current bounds.
     */
    private Rectangle thumbBounds = new Rectangle();

    /**
     * True while the popup is open; isPopupOpen and paint read it.
     */
    private boolean selected;
    private boolean hovered;
    private boolean pressedDown;
    private JWindow popupWindow;
    private FontChooser fontChooser;
    private ActionListener actionListener;

    private Color enabledColor = new Color(236, 236, 236);
    private Color disabledColor = new Color(216, 216, 216);

    /**
     * Both icons stay null if loading the image fails, since the error is only printed.
     */
    private Image enabledIcon;
    private Image disabledIcon;

    public FontPopupButton() {
        this(null);
    }

    public FontPopupButton(Font font) {
        super();

        fontChooser = new FontChooser(font);

        fontChooser.setBorder(new BevelBorder(BevelBorder.RAISED));
        // The button receives every font change from the chooser and forwards it in
        // actionPerformed, so the event source seen by listeners is the FontChooser.
        fontChooser.addActionListener(this);

        addMouseListener(this);
        addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent event) {
            }

            public void ancestorRemoved(AncestorEvent event) {
                // The popup is placed in screen coordinates once, so when the button moves or
                // leaves its hierarchy the popup is closed instead of being left at the old place.
                if (FontPopupButton.isPopupOpen(FontPopupButton.this)) {
                    FontPopupButton.this.setPopupVisible(false);
                }
            }

            public void ancestorMoved(AncestorEvent event) {
                if (FontPopupButton.isPopupOpen(FontPopupButton.this)) {
                    FontPopupButton.this.setPopupVisible(false);
                }
            }

        });

        try {
            enabledIcon = ImageLoader.getResourceImage("prineto/img/font_icon.jbm");
            disabledIcon = GrayFilter.createDisabledImage(enabledIcon);
        } catch (Exception e) {
            System.err.println("Error: '" + e + "'");
        }

    }

    /**
     * Opening builds a fresh JWindow each time, owned by the top level Window when there is one so
     * it stays with that window; closing hides, empties and disposes it.
     */
    public void setPopupVisible(boolean visible) {
        if (visible) {
            Container topLevelAncestor = this.getTopLevelAncestor();
            // Create the popup window.
            if (topLevelAncestor instanceof Window) {
                popupWindow = new JWindow((Window) topLevelAncestor);
            } else {
                popupWindow = new JWindow();
            }
            // pack lays out the chooser, which also gives it the size read by the positioning call
            // below.
            popupWindow.getContentPane().add(fontChooser);
            popupWindow.pack();
            // getLocationOnScreen only works while the button is showing on screen.
            Point origin = getLocationOnScreen();
            Rectangle r = getBounds();
            // The anchor is the button's centre on screen, with offsets of minus half the width
            // and plus half the height, so for a 34 by 24 button the anchor is moved 17 left and
            // 12 down with POSITION_BELOW.
            Point position = DialogPositioner.placeAtAnchor(
                    fontChooser.getSize(),
                    origin.x + (r.width / 2),
                    origin.y + (r.height / 2),
                    DialogPositioner.POSITION_BELOW,
                    -(r.width / 2),
                    r.height / 2);
            popupWindow.setLocation(position.x, position.y);
            popupWindow.setVisible(true);
        } else if (popupWindow != null) {
            popupWindow.setVisible(false);
            // Removing the chooser from the old content pane lets the next open add it to a new
            // window.
            popupWindow.getContentPane().removeAll();
            popupWindow.dispose();
            popupWindow = null;
        }
        // Set for both directions, so a call from outside keeps the flag and the popup in step.
        selected = visible;
        repaint();
    }

    public Font getSelectedFont() {
        return fontChooser.getSelectedFont();
    }

    public void setSelectedFont(Font font) {
        fontChooser.setSelectedFont(font);
        repaint();
    }

    public int[] getFontSizes() {
        return fontChooser.getFontSizes();
    }

    //
    //   Overridden methods from Component
    //
    public Dimension getPreferredSize() {
        // Preferred and minimum size are both fixed at 34 by 24 pixels.
        return new Dimension(34, 24);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        Rectangle r = getBounds();

        if (isEnabled()) {
            g.setColor(enabledColor);
        } else {
            g.setColor(disabledColor);
        }
        // On Macintosh the background uses rounded corners of 3 pixels; elsewhere a plain
        // rectangle.
        if (OS.isMacintosh()) {
            g.fillRoundRect(0, 0, r.width, r.height, 3, 3);
        } else {
            g.fillRect(0, 0, r.width, r.height);
        }

        // The arrow area starts one pixel before a square as tall as the button; at 34 by 24 this
        // gives x 23, y 2, width 9, height 20.
        thumbBounds.x = r.height - 1;
        thumbBounds.y = 2;
        thumbBounds.width = r.width - r.height - 1;
        thumbBounds.height = r.height - 4;

        g.setColor(UiStyles.getBackgroundFor((Component) this));

        // Drawn sunken while the popup is open or while the mouse is held down over the button,
        // raised otherwise.
        if (selected || (hovered && pressedDown)) {
            g.fill3DRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, false);
        } else {
            g.fill3DRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, true);
        }

        g.draw3DRect(0, 0, r.width - 1, r.height - 1, false);
        if (OS.isMacintosh()) {
            g.setColor(Color.gray);
            g.drawRoundRect(1, 1, r.width - 3, r.height - 3, 3, 3);
        } else {
            g.setColor(Color.gray);
            g.drawRect(1, 1, r.width - 3, r.height - 3);
        }
        // Vertical divider between the icon square and the arrow area, at x 22 for a height of 24.
        g.drawLine(r.height - 2, 1, r.height - 2, r.height - 2);
        g.setColor(Color.black);

        // At 34 by 24 the centre is 27, 12; the three lines below draw rows 5, 3 and 1 pixels
        // wide, a small downward triangle.
        int middleX = thumbBounds.x + (thumbBounds.width / 2);
        int middleY = thumbBounds.y + (thumbBounds.height / 2);

        // When disabled, a white copy is drawn one pixel right and down first, then the arrow
        // itself in gray, for an etched look.
        if (!isEnabled()) {
            g.translate(1, 1);
            g.setColor(Color.white);
            g.drawLine(middleX, middleY, middleX + 1, middleY - 1);
            g.drawLine(middleX, middleY + 1, middleX + 2, middleY - 1);
            g.translate(-1, -1);
            g.setColor(Color.gray);
        }
        g.drawLine(middleX - 1, middleY, middleX + 1, middleY);
        g.drawLine(middleX - 2, middleY - 1, middleX + 2, middleY - 1);
        g.drawLine(middleX, middleY + 1, middleX, middleY + 1);

        // The icon sits at 4, 4 inside the square to the left of the divider.
        if (isEnabled()) {
            g.drawImage(enabledIcon, 4, 4, this);
        } else {
            g.drawImage(disabledIcon, 4, 4, this);
        }
    }

    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    public void setActionCommand(String command) {
        fontChooser.setActionCommand(command);
    }

    /**
     * Repaints even with no listeners so the button reflects the chooser's change.
     */
    public void actionPerformed(ActionEvent event) {
        if (actionListener != null) {
            actionListener.actionPerformed(event);
        }
        repaint();
    }

    //
    //    MouseListener implementation
    //

    public void mouseClicked(MouseEvent evt) {
    }

    /**
     * Hover is only set while enabled, so a disabled button never counts a release as over it.
     */
    public void mouseEntered(MouseEvent evt) {
        if (isEnabled()) {
            hovered = true;
            repaint();
        }
    }

    public void mouseExited(MouseEvent evt) {
        hovered = false;
        repaint();
    }

    /**
     * Only the primary button starts a press; the press flag lets mouseReleased ignore releases
     * that did not start here.
     */
    public void mousePressed(MouseEvent evt) {
        if (isEnabled() && evt.getButton() == MouseEvent.BUTTON1) {
            pressedDown = true;
            repaint();
        }
    }

    public void mouseReleased(MouseEvent evt) {
        // Releasing outside the button only clears the press; toggling happens when the release is
        // still over the button, enabled and with the primary button.
        if (pressedDown) {
            pressedDown = false;
            if (isEnabled() && evt.getButton() == MouseEvent.BUTTON1 && hovered) {
                selected = !selected;
                setPopupVisible(selected);
            }
            repaint();
        }
    }

    /**
     * Simple utility method that returns <code>true</code> if the
     * FontPopupButton has an open popup.
     */
    public static boolean isPopupOpen(FontPopupButton fontPopupButton) {
        // Reads the selected flag, which setPopupVisible keeps equal to the popup being open.
        return fontPopupButton.selected;
    }


}
