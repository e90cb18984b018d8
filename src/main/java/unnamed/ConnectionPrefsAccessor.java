package unnamed;

/**
 *
 * ConnectionPrefsAccessor gives access to the recording directory, viewer mode,
 * network connection and locale preferences.
 *
 */
public interface ConnectionPrefsAccessor extends StatusControl
{
    /** Set the instant recording temporary directory
     *
     * @param tempDir   String with instant recording temporary directory
     */
    public void setInstantRecTempDir(String tempDir);
    /**
     * In PreferencesPanel, these setters reload the matching sub-panel afterwards, even when
     * nothing is stored.
     */
    public void setInstantRecTempDir(String tempDir, boolean updateTarget);
    /**
     * defaultValue true saves the value as a default and takes precedence over updateTarget. Both
     * false stores nothing.
     */
    public void setInstantRecTempDir(String tempDir, boolean updateTarget, boolean defaultValue);

    /** Get the instant recording temporary directory
     *
     * @return String with instant recording temporary directory
     */
    public String getInstantRecTempDir();

   /** Has the instant recording temporary directory been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasInstantRecTempDir();

    /** Set the viewers mode
     *
     * @param newMode <code>true</code> for flexible mode,
     *			<code>false</code> for expert mode
     */
    public void setMode(boolean newMode);
    /**
     * The mode is stored as the text "true" or "false". The getter falls back to true, which means
     * flexible.
     */
    public void setMode(boolean newMode, boolean updateTarget);
    public void setMode(boolean newMode, boolean updateTarget, boolean defaultValue);

    /** Get the viewers mode
     *
     * @return <code>true</code> for flexible mode,
     *		 <code>false</code> for expert mode
     */
    public boolean getMode();

    /** Has the viewer mode been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasMode();

    /** Set the network connection type
     *
     * @param network   String with network connection type
     */
    public void setNetworkConnection(String network);
    public void setNetworkConnection(String network, boolean updateTarget);
    /**
     * Unlike the identity setters, a null network value is passed to the store unchanged.
     */
    public void setNetworkConnection(String network, boolean updateTarget, boolean defaultValue);

    /** Get the network connection type
     *
     * @return String with the network connection type
     */
    public String getNetworkConnection();

    /** Has the network connection type been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasNetworkConnection();

    /** Set the network downlink
     *
     * @param downlink  downlink speed
     */
    public void setNetworkDownlink(int downlink);
    /**
     * Speeds are plain ints stored as decimal text. A missing value reads back as 0 in
     * PreferencesPanel.
     */
    public void setNetworkDownlink(int downlink, boolean updateTarget);
    public void setNetworkDownlink(int downlink, boolean updateTarget, boolean defaultValue);

    /** Get the network downlink
     *
     * @return downlink speed
     */
    public int getNetworkDownlink();

    /** Has the network downlink
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasNetworkDownlink();

    /** Set the network uplink
     *
     * @param uplink  uplink speed
     */
    public void setNetworkUplink(int uplink);
    public void setNetworkUplink(int uplink, boolean updateTarget);
    /**
     * The same rules apply as for the downlink.
     */
    public void setNetworkUplink(int uplink, boolean updateTarget, boolean defaultValue);

    /** Get the network uplink
     *
     * @return uplink speed
     */
    public int getNetworkUplink();

    /** Has the network uplink
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasNetworkUplink();

    /** Set the local locale
     *
     * @param locale   String with local locale
     */
    public void setLocale(String locale);
    /**
     * Takes a locale name, not a java.util.Locale. The matching getter is getLocaleName.
     */
    public void setLocale(String locale, boolean updateTarget);
    public void setLocale(String locale, boolean updateTarget, boolean defaultValue);

    /** Get the local locale
     *
     * @return String with the local locale
     */
    public String getLocaleName();

    /** Has the local locale been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasLocale();
}
