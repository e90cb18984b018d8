package unnamed;

import java.awt.Component;
import java.io.InputStream;

/** Host interface for a running session */
public interface SessionHost
{
    /** Returns the version of the tool */
    String getVersion();

    /**
     * Opens url in the panel named panelName. The three flags have no defaults and are passed by
     * the caller on every call.
     */
    void openSession( String url, String panelName, boolean isConnectNow, boolean rejoinUrl, boolean isRefresh );

    /** Set the status line */
    void setStatus(String status);
    
    /**
     * Returns the html coupling of the running session as a table of pairs.
     */
    String[][] getLinkTable();
    
    /** Returns the view component */
    Component getView();

    /**
     * The running session requests the handler to open <code>url</code> 
     * using <code>is</code> as the contents.
     */
    void loadFromStream(String url, InputStream is );
   
    /**
     * The running session requests the handler to join a session,
     * described by <code>url</code> and <code>is</code> if such 
     * contents are available.
     */
    boolean joinFromStream(  String url, InputStream is );

    /**
     * Sends a command or request to the handler. The
     * type of command or request is given in <code>cmd</code>
     * and parameters are given in <code>data</code>.
     */
    Object combine( Object cmd, Object data );

    /**
     * @return true if the URL is acceptable to retrieve.
     */
    boolean isValidUrl( String url );

    /**
     * manual is supplied by the caller each time, so applying the settings has no implied default
     * mode.
     */
    void applySettings( ActivityListener a, boolean manual );
}
