/*
 * Tooltip popup shared by the application: register stores a component's text and attaches this
 * window's focus and mouse listeners to it, creating the single instance on first use. Entering a
 * registered component records it and wakes a daemon thread, which waits until the pointer has
 * rested on the same component for one delay, shows the tip below it, then hides it after five
 * delays. Leaving, pressing or losing focus clears the pending component and hides the tip. This
 * timing state is guarded by the window's own monitor, which run holds except while waiting.
 * Colors and font come from a default Swing JToolTip.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JToolTip;

public class ToolTipWindow extends Window implements FocusListener, MouseListener, MouseMotionListener, Runnable {
   /**
    * Keyed by the component's hashCode boxed as an Integer, not by the component itself;
    * components with equal hash codes share one entry, the later put replacing the earlier.
    */
   public Hashtable componentTips = new Hashtable();
   /**
    * Created lazily by register; unregister, setTipsEnabled and isTipsEnabled do nothing or return
    * false while it is null.
    */
   public static ToolTipWindow instance;
   public Component currentComponent;
   public String tipText;
   public Thread tipThread;
   public Color backgroundColor;
   public Color foregroundColor;
   /**
    * Milliseconds the pointer must rest before a tip shows; the tip stays for five times this,
    * 3000 ms at the default 600.
    */
   public int delay = 600;
   public Font tipFont = new Font("Serif", Font.PLAIN, 14);
   public FontMetrics fontMetrics;
   public boolean mouseInside = false;
   public boolean idle;
   public boolean entered;
   private static JToolTip defaultToolTip;

   public ToolTipWindow() {
      // A new hidden Frame is made as owner, since a Window needs one.
      super(new Frame());
      this.backgroundColor = defaultToolTip.getBackground();
      this.foregroundColor = defaultToolTip.getForeground();
      this.tipFont = defaultToolTip.getFont();
      this.tipThread = ThreadUtil.createThread(this, "mStar - ToolTip");
      // Daemon, so the endless wait loop does not keep the JVM running.
      this.tipThread.setDaemon(true);
      this.tipThread.start();
      this.idle = true;
   }

   public static void register(Component c, String tooltipText) {
      if(instance == null) {
         instance = new ToolTipWindow();
      }

      instance.addComponentTip(c, tooltipText);
   }

   public static void unregister(Component c) {
      if(instance == null) {
         return;
      }

      instance.removeComponentTip(c);
   }

   public static void setTipsEnabled(boolean enabled) {
      // Disabling makes scheduleTip and hideTip return without changing anything.
      if(instance != null) {
         instance.setEnabled(enabled);
      }

   }

   public static boolean isTipsEnabled() {
      if(instance != null) {
         return instance.isEnabled();
      }

      return false;
   }

   public void addComponentTip(Component c, String tooltipText) {
      c.addFocusListener(this);
      c.addMouseListener(this);
      c.addMouseMotionListener(this);
      this.componentTips.put(new Integer(c.hashCode()), tooltipText);
   }

   public void removeComponentTip(Component c) {
      c.removeFocusListener(this);
      c.removeMouseListener(this);
      c.removeMouseMotionListener(this);
      this.componentTips.remove(new Integer(c.hashCode()));
   }

   @Override
   public void setFont(Font font) {
      this.tipFont = font;
   }

   @Override
   public Font getFont() {
      return this.tipFont;
   }

   public void setBackgroundColor(Color color) {
      this.backgroundColor = color;
   }

   public Color getBackgroundColor() {
      return this.backgroundColor;
   }

   public void setDelay(int delayMillis) {
      this.delay = delayMillis;
   }

   public int getDelay() {
      return this.delay;
   }

   public void showTip(Component component) {
      if(component.isShowing()) {
         this.tipText = (String)this.componentTips.get(new Integer(component.hashCode()));
         // Anchored two thirds across the component and 4 pixels below its bottom, e.g. a 90x20
         // button at screen (100,50) gives (160,74) before DialogPositioner adjusts it.
         int relativeX = (int)(0.66D * (double)component.getSize().width);
         int relativeY = component.getSize().height + 4;
         int screenX = relativeX + component.getLocationOnScreen().x;
         int screenY = relativeY + component.getLocationOnScreen().y;
         this.fontMetrics = this.getFontMetrics(this.tipFont);
         // Adds 3 pixels of padding on each side and 2 above and below, matching the offsets used
         // in paint.
         int tipWidth = this.fontMetrics.stringWidth(this.tipText) + 6;
         int tipHeight = this.fontMetrics.getHeight() + 4;
         Point point = DialogPositioner.placeAtAnchor(new Dimension(tipWidth, tipHeight), screenX, screenY, DialogPositioner.POSITION_BELOW, 0);
         this.setBounds(point.x, point.y, tipWidth, tipHeight);
         this.setVisible(true);
         this.idle = true;
      }
   }

   public void mouseDragged(MouseEvent mouseEvent) {
   }

   public void mouseClicked(MouseEvent mouseEvent) {
   }

   public synchronized void mouseMoved(MouseEvent event) {
   }

   public void mouseEntered(MouseEvent event) {
      this.mouseInside = true;
      this.entered = true;
      // Entering replaces any pending component, so moving between components restarts the delay.
      this.scheduleTip((Component)event.getSource());
   }

   public void mouseExited(MouseEvent event) {
      this.mouseInside = false;
      this.hideTip();
   }

   public void mousePressed(MouseEvent event) {
      this.hideTip();
   }

   public void mouseReleased(MouseEvent event) {
   }

   public void focusGained(FocusEvent event) {
   }

   public void focusLost(FocusEvent event) {
      this.mouseInside = false;
      this.hideTip();
   }

   private synchronized void hideTip() {
      if(this.isEnabled()) {
         if(this.isShowing()) {
            this.setVisible(false);
         }

         this.idle = true;
         // Clearing currentComponent is what tells run to drop a pending tip.
         this.currentComponent = null;
         this.notifyAll();
      }
   }

   /**
    * Hides any tip still showing for another component before the new wait starts.
    */
   private synchronized void scheduleTip(Component component) {
      if(this.isEnabled()) {
         this.currentComponent = component;
         if(this.isShowing()) {
            this.setVisible(false);
         }

         this.idle = false;
         this.notifyAll();
      }
   }

   /**
    * Holds the monitor for its whole life; each wait releases it so the listener methods can
    * enter.
    */
   public synchronized void run() {
      while(true) {
         try {
            while(true) {
               if(this.currentComponent == null) {
                  this.wait();
                  continue;
               }

               Component component = this.currentComponent;

               // Wait until the pointer rests on the same component for a full delay
               while(true) {
                  // After each wait, by timeout or notify, the loop ends when the component is
                  // gone or unchanged; if another component took over, the wait restarts with that
                  // one.
                  this.wait((long)this.delay);
                  if(this.currentComponent == null || component == this.currentComponent) {
                     break;
                  }

                  component = this.currentComponent;
               }

               // currentComponent is cleared before showing, so after the display period the outer
               // loop sleeps until a new entry.
               if(this.currentComponent != null) {
                  this.currentComponent = null;
                  this.showTip(component);
                  // This wait also ends early on any notify, such as hideTip on exit, and the tip
                  // is then hidden.
                  this.wait((long)(this.delay * 5));
                  if(this.isShowing()) {
                     this.setVisible(false);
                  }
               }
            }
         } catch (Exception ignored) {
         }
      }
   }

   @Override
   public void paint(Graphics graphics) {
      Dimension dimension = this.getSize();
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, 0, dimension.width, dimension.height);
      graphics.setColor(this.foregroundColor);
      graphics.drawRect(0, 0, dimension.width - 1, dimension.height - 1);
      graphics.setFont(this.tipFont);
      // Text starts 3 pixels in, with its baseline one ascent below a 2-pixel top margin, inside
      // the padding showTip added.
      graphics.drawString(this.tipText, 3, 2 + this.fontMetrics.getAscent());
   }

   static {
      // A default tooltip supplies the look-and-feel colors and font used by the instance.
      defaultToolTip = new JToolTip();
   }
}
