package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import prineto.util.OS;

/** Segmented level meter component.
 *
 *  Example:
 *  LevelMeter3 meter = new LevelMeter3(15, LevelMeter3.HORIZONTAL);
 **/


public class LevelMeter3 extends JComponent
{
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  // Default values for LevelMeter constructor.
  // Segment count, segment width and height, gap between segments.
  private final static int DEFAULT_COUNT = 10;
  private final static int DEFAULT_WIDTH = 10;
  private final static int DEFAULT_HEIGHT = 10;
  private final static int DEFAULT_GAP = 2;

  // Default ratio of red segments.
  private final static double DEFAULT_RED_RATIO = 0.30;

  // Default ratio of blue segments.
  private final static double DEFAULT_BLUE_RATIO = 0.0;

  // Maximum level value.
  private final static double MAX_LEVEL = 255;

  // Number of segments in the LevelMeter3.
  private int segmentCount;

  // Number of red segments.
  private int redCount;

  // Ratio of red segments.
  private double redRatio;

  // Number of blue segments.
  private int blueCount;

  // Ratio of blue segments.
  private double blueRatio;

  // Color to use for blue segments.
  private Color blueColor;

  // Current number of lit segments.
  private int litCount;

  // Current scale (#levels per segment).
  private double scale;

  // Array of segment colors.
  private Color segmentColors[];

  // Preferred size.
  private Dimension size;

  // Horizontal or vertical orientation.
  private int orientation;

  // Current segment width and height.
  private int segmentWidth;
  private int segmentHeight;

  // Gap between segments.
  private int gap;

  // Does the segment count adjust automatically with resizing.
  private boolean autoCount;

  // LevelMeter3 Graphics used for incrementally drawing level.
  private Graphics graphics;

  /*
   * Construct a LevelMeter3 with default parameter values.
   */
  public LevelMeter3() {
    this(DEFAULT_COUNT, DEFAULT_WIDTH, DEFAULT_HEIGHT,
             DEFAULT_GAP, VERTICAL, false);
  }

  /*
   * Construct a new LevelMeter3 with default segment sizes and gap.
   */
  public LevelMeter3(int n, int orientation) {
    this(n, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_GAP, orientation, false);
  }

  /*
   * Construct a new LevelMeter3 with default automatic segment count setting.
   */
  public LevelMeter3(int n, int width, int height, int gap, int orientation) {
    this(n, width, height, gap, orientation, false);
  }

  /*
   * Construct a new LevelMeter3 with parameters from caller.
   */
  public LevelMeter3(int n, int width, int height, int gap,
                         int orientation, boolean autoCount) {
    // Segment sizes set here are only a starting point. setBounds recomputes them from the bounds
    // it is given, or recomputes the count when autoCount is set.
    this.segmentWidth = width;
    this.segmentHeight = height;
    this.gap = gap;
    this.orientation = orientation;
    this.autoCount = autoCount;

    // Set default ratio of red and blue segments.
    redRatio = DEFAULT_RED_RATIO;
    blueRatio = DEFAULT_BLUE_RATIO;
    blueColor = new Color(31, 31, 255);

    // Set the segment count, this will also intialize segment colors.
    setSegmentCount(n);

    // Obtain preferred size.
    size = getPreferredSize();
  }

  /*
   * Sets the number of segments in the LevelMeter3, reset all segments.
   */
  public void setSegmentCount(int n) {
    segmentCount = n;

    // Calculate number of red segments.
    redCount = (int)Math.round(redRatio * segmentCount);

    // Calculate number of blue segments.
    blueCount = (int)Math.round(blueRatio * segmentCount);

    // Get scale as number of levels per segment.
    scale = MAX_LEVEL / segmentCount;

    // Set colors for all segments.
    if (segmentColors == null || segmentCount > segmentColors.length) {
      segmentColors = new Color[segmentCount];
    }
    for (int i = 0; i < segmentCount; i++) {
      segmentColors[i] = Color.black;
    }
    litCount = 0;
  }

