package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import prineto.util.OS;

/**
A GUI control that looks like a toggle switch.

<P>{@link #setSelected setSelected(true)} to turn the switch on,
  <P>{@link #setSelected setSelected(false)} to turn the switch off,
<p>{@link #isSelected}() to tell whether the switch is on or off,
<p>{@link #addActionListener addActionListener}() to add a {@link ActionListener}.

<p>Action events are fired by the {@link #setSelected
  setSelected} method when the switch changes state, as well as by
  direct GUI interaction.

<p>The user changes the state of this control by pointing to it
  with the mouse and releasing mouse-button#1 inside it.

*/
public class ToggleSwitch extends JComponent implements MouseListener {

    public static final int LONG_SIZE   = 40;
    public static final int SHORT_SIZE  =  9;
    public static final int NARROW_SIZE =  9;
    public static final int MIN_SIZE    = 20;
    public static final int STYLE_ROUND = 0;
    public static final int STYLE_SQUARE = 1;

    public int style;
    public boolean selected = false;
    public Color onColor;
    public Color offColor;
    public ActionListener listener;

    /**
      Constructs a new switch; the initial value also picks its style.
      @param on - initial value of the switch, <code>true</code>
            to start the switch in the on position.
    */
    public ToggleSwitch(boolean on) {
        selected = on;  // initialize

        addMouseListener(this);  // my listener

        // The style is set here from the initial value, and nothing in this class changes it
        // later. A switch created off keeps the square look, and one created on keeps the round
        // look.
        style = on ? STYLE_ROUND : STYLE_SQUARE;

        // default background from UiStyles
        setBackground(UiStyles.getBackgroundFor((Component) this));

        if (OS.isMacintosh()) {
            if (OS.isBrushedMetal()) {
                setBackground(new Color(160, 160, 160));
            }
            // pastel blue
            onColor = new Color(120, 180, 240);
        }
        else {
            // peach
            onColor = new Color(230, 215, 180);
        }

        // This is read after the brushed-metal override, so leaving the mouse restores that gray
        // rather than the UiStyles default.
        offColor = getBackground();
    }

