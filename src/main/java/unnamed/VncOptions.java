/*
 * Declares the contract for reading and writing six connection settings (copy rect, local server,
 * encoding, depth, port and host), each with a getter, a has query and a setter in three overloads
 * that add writeThrough and overwriteJava flags, plus registration of listeners for changes; it
 * also extends StatusControl.
 */
package unnamed;

public interface VncOptions extends StatusControl {

    void setCopyRect(boolean copyRect);

    void setCopyRect(boolean copyRect, boolean writeThrough);

    void setCopyRect(boolean copyRect, boolean writeThrough,
        boolean overwriteJava);

    boolean getCopyRect();

    boolean hasCopyRect();

    void setLocalServer(boolean localServer);

    void setLocalServer(boolean localServer, boolean writeThrough);

    void setLocalServer(boolean localServer, boolean writeThrough,
        boolean overwriteJava);

    boolean getLocalServer();

    boolean hasLocalServer();

    void setEncoding(int encoding);

    void setEncoding(int encoding, boolean writeThrough);

    void setEncoding(int encoding, boolean writeThrough,
        boolean overwriteJava);

    int getEncoding();

    boolean hasEncoding();

    void setDepth(int depth);

    void setDepth(int depth, boolean writeThrough);

    void setDepth(int depth, boolean writeThrough, boolean overwriteJava);

    int getDepth();

    boolean hasDepth();

    void setPort(int port);

    void setPort(int port, boolean writeThrough);

    void setPort(int port, boolean writeThrough, boolean overwriteJava);

    int getPort();

    boolean hasPort();

    void setHost(String host);

    void setHost(String host, boolean writeThrough);

    void setHost(String host, boolean writeThrough, boolean overwriteJava);

    String getHost();

    boolean hasHost();

    /**
     * Registers a listener for PrefsChangeEvent objects, which carry a preference key and its old
     * and new values.
     */
    void addPrefsListener(PrefsChangeListener l);

    void removePrefsListener(PrefsChangeListener l);
}
