/*
 * Shows one checkbox per chat preference and keeps the boxes in step with the PreferenceStore. The
 * constructor lays out the boxes, attaches the panel as their action listener and loads the stored
 * values. Any click sets the changed flag and enables the dialog's apply button. applyChanges
 * copies every box into the store in one pass, reloadValues copies the store back into the boxes,
 * and both detach the listeners while they work. Each setting has three setter overloads that
 * reach one three-argument form, a getter with its own default, and an isUnset query that decides
 * whether its box is enabled.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import prineto.util.OS;

/**
 * Edits stay in the checkboxes until applyChanges writes them, and reloadValues reloads the
 * checkboxes from the store.
 */
public class ChatPrefPanel extends JPanel implements ActionListener, ChatPrefsListener, ChatPrefLabels
{
	/**
	 * Each key is both the store key and the action command of its checkbox.
	 */
	private static final String timestampPrefKey  = "prineto.chat.timestamp_messages";
	private static final String autoPopupPrefKey  = "prineto.chat.auto_popup";
	private static final String smileysPrefKey    = "prineto.chat.smileys";
	private static final String memberEventsPrefKey = "prineto.chat.memberevents";
	private static final String notificationsPrefKey = "prineto.chat.notifications";
	private static final String showMyTypingPrefKey = "prineto.chat.show_my_typing";
	private static final String showOthersTypingPrefKey = "prineto.chat.show_others_typing";
	private static final String openLinksExternalPrefKey = "prineto.chat.open_links_external";

	/**
	 * Every getter reads this shared store and every storing setter writes to it.
	 */
	private PreferenceStore prefs = PreferenceStore.getInstance();
	/**
	 * Dialog given through handleEvent; while it is null, clicks only set changed.
	 */
	private PreferencesDialog listener;

	private JCheckBox timestampBox, memberEventsBox;
	private JCheckBox autoPopupBox, smileysBox;
	private JCheckBox notificationsBox, showMyTypingBox, showOthersTypingBox;
	private JCheckBox spareBox, openLinksExternalBox;

	/**
	 * Set by any checkbox action and cleared by applyChanges and reloadValues.
	 */
	private boolean changed;

	public ChatPrefPanel()
	{
		// The boxes must exist before listeners can attach, and reloadValues then detaches and
		// reattaches those listeners around its updates.
		buildLayout();
		addListeners();
		reloadValues();
	}

