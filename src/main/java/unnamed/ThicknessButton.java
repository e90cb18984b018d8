/*
 * A drop-down control for picking a line width. It paints a white box with a preview bar, the
 * numeric value and an arrow thumb, and a left click toggles a borderless popup holding a
 * LineWidthSelector. When the list reports a choice, actionPerformed copies the selected width
 * into value, forwards the event to registered listeners and closes the popup. The open flag is
 * shared by mouse handling, painting and an ancestor listener, which closes the popup whenever the
 * button or an ancestor moves or is removed.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import prineto.util.OS;

public class ThicknessButton extends JComponent implements MouseListener, ActionListener
{
  private int value = 1;
  private Rectangle thumbRect = new Rectangle();
  private boolean open;
  private boolean hovered, pressed;
  private JWindow popup;
  private LineWidthSelector thicknessList;
  private ActionListener listeners;

  private Color disabledColor = new Color(216,216,216);
  private Color shadowColor = new Color(160,160,160);

  public ThicknessButton(int[] images, int current)
  {
    thicknessList = new LineWidthSelector(images, current);
    thicknessList.setBorder(new BevelBorder(BevelBorder.RAISED));
    thicknessList.addActionListener(this);
    // value stores a width taken from the array, not an index, so current must be a valid index
    // into images.
    value = images[current];
    addMouseListener(this);
    addAncestorListener(new AncestorListener()
    {
      public void ancestorAdded(AncestorEvent e) {}
      public void ancestorRemoved(AncestorEvent e)
      {
        if(isOpen(ThicknessButton.this)) setPopupVisible(false);
      }
      public void ancestorMoved(AncestorEvent e)
      {
        if(isOpen(ThicknessButton.this)) setPopupVisible(false);
      }
    });
  }

  /**
   * Each opening builds a fresh JWindow, owned by the top-level window when there is one. Closing
   * hides and disposes it and drops the reference.
   */
  public void setPopupVisible(boolean visible)
  {
    if (visible)
    {
      Container ancestor = getTopLevelAncestor();
      if(ancestor instanceof Window) popup = new JWindow((Window)ancestor);
      else popup = new JWindow();
      popup.getContentPane().add(thicknessList);
      popup.pack();
      Point location = getLocationOnScreen();
      Rectangle r = getBounds();
      // The popup is anchored at the button's centre on screen and requested below it, with
      // offsets of half the button's width and height.
      Point wp = DialogPositioner.placeAtAnchor(
        thicknessList.getSize(), location.x + r.width/2,
        location.y + r.height/2, DialogPositioner.POSITION_BELOW, -r.width/2,
        r.height/2);
      popup.setLocation(wp.x, wp.y);
      popup.setVisible(true);
    }
    else
    {
      if(popup!=null)
      {
        popup.setVisible(false);
        popup.getContentPane().removeAll();
        popup.dispose();
        popup = null;
      }
    }

    // open is updated on both paths so that paint draws the thumb sunken exactly while the popup
    // is showing.
    open = visible;
    repaint();
  }

  public int getValue() { return value; }

  public void setValue(int val)
  {
    thicknessList.setSelectedWidth(val);
    value = val;
    repaint();
  }

  public Dimension getPreferredSize()
  {
    return new Dimension(34,24);
  }

  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  public void paint(Graphics g)
  {
    Rectangle r = getBounds();
    if(isEnabled()) g.setColor(Color.white);
    else g.setColor(disabledColor);
    if(OS.isMacintosh()) g.fillRoundRect(0, 0, r.width, r.height, 3, 3);
    else g.fillRect(0, 0, r.width, r.height);

    // The thumb fills the area right of a square whose side is the component height. At the
    // preferred 34x24 this gives x=23, y=2, width 9 and height 20, leaving the square for the
    // width preview.
    thumbRect.x = r.height-1;
    thumbRect.y = 2;
    thumbRect.width = r.width-r.height-1;
    thumbRect.height = r.height-4;
    g.setColor(UiStyles.getBackgroundFor((Component) this));

    if(open || (hovered && pressed)) g.fill3DRect(thumbRect.x, thumbRect.y, thumbRect.width,
      thumbRect.height, false);
    else g.fill3DRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height, true);

    g.draw3DRect(0, 0, r.width-1, r.height-1, false);
    if(OS.isMacintosh())
    {
      g.setColor(Color.gray);
      g.drawRoundRect(1, 1, r.width-3, r.height-3, 3, 3);
    }
    else
    {
      g.setColor(Color.gray);
      g.drawRect(1, 1, r.width-3, r.height-3);
    }

    g.drawLine(r.height-2, 1, r.height-2, r.height-2);

    g.setColor(Color.black);

    int arrowX = thumbRect.x+thumbRect.width/2;
    int arrowY = thumbRect.y+thumbRect.height/2;

    // When disabled, a white copy of the arrow is drawn one pixel down and right before the gray
    // arrow, which gives an etched look.
    if(!isEnabled())
    {
      g.translate(1,1);
      g.setColor(Color.white);
      g.drawLine(arrowX, arrowY, arrowX+1, arrowY-1);
      g.drawLine(arrowX, arrowY+1, arrowX+2, arrowY-1);
      g.translate(-1,-1);
      g.setColor(Color.gray);
    }

    g.drawLine(arrowX-1, arrowY, arrowX+1, arrowY);
    g.drawLine(arrowX-2, arrowY-1, arrowX+2, arrowY-1);
    g.drawLine(arrowX, arrowY+1, arrowX, arrowY+1);

    int m;
    // The bar height is capped at (height-8)/2. At height 24 the cap is 8, so a width of 25 draws
    // an 8-pixel bar while a width of 5 draws 5 pixels, always 16 pixels wide.
    if(value>(r.height-8)/2) m = (r.height-8)/2;
    else m = value;

    if(isEnabled()) g.setColor(Color.black);
    else g.setColor(shadowColor);
    g.fillRect(4, 4, r.height-8, m);
    // The font size scales with height: at 24 it is (24-8)/2+1 = 9.
    g.setFont(g.getFont().deriveFont(Font.PLAIN, (r.height-8)/2+1));
    g.drawString(Integer.toString(value), 5, r.height-4);
  }

  public void addActionListener(ActionListener l)
  {
    listeners = AWTEventMulticaster.add(listeners, l);
  }

  public void removeActionListener(ActionListener l)
  {
    listeners = AWTEventMulticaster.remove(listeners, l);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Listeners see the new value before the popup closes.
    value = thicknessList.getSelectedWidth();
    if(listeners!=null) listeners.actionPerformed(e);
    setPopupVisible(false);
    repaint();
  }

  public void mouseClicked(MouseEvent e) {}

  public void mouseEntered(MouseEvent e)
  {
    if(isEnabled())
    {
      hovered = true;
      repaint();
    }
  }

  public void mouseExited(MouseEvent e)
  {
    hovered = false;
    repaint();
  }

  public void mousePressed(MouseEvent e)
  {
    if(isEnabled() && e.getButton()==MouseEvent.BUTTON1)
    {
      pressed = true;
      repaint();
    }
  }

  /**
   * The popup toggles only when a left press is released while the pointer is still over the
   * button. Leaving clears hovered, so releasing outside cancels the click.
   */
  public void mouseReleased(MouseEvent e)
  {
    if(pressed)
    {
      pressed = false;
      if(isEnabled() && e.getButton()==MouseEvent.BUTTON1 && hovered)
      {
        open = !open;
        setPopupVisible(open);
      }
      repaint();
    }
  }

  public static boolean isOpen(ThicknessButton button)
  {
    return button.open;
  }
}
