/*
 * Localized labels and tooltips for the chat preference checkboxes, all read from the shared
 * message bundle when the interface is first initialized; ChatPrefPanel implements it and hands
 * these strings to its boxes.
 */
package unnamed;

import java.util.ResourceBundle;

public interface ChatPrefLabels
{
	/**
	 * Each constant below is looked up once in this bundle, so a key missing from it makes
	 * getString throw and the interface fail to initialize.
	 */
	ResourceBundle resourceBundle = Messages.getBundle();
	String timestampButtonLabel = resourceBundle.getString("timestampButtonLabel");
	String timestampToolTip = resourceBundle.getString("timestampToolTip");
	String autoPopupButtonLabel = resourceBundle.getString("autoPopupButtonLabel");
	String autoPopupToolTip = resourceBundle.getString("autoPopupToolTip");
	String smileysButtonLabel = resourceBundle.getString("smileysButtonLabel");
	String smileysToolTip = resourceBundle.getString("smileysToolTip");
	String membereventsButtonLabel = resourceBundle.getString("membereventsButtonLabel");
	String membereventsToolTip = resourceBundle.getString("membereventsToolTip");
	String notificationsButtonLabel = resourceBundle.getString("notificationsButtonLabel");
	String notificationsToolTip = resourceBundle.getString("notificationsToolTip");
	String showMyTypingButtonLabel = resourceBundle.getString("showMyTypingButtonLabel");
	String showMyTypingToolTip = resourceBundle.getString("showMyTypingToolTip");
	String showOthersTypingButtonLabel = resourceBundle.getString("showOthersTypingButtonLabel");
	String showOthersTypingToolTip = resourceBundle.getString("showOthersTypingToolTip");
	String useExternalBrowserLabel = resourceBundle.getString("useExternalBrowserLabel");
	String useExternalBrowserToolTip = resourceBundle.getString("useExternalBrowserToolTip");
	/**
	 * Unlike the other labels, this one has no tooltip partner.
	 */
	String bringToFrontButtonLabel = resourceBundle.getString("bringToFrontButtonLabel");
}
