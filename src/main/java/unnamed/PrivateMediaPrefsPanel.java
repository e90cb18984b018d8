package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Preferences Panel for media (video)
 * 
 */
public class PrivateMediaPrefsPanel extends JPanel implements
        PrivateMediaSettings, ActionListener, ChatPrefLabels {

    // Preference strings
    private static final String   TIMESTAMP_PREF = 
        "prineto.corridor.private_media.timestamp_messages";
    private static final String   AUTO_POPUP_PREF = 
        "prineto.corridor.private_media.auto_popup";
    private static final String   SMILEYS_PREF = 
        "prineto.corridor.private_media.smileys";
    private static final String   SHOW_MY_TYPING_PREF = 
        "prineto.corridor.private_media.show_my_typing";
    private static final String   SHOW_OTHERS_TYPING_PREF = 
        "prineto.corridor.private_media.show_others_typing";
    
    private static final String   BEEP_ON_MESSAGES_PREF = 
        "prineto.corridor.private_media.beep_on_messages";
    private static final String   BEEP_ON_POPUP_PREF = 
        "prineto.corridor.private_media.beep_on_popup";
    private static final String   BRING_TO_FRONT_PREF = 
        "prineto.corridor.private_media.bring_to_front";
    public static final String   COMPACT_VIDEO_PREF = 
        "prineto.corridor.private_media.compact_video";
    
    // Button title labels and tooltips
    public static final String BEEP_MESSAGE_LABEL;
    public static final String BEEP_MESSAGE_TOOLTIP;
    public static final String COMPACT_VIDEO_LABEL;
    public static final String COMPACT_VIDEO_TOOLTIP;
    
    static {
        // Runs once when the class loads. A key missing from the bundle makes getString throw, and
        // the class then fails to initialise.
        ResourceBundle resources = Messages.getBundle();
        BEEP_MESSAGE_LABEL = resources.getString("beepMessageButtonName");
        BEEP_MESSAGE_TOOLTIP = resources.getString("beepMessageButtonToolTip");
        COMPACT_VIDEO_LABEL = resources.getString("compactVideoButtonName");
        COMPACT_VIDEO_TOOLTIP = resources.getString("compactVideoButtonToolTip");
    } 
    
    private PreferenceStore prefs;
    private PreferencesDialog listener;
    
    // Checkboxes
    private JCheckBox timestampBox;
    private JCheckBox autoPopupBox;
    private JCheckBox beepMessagesBox;
    private JCheckBox smileysBox;
    private JCheckBox compactVideoBox;
    private JCheckBox showMyTypingBox;
    private JCheckBox showOthersTypingBox;

    // To check if compact video was changed
    private boolean lastCompactVideo;
    /**
     * When true, compact video is forced on and its box stays disabled. Only
     * setCompactVideoAllowed changes it.
     */
    private boolean compactVideoLocked;

    /**
     * Set by any checkbox action. Cleared once the boxes have been applied to the store or
     * reloaded from it.
     */
    private boolean pendingChange;

    /**
     * Registered change listeners. addPrefsListener keeps each one only once.
     */
    private Vector listeners = new Vector();

    /**
     * Constructor
     */
    public PrivateMediaPrefsPanel() {
        prefs = PreferenceStore.getInstance();
        buildUi();
        addListeners();
        // Loads the stored values into the boxes without writing anything, so the panel starts in
        // step with the preference store.
        reloadValues();
    }
    
    /**
     * Build the UI
     */
    private void buildUi() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(layout);
        timestampBox = new JCheckBox(ChatPrefLabels.timestampButtonLabel);
        timestampBox.setToolTipText(ChatPrefLabels.timestampToolTip);
        timestampBox.setActionCommand(TIMESTAMP_PREF);
        // All boxes share one column anchored north-west. gridy grows by one for each box.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(5, 10, 0, 0);
        layout.setConstraints(timestampBox, constraints);
        add(timestampBox);
        
        autoPopupBox = new JCheckBox(ChatPrefLabels.autoPopupButtonLabel);
        autoPopupBox.setToolTipText(ChatPrefLabels.autoPopupToolTip);
        autoPopupBox.setActionCommand(AUTO_POPUP_PREF);
        constraints.gridy++;
        layout.setConstraints(autoPopupBox, constraints);
        add(autoPopupBox);
        
        smileysBox = new JCheckBox(ChatPrefLabels.smileysButtonLabel);
        smileysBox.setToolTipText(ChatPrefLabels.smileysToolTip);
        smileysBox.setActionCommand(SMILEYS_PREF);
        constraints.gridy++;
        layout.setConstraints(smileysBox, constraints);
        add(smileysBox);
        
        beepMessagesBox = new JCheckBox(BEEP_MESSAGE_LABEL);
        beepMessagesBox.setToolTipText(BEEP_MESSAGE_TOOLTIP);
        beepMessagesBox.setActionCommand(BEEP_ON_MESSAGES_PREF);
        constraints.gridy++;
        layout.setConstraints(beepMessagesBox, constraints);
        add(beepMessagesBox);

        compactVideoBox = new JCheckBox(COMPACT_VIDEO_LABEL);
        compactVideoBox.setToolTipText(COMPACT_VIDEO_TOOLTIP);
        compactVideoBox.setActionCommand(COMPACT_VIDEO_PREF);
        constraints.gridy++;
        layout.setConstraints(compactVideoBox, constraints);
        add(compactVideoBox);
        
        showMyTypingBox = new JCheckBox(ChatPrefLabels.showMyTypingButtonLabel);
        showMyTypingBox.setToolTipText(ChatPrefLabels.showMyTypingToolTip);
        showMyTypingBox.setActionCommand(SHOW_MY_TYPING_PREF);
        constraints.gridy++;
        layout.setConstraints(showMyTypingBox, constraints);
        add(showMyTypingBox);

        showOthersTypingBox = new JCheckBox(ChatPrefLabels.showOthersTypingButtonLabel);
        showOthersTypingBox.setToolTipText(ChatPrefLabels.showOthersTypingToolTip);
        showOthersTypingBox.setActionCommand(SHOW_OTHERS_TYPING_PREF);
        constraints.gridy++;
        // The last box takes all spare height so the stack stays at the top, and it gets a bottom
        // inset of 5.
        constraints.weighty = 1.0;
        constraints.insets = new Insets(5, 10, 5, 0);
        layout.setConstraints(showOthersTypingBox, constraints);
        add(showOthersTypingBox);
    }    

    /**
     * Add listeners
     */
    private void addListeners() {
        timestampBox.addActionListener(this);
        autoPopupBox.addActionListener(this);
        smileysBox.addActionListener(this);
        beepMessagesBox.addActionListener(this);
        compactVideoBox.addActionListener(this);
        showMyTypingBox.addActionListener(this);
        showOthersTypingBox.addActionListener(this);
    }

    /**
     * Remove listeners
     */
    private void removeListeners() {
        timestampBox.removeActionListener(this);
        autoPopupBox.removeActionListener(this);
        smileysBox.removeActionListener(this);
        beepMessagesBox.removeActionListener(this);
        compactVideoBox.removeActionListener(this);
        showMyTypingBox.removeActionListener(this);
        showOthersTypingBox.removeActionListener(this);
    }

    /**
     * Writes every box state to the store as a user value, but only when a box was toggled since
     * the last apply or reload. Listeners are detached during the writes. Always returns true.
     */
    public boolean applyChanges() {
        if(!pendingChange) return true;
        removeListeners();
        pendingChange = false;
        setTimestamp(timestampBox.isSelected());
        setAutoPopup(autoPopupBox.isSelected());
        setBeepOnMessages(beepMessagesBox.isSelected());
        setSmileys(smileysBox.isSelected());
        setCompactVideo(compactVideoBox.isSelected(), !compactVideoLocked);
        setShowMyTyping(showMyTypingBox.isSelected());
        setShowOthersTyping(showOthersTypingBox.isSelected());
        addListeners();
        return true;
    }

    /**
     * Reloads every box from the store with setPreference false, so nothing is written, and
     * enables each box from its matching has...Setting or is...Set result. Any pending change is
     * discarded. Always returns true.
     */
    public boolean reloadValues() {
        removeListeners();
        pendingChange = false;
        
        setTimestamp(isTimestampEnabled(), false);
        timestampBox.setEnabled(hasTimestampSetting());

        setAutoPopup(isAutoPopup(), false);
        autoPopupBox.setEnabled(hasAutoPopupSetting());

        setBeepOnMessages(getBeepOnMessages(), false);
        beepMessagesBox.setEnabled(isBeepOnMessagesSet());

        setSmileys(isSmileys(), false);
        smileysBox.setEnabled(hasSmileysSetting());

        // While locked, getCompactVideo reports true and isCompactVideoSet reports false, so a
        // reload keeps the box checked and disabled.
        setCompactVideo(getCompactVideo(), false);
        compactVideoBox.setEnabled(isCompactVideoSet());
        
        setShowMyTyping(isShowMyTyping(), false);
        showMyTypingBox.setEnabled(hasShowMyTypingSetting());
        
        setShowOthersTyping(isShowOthersTyping(), false);
        showOthersTypingBox.setEnabled(hasShowOthersTypingSetting());

        addListeners();
        return true;
    }

    public void handleEvent(PreferencesDialog target) {
        this.listener = target;
    }

    /**
     * Always empty.
     */
    public String getErrorMessage() {
        return "";
    }

    /**
     * From ActionListener
     */
    public void actionPerformed(ActionEvent evt) {
        // Any toggle marks the panel as changed. Apply is enabled only if a dialog was registered
        // through handleEvent.
        pendingChange = true;
        if (listener != null){
            listener.setApplyEnabled(true);
        }
    }

    /**
     * @param useTimeStamp
     *            To use timestamp for messages
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setTimestamp(boolean useTimeStamp, boolean setPreference,
            boolean valueOnly) {
        timestampBox.setSelected(useTimeStamp);
        // valueOnly takes precedence: when it is true the value goes through setAndSave and
        // setPreference is ignored. When both are false only the box changes. Every three-argument
        // setter below follows the same rule.
        if (valueOnly)
            prefs.setAndSave(TIMESTAMP_PREF, Boolean.toString(useTimeStamp));
        else if (setPreference)
            prefs.setUserValue(TIMESTAMP_PREF, Boolean.toString(useTimeStamp));
    }

    /**
     * @param useTimeStamp
     *            To use timestamp for messages
     * @param setPreference
     *            To set preference
     */
    public void setTimestamp(boolean useTimeStamp, boolean setPreference) {
        setTimestamp(useTimeStamp, setPreference, false);
    }

    /**
     * @param useTimeStamp
     *            To use timestamp for messages
     */
    public void setTimestamp(boolean useTimeStamp) {
        setTimestamp(useTimeStamp, true);
    }

    /**
     * @return True if timestamping enabled
     */
    public boolean isTimestampEnabled() {
        // A value that was never stored reads as true. The other getters here default to true as
        // well.
        return prefs.getBoolean(TIMESTAMP_PREF, true);
    }

    public boolean hasTimestampSetting() {
        return prefs.isUnset(TIMESTAMP_PREF);
    }

    /**
     * @param useSmiley
     *            To use smileys
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setSmileys(boolean useSmiley, boolean setPreference,
            boolean valueOnly) {
        smileysBox.setSelected(useSmiley);
        if (valueOnly)
            prefs.setAndSave(SMILEYS_PREF, Boolean.toString(useSmiley));
        else if (setPreference)
            prefs.setUserValue(SMILEYS_PREF, Boolean.toString(useSmiley));
    }

    /**
     * @param useSmiley
     *            To use smiley
     * @param setPreference
     *            To set preference
     */
    public void setSmileys(boolean useSmiley, boolean setPreference) {
        setSmileys(useSmiley, setPreference, false);
    }

    /**
     * @param useSmiley
     *            To use smileys for messages
     */
    public void setSmileys(boolean useSmiley) {
        setSmileys(useSmiley, true);
    }

    /**
     * @return True if smileyfied messages enabled
     */
    public boolean isSmileys() {
        return prefs.getBoolean(SMILEYS_PREF, true);
    }

    public boolean hasSmileysSetting() {
        return prefs.isUnset(SMILEYS_PREF);
    }

    /**
     * Dummy method
     */
    public void setMemberEvents(boolean memberEvents, boolean setPreference,
            boolean valueOnly) {
    }

    /**
     * Dummy method
     */
    public void setMemberEvents(boolean memberEvents, boolean setPreference) {
    }

    /**
     * Dummy method
     */
    public void setMemberEvents(boolean memberEvents) {
    }

    /**
     * Dummy method
     */
    public boolean isMemberEvents() {
        return false;
    }

    /**
     * Dummy method
     */
    public boolean hasMemberEventsSetting() {
        return false;
    }

    public void addPrefsListener(PrefsChangeListener l) {
        // Adding the same listener twice has no effect.
        if (listeners.contains(l))
            return;
        listeners.add(l);
    }

    public void removePrefsListener(PrefsChangeListener l) {
        // A null listener or one that is not registered is ignored.
        if (listeners == null || l == null)
            return;
        if (listeners.contains(l))
            listeners.remove(l);
    }

    public void firePrefsChanged(PrefsChangeEvent evt) {
        if ((listeners == null) | listeners.isEmpty()) {
            return;
        }
        // Listeners are called in registration order on the caller's thread.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            PrefsChangeListener l = (PrefsChangeListener) e.nextElement();
            l.prefsChanged(evt);
        }
    }

    /**
     * @param flag
     *            To set auto pop up
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setAutoPopup(boolean flag, boolean setPreference,
            boolean valueOnly) {
        autoPopupBox.setSelected(flag);
        if (valueOnly)
            prefs.setAndSave(AUTO_POPUP_PREF, Boolean.toString(flag));
        else if (setPreference)
            prefs.setUserValue(AUTO_POPUP_PREF, Boolean.toString(flag));
    }

    /**
     * @param flag
     *            To set auto pop up
     * @param setPreferences
     *            To set preferences
     */
    public void setAutoPopup(boolean flag, boolean setPreferences) {
        setAutoPopup(flag, setPreferences, false);
    }

    /**
     * @param useAutoPopUp
     *            To set auto popup
     */
    public void setAutoPopup(boolean useAutoPopUp) {
        setAutoPopup(useAutoPopUp, true);
    }

    /**
     * @return True if auto popup is active
     */
    public boolean isAutoPopup() {
        return prefs.getBoolean(AUTO_POPUP_PREF, true);
    }

    /**
     * @return True if auto popup setting has been set
     */
    public boolean hasAutoPopupSetting() {
        return prefs.isUnset(AUTO_POPUP_PREF);
    }

    /**
     * Dummy method
     */
    public void setNotifications(boolean notifications, boolean setPreference,
            boolean valueOnly) {
    }

    /**
     * Dummy method
     */
    public void setNotifications(boolean notifications, boolean setPreference) {
    }

    /**
     * Dummy method
     */
    public void setNotifications(boolean notifications) {
    }

    /**
     * Dummy method
     */
    public boolean isNotifications() {
        return true;
    }

    /**
     * Dummy method
     */
    public boolean hasNotificationsSetting() {
        return false;
    }

    /**
     * @param flag
     *            To set beep on messages
     */
    public void setBeepOnMessages(boolean flag) {
        setBeepOnMessages(flag, true);
    }

    /**
     * @param flag
     *            To set beep on messages
     * @param setPreference
     *            To set preference
     */
    public void setBeepOnMessages(boolean flag, boolean setPreference) {
        setBeepOnMessages(flag, setPreference, false);
    }

    /**
     * @param flag
     *            To set beep on messages
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setBeepOnMessages(boolean flag, boolean setPreference,
            boolean valueOnly) {
        beepMessagesBox.setSelected(flag);
        if (valueOnly) {
            prefs
                    .setAndSave(BEEP_ON_MESSAGES_PREF, Boolean.toString(flag));
        } else if (setPreference) {
            prefs.setUserValue(BEEP_ON_MESSAGES_PREF, Boolean.toString(flag));
        }
    }

    /**
     * @return True if beep on messages enabled
     */
    public boolean getBeepOnMessages() {
        return prefs.getBoolean(BEEP_ON_MESSAGES_PREF, true);
    }

    /**
     * @return True if setting set
     */
    public boolean isBeepOnMessagesSet() {
        return prefs.isUnset(BEEP_ON_MESSAGES_PREF);
    }

    /**
     * Set from the private chat window's menu only; the panel has no box for it.
     */
    public void setBringToFront(boolean flag, boolean setPreference,
            boolean valueOnly) {
        if (valueOnly)
            prefs.setAndSave(BRING_TO_FRONT_PREF, Boolean.toString(flag));
        else if (setPreference)
            prefs.setUserValue(BRING_TO_FRONT_PREF, Boolean.toString(flag));
    }

    public boolean isBringToFront() {
        return prefs.getBoolean(BRING_TO_FRONT_PREF, true);
    }

    public boolean hasBringToFrontSetting() {
        return prefs.isUnset(BRING_TO_FRONT_PREF);
    }

    public void setCompactVideoAllowed(boolean allowed) {
        // Locking forces compact video on in the box only, without storing it, and then disables
        // the box. Allowing it again re-enables the box and leaves its value as it is.
        compactVideoLocked = !allowed;
        if(compactVideoLocked) {
            setCompactVideo(true, false);
        }
        compactVideoBox.setEnabled(allowed);
    }

    /**
     * @param flag
     *            To set compact video
     */
    public void setCompactVideo(boolean flag) {
        setCompactVideo(flag, true);
    }

    /**
     * @param flag
     *            To set compact video
     * @param setPreference
     *            To set preference
     */
    public void setCompactVideo(boolean flag, boolean setPreference) {
        setCompactVideo(flag, setPreference, false);
    }

    /**
     * @param flag
     *            To set compact video
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setCompactVideo(boolean flag, boolean setPreference,
            boolean valueOnly) {
        compactVideoBox.setSelected(flag);
        // Notify listeners of the new and the previous value
        firePrefsChanged(new PrefsChangeEvent(this, flag, lastCompactVideo,
                COMPACT_VIDEO_PREF));
        // Must come after the fire so the event carries the old value.
        lastCompactVideo = flag;

        if (valueOnly) {
            prefs.setAndSave(COMPACT_VIDEO_PREF, Boolean.toString(flag));
        } else if (setPreference) {
            prefs.setUserValue(COMPACT_VIDEO_PREF, Boolean.toString(flag));
        }
    }

    /**
     * @return True if compact video enabled
     */
    public boolean getCompactVideo() {
        // While locked, compact video always reads as on, whatever is stored.
        if(compactVideoLocked) return true;
        return prefs.getBoolean(COMPACT_VIDEO_PREF, true);
    }

    /**
     * @return True if setting set
     */
    public boolean isCompactVideoSet() {
        if(compactVideoLocked) return false;
        return prefs.isUnset(COMPACT_VIDEO_PREF);
    }
    
    public void setShowMyTyping(boolean useTimeStamp) {
        setShowMyTyping(useTimeStamp, true);
    }

    /**
     * @param useTimeStamp
     *            To show own typing
     * @param setPreference
     *            To set preference
     */
    public void setShowMyTyping(boolean useTimeStamp, boolean setPreference) {
        setShowMyTyping(useTimeStamp, setPreference, false);
    }

    /**
     * @param useTimeStamp
     *            To show own typing
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setShowMyTyping(boolean useTimeStamp, boolean setPreference,
            boolean valueOnly) {
        showMyTypingBox.setSelected(useTimeStamp);
        if (valueOnly)
            prefs.setAndSave(SHOW_MY_TYPING_PREF, Boolean.toString(useTimeStamp));
        else if (setPreference)
            prefs.setUserValue(SHOW_MY_TYPING_PREF, Boolean.toString(useTimeStamp));
    }

    /**
     * @return True if showing own typing is enabled
     */
    public boolean isShowMyTyping() {
        return prefs.getBoolean(SHOW_MY_TYPING_PREF, true);
    }

    public boolean hasShowMyTypingSetting() {
        return prefs.isUnset(SHOW_MY_TYPING_PREF);
    }
    
    public void setShowOthersTyping(boolean useTimeStamp) {
        setShowOthersTyping(useTimeStamp, true);
    }
    
    /**
     * @param useTimeStamp
     *            To show others' typing
     * @param setPreference
     *            To set preference
     */
    public void setShowOthersTyping(boolean useTimeStamp, boolean setPreference) {
        setShowOthersTyping(useTimeStamp, setPreference, false);
    }
    
    /**
     * @param useTimeStamp
     *            To show others' typing
     * @param setPreference
     *            To set preference
     * @param valueOnly
     *            To only set value and not set PreferenceStore value
     */
    public void setShowOthersTyping(boolean useTimeStamp, boolean setPreference,
            boolean valueOnly) {
        showOthersTypingBox.setSelected(useTimeStamp);
        if (valueOnly)
            prefs.setAndSave(SHOW_OTHERS_TYPING_PREF, Boolean.toString(useTimeStamp));
        else if (setPreference)
            prefs.setUserValue(SHOW_OTHERS_TYPING_PREF, Boolean.toString(useTimeStamp));
    }
    
    /**
     * @return True if showing others' typing is enabled
     */
    public boolean isShowOthersTyping() {
        return prefs.getBoolean(SHOW_OTHERS_TYPING_PREF, true);
    }
    
    public boolean hasShowOthersTypingSetting() {
        return prefs.isUnset(SHOW_OTHERS_TYPING_PREF);
    }


    public void setOpenLinksExternal(boolean openExternal) {}

    public void setOpenLinksExternal(boolean openExternal, boolean persist) {}

    public void setOpenLinksExternal(boolean openExternal, boolean persist,
            boolean valueOnly) {}

    public boolean isOpenLinksExternal() {
        return false;
    }

    public boolean hasOpenLinksExternalSetting() {
        return false;
    }

    public void showMessage(String message) {
        
    }
}
