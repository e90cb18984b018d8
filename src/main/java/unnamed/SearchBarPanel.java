/*
 * Lays out a chat view with its input. A centre panel holds the ChatTextArea above the text field
 * and the leading control. An east side panel holds the toolbar above a right-aligned row of the
 * aux and trailing controls. setSidePanelShown detaches or reattaches the side panel and tells the
 * toolbar whether its input is visible.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchBarPanel extends JPanel
{
    private ChatTextArea content;
    private JTextField field;
    private JComponent leadingControl;
    private JComponent trailingControl;
    private JComponent auxControl;
    private JPanel sidePanel;
    private ChatContainerPanel toolbar;
    private boolean sideShown;

    public SearchBarPanel(ChatTextArea content, JTextField field,
			  JComponent leadingControl, JComponent trailingControl,
			  JComponent auxControl, ChatContainerPanel toolbar)
    {
	this.content = content;
	this.field = field;
	this.leadingControl = leadingControl;
	this.trailingControl = trailingControl;
	this.auxControl = auxControl;
	this.toolbar = toolbar;
	setOpaque(false);
	buildLayout();
    }

    private void buildLayout()
    {
	setLayout(new BorderLayout());

	final GridBagLayout gbl1 = new GridBagLayout();
	final GridBagConstraints gbc1 = new GridBagConstraints();
	sidePanel = new JPanel();
	sidePanel.setOpaque(false);
	sidePanel.setLayout(gbl1);

	JPanel innerPanel = new JPanel();
	innerPanel.setOpaque(false);
	final GridBagLayout gbl = new GridBagLayout();
	final GridBagConstraints gbc = new GridBagConstraints();
	innerPanel.setLayout(gbl);

	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.BOTH;
	// The content spans both columns, so the field and leading control below share its width, and
	// only the content grows vertically.
	gbc.gridwidth = 2;
	gbc.gridheight = 1;
	gbc.insets = new Insets(0, 0, 5, 0);
	gbl.setConstraints(content, gbc);
        innerPanel.add(content);

        gbc.gridx = 0;
	gbc.gridy = 1;
	gbc.weightx = 1.0;
	gbc.weighty = 0.0;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.insets = new Insets(0, 0, 0, 0);
	gbl.setConstraints(field, gbc);
	innerPanel.add(field);

	gbc.gridx = 1;
	// A weightx of 0 keeps the leading control at its preferred width while the field takes the
	// spare width.
	gbc.weightx = 0.0;
	gbl.setConstraints(leadingControl, gbc);
	innerPanel.add(leadingControl);

	gbc1.gridx = 0;
	gbc1.gridy = 0;
	gbc1.weightx = 1.0;
	gbc1.weighty = 1.0;
	gbc1.fill = GridBagConstraints.BOTH;
	gbc1.gridwidth = 1;
	gbc1.gridheight = 2;
	gbc1.insets = new Insets(0, 0, 0, 0);
	add(innerPanel, BorderLayout.CENTER);

	gbc1.gridx = 1;
	gbc1.weightx = 0.0;
	gbc1.weighty = 0.0;
	gbc1.fill = GridBagConstraints.NONE;
	gbc1.gridwidth = 1;
	gbc1.gridheight = 1;
	gbc1.insets = new Insets(0, 4, 0, 0);
	gbl1.setConstraints(toolbar, gbc1);
	sidePanel.add(toolbar);

	final JPanel buttonsPanel = new JPanel();
	buttonsPanel.setOpaque(false);
	buttonsPanel.add(auxControl);
	buttonsPanel.add(trailingControl);
	// The layout is replaced after the controls are added. FlowLayout applies at layout time,
	// right-aligning them with 2-pixel gaps.
	buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));

	gbc1.gridx = 1;
	gbc1.gridy = 1;
	gbc1.weightx = 0.0;
	gbc1.weighty = 1.0;
	// A weighty of 1 gives this row the spare height, and SOUTH keeps the buttons at its bottom,
	// under the toolbar.
	gbc1.anchor = GridBagConstraints.SOUTH;
	gbc1.fill = GridBagConstraints.NONE;
	gbc1.gridwidth = 1;
	gbc1.gridheight = 1;
	gbc1.insets = new Insets(0, 4, 0, 0);
	gbl1.setConstraints(buttonsPanel, gbc1);
	sidePanel.add(buttonsPanel);
	add(sidePanel, BorderLayout.EAST);
    }

    public void setSidePanelShown(boolean shown)
    {
	toolbar.setInputVisible(shown);
	// isAncestorOf tells whether sidePanel is attached now, so a repeat call with the same value
	// only updates the toolbar.
	if (shown != isAncestorOf(sidePanel))
	{
	    if (shown)
		add(sidePanel, BorderLayout.EAST); else
		    remove(sidePanel);
	    // Invalidate and validate re-run the layout, so the centre panel takes or gives up the
	    // east space.
	    invalidate();
	    validate();
	}
    }
}
