package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;

/**
 * Menu bar for Unix desktops: the program's background color and no raised border.
 */
public class UnixMenuBar extends JMenuBar {

    public UnixMenuBar( ) {
        setBackground( UiStyles.getBackgroundFor( this ) );
        setBorder( BorderFactory.createEmptyBorder( ) );
    }
}
