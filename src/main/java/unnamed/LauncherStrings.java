/*
 * Holds the localized texts for the session launcher's dialogs and progress windows as constants,
 * which the launcher reads through the implemented interface or by qualified name. Every value is
 * looked up once, when the interface is initialized, so any key that the bundle lacks makes
 * getString throw MissingResourceException and stops that initialization.
 */
package unnamed;

import java.util.ResourceBundle;

/**
 * Specifies the string resources used by the session launcher class.
 */
public interface LauncherStrings {
    /**
     * Both bundles come from the same Messages.getBundle() call and must stay declared above every
     * constant that reads from them, because interface fields are initialized in textual order.
     */
    public static final ResourceBundle buttonBundle = Messages.getBundle(); 
    public static final ResourceBundle messageBundle = Messages.getBundle();
    
    public static final String securityErrorHeader =
        messageBundle.getString("securityErrorHeader");
    public static final String securityErrorMessage =
        messageBundle.getString("securityErrorMessage");
    public static final String parsingErrorHeader =
        messageBundle.getString("parsingErrorHeader");
    public static final String parsingErrorMessage =
        messageBundle.getString("parsingErrorMessage");
    
    public static final String applicationTypeUnsupportedHeader =
        messageBundle.getString("applicationTypeUnsupportedHeader");
    public static final String applicationTypeUnsupportedMessage =
        messageBundle.getString("applicationTypeUnsupportedMessage");
        
    public static final String mediaTypeUnsupportedHeader =
        messageBundle.getString("mediaTypeUnsupportedHeader");
    public static final String mediaTypeUnsupportedMessage =
        messageBundle.getString("mediaTypeUnsupportedMessage");
        
    public static final String securityAlertHeader =
        messageBundle.getString("securityAlertHeader");
    /**
     * promptForKey fills this pattern with the session or media name by way of Messages.format.
     */
    public static final String mediaEncryptionMessage =
        messageBundle.getString("mediaEncryptionMessage");
    /**
     * The launcher's abort/proceed dialogs put the abort button at index 0 and proceed at index 1,
     * and callers treat a returned 1 as proceed.
     */
    public static final String abortButtonName =
        messageBundle.getString("abortButtonName");
    public static final String proceedButtonName =
        messageBundle.getString("proceedButtonName");
    public static final String missingKeyMessage =
        messageBundle.getString("missingKeyMessage");

    public static final String probeProblemMessage =
        messageBundle.getString("probeProblemMessage");
    public static final String probeStartingMessage =
        messageBundle.getString("probeStartingMessage");
    public static final String probeFailedMessage =
        messageBundle.getString("probeFailedMessage");
    
    public static final String joinProblemMessage =
        messageBundle.getString("joinProblemMessage");
    public static final String joinProblemHeader =
        messageBundle.getString("joinProblemHeader");
    /**
     * During activateSession the starting message is shown first; joinMediaMessage is shown at the
     * first successful media start, and each started media name is then appended.
     */
    public static final String joinStartingMessage =
        messageBundle.getString("joinStartingMessage");
    public static final String joinFailedMessage =
        messageBundle.getString("joinFailedMessage");
    public static final String joinMediaMessage =
        messageBundle.getString("joinMediaMessage");

    public static final String disabledEncryptionMessage =
        messageBundle.getString("disabledEncryptionMessage");

    /**
     * showOptionDialog returns the index of the chosen entry, so 0 means yes and 1 means no.
     */
    public static final String[] yesNoButtons = new String[] { 
        buttonBundle.getString("yesButtonName"),
        buttonBundle.getString("noButtonName") 
    };
    
    public static final String[] okButtons = new String[] { 
        buttonBundle.getString("okButtonName")
    };
    
    /**
     * This is the same order with cancel added as index 2.
     */
    public static final String[] yesNoCancelButtons = new String[] { 
        buttonBundle.getString("yesButtonName"),
        buttonBundle.getString("noButtonName"),
        buttonBundle.getString("cancelButtonName") 
    };
    
    public static final String failedConnectingMediaPattern =
        buttonBundle.getString("failedConnectingToMediaMessagePattern");
    public static final String failedStartingMediaPattern =
        buttonBundle.getString("failedStartingMediaMessagePattern");
}
