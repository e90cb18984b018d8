package unnamed;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The viewer's page area: the engine puts the page of the top frame in it.
 */
public class ContentPanel extends JPanel {
    public ContentPanel(LayoutManager layout) {
        super(layout);
    }
}
