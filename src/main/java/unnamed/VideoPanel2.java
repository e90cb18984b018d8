/*
 * Swing panel without a layout manager that places one video component at one of three sizes and
 * draws a sunken frame around it. setSizeMode() derives the small, medium and large panel sizes
 * from the video sizes plus insets and a border. setVideoDimensions(), or updateSizes() when split
 * panes are attached, then picks the active size by setting layoutSize, videoSize, activeInsets
 * and offset. doLayout() and paintChildren() both read those fields to position the component and
 * the frame, and each size change reports a zoom factor to the VideoFrame listener when one is
 * set.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;

import prineto.util.OS;

public class VideoPanel2 extends JPanel implements SplitPaneListener{

    private static final int SIZE_SMALL  = 0;
    private static final int SIZE_MEDIUM = 1;
    private static final int SIZE_LARGE  = 2;

    /**
     * Last mode passed to setSizeMode. setSpacing reuses it when rebuilding the sizes.
     */
    public int sizeMode;

    /**
     * Whole-panel sizes for the 176x144, 352x288 and 704x576 videos, rebuilt on each setSizeMode
     * call. layoutSize normally points at one of these objects, and paintChildren chooses its
     * frame style by comparing references.
     */
    public Dimension smallSize   = null;
    public Dimension mediumSize  = null;
    public Dimension largeSize   = null;

    public Dimension smallSizeWithGap = null;

    public Dimension preferredSize = null;
    public Dimension layoutSize = null;
    public Dimension videoSize = null;

    public SplitPane rightPane;
    public SplitPane leftPane;

    public Insets wideInsets;
    public Insets narrowInsets;
    /**
     * Insets for the current size: wideInsets for medium and large, narrowInsets for small, and
     * zero when borderless.
     */
    public Insets activeInsets;

    /**
     * Gap between the inset edge and the video: 2 for medium and large, 1 for small.
     */
    public int offset;
    public int separatorWidth;

    public Color lightColor;
    public Color shadowColor;
    public Color darkColor;
    public Color backgroundColor;

    public Component videoComponent;

    public VideoFrame sizeListener;
    public boolean borderless;
    public boolean hasSplitPanes;

    /**
     * The insets must be set before setSizeMode, which builds the sizes from them. The null layout
     * leaves all positioning to doLayout.
     */
    public VideoPanel2(VideoFrame sizeListener) {
        this.sizeListener = sizeListener;
        wideInsets = new Insets(0, 8, 0, 8);
        narrowInsets = new Insets(0, 4, 0, 4);
        offset = 2;
        activeInsets = wideInsets;
        setSizeMode(SIZE_MEDIUM);
        if (OS.isWindowsXPTheme()) {
            backgroundColor = new Color(239, 235, 222);
            lightColor = backgroundColor.darker();
            darkColor = new Color(255, 255, 255);
            shadowColor = lightColor.darker();
        }
        else{
            lightColor = new Color(145, 145, 145);
            darkColor = new Color(235, 235, 235);
            shadowColor = new Color(64, 64, 64);
            backgroundColor = UiStyles.getBackgroundFor(this);
        }

        // Not opaque, so the parent's background shows through.
        setOpaque(false);
        super.setLayout(null);
    }

    private void setSizeMode(int sizeMode) {
        // The separator follows the look-and-feel scroll bar width plus 2.
        separatorWidth = UiStyles.createScrollBar(1).getPreferredSize().width + 2;
        // Each size adds the insets and a border of 2 pixels for small or 4 for medium and large.
        // With the default insets, small is 176+4+4+2 = 186 by 146, medium is 352+8+8+4 = 372 by
        // 292, and large is 724 by 580.
        smallSize = new Dimension(
            176 + narrowInsets.left + narrowInsets.right + 2,
            144 + narrowInsets.top + narrowInsets.bottom + 2);
        mediumSize = new Dimension(
            352 + wideInsets.left + wideInsets.right + 4,
            288 + wideInsets.top + wideInsets.bottom + 4);
        largeSize = new Dimension(
            704 + wideInsets.left + wideInsets.right + 4,
            576 + wideInsets.top + wideInsets.bottom + 4);

        smallSizeWithGap = new Dimension(smallSize.width + separatorWidth, smallSize.height);
        preferredSize = new Dimension(mediumSize.width + separatorWidth, mediumSize.height);
        videoSize = new Dimension(352, 288);
        // Every mode uses offset 2 here; updateSizes and setVideoDimensions set 1 for small. An
        // unknown sizeMode leaves the previous layout fields unchanged.
        switch (sizeMode) {
        case SIZE_SMALL:
            offset = 2;
            activeInsets = narrowInsets;
            layoutSize = smallSize;
            break;
        case SIZE_MEDIUM:
            offset = 2;
            activeInsets = wideInsets;
            layoutSize = mediumSize;
            break;
        case SIZE_LARGE:
            offset = 2;
            activeInsets = wideInsets;
            layoutSize = largeSize;
            break;
        }
        this.sizeMode = sizeMode;
    }

    public void setSpacing(int mode) {
        // Mode 0 gives side insets of 8 and 4, mode 1 gives 4 and 2, and any other value gives 2
        // and 1. The sizes are then rebuilt for the current mode and laid out again.
        if (mode==0) {
            wideInsets = new Insets(0, 8, 0, 8);
            narrowInsets = new Insets(0, 4, 0, 4);
        }
        else
            if (mode==1) {
                wideInsets = new Insets(0, 4, 0, 4);
                narrowInsets = new Insets(0, 2, 0, 2);
            }
            else {
                wideInsets = new Insets(0, 2, 0, 2);
                narrowInsets = new Insets(0, 1, 0, 1);
            }
        setSizeMode(sizeMode);
        invalidate();
        validate();
    }

    public void setBorderless(boolean borderless) {
        this.borderless = borderless;
        // Only the insets change here. The sizes take effect on the next setVideoDimensions call.
        activeInsets = new Insets(0, 0, 0, 0);
    }

    public void setSplitPanes(SplitPane leftPane, SplitPane rightPane) {
        if (leftPane != null) {
            // Medium width plus separator, with medium height, lands in the medium branch of
            // setVideoDimensions when the panel is not borderless.
            setVideoDimensions(mediumSize.width + separatorWidth, mediumSize.height);
            // Old panes are unregistered as a pair, since both references are assigned together
            // below.
            if (this.leftPane != null) {
                this.leftPane.removeListener(this);
                this.rightPane.removeListener(this);
            }
            leftPane.addListener(this);
            rightPane.addListener(this);
            if (sizeListener!=null)
                sizeListener.setZoom(1.0);
            hasSplitPanes = true;
        } else {
            if (this.leftPane != null) {
                this.leftPane.removeListener(this);
                this.rightPane.removeListener(this);
            }
            
            // Without panes, a borderless panel shows a 352x288 video. Otherwise the overridden
            // setPreferredSize routes mediumSize through setVideoDimensions.
            if (borderless) {
                setVideoDimensions(352, 288);
            } else {
                setPreferredSize(mediumSize);
            }

            if (sizeListener!=null)
                sizeListener.setZoom(1.0);
            hasSplitPanes = false;
        }

        this.leftPane = leftPane;
        this.rightPane = rightPane;
    }

    public void handleSplitPaneEvent(DividerPositionEvent event) {
        // Only invalidates; the new sizes apply at the next validation.
        updateSizes();
        invalidate();
    }

    private void updateSizes() {
        if (leftPane == null) {
            return;
        }
        // Three tiers chosen by divider positions. With a separatorWidth of 18 and the default
        // insets, a left divider at 400 with the right at 10 gives medium (400 >= 390). Dividers
        // at 300 and 200 give small (300 >= 204, 200 >= 146). A left divider at 150 hides the
        // video.
        if (leftPane.getDividerLocation() >= mediumSize.width + separatorWidth
            && rightPane.getDividerLocation() > 0) {
            videoSize = new Dimension(352, 288);
            if (sizeListener!=null)
                sizeListener.setZoom(1.0);
            layoutSize = mediumSize;
            preferredSize = new Dimension(mediumSize.width + separatorWidth, mediumSize.height);
            activeInsets = wideInsets;
            offset = 2;
        }
        else if (leftPane.getDividerLocation() >= smallSize.width + separatorWidth
            && rightPane.getDividerLocation() >= smallSize.height) {
            videoSize = new Dimension(176, 144);
            if (sizeListener!=null)
                sizeListener.setZoom(0.5);
            layoutSize = smallSize;
            preferredSize = new Dimension(smallSize.width + separatorWidth, smallSize.height);
            activeInsets = narrowInsets;
            offset = 1;
        }
        else {
            // Too little room: zoom 0 and a 0x0 video hide it, while offset keeps its last value.
            if (sizeListener!=null)
                sizeListener.setZoom(0.0);
            layoutSize = smallSize;
            preferredSize = smallSizeWithGap;
            activeInsets = narrowInsets;
            videoSize = new Dimension(0, 0);
        }
    }

    public void doLayout() {
        if (videoComponent != null){
            Rectangle bounds = getBounds();
            int x, y;

            // Borderless places the video offset pixels from the corner; otherwise it is centred
            // horizontally. For example, width 400, medium layout 372, left inset 8 and offset 2
            // give x = 8 + 2 + 14 = 24 and y = 2.
            if (borderless){
                x = offset;
                y = offset;
            }
            else {
                x = activeInsets.left + offset + (bounds.width - layoutSize.width) / 2;
                y = activeInsets.top + offset;
            }
  
            videoComponent.setBounds(x, y, videoSize.width, videoSize.height);
            // The component is shown only after its bounds are set.
            videoComponent.setVisible(true);
        }
    }

    public void setVideoComponent(Component videoComponent) {

        // Removes any previous child, so the panel holds exactly one video component.
        removeAll();
        videoComponent.setVisible(false);
        // On Mac the component starts at 0x0; elsewhere it starts at the current video size.
        // Either way, doLayout sets the real bounds during validate.
        if (OS.isMacintosh())
            videoComponent.setSize(0,0);
        else
            videoComponent.setSize(videoSize.width, videoSize.height);

        this.videoComponent = videoComponent;
        add(videoComponent);

        invalidate();
        validate();
    }

    public Dimension getVideoSize() {
        return videoSize;
    }
  
    /** Draws the sunken frame around the video, then paints the children.
     */
    public void paintChildren(Graphics g) {
        // The frame is drawn first, so the children paint on top of it.
        Graphics2D g2 = (Graphics2D) g;
        g2.getPaint();
        Rectangle bounds = getBounds();
        int left = 0, top = 0;
        int right = bounds.width, bottom = bounds.height;
        // Borderless: a two-pixel bevel around the whole panel.
        if (borderless){
            g2.setColor(lightColor);
            g2.drawLine(left,top,left,bottom-1);
            g2.drawLine(left,top,right-1,top);
            g2.setColor(shadowColor);
            left++;top++;
            g2.drawLine(left,top,left,bottom-2);
            g2.drawLine(left,top,right-2,top);
            g2.setColor(darkColor);
            g2.drawLine(left,top+(bottom-2),right-1,top+(bottom-2));
            g2.drawLine(right-1,top+(bottom-2),right-1,1);
            left++;top--;
            g2.drawLine(left,top+(bottom-2),right-2,top+(bottom-2));
            g2.drawLine(right-2,top+(bottom-2),right-2,2);
            super.paintChildren(g);
            return;
        }

        // Compares references with the size objects; small and hidden layouts get the thin frame.
        // The branches also reassign activeInsets, and the small branch reassigns offset, so
        // painting can change values that doLayout uses.
        if (layoutSize == mediumSize ||
            layoutSize == largeSize) {
            activeInsets = wideInsets;
            // Uses the same centring as doLayout, so the frame surrounds the video. With a panel
            // width of 400 and the medium layout, left = 14 + 8 = 22, two pixels left of the video
            // at x 24.
            left += (right - layoutSize.width) / 2 + activeInsets.left;
            top += activeInsets.top;

            g2.setColor(lightColor);
            // The outer light lines span videoSize + 3 and the shadow lines + 2, enclosing the
            // video in a two-pixel bevel.
            g2.drawLine(left, top, left, top + videoSize.height + 3);
            g2.drawLine(left, top, left + videoSize.width + 3, top);

            g2.setColor(shadowColor);
            left++;top++;
            g2.drawLine(left, top, left, top + videoSize.height + 2);
            g2.drawLine(left, top, left + videoSize.width + 2, top);

            g2.setColor(darkColor);
            g2.drawLine(left, top+videoSize.height+2, left + videoSize.width + 2, top + videoSize.height + 2);
            g2.drawLine(left+videoSize.width+2, top+videoSize.height+2, left + videoSize.width + 2, top + videoSize.height + 2 - videoSize.height - 2);
            left++;top--;
            g2.drawLine(left, top+videoSize.height+2, left + videoSize.width, top + videoSize.height + 2);
            g2.drawLine(left+videoSize.width, top+videoSize.height+2, left + videoSize.width, top + videoSize.height + 2 - videoSize.height);
        } else {
            // Small frame: one shadow line on the top and left, and one dark line on the bottom
            // and right.
            activeInsets = narrowInsets;
            offset = 1;
            left += (right - layoutSize.width) / 2 + activeInsets.left;
            top += activeInsets.top;

            // shadows
            g2.setColor(shadowColor);
            g2.drawLine(left, top, left, top + videoSize.height + 1);
            g2.drawLine(left, top, left + videoSize.width + 1, top);

            g2.setColor(darkColor);
            left++;
            g2.drawLine(left, top + videoSize.height + 1, left + videoSize.width, top + videoSize.height + 1);
            g2.drawLine(left + videoSize.width, top + videoSize.height + 1, left + videoSize.width, top + videoSize.height + 1 - videoSize.height);
        }

        super.paintChildren(g);
    }

    public void setVideoDimensions(int width, int height) {
        // The borderless size is the requested video size plus offset on each side, so 352x288
        // gives 356x292.
        if (borderless){
            offset = 2;
            activeInsets = new Insets(0, 0, 0, 0);
            preferredSize = new Dimension(width + 2 * offset, height + 2 * offset);
            layoutSize = preferredSize;
            videoSize = new Dimension(width, height);
            invalidate();
            validate();
        } else {
            // Both dimensions must reach a tier's panel size. With the default insets, 390x292
            // reaches 372x292 but not 724x580, so it is medium; 372x291 falls to small.
            if (width >= mediumSize.width && height >= mediumSize.height) {
                if (width >= largeSize.width && height >= largeSize.height)  {
                    if (sizeListener!=null)
                        sizeListener.setZoom(1.0);
                    // preferredSize keeps the requested size, while the video stays at the fixed
                    // tier size.
                    preferredSize = new Dimension(width, height);
                    layoutSize = largeSize;
                    videoSize = new Dimension(704, 576);
                    activeInsets = wideInsets;
                    offset = 2;
                }
                else  { // Medium size
                    if (sizeListener!=null)
                        sizeListener.setZoom(1.0);
                    preferredSize = new Dimension(width, height);
                    layoutSize = mediumSize;
                    videoSize = new Dimension(352, 288);
                    activeInsets = wideInsets;
                    offset = 2;
                }
            }
            else  { // Small size
                if (sizeListener!=null)
                    sizeListener.setZoom(0.5);
                preferredSize = new Dimension(width, height);
                layoutSize = smallSize;
                videoSize = new Dimension(176, 144);
                activeInsets = narrowInsets;
                offset = 1;
            }

            invalidate();
            validate();
        }
    }

    /**
     * Routed through setVideoDimensions, so any preferred size selects a tier.
     */
    public void setPreferredSize(Dimension size) {
        setVideoDimensions(size.width, size.height);
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public Dimension getMinimumSize() {
        // With split panes the panel can shrink to the small size plus the separator; otherwise
        // its minimum equals its preferred size.
        if (hasSplitPanes) {
            return smallSizeWithGap;
        }
        else {
            return getPreferredSize();
        }
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Standalone demo without a size listener; every zoom call checks for that null.
     */
    public static void main(String args[]) {
        JFrame f = new JFrame();
        f.getContentPane().add(new VideoPanel2(null));
        f.pack();
        f.setVisible(true);
    }
}
