/*
 * Forwards each action event to the target's mainFrameActionPerformed and does nothing while the
 * target is null. The target is public, so it can be replaced after construction.
 */
package unnamed;

import java.awt.event.ActionEvent;

public class MainFrameActionAdapter implements java.awt.event.ActionListener {
   public String versionTag =
         "$Id: MainFrameActionAdapter.java,v 1.3 2005/11/01 10:20:51 devuser Exp $";

   public MainFrameActionListener target;

   public MainFrameActionAdapter(MainFrameActionListener targetVal) {
      this.target = targetVal;
   }

   public void actionPerformed(ActionEvent evt) {
      if (target != null)
         target.mainFrameActionPerformed(evt);
   }
}
