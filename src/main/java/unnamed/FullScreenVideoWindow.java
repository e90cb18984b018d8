/*
 * Shows one video component, or a logo panel when none is set, in an undecorated window that fills
 * a chosen screen, with a control bar that slides up from the bottom when the pointer reaches it.
 * enterFullScreen sizes the window to the screen picked in video preferences, shows it, then
 * blocks its caller on exitLock until one of four registered keys sends "Misc->Full Screen" to
 * actionPerformed, after which it leaves full screen. mouseMoved starts the animation thread
 * lazily and flips mouseOver under animationLock; run waits on that lock, slides the bar in, waits
 * for the pointer to leave, and slides it out. dispose clears the thread reference and wakes the
 * lock so run can end. Mouse listeners added to the window are kept in a multicaster and moved to
 * whichever view setView installs.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.OS;

public class FullScreenVideoWindow extends IconFrame implements MouseMotionListener, Runnable, ComponentListener, ActionListener {
   /**
    * Component in the center of the content pane; setView falls back to defaultView when given
    * null.
    */
   private Component currentView;
   private Panel toolbarPanel;
   /**
    * Position of the fully shown bar; recomputed on each resize, and used both for hit testing in
    * mouseMoved and as the template for animation frames.
    */
   private Rectangle toolbarBounds;
   /**
    * Doubles as the run flag: run loops while it is non-null, and dispose sets it to null to stop
    * it.
    */
   private Thread animationThread;
   private Object animationLock = new Object();
   /**
    * Changed only while holding animationLock, and run reads it under that lock; true while the
    * pointer is over the bar area.
    */
   private boolean mouseOver;
   private JPanel controlBar;
   private String title = "Full Screen Video Window";
   private GraphicsDevice screenDevice;
   private LogoPanel defaultView;
   /**
    * exitLock guards exitRequested, the handshake between the blocked enterFullScreen caller and
    * actionPerformed.
    */
   private Object exitLock = new Object();
   private boolean exitRequested;
   /**
    * Multicaster of every listener passed to addMouseListener, kept so the same listeners can be
    * moved onto a new view.
    */
   private MouseListener mouseListeners;
   private VideoPreferences screenSettings;

   public FullScreenVideoWindow() {
      super("Full Screen Video");
      ResourceBundle bundle = Messages.getBundle();
      this.defaultView = new LogoPanel();
      this.defaultView.addMouseMotionListener(this);
      this.currentView = this.defaultView;
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(this.defaultView, "Center");
      this.setResizable(false);
      this.setUndecorated(true);
      JLayeredPane layeredPane = this.getLayeredPane();
      Rectangle bounds = this.getContentPane().getBounds();
      this.toolbarPanel = new Panel();
      this.toolbarPanel.setLayout(new BorderLayout());
      this.controlBar = AvControl.createController(AudioControlPanel.MODE_FULL).getPanel();
      this.toolbarPanel.add(this.controlBar, "Center");
      int offsetX = 0;
      // The bar starts just above the content pane's top, hidden; componentResized moves it to the
      // bottom edge once the window has a size.
      int y = bounds.y - this.toolbarPanel.getPreferredSize().height;
      this.toolbarBounds = new Rectangle(offsetX, y, bounds.width, this.toolbarPanel.getPreferredSize().height);
      this.toolbarPanel.setBounds(this.toolbarBounds);
      this.toolbarPanel.setVisible(false);
      // Outside macOS the bar floats in the popup layer above the video.
      if(!OS.isMacintosh())
         layeredPane.add(this.toolbarPanel, JLayeredPane.POPUP_LAYER);

      this.toolbarPanel.addMouseMotionListener(this);
      this.addComponentListener(this);
      String accelerator = NetUtil.controlToMeta(bundle.getString("toolsMenuItemFullScreenAccelerator"));
      // All four accelerators send the same "Misc->Full Screen" command, which actionPerformed
      // treats as the signal to leave full screen. The keys work whichever child has focus.
      this.getRootPane().registerKeyboardAction(this, "Misc->Full Screen", KeyStroke.getKeyStroke(accelerator), JComponent.WHEN_IN_FOCUSED_WINDOW);
      String toggleAccelerator = NetUtil.controlToMeta(bundle.getString("fullScreenToggleAccelerator"));
      this.getRootPane().registerKeyboardAction(this, "Misc->Full Screen", KeyStroke.getKeyStroke(toggleAccelerator), JComponent.WHEN_IN_FOCUSED_WINDOW);
      String toggleAccelerator2 = NetUtil.controlToMeta(bundle.getString("fullScreenToggleAccelerator2"));
      this.getRootPane().registerKeyboardAction(this, "Misc->Full Screen", KeyStroke.getKeyStroke(toggleAccelerator2), JComponent.WHEN_IN_FOCUSED_WINDOW);
      String escapeAccelerator = NetUtil.controlToMeta(bundle.getString("fullScreenEscapeAccelerator"));
      this.getRootPane().registerKeyboardAction(this, "Misc->Full Screen", KeyStroke.getKeyStroke(escapeAccelerator), JComponent.WHEN_IN_FOCUSED_WINDOW);
      // Read once here; enterFullScreen asks it for the screen index on every call.
      this.screenSettings = PreferencesDialog.getInstance().getVideoPreferences();
      AvControl.addMouseListenerTo(this);
   }

   public void setView(Component view) {
      // The old view loses every listener this window attached to it before the new view receives
      // them, so swapping views does not stack duplicate listeners.
      this.getContentPane().removeAll();
      if(this.currentView != null) {
         this.currentView.removeMouseMotionListener(this);
         AvControl.removeMouseListenerFrom(this.currentView);
         if(this.mouseListeners != null)
            UiStyles.removeMouseListenerRecursively(this.mouseListeners, this.currentView);

      }

      if(view != null) {
         // Sized to the window at once; validate at the end lays the content pane out again.
         view.setSize(this.getSize().width, this.getSize().height);
         this.getContentPane().add(view, "Center");
         view.addMouseMotionListener(this);
         AvControl.addMouseListenerTo(view);
         if(this.mouseListeners != null)
            UiStyles.addMouseListenerRecursively(this.mouseListeners, view);

         this.currentView = view;
      } else {
         // A null view restores the logo panel with the same listener wiring.
         this.getContentPane().add(this.defaultView, "Center");
         this.defaultView.addMouseMotionListener(this);
         AvControl.addMouseListenerTo(this.defaultView);
         if(this.mouseListeners != null)
            UiStyles.addMouseListenerRecursively(this.mouseListeners, this.defaultView);

         this.currentView = this.defaultView;
      }

      this.validate();
   }

   public Component getView() {
      return this.currentView;
   }

   public void enterFullScreen() {
      int screenIndex = this.screenSettings.getFullScreenIndex();
      // The index selects both the graphics device and the matching entry from ScreenUtils, so an
      // index past the device array throws here.
      this.screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenIndex];
      this.screenDevice.getDisplayMode();
      Rectangle[] rectangles = ScreenUtils.getScreenBounds();
      this.setBounds(rectangles[screenIndex].x, rectangles[screenIndex].y, rectangles[screenIndex].width, rectangles[screenIndex].height);
      this.currentView.setSize(rectangles[screenIndex].width, rectangles[screenIndex].height);
      this.validate();
      // Cleared before showing so that an exit request from an earlier session does not end this
      // one at once.
      synchronized(this.exitLock) {
         this.exitRequested = false;
      }
      // Windows gets a plain visible window covering the screen; other systems use the device's
      // full-screen mode.
      if(!OS.isWindows())
         this.screenDevice.setFullScreenWindow(this);
      else
         this.setVisible(true);

      // Blocks until the full screen key action releases the lock
      synchronized(this.exitLock) {
         try {
            // The loop guards against spurious wakeups; because the exit keys are handled on the
            // event dispatch thread, this method must be called from another thread.
            while(!this.exitRequested)
               this.exitLock.wait();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Undoes whichever display method was used above.
      if(!OS.isWindows()) {
         if(this.screenDevice != null)
            this.screenDevice.setFullScreenWindow(null);
      } else {
         this.setVisible(false);
      }

   }

   public void run() {
      // Each outer pass is one show-and-hide cycle of the bar.
      while(this.animationThread != null) {
         synchronized(this.animationLock) {
            // Sleeps until the pointer is over the bar, or until dispose clears the thread.
            while(!this.mouseOver && this.animationThread != null) {
               try {
                  this.animationLock.wait();
               } catch (InterruptedException ignored) {
               }
            }
         }

         Rectangle bounds = this.getContentPane().getBounds();
         Rectangle rectangle = (Rectangle)this.toolbarBounds.clone();

         int y;
         // Moves the bar up in 8-pixel steps every 10 ms while y is at or below the shown
         // position; for height 600 and a 45-pixel bar, y goes 600, 592, ... 560.
         for(y = bounds.height; y >= bounds.height - this.toolbarBounds.height; y -= 8) {
            if(y < bounds.height - this.toolbarBounds.height)
               y = bounds.height - this.toolbarBounds.height;

            rectangle.y = y;
            this.toolbarPanel.setBounds(rectangle);
            // On macOS a renderer view of this type is clipped so the video does not paint over
            // the rising bar.
            if(OS.isMacintosh() && this.currentView instanceof PrinetoRenderer) {
               ((PrinetoRenderer)this.currentView).setClip(bounds.x, bounds.y, bounds.width, bounds.height - rectangle.height);
            }

            if(!this.toolbarPanel.isVisible())
               this.toolbarPanel.setVisible(true);

            try {
               Thread.currentThread();
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         this.toolbarPanel.repaint();
         synchronized(this.animationLock) {
            // The bar stays while the pointer remains; after an exit notification it waits up to 2
            // s more, so a quick return keeps it shown.
            while(this.animationThread != null && this.mouseOver) {
               try {
                  this.animationLock.wait();
                  if(!this.mouseOver)
                     this.animationLock.wait(2000L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }

         rectangle = (Rectangle)this.toolbarBounds.clone();
         // Slides back down in the same steps, then hides the bar and lays the window out again.
         for(y = bounds.height - this.toolbarBounds.height; y < bounds.height; y += 8) {
            rectangle.y = y;
            this.toolbarPanel.setBounds(rectangle);
            if(OS.isMacintosh() && this.currentView instanceof PrinetoRenderer)
               ((PrinetoRenderer)this.currentView).setClip(bounds.x, bounds.y, bounds.width, bounds.height - (bounds.height - y));

            try {
               Thread.currentThread();
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         this.toolbarPanel.setVisible(false);
         this.validate();
      }

   }

   @Override
   public void dispose() {
      // Cleared before notifying, so run's wait loops see null and exit.
      this.animationThread = null;
      synchronized(this.animationLock) {
         this.animationLock.notifyAll();
      }

      super.dispose();
   }

   public void actionPerformed(ActionEvent e) {
      // Only this command releases enterFullScreen; any other command is ignored.
      if("Misc->Full Screen".equals(e.getActionCommand())) {
         synchronized(this.exitLock) {
            this.exitRequested = true;
            this.exitLock.notifyAll();
         }
      }

   }

   public void componentHidden(ComponentEvent event) {
   }

   public void componentMoved(ComponentEvent event) {
   }

   public void componentResized(ComponentEvent event) {
      // The bar is pinned to the bottom edge, at its preferred height and the window's full width.
      Rectangle bounds = this.getBounds();
      Dimension dimension = new Dimension(bounds.width, this.toolbarPanel.getPreferredSize().height);
      int x = 0;
      int y = bounds.height - dimension.height;
      this.toolbarBounds = new Rectangle(x, y, bounds.width, dimension.height);
      this.toolbarPanel.setBounds(this.toolbarBounds);
   }

   public void componentShown(ComponentEvent event) {
   }

   @Override
   public void addMouseListener(MouseListener mouseListener) {
      // The listener is stored in the multicaster and also attached through the bar's and current
      // view's component trees, so clicks on either reach it.
      this.mouseListeners = AWTEventMulticaster.add(this.mouseListeners, mouseListener);
      UiStyles.addMouseListenerRecursively(mouseListener, this.toolbarPanel);
      UiStyles.addMouseListenerRecursively(mouseListener, this.currentView);
   }

   @Override
   public void removeMouseListener(MouseListener mouseListener) {
      this.mouseListeners = AWTEventMulticaster.remove(this.mouseListeners, mouseListener);
      UiStyles.removeMouseListenerRecursively(mouseListener, this.currentView);
      UiStyles.removeMouseListenerRecursively(mouseListener, this.toolbarPanel);
   }

   public void mouseDragged(MouseEvent mouseEvent) {
   }

   public void mouseMoved(MouseEvent mouseEvent) {
      // An event from the bar itself, or a point inside the bar's bounds, counts as over the bar.
      if(mouseEvent.getSource() == this.toolbarPanel || this.toolbarBounds.contains(mouseEvent.getPoint())) {
         // mouseOver is flipped only on transitions, so waiters are woken once per entry or exit.
         if(!this.mouseOver) {
            synchronized(this.animationLock) {
               this.mouseOver = true;
               this.animationLock.notifyAll();
            }
         }

         // The thread is created on first hover and then reused for the window's lifetime.
         if(this.animationThread == null) {
            this.animationThread = ThreadUtil.createThread(this, "mStar - Animated Control Panel");
            this.animationThread.start();
         }
      } else if(this.mouseOver) {
         synchronized(this.animationLock) {
            this.mouseOver = false;
            this.animationLock.notifyAll();
         }
      }

   }
}
