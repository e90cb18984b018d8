/*
 * Relays the four component events to the matching methods on a MainFrameComponentListener, with
 * resize going to mainFrameComponentRezised. There is no null check, so a null target throws
 * NullPointerException on the first event.
 */
package unnamed;

import java.awt.event.ComponentEvent;

public class MainFrameComponentAdapter implements java.awt.event.ComponentListener {
   public String versionTag =
         "$Id: MainFrameComponentAdapter.java,v 1.3 2005/11/01 10:20:51 devuser Exp $";

   public MainFrameComponentListener target;

   public MainFrameComponentAdapter(MainFrameComponentListener targetVal) {
      this.target = targetVal;
   }

   public void componentHidden(ComponentEvent evt) {
      target.mainFrameComponentHidden(evt);
   }

   public void componentMoved(ComponentEvent evt) {
      target.mainFrameComponentMoved(evt);
   }

   public void componentResized(ComponentEvent evt) {
      target.mainFrameComponentRezised(evt);
   }

   public void componentShown(ComponentEvent evt) {
      target.mainFrameComponentShown(evt);
   }
}
