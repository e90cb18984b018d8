/*
 * A JPanel whose layout is fixed at construction to the given BorderLayout.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BorderPanel extends JPanel {

    public BorderPanel( BorderLayout layout ) {
        super( layout );
    }

}
