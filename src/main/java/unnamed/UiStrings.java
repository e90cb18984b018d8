/*
 * Resolves every user-interface label, tool tip, mnemonic and keyboard accelerator text once, by
 * reading keys from resource bundles obtained through Messages. Five bundle fields are set first,
 * and each text field below then reads its key from one of them, in declaration order. Interface
 * fields are implicitly public static final, so any class implementing or naming the interface
 * reads these values directly. None is a compile-time constant, so callers do not inline them and
 * see bundle changes without recompiling.
 */
package unnamed;

import java.util.ResourceBundle;

/**
 * All fields are constants, filled once from the bundles returned by Messages when the interface is
 * first initialized. A missing key throws MissingResourceException during that initialization, and
 * the interface then fails to load. So every key used here must exist in the bundle named on its
 * line.
 */
public interface UiStrings {
    /**
     * Each bundle field takes its own call to Messages.getBundle(), and that method decides
     * whether the five hold one bundle or several, so the field names describe intended use only.
     * They must stay declared above the text fields, because a field initializer may not refer by
     * simple name to a field declared later.
     */
    ResourceBundle buttonBundle = Messages.getBundle();
    ResourceBundle messageBundle = Messages.getBundle();
    ResourceBundle acceleratorBundle = Messages.getBundle();
    ResourceBundle menuBundle = Messages.getBundle();
    ResourceBundle mnemonicBundle = Messages.getBundle();
    /**
     * getString returns each entry exactly as stored, with no trimming or formatting, so spacing
     * or placeholders in the bundle text reach callers unchanged.
     */
    String toggleLocationButtonToolTip = messageBundle.getString("toggleLocationButtonToolTip");
    String locationBorderTitle = messageBundle.getString("locationBorderTitle");
    String distributeHelpPagesMessage = messageBundle.getString("distributeHelpPagesMessage");
    String distributeHelpPagesHeader = messageBundle.getString("distributeHelpPagesHeader");
    String initNetworkErrorMessage = messageBundle.getString("initNetworkErrorMessage");
    String initSessionsErrorMessage = messageBundle.getString("initSessionsErrorMessage");
    String initErrorMessage = messageBundle.getString("initErrorMessage");
    String initErrorHeader = messageBundle.getString("initErrorHeader");
    /**
     * The key here does not match the field name, so searching the bundle for the field name will
     * not find this entry; topLevelTitle further down behaves the same way.
     */
    String gotoHomepageToolTip = messageBundle.getString("gotoPrinetoToolTip");
    String toggleButtonsButtonToolTip = messageBundle.getString("toggleButtonsButtonToolTip");
    /**
     * Reads buttonBundle, while the forward, stop, reload, home, sessions and room names below
     * read messageBundle, so adding or renaming these keys must follow the bundle named on each
     * line.
     */
    String backButtonName = buttonBundle.getString("backButtonName");
    String backButtonToolTip = messageBundle.getString("backButtonToolTip");
    String forwardButtonName = messageBundle.getString("forwardButtonName");
    String forwardButtonToolTip = messageBundle.getString("forwardButtonToolTip");
    String stopButtonName = messageBundle.getString("stopButtonName");
    String stopButtonToolTip = messageBundle.getString("stopButtonToolTip");
    String reloadButtonName = messageBundle.getString("reloadButtonName");
    String reloadButtonToolTip = messageBundle.getString("reloadButtonToolTip");
    String homeButtonName = messageBundle.getString("homeButtonName");
    String homeButtonToolTip = messageBundle.getString("homeButtonToolTip");
    /**
     * Sessions has one name and two tool tips, one for sessions and one for portal, each read from
     * messageBundle under its own key.
     */
    String sessionsButtonName = messageBundle.getString("sessionsButtonName");
    String sessionsButtonSessionsToolTip = messageBundle.getString("sessionsButtonSessionsToolTip");
    String sessionsButtonPortalToolTip = messageBundle.getString("sessionsButtonPortalToolTip");
    String roomButtonName = messageBundle.getString("roomButtonName");
    String roomButtonToolTip = messageBundle.getString("roomButtonToolTip");
    /**
     * Each menu name is paired with a mnemonic char taken as the first character of its mnemonic
     * entry. A longer value is cut to that character. An empty value makes charAt throw
     * StringIndexOutOfBoundsException, which also aborts initialization.
     */
    String fileMenuItemPrintName = menuBundle.getString("fileMenuItemPrintName");
    char fileMenuItemPrintMnemonic = mnemonicBundle.getString("fileMenuItemPrintMnemonic").charAt(0);
    String fileMenuItemPrintPreviewName = menuBundle.getString("fileMenuItemPrintPreviewName");
    char fileMenuItemPrintPreviewMnemonic = mnemonicBundle.getString("fileMenuItemPrintPreviewMnemonic").charAt(0);
    String fileMenuItemPageSetupName = menuBundle.getString("fileMenuItemPageSetupName");
    char fileMenuItemPageSetupMnemonic = mnemonicBundle.getString("fileMenuItemPageSetupMnemonic").charAt(0);
    String slidesMenuName = menuBundle.getString("slidesMenuName");
    char slidesMenuMnemonic = mnemonicBundle.getString("slidesMenuMnemonic").charAt(0);
    String slidesMenuItemBackName = menuBundle.getString("slidesMenuItemBackName");
    char slidesMenuItemBackMnemonic = mnemonicBundle.getString("slidesMenuItemBackMnemonic").charAt(0);
    String slidesMenuItemForwardName = menuBundle.getString("slidesMenuItemForwardName");
    char slidesMenuItemForwardMnemonic = mnemonicBundle.getString("slidesMenuItemForwardMnemonic").charAt(0);
    String slidesMenuItemReloadName = menuBundle.getString("slidesMenuItemReloadName");
    char slidesMenuItemReloadMnemonic = mnemonicBundle.getString("slidesMenuItemReloadMnemonic").charAt(0);
    String slidesMenuItemHomeName = menuBundle.getString("slidesMenuItemHomeName");
    char slidesMenuItemHomeMnemonic = mnemonicBundle.getString("slidesMenuItemHomeMnemonic").charAt(0);
    String slidesMenuItemStopName = menuBundle.getString("slidesMenuItemStopName");
    char slidesMenuItemStopMnemonic = mnemonicBundle.getString("slidesMenuItemStopMnemonic").charAt(0);
    String slidesMenuItemSessionsName = menuBundle.getString("slidesMenuItemSessionsName");
    char slidesMenuItemSessionsMnemonic = mnemonicBundle.getString("slidesMenuItemSessionsMnemonic").charAt(0);
    String slidesMenuItemAddBookmarkName = menuBundle.getString("slidesMenuItemAddBookmarkName");
    char slidesMenuItemAddBookmarkMnemonic = mnemonicBundle.getString("slidesMenuItemAddBookmarkMnemonic").charAt(0);
    String slidesMenuItemEditBookmarksName = menuBundle.getString("slidesMenuItemEditBookmarksName");
    char slidesMenuItemEditBookmarksMnemonic = mnemonicBundle.getString("slidesMenuItemEditBookmarksMnemonic").charAt(0);
    String slidesMenuItemRoomName = menuBundle.getString("slidesMenuItemRoomName");
    char slidesMenuItemRoomMnemonic = mnemonicBundle.getString("slidesMenuItemRoomMnemonic").charAt(0);
    /**
     * From here to the accelerators, texts read messageBundle, except cancelButtonName, which
     * reads buttonBundle.
     */
    String authorizationMessage = messageBundle.getString("authorizationMessage");
    String authorizationHeader = messageBundle.getString("authorizationHeader");
    String authorizationExtraInfo = messageBundle.getString("authorizationExtraInfo");
    String authorizationExtraProtectedInfo = messageBundle.getString("authorizationExtraProtectedInfo");
    String viewerTitle = messageBundle.getString("viewerTitle");
    String viewerSessionTitle = messageBundle.getString("viewerSessionTitle");
    String launchErrorMessage = messageBundle.getString("launchErrorMessage");
    String launchErrorHeader = messageBundle.getString("launchErrorHeader");
    String urlBorderTitleUntitled = messageBundle.getString("urlBorderTitleUntitled");
    String confirmCookieMessage = messageBundle.getString("confirmCookieMessage");
    String confirmCookieHeader = messageBundle.getString("confirmCookieHeader");
    String unsupportedProtocolMessage = messageBundle.getString("unsupportedProtocolMessage");
    String unsupportedProtocolHeader = messageBundle.getString("unsupportedProtocolHeader");
    /**
     * Once the interface is initialized, every field here stays fixed for the run, so a later
     * change of the default locale does not alter these values.
     */
    String statusReceiveLabel = messageBundle.getString("statusReceiveLabel");
    String printHeader = messageBundle.getString("printHeader");
    String openLocationHeader = messageBundle.getString("openLocationHeader");
    String selectFileMessage = messageBundle.getString("selectFileMessage");
    String leftSessionLabel = messageBundle.getString("leftSessionLabel");
    String encasedUntitledLabel = messageBundle.getString("encasedUntitledLabel");
    /**
     * Like backButtonName, this button label reads buttonBundle rather than messageBundle.
     */
    String cancelButtonName = buttonBundle.getString("cancelButtonName");
    String joinedSessionLabel = messageBundle.getString("joinedSessionLabel");
    /**
     * The key differs from the field name, as with gotoHomepageToolTip.
     */
    String topLevelTitle = messageBundle.getString("topLevelPrinetoTitle");
    String playerInfoHeader = messageBundle.getString("playerInfoHeader");
    String playerInfoMessage = messageBundle.getString("playerInfoMessage");
    String editBookmarksTitle = messageBundle.getString("editBookmarksTitle");
    /**
     * Accelerator values are kept as raw strings, and nothing here parses or checks them, so a
     * malformed value still loads without error at this point.
     */
    String fileMenuItemOpenAccelerator = acceleratorBundle.getString("fileMenuItemOpenAccelerator");
    String fileMenuItemPrintAccelerator = acceleratorBundle.getString("fileMenuItemPrintAccelerator");
    String slidesMenuItemBackAccelerator = acceleratorBundle.getString("slidesMenuItemBackAccelerator");
    String slidesMenuItemForwardAccelerator = acceleratorBundle.getString("slidesMenuItemForwardAccelerator");
    String slidesMenuItemReloadAccelerator = acceleratorBundle.getString("slidesMenuItemReloadAccelerator");
    String slidesMenuItemHomeAccelerator = acceleratorBundle.getString("slidesMenuItemHomeAccelerator");
    String slidesMenuItemStopAccelerator = acceleratorBundle.getString("slidesMenuItemStopAccelerator");
    String slidesMenuItemAddBookmarkAccelerator = acceleratorBundle.getString("slidesMenuItemAddBookmarkAccelerator");
    String slidesMenuItemRoomAccelerator = acceleratorBundle.getString("slidesMenuItemRoomAccelerator");
}
