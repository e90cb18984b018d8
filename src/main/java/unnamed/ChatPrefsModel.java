/*
 * Declares the timestamp, smileys and member-event settings with the same setter overloads, getter
 * and has-setting query as ChatPrefsListener, which extends this interface; ChatPrefPanel provides
 * them through that interface.
 */
package unnamed;

/**
 * Chat preference accessors for the timestamp, smileys and member event
 * settings.
 */
public interface ChatPrefsModel extends StatusControl {
	void setTimestamp(boolean on);
	void setTimestamp(boolean on, boolean store);
	void setTimestamp(boolean on, boolean store, boolean push);
	boolean isTimestampEnabled();
	boolean hasTimestampSetting();
	void setSmileys(boolean on);
	void setSmileys(boolean on, boolean store);
	void setSmileys(boolean on, boolean store, boolean push);
	boolean isSmileys();
	boolean hasSmileysSetting();
	void setMemberEvents(boolean on);
	void setMemberEvents(boolean on, boolean store);
	void setMemberEvents(boolean on, boolean store, boolean push);
	boolean isMemberEvents();
	boolean hasMemberEventsSetting();
}
