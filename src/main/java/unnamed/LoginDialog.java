/*
 * A login dialog that lays out an optional word-wrapped message, a user name field, a password
 * field and OK/Cancel buttons in a GridBagLayout. When JavaVersion.isJava14() and
 * OS.isBrushedMetal() both hold, it builds AWT TextFields and a BorderedPanel instead of Swing
 * components, and each accessor repeats the same check so it can cast the fields to the matching
 * type. Enter in a field, OK, Cancel, Escape or closing the window sets confirmed and hides the
 * dialog. Callers show it, then read isConfirmed(), getUserName() and getPassword().
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import prineto.util.OS;

public class LoginDialog extends JDialog implements ActionListener, WindowListener {

    private final static boolean debug = false;
    /**
     * Owner for every dialog built without a parent frame; the single instance is shared by all of
     * them.
     */
    private final static Frame sharedFrame = new IconFrame();
    /**
     * Action command given to the Escape key bindings; actionPerformed compares against it to
     * treat Escape as Cancel.
     */
    private final static String cancelAccelerator = "cancel_accelerator";
    private final static String okAccelerator = "ok_accelerator";
    /**
     * Frame that setVisible centers the dialog on.
     */
    public Frame owner;
    public JButton okButton;
    public JButton cancelButton;
    /**
     * An AWT TextField or a JTextField, depending on the Java 1.4 / brushed metal check; it stays
     * null when the constructor is asked to hide the user name.
     */
    public Component userNameField;
    /**
     * A TextField echoing '*' or a JPasswordField, chosen by the same check; unlike the user name
     * field it is assigned in every case.
     */
    public Component passwordField;
    /**
     * Null when no message was passed to the constructor; setMessage writes its wrapped text here.
     */
    public JTextArea messageArea;
    /**
     * Set to true by actionPerformed for OK or Enter in a field, and to false for Cancel, Escape
     * or window close; read it once a modal show has returned.
     */
    public boolean confirmed;

    /**
     * The parentless variants use sharedFrame as owner and always show the user name field.
     */
    public LoginDialog(String title, boolean modal) {
        this(sharedFrame, title, null, modal, false);
    }

    public LoginDialog(String title, String message, boolean modal) {
        this(sharedFrame, title, message, modal, false);
    }

    public LoginDialog(Frame parent, String title, boolean modal) {
        this(parent, title, null, modal, false);
    }

    public LoginDialog(Frame parent, String title, String message, boolean modal) {
        this(parent, title, message, modal, false);
    }

    /**
     * Builds the grid: row 0 is kept for the message when there is one, followed by the user name,
     * password and button rows, and the message gets its constraints last, after the other rows
     * are placed. hideUserName leaves out the user name label and field, so userNameField remains
     * null.
     */
    public LoginDialog(Frame parent, String title, String message, boolean modal, boolean hideUserName) {
        super(parent, title, modal);
        this.owner = parent;

        Container contentPane = getContentPane();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        contentPane.setLayout(layout);
        ResourceBundle bundle = Messages.getBundle();

        // The read-only area takes the pane's background and font, and its highlighter is removed
        // so selected text is not highlighted.
        if (message != null) {
            messageArea = ClipboardTextArea.create();
            messageArea.setEditable(false);
            messageArea.setBackground(contentPane.getBackground());

            Font font = contentPane.getFont();
            if (font != null) {
                messageArea.setFont(font);
            }

            messageArea.setHighlighter(null);
            // setMessage writes into messageArea, so it can only run after the area has been
            // created above.
            setMessage(message);
        }

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;

        // With a message, row 0 is left free and the user name row moves to gridy 1 with a 3-pixel
        // top inset; without one, the first row gets a 20-pixel top margin instead.
        if (messageArea != null) {
            constraints.gridwidth = 1;
            constraints.gridy++;
            constraints.insets = new Insets(3, 10, 3, 5);
        } else {
            constraints.insets = new Insets(20, 10, 3, 5);
        }

        if (!hideUserName) {
            JLabel label = new JLabel(bundle.getString("userNamePromptLabel") + ":");
            layout.setConstraints(label, constraints);
            contentPane.add(label);

            // Each branch registers this dialog as action listener, so pressing Enter in the field
            // confirms the dialog.
            if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
                userNameField = new TextField(15);
                ((TextField) userNameField).addActionListener(this);
            } else {
                userNameField = UnixSafeTextField.createTextField(15);
                ((JTextField) userNameField).addActionListener(this);
            }

            // Focus is requested again in setVisible, once the dialog is actually shown.
            userNameField.requestFocus();

            constraints.gridx = 1;
            // The field keeps the label's top inset (3 or 20), so the label and the field line up
            // in the same row.
            constraints.insets = new Insets(constraints.insets.top, 0, 3, 10);
            layout.setConstraints(userNameField, constraints);
            contentPane.add(userNameField);
        }

        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            passwordField = new TextField(15);
            ((TextField) passwordField).setEchoChar('*');
            ((TextField) passwordField).addActionListener(this);
        } else {
            passwordField = new JPasswordField(15);
            ((JPasswordField) passwordField).addActionListener(this);
        }

        // The password row always sits one below the user name row (gridy 1 without a message, 2
        // with one), even when the user name row was skipped; its top inset resets to 3.
        constraints.insets = new Insets(3, 10, 3, 5);
        constraints.gridx = 0;
        constraints.gridy++;
        JLabel label = new JLabel(bundle.getString("passwordPromptLabel") + ":");
        layout.setConstraints(label, constraints);
        contentPane.add(label);

        constraints.gridx = 1;
        constraints.insets = new Insets(3, 0, 3, 10);
        layout.setConstraints(passwordField, constraints);
        contentPane.add(passwordField);

        Container buttonPanel = null;

        // FlowLayout centers the buttons with a 5-pixel horizontal gap and no vertical gap.
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            buttonPanel = new BorderedPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        } else {
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        }

        okButton = new JButton(bundle.getString("okButtonName"));
        cancelButton = new JButton(bundle.getString("cancelButtonName"));

        // Both buttons end up with the wider preferred size: for example, with OK at 60 pixels and
        // a localized Cancel at 80, both become 80. On a tie, OK takes Cancel's size.
        if (okButton.getPreferredSize().width > cancelButton.getPreferredSize().width) {
            cancelButton.setPreferredSize(okButton.getPreferredSize());
        } else {
            okButton.setPreferredSize(cancelButton.getPreferredSize());
        }

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // The button row spans both columns and is centered, one row below the password row.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(10, 10, 10, 10);
        layout.setConstraints(buttonPanel, constraints);
        contentPane.add(buttonPanel);

        // The message takes row 0 across both columns with fill NONE, so its wrapped text, not the
        // grid width, decides its size.
        if (messageArea != null) {
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = new Insets(20, 10, 20, 10);
            constraints.gridwidth = 2;
            layout.setConstraints(messageArea, constraints);
            contentPane.add(messageArea);
        }

        pack();
        pack();

        // OK is the root pane's default button, so Enter confirms even from components that have
        // no listener of their own.
        getRootPane().setDefaultButton(okButton);
        // Tab from Cancel goes back to the user name field; this passes null when that field is
        // hidden.
        cancelButton.setNextFocusableComponent(userNameField);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        addWindowListener(this);

        // Escape is bound on the Swing user name field only outside the AWT branch, and on the
        // cancel button in every case; both bindings deliver cancelAccelerator as the action
        // command.
        if (!(JavaVersion.isJava14() && OS.isBrushedMetal())) {
            if (!hideUserName) {
                ((JTextField) userNameField).registerKeyboardAction(this, cancelAccelerator, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }
        cancelButton.registerKeyboardAction(this, cancelAccelerator, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * When showing, the dialog is centered on owner using its packed size. Focus is requested for
     * the password field and then for the user name field, so the user name field ends up focused
     * when it exists and the password field otherwise.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            Dimension dim = getSize();
            setLocation(DialogPositioner.centerOnComponent(owner, dim));
            passwordField.requestFocus();

            if (userNameField != null) {
                userNameField.requestFocus();
            }
        }
        // For a modal dialog this call does not return until actionPerformed or windowClosing
        // hides it.
        super.setVisible(visible);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Valid only when the user name field was created (hideUserName false); the cast follows the
     * same check used at construction.
     */
    public String getUserName() {
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            return ((TextField) userNameField).getText();
        } else {
            return ((JTextField) userNameField).getText();
        }
    }

    /**
     * The JPasswordField contents are copied from its char array into a new String.
     */
    public String getPassword() {
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            return ((TextField) passwordField).getText();
        } else {
            return new String(((JPasswordField) passwordField).getPassword());
        }
    }

    /**
     * Clears the selection, replaces the text and puts the caret at the end; userName must be
     * non-null because its length is read.
     */
    public void setUserName(String userName) {
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            ((TextField) userNameField).setSelectionStart(0);
            ((TextField) userNameField).setSelectionEnd(0);
            ((TextField) userNameField).setText(userName);
            ((TextField) userNameField).setCaretPosition(userName.length());
        } else {
            ((JTextField) userNameField).setSelectionStart(0);
            ((JTextField) userNameField).setSelectionEnd(0);
            ((JTextField) userNameField).setText(userName);
            ((JTextField) userNameField).setCaretPosition(userName.length());
        }
    }

    /**
     * Same steps for the password field; send passes "" here to empty the field after reading the
     * entered password.
     */
    public void setPassword(String password) {
        if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
            ((TextField) passwordField).setSelectionStart(0);
            ((TextField) passwordField).setSelectionEnd(0);
            ((TextField) passwordField).setText(password);
            ((TextField) passwordField).setCaretPosition(password.length());
        } else {
            ((JPasswordField) passwordField).setSelectionStart(0);
            ((JPasswordField) passwordField).setSelectionEnd(0);
            ((JPasswordField) passwordField).setText(password);
            ((JPasswordField) passwordField).setCaretPosition(password.length());
        }
    }

    /**
     * Word-wraps in place: once the current line has run past 35 characters, a newline is inserted
     * right after the last space or tab seen on that line. An existing '\n' resets the count, and
     * a line with no whitespace is never broken.
     */
    public void setMessage(String message) {
        int maxWidth = 35;
        StringBuffer buffer = new StringBuffer(message);
        int i = 0;
        int lastSplit = -1;
        int lastLine = 0;

        while (i < buffer.length()) {
            if (Character.isWhitespace(buffer.charAt(i))) {
                if (buffer.charAt(i) == '\n') {
                    lastSplit = -1;
                    lastLine = 0;
                } else {
                    lastSplit = i;
                }
            }
            // For example, at i = 36 with the last space at 30, a newline goes in at 31, so the
            // characters from 31 to 36 start the new line. The extra i++ skips past the inserted
            // character, because the current character has moved one place right.
            if ((lastLine > maxWidth) && (lastSplit != -1)) {
                buffer.insert(lastSplit + 1, '\n');
                lastLine = i - lastSplit;
                lastSplit = -1;
                i++;
            }
            i++;
            lastLine++;
        }

        String text = buffer.toString();
        messageArea.setText(text);
        // Repacks so the dialog fits the newly wrapped text.
        pack();
    }

    ///////////////////////////////////////////////////////////////////////////
    // ActionListener                                                         //
    ///////////////////////////////////////////////////////////////////////////
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();

        // Cancel is checked first: the cancel button, or any source carrying cancelAccelerator
        // (the Escape bindings), clears confirmed. OK, or Enter in either text field, sets it.
        // Either way the dialog is hidden, which releases a modal setVisible(true).
        if ((object == cancelButton) || event.getActionCommand().equals(cancelAccelerator)) {
            confirmed = false;
            setVisible(false);
        } else if ((object == okButton) || (object == userNameField) || (object == passwordField)) {
            confirmed = true;
            setVisible(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // WindowListener                                                         //
    ///////////////////////////////////////////////////////////////////////////
    public void windowClosing(WindowEvent event) {
        // Closing through the window frame counts as cancel.
        if (event.getWindow() == this) {
            confirmed = false;
            setVisible(false);
        }
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    /**
     * Only prints a notice; no dialog is built.
     */
    public static void main(String[] args) {
        System.out.println("Recompile with TEST mode on.");
    }
}
