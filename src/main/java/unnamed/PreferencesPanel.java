package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import prineto.gfx.PrinetoMainFrame;

/**
 * PreferencesPanel is a panel that configures and holds
 * settings for the user identity, the instant recording directory,
 * the viewer mode, the network connection type and the locale of
 * the client.
 */
public class PreferencesPanel
	extends JPanel
	implements ActionListener, DocumentListener, UserIdentityAccessor, ConnectionPrefsAccessor
{
    //Preference Constants

    private static final String instantRecTempDirPref = "prineto.viewer.instant_rec_temp_dir";

    private static final String networkConnectionPref = "prineto.network_connection";

    private static final String networkDownlinkPref = "prineto.network_downlink";

    private static final String networkUplinkPref = "prineto.network_uplink";

    private static final String localePref = "prineto.locale";

    private static final String userNamePref = "prineto.user.name";

    private static final String userPhonePref = "prineto.user.phone";

    private static final String userEmailPref = "prineto.user.email";

    private static final String userNicknamePref = "prineto.user.nickname";

    private static final String userLocationPref = "prineto.user.location";

    private static final String layoutPref = "prineto.layout";

    private static final String modePref = "prineto.mode";

    //Localized texts
    private static final String identityPrefTitle;

    private static final String identityNameLabel;

    private static final String identityEmailLabel;

    private static final String identityPhoneLabel;

    private static final String identityNicknameLabel;

    private static final String identityLocationLabel;

    private static final String identityNameFieldErrorMessage;

    private static final String temporaryRecDirMessage;

    private static final String changeModeMessage;

    private static final String changeModeHeader;

    private static final String normalModeName;

    private static final String normalModeButtonTooltip;

    private static final String expertModeButtonTooltip;

    private static final String expertModeName;

    private static final String flexibleModeButtonTooltip;

    private static final String flexibleModeName;

    private static final String appearanceLabelName;

    //display components
    private JLabel nameLabel = new JLabel();

    private JTextField nameField = null;

    private JLabel emailLabel = new JLabel();

    private JTextField emailField = null;

    private JLabel phoneLabel = new JLabel();

    private JTextField phoneField = null;

    private JLabel nicknameLabel = new JLabel();

    private JTextField nicknameField = null;

    private JLabel locationLabel = new JLabel();

    private JTextField locationField = null;

    private RecordingDirectoryPanel tempDirPanel;

    private ConnectionTypePanel networkPanel;

    private LocalePanel localePanel;

    private JRadioButton expertModeButton;

    private JRadioButton flexibleModeButton;

    private ButtonGroup modeGroup;

    private String errorMessage;

    private PreferencesDialog changeListener;

    private boolean dirty = false;

    private PreferenceStore preferences;

	/**
	 * All texts are read once, when the class loads. rb and orb are the same message bundle, which
	 * holds every key read here. ResourceBundle.getString throws for a missing key, so a key absent
	 * from the bundle makes class initialization fail.
	 */
	static
	{
	    ResourceBundle rb =
		    Messages.getBundle();
	    ResourceBundle orb =
		    Messages.getBundle();


	    identityPrefTitle =
		    orb.getString("identityPrefTitle");

	    identityNameLabel =
		    rb.getString("identityNameLabel");

	    identityEmailLabel =
		    rb.getString("identityEmailLabel");

	    identityPhoneLabel =
		    rb.getString("identityPhoneLabel");

	    identityNicknameLabel =
		    rb.getString("identityNicknameLabel");

	    identityLocationLabel =
		    rb.getString("identityLocationLabel");

	    identityNameFieldErrorMessage =
		    rb.getString("identityNameFieldErrorMessage");

	    appearanceLabelName =
		    rb.getString("appearanceLabelName");

	    expertModeName =
		    orb.getString("expertModeName");

	    expertModeButtonTooltip =
		    orb.getString("expertModeButtonTooltip");

	    normalModeName =
		    orb.getString("normalModeName");

	    normalModeButtonTooltip =
		    orb.getString("normalModeButtonTooltip");

	    flexibleModeName =
		    orb.getString("flexibleModeName");

	    flexibleModeButtonTooltip =
		    orb.getString("flexibleModeButtonTooltip");

	    changeModeMessage =
		    rb.getString("changeModeMessage");

	    changeModeHeader =
		    rb.getString("changeModeHeader");

	    temporaryRecDirMessage =
		    rb.getString("temporaryRecDirMessage");
	}

	/**
	 * Constructs a Preferences Component for setting local user settings.
	 *
	 */
	public PreferencesPanel()
	{
	    // The outer layout is one column with one row per section, top to bottom: identity,
	    // recording directory, appearance, network and locale.
	    GridBagLayout gbl = new GridBagLayout();
	    GridBagConstraints gbc = new GridBagConstraints();

	    setLayout(gbl);

	    /* Identity panel components */
	    GridBagLayout ibl = new GridBagLayout();
	    GridBagConstraints ibc = new GridBagConstraints();

	    JPanel identityPanel = new JPanel(ibl);

	    identityPanel.setBorder(
		    new TitledBorder(
		    new EtchedBorder(EtchedBorder.RAISED),
		    identityPrefTitle));

	    /* Create fields */
	    nameField = UnixSafeTextField.createTextField();
	    emailField = UnixSafeTextField.createTextField();
	    phoneField = UnixSafeTextField.createTextField();
	    nicknameField = UnixSafeTextField.createTextField();
	    locationField = UnixSafeTextField.createTextField();

	    /* Create the field labels */
	    nameLabel.setText(identityNameLabel);
	    emailLabel.setText(identityEmailLabel);
	    phoneLabel.setText(identityPhoneLabel);
	    nicknameLabel.setText(identityNicknameLabel);
	    locationLabel.setText(identityLocationLabel);

	    /* Make two column layout */
	    final int COMPONENT_SPACE = 10;
	    final int BORDER_SPACE = 5;

	    // Identity grid rows: 0 name label, 1 name field, 2 nickname and location labels, 3
	    // nickname and location fields, 4 phone label, 5 phone field, 6 email label, 7 email
	    // field. Every cell has weightx 1.0, so both columns share extra width.
	    ibc.gridx = 0;
	    ibc.gridy = 0;
	    ibc.anchor = GridBagConstraints.NORTHWEST;
	    ibc.fill = GridBagConstraints.NONE;
	    ibc.weightx = 1.0;
	    ibc.weighty = 0.0;
	    ibc.insets = new Insets(BORDER_SPACE, BORDER_SPACE, 0, 0);
	    ibl.setConstraints(nameLabel, ibc);
	    identityPanel.add(nameLabel);

	    ibc.gridy++;
	    // gridwidth 2 lets the name field span both columns. It is set back to 1 before the next
	    // row.
	    ibc.gridwidth = 2;
	    ibc.fill = GridBagConstraints.HORIZONTAL;
	    ibc.insets = new Insets(0, BORDER_SPACE, COMPONENT_SPACE, BORDER_SPACE);
	    ibl.setConstraints(nameField, ibc);
	    identityPanel.add(nameField);

	    ibc.gridwidth = 1;
	    ibc.gridy++;
	    ibc.fill = GridBagConstraints.NONE;
	    ibc.insets = new Insets(0, BORDER_SPACE, 0, 0);
	    ibl.setConstraints(nicknameLabel, ibc);
	    identityPanel.add(nicknameLabel);

	    // Location goes in column 1 of the same row as nickname.
	    ibc.gridx = 1;
	    ibc.insets = new Insets(0, 0, 0, 0);
	    ibl.setConstraints(locationLabel, ibc);
	    identityPanel.add(locationLabel);

	    ibc.gridx = 0;
	    ibc.gridy++;
	    ibc.insets = new Insets(0, BORDER_SPACE, 0, 0);
	    ibc.fill = GridBagConstraints.HORIZONTAL;
	    ibc.insets = new Insets(0, BORDER_SPACE, 0, BORDER_SPACE);
	    ibl.setConstraints(nicknameField, ibc);
	    identityPanel.add(nicknameField);

	    ibc.gridx = 1;
	    ibc.insets = new Insets(0, 0, 0, BORDER_SPACE);
	    ibl.setConstraints(locationField, ibc);
	    identityPanel.add(locationField);

	    // The phone label and field cover column 0 only, unlike the name and email fields, which
	    // span both columns.
	    ibc.gridwidth = 1;
	    ibc.gridy++;
	    ibc.fill = GridBagConstraints.NONE;
	    ibc.insets = new Insets(COMPONENT_SPACE, BORDER_SPACE, 0, 0);
		ibc.gridx = 0;
	    ibl.setConstraints(phoneLabel, ibc);
	    identityPanel.add(phoneLabel);

	    ibc.gridy++;
	    ibc.fill = GridBagConstraints.HORIZONTAL;
	    ibc.insets = new Insets(0, BORDER_SPACE, COMPONENT_SPACE, BORDER_SPACE);
	    ibl.setConstraints(phoneField, ibc);
	    identityPanel.add(phoneField);

	    // The email label and field span both columns again.
	    ibc.gridwidth = 2;
	    ibc.gridy++;
	    ibc.insets = new Insets(0, BORDER_SPACE, 0, BORDER_SPACE);
	    ibl.setConstraints(emailLabel, ibc);
	    identityPanel.add(emailLabel);

	    ibc.gridy++;
	    ibc.insets = new Insets(0, BORDER_SPACE, BORDER_SPACE, BORDER_SPACE);
	    ibl.setConstraints(emailField, ibc);
	    identityPanel.add(emailField);

	    /* Appearence Panel */
	    JPanel appearencePanel = new JPanel();
	    GridBagLayout abl = new GridBagLayout();
	    GridBagConstraints abc = new GridBagConstraints();
	    appearencePanel.setLayout(abl);

	    JLabel appearenceLabel = new JLabel(appearanceLabelName);
	    flexibleModeButton = new JRadioButton(flexibleModeName);
	    flexibleModeButton.setToolTipText(flexibleModeButtonTooltip);
	    expertModeButton = new JRadioButton(expertModeName);
	    expertModeButton.setToolTipText(expertModeButtonTooltip);
	    // The group keeps at most one mode button selected. reloadValues and setMode always select
	    // one of them.
	    modeGroup = new ButtonGroup();
	    modeGroup.add(expertModeButton);
	    modeGroup.add(flexibleModeButton);

	    abc.anchor = GridBagConstraints.CENTER;
	    abc.gridy = 0;
	    abc.gridx = 0;
	    abc.insets = new Insets(0,0,0,12);
	    abl.setConstraints(appearenceLabel,abc);
	    appearencePanel.add(appearenceLabel);

	    abc.gridx++;
	    abl.setConstraints(flexibleModeButton, abc);
	    appearencePanel.add(flexibleModeButton);

	    abc.gridx++;
	    abc.insets = new Insets(0,0,0,12);
	    abc.weighty = 1.0;
	    abl.setConstraints(expertModeButton, abc);
	    appearencePanel.add(expertModeButton);


	    /* Add the identity panel */
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.weightx = 1.0;
	    // gbc is reused for every section, so these insets and the anchor apply to all rows below.
	    gbc.insets = new Insets(5,10,5,10);
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbl.setConstraints(identityPanel, gbc);
	    add(identityPanel);

	    // The sub-panels are built before reloadValues runs at the end of the constructor, because it
	    // reloads them.
	    tempDirPanel = new RecordingDirectoryPanel(
		    null,
		    this,
		    false,
		    false);

	    /* Add the instant recording prefernce */
	    gbc.gridy++;
	    // From here on, sections keep their preferred width instead of stretching. The NORTHWEST
	    // anchor keeps them at the left.
	    gbc.fill = GridBagConstraints.NONE;
	    gbl.setConstraints(tempDirPanel, gbc);
	    add(tempDirPanel);

	    /* Add the appearence panel */
	    gbc.gridy++;
	    gbl.setConstraints(appearencePanel, gbc);
	    add(appearencePanel);

	    /* Add the network panel */
	    networkPanel =
		new ConnectionTypePanel(this);
	    gbc.gridy++;
	    gbl.setConstraints(networkPanel, gbc);
	    add(networkPanel);

	    /* Add the locale panel */
	    localePanel =
		new LocalePanel(this);
	    gbc.gridy++;
	    // Only the last row has vertical weight. Extra height collects there, and the sections
	    // above stay packed at the top.
	    gbc.weighty = 1.0;
	    gbl.setConstraints(localePanel, gbc);
	    add(localePanel);

	    // This must be assigned before the reloadValues call below, which reads every value from the
	    // store. That call is also where the listeners are registered for the first time.
	    preferences = PreferenceStore.getInstance();

	    /* read all preferences */
	    reloadValues();
	}

	/**
	 * Records that this panel's own fields or mode buttons differ from the store. Until
	 * handleEvent supplies a dialog, only the flag is set.
	 */
	private void markChanged()
	{
	    dirty = true;

	    if (changeListener != null)
	    {
		changeListener.setApplyEnabled(true);
	    }
	}

	/**
	 * Any document event in the five identity fields counts as a change.
	 */
	public void changedUpdate(DocumentEvent evt)
	{
	    markChanged();
	}

	public void insertUpdate(DocumentEvent evt)
	{
	    markChanged();
	}

	public void removeUpdate(DocumentEvent evt)
	{
	    markChanged();
	}

	/**
	 * Only the two mode buttons register this listener. Any other source is ignored.
	 */
	public void actionPerformed(ActionEvent evt)
	{
	    if (evt.getSource() == flexibleModeButton)
	    {
	        markChanged();
	    }
	    else if (evt.getSource() == expertModeButton)
	    {
	        markChanged();
	    }
	}


	/**
	 * The same dialog goes to the three sub-panels. The dirty flag here covers only this panel's
	 * fields and mode buttons.
	 */
	public void handleEvent(PreferencesDialog listener)
	{
	    changeListener = listener;
	    tempDirPanel.setFrame(listener);
	    networkPanel.setOwner(listener);
	    localePanel.setListener(listener);
	}

	/**
	 * Adds the document listeners and action listeners for this component
	 */
	private void addListeners()
	{
	    // Must stay paired with removeListeners. Calling it twice without a removal registers this
	    // panel twice on each document and button.
	    nameField.getDocument().addDocumentListener(this);
	    emailField.getDocument().addDocumentListener(this);
	    phoneField.getDocument().addDocumentListener(this);
	    nicknameField.getDocument().addDocumentListener(this);
	    locationField.getDocument().addDocumentListener(this);
	    expertModeButton.addActionListener(this);
	    flexibleModeButton.addActionListener(this);
	}

	/**
	 * Removes the document listeners and action listeners for this component
	 */
	private void removeListeners()
	{
	    // In Swing, removing a listener that was never added has no effect. That is why reloadValues
	    // can call this before the first addListeners.
	    nameField.getDocument().removeDocumentListener(this);
	    emailField.getDocument().removeDocumentListener(this);
	    phoneField.getDocument().removeDocumentListener(this);
	    nicknameField.getDocument().removeDocumentListener(this);
	    locationField.getDocument().removeDocumentListener(this);
	    expertModeButton.removeActionListener(this);
	    flexibleModeButton.removeActionListener(this);
	}


	/**
	 * Sets the preferences for this panel
	 *
	 * @return true if the preferences were set
	 */
	public boolean applyChanges()
	{
	    /* Check if a valid user name was specified */
	    String userNameString	= nameField.getText();
	    // The name is trimmed before the check, so a name of only spaces, such as "   ", is
	    // rejected. Focus moves to the field, and nothing is stored when a check fails.
	    if ( userNameString.trim().length() == 0 ) {
		errorMessage = identityNameFieldErrorMessage;
		nameField.requestFocus();
		return false;
	    }

		// The directory is checked before any apply, so an invalid directory leaves every
		// preference unchanged.
		if(!tempDirPanel.isComplete())
		{
			errorMessage = temporaryRecDirMessage;
			return false;
		}

	    // The sub-panels apply even when dirty is false, because their edits are not tracked by
	    // that flag.
	    tempDirPanel.saveSettings();

	    networkPanel.saveSettings();

	    localePanel.applySelection();

	    /* Abort if values were not modified */
	    if (!dirty)
	    {
		// None of this panel's own fields or mode buttons changed, so their stored values already
		// match.
		return true;
	    }

	    // Listeners stay off while values are stored. dirty is cleared first, and the setters call
	    // setText, which fires document events that would set it again.
	    removeListeners();

	    errorMessage = null;
	    dirty = false;

	    // mode
	    boolean newMode = flexibleModeButton.isSelected();
	    // For the main frame, flexible maps to 1 and expert maps to 2. The preference itself is
	    // stored as "true" or "false".
	    setMode(newMode);
	    PrinetoMainFrame.setMode(newMode ? 1 : 2);

	    // update
	    setUserName(nameField.getText());
	    // Values are stored as typed. Only the name was validated, so the others may be empty.
	    setUserPhone(phoneField.getText());
	    setUserEmail(emailField.getText());
	    setUserNickname(nicknameField.getText());
	    setUserLocation(locationField.getText());

	    NetControl.getInstance().refreshSessions();

	    // Re-registered so that later edits mark the panel changed again.
	    addListeners();
	    return true;
	}

	/**
	 * Reset this panel to reflect the preferences of the preferences
	 *
	 * @return true if the preferences was reset
	 */
	public boolean reloadValues()
	{
	    // Listeners stay off while the fields are refilled. Otherwise setText would mark the panel
	    // changed right after loading.
	    removeListeners();

	    dirty = false;

	    // Don't call any callback when updating from the preference store.
	    setUserName(getUserName(), false);
	    nameField.setEnabled(hasUserName());

	    setUserPhone(getUserPhone(), false);
	    phoneField.setEnabled(hasUserPhone());

	    setUserEmail(getUserEmail(), false);
	    emailField.setEnabled(hasUserEmail());

	    setUserNickname(getUserNickname(), false);
	    nicknameField.setEnabled(hasUserNickname());

	    setUserLocation(getUserLocation(), false);
	    locationField.setEnabled(hasUserLocation());

	    NetControl.getInstance().refreshSessions();

	    // mode
	    boolean newMode = (getMode());
	    // Exactly one button ends up selected. With no stored mode, getMode falls back to true,
	    // which selects the flexible button.
	    if (newMode)
		flexibleModeButton.setSelected(true);
	    else
		expertModeButton.setSelected(true);
	    flexibleModeButton.setEnabled(hasMode());
	    expertModeButton.setEnabled(hasMode());

	    // The sub-panels reload after the panel's own fields, and only then are the listeners
	    // restored.
	    tempDirPanel.loadSettings();

	    networkPanel.loadSettings();

	    localePanel.refresh();

	    addListeners();

	    // Always returns true. There is no failure path.
	    return true;
	}

	/**
	 * Get the preferences state
	 *
	 * @return String containing state information
	 */
	public String getErrorMessage()
	{
	    // Holds the message from the last failed check in applyChanges. It is cleared only when
	    // modified values are stored.
	    return errorMessage;
	}

	/**
	 * Set the local user name
	 *
	 * @param userName String with local user name
	 */
	public void setUserName(String userName)
	{
	    // The one-argument form writes to the store as a user value.
	    setUserName(userName, true);
	}

	/**
	 * Set the local user name
	 *
	 * @param userName String with local user name
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setUserName(String userName, boolean updateTarget)
	{
	    // defaultValue is false here, so the value is stored as a user value, not saved as a
	    // default.
	    setUserName(userName, updateTarget, false);
	}

	/**
	 * Set the local user name
	 *
	 * @param userName String with local user name
	 * @param updateTarget  flag whether the target object should be updated
	 * @param defaultValue  flag setting as default or user preference
	 */
	public void setUserName(String userName,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // null becomes an empty string, so neither the field nor the store receives null from this
	    // method.
	    if (userName == null)
		userName = "";
	    // Updates the text while holding the component tree lock, so the change is serialized with
	    // other code holding that lock.
	    synchronized (nameField.getTreeLock()) {
		nameField.setText(userName);
	    }
	    // defaultValue takes precedence over updateTarget and goes through setAndSave.
	    // updateTarget alone sets a user value. With both false, only the field changes.
	    if (defaultValue)
		preferences.setAndSave(userNamePref, userName);
	    else if (updateTarget)
		preferences.setUserValue(userNamePref, userName);
	}

	/**
	 * Get the local user name from the preferences.
	 *
	 * @return String with the local user name
	 */
	public String getUserName()
	{
	    // If this returns null, setUserName shows it as an empty field.
	    return preferences.getValue(userNamePref);
	}

	/**
	 * Has the local user name been set
	 *
	 * @return true if the local user name has been set
	 */
	public boolean hasUserName()
	{
	    return preferences.isUnset(userNamePref);
	}

	/**
	 * Set the local user phone
	 *
	 * @param userPhone String with local user phone
	 */
	public void setUserPhone(String userPhone)
	{
	    setUserPhone(userPhone, true);
	}

	/**
	 * Set the local user phone
	 *
	 * @param userPhone String with local user phone
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setUserPhone(String userPhone, boolean updateTarget)
	{
	    setUserPhone(userPhone, updateTarget, false);
	}

	/**
	 * Set the local user phone
	 *
	 * @param userPhone	String with local user phone
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setUserPhone(String userPhone,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Same null and flag rules as setUserName.
	    if (userPhone == null)
		userPhone = "";
	    synchronized (phoneField.getTreeLock()) {
		phoneField.setText(userPhone);
	    }
	    if (defaultValue)
		preferences.setAndSave(userPhonePref, userPhone);
	    else if (updateTarget)
		preferences.setUserValue(userPhonePref, userPhone);
	}

	/**
	 * Get the local user phone from the preferences.
	 *
	 * @return String with the local user phone
	 */
	public String getUserPhone()
	{
	    return preferences.getValue(userPhonePref);
	}

	/**
	 * Has the local user phone been set
	 *
	 * @return true if the local user phone has been set
	 */
	public boolean hasUserPhone()
	{
	    return preferences.isUnset(userPhonePref);
	}

	/**
	 * Set the local user nickname
	 *
	 * @param userNickname String with local user nickname
	 */
	public void setUserNickname(String userNickname)
	{
	    setUserNickname(userNickname,true);
	}

	/**
	 * Set the local user nickname
	 *
	 * @param userNickname String with local user nickname
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setUserNickname(String userNickname, boolean updateTarget)
	{
	    setUserNickname(userNickname, updateTarget, false);
	}

	/**
	 * Set the local user nickname
	 *
	 * @param userNickname  String with local user nickname
	 * @param updateTarget  flag whether the target object should be updated
	 * @param defaultValue  flag setting as default or user preference
	 */
	public void setUserNickname(String userNickname,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Same null and flag rules as setUserName.
	    if (userNickname == null)
		userNickname = "";
	    synchronized (nicknameField.getTreeLock()) {
		nicknameField.setText(userNickname);
	    }
	    if (defaultValue)
		preferences.setAndSave(userNicknamePref, userNickname);
	    else if (updateTarget)
		preferences.setUserValue(userNicknamePref, userNickname);
	}

	/**
	 * Get the local user nickname from the preferences
	 *
	 * @return String with local user nickname
	 */
	public String getUserNickname()
	{
	    return preferences.getValue(userNicknamePref);
	}

	/**
	 * Has the local user nickname been set
	 *
	 * @return true if the local user nickname has been set
	 */
	public boolean hasUserNickname()
	{
	    return preferences.isUnset(userNicknamePref);
	}

	/**
	 * Set the local user email
	 *
	 * @param userEmail  String with local user email
	 */
	public void setUserEmail(String userEmail)
	{
	    setUserEmail(userEmail,true);
	}

	/**
	 * Set the local user email
	 *
	 * @param userEmail   String with local user email
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setUserEmail(String userEmail, boolean updateTarget)
	{
	    setUserEmail(userEmail, updateTarget, false);
	}

	/**
	 * Set the local user email
	 *
	 * @param userEmail	String with local user email
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setUserEmail(String userEmail,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Same null and flag rules as setUserName.
	    if (userEmail == null)
		userEmail = "";
	    synchronized (emailField.getTreeLock()) {
		emailField.setText(userEmail);
	    }
	    if (defaultValue)
		preferences.setAndSave( userEmailPref, userEmail);
	    else if (updateTarget)
		preferences.setUserValue( userEmailPref, userEmail);
	}

	/**
	 * Get the local user email from the preferences
	 *
	 * @return String with local user email
	 */
	public String getUserEmail()
	{
	    return preferences.getValue(userEmailPref);
	}

	/**
	 * Has the local user email been set
	 *
	 * @return true if the local user email has been set
	 */
	public boolean hasUserEmail()
	{
	    return preferences.isUnset(userEmailPref);
	}

	/**
	 * Set the local user location
	 *
	 * @param location  String with local user location
	 */
	public void setUserLocation(String location)
	{
	    setUserLocation(location, true);
	}

	/**
	 * Set the local user location
	 *
	 * @param location    String with local user location
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setUserLocation(String location, boolean updateTarget)
	{
	    setUserLocation(location, updateTarget, false);
	}

	/**
	 * Set the local user location
	 *
	 * @param location	String with local user location
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setUserLocation(String location,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Same null and flag rules as setUserName.
	    if (location == null)
		location = "";
	    synchronized (locationField.getTreeLock()) {
		locationField.setText(location);
	    }
	    if (defaultValue)
		preferences.setAndSave( userLocationPref, location);
	    else if (updateTarget)
		preferences.setUserValue( userLocationPref, location);
	}

	/**
	 * Get the local user location from the preferences
	 *
	 * @return String with local user location
	 */
	public String getUserLocation()
	{
	    return preferences.getValue(userLocationPref);
	}

	/**
	 * Has the local user location been set
	 *
	 * @return true if the local user location has been set
	 */
	public boolean hasUserLocation()
	{
	    return preferences.isUnset(userLocationPref);
	}

	/**
	 * Set the viewers mode
	 *
	 * @param newMode	<code>true</code> for flexible mode,
	 *					<code>false</code> for expert mode
	 */
	public void setMode(boolean newMode)
	{
	    setMode(newMode, true);
	}

	/**
	 * Set the viewers mode
	 *
	 * @param newMode	<code>true</code> for flexible mode,
	 *					<code>false</code> for expert mode
	 * @param updateTarget flag whether the target object should be updated
	 */
	public void setMode(boolean newMode, boolean updateTarget)
	{
	    setMode(newMode, updateTarget, false);
	}

	/**
	 * Set the viewers mode
	 *
	 * @param newMode		<code>true</code> for flexible mode,
	 *						<code>false</code> for expert mode
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setMode(boolean newMode,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Both buttons are set even when nothing is stored, so the view always shows newMode.
	    flexibleModeButton.setSelected(newMode);
	    expertModeButton.setSelected(!newMode);
	    // Stored as "true" or "false", the form getMode reads back.
	    if (defaultValue)
		preferences.setAndSave(modePref, Boolean.toString( newMode));
	    else if (updateTarget)
		preferences.setUserValue(modePref, Boolean.toString( newMode));
	}

	/**
	 * Get the viewers mode
	 *
	 * @return <code>true</code> for flexible mode,
	 *			<code>false</code> for expert mode
	 */
	public boolean getMode()
	{
	    // The fallback passed for this key is true, which means flexible mode.
	    return preferences.getBoolean(modePref, true);
	}

	/**
	 * Has the viewer mode been set
	 *
	 * @return true if viewer mode has been set
	 */
	public boolean hasMode()
	{
	    return preferences.isUnset(modePref);
	}

	/**
	 * Set the instant recording temporary directory
	 *
	 * @param tempDir   String with instant recording temporary directory
	 */
	public void setInstantRecTempDir(String tempDir)
	{
	    setInstantRecTempDir(tempDir, true);
	}

	/**
	 * Set the instant recording temporary directory
	 *
	 * @param tempDir	String with instant recording temporary directory
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setInstantRecTempDir(String tempDir, boolean updateTarget)
	{
	    setInstantRecTempDir(tempDir, updateTarget, false);
	}

	/**
	 * Set the instant recording temporary directory
	 *
	 * @param tempDir		String with instant recording temporary directory
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setInstantRecTempDir(String tempDir,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // tempDir is stored as given, with no null substitution. The directory panel reloads even
	    // when neither flag stores anything.
	    if (defaultValue)
		preferences.setAndSave(instantRecTempDirPref, tempDir);
	    else if (updateTarget)
		preferences.setUserValue(instantRecTempDirPref, tempDir);
	    tempDirPanel.loadSettings();
	}

	/**
	 * Get the instant recording temporary directory
	 *
	 * @return String with instant recording temporary directory
	 */
	public String getInstantRecTempDir()
	{
	    return preferences.getValue(instantRecTempDirPref);
	}

	/**
	 * Has the instant recording temporary directory been set
	 *
	 * @return true if the instant recording directory has been set
	 */
	public boolean hasInstantRecTempDir()
	{
	    return preferences.isUnset(instantRecTempDirPref);
	}

	/**
	 * Set the network connection type
	 *
	 * @param network   String with network connection type
	 */
	public void setNetworkConnection(String network)
	{
	    setNetworkConnection(network, true);
	}

	/**
	 * Set the network connection type
	 *
	 * @param network   String with network connection type
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setNetworkConnection(String network, boolean updateTarget)
	{
	    setNetworkConnection(network, updateTarget, false);
	}

	/**
	 * Set the network connection type
	 *
	 * @param network   String with network connection type
	 * @param updateTarget  flag whether the target object should be updated
	 * @param defaultValue  flag setting as default or user preference
	 */
	public void setNetworkConnection(String network,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // The network string is stored as given. The network panel reloads even when nothing is
	    // stored.
	    if (defaultValue)
		preferences.setAndSave(networkConnectionPref, network);
	    else if (updateTarget)
		preferences.setUserValue(networkConnectionPref, network);
	    networkPanel.loadSettings();
	}

	/**
	 * Get the network connection type
	 *
	 * @return String with the network connection type
	 */
	public String getNetworkConnection()
	{
	    return preferences.getValue(networkConnectionPref);
	}

	/**
	 * Has the network connection type been set
	 *
	 * @return true if the network connection type has been set
	 */
	public boolean hasNetworkConnection()
	{
	    return preferences.isUnset(networkConnectionPref);
	}

	/**
	 * Set the network downlink
	 *
	 * @param downlink  downlink speed
	 */
	public void setNetworkDownlink(int downlink)
	{
	    setNetworkDownlink(downlink, true);
	}

	/**
	 * Set the network downlink
	 *
	 * @param downlink	downlink speed
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setNetworkDownlink(int downlink, boolean updateTarget)
	{
	    setNetworkDownlink(downlink, updateTarget, false);
	}

	/**
	 * Set the network downlink
	 *
	 * @param downlink		downlink speed
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setNetworkDownlink(int downlink,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Stored as decimal text, so 512 becomes "512". The getter reads it back as an int, with 0
	    // as the fallback.
	    if (defaultValue)
		preferences.setAndSave(networkDownlinkPref, String.valueOf(downlink));
	    else if (updateTarget)
		preferences.setUserValue(networkDownlinkPref, String.valueOf(downlink));
	    networkPanel.loadSettings();
	}

	/**
	 * Get the network downlink
	 *
	 * @return downlink speed
	 */
	public int getNetworkDownlink()
	{
	    // 0 is returned when the store has no usable value for this key.
	    return preferences.getInt(networkDownlinkPref, 0);
	}

	/**
	 * Has the network downlink
	 *
	 * @return true if the network downlink has been set
	 */
	public boolean hasNetworkDownlink()
	{
	    return preferences.isUnset(networkDownlinkPref);
	}

	/**
	 * Set the network uplink
	 *
	 * @param uplink  uplink speed
	 */
	public void setNetworkUplink(int uplink)
	{
	    setNetworkUplink(uplink, true);
	}

	/**
	 * Set the network uplink
	 *
	 * @param uplink		uplink speed
	 * @param updateTarget	flag whether the target object should be updated
	 */
	public void setNetworkUplink(int uplink, boolean updateTarget)
	{
	    setNetworkUplink(uplink, updateTarget, false);
	}

	/**
	 * Set the network uplink
	 *
	 * @param uplink		uplink speed
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setNetworkUplink(int uplink,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // Stored as decimal text, so 128 becomes "128". The getter reads it back with 0 as the
	    // fallback.
	    if (defaultValue)
		preferences.setAndSave(networkUplinkPref, String.valueOf(uplink));
	    else if (updateTarget)
		preferences.setUserValue(networkUplinkPref, String.valueOf(uplink));
	    networkPanel.loadSettings();
	}

	/**
	 * Get the network uplink
	 *
	 * @return uplink speed
	 */
	public int getNetworkUplink()
	{
	    return preferences.getInt(networkUplinkPref, 0);
	}

	/**
	 * Has the network uplink
	 *
	 * @return true if the network uplink has been set
	 */
	public boolean hasNetworkUplink()
	{
	    return preferences.isUnset(networkUplinkPref);
	}

	/**
	 * Set the local locale
	 *
	 * @param locale   String with local locale
	 */
	public void setLocale(String locale)
	{
	    // This overloads Component.setLocale(Locale) with a String. It stores a locale name only
	    // and does not change this component's Locale.
	    setLocale(locale, true);
	}

	/**
	 * Set the local locale
	 *
	 * @param locale  String with local locale
	 * @param updateTarget  flag whether the target object should be updated
	 */
	public void setLocale(String locale, boolean updateTarget)
	{
	    setLocale(locale, updateTarget, false);
	}

	/**
	 * Set the local locale
	 *
	 * @param locale		String with local locale
	 * @param updateTarget	flag whether the target object should be updated
	 * @param defaultValue	flag setting as default or user preference
	 */
	public void setLocale(String locale,
		boolean updateTarget,
		boolean defaultValue)
	{
	    // The name is stored as given, then the locale panel reloads, even when nothing was
	    // stored.
	    if (defaultValue)
		preferences.setAndSave(localePref, locale);
	    else if (updateTarget)
		preferences.setUserValue(localePref, locale);
	    localePanel.refresh();
	}

	/**
	 * Get the local locale
	 *
	 * @return String with the local locale
	 */
	public String getLocaleName()
	{
	    // Named differently from Component.getLocale, which returns a Locale. This one returns the
	    // stored name.
	    return preferences.getValue(localePref);
	}

	/**
	 * Has the local locale been set
	 *
	 * @return true if the local locale has been set
	 */
	public boolean hasLocale()
	{
	    return preferences.isUnset(localePref);
	}

	/**
	 * Display a message
	 *
	 * @param message message to be displayed
	 */
	public void showMessage(String message)
	{
	}

}