  /*
   * Override setBounds to adjust segment sizes.
   */
  public void setBounds(int x, int y, int width, int height) {
    int tmp;

    // Ignore size requests smaller than individual segment size.
    width  = Math.max(segmentWidth + 2, width);
    height = Math.max(segmentHeight + 2, height);

    // Adjust segment height for new height.
    if (orientation == VERTICAL) {
      if (autoCount) {
	// Adjust segment count for new height.
	tmp = height - 2 - segmentCount * (segmentHeight + gap) + gap;
	// Integer division truncates toward zero, so a shrinking height can leave one segment too
	// many, and the check below removes it. Example: height 100, segments 10 high, gap 2, count
	// 10. The slack is 98 - 120 + 2 = -20, and -20 / 12 = -1 gives 9. Since 9 * 12 = 108 > 100, 8
	// remain.
	tmp = segmentCount + tmp / (gap + segmentHeight);
	if (height - 2 + gap < tmp * (gap + segmentHeight)) {
          tmp--;
	}
	segmentWidth = width - 2;
	if (tmp != segmentCount) {
          setSegmentCount(tmp);
	}
      } else {
	segmentWidth = width - 2;
	// With a fixed count, segments share the height evenly and leftover pixels are dropped. For
	// example, height 100, gap 2 and 10 segments give (98 - 18) / 10 = 8.
	segmentHeight = (height - 2 - gap * (segmentCount - 1)) / segmentCount;
      }
    } else {
      if (autoCount) {
	// Adjust segment count for new single width.
	tmp = width - 2 - segmentCount * (segmentWidth + gap) + gap;
	// Same fit rule as the vertical case, measured along the width.
	tmp = segmentCount + tmp / (gap + segmentWidth);

	if (width - 2 + gap < tmp * (gap + segmentWidth)) {
          tmp--;
        }


	segmentHeight = height - 2;

	if (tmp != segmentCount) {
         setSegmentCount(tmp);
        }
      } else {
	// Adjust segment widths for new width.
	segmentWidth = (width - 2 - gap * (segmentCount - 1)) / segmentCount;
	segmentHeight = height - 2;
      }
    }

    // Set size to preferred size.
    size.setSize(getPreferredSize());
    // The requested width and height are replaced by the preferred size, so the component always
    // ends up exactly as large as its segments and frame.
    super.setBounds(x, y, size.width, size.height);
  }

  /*
   * Override to allow non-standard segment sizes.
   */
  public Dimension getPreferredSize()
  {
    if (orientation == VERTICAL) {
     // Segments, plus the gaps between them, plus a 1-pixel frame on each side. For example, 10
     // segments 10 high with gap 2 give 100 + 18 + 2 = 120.
     return new Dimension(segmentWidth + 2,
	 segmentHeight * segmentCount + gap * (segmentCount - 1) + 2);
    } else {
      return new Dimension(segmentWidth * segmentCount + gap *
	(segmentCount - 1) + 2, segmentHeight + 2);
    }
  }

  /*
   * Refresh the graphics object used for incremental drawing, disposing
   * of the previous one.
   */
  private void refreshGraphics()
  {
    Graphics g;

    // Get graphics for drawing incrementally.
    g = this.getGraphics();
     // Replace graphics object with updated one.
    if (g != graphics) {
      Graphics old = graphics;
      graphics = g;
      if (old != null) {
       old.dispose();
     }
    }
  }