	private void buildLayout()
	{
		GridBagLayout         gbl = new GridBagLayout();
		// One constraints object is reused for every box, so each setting made here carries over
		// to later boxes until it is changed.
		GridBagConstraints gbc_vol = new GridBagConstraints();
		setLayout(gbl);

		timestampBox = new JCheckBox(ChatPrefLabels.timestampButtonLabel);
		timestampBox.setToolTipText(ChatPrefLabels.timestampToolTip);
		timestampBox.setActionCommand(timestampPrefKey);

		gbc_vol.gridx = 0;
		gbc_vol.gridy = 0;
		gbc_vol.weightx = 1.0;
		gbc_vol.weighty = 0;
		gbc_vol.anchor = GridBagConstraints.NORTHWEST;
		gbc_vol.insets = new Insets(5, 10, 0, 0);
		gbl.setConstraints(timestampBox, gbc_vol);
		add(timestampBox);

		autoPopupBox = new JCheckBox(ChatPrefLabels.autoPopupButtonLabel);
		autoPopupBox.setToolTipText(ChatPrefLabels.autoPopupToolTip);
		autoPopupBox.setActionCommand(autoPopupPrefKey);

		// Each later box goes one row lower in the single column, giving rows 0 to 7.
		gbc_vol.gridy++;
		gbl.setConstraints(autoPopupBox, gbc_vol);
		add(autoPopupBox);

		smileysBox = new JCheckBox(ChatPrefLabels.smileysButtonLabel);
		smileysBox.setToolTipText(ChatPrefLabels.smileysToolTip);
		smileysBox.setActionCommand(smileysPrefKey);

		gbc_vol.gridy++;
		gbl.setConstraints(smileysBox, gbc_vol);
		add(smileysBox);

		memberEventsBox = new JCheckBox(ChatPrefLabels.membereventsButtonLabel);
		memberEventsBox.setToolTipText(ChatPrefLabels.membereventsToolTip);
		memberEventsBox.setActionCommand(memberEventsPrefKey);

		gbc_vol.gridy++;
		gbl.setConstraints(memberEventsBox, gbc_vol);
		add(memberEventsBox);

		notificationsBox = new JCheckBox(ChatPrefLabels.notificationsButtonLabel);
		notificationsBox.setToolTipText(ChatPrefLabels.notificationsToolTip);
		notificationsBox.setActionCommand(notificationsPrefKey);

		gbc_vol.gridy++;
		gbl.setConstraints(notificationsBox, gbc_vol);
		add(notificationsBox);

		showMyTypingBox = new JCheckBox(ChatPrefLabels.showMyTypingButtonLabel);
		showMyTypingBox.setToolTipText(ChatPrefLabels.showMyTypingToolTip);
		showMyTypingBox.setActionCommand(showMyTypingPrefKey);

		gbc_vol.gridy++;
		gbl.setConstraints(showMyTypingBox, gbc_vol);
		add(showMyTypingBox);

		showOthersTypingBox = new JCheckBox(ChatPrefLabels.showOthersTypingButtonLabel);
		showOthersTypingBox.setToolTipText(ChatPrefLabels.showOthersTypingToolTip);
		showOthersTypingBox.setActionCommand(showOthersTypingPrefKey);

		gbc_vol.gridy++;
		// From this row on, a 5 pixel bottom inset is kept as well.
		gbc_vol.insets = new Insets(5, 10, 5, 0);
		gbl.setConstraints(showOthersTypingBox, gbc_vol);
		add(showOthersTypingBox);

		openLinksExternalBox = new JCheckBox(ChatPrefLabels.useExternalBrowserLabel);
		openLinksExternalBox.setToolTipText(ChatPrefLabels.useExternalBrowserToolTip);
		openLinksExternalBox.setActionCommand(openLinksExternalPrefKey);

		gbc_vol.gridy++;
		// Only the last row takes extra vertical space, so with the north-west anchor the boxes
		// stay packed at the top.
		gbc_vol.weighty = 1.0;
		gbc_vol.insets = new Insets(5, 10, 5, 0);
		gbl.setConstraints(openLinksExternalBox, gbc_vol);
		add(openLinksExternalBox);
	}

	private void addListeners()
	{
		timestampBox.addActionListener(this);
		autoPopupBox.addActionListener(this);
		smileysBox.addActionListener(this);
		memberEventsBox.addActionListener(this);
		notificationsBox.addActionListener(this);
		showMyTypingBox.addActionListener(this);
		showOthersTypingBox.addActionListener(this);
		openLinksExternalBox.addActionListener(this);
	}

	private void removeListeners()
	{
		timestampBox.removeActionListener(this);
		autoPopupBox.removeActionListener(this);
		smileysBox.removeActionListener(this);
		memberEventsBox.removeActionListener(this);
		notificationsBox.removeActionListener(this);
		showMyTypingBox.removeActionListener(this);
		showOthersTypingBox.removeActionListener(this);
		openLinksExternalBox.removeActionListener(this);
	}

	public boolean applyChanges()
	{
		// Without a click since the last apply or reload nothing is written, and the result is
		// true either way.
		if (!changed)
		{
			return true;
		}

		// Listeners are detached during the writes so the panel's own updates cannot set changed
		// again, and changed is cleared before writing.
		removeListeners();
		changed = false;

		// The one-argument setters pass store true and push false, so each value goes through
		// setUserValue and none through setAndSave; a ticked timestamp box is stored as the string
		// "true".
		setTimestamp(timestampBox.isSelected());
		setMemberEvents(memberEventsBox.isSelected());
		setAutoPopup(autoPopupBox.isSelected());
		setSmileys(smileysBox.isSelected());
		setNotifications(notificationsBox.isSelected());
		setShowMyTyping(showMyTypingBox.isSelected());
		setShowOthersTyping(showOthersTypingBox.isSelected());
		setOpenLinksExternal(openLinksExternalBox.isSelected());
		addListeners();
		return true;
	}

