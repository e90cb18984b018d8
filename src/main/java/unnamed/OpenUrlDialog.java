package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import prineto.util.OS;

/**
 * Simple dialog window which requests an URL from the user
 */
public class OpenUrlDialog extends JDialog implements ActionListener, WindowListener {

    // keep around the last directory to which the user navigated
    private static String lastDirectory = null;

    /*
     * i18n strings
     */
	private static final String helpText;           // main label telling user the purpose of this window
    private static final String fieldTooltip;       // usage hint for the text field in which to input the URL
    private static final String chooseFileButtonLabel;
    private static final String cancelTooltip;      // "press this button to hide this dialog without saving
                                                    // any changes"
    private static final String okTooltip;          // "press this button to view the given URL"
    private static final String cancelLabel;        // user visible caption for the button labelled 'cancel'
    private static final String okLabel;            // user visible caption for the button labelled 'ok'
    private static final String dialogTitle;        // this dialog's frame title
	private static final String chooseFileTooltip;

    static {
        ResourceBundle dialogBundle = Messages.getBundle();
        ResourceBundle buttonBundle = Messages.getBundle();
        helpText           = dialogBundle.getString("openUrlHelpText");
        fieldTooltip	   = dialogBundle.getString("openUrlHelpText2");
        chooseFileButtonLabel = dialogBundle.getString("chooseFileButtonName");
	    chooseFileTooltip = dialogBundle.getString("chooseFileButtonTooltip");
        cancelTooltip      = dialogBundle.getString("cancelButtonTooltip");
        okTooltip          = dialogBundle.getString("okButtonTooltip");
        cancelLabel        = buttonBundle.getString("cancelButtonName");
        okLabel            = buttonBundle.getString("okButtonName");
        dialogTitle        = dialogBundle.getString("openUrlHeader");
    } //static intializer

    // parent frame for this dialog
    private Frame owner;

    // informational label displayed in the dialog's body
    private JLabel messageLabel;

    // text field to hold the user's input
    private Component urlField; // JTextField or TextField
    private JButton chooseFileButton;

    // various buttons placed along the bottom of the dialog
    private JButton cancelButton;
    private JButton okButton;

    // value which will be returned from showDialog()
    private String result;

    /**
     * Create a new OpenUrlDialog with the given <code>frame</code> as parent
     * and the given <code>title</code> in it's titlebar.
     *
     * @param   frame   the frame which will be the dialog's parent
     * @param	title	string to be displayed in the frame's titlebar
     */
    public OpenUrlDialog(Frame frame, String title) {
        // Modal, so setVisible(true) in showDialog blocks until close() hides the dialog, and
        // result is read only after the user has finished.
        super(frame, title, true);
        owner = frame;
        buildUi();
        // Packing first gives getPreferredSize below a real size to centre with.
        pack();
        addWindowListener(this);

        // assamble position of the dialog box
        Dimension frameSize = frame.getSize();
        Dimension dialogSize = getPreferredSize();
        Point frameLoc = new Point(frame.getLocation());  // creat copy of frame's location
        // Centre over the owner. Example: a frame of 800x600 at (100, 50) and a dialog of 400x200
        // give (300, 250). A dialog larger than its frame gets a negative offset and starts left
        // of or above the frame.
        frameLoc.x += (frameSize.width - dialogSize.width) / 2;
        frameLoc.y += (frameSize.height - dialogSize.height) / 2;
        setLocation(frameLoc);
    }

