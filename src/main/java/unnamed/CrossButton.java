/*
 * A small fixed-size close button that paints its own 3D face with a black X and handles mouse
 * presses itself. It registers itself as its own MouseListener. A press inside the face sets down
 * and repaints it sunken. A release fires an ActionEvent to the listeners kept in its own
 * AWTEventMulticaster chain.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * CrossButton is a ever visible 'Close' button.
 *
 */

public class CrossButton extends JButton implements MouseListener {

  /**
   * The face is 12 by 11 pixels at the top-left corner. Presses and releases outside it are
   * ignored.
   */
  private final Rectangle bounds = new Rectangle(0, 0, 12, 11);

  private ActionListener actionListener;

  private boolean down;

  public CrossButton() {
    addMouseListener(this);
  }

  public Dimension getPreferredSize() {
    // The face plus one pixel each way, so 13 by 12.
    return new Dimension(bounds.width+1, bounds.height+1);
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public void paint(Graphics graphics) {
    graphics.setColor(this.getBackground());
    graphics.fillRect(0, 0, this.getSize().width, this.getSize().height);
    // Color(int) ignores the alpha bits, so the 3D face is drawn opaque in the background colour.
    graphics.setColor(new Color(this.getBackground().getRGB()));
    graphics.fill3DRect(0, 0, bounds.width, bounds.height, !down);
    // While pressed, the X shifts one pixel right and down to look pushed in.
    int offset = down ? 1 : 0;
    graphics.setColor(Color.black);
    // Each stroke is drawn twice, one pixel apart, giving a two-pixel-wide X. For the 12 by 11
    // face, the first line runs from (2,2) to (8,8).
    graphics.drawLine(2+offset, 2+offset, bounds.width-4+offset, bounds.height-3+offset);
    graphics.drawLine(2+offset, bounds.height-3+offset, bounds.width-4+offset, 2+offset);
    graphics.drawLine(3+offset, 2+offset, bounds.width-3+offset, bounds.height-3+offset);
    graphics.drawLine(3+offset, bounds.height-3+offset, bounds.width-3+offset, 2+offset);
  }

  public void mousePressed(MouseEvent e) {
    // Only a press on the face arms the button.
    if (bounds.contains(e.getX(), e.getY())) {
      down = true;
      this.repaint();
    }
  }

  public void mouseReleased(MouseEvent e) {
    // The action fires only if the press and the release are inside the face. down is cleared
    // either way, so dragging out before release cancels the click.
    if (down && bounds.contains(e.getX(), e.getY()))
      this.notifyListeners(
	new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
			this.getActionCommand()));
    down = false;
    this.repaint();
  }

  public void mouseClicked(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void addActionListener(ActionListener l) {
    // AWTEventMulticaster.add returns l alone when the chain is still null.
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public void removeActionListener(ActionListener l) {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  public void notifyListeners(ActionEvent e) {
    // With no listener registered, the chain is null and the event is dropped.
    if (actionListener != null)
      actionListener.actionPerformed(e);
  }

  // for testing
  static public void main(String s[]) {
    java.awt.Frame f = new java.awt.Frame("test");
    f.setBackground(Color.lightGray);
    f.add(new CrossButton(), "North");
    f.setBounds(500, 500, 100, 100);
    f.setVisible(true);
  }
  
}