	public boolean reloadValues()
	{
		removeListeners();
		// Clearing changed here means edits made before a reload are dropped rather than applied
		// later.
		changed = false;

		// Two-argument calls with store false only set the box, so a reload writes nothing back;
		// this one just shows the stored value or its default, true.
		setTimestamp(this.isTimestampEnabled(), false);
		// Each box is enabled exactly when isUnset reports true for its key.
		timestampBox.setEnabled(hasTimestampSetting());
		setMemberEvents(this.isMemberEvents(), false);
		memberEventsBox.setEnabled(hasMemberEventsSetting());
		setAutoPopup(this.isAutoPopup(), false);
		autoPopupBox.setEnabled(hasAutoPopupSetting());
		setSmileys(this.isSmileys(), false);
		smileysBox.setEnabled(hasSmileysSetting());
		setNotifications(this.isNotifications(), false);
		notificationsBox.setEnabled(hasNotificationsSetting());
		setShowMyTyping(this.isShowMyTyping(), false);
		showMyTypingBox.setEnabled(hasShowMyTypingSetting());
		setShowOthersTyping(this.isShowOthersTyping(), false);
		showOthersTypingBox.setEnabled(hasShowOthersTypingSetting());
		setOpenLinksExternal(this.isOpenLinksExternal(), false);
		openLinksExternalBox.setEnabled(hasOpenLinksExternalSetting());
		addListeners();

		return true;
	}

	public void handleEvent(PreferencesDialog dialog)
	{
		// The dialog is kept so actionPerformed can enable its apply button.
		this.listener = dialog;
	}

	public String getErrorMessage()
	{
		// Always empty, matching applyChanges, which always returns true.
		return "";
	}

