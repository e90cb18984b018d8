package unnamed;

/**
 * Identity part of the preference accessors. Each setter has three forms. In PreferencesPanel, the
 * shorter forms pass updateTarget true and defaultValue false.
 */
public interface UserIdentityAccessor extends StatusControl
{
    /** Set the local user name
     *
     * @param userName String with local user name
     */
    public void setUserName(String userName);
    /**
     * With updateTarget false, only the shown value changes, not the store.
     */
    public void setUserName(String userName, boolean updateTarget);
    /**
     * defaultValue true saves the value as a default and takes precedence over updateTarget.
     */
    public void setUserName(String userName, boolean updateTarget, boolean defaultValue);

    /** Get the local user name from the preferences.
     *
     * @return String with the local user name
     */
    public String getUserName();

   /** Has the local user name been set
     *
     * @return true if the state has been set from the preferences file before
    */
    public boolean hasUserName();

   /** Set the local user phone
     *
     * @param userPhone String with local user phone
     */
    public void setUserPhone(String userPhone);
    public void setUserPhone(String userPhone, boolean updateTarget);
    /**
     * In PreferencesPanel, a null value is shown and stored as an empty string.
     */
    public void setUserPhone(String userPhone, boolean updateTarget, boolean defaultValue);

    /** Get the local user phone from the preferences.
     *
     * @return String with the local user phone
     */
    public String getUserPhone();

    /** Has the local user phone been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasUserPhone();

    /** Set the local user nickname
     *
     * @param userNickname String with local user nickname
     */
    public void setUserNickname(String userNickname);
    public void setUserNickname(String userNickname, boolean updateTarget);
    /**
     * The same flag rules apply as for the user name.
     */
    public void setUserNickname(String userNickname, boolean updateTarget, boolean defaultValue);

    /** Get the local user nickname from the preferences
     *
     * @return String with local user nickname
     */
    public String getUserNickname();

    /** Has the local user nickname been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasUserNickname();

    /** Set the local user email
     *
     * @param userEmail  String with local user email
     */
    public void setUserEmail(String userEmail);
    public void setUserEmail(String userEmail, boolean updateTarget);
    public void setUserEmail(String userEmail, boolean updateTarget, boolean defaultValue);

    /** Get the local user email from the preferences
     *
     * @return String with local user email
     */
    public String getUserEmail();

   /**
     * Has the local user email been set
     *
     * @return true if the state has been set from the preferences file before
    */
    public boolean hasUserEmail();

    /** Set the local user location
     *
     * @param location  String with local user location
     */
    public void setUserLocation(String location);
    public void setUserLocation(String location, boolean updateTarget);
    public void setUserLocation(String location, boolean updateTarget, boolean defaultValue);

    /** Get the local user location from the preferences
     *
     * @return String with local user location
     */
    public String getUserLocation();

    /** Has the local user location been set
     *
     * @return true if the state has been set from the preferences file before
     */
    public boolean hasUserLocation();
}
