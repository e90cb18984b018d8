package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * Components laid out in a grid through one GridBagHelper.
 */
public class GridBagHelperTest {

    @Test
    public void eachComponentGetsItsOwnInsets() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagHelper helper = new GridBagHelper();
        JLabel spaced = new JLabel("spaced");
        JLabel plain = new JLabel("plain");
        helper.add(panel, spaced, 0, 0, 1, 1, 5, 6, 7, 8);
        helper.add(panel, plain, 0, 1, 1, 1);
        GridBagLayout layout = (GridBagLayout) panel.getLayout();
        assertEquals(new Insets(5, 6, 7, 8), layout.getConstraints(spaced).insets);
        assertEquals(new Insets(0, 0, 0, 0), layout.getConstraints(plain).insets);
    }
}
