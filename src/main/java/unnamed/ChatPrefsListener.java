/*
 * Extends ChatPrefsModel with five more settings, each declared in the same pattern: three setter
 * overloads that add store and push flags, a getter, and a has-setting query. ChatPrefPanel
 * implements it, with its shorter setter forms delegating to the three-argument form.
 */
package unnamed;

/**
 * Chat preference accessors for the auto pop-up, notification, typing and
 * external link settings.
 */
public interface ChatPrefsListener extends ChatPrefsModel {
	void setAutoPopup(boolean on);
	void setAutoPopup(boolean on, boolean store);
	/**
	 * In ChatPrefPanel, push saves through setAndSave and overrides store, which only calls
	 * setUserValue; with both false, only the checkbox changes.
	 */
	void setAutoPopup(boolean on, boolean store, boolean push);
	boolean isAutoPopup();
	boolean hasAutoPopupSetting();
	void setNotifications(boolean on);
	void setNotifications(boolean on, boolean store);
	void setNotifications(boolean on, boolean store, boolean push);
	boolean isNotifications();
	boolean hasNotificationsSetting();
	void setShowMyTyping(boolean on);
	void setShowMyTyping(boolean on, boolean store);
	void setShowMyTyping(boolean on, boolean store, boolean push);
	boolean isShowMyTyping();
	boolean hasShowMyTypingSetting();
	void setShowOthersTyping(boolean on);
	void setShowOthersTyping(boolean on, boolean store);
	void setShowOthersTyping(boolean on, boolean store, boolean push);
	boolean isShowOthersTyping();
	boolean hasShowOthersTypingSetting();
	void setOpenLinksExternal(boolean on);
	void setOpenLinksExternal(boolean on, boolean store);
	void setOpenLinksExternal(boolean on, boolean store, boolean push);
	boolean isOpenLinksExternal();
	boolean hasOpenLinksExternalSetting();
}