    public void setSelected(boolean newValue) {
        // test for on->off or off->on transitions,
        // fire an event if a transition occurred
        boolean value = selected;
        selected = newValue;
        // Only a real change invalidates and notifies listeners. Setting the same value again just
        // repaints.
        if ((value ^ selected)) {
            // The preferred, minimum and maximum sizes all depend on selected, so the layout must
            // be redone.
            revalidate();
            // Listeners run on the caller's thread before the repaint is requested.
            if (listener != null) {
                listener.actionPerformed(
                  new ActionEvent(this, 0, "toggled"));
            }
        }
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public void paint(Graphics g) {

        Color shadow, darkShadow, highlight, lightHighlight;
        // All shading comes from the current background, so the hover color set in mouseEntered
        // also tints the borders and dots.
        shadow = getBackground().darker();
        darkShadow = shadow.darker();
        highlight = getBackground().brighter();
        lightHighlight = highlight.brighter();

        Dimension d = getSize();

        // The last branch catches every off switch whose style is not STYLE_SQUARE and draws it as
        // round.
        if (selected && style == STYLE_SQUARE) {
            // square style, on

            // fill in background
            g.setColor(getBackground());
            // The right edge slopes from x=width-4 at the top to width-8 at the bottom, following
            // the slanted border drawn below.
            g.fillPolygon(new int[] {
              2,
              d.width - 4,
              d.width - 8,
              2 },
              new int[] {
              2,
              2,
              d.height - 2,
              d.height - 2 }, 4);

            // draw outer border
            g.setColor(darkShadow);
            // top of boundary
            g.drawLine(0, 0, d.width - 1, 0);
            // left side of bound
            g.drawLine(0, 0, 0, d.height - 1);
            // bottom edge
            g.drawLine(0, d.height - 1, d.width - 10, d.height - 1);
            // slanted right edge
            g.drawLine(d.width - 9, d.height - 1, d.width - 1, 0);

            // draw inner border
            g.setColor(highlight);
            // highlight top edge
            g.drawLine(1, 1, d.width - 4, 1);
            // highlight left edge
            g.drawLine(1, 1, 1, d.height - 2);
            g.setColor(shadow);
            // shadow of bottom
            g.drawLine(2, d.height - 2, d.width - 10, d.height - 2);
            // shadow of right
            g.drawLine(d.width - 9, d.height - 2, d.width - 3, 1);

            // leading arrow
            g.setColor(darkShadow);
            g.drawLine(4, 3, 4, 8);
            g.drawLine(4, 3, 6, 5);
            g.setColor(shadow);
            g.drawLine(5, 5, 5, 6);
            g.setColor(lightHighlight);
            g.drawLine(5, 7, 6, 6);

            // trailing arrow
            g.drawLine(11, 5, 11, 5);
            g.setColor(darkShadow);
            g.drawLine(12, 6, 12, 6);

            // grip dots
            int x = 14, y = 3;
            // The number of dots grows with the width. At 40 px this draws (40-24)/3 = 5 columns
            // from x=14, then the last dot at x=29. Widths under 27 draw only the last dot.
            for (int i = 0; i < (d.width - 24) / 3; i++) {
                g.setColor(lightHighlight);
                g.drawLine(x, y, x, y);
                g.drawLine(x, y + 2, x, y + 2);
                // dot shadows
                g.setColor(darkShadow);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + 1, y + 3, x + 1, y + 3);
                x += 3;
            }
            // last dot
            g.setColor(lightHighlight);
            g.drawLine(x, y, x, y);
            g.setColor(darkShadow);
            g.drawLine(x + 1, y + 1, x + 1, y + 1);

        }
        else if (selected && style == STYLE_ROUND) {
            // round style, on

            // fill in background
            g.setColor(getBackground());
            g.fillRect(0, 1, d.width - 1, d.height - 2);

            // draw outer border
            g.setColor(highlight);
            // top of boundary
            g.drawLine(0, 0, d.width - 1, 0);
            g.setColor(shadow);
            // bottom and right side of bound
            g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
            g.drawLine(d.width - 1, d.height - 1, d.width - 1, 1);

            // leading arrow
            g.setColor(darkShadow);
            g.drawLine(2, 2, 2, 6);
            g.drawLine(2, 2, 4, 4);
            g.setColor(shadow);
            g.drawLine(3, 4, 3, 5);
            g.setColor(lightHighlight);
            g.drawLine(3, 6, 4, 5);

            // trailing arrow
            g.drawLine(11, 4, 11, 4);
            g.setColor(darkShadow);
            g.drawLine(12, 5, 12, 5);

            // grip dots
            int x = 8, y = 2;
            // At width 40 this draws (40-15)/3 = 8 columns from x=8, with the last dot at x=32.
            // Widths under 18 draw only the last dot.
            for (int i = 0; i < (d.width - 15) / 3; i++) {
                g.setColor(lightHighlight);
                g.drawLine(x, y, x, y);
                g.drawLine(x, y + 2, x, y + 2);
                // dot shadows
                g.setColor(darkShadow);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + 1, y + 3, x + 1, y + 3);
                x += 3;
            }
            // last dot
            g.setColor(lightHighlight);
            g.drawLine(x, y, x, y);
            g.setColor(darkShadow);
            g.drawLine(x + 1, y + 1, x + 1, y + 1);
        }
        else if (!selected && style == STYLE_SQUARE) {
            // square style, off

            // fill in background
            g.setColor(getBackground());
            g.fillRect(0, 1, d.width - 1, d.height - 2);

            // draw outer border
            g.setColor(highlight);
            // top of boundary
            g.drawLine(0, 0, d.width - 1, 0);
            g.setColor(shadow);
            // shadow of bottom edge
            g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
            // shadow of right edge
            g.drawLine(d.width - 1, d.height - 1, d.width - 1, 1);

            // arrow
            g.setColor(darkShadow);
            g.drawLine(1, 3, 5, 3);
            g.drawLine(2, 4, 3, 4);
            g.drawLine(3, 5, 4, 5);
            g.setColor(shadow);
            g.drawLine(3, 4, 4, 4);
            g.setColor(lightHighlight);
            g.drawLine(5, 4, 5, 4);
            g.drawLine(4, 5, 4, 5);

            // grip dots
            int x = 1, y = 8;
            // Here the dots run down the height. At 20 px this gives (20-13)/3 = 2 rows, at y=8
            // and y=11.
            for (int i = 0; i < (d.height - 13) / 3; i++) {
                g.setColor(lightHighlight);
                g.drawLine(x + 3, y, x + 3, y);
                g.drawLine(x, y + 1, x, y + 1);
                // dot shadows
                g.setColor(darkShadow);
                g.drawLine(x + 4, y + 1, x + 4, y + 1);
                g.drawLine(x + 1, y + 2, x + 1, y + 2);
                y += 3;
            }
        }
        else {
            // round style, off

            // fill in background
            g.setColor(getBackground());
            // The bottom edge slopes from y=height-9 at the right to height-2 at the left,
            // following the slanted border.
            g.fillPolygon(new int[] {
              2,
              d.width - 2,
              d.width - 2,
              2 },
              new int[] {
              2,
              2,
              d.height - 9,
              d.height - 2 }, 4);

            // draw outer border
            g.setColor(darkShadow);
            // top of boundary
            g.drawLine(0, 0, d.width - 1, 0);
            // left side of bound
            g.drawLine(0, 0, 0, d.height - 1);
            // right edge
            g.drawLine(d.width - 1, 0, d.width - 1, d.height - 10);
            // slanted bottom edge
            g.drawLine(d.width - 1, d.height - 9, 0, d.height - 1);


            // draw inner border
            g.setColor(highlight);
            // highlight top edge
            g.drawLine(1, 1, d.width - 2, 1);
            // highlight left edge
            g.drawLine(1, 1, 1, d.height - 3);
            g.setColor(shadow);
            // shadow of right
            g.drawLine(d.width - 2, 2, d.width - 2, d.height - 9);
            // shadow of bottom
            g.drawLine(d.width - 2, d.height - 9, 1, d.height - 3);

            // arrow
            g.setColor(darkShadow);
            g.drawLine(1, 3, 5, 3);
            g.drawLine(2, 4, 3, 4);
            g.drawLine(3, 5, 4, 5);
            g.setColor(shadow);
            g.drawLine(3, 4, 4, 4);
            g.setColor(lightHighlight);
            g.drawLine(5, 4, 5, 4);
            g.drawLine(4, 5, 4, 5);

            // grip dots
            int x = 1, y = 8;
            // At height 40 this draws (40-16)/3 = 8 rows, from y=8 to y=29.
            for (int i = 0; i < (d.height - 16) / 3; i++) {
                g.setColor(lightHighlight);
                g.drawLine(x + 3, y, x + 3, y);
                g.drawLine(x, y + 1, x, y + 1);
                // dot shadows
                g.setColor(darkShadow);
                g.drawLine(x + 4, y + 1, x + 4, y + 1);
                g.drawLine(x + 1, y + 2, x + 1, y + 2);
                y += 3;
            }
        }
    }

    /**
     * Does not paint; only logs that it was called.
     */
    public void update(Graphics g) {
        System.err.println("update");
    }

    /**
      Adds an ActionListener, the listener gets notified when
      the status of the switch changes.
      @param l - the ActionListener to add.
    */
    public void addActionListener(ActionListener l) {
        // AWTEventMulticaster chains listeners, so this one field sends each event to every added
        // listener.
        listener = AWTEventMulticaster.add(listener, l);
    }

    /**
      Removes an ActionListener from my listener list.
      @param l - the ActionListener to remove.
    */
    public void removeActionListener(ActionListener l) {
        listener = AWTEventMulticaster.remove(listener, l);
    }

    /**
    Highlights the switch when the mouse enters it.
    */
    public void mouseEntered(MouseEvent event) {
        setBackground(onColor);
    }
    /**
     * Restores background when the mouse exits the component.
     */
    public void mouseExited(MouseEvent event) {
        setBackground(offColor);
    }

    /**
    Does nothing.
    */
    public void mousePressed(MouseEvent event) { }

    /**
    Toggles the switch when mouse-button#1 is released inside it.
    */
    public void mouseReleased(MouseEvent event) {
        // A release outside the component does not toggle, for example after pressing inside and
        // dragging out.
        if (!contains(event.getX(), event.getY())) { return; }
        // Only button 1 toggles. Releases of other buttons are ignored.
        if ((event.getModifiers()  & event.BUTTON1_MASK) != 0) {
            setSelected(! selected);  // toggle
            // The toggle changes the size, for example from 9x20 to 40x9 for a square switch. If
            // the release point is outside the new size, the mouse is no longer over the switch,
            // so the hover color is dropped.
            Rectangle r = new Rectangle(getPreferredSize());
            if (! r.contains(event.getX(), event.getY())) {
                setBackground(offColor);
            }
        }
    }

    /**
     * Does nothing.
     */
    public void mouseClicked(MouseEvent event) { }

    /**
     * Returns the maximum dimension needed.
     */
    public Dimension getMaximumSize() {
        // When on, the switch is limited to 40x9.
        if (selected) {
            return new Dimension(LONG_SIZE, SHORT_SIZE);
        }
        return super.getMaximumSize();
    }

    /**
      Returns the minimum dimension needed.
    */
    public Dimension getMinimumSize() {
        if (selected) {
            return new Dimension(LONG_SIZE, SHORT_SIZE);
        }
        // When off, the minimum is 9x20 for both styles, even though a round switch prefers at
        // least 40 px of height.
        return new Dimension(NARROW_SIZE, MIN_SIZE);
    }

    /**
      Returns the preferred dimension needed.
    */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (selected) {
            return new Dimension(Math.max(LONG_SIZE, d.width), SHORT_SIZE);
        }
        // When off, the width is always 9. The square style needs at least 20 px of height and the
        // round style at least 40.
        if (style == STYLE_SQUARE) {
            return new Dimension(NARROW_SIZE, Math.max(MIN_SIZE, d.height));
        }
        else {
            return new Dimension(NARROW_SIZE, Math.max(LONG_SIZE, d.height));
        }
    }

    public static void main(String[] args) {
        JPanel p = new JPanel();
        JFrame f = new JFrame();

        p.add(new ToggleSwitch(true));
        p.add(new ToggleSwitch(false));

        f.getContentPane().add(p, "Center");

        f.pack();
        f.setVisible(true);
    }
}