	public void showMessage(String s)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any action on any box counts as a change, even one that toggles the value back.
		changed = true;
		if (listener != null)
		{
			listener.setApplyEnabled(true);
		}
	}

	// --------------------------------------------------
	// Timestamp methods
	// --------------------------------------------------
	public void setTimestamp(boolean on)
	{
		this.setTimestamp(on, true);
	}

	public void setTimestamp(boolean on, boolean store)
	{
		this.setTimestamp(on, store, false);
	}

	/**
	 * push wins over store: push true saves through setAndSave, otherwise store true only sets the
	 * user value, and with both false only the box changes. Every other setting's setter follows
	 * this pattern.
	 */
	public void setTimestamp(boolean on, boolean store, boolean push)
	{
		timestampBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(timestampPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(timestampPrefKey, Boolean.toString(on));
		}
	}

	public boolean isTimestampEnabled()
	{
		// true is the default handed to the store for this key; auto pop-up and external links are
		// the two settings that use other defaults.
		return prefs.getBoolean(timestampPrefKey, true);
	}

	public boolean hasTimestampSetting()
	{
		return prefs.isUnset(timestampPrefKey);
	}

	// --------------------------------------------------
	// Autopopup methods
	// --------------------------------------------------
	public void setAutoPopup(boolean on)
	{
		// Store true and push false, so the value reaches setUserValue only.
		this.setAutoPopup(on, true);
	}

	public void setAutoPopup(boolean on, boolean store)
	{
		this.setAutoPopup(on, store, false);
	}

	public void setAutoPopup(boolean on, boolean store, boolean push)
	{
		autoPopupBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(autoPopupPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(autoPopupPrefKey, Boolean.toString(on));
		}
	}

	public boolean isAutoPopup()
	{
		// The default depends on the platform: false on a Macintosh, true elsewhere.
		return prefs.getBoolean(autoPopupPrefKey, !OS.isMacintosh());
	}

	public boolean hasAutoPopupSetting()
	{
		return prefs.isUnset(autoPopupPrefKey);
	}

	// --------------------------------------------------
	// Smileys methods
	// --------------------------------------------------
	public void setSmileys(boolean on)
	{
		this.setSmileys(on, true);
	}

	public void setSmileys(boolean on, boolean store)
	{
		this.setSmileys(on, store, false);
	}

	public void setSmileys(boolean on, boolean store, boolean push)
	{
		smileysBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(smileysPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(smileysPrefKey, Boolean.toString(on));
		}
	}

	public boolean isSmileys()
	{
		// Same default as timestamps: true.
		return prefs.getBoolean(smileysPrefKey, true);
	}

	public boolean hasSmileysSetting()
	{
		return prefs.isUnset(smileysPrefKey);
	}

	// --------------------------------------------------
	// member events text methods
	// --------------------------------------------------
	public void setMemberEvents(boolean on)
	{
		this.setMemberEvents(on, true);
	}

	public void setMemberEvents(boolean on, boolean store)
	{
		this.setMemberEvents(on, store, false);
	}

	public void setMemberEvents(boolean on, boolean store, boolean push)
	{
		memberEventsBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(memberEventsPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(memberEventsPrefKey, Boolean.toString(on));
		}
	}

	public boolean isMemberEvents()
	{
		return prefs.getBoolean(memberEventsPrefKey, true);
	}

	public boolean hasMemberEventsSetting()
	{
		return prefs.isUnset(memberEventsPrefKey);
	}
	// --------------------------------------------------
	// Notifications methods
	// --------------------------------------------------
	public void setNotifications(boolean on)
	{
		this.setNotifications(on, true);
	}

	public void setNotifications(boolean on, boolean store)
	{
		this.setNotifications(on, store, false);
	}

	public void setNotifications(boolean on, boolean store, boolean push)
	{
		notificationsBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(notificationsPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(notificationsPrefKey, Boolean.toString(on));
		}
	}

	public boolean isNotifications()
	{
		// Defaults to true, as both typing settings below also do.
		return prefs.getBoolean(notificationsPrefKey, true);
	}

	public boolean hasNotificationsSetting()
	{
		return prefs.isUnset(notificationsPrefKey);
	}

	// --------------------------------------------------
	// Show My Typing methods
	// --------------------------------------------------
	public void setShowMyTyping(boolean on)
	{
		this.setShowMyTyping(on, true);
	}

	public void setShowMyTyping(boolean on, boolean store)
	{
		this.setShowMyTyping(on, store, false);
	}

	public void setShowMyTyping(boolean on, boolean store, boolean push)
	{
		showMyTypingBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(showMyTypingPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(showMyTypingPrefKey, Boolean.toString(on));
		}
	}

	public boolean isShowMyTyping()
	{
		return prefs.getBoolean(showMyTypingPrefKey, true);
	}

	public boolean hasShowMyTypingSetting()
	{
		return prefs.isUnset(showMyTypingPrefKey);
	}

	// --------------------------------------------------
	// Show Others Typing methods
	// --------------------------------------------------
	public void setShowOthersTyping(boolean on)
	{
		this.setShowOthersTyping(on, true);
	}

	public void setShowOthersTyping(boolean on, boolean store)
	{
		this.setShowOthersTyping(on, store, false);
	}

	public void setShowOthersTyping(boolean on, boolean store, boolean push)
	{
		showOthersTypingBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(showOthersTypingPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(showOthersTypingPrefKey, Boolean.toString(on));
		}
	}

	public boolean isShowOthersTyping()
	{
		return prefs.getBoolean(showOthersTypingPrefKey, true);
	}

	public boolean hasShowOthersTypingSetting()
	{
		return prefs.isUnset(showOthersTypingPrefKey);
	}

	// --------------------------------------------------
	// Open links externally methods
	// --------------------------------------------------
	public void setOpenLinksExternal(boolean on)
	{
		// applyChanges calls this with the box's own state, which reselects the box and then
		// stores it as a user value.
		this.setOpenLinksExternal(on, true);
	}

	public void setOpenLinksExternal(boolean on, boolean store)
	{
		this.setOpenLinksExternal(on, store, false);
	}

	public void setOpenLinksExternal(boolean on, boolean store, boolean push)
	{
		openLinksExternalBox.setSelected(on);
		if (push)
		{
			prefs.setAndSave(openLinksExternalPrefKey, Boolean.toString(on));
		}
		else if (store)
		{
			prefs.setUserValue(openLinksExternalPrefKey, Boolean.toString(on));
		}
	}

	public boolean isOpenLinksExternal()
	{
		// The only setting whose default is false on every platform.
		return prefs.getBoolean(openLinksExternalPrefKey, false);
	}

	public boolean hasOpenLinksExternalSetting()
	{
		return prefs.isUnset(openLinksExternalPrefKey);
	}
}
