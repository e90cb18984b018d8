/*
 * Passes window closing, iconified, deiconified and activated events to a MainFrameListener,
 * skipping them while the target is null. Opened, closed and deactivated events are ignored.
 */
package unnamed;

public class MainFrameWindowAdapter implements java.awt.event.WindowListener {
   /**
    * Read on every event, so reassigning this public field redirects later events.
    */
   public MainFrameListener target;

   public MainFrameWindowAdapter(MainFrameListener targetVal) {

      this.target = targetVal;
   }

   public void windowOpened(java.awt.event.WindowEvent evt) {
   }

   public void windowClosing(java.awt.event.WindowEvent evt) {
      if (target != null)
         target.mainFrameWindowClosing(evt);
   }

   public void windowClosed(java.awt.event.WindowEvent evt) {
   }

   public void windowIconified(java.awt.event.WindowEvent evt) {
      if (target != null)
         target.mainFrameWindowIconified(evt);
   }

   public void windowDeiconified(java.awt.event.WindowEvent evt) {
      if (target != null)
         target.mainFrameWindowDeiconified(evt);
   }

   public void windowActivated(java.awt.event.WindowEvent evt) {
      if (target != null)
         target.mainFrameWindowActivated(evt);
   }

   public void windowDeactivated(java.awt.event.WindowEvent evt) {
   }
}
