/*
 * Builds a two-column grid of 14 rows, each a name label from ColumnLabels.LABELS beside a value
 * label, and lets callers set a row's value by index.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class InfoGridPanel extends JPanel implements ColumnLabels
{
    private JLabel[] nameLabels;
    private JLabel[] valueLabels;
    private String title;
    
    public InfoGridPanel(String title)
    {
	this.title = title;
	nameLabels = new JLabel[14];
	valueLabels = new JLabel[14];

	
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);
	gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 5, 0, 5);
	gbc.gridy = 0;

	for (int i = 0; i < valueLabels.length; i++) {
	    // LABELS must hold at least 14 entries, or construction throws
	    // ArrayIndexOutOfBoundsException.
	    nameLabels[i] = new JLabel(ColumnLabels.LABELS[i]);
	    valueLabels[i] = new JLabel(" ");

	    gbc.gridx = 0;
	    gbc.weightx = 0.0;
	    gbl.setConstraints(nameLabels[i], gbc);
	    add(nameLabels[i]);
	    gbc.gridx++;
	    gbc.weightx = 1.0;
	    // Only the last row takes spare height, so with the NORTHWEST anchor the rows stay packed
	    // at the top.
	    if (i == valueLabels.length -1)
		gbc.weighty = 1.0;
	    gbl.setConstraints(valueLabels[i], gbc);
	    add(valueLabels[i]);
	    gbc.gridy++;
	}		
    }

    public void setField(int index, int value)
    {
	if (index < 0 || index >= valueLabels.length)
	    throw new IllegalArgumentException("No such field: " + index);
	valueLabels[index].setText(Integer.toString(value));
    }
}
