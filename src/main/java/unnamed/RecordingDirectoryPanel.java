/*
 * Lets the user set a temporary recording directory, either by typing a path or by picking one in
 * a directory chooser, and stores it through ConnectionPrefsAccessor. The layout stacks a head
 * panel of help text, which can be hidden, above a body holding a text area or label, the path
 * field and a choose button. The panel listens to the path field's document, so each insertion or
 * removal notifies WizardListeners with the field text and marks the panel dirty. loadSettings
 * fills the field from the stored directory and falls back to the system temp directory, writing
 * that back. saveSettings stores the field text only when dirty, and both methods detach the
 * document listener while they run.
 */
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This panel is used to choose the temporary recording directory.
 */
public class RecordingDirectoryPanel extends JPanel implements WizardStep, ActionListener,
        DocumentListener {
    private JPanel headPanel, bodyPanel;
    private JTextField pathField;
    private JButton chooseButton;
    /**
     * Parent of the chooser dialog; if it is a PreferencesDialog, markDirty also drives its Apply
     * button.
     */
    private JFrame frame;
    private Vector listeners;
    private ConnectionPrefsAccessor settings;
    /**
     * Set by markDirty and cleared by loadSettings and saveSettings; saveSettings writes nothing
     * while it is false.
     */
    private boolean dirty;

    /**
     * Creates a new, empty <code>RecordingDirectoryPanel</code> object.
     * 
     * @param frame
     *            the <code>JFrame</code> to use as a parent of the <code>JFileChooser</code> dialog
     * @param settings
     *            the <code>ConnectionPrefsAccessor</code> storing information about the user's
     *            preferred directory
     */
    public RecordingDirectoryPanel(JFrame frame, ConnectionPrefsAccessor settings) {
        // The defaults show the head panel and use a wrapped text area above the path field.
        this(frame, settings, true, true);
    }

    /**
     * Creates a new, empty <code>RecordingDirectoryPanel</code> object.
     * 
     * @param frame
     *            the <code>JFrame</code> to use as a parent of the <code>JFileChooser</code> dialog
     * @param settings
     *            the <code>ConnectionPrefsAccessor</code> storing information about the user's
     *            preferred directory
     * @param enableHeadPanel
     *            true if the head panel should be visible
     * @param replaceTextArea
     *            true if a text area should be used above the path field instead of a label
     */
    public RecordingDirectoryPanel(JFrame frame, ConnectionPrefsAccessor settings,
            boolean enableHeadPanel, boolean replaceTextArea) {
        this.frame = frame;
        this.settings = settings;
        listeners = new Vector();

        // buildLayout creates pathField, so the document listener can only be attached after it.
        buildLayout(enableHeadPanel, replaceTextArea);
        listenToDocument();
    }

    /**
     * Stacks headPanel, which gets no vertical weight, above bodyPanel, which takes the extra
     * height.
     */
    public void buildLayout(boolean enableHeadPanel, boolean replaceTextArea) {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);

        buildHeadPanel();
        buildBodyPanel(replaceTextArea);

        int y = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = y++;
        constraints.weightx = 1;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 0, 5, 0);
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(headPanel, constraints);
        add(headPanel);
        // The head panel is always added and only hidden when disabled, so the body keeps row 1
        // either way.
        headPanel.setVisible(enableHeadPanel);

        constraints.gridy = y++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(bodyPanel, constraints);
        add(bodyPanel);
    }

    private void buildHeadPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        headPanel = new JPanel();
        headPanel.setLayout(layout);

        // A read-only, word-wrapped area with the panel's background, so the help text reads like
        // a label.
        JTextArea otherHead = ClipboardTextArea.create();
        otherHead.setFont(StartupWizard.PLAIN_FONT);
        otherHead.setBackground(getBackground());
        otherHead.setLineWrap(true);
        otherHead.setWrapStyleWord(true);
        otherHead.setEditable(false);
        otherHead.append(otherHeadText);

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(otherHead, constraints);
        headPanel.add(otherHead);
    }

    private void buildBodyPanel(boolean replaceTextArea) {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        bodyPanel = new JPanel();
        bodyPanel.setLayout(layout);

        JComponent lowerHead;
        // Chooses between the wrapped help text and a short label that ends in a colon.
        if (replaceTextArea) {
            JTextArea area = ClipboardTextArea.create();
            area.setFont(StartupWizard.PLAIN_FONT);
            area.setBackground(getBackground());
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setEditable(false);
            area.append(otherBodyText);
            lowerHead = area;
        } else {
            lowerHead = new JLabel(tempDirLabel);
        }

        pathField = UnixSafeTextField.createTextField();
        chooseButton = new JButton(chooseButtonName);
        chooseButton.setToolTipText(chooseButtonToolTip);
        chooseButton.addActionListener(this);

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 5, 0);
        layout.setConstraints(lowerHead, constraints);
        bodyPanel.add(lowerHead);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 5, 0);
        layout.setConstraints(pathField, constraints);
        bodyPanel.add(pathField);

        constraints.gridy = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        // With fill NONE the button keeps its preferred size, and its vertical weight puts spare
        // space in its row rather than above the field.
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(chooseButton, constraints);
        bodyPanel.add(chooseButton);
    }

    // listens to the pathField, not the chooseButton
    private void listenToDocument() {
        pathField.getDocument().addDocumentListener(this);
    }

    private void stopListeningToDocument() {
        pathField.getDocument().removeDocumentListener(this);
    }

    /**
     * Sets the frame used as the parent of the file chooser dialog.
     */
    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public void loadSettings() {
        // Detaching first keeps setPathText from firing insertUpdate or removeUpdate, which would
        // mark the panel dirty and notify listeners.
        stopListeningToDocument();
        dirty = false;
        String currentDir = settings.getInstantRecTempDir();
        boolean dirSet = false;
        // Order of attempts: the stored path, then its parent, then java.io.tmpdir, then that
        // path's parent. For example, if a stored "/data/rec" is missing but "/data" exists, the
        // field shows "/data" and the stored value is not rewritten.
        if (currentDir != null && currentDir.trim().length() > 0) {
            File newDir = new File(currentDir.trim());
            if (newDir.exists()) {
                try {
                    setPathText(newDir.getCanonicalPath());
                    dirSet = true;
                } catch (Exception err) {
                    System.err.println(err);
                    dirSet = false;
                }
            } else {
                File parent = newDir.getParentFile();
                if (parent != null && parent.exists()) {
                    try {
                        setPathText(parent.getCanonicalPath());
                        dirSet = true;
                    } catch (Exception err) {
                        System.err.println(err);
                        dirSet = false;
                    }
                }
            }
        }

        // Reached when the stored value is null or blank, or neither it nor its parent exists or
        // canonicalises. If every attempt fails, the field keeps its previous text.
        if (!dirSet) {
            System.err.println("User selected temp recording directory not available: "
                    + currentDir);
            currentDir = System.getProperty("java.io.tmpdir");
            if (currentDir != null && currentDir.length() > 0) {
                File newDir = new File(currentDir);
                if (newDir.exists()) {
                    try {
                        setPathText(newDir.getCanonicalPath());
                        dirSet = true;
                    } catch (Exception err) {
                        System.err.println(err);
                        dirSet = false;
                    }
                } else {
                    File parent = newDir.getParentFile();
                    if (parent != null && parent.exists()) {
                        try {
                            setPathText(parent.getCanonicalPath());
                            dirSet = true;
                        } catch (Exception err) {
                            System.err.println(err);
                            dirSet = false;
                        }
                    }
                }
            }

            // Only a temp-directory fallback is written back to settings, so the next load finds
            // it directly.
            if (dirSet) {
                System.err.println("Resetting settings to new temp directory: " + getPath());
                settings.setInstantRecTempDir(getPath());
            } else {
                System.err.println("WARNING: Cannot find new temp directory!!!");
            }
        }
        // Reflects whether a value is stored now, which may be the fallback just written.
        pathField.setEnabled(settings.hasInstantRecTempDir());
        listenToDocument();
    }

    public void saveSettings() {
        if (!dirty) {
            return;
        }
        stopListeningToDocument();
        dirty = false;
        // Stores the raw text; typed paths are neither trimmed nor canonicalised here.
        settings.setInstantRecTempDir(pathField.getText());
        listenToDocument();
    }

    /**
     * Allows the user to choose a new directory
     */
    private void chooseDirectory() {
        // set up file chooser
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // On cancel nothing changes and the panel stays clean.
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            // get and use chosen directory
            File dir = chooser.getSelectedFile();
            setDirectory(dir);
            markDirty();
        }
    }

    // sets the contents of the text field, trimming the String
    private void setPathText(String path) {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        // setText runs while holding the component tree lock.
        synchronized (pathField.getTreeLock()) {
            pathField.setText(path.trim());
        }
    }

    /**
     * Sets the path information in the text field
     */
    public void setDirectory(File f) {
        // A null file is ignored; if canonicalisation fails, the error is only logged and the
        // field is unchanged.
        if (f == null) {
            return;
        }

        try {
            setPathText(f.getCanonicalPath());
        } catch (IOException err) {
            System.err.println(err);
        }
    }

    /**
     * Returns the current contents of the path field
     */
    public String getPath() {
        return pathField.getText();
    }

    /**
     * Cause all WizardListeners to be notified.
     */
    public void notifyListeners() {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            WizardListener l = (WizardListener) e.nextElement();
            // One new event per listener, with the current text and whether it names an existing
            // directory.
            l.onStepChanged(new ValueEvent(this, 0, pathField.getText(), isComplete()));
        }
    }

    private void markDirty() {
        dirty = true;
        // Apply follows isComplete, so typing a path one character at a time keeps it disabled
        // until the text names an existing directory.
        if (frame != null && frame instanceof PreferencesDialog) {
            ((PreferencesDialog) frame).setApplyEnabled(isComplete());
        }
    }

    /**
     * Returns true if the field contains a directory
     */
    public boolean isComplete() {
        // Empty or nonexistent text gives false; a SecurityException is logged and also counts as
        // incomplete.
        File f = new File(pathField.getText());
        try {
            if (f.isDirectory()) {
                return true;
            }
        } catch (SecurityException err) {
            System.err.println(err);
        }
        return false;
    }

    /**
     * Returns the visible component
     */
    public Component getComponent() {
        // Unlike a wrapper, the panel itself is the wizard component.
        return this;
    }

    /**
     * Called when the <code>RecordingDirectoryPanel</code> becomes the active step in the
     * wizard dialog. This method only notifies the listeners and does not modify any data.
     */
    public void setActive(boolean active) {
        notifyListeners();
    }

    /**
     * The empty body makes enable calls have no effect on this panel, and isEnabled always reports
     * true.
     */
    public void setEnabled(boolean enabled) {
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(WizardListener l) {
        if (listeners == null || l == null) {
            return;
        }
        if (listeners.contains(l)) {
            return;
        }
        listeners.add(l);
    }

    public void removeListener(WizardListener l) {
        if (listeners == null || l == null) {
            return;
        }
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * Opens the directory chooser when the choose button is pressed
     */
    public void actionPerformed(ActionEvent e) {
        // Only chooseButton registers this listener, but the source is checked anyway.
        if (e.getSource() == chooseButton) {
            chooseDirectory();
        }
    }

    private static final String otherHeadText;
    private static final String otherBodyText;
    private static final String tempDirLabel;
    private static final String chooseButtonName;
    private static final String chooseButtonToolTip;
    static {
        // Loaded once at class initialisation; a missing key makes getString throw
        // MissingResourceException, and the label gets a colon appended.
        ResourceBundle res = Messages.getBundle();
        otherHeadText = res.getString("otherHeadText");
        otherBodyText = res.getString("otherBodyText");
        tempDirLabel = res.getString("tempdirLabel") + ":";
        chooseButtonName = res.getString("chooseButtonName");
        chooseButtonToolTip = res.getString("chooseButtonToolTip");
    }

    /**
     * Attribute changes are ignored; only text insertions and removals count as edits.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Listeners see the new text before the dirty flag and Apply state are updated.
        notifyListeners();
        markDirty();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        notifyListeners();
        markDirty();
    }
}
