/*
 * Swing combo-box UI that swaps in a gray, south-pointing arrow button and paints the selected
 * value with its own color rules for the focused and disabled states.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Rendered as a bright gray button with a dark gray downwards arrow.
 */
public class StyledComboBoxUI extends BasicComboBoxUI {

    public JButton createArrowButton( ) {
        // Colors are passed as background, shadow, dark shadow and highlight, which is
        // BasicArrowButton's constructor order.
        JButton arrowButton = new BasicArrowButton( BasicArrowButton.SOUTH, new Color( 0xd0, 0xd0, 0xd0 ),
                new Color( 0x80, 0x80, 0x80 ), new Color( 0x40, 0x40, 0x40 ), Color.white );

        return arrowButton;
    }

    public void paintCurrentValue( Graphics g, Rectangle bounds, boolean hasFocus ) {
        ListCellRenderer renderer = comboBox.getRenderer( );
        Component c;

        if ( hasFocus && !isPopupVisible( comboBox ) ) {
            // Index -1 asks the renderer for the combo's own current value rather than a list row;
            // focus with no open popup renders it as selected.
            c = renderer.getListCellRendererComponent( listBox, comboBox.getSelectedItem( ), -1, true, false );
        } else {
            c = renderer.getListCellRendererComponent( listBox, comboBox.getSelectedItem( ), -1, false, false );
            c.setBackground( UIManager.getColor( "ComboBox.background" ) );
        }
        c.setFont( comboBox.getFont( ) );
        // Colors set here override any the renderer chose: focus without a popup uses the list's
        // selection colors, an enabled combo uses its own colors, and a disabled one uses the
        // look-and-feel disabled foreground with a background from UiStyles.
        if ( hasFocus && !isPopupVisible( comboBox ) ) {
            c.setForeground( listBox.getSelectionForeground( ) );
            c.setBackground( listBox.getSelectionBackground( ) );
        } else {
            if ( comboBox.isEnabled( ) ) {
                c.setForeground( comboBox.getForeground( ) );
                c.setBackground( comboBox.getBackground( ) );
            } else {
                c.setForeground( UIManager.getColor( "ComboBox.disabledForeground" ) );
                c.setBackground( UiStyles.getBackgroundFor( c ) );
            } // else
        } // else

        // Panels are validated so that they lay out their children.
        boolean shouldValidate = false;
        if ( c instanceof JPanel ) {
            shouldValidate = true;
        }

        currentValuePane.paintComponent( g, c, comboBox, bounds.x, bounds.y, bounds.width, bounds.height, shouldValidate );
    } // paintCurrentValue( Graphics, Rectangle, boolean )

}
