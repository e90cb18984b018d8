/*
 * A tool bar with zero insets that restyles its MacButton children as they are added, so each
 * button's style reflects where it sits in the row.
 */
package unnamed;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JToolBar;

public class MacToolBar extends JToolBar {
   public static final int POSITION_NONE = 0;
   public static final int POSITION_SINGLE = 1;
   public static final int POSITION_FIRST = 2;
   public static final int POSITION_LAST = 3;

   public MacToolBar() {
      super();
   }

   /**
    * When a MacButton joins a non-empty bar it gets POSITION_FIRST. If only one component was
    * present and it is a MacButton, that one becomes POSITION_SINGLE. Otherwise the last MacButton
    * found scanning down to index 1 becomes POSITION_LAST. Other components are added unchanged.
    */
   public Component add(Component c) {
      if (c instanceof MacButton) {
         MacButton b = (MacButton) c;
         Component[] comps = this.getComponents();
         int n = comps.length;

         if (n > 0) {
            b.setStyle(POSITION_FIRST);

            if (n == 1) {
               if (comps[0] instanceof MacButton)
                  ((MacButton) comps[0]).setStyle(POSITION_SINGLE);
            } else {
               for (int i = n - 1; i > 0; --i) {
                  if (comps[i] instanceof MacButton) {
                     ((MacButton) comps[i]).setStyle(POSITION_LAST);
                     break;
                  }
               }
            }
         }
      }

      super.add(c);
      return c;
   }

   public Insets getInsets() {
      return new Insets(0, 0, 0, 0);
   }
}
