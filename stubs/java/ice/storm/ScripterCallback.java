/*
 * Stand-in for ICEbrowser's ice.storm.ScripterCallback. The stand-in engine runs no scripts.
 */
package ice.storm;

public interface ScripterCallback {

    long getMaxScriptRunningTime();

    boolean interruptLongRunningScript(Viewport v, long runningTime);

    boolean allowScriptClose(Viewport v, boolean isUserAction);

    void reportScriptError(Viewport v, boolean isWarning, String message, String url,
                           int lineNumber, String lineText, int columnNumber);

    String scriptPrompt(Viewport v, String message, String initialValue);

    boolean scriptConfirm(Viewport v, String message);

    void scriptAlert(Viewport v, String message);

    void scriptPrint(Viewport v);
}
