package unnamed;

import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;

/**
 * Gives every element of the text area a WrappedPlainView instead of the default view.
 */
public class WrappedTextAreaUI extends BasicTextAreaUI {

    public View create(Element elem) {
        return new WrappedPlainView(elem);
    }
}
