/*
 * Resolves user-visible tool names, dialog texts, button labels, mnemonics and keyboard
 * accelerators once, when the interface is first initialized, from bundles returned by
 * Messages.getBundle(). Fields initialize in declaration order, so the five bundle fields come
 * first and every later field reads from one of them. A missing key makes ResourceBundle.getString
 * throw MissingResourceException during initialization. That surfaces as
 * ExceptionInInitializerError and leaves every constant here unavailable, not only the one whose
 * key is missing.
 */
package unnamed;

import java.util.ResourceBundle;

public interface UiStrings2
{
    /**
     * Each bundle field calls Messages.getBundle() on its own; whether the five refer to one
     * bundle or several depends on that method, so the split into tool, message, accelerator, menu
     * and mnemonic lookups is by field only.
     */
    public static final ResourceBundle toolBundle = Messages.getBundle();
    public static final ResourceBundle messageBundle = Messages.getBundle();
    public static final ResourceBundle acceleratorBundle = Messages.getBundle();
    public static final ResourceBundle menuBundle = Messages.getBundle();
    public static final ResourceBundle mnemonicBundle = Messages.getBundle();
    /**
     * Each key string matches its field name by convention alone: renaming a field leaves its
     * lookup key unchanged, while renaming a key without updating the bundle breaks
     * initialization.
     */
    public static final String generalPrefTitle = UiStrings2.toolBundle.getString("generalPrefTitle");
    public static final String viewerPrefTitle = UiStrings2.toolBundle.getString("viewerPrefTitle");
    public static final String audioPrefTitle = UiStrings2.toolBundle.getString("audioPrefTitle");
    public static final String participantsPrefTitle = UiStrings2.toolBundle.getString("participantsPrefTitle");
    public static final String vncPrefTitle = UiStrings2.toolBundle.getString("vncPrefTitle");
    public static final String privatePrefTitle = UiStrings2.toolBundle.getString("privatePrefTitle");
    public static final String chatPrefTitle = UiStrings2.toolBundle.getString("chatPrefTitle");
    public static final String videoPrefTitle = UiStrings2.toolBundle.getString("videoPrefTitle");
    /**
     * A tool's name, mnemonic and accelerator share a key prefix but are three separate lookups,
     * so a translation can change one without the others.
     */
    public static final String viewerToolName = UiStrings2.toolBundle.getString("viewerToolName");
    public static final String whiteboardToolName = UiStrings2.toolBundle.getString("whiteboardToolName");
    public static final String chatToolName = UiStrings2.toolBundle.getString("chatToolName");
    public static final String videoToolName = UiStrings2.toolBundle.getString("videoToolName");
    public static final String participantsToolName = UiStrings2.toolBundle.getString("participantsToolName");
    /**
     * charAt(0) keeps only the first character of the value, and an empty value throws
     * StringIndexOutOfBoundsException, again during initialization.
     */
    public static final char viewerToolMnemonic = UiStrings2.mnemonicBundle.getString("viewerToolMnemonic").charAt(0);
    public static final char whiteboardToolMnemonic = UiStrings2.mnemonicBundle.getString("whiteboardToolMnemonic").charAt(0);
    public static final char chatToolMnemonic = UiStrings2.mnemonicBundle.getString("chatToolMnemonic").charAt(0);
    public static final char videoToolMnemonic = UiStrings2.mnemonicBundle.getString("videoToolMnemonic").charAt(0);
    public static final char participantsToolMnemonic = UiStrings2.mnemonicBundle.getString("participantsToolMnemonic").charAt(0);
    /**
     * Message texts are stored exactly as read; nothing here formats them or substitutes values
     * into them.
     */
    public static final String joinUnicastHeader = UiStrings2.messageBundle.getString("joinUnicastHeader");
    public static final String hostNotFoundPattern = UiStrings2.messageBundle.getString("hostNotFoundPattern");
    public static final String errorJoiningSession = UiStrings2.messageBundle.getString("errorJoiningSession");
    public static final String noTempDirHeader = UiStrings2.messageBundle.getString("noTempDirHeader");
    public static final String noTempDirMessage = UiStrings2.messageBundle.getString("noTempDirMessage");
    /**
     * Most dialogs take a Header key and a Message key as two separate constants, paired only by
     * their names.
     */
    public static final String noRecordingDirHeader = UiStrings2.messageBundle.getString("noRecordingDirHeader");
    public static final String noRecordingDirMessage = UiStrings2.messageBundle.getString("noRecordingDirMessage");
    public static final String restartRecordingHeader = UiStrings2.messageBundle.getString("restartRecordingHeader");
    public static final String restartRecordingMessage = UiStrings2.messageBundle.getString("restartRecordingMessage");
    public static final String automaticPlaybackHeader = UiStrings2.messageBundle.getString("automaticPlaybackHeader");
    public static final String automaticPlaybackMessage = UiStrings2.messageBundle.getString("automaticPlaybackMessage");
    public static final String playbackErrorHeader = UiStrings2.messageBundle.getString("playbackErrorHeader");
    public static final String playbackErrorMessage = UiStrings2.messageBundle.getString("playbackErrorMessage");
    public static final String securityAlertHeader = UiStrings2.messageBundle.getString("securityAlertHeader");
    public static final String encryptionStorageReminderMessage = UiStrings2.messageBundle.getString("encryptionStorageReminderMessage");
    public static final String secureStorageHeader = UiStrings2.messageBundle.getString("secureStorageHeader");
    public static final String secureStorageSaveMessage = UiStrings2.messageBundle.getString("secureStorageSaveMessage");
    public static final String enterEncryptionKeyRecordingMessage = UiStrings2.messageBundle.getString("enterEncryptionKeyRecordingMessage");
    public static final String secureStorageLoadMessage = UiStrings2.messageBundle.getString("secureStorageLoadMessage");
    public static final String fileNotFoundMessage = UiStrings2.messageBundle.getString("fileNotFoundMessage");
    public static final String fileNotFoundHeader = UiStrings2.messageBundle.getString("fileNotFoundHeader");
    /**
     * Each file menu item's name comes from menuBundle and its mnemonic from mnemonicBundle, under
     * separate keys.
     */
    public static final String fileMenuItemOpenName = UiStrings2.menuBundle.getString("fileMenuItemOpenName");
    public static final char fileMenuItemOpenMnemonic = UiStrings2.mnemonicBundle.getString("fileMenuItemOpenMnemonic").charAt(0);
    public static final String fileMenuItemPlaybackName = UiStrings2.menuBundle.getString("fileMenuItemPlaybackName");
    public static final char fileMenuItemPlaybackMnemonic = UiStrings2.mnemonicBundle.getString("fileMenuItemPlaybackMnemonic").charAt(0);
    public static final String fileMenuItemInstantName = UiStrings2.menuBundle.getString("fileMenuItemInstantName");
    public static final char fileMenuItemInstantMnemonic = UiStrings2.mnemonicBundle.getString("fileMenuItemInstantMnemonic").charAt(0);
    /**
     * Declared among the file menu entries, but read from toolBundle like the other tool names.
     */
    public static final String basicToolName = UiStrings2.toolBundle.getString("basicToolName");
    public static final char basicToolMnemonic = UiStrings2.mnemonicBundle.getString("basicToolMnemonic").charAt(0);
    public static final String evaluationWillExpireMessage = UiStrings2.messageBundle.getString("evaluationWillExpireMessage");
    public static final String evaluationWillExpireHeader = UiStrings2.messageBundle.getString("evaluationWillExpireHeader");
    public static final String evaluationExpiredMessage = UiStrings2.messageBundle.getString("evaluationExpiredMessage");
    public static final String evaluationExpiredHeader = UiStrings2.messageBundle.getString("evaluationExpiredHeader");
    public static final String joinSessionTitle = UiStrings2.messageBundle.getString("joinSessionTitle");
    public static final String rejoinUpdatedSessionMessage = UiStrings2.messageBundle.getString("rejoinUpdatedSessionMessage");
    public static final String rejoinSessionMessage = UiStrings2.messageBundle.getString("rejoinSessionMessage");
    public static final String joinLeaveSessionMessage = UiStrings2.messageBundle.getString("joinLeaveSessionMessage");
    /**
     * A separate key from joinLeaveSessionMessage; choosing between the two is left to the code
     * that uses them.
     */
    public static final String joinLeaveSessionMessageMac = UiStrings2.messageBundle.getString("joinLeaveSessionMessageMac");
    public static final String joinLeaveSessionHeader = UiStrings2.messageBundle.getString("joinLeaveSessionHeader");
    public static final String startupErrorHeader = UiStrings2.messageBundle.getString("startupErrorHeader");
    public static final String startupErrorMessage = UiStrings2.messageBundle.getString("startupErrorMessage");
    public static final String noInfoAboutExecHeader = UiStrings2.messageBundle.getString("noInfoAboutExecHeader");
    public static final String noInfoAboutExecMessage = UiStrings2.messageBundle.getString("noInfoAboutExecMessage");
    public static final String audioDeviceErrorHeader = UiStrings2.messageBundle.getString("audioDeviceErrorHeader");
    public static final String audioDeviceErrorMessage = UiStrings2.messageBundle.getString("audioDeviceErrorMessage");
    public static final String sessionTerminatedMessage = UiStrings2.messageBundle.getString("sessionTerminatedMessage");
    public static final String sessionSipTerminatedMessage = UiStrings2.messageBundle.getString("sessionSipTerminatedMessage");
    public static final String sessionSipTerminatedHeader = UiStrings2.messageBundle.getString("sessionSipTerminatedHeader");
    /**
     * This label, and the cancel entries in okCancelButtons and yesNoCancelButtons, all read the
     * same cancelButtonName key and so show the same text.
     */
    public static final String cancelButtonName = UiStrings2.toolBundle.getString("cancelButtonName");
    public static final String leaveButtonName = UiStrings2.toolBundle.getString("leaveButtonName");
    public static final String newButtonName = UiStrings2.toolBundle.getString("newButtonName");
    public static final String fatalErrorHeader = UiStrings2.messageBundle.getString("fatalErrorHeader");
    public static final String workingDirNotFoundMessage = UiStrings2.messageBundle.getString("workingDirNotFoundMessage");
    public static final String userDirCreatedHeader = UiStrings2.messageBundle.getString("userDirCreatedHeader");
    public static final String userDirCreatedMessage = UiStrings2.messageBundle.getString("userDirCreatedMessage");
    public static final String tempUserDirCreatedHeader = UiStrings2.messageBundle.getString("tempUserDirCreatedHeader");
    public static final String tempUserDirCreatedMessage = UiStrings2.messageBundle.getString("tempUserDirCreatedMessage");
    /**
     * Label arrays are built from toolBundle at initialization. final fixes only the array
     * reference, so an element written later by any code changes that label for every user of the
     * array.
     */
    public static final String[] yesNoButtons = { UiStrings2.toolBundle.getString("yesButtonName"), UiStrings2.toolBundle.getString("noButtonName") };
    /**
     * Single-entry array whose label reads the same okButtonName key as the first entry of
     * okCancelButtons.
     */
    public static final String[] okButton = { UiStrings2.toolBundle.getString("okButtonName") };
    public static final String[] okCancelButtons = { UiStrings2.toolBundle.getString("okButtonName"), UiStrings2.toolBundle.getString("cancelButtonName") };
    /**
     * Entries run yes, no, cancel, so index 0, 1 and 2 map to those labels in that order.
     */
    public static final String[] yesNoCancelButtons = { UiStrings2.toolBundle.getString("yesButtonName"), UiStrings2.toolBundle.getString("noButtonName"), UiStrings2.toolBundle.getString("cancelButtonName") };
    /**
     * Accelerators stay raw strings from acceleratorBundle; unlike mnemonics, no character is
     * extracted, so an empty value does not fail here.
     */
    public static final String videoToolAccelerator = UiStrings2.acceleratorBundle.getString("videoToolAccelerator");
    public static final String chatToolAccelerator = UiStrings2.acceleratorBundle.getString("chatToolAccelerator");
    public static final String whiteboardToolAccelerator = UiStrings2.acceleratorBundle.getString("whiteboardToolAccelerator");
    public static final String viewerToolAccelerator = UiStrings2.acceleratorBundle.getString("viewerToolAccelerator");
    public static final String participantsToolAccelerator = UiStrings2.acceleratorBundle.getString("participantsToolAccelerator");
    public static final String fileMenuItemJoinAccelerator = UiStrings2.acceleratorBundle.getString("fileMenuItemJoinAccelerator");
    public static final String fileMenuItemCallAccelerator = UiStrings2.acceleratorBundle.getString("fileMenuItemCallAccelerator");
    public static final String fileMenuItemLeaveAccelerator = UiStrings2.acceleratorBundle.getString("fileMenuItemLeaveAccelerator");
    public static final String fileMenuItemCloseAccelerator = UiStrings2.acceleratorBundle.getString("fileMenuItemCloseAccelerator");
    public static final String fileMenuItemExitAccelerator = UiStrings2.acceleratorBundle.getString("fileMenuItemExitAccelerator");
    public static final String editMenuItemCutAccelerator = UiStrings2.acceleratorBundle.getString("editMenuItemCutAccelerator");
    public static final String editMenuItemCopyAccelerator = UiStrings2.acceleratorBundle.getString("editMenuItemCopyAccelerator");
    public static final String editMenuItemPasteAccelerator = UiStrings2.acceleratorBundle.getString("editMenuItemPasteAccelerator");
    public static final String toolsMenuItemFullScreenAccelerator = UiStrings2.acceleratorBundle.getString("toolsMenuItemFullScreenAccelerator");
    /**
     * Two separate keys supply two full-screen toggle strings, apart from
     * toolsMenuItemFullScreenAccelerator.
     */
    public static final String fullScreenToggleAccelerator = UiStrings2.acceleratorBundle.getString("fullScreenToggleAccelerator");
    public static final String fullScreenToggleAccelerator2 = UiStrings2.acceleratorBundle.getString("fullScreenToggleAccelerator2");
    /**
     * Last field initialized, resolved only after every lookup above has succeeded.
     */
    public static final String basicToolAccelerator = UiStrings2.acceleratorBundle.getString("basicToolAccelerator");
}
