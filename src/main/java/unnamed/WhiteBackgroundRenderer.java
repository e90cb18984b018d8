/*
 * Wraps another list cell renderer, letting it build each cell and then forcing a white background
 * on cells that are not selected.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WhiteBackgroundRenderer implements ListCellRenderer {
  private ListCellRenderer delegate;

  public WhiteBackgroundRenderer(ListCellRenderer delegate) {
    this.delegate = delegate;
  }

  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {

    Component c =
      delegate.getListCellRendererComponent(list, value, index,
      isSelected, cellHasFocus);

    // Selected cells keep the delegate's selection background.
    if (!isSelected) {
      c.setBackground(Color.white);
    }
    return c;
  }
}
