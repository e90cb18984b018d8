/*
 * Draws a bar whose filled length follows a level held between 0 and 255, painted with a
 * two-colour gradient. setBounds rebuilds the gradient whenever the size changes, and setLevel
 * clamps the value and requests a repaint. paint draws a sunken frame, clears the inner area with
 * the shared style background, then fills the level portion from the edge the fill mode names.
 * runDemo shows all three modes with random levels.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

import prineto.util.OS;

public class LevelMeter2 extends JComponent {
   private GradientPaint gradient;
   /**
    * Kept within 0..255 by setLevel; it starts at 0, so the meter shows empty until a level is
    * set.
    */
   private int level;
   /**
    * One of the FILL_ constants; setBounds and paint test only BOTTOM_UP and LEFT_TO_RIGHT, so any
    * other value is drawn as right-to-left.
    */
   private int fillMode;
   /**
    * Held as a double so that level / MAX_LEVEL is a floating-point ratio; integer division would
    * give 0 for every level below 255.
    */
   private static final double MAX_LEVEL = 255;

   public static final int FILL_LEFT_TO_RIGHT = 0;
   public static final int FILL_RIGHT_TO_LEFT = 1;
   public static final int FILL_BOTTOM_UP = 2;

   public LevelMeter2() {
      this(FILL_LEFT_TO_RIGHT);
   }

   public LevelMeter2(int fillMode) {
      super();
      this.fillMode = fillMode;

      if (OS.isBrushedMetal() && OS.isJaguar())
         setBackground(Color.lightGray);

   }

   /**
    * The gradient uses local coordinates sized to the bounds, so it is rebuilt on every bounds change. Bottom-up
    * runs red at the top to yellow at the bottom.
    */
   public void setBounds(int x, int y, int w, int h) {
      if (fillMode == FILL_BOTTOM_UP) {
         gradient = new GradientPaint(1, 1, Color.red, 1, h, Color.yellow);
      } else {
         // In both horizontal modes the gradient starts yellow at the edge where the fill begins
         // and ends red at the far edge, so higher levels reach into red.
         if (fillMode == FILL_LEFT_TO_RIGHT) {
            gradient = new GradientPaint((float) 1, 1, Color.yellow, w, 1, Color.red);
         } else {
            gradient = new GradientPaint(1, 1, Color.red, w, 1, Color.yellow);
         }
      }

      super.setBounds(x, y, w, h);
   }

   /**
    * The thickness is fixed at 5 px and the length comes from the JComponent default.
    */
   public Dimension getPreferredSize() {
      if (fillMode == FILL_BOTTOM_UP) {
         return new Dimension(5, super.getPreferredSize().height);
      } else {
         return new Dimension(super.getPreferredSize().width, 5);
      }
   }

   public Dimension getMinimumSize() {
      if (fillMode == FILL_BOTTOM_UP) {
         return new Dimension(5, 10);
      } else {
         return new Dimension(10, 5);
      }
   }

   public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      // Only the width and height are used, because all drawing below is in local coordinates
      // starting at 0,0.
      Rectangle bounds = getBounds();
      int startX = 1;
      int startY = 1;

      g2.setColor(UiStyles.getBackgroundFor(this));
      // The one-pixel sunken frame is why the inner area and the fills start at 1,1 and use width
      // - 2 and height - 2.
      g2.draw3DRect(0, 0, bounds.width - 1, bounds.height - 1, false);
      g2.fillRect(1, 1, bounds.width - 2, bounds.height - 2);

      g2.setPaint(gradient);

      if (fillMode == FILL_BOTTOM_UP) {
         // Fill height is floor(level / 255 * height), capped to the inner area, drawn up from the
         // bottom. For example, level 128 on 40 px gives 20 px.
         int levelWidth = Math.min((int) Math.floor((level / MAX_LEVEL) * bounds.height), bounds.height - 2);
         g2.fillRect(startX, bounds.height - 1 - levelWidth, bounds.width - 2, levelWidth);
      } else {
         if (fillMode == FILL_LEFT_TO_RIGHT) {
            // For example, level 51 on a 100 px bar gives floor(0.2 * 100) = 20 px, filled from x
            // = 1.
            int levelWidth = (int) Math.floor((level / MAX_LEVEL) * bounds.width);
            g2.fillRect(startX, startY, levelWidth, bounds.height - 2);
         } else {
            // Capped to the inner width and anchored at the right edge. For example, level 255 on
            // 60 px gives 60, capped to 58, so x = 60 - 1 - 58 = 1.
            int levelWidth = Math.min((int) Math.floor((level / MAX_LEVEL) * bounds.width), bounds.width - 2);
            g2.fillRect(bounds.width - 1 - levelWidth, startY, levelWidth, bounds.height - 2);
         }
      }
   }

   /**
    * paint covers every pixel with the frame and the inner fill, so nothing has to be cleared
    * before it runs.
    */
   public void update(Graphics g) {
      paint(g);
   }

   /**
    * Out-of-range values are clamped: 300 becomes 255 and -4 becomes 0. No repaint is requested
    * when the argument equals the stored level.
    */
   public void setLevel(int level) {
      if (level == this.level)
         return;

      if (level > MAX_LEVEL)
         this.level = (int) MAX_LEVEL;
      else
         if (level < 0)
            this.level = 0;
         else
            this.level = level;

      repaint();
   }

   /**
    * Places the three meters in a BorderLayout frame, then loops forever on the calling thread.
    * Every 200 ms it sets each meter to a random level from 0 to 254, and an interruption is
    * ignored.
    */
   public static void runDemo(String[] args) {
      IconFrame frame = new IconFrame("net meter test");

      LevelMeter2 meter = new LevelMeter2(FILL_BOTTOM_UP);
      LevelMeter2 meter2 = new LevelMeter2(FILL_LEFT_TO_RIGHT);
      LevelMeter2 meter3 = new LevelMeter2(FILL_RIGHT_TO_LEFT);

      frame.getContentPane().setLayout(new java.awt.BorderLayout());
      frame.getContentPane().add(meter, java.awt.BorderLayout.WEST);
      frame.getContentPane().add(meter2, java.awt.BorderLayout.NORTH);
      frame.getContentPane().add(meter3, java.awt.BorderLayout.SOUTH);
      frame.pack();
      frame.setVisible(true);

      while (true) {
         double rate = (int) (Math.random() * MAX_LEVEL);
         meter.setLevel((int) rate);

         rate = (int) (Math.random() * MAX_LEVEL);
         meter2.setLevel((int) rate);

         rate = (int) (Math.random() * MAX_LEVEL);
         meter3.setLevel((int) rate);

         try {
            Thread.sleep(200);
         } catch (InterruptedException exc) { /*EMPTY*/
         }
      }
   }
}