  /*
   * Override paint for rendering the entire LevelMeter3.
   */
  public void paint(Graphics g)
  {
    int i, x, y, dx, dy;
    // On this path the frame is cleared only when painting through a Graphics other than the
    // stored one. Incremental redraws from setLevel reuse the stored object and just paint the
    // segments over the old ones. The first Graphics seen is kept for those redraws.
    if (!OS.isMacintosh())
    {
      // Set graphics if necessary.
      if (g != graphics) {
         // Must use this graphics object for drawing incrementally.
        if (graphics == null) { graphics = g; }

        // Get background and clear frame.
        g.setColor(this.getBackground());
        g.draw3DRect(0, 0, size.width - 1, size.height - 1, false);
        g.fillRect(1, 1, size.width - 2, size.height - 2);
      }
    }
    else
    {
      g.setColor(this.getBackground());
      g.draw3DRect(0, 0, size.width - 1, size.height - 1, false);
      g.fillRect(1, 1, size.width - 2, size.height - 2);
    }

    // Set initial positions and deltas for drawing segments.
    x = 1;
    y = 1;
    dx = dy = 0;
    if (orientation == VERTICAL) {
      // Vertical meters fill from the bottom: segment 0 is the lowest, and each next one sits one
      // segment plus a gap higher.
      y = size.height - 1 - segmentHeight;
      dy = -(segmentHeight + gap);
    } else {
      dx = segmentWidth + gap;
    }

    // Draw segments.
    for (i = 0; i < segmentCount; i++) {
      g.setColor(segmentColors[i]);
      g.fillRect(x, y, segmentWidth, segmentHeight);
      x += dx;
      y += dy;
    }
  }

  public void update(Graphics g) {
    // Skips the default background clear, since paint clears the frame itself when needed.
    paint(g);
  }

  
  /*
   * Set the current level.
   */
  public void setLevel(int level)
  {
    // Nothing is drawn until paint has supplied a Graphics object, so levels set before the first
    // paint are dropped.
    if (!OS.isMacintosh())
      if (graphics == null) { return; }

    int sCount;

    // Clamp the level to the maximum.
    if (level > MAX_LEVEL) {
      level = (int)MAX_LEVEL;
    }

    // Calculate the new number of lit segments.
    sCount = (int)Math.round(level / scale);

    // Don't draw anything for no change.
    if (sCount == litCount) { return; }

    // Fill or clear the range between litCount and sCount.
    if (sCount < litCount) {
      clearRange(sCount);
    } else {
      fillRange(sCount);
    }
    
    // This branch draws at once through the stored Graphics instead of waiting for a repaint.
    if (OS.isMacintosh())
      repaint();
    else
    {
      // Refresh graphics object.
      refreshGraphics();

      // Draw the level using the updated graphics object.
      if (graphics != null) {
        paint(graphics);
      }
    }
  }

  
  /*
   * Clear the range from start index to the end of the currently lit segments.
   */
  private void clearRange(int start)
  {
    for (int i = start; i < litCount; i++) {
      segmentColors[i] = Color.black;
    }
    litCount = start;
  }

  /*
   * Fill the range from the end of the currently lit segments to the end index.
   */
  private void fillRange(int end)
  {
    // Blue counts from the bottom segment up and red from the top down. Where the two overlap,
    // blue wins.
    for (int i = litCount; i < end; i++) {
      // Set blue, red, or green color based on index.
      if (i < blueCount) {
	segmentColors[i] = blueColor;
      } else if (i >= segmentCount - redCount) {
	segmentColors[i] = Color.red;
      } else {
	segmentColors[i] = Color.green;
      }
    }
    litCount = end;
  }

  /*
   * Set the red ratio - area reserved for red segments.
   */
  public void setRedRatio(double r)
  {
    // Only values above 1 are capped.
    if (r > 1.0) {
      redRatio = 1.0;
    } else {
      redRatio = r;
    }

    // Must reset in order to set new colors.
    setSegmentCount(segmentCount);
    int sCount = litCount;
    clearRange(0);
    fillRange(sCount);
  }

  /*
   * Set the blue ratio - area reserved for blue segments.
   */
  public void setBlueRatio(double r)
  {
    if (r > 1.0) {
      blueRatio = 1.0;
    } else {
      blueRatio = r;
    }

    // Must reset in order to set new colors.
    setSegmentCount(segmentCount);
    int sCount = litCount;
    clearRange(0);
    fillRange(sCount);
  }
}
