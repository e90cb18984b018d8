package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * Editor for a list of portals, each a display name paired with a URL. Names live in listModel and
 * URLs in urlList at the same index. Every add, update and remove changes both, so the indices
 * stay paired. Changes reach the AudioPreferences portal items only through savePortals().
 */
public class PortalEditorPanel extends JPanel implements WizardStep,
        ActionListener, DocumentListener, ListSelectionListener, StatusControl,
        MouseListener
{

    /**
     * URL to the online help file explaining unicast
     */
    private static final String unicastHelpFile = "join_unicast.html";

    /**
     * URL to the online help file explaining multicast
     */
    private static final String multicastHelpFile = "join_multicast.html";

    /**
     * One url and label pair as written by serialize(): the url holds no '|', and each '|' of
     * the label is written as "||".
     */
    static final Pattern PORTAL_ENTRY = Pattern.compile("([^|]+)\\|((?:[^|]|\\|\\|)+)"); //$NON-NLS-1$

    private static String urlLabelText; // caption for the label next to
    // the URL entry field
    private static String nameLabelText; // caption for the label next to
    // the name entry field

    private static String removeLabel; // caption for the 'remove' button
    private static String addLabel; // caption for the 'add' button
    private static String updateLabel; // caption for the 'update' button

    private static String listLabelText; // caption for the label above the
    // JList object next to the
    // text fields
    private static String bodyText; // informational text at the top of
    // the panel
    private static String malformedUrlMessage; // message displayed in the
    // warning dialog popping up
    // when adding a malformed url
    private static String malformedUrlTitle; // caption of that warning
    // dialog
    private static String addTooltip; // tooltip for the `add' button
    private static String updateTooltip; // tooltip for the `update' button
    private static String removeTooltip; // tooltip for the `remove'

    private static String unicastLabel; // name of the button labelled
    // `unicast'
    private static String multicastLabel;

    // initialze localized strings
    static {
        ResourceBundle portalBundle = Messages.getBundle();
        ResourceBundle buttonBundle = Messages.getBundle();

        urlLabelText = portalBundle.getString("portalUrlLabel") + ":"; //$NON-NLS-1$ //$NON-NLS-2$
        nameLabelText = portalBundle.getString("portalNameLabel") + ":"; //$NON-NLS-1$ //$NON-NLS-2$
        removeLabel = buttonBundle.getString("removeButtonName"); //$NON-NLS-1$
        addLabel = buttonBundle.getString("addButtonName"); //$NON-NLS-1$
        updateLabel = buttonBundle.getString("updateButtonName"); //$NON-NLS-1$
        listLabelText = portalBundle.getString("portalListLabel") + ":"; //$NON-NLS-1$ //$NON-NLS-2$
        bodyText = portalBundle.getString("portalTextBody"); //$NON-NLS-1$
        malformedUrlMessage = portalBundle.getString("portalMalformedUrlDialogMessage"); //$NON-NLS-1$
        malformedUrlTitle = portalBundle.getString("malformedUrlDialogHEader"); //$NON-NLS-1$
        addTooltip = portalBundle.getString("addPortalButtonToolTip"); //$NON-NLS-1$
        updateTooltip = portalBundle.getString("updatePortalButtonToolTip"); //$NON-NLS-1$
        removeTooltip = portalBundle.getString("removePortalButtonToolTip"); //$NON-NLS-1$
        unicastLabel = portalBundle.getString("unicastButtonName"); //$NON-NLS-1$
        multicastLabel = portalBundle.getString("multicastButtonName"); //$NON-NLS-1$
    }

    private JLabel nameLabel; // little label displayed next to the
    // text field used for entering a
    // portal's name
    private JLabel urlLabel; // little label displayed next to the
    // text field used for entering a
    // portal's url
    private JLabel listLabel; // little label displayed above the
    // JList object
    private JTextField nameField; // text field in which to enter a
    // portal's name
    private JTextField urlField; // text field in which to enter a
    // portal's address

    private JButton addButton; // button used to submit a new
    // portal entry
    private JButton updateButton; // button used to alter existing
    // portals
    private JButton removeButton; // button used to remove a selected
    // portals from the list

    private JRadioButton unicastRadio; // radio button to indicate the
    // need for unicast join
    private JRadioButton multicastRadio; // radio button to indicate the
    // need for multicast join

    private JTextArea infoArea; // text area containing some
    // basic information about
    // the dialog and its usage
    private JPanel fieldsPanel; // group all text fields in a
    // dedicated panel
    private JPanel infoPanel;   // wrap info text in panel to get
                                // a border around it
    private JPanel buttonPanel; // group all buttons in a dedicated
    // panel
    private JPanel radioPanel; // group all radio buttons in a
    // dedicated panel

    private JScrollPane listScroll; // scrolling view for the portalList
    private JList portalList; // listbox containing all
    // constructed portal entries

    private DefaultListModel listModel; // listmodel on which the portalList
    // is based
    private Vector urlList; // string representation of the list
    // elements

    private AudioPreferences store; // object where portal information is
    // stored

    private boolean nameHasText = false; // set when the name text field
    // has some text in it
    private boolean urlHasText = false; // set when the address text field
    // as some text in it

    private JFrame parentFrame; // frame for which we pop up our warning
    // dialog if a malformed url is entered

    private int selectedRow = -1; // when updating a list element, this
    // holds its index

    private PreferencesDialog changeListener;

    /**
     * Set by any button action and by updatePortal; cleared by loading and by saving. savePortals
     * writes nothing while it is false.
     */
    private boolean dirty;

    public PortalEditorPanel(JFrame parent, AudioPreferences audioPreferences)
    {
        parentFrame = parent;
        store = audioPreferences;

        listModel = new DefaultListModel();
        urlList = new Vector();
        buildLayout();
        // Runs after buildLayout, because addPortal needs portalList and the text fields to exist.
        loadPortals();
        portalList.addMouseListener(this);
    }

    /**
     * generate GUI code
     */
    private void buildLayout()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gridbagHints = new GridBagConstraints();

        setLayout(gridbag);

        buildInfoPanel();
        buildFieldsPanel();
        buildButtonPanel();
        buildList();

        gridbagHints.anchor = GridBagConstraints.NORTHWEST;
        gridbagHints.gridx = 0;
        gridbagHints.gridy = 0;
        gridbagHints.gridwidth = GridBagConstraints.REMAINDER;
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;
        gridbagHints.insets = new Insets(5, 5, 10, 5);
        gridbag.setConstraints(infoPanel, gridbagHints);
        add(infoPanel);

        gridbagHints.gridy = 1;
        gridbagHints.weightx = 1;
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;
        gridbagHints.insets = new Insets(0, 5, 5, 5);
        gridbag.setConstraints(fieldsPanel, gridbagHints);
        add(fieldsPanel);

        gridbagHints.gridy = 2;
        gridbagHints.gridx = 0;
        gridbagHints.weightx = 1;
        gridbagHints.weighty = 1;
        // RELATIVE leaves the last column of row 2 free for the button panel placed next to the
        // list.
        gridbagHints.gridwidth = GridBagConstraints.RELATIVE;
        gridbagHints.fill = GridBagConstraints.BOTH;
        gridbagHints.insets = new Insets(0, 5, 0, 5);
        gridbag.setConstraints(listScroll, gridbagHints);
        add(listScroll);

        gridbagHints.gridx = 1;
        gridbagHints.weightx = 0;
        gridbagHints.gridwidth = GridBagConstraints.REMAINDER;
        gridbagHints.fill = GridBagConstraints.NONE;
        gridbagHints.insets = new Insets(0, 0, 0, 5);
        gridbag.setConstraints(buttonPanel, gridbagHints);
        add(buttonPanel);

    } // buildLayout

    /**
     * Create and layout the panel containing the URL and NAME text fields
     */
    private void buildFieldsPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gridbagHints = new GridBagConstraints();
        fieldsPanel = new JPanel();
        fieldsPanel.setLayout(gridbag);

        urlLabel = new JLabel(urlLabelText);
        nameLabel = new JLabel(nameLabelText);
        urlField = UnixSafeTextField.createTextField();
        nameField = UnixSafeTextField.createTextField();
        urlField.getDocument().addDocumentListener(this);
        nameField.getDocument().addDocumentListener(this);

        gridbagHints.anchor = GridBagConstraints.WEST;
        gridbagHints.gridx = 0; // name label
        gridbagHints.gridy = 0;
        gridbagHints.weightx = 0;
        gridbagHints.weighty = 0;
        gridbagHints.insets = new Insets(0, 0, 7, 5);
        gridbagHints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(nameLabel, gridbagHints);
        fieldsPanel.add(nameLabel);

        gridbagHints.gridx = 1; // name text field
        gridbagHints.weightx = 1;
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;
        gridbagHints.insets = new Insets(0, 0, 7, 0);
        gridbag.setConstraints(nameField, gridbagHints);
        fieldsPanel.add(nameField);

        gridbagHints.gridy = 1; // URL text field
        gridbagHints.gridx = 0;
        gridbagHints.weightx = 0;
        gridbagHints.weighty = 1;
        gridbagHints.insets = new Insets(0, 0, 0, 5);
        gridbag.setConstraints(urlLabel, gridbagHints);
        fieldsPanel.add(urlLabel);

        gridbagHints.gridx = 1;
        gridbagHints.insets = new Insets(0, 0, 0, 0);
        gridbag.setConstraints(urlField, gridbagHints);
        fieldsPanel.add(urlField);
    }

    /**
     * Create and layout the panel containing some initial informational text
     */
    private void buildInfoPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gridbagHints = new GridBagConstraints();

        infoPanel = new JPanel();
        infoPanel.setLayout(gridbag);

        infoArea = ClipboardTextArea.create();
        infoArea.setFont(StartupWizard.PLAIN_FONT);
        infoArea.setBackground(getBackground());

        infoArea.setLineWrap(true);
        infoArea.setEditable(false);
        infoArea.setWrapStyleWord(true);
        infoArea.append(bodyText);

        gridbagHints.gridx = 0;
        gridbagHints.gridy = 0;
        gridbagHints.anchor = GridBagConstraints.NORTHWEST;
        gridbagHints.weightx = 1;
        gridbagHints.weighty = 1;
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;

        gridbag.setConstraints(infoArea, gridbagHints);
        infoPanel.add(infoArea);
    }

    /**
     * Create and layout the panel containing all the buttons
     */
    private void buildButtonPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gridbagHints = new GridBagConstraints();
        buttonPanel = new JPanel();
        buttonPanel.setLayout(gridbag);

        addButton = new JButton(addLabel);
        removeButton = new JButton(removeLabel);
        updateButton = new JButton(updateLabel);

        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        updateButton.addActionListener(this);

        addButton.setToolTipText(addTooltip);
        updateButton.setToolTipText(updateTooltip);
        removeButton.setToolTipText(removeTooltip);

        // All buttons start disabled. Add waits for both text fields to hold text, while Update
        // and Remove wait for a list selection.
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        updateButton.setEnabled(false);

        gridbagHints.anchor = GridBagConstraints.NORTHWEST;
        gridbagHints.gridx = 0;
        gridbagHints.gridy = 0;
        gridbagHints.weightx = 1;
        gridbagHints.weighty = 0;
        gridbagHints.fill = GridBagConstraints.HORIZONTAL;
        gridbagHints.insets = new Insets(0, 0, 7, 0);
        gridbag.setConstraints(addButton, gridbagHints);
        buttonPanel.add(addButton);

        gridbagHints.gridy = 1;
        gridbagHints.insets = new Insets(0, 0, 7, 0);
        gridbag.setConstraints(updateButton, gridbagHints);
        buttonPanel.add(updateButton);

        gridbagHints.gridy = 2;
        gridbagHints.insets = new Insets(0, 0, 7, 0);
        gridbag.setConstraints(removeButton, gridbagHints);
        buttonPanel.add(removeButton);
    }

    private void buildRadioPanel()
    {
    }

    /**
     * Create and layout the JList element containing a list of all
     * portals currently entered by the user
     */
    private void buildList()
    {
        portalList = new JList(listModel);
        portalList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listScroll = new JScrollPane(portalList);
        listLabel = new JLabel(listLabelText);
        portalList.addListSelectionListener(this);
    }

    /**
     * Serialize the JList containing the current portals
     */
    private String serialize()
    {
        Enumeration labels = listModel.elements();
        Enumeration urls = urlList.elements();

        if (labels == null || urls == null)
            return null;

        StringBuffer serial = new StringBuffer();
        while (labels.hasMoreElements() && urls.hasMoreElements())
        {
            String label = (String) labels.nextElement();
            String url = (String) urls.nextElement();

            // A '|' in the url is written in its escaped form and one in the label is doubled,
            // so a single '|' only ever separates.
            if (serial.length() > 0)
                serial.append('|');
            serial.append(url.replace("|", "%7C")).append('|').append(label.replace("|", "||"));
        }
        return serial.toString();
    }

    /**
     * Clear both the portal name and URL fields
     */
    private void clearFields()
    {
        nameField.setText(""); //$NON-NLS-1$
        urlField.setText(""); //$NON-NLS-1$
    }

    /**
     * Reset the current selection and all fields
     */
    private void resetSelection()
    {
        clearFields();
        // -1 also lets showRow fill the fields again for the row that was shown last.
        selectedRow = -1; // reset row into which UPDATEs go.
    }

    /**
     * Verify that the url specified by the user is a valid one
     */
    private boolean isValidUrl(String urlString)
    {
        try
        {
            // Only the syntax is checked; nothing is contacted.
            new URL(urlString);
        }
        catch (MalformedURLException exc1)
        {
            /*
             * In some cases the java vm's broken URL handler will choke on
             * `https://someurl' and report it as malformed although https
             * is a perfectly valid protocol. If this happened, try again
             * by replacing `https' by `http'.
             */
            if (urlString.startsWith("https://")) //$NON-NLS-1$
            {
                String alternateURLString = "http://" + urlString.substring(8); //$NON-NLS-1$
                try
                {
                    new URL(alternateURLString);
                }
                catch (MalformedURLException exc2)
                {
                    // Every rejection shows this modal error dialog over parentFrame. This also
                    // happens while stored portals are being loaded.
                    JOptionPane.showOptionDialog(parentFrame,
                            malformedUrlMessage,
                            malformedUrlTitle,
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            DialogButtons.OK_BUTTON_NAMES,
                            DialogButtons.OK_BUTTON_NAMES[0]);
                    return false;
                }
            }
            else
            {
                JOptionPane.showOptionDialog(parentFrame,
                        malformedUrlMessage,
                        malformedUrlTitle,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        DialogButtons.OK_BUTTON_NAMES,
                        DialogButtons.OK_BUTTON_NAMES[0]);
                return false;
            }
        }
        return true;
    }

    /**
     * Make the addPortal() url from the constructor available publically.
     * If <code>urlString</code> is invalid, none of the parameters gets
     * added to this object's collection.
     */
    public void addPortal(String urlString, String labelString)
    {
        // check user's input for validity
        if (urlString == null || urlString.length() == 0)
        {
            return;
        }
        else if (labelString == null || labelString.length() == 0)
        {
            return;
        }
        else if (!isValidUrl(urlString))
        {
            return;
        }
        // phew! -- if we got so far, everything is okay and we can add
        // this portal the the list
        urlList.add(urlString); // append string to the list
        // The URL and the name are appended together, so both land at the same index. Duplicates
        // are accepted, because nothing compares against existing entries. addPortal leaves dirty
        // alone, so entries read by parsePortals do not count as changes.
        listModel.addElement(labelString); // also update listmodel which is
        // what the JList polls

        resetSelection(); // clear text fields
        portalList.clearSelection(); // clear selection in list element
    }

    /**
     * Remove the currently selected portal entry from the list
     */
    private void removeSelected()
    {
        // The list and urlList share indices, so the selected list index also removes the paired
        // URL.
        int which = portalList.getSelectedIndex();

        if (which >= 0) // if something's selected at all
        {
            urlList.remove(which); // remove url...
            listModel.remove(which); // ...and remove list entry

            resetSelection(); // clear text fields
        }
    }

    /**
     * Update the currently selected portal entry's properties, i.e. its
     * name field and its URL.
     */
    private void updatePortal(String urlString, String labelString)
    {
        // Works on the current list selection, not on selectedRow.
        int which = portalList.getSelectedIndex();
        if (which < 0)
        {
            return;
        }
        // check user's input for validity
        if (urlString == null || urlString.length() == 0)
        {
            return;
        }
        else if (labelString == null || labelString.length() == 0)
        {
            return;
        }
        else if (!isValidUrl(urlString))
        {
            return;
        }
        // phew! -- make the changes being requested by the user
        urlList.set(which, urlString); // update part of this entry that's
        // kept in `urlList'...
        listModel.set(which, labelString); // ...and change corresponding list
        // element

        // set modified flag
        dirty = true;

        // The fields are cleared but the list selection stays, so Update and Remove remain
        // enabled. selectedRow becomes -1, so the next selection event refills the fields, even
        // for the same row.
        resetSelection(); // clear text fields
    }

    /**
     * Display the portal entry in row <code>which</code> in the text
     * fields, i.e. show the url from <code>urlList</code> and the head
     * line from <code>listModel</code>
     */
    private void showRow(int which)
    {
        // Skips the row already shown, so a repeated selection event does not overwrite edits in
        // progress in the fields.
        if (which < 0 || which == selectedRow)
        {
            return;
        }
        // grab title and url from the respective places...
        String name = (String) listModel.get(which);
        String url = (String) urlList.get(which);

        // ...and add them to the text fields so the user can edit
        // them
        if (url == null || url.length() == 0)
        {
            return;
        }
        else if (name == null || name.length() == 0)
        {
            return;
        }
        // Only reached when both values are non-empty, which addPortal and updatePortal ensure for
        // every stored row.
        nameField.setText(name);
        urlField.setText(url);
    }

    /**
     * Save portal configuration to preferences
     */
    public void savePortals()
    {
        if (!dirty)
            return;
        // Cleared before writing, so a second call without changes writes nothing.
        dirty = false;
        String res = serialize();
        store.setPortalItems(res);
    }

    /**
     * Load portal configuration from preferences
     */
    public void loadPortals()
    {
        // Any unsaved edits are dropped. dirty is cleared before parsing, so the reloaded entries
        // start unmodified.
        resetSelection();
        dirty = false;
        String urls = store.getPortalItems();
        urlList.clear();
        listModel.clear();
        if (urls == null || urls.length() == 0)
            return;
        parsePortals(urls);
    }

    /**
     * Extract labels and urls from the JList created by serialize()
     */
    private void parsePortals(String portals)
    {
        // Entries alternate url and label as written by serialize(), and a doubled '|' in a
        // label stands for one '|'.
        Matcher tokenize = PORTAL_ENTRY.matcher(portals);

        // Each entry takes a url and a label; an unpaired last url is ignored. Each pair goes
        // through addPortal, so an invalid URL is dropped and raises the error dialog.
        while (tokenize.find())
        {
            String label = null;
            String url = null;
            url = tokenize.group(1);
            label = tokenize.group(2).replaceAll("\\|\\|", "|"); //$NON-NLS-1$ //$NON-NLS-2$
            addPortal(url, label);
        }
    }

    // Here start the implementations for the various interfaces ***********************

    /**
     * Returns the elements of this panel.
     *
     * @return a UI object
     */
    public Component getComponent()
    {
        return this;
    }

    /**
     * Returns whether the task assigned to this step is complete or not.
     * PortalEditorPanel is a special case because it doesn't apply to the
     * startup wizard, so we always return true here.
     *
     * @return true if all necessary settings or data have been entered.
     */
    public boolean isComplete()
    {
        return true;
    }

    /**
     * Called by the WizardController when the StartupWizard enters this
     * step and when it leaves it.
     *
     * @param isNowActive
     */
    public void setActive(boolean isNowActive)
    {
    }

    /**
     * Enables or disables this Step. If this step is for some reason not
     * applicable anymore, this method will be called passing false as the
     * parameter. WizardController will then ignore this WizardStep from
     * now on, effectively removing it from the sequence of wizard windows.
     * PortalEditorPanel is not affected by this, ie. at the moment there
     * is no way of stopping it from being active or bringing back
     * inactivity.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
    }

    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Register a <tt>WizardListener</tt> with this Step
     *
     * @param listener
     */
    public void addListener(WizardListener listener)
    {
    }

    /**
     * Remove <tt>WizardListener</tt> from this Step
     *
     * @param listener
     */
    public void removeListener(WizardListener listener)
    {
    }

    // ActionListener implementation **************************+

    /**
     * Buttons action listener.
     */
    public void actionPerformed(ActionEvent evt)
    {
        Object src = evt.getSource();

        if (src == addButton)
        {
            // the user requested the addition of an URL to `portals
            // list
            addPortal(urlField.getText(), nameField.getText());
        }
        else if (src == updateButton)
        {
            // the user requested the update of a selected portal
            updatePortal(urlField.getText(), nameField.getText());
        }
        else if (src == removeButton)
        {
            // the user requested removal of a selected URL
            removeSelected();
        }
        else
        {
            return; // that's what i call ignorance!
        }

        // set modified flag
        dirty = true;
        // Set after any of the three buttons, whatever the action did. changeListener stays null
        // until handleEvent attaches a dialog.
        if (changeListener != null)
            changeListener.setApplyEnabled(true);
    }

    // DocumentListener implementation *****************************

    public void changedUpdate(DocumentEvent evt)
    {
    }

    /**
     * Insertion listener.
     */
    public void insertUpdate(DocumentEvent evt)
    {
        // nameHasText and urlHasText track whether each field is empty. Add is enabled only at the
        // moment the second of the two fields becomes non-empty.
        Document nameDoc = nameField.getDocument();
        Document urlDoc = urlField.getDocument();

        // Any document other than the name field's is taken to be the URL field's; only these two
        // documents carry this listener.
        if (nameDoc == evt.getDocument())
        {
            // user typed some text into the name text field
            if (!nameHasText)
            {
                // the name field previously had NO text in it, check the
                // URL field to see if we may enable the `add' button
                if (urlHasText)
                {
                    addButton.setEnabled(true);
                }
                nameHasText = true; // (that's what this flag is for)
            }
        }
        else
        {
            // user typed some text into the url text field
            if (!urlHasText)
            {
                // the url field previously had NO text in it, check the
                // name field to see if we may enable the `add' button
                if (nameHasText)
                {
                    addButton.setEnabled(true);
                }
                urlHasText = true;
            }
        }
    }

    /**
     * Removal listener.
     */
    public void removeUpdate(DocumentEvent evt)
    {
        Document nameDoc = nameField.getDocument();
        Document urlDoc = urlField.getDocument();

        // Add is disabled as soon as either field becomes empty, including when clearFields
        // empties them after an add, update or remove.
        if (nameDoc == evt.getDocument())
        {
            // user deleted some text in the name text field
            if (nameHasText && nameDoc.getLength() < 1)
            {
                // the name field _is_ empty now, so we should mask the
                // `add' button
                addButton.setEnabled(false);
                nameHasText = false;
            }
        }
        else
        {
            // user deleted some text in the url text field
            if (urlHasText && urlDoc.getLength() < 1)
            {
                // the url field _is_ empty now, so we should mask the
                // `add' button
                addButton.setEnabled(false);
                urlHasText = false;
            }
        }
    }

    // ListSelectionEvent implementation ******************************

    /**
     * Value's changed listener. Updates fields when a list entry
     * is clicked.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // -1 means nothing is selected.
        int which = portalList.getSelectedIndex();
        if (which > -1)
        {
            // put a portal's currently used url into the url textfield...
            showRow(which);
            // ...and activate the button used to remove portals...
            removeButton.setEnabled(true);
            // (the UPDATE button as well)
            updateButton.setEnabled(true);

            // Recorded after showRow, because showRow compares the new row against the previous
            // value.
            selectedRow = which;
        }
        else
        {
            // no list entry is selected: disable the remove and update buttons
            removeButton.setEnabled(false);
            updateButton.setEnabled(false);
        }
    }

    /*
     * StatusControl implementation
     */

    public void showMessage(String message)
    {
    }

    public boolean applyChanges()
    {
        // Acts as the save hook and always returns true.
        savePortals();
        return true;
    }

    public boolean reloadValues()
    {
        // Reloads from preferences, discarding edits not yet saved.
        loadPortals();
        return true;
    }

    /**
     * Attaches change listener
     */
    public void handleEvent(PreferencesDialog dialog)
    {
        // The dialog also becomes the owner of the malformed-URL warnings.
        parentFrame = dialog;
        changeListener = dialog;
    }

    public String getErrorMessage()
    {
        return null;
    }

    // --- MousListener implementation ------
    public void mouseClicked(MouseEvent event)
    {
        Point p = event.getPoint();
        int i = portalList.locationToIndex(p);
        // A point that lies in no list row clears both the list selection and the fields.
        if (i == -1 || !portalList.getCellBounds(i, i).contains(p))
        {
            portalList.clearSelection();
            resetSelection();
        }

    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mousePressed(MouseEvent event)
    {
    }

    public void mouseReleased(MouseEvent event)
    {
    }
}
