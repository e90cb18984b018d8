/*
 * Session operations: set a handler, send commands and chat, toggle slides, set the title, stop,
 * and get the trust manager.
 */
package unnamed;

public interface SessionControl {
    void setHandler(SessionHost host);

    void sendCommand(String command, String argument);

    void sendChatMessage(String msg);

    void setSlidesEnabled(boolean b);

    void setTitle(String title);

    void stop();

    KeyStoreTrustManager getTrustManager();
}
