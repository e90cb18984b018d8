package unnamed;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider drawn on the program's background color, for the platforms without a native slider
 * look (see UiStyles.createSlider).
 */
public class StyledSliderUI extends BasicSliderUI {

    public StyledSliderUI( JSlider slider ) {
        super( slider );
    }

    public void installUI( JComponent c ) {
        super.installUI( c );
        c.setBackground( UiStyles.getBackgroundFor( c ) );
    }
}
