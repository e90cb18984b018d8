/*
 * A tool bar that paints its background only while it is opaque.
 */
package unnamed;

import java.awt.Graphics;

import javax.swing.JToolBar;

public class OpaqueToolBar extends JToolBar {
   public void paintComponent(Graphics g) {
      if (isOpaque())
         super.paintComponent(g);
   }
}
