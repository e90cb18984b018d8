/*
 * Builds a wizard step that collects the user's name, phone, nickname, e-mail and location in text
 * fields below a help text. Only the name field is watched. Each insertion or removal in it
 * notifies every registered WizardListener with a ValueEvent that carries the current name and
 * whether the step is complete. The step counts as complete once the trimmed name is not empty.
 * storeFields copies all five values into a UserIdentityAccessor, which is a new PreferencesPanel
 * for each IdentityPanel. Nothing in this class calls storeFields itself.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IdentityPanel extends JPanel implements WizardStep, DocumentListener {

    /**
     * Read once from the shared bundle in the static block; a missing key makes class
     * initialization fail.
     */
    private static final String helpText;
    private static final String helpTextSecond;
    private JLabel nameLabel = new JLabel();
    private JTextField nameField = UnixSafeTextField.createTextField();
    private JLabel emailLabel = new JLabel();
    private JTextField emailField = UnixSafeTextField.createTextField();
    private JLabel phoneLabel = new JLabel();
    private JTextField phoneField = UnixSafeTextField.createTextField();
    private JLabel nicknameLabel = new JLabel();
    private JTextField nicknameField = UnixSafeTextField.createTextField();
    private JLabel locationLabel = new JLabel();
    private JTextField locationField = UnixSafeTextField.createTextField();
    /**
     * Holds each listener at most once, in the order added, and fireChanged notifies them in that
     * order.
     */
    private Vector listeners = new Vector();

    static {
        ResourceBundle bundle = Messages.getBundle();
        helpText = bundle.getString("identityHelpText");
        helpTextSecond = bundle.getString("identityHelpText2");
    }

    private UserIdentityAccessor identity = new PreferencesPanel();

    public IdentityPanel() {
        buildLayout();
    }

    public void buildLayout() {
        JTextArea text = ClipboardTextArea.create();
        text.setFont(StartupWizard.PLAIN_FONT);
        text.setBackground(this.getBackground());
        text.setLineWrap(true);
        text.setEditable(false);
        text.setWrapStyleWord(true);
        // The two help texts are joined with no separator, so any spacing between them has to come
        // from the bundle strings.
        text.append(helpText);
        text.append(helpTextSecond);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gbl);
        ResourceBundle bundle = Messages.getBundle();
        // Only the name label is bold, matching that the name is the one field isComplete checks.
        nameLabel.setFont(StartupWizard.BOLD_FONT);
        nameLabel.setForeground(Color.black);
        nameLabel.setText(bundle.getString("yourNameLabel") + ":");
        emailLabel.setFont(StartupWizard.PLAIN_FONT);
        emailLabel.setForeground(Color.black);
        emailLabel.setText(bundle.getString("yourEmailLabel") + ":");
        phoneLabel.setFont(StartupWizard.PLAIN_FONT);
        phoneLabel.setForeground(Color.black);
        phoneLabel.setText(bundle.getString("yourPhoneLabel") + ":");
        nicknameLabel.setFont(StartupWizard.PLAIN_FONT);
        nicknameLabel.setForeground(Color.black);
        nicknameLabel.setText(bundle.getString("yourNicknameLabel") + ":");
        locationLabel.setFont(StartupWizard.PLAIN_FONT);
        locationLabel.setForeground(Color.black);
        locationLabel.setText(bundle.getString("yourLocationLabel") + ":");

        // Only the name field's document is listened to; edits to the other fields send no wizard
        // events.
        nameField.getDocument().addDocumentListener(this);

        // Grid layout: the help text is row 0. The name label and field are rows 1 and 2. The
        // phone and nickname labels are row 3 and their fields row 4, in columns 0 and 1. The
        // e-mail label and field are rows 5 and 6, and the location label and field are rows 7 and
        // 8. Full-width rows span both columns.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(5,5,0,5);
        gbc.gridwidth = 2;
        gbl.setConstraints(text, gbc);
        this.add(text);
        gbc.gridy = 1;
        gbc.insets = new Insets(5,5,0,10);
        gbl.setConstraints(nameLabel, gbc);
        this.add(nameLabel);
        gbc.gridy = 2;
        gbc.insets = new Insets(0,5,10,5);
        gbl.setConstraints(nameField, gbc);
        this.add(nameField);
        // Phone and nickname share rows 3 and 4 side by side, each one column wide.
        gbc.gridwidth = 1;
        gbc.gridy = 3;
        gbc.insets = new Insets(0,5,0,10);
        gbl.setConstraints(phoneLabel, gbc);
        this.add(phoneLabel);
        gbc.gridx = 1;
        gbc.insets = new Insets(0,5,0,5);
        gbl.setConstraints(nicknameLabel, gbc);
        this.add(nicknameLabel);
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.insets = new Insets(0,5,10,10);
        gbl.setConstraints(phoneField, gbc);
        this.add(phoneField);
        gbc.gridx = 1;
        gbc.insets = new Insets(0,5,10,5);
        gbl.setConstraints(nicknameField, gbc);
        this.add(nicknameField);
        gbc.gridwidth = 2;
        gbc.gridy = 5;
        gbc.insets = new Insets(0,5,0,5);
        gbc.gridx = 0;
        gbl.setConstraints(emailLabel, gbc);
        this.add(emailLabel);
        gbc.gridy = 6;
        gbc.insets = new Insets(0,5,10,5);
        gbl.setConstraints(emailField, gbc);
        this.add(emailField);
        gbc.gridwidth = 2;
        gbc.gridy = 7;
        gbc.insets = new Insets(0,5,0,5);
        gbl.setConstraints(locationLabel, gbc);
        this.add(locationLabel);
        // weighty 1 on the last row gives it all spare height, so the form stays at the top.
        gbc.weighty = 1;
        gbc.gridy = 8;
        gbl.setConstraints(locationField, gbc);
        this.add(locationField);
    }

    /**
     * Field text is stored as typed, without trimming, and empty fields are stored as empty
     * strings.
     */
    public void storeFields() {
        identity.setUserName(nameField.getText());
        identity.setUserPhone(phoneField.getText());
        identity.setUserNickname(nicknameField.getText());
        identity.setUserEmail(emailField.getText());
        identity.setUserLocation(locationField.getText());
    }

    public Component getComponent() {
        return this;
    }

    public boolean isComplete() {
        // Trimming makes whitespace-only input count as blank. For example, "   " trims to "", so
        // the step is incomplete and focus moves to the name field.
        if (nameField.getText().trim().equals("")
            || nameField.getText().trim().equals(" ")) {
            nameField.requestFocus();
            return false;
        }
        return true;
    }

    public void setActive(boolean active) {

    }

    public void setEnabled(boolean enabled) {

    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * A listener already present, by equals, is not added again.
     */
    public void addListener(WizardListener listener) {
        if (listeners == null)
            listeners = new Vector();
        if (listeners.contains(listener))
            return;
        listeners.add(listener);
    }

    public void removeListener(WizardListener listener) {
        if (listeners == null || listeners.isEmpty())
            return;
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Gives notification that an attribute of the document changed.
     *
     * @param e DocumentEvent
     */
    @Override
    public void changedUpdate(DocumentEvent e) {

    }

    /**
     * Gives notification that there was an insertion into the document.
     *
     * @param e DocumentEvent
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        // Fires on every typed or pasted insertion, so listeners see each intermediate name.
        fireChanged();
    }

    /**
     * Gives notification that a portion of the document has been removed.
     *
     * @param e DocumentEvent
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        fireChanged();
    }

    /**
     * Builds a new ValueEvent for each listener and calls isComplete each time. A blank name
     * therefore requests focus once per listener.
     */
    private void fireChanged() {
        if (listeners == null || listeners.isEmpty())
            return;
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements()) {
            ((WizardListener)enumeration.nextElement()).onStepChanged(
                    new ValueEvent(this, 0,
                                   nameField.getText(),
                                   this.isComplete()));
        }
    }

    /**
     * Shows this panel on its own in a frame, apart from the wizard.
     */
    public static void main(String[] args) {
        JFrame testFrame = new JFrame("Test of IdentityPanel");
        IdentityPanel panel = new IdentityPanel();

        testFrame.getContentPane().add(panel);
        testFrame.pack();
        testFrame.setVisible(true);
    }
}
