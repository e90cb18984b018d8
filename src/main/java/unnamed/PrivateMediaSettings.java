package unnamed;

/**
 * Settings relating to Chat and Media module preferences
 * 
 */
public interface PrivateMediaSettings extends ChatPrefsListener {

    /**
     * @param beep
     *            Play beep when receiving messages?
     */
    public void setBeepOnMessages(boolean beep);

    /**
     * @param beep
     *            Play beep when receiving messages?
     * @param setPreference
     *            Save the value as user preference setting?
     */
    public void setBeepOnMessages(boolean beep, boolean setPreference);

    /**
     * @param beep
     *            Play beep when receiving messages?
     * @param setPreference
     *            Save the value as user preference setting?
     * @param valueOnly
     *            Only set the value, don't bother saving in preference store
     */
    public void setBeepOnMessages(boolean beep, boolean setPreference,
            boolean valueOnly);

    /**
     * @return Beep when receiving messages?
     */
    public boolean getBeepOnMessages();

    /**
     * @return True if setting is set
     */
    public boolean isBeepOnMessagesSet();

    /**
     * 
     * @param allowed
     *            should it be possible to change compact video?
     */
    public void setCompactVideoAllowed(boolean allowed);

    /**
     * @param onOff
     *            Compact video?
     */
    public void setCompactVideo(boolean onOff);

    /**
     * @param onOff
     *            Compact video?
     * @param setPreference
     *            Save the value as user preference setting?
     */
    public void setCompactVideo(boolean onOff, boolean setPreference);

    /**
     * @param onOff
     *            Compact video?
     * @param setPreference
     *            Save the value as user preference setting?
     * @param valueOnly
     *            Only set the value, don't bother saving in preference store
     */
    public void setCompactVideo(boolean onOff, boolean setPreference,
            boolean valueOnly);

    /**
     * @return Compact video?
     */
    public boolean getCompactVideo();

    /**
     * @return True if setting set
     */
    public boolean isCompactVideoSet();

    /**
     * @param front
     *            Bring the window to front when a message arrives?
     * @param setPreference
     *            Save the value as user preference setting?
     * @param valueOnly
     *            Only set the value, don't bother saving in preference store
     */
    public void setBringToFront(boolean front, boolean setPreference,
            boolean valueOnly);

    /**
     * @return Bring the window to front when a message arrives?
     */
    public boolean isBringToFront();

    /**
     * @return True if setting set
     */
    public boolean hasBringToFrontSetting();

    /**
     * Add preferences change listener
     */
    public void addPrefsListener(PrefsChangeListener l);

    /**
     * Remove preferences change listener
     */
    public void removePrefsListener(PrefsChangeListener l);

}
