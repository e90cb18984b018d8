/*
 * Shows a modal dialog that asks for a name. showDialog blocks in setVisible until finish hides
 * the dialog, then returns the entered text, or null after Cancel, Escape or closing the window.
 * The same condition, JavaVersion.isJava14() && OS.isBrushedMetal(), decides between AWT TextField
 * in bordered panels and a Swing JTextField. Every cast of inputField repeats that condition, so
 * all of these checks must stay in step. Label and tooltip strings are loaded once, in the static
 * initializer.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import prineto.util.OS;

public class NameDialog extends JDialog implements ActionListener, WindowListener {
    private static final String nameLabelText;
    private static final String nameFieldTooltip;
    private static final String cancelTooltip;
    private static final String okTooltip;
    private static final String centerBorderTitle;
    private static final String invalidNameMessage;
    private static final String invalidNameHeader;
    private static final String cancelButtonName;
    private static final String okButtonName;
    private JLabel nameLabel;
    private Component inputField;
    private JButton cancelButton;
    private JButton okButton;
    private String result;
    private String initialValue;

    /**
     * parent must be non-null because its size is read. pack() runs first so that the preferred
     * size is real. For example, an 800x600 parent at (100,50) with a 300x120 dialog puts the
     * dialog at (350,290).
     */
    public NameDialog(Frame parent, String title, String initialValue) {
        super(parent, title, true);
        this.initialValue = initialValue;
        buildLayout();
        pack();
        addWindowListener(this);
        Dimension parentSize = parent.getSize();
        Dimension prefSize = getPreferredSize();
        Point point = new Point(parent.getLocation());
        point.x += (parentSize.width - prefSize.width) / 2;
        point.y += (parentSize.height - prefSize.height) / 2;
        setLocation(point);
    }

    private void buildLayout() {
        Container mainPanel = null;
        Container buttonPanel = null;
        Container centerPanel = null;
        // This same test picks the field type below, and the casts in showDialog and
        // actionPerformed rely on it.
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            mainPanel = new BorderedPanel(new BorderLayout());
            buttonPanel = new BorderedPanel(new FlowLayout(FlowLayout.RIGHT));
            BorderedPanel borderedPanel = new BorderedPanel();
            borderedPanel
                    .setBorder(new TitledBorder(new EtchedBorder(
                            EtchedBorder.RAISED), centerBorderTitle));
            centerPanel = borderedPanel;
        } else {
            mainPanel = new JPanel(new BorderLayout());
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            centerPanel = new JPanel();
            ((JPanel) centerPanel)
                    .setBorder(new TitledBorder(new EtchedBorder(
                            EtchedBorder.RAISED), centerBorderTitle));

        }
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        centerPanel.setLayout(gridbag);
        nameLabel = new JLabel();
        nameLabel.setText(nameLabelText);
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            // The AWT field gets no tooltip; only the Swing branch sets one.
            inputField = new TextField(initialValue, 20);
            ((TextField) inputField).addActionListener(this);
        } else {
            inputField = UnixSafeTextField.createTextField(20);
            ((JTextField) inputField).setText(initialValue);
            ((JTextField) inputField).setToolTipText(nameFieldTooltip);
            ((JTextField) inputField).addActionListener(this);
        }
        // showDialog requests focus again just before the dialog becomes visible.
        inputField.requestFocus();
        // The label goes in cell (0,0) and the field in (1,0). The field gets weightx 1 and
        // horizontal fill, so it takes all extra width, with 2-pixel insets on the sides facing
        // each other.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(5, 5, 5, 2);
        gridbag.setConstraints(nameLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.insets = new Insets(5, 2, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(inputField, constraints);
        centerPanel.add(nameLabel);
        centerPanel.add(inputField);
        cancelButton = new JButton();
        cancelButton.setText(cancelButtonName);
        cancelButton.setToolTipText(cancelTooltip);
        // Escape anywhere in the focused dialog sends the Cancel button's action to this listener
        // with the button as the source, so it ends the dialog the same way a Cancel click does.
        cancelButton.registerKeyboardAction(this, cancelButton
                .getActionCommand(), KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        cancelButton.addActionListener(this);
        okButton = new JButton();
        okButton.setText(okButtonName);
        okButton.setToolTipText(okTooltip);
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * OK becomes the default button so Enter triggers it, and selectAll lets typing replace the
     * initial value. setVisible blocks until finish, because the dialog is modal.
     */
    public String showDialog() {
        JRootPane rootPane = getRootPane();
        if (rootPane != null) {
            rootPane.setDefaultButton(okButton);
        }
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            ((TextField) inputField).selectAll();
        } else {
            ((JTextField) inputField).selectAll();
        }
        inputField.requestFocus();
        setVisible(true);
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        // Enter in the field and OK both go through here. Input that is empty or only whitespace
        // shows an error and keeps the dialog open; otherwise the untrimmed text is returned.
        if (e.getSource() == inputField || e.getSource() == okButton) {
            String input = null;
            if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
                input = ((TextField) inputField).getText();
            } else {
                input = ((JTextField) inputField).getText();
            }
            if (input == null || (input.trim()).length() == 0) {
                JOptionPane.showOptionDialog(this, invalidNameMessage,
                        invalidNameHeader, JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE, null,
                        DialogButtons.OK_BUTTON_NAMES,
                        DialogButtons.OK_BUTTON_NAMES[0]);
            } else {
                finish(input);
            }
        } else if (e.getSource() == cancelButton) {
            finish(null);
        }
    }

    /**
     * The result is stored before the dialog is hidden, so showDialog reads it as soon as
     * setVisible returns.
     */
    private void finish(String result) {
        this.result = result;
        setVisible(false);
        dispose();
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing the window from its frame counts as a cancel.
     */
    public void windowClosing(WindowEvent e) {
        if (e.getWindow() == this) {
            finish(null);
        }
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    static {
        // Both bundles come from the same Messages.getBundle(). A missing key throws
        // MissingResourceException during class initialization, so the dialog class can't load.
        ResourceBundle dialogBundle = Messages.getBundle();
        ResourceBundle buttonBundle = Messages.getBundle();
        nameLabelText = dialogBundle.getString("nameLabel");
        nameFieldTooltip = dialogBundle.getString("nameFieldTooltip");
        cancelTooltip = dialogBundle.getString("cancelButtonTooltip");
        okTooltip = dialogBundle.getString("okButtonTooltip");
        centerBorderTitle = dialogBundle.getString("centerPageBorderTitle");
        invalidNameMessage = dialogBundle.getString("invalidNameMessage");
        invalidNameHeader = dialogBundle.getString("invalidNameHeader");
        cancelButtonName = buttonBundle.getString("cancelButtonName");
        okButtonName = buttonBundle.getString("okButtonName");
    }
}