    /**
     * Build the dialog's user interface
     */
    private void buildUi() {
        // On Java 1.4 with brushed metal, the panels are bordered and urlField is an AWT
        // TextField. The same condition is tested again wherever urlField is cast, so all these
        // tests must stay identical or a cast fails.
        Container displayPanel;
        Container buttonPanel;
        Container fieldPanel;
        // pick the panel type matching the platform look
        if(JavaVersion.isJava14() && OS.isBrushedMetal()) {
            displayPanel = new BorderedPanel(new BorderLayout());
            buttonPanel = new BorderedPanel(new FlowLayout(FlowLayout.RIGHT));
            fieldPanel = new BorderedPanel();
        } else {
            displayPanel = new JPanel(new BorderLayout());
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            fieldPanel = new JPanel();
        }

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gridbagHints = new GridBagConstraints();
        fieldPanel.setLayout(gridbag);


        messageLabel = new JLabel();
        messageLabel.setText(helpText);
        if(JavaVersion.isJava14() && OS.isBrushedMetal()) {
            // urlField holds a TextField here and a JTextField otherwise; only the Swing field
            // gets a tooltip.
            urlField = new TextField(35);
            ((TextField) urlField).addActionListener(this);
        } else {
            urlField = UnixSafeTextField.createTextField(35);
            ((JTextField) urlField).setToolTipText(fieldTooltip);
            ((JTextField) urlField).addActionListener(this);
        }
        urlField.requestFocus();

        chooseFileButton = new JButton(chooseFileButtonLabel);
	    chooseFileButton.setToolTipText(chooseFileTooltip);
	    chooseFileButton.addActionListener(this);

        // lay out the field panel
        gridbagHints.anchor = GridBagConstraints.NORTHWEST;
        gridbagHints.gridx = 0;
        gridbagHints.gridy = 0;
        gridbagHints.insets = new Insets(5, 5, 2, 5);
        gridbag.setConstraints(messageLabel, gridbagHints);

        gridbagHints.gridy = 1;
        gridbagHints.weightx = 1;  // URL field gets all free space when window is resized
        gridbagHints.insets = new Insets(2, 5, 5, 2);
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(urlField, gridbagHints);

        // Same row as the URL field; weightx 0 keeps the button at its preferred width while the
        // field takes the extra space.
        gridbagHints.gridx = 1;
        gridbagHints.weightx = 0;
        gridbagHints.insets = new Insets(2, 2, 5, 5);
        gridbag.setConstraints(chooseFileButton, gridbagHints);

        fieldPanel.add(messageLabel);
        fieldPanel.add((Component)urlField);
        fieldPanel.add(chooseFileButton);

        cancelButton = new JButton();
        cancelButton.setText(cancelLabel);
        cancelButton.setToolTipText(cancelTooltip);
        cancelButton.addActionListener(this);

        okButton = new JButton();
        okButton.setText(okLabel);
        okButton.setToolTipText(okTooltip);
        okButton.addActionListener(this);


        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        getContentPane().add(displayPanel, BorderLayout.CENTER);
        displayPanel.add(fieldPanel, BorderLayout.CENTER);
        displayPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Display this dialog as a modal dialog
     */
    public String showDialog() {
        // Blocks until close() runs, then returns the entered URL, or null after Cancel or closing
        // the window.
        setVisible(true);
        return result;
    }

    /**
     * Handle events coming from the buttons at the bottom of this dialog
     */
    public void actionPerformed(ActionEvent event) {
        // user pressed the 'okButton' or hit `enter' in the url filed,
        // so let's make sure we have a url we can use
        if((event.getSource() == urlField) || (event.getSource() == okButton)) {
            String inputValue;
            if(JavaVersion.isJava14() && OS.isBrushedMetal())
                inputValue = ((TextField) urlField).getText();
            else
                inputValue = ((JTextField) urlField).getText();

            File check;
            // Walk up from the typed path to the first part that exists, stopping when a path has
            // no parent. Example: for "/tmp/x/y" with no x, the loop stops at "/tmp".
            for (check = new File(inputValue); !check.exists() && check.getParentFile() != null; check = check.getParentFile());

            // A file URL prefix is added when the path or any of its ancestors exists; otherwise
            // the text is passed on unchanged. Empty input gives an empty string, not null.
            if(check.exists())
                inputValue = (inputValue.startsWith("/") ? "file:" : "file:/") + inputValue;

            close(inputValue);
        } // if ok button is pressed

        // user pressed the 'cancelButton', so just get rid of the dialog box
        else if (event.getSource() == cancelButton) {
            close(null);
        }

	    else if (event.getSource() == chooseFileButton) {
		    // show() blocks until the user picks a file or cancels. A null file means cancel,
		    // which leaves both the field and lastDirectory unchanged.
		    FileDialog fileChooser = new FileDialog(owner, dialogTitle, FileDialog.LOAD);
		    if (lastDirectory != null) fileChooser.setDirectory(lastDirectory);
		    fileChooser.show();
		    String file = fileChooser.getFile();
		    if (file == null) return;
		    // lastDirectory is static, so every later dialog, in any instance, opens in this
		    // folder.
		    lastDirectory = fileChooser.getDirectory();

		    // The chosen file only fills the field, which the user can still edit; the dialog
		    // stays open until OK, which runs the existence check above on this text.
		    String path = (new File(fileChooser.getDirectory(), file)).getPath();
		    path = (path.startsWith("/") ? "file:" : "file:/") + path;

            if(JavaVersion.isJava14() && OS.isBrushedMetal())
                ((TextField) urlField).setText(path);
			else
                ((JTextField) urlField).setText(path);
	    }

    } // actionPerformed(ActionEvent)

    /**
     * Close this window.
     *
     * @param   result  the result which will be returned from showDialog()
     */
    private void close(String result) {
        // The result is stored before hiding, because hiding releases the blocked showDialog call,
        // which then returns it.
        this.result = result;
        setVisible(false);
        dispose();
    }

    /**
     * Handle events from the windows. In particular, monitor closing events.
     */
    public void windowClosing(WindowEvent event) {
        // Closing from the title bar acts like Cancel and returns null.
        if (event.getWindow() == this) close(null);
    }

    /**
     * Window opened.
     */
    public void windowOpened(WindowEvent event) { }

    /**
     * Window closed.
     */
    public void windowClosed(WindowEvent event) { }

    /**
     * Window iconified (minimized).
     */
    public void windowIconified(WindowEvent event) { }

    /**
     * Window deiconified (restored).
     */
    public void windowDeiconified(WindowEvent event) { }

    /**
     * Window activated.
     */
    public void windowActivated(WindowEvent event) { }

    /**
     * Window deactivated.
     */
    public void windowDeactivated(WindowEvent event) { }
} //OpenUrlDialog
