/*
 * Paints a two-tone gradient background behind the panel's child components, taking all twelve
 * colors from one array filled by the constructor. paintChildren walks that array in order with a
 * running index: four colors for three bands from the top edge down to the middle, four for three
 * bands from the bottom edge up to the middle, then two for each side strip. Children are painted
 * last, so they sit on top of the gradients.
 */
package unnamed;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import prineto.util.OS;

/**
 * Draws an XP style control panel background: three gradient bands
 * running from the top and from the bottom towards the middle, and a
 * shaded gradient strip along the left and right edges.
 */
public class XpThemePanel extends JPanel {

    /**
     * Must equal the number of colors paintChildren consumes; the index there reaches exactly 12.
     */
    public static final int colorCount = 12;
    public boolean classic;
    public Color[] colors = new Color[colorCount];

    public static final int bandDivisor = 6;

    /**
     * Chooses the classic gray palette unless OS.isWindowsXPTheme() reports true, which selects
     * the blue palette.
     */
    public XpThemePanel() {
        this(!OS.isWindowsXPTheme());
    }

    public XpThemePanel(boolean isClassic) {
        // The color array holds, in order: the top bands, the bottom
        // bands, the left strip and the right strip.
        classic = isClassic;
        // Each adjacent pair of entries forms one gradient, so entries 1, 2, 5 and 6 are shared by
        // two bands each; entries 8 to 11 fade from alpha 150 to fully transparent.
        if (classic) {
            colors[0] = new Color(219, 219, 219);
            colors[1] = new Color(236, 236, 236);
            colors[2] = new Color(255, 255, 255);
            colors[3] = new Color(193, 193, 193);
            colors[4] = new Color(208, 208, 208);
            colors[5] = new Color(221, 221, 221);
            colors[6] = new Color(184, 184, 184);
            colors[7] = new Color(193, 193, 193);
            colors[8] = new Color(170, 170, 170, 150);
            colors[9] = new Color(204, 204, 204, 000);
            colors[10] = new Color(190, 190, 190, 150);
            colors[11] = new Color(215, 215, 215, 000);
        }
        else {
            colors[0] = new Color(214, 219, 239);
            colors[1] = new Color(231, 235, 247);
            colors[2] = new Color(255, 255, 255);
            colors[3] = new Color(173, 195, 231);
            colors[4] = new Color(173, 182, 214);
            colors[5] = new Color(206, 223, 247);
            colors[6] = new Color(165, 186, 222);
            colors[7] = new Color(173, 195, 231);
            colors[8] = new Color(163, 170, 185, 150);
            colors[9] = new Color(202, 209, 229, 000);
            colors[10] = new Color(187, 189, 202, 150);
            colors[11] = new Color(214, 217, 232, 000);
        }
    }

    /**
     * Drawing here instead of in paintComponent puts the gradients over the panel's own background
     * but under every child.
     */
    public void paintChildren(Graphics graphics) {
        Graphics2D g2d = (Graphics2D)graphics;

        // Fill in gradient bands
        Paint originalPaint = g2d.getPaint();
        Rectangle b = getBounds();
        Insets i = getInsets();
        int left   = 0;
        int top    = 0;
        int right  = b.width;
        int bottom = b.height;
        // For a panel 120 pixels high, incy is 20: the top bands cover 0 to 20 and 20 to 40, the
        // bottom bands cover 100 to 120 and 80 to 100.
        int incy   = b.height / bandDivisor;

        int index = 0;
        Paint p;
        Color myTopColor, myBottomColor;
        myTopColor = colors[index++];
        myBottomColor = colors[index++];
        p = new GradientPaint(left, top, myTopColor, left, top+incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top, right, incy);
        top += incy;
        myTopColor = myBottomColor;
        myBottomColor = colors[index++];
        p = new GradientPaint(left, top, myTopColor, left, top+incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top, right, incy);
        top += incy;
        myTopColor = myBottomColor;
        myBottomColor = colors[index++];
        // The third top band stretches to one row past the middle; in the 120 example it starts at
        // 40 with height 21, ending at row 61.
        incy = (b.height / 2) - top + 1;
        p = new GradientPaint(left, top, myTopColor, left, top+incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top, right, incy);

        // The bottom bands run upward, so each gradient starts at the lower edge and fillRect is
        // given top-incy as its y.
        top = bottom;
        incy = b.height / bandDivisor;
        myTopColor = colors[index++];
        myBottomColor = colors[index++];
        p = new GradientPaint(left, top, myTopColor, left, top-incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top-incy, right, incy);
        top -= incy;
        myTopColor = myBottomColor;
        myBottomColor = colors[index++];
        p = new GradientPaint(left, top, myTopColor, left, top-incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top-incy, right, incy);
        top -= incy;
        myTopColor = myBottomColor;
        myBottomColor = colors[index++];
        // With height 120, top is now 80 and incy is 21, so the last bottom band covers rows 60 to
        // 81 and overlaps the third top band by a few rows at the middle.
        incy = top - (b.height / 2) + 1;
        p = new GradientPaint(left, top, myTopColor, left, top-incy,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, b.height / 2, right, incy);

        // Draw gradient border strips
        top = 0;
        // Here right is reused as the strip width, not as an edge coordinate.
        right = 6;
        myTopColor = colors[index++];
        myBottomColor = colors[index++];
        p = new GradientPaint(left, top, myTopColor, left+right, top,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left, top, right, b.height);
        left = b.width;
        myTopColor = colors[index++];
        myBottomColor = colors[index++];
        // The right strip's gradient runs leftward from the panel's right edge, mirroring the left
        // strip.
        p = new GradientPaint(left, top, myTopColor, left-right, top,
            myBottomColor);
        g2d.setPaint(p);
        g2d.fillRect(left-right, top, right, b.height);

        // Children are painted after all the gradient fills, so none of these fills cover them.
        super.paintChildren(graphics);
    }

    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        JFrame jf = new JFrame("XP Control Panel");
        XpThemePanel xp = new XpThemePanel();
        jf.getContentPane().add(xp);
        jf.pack();
        jf.setVisible(true);
    }
}
