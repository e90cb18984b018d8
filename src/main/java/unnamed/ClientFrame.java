/*
 * Acts as the abstract main window that a running session calls back into through SessionHost, and
 * that opens help, support and update pages, builds diagnostic text and joins sessions. The
 * constructor wires the preference tabs, builds the web panel and registers this frame as its
 * session handler, then creates the portal pages and, when the panel reports a port, sets up
 * proxies from system properties. Every navigation goes through the abstract openUrlInFrame with
 * the "_top" target, so subclasses decide how pages load. getInfo routes diagnostic requests to
 * private builders. Status text is copied to every label made by createStatusLabel.
 */
package unnamed;

import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.PrinetoThread;
import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 * Client's parent frame.
 * Implements the request-handler for commands from a running session.
 *
 */
public abstract class ClientFrame extends PrinetoMainFrame implements 
            SessionHost, HelpLinks, AudioAgentControl, UiStrings 
{
    /**
     * Action-command identifiers; each value is distinct, so comparing a received command string
     * with these constants selects exactly one action.
     */
    public static final String BACK_ACTION              = "backaction";
    public static final String FORWARD_ACTION           = "fwdaction";
    public static final String RELOAD_ACTION            = "reloadaction";
    public static final String HOME_ACTION              = "homeaction";
    public static final String STOP_ACTION              = "stopaction";
    public static final String ENABLE_TRANSMIT_ACTION   = "enabletransmitaction";
    public static final String RECEIVE_SLIDES_ACTION    = "receiveslidesaction";
    public static final String PORTAL_LIST_ACTION       = "portallistaction";
    public static final String EDIT_BOOKMARKS_ACTION    = "editbookmarksaction";
    public static final String CURRENT_SESSION_ACTION   = "currentsessionaction";
    public static final String OPEN_ACTION              = "openaction";
    
    public static final String SIP_STATUS_ACTION        = "sipstatusaction";
    public static final String SIP_CALL_ACTION          = "sipcallaction";
    public static final String SIP_CALL_PROXY_ACTION    = "sipcallproxyaction";
    public static final String REJOIN_TEST              = "rejoin-test";


    /** Viewer name */
    public static final String VIEWER_NAME = "prineto.viewer";
    
    /** Top target for page-loading */
    public static final String TOP_TARGET = "_top";
    
    /** Temporary file name */
    public static final String TEMP_FILE_NAME = "temporary_file";
    
    
    /**
     * Loaded once when the class is initialised; it stays null if loading fails, because the
     * exception is only printed.
     */
    public static Image toolImage;
    public static final String TOOL_IMAGE_PATH = "prineto/img/web_tool.jbm";

    static {
        try {
            toolImage = ImageLoader.getResourceImage( TOOL_IMAGE_PATH );
        } catch ( Exception e ) { 
            System.out.println( "Error loading image: " + e.toString() ); 
        }
    }

    /**
     * Creates the browser frame.
     */
    public static ClientFrame create(boolean isApplet) {
        // Builds a new BrowserWindow on each call and passes the applet flag to its constructor.
        return new BrowserWindow( isApplet );
    }

    /**
     * Returns the frame provided by the browser window.
     */
    public static ClientFrame getInstance() {
        // Delegates to BrowserWindow's own accessor rather than keeping an instance here.
        return BrowserWindow.getInstance();
    }

    /**
     * Created in the constructor after the web panel; it stays null if PortalPages construction
     * throws, and connectSession uses it on a successful join.
     */
    public PortalPages portalPages;
    public WebPanel webPanel;
    /**
     * Taken from the web panel, so it stays null when the panel could not be built.
     */
    public SessionControl sessionControl;
    public String currentUrl;
    /**
     * Assigned in the constructor and opened by openHelp.
     */
    private String helpUrl;
    /**
     * Set through setSession and read by getSessionInfo; null means the client is not in a
     * session.
     */
    private SessionDescription session;
    private Vector statusLabels = new Vector(); // labels updated by setStatus
    public PreferencesPanel prefPanel = new PreferencesPanel();
    public PlayerControl proxyConfig; // receives the proxy settings
    /**
     * Supplies and stores the support and update URLs used by the open and set methods below.
     */
    public AudioPreferences appController;

    public ClientFrame() {
        super();
        // Add the general tab
        addPrefPanel( UiStrings2.generalPrefTitle, prefPanel );
        // The viewer tab receives this frame as its constructor argument.
        addPrefPanel( UiStrings2.viewerPrefTitle, new BrowserSettingsPanel( this ) );
        
        // Both collaborators come from the PreferencesDialog singleton and must be set here,
        // because configureProxy further down calls proxyConfig.
        this.appController  = PreferencesDialog.getInstance().getViewerOptions();
        this.proxyConfig    = PreferencesDialog.getInstance().getViewerPanel();

        // Create the web panel and register as its session handler
        try {
            webPanel = new WebPanel( true );
            webPanel.setOpaque( false );
            sessionControl = webPanel.getSession();
            // Registering as handler makes the session's SessionHost calls arrive at this frame.
            sessionControl.setHandler( this );
        } 
        catch( Exception e ) {
            // On failure webPanel may remain null, and the port check below guards against that.
            ErrorMessage.showErrorMessage( 
                    getTopFrame(), 
                    UiStrings.initErrorHeader,
                    UiStrings.initNetworkErrorMessage,
                    "" );
            e.printStackTrace();
        }
        
        // After the session-control has been created, create the portal pages.
        try {
            // Runs in its own try block, so a failure here does not undo the web panel that was
            // already built.
            portalPages = new PortalPages( -1, false, null, true );
        } catch ( Exception e ) {
            ErrorMessage.showErrorMessage( 
                    getTopFrame(), 
                    UiStrings.initErrorHeader, 
                    UiStrings.initSessionsErrorMessage,
                    "" );
            e.printStackTrace();
        }
        
        // getPort() returns -1 to signal a failure, and then an error is shown instead of
        // configuring the proxy. Any other value is passed as a port string.
        if ( webPanel != null && webPanel.getPort() != -1 ) {
            // Passes the loopback host and the port as text; for example, port 8080 becomes
            // "8080".
            configureProxy( "127.0.0.1", String.valueOf( webPanel.getPort() ) );
        } else {    
            // Reached both when the web panel is missing and when getPort() reports -1.
            ErrorMessage.showErrorMessage( 
                    getTopFrame(), 
                    UiStrings.initErrorHeader,
                    UiStrings.initErrorMessage,
                    "" );
        }
        
        helpUrl = "http://docs.vendor.example/userman/client_61/";
        if ( helpUrl.startsWith( "@" ) ) {
            helpUrl = "http://docs.vendor.example/userman/client_50/";
        }
        // Registers this frame statically as the base frame's help viewer, after all the fields
        // above are set.
        PrinetoMainFrame.setHelpViewer( this );
    }

    /** Opens up the support web page */
    public void openSupport() {
        // A null support URL means none is configured, and then nothing is opened.
        String url = appController.getSupportUrl();
        if ( url != null ) confirmAndOpen( url );
    }

    /** Opens up the update web page */
    public void openUpdates() {
        // As with support, a null update URL opens nothing.
        String url = appController.getUpdateUrl();
        if ( url != null ) confirmAndOpen( url );
    }

    /** Opens up the help web page */
    public void openHelp() {
        confirmAndOpen( helpUrl );
    }
    
    /**
     * Focuses the page and shows the toolbar before any dialog appears. When slides are being
     * sent, it asks whether this page should be distributed. The dialog returns the index of the
     * chosen button. Only index 1, the second entry of yesNoButtons and also the default, turns
     * slide sending off. Closing the dialog returns -1, so slides stay on. The URL is then loaded
     * in the top frame in every case.
     */
    private void confirmAndOpen( String url ) {
        focusContent();
        // Pop up the toolbar in case it is hidden
        popup();
        
        // Ask whether the page should be distributed as slides
        if ( webPanel != null && webPanel.isSendingSlides() ) {
            if ( JOptionPane.showOptionDialog( 
                    getTopFrame(),
                    UiStrings.distributeHelpPagesMessage,
                    UiStrings.distributeHelpPagesHeader,
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    UiStrings2.yesNoButtons,
                    UiStrings2.yesNoButtons[1] ) == 1 ) {
                webPanel.setSendSlides( false );
            }
        }
        // Open in the top frame
        openUrlInFrame(url, TOP_TARGET);
    }

    /** 
     * Sets the support page URL and shows the support menu items
     */
    public void openSupportUrl( String url ) {
        // Stores the URL through the preferences controller first, so openSupport finds it once
        // the menu items are visible.
        appController.setSupportUrl( url, true, false );
        PrinetoMainFrame.showSupportItems();
    }

    /** 
     * Sets the update page URL and shows the update menu items
     */
    public void openUpdateUrl( String url ) {
        // Stores the URL first, then reveals the update menu items, so openUpdates can reach it.
        appController.setUpdateUrl( url, true, false );
        PrinetoMainFrame.showUpdateItems();
    }

    public abstract String getUpdateUrl();

    /** Opens the specified URL in the given target frame */
    public abstract void openUrlInFrame(String url, String target);

    /** Gives the keyboard focus to the page */
    public abstract void focusContent();

    /** Whether Edit->Cut, Edit->Copy and Edit->Paste apply to the viewer */
    public abstract boolean isOptionEnabled();

    public abstract boolean isOptionSet();

    public abstract boolean hasSupport();

    /**
     * Returns the menu items.
     */
    public abstract JMenuItem[] getMenuItems();
    
    /**
     * Passing null clears the session, and getSessionInfo then reports that there is none.
     */
    public void setSession( SessionDescription sd ) {
        session = sd;
    }
    
    public SessionDescription getSession() {
        return session;
    }

    /**
     * Returns a string describing the threads active
     * in the system in order to aid in debugging.
     */
    private String getThreadDump() {
        // Threads of the native thread class are collected here and all other threads in sb3. The
        // two are joined at the end, so native threads are listed first, with a blank line between
        // the groups.
        StringBuffer sb = new StringBuffer();

        StringBuffer sb3 = new StringBuffer();
        
        // Construct status string describing which threads are running.
        Thread t         = Thread.currentThread();
        // The array is twice the active count because that count is only an estimate. enumerate
        // drops threads that do not fit, and unused slots stay null, which the loop skips.
        Thread[] threads = new Thread[Thread.activeCount() * 2];
        Thread.enumerate(threads);
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                // Threads get the native-thread format only while ThreadUtil.nativeThreads is set;
                // otherwise every thread lands in the second group.
                if( ThreadUtil.nativeThreads && threads[i] instanceof PrinetoThread ) {
                    PrinetoThread thread = ( PrinetoThread )threads[i];
                    sb.append( "Vendor Thread (" );
                    // The native id is printed in hex on Windows and in decimal elsewhere; for
                    // example, 4660 appears as 1234 on Windows.
                    if( OS.isWindows() ) {
                        sb.append( Integer.toHexString( thread.getNativeId() ) );
                    } else {
                        sb.append( thread.getNativeId() );
                    }
                    sb.append( ") - '" ).append( thread.getName() ).append( "' prio=" ).append( thread.getPriority() ).append( "\n" );
                } else {
                    sb3.append( "JavaSoft  Thread (--------) - '" ).append( threads[i].getName() ) .append( "' prio=" ).append( threads[i].getPriority() ).append( "\n" );
                }
            }
        }
        sb.append( "\n" ).append( sb3.toString() );
        
        return sb.toString();
    }
    
    /** 
     * Returns an info-string depending on the explicit type.
     */
    public String getInfo( String type ) {
        // type must not be null. After the "info:" prefix, keywords are matched anywhere in the
        // string in the order thread, sdp, env, net, prefs, and the first match wins. For example,
        // "info:sdp-thread" returns the thread dump. Anything unmatched goes to getToolInfo. A
        // "log:" prefix returns the log whatever follows it, and any other string yields "".
        if( type.startsWith("info:")) {
            String result = "";
            if( type.indexOf("thread") != -1 ) {
                result = getThreadDump();
            } else if ( type.indexOf("sdp") != -1 ) {
                result = getSessionInfo();
            } else if( type.indexOf("env") != -1 ) {
                result = getSystemInfo();
            } else if ( type.indexOf("net") != -1 ) {
                result = getNetworkInfo();
            } 
            else if ( type.indexOf("prefs") != -1 ) {
                result = getPreferencesInfo();
            }
            else {
                result = getToolInfo(type);
            }
            return result;
        } else if( type.startsWith("log:") ) {
            return getLogContents();
        }
        return "";
    }
    
    /**
     * The error log path takes precedence over the output log path. When neither is set, a fixed
     * message is returned and no file is read.
     */
    public String getLogContents() {
        String filename = null;
        if( ClientUtils.getErrLogfilePath() != null ) {
            filename = ClientUtils.getErrLogfilePath();
        } else if( ClientUtils.getOutLogfilePath() != null ) {
            filename = ClientUtils.getOutLogfilePath();
        } else {
            return "Logging to console";
        }
        StringBuffer sb = new StringBuffer();
        sb.append( "Log file: " ).append( filename )
          .append( '\n' );
        try {
            RandomAccessFile f = new RandomAccessFile( filename, "r" );
            // Reads the whole file into an array sized from its length, then decodes it with the
            // platform default charset.
            byte[] b = new byte[ ( int )f.length() ];
            f.readFully( b );
            f.close();
            sb.append( new String( b ) );
        } catch( IOException e ) {
            e.printStackTrace();
            // Read failures are appended to the text instead of thrown, so callers always receive
            // a string.
            sb.append( "Error reading file! <" ).append( e.toString() ).append( '>' );
        }
        return sb.toString();
    }
    
    /**
     * Describes the current session, masking the keys unless the check is enabled
     */
    private String getSessionInfo() {
        StringBuffer sb = new StringBuffer();
        SessionDescription sd = getSession();
        if (sd != null) {
            sb.append("Current session:\n")
              .append("================\n");
            // While TimeBomb.checkEnabled is false, the object returned by clone() is masked. Keys
            // are replaced by fixed asterisks, and attributes starting with "restrict." are
            // removed at session level and for each media description. When the flag is true, the
            // description is printed as is.
            if (!TimeBomb.checkEnabled) {
                sd = ( SessionDescription )sd.clone();
                if( sd.encryptionKey != null ) sd.encryptionKey  = "************";
                sd.removeAttribute("restrict.");
                if( sd.mediaDescriptions != null ) {
                    for( int i = 0; i < sd.mediaDescriptions.length; i++ ) {
                        if( sd.mediaDescriptions[i].encryptionKey != null   ) sd.mediaDescriptions[i].encryptionKey  = "************";
                        sd.removeMediaAttribute("restrict.", i);
                    }
                }
            }
            sb.append(sd.toString());
        } else {
            sb.append("You are currently not in a session!");
        }

        return sb.toString();
    }
    
    private String getSystemInfo() {
        // Each property becomes a "key=value" line. The lines are sorted in natural String order,
        // which is case-sensitive, so uppercase keys come before lowercase ones.
        Properties props = System.getProperties();
        Enumeration en = props.propertyNames();
        Vector v = new Vector();
        while( en.hasMoreElements() ) {
            String key = ( String )en.nextElement();
            StringBuffer sbx = new StringBuffer();
            sbx.append( key ).append( '=' ).append( props.getProperty( key ) );
            v.addElement( sbx.toString() );
        }
        String[] s = ( String[] )v.toArray( new String[ v.size() ] );
        Arrays.sort( s );
        StringBuffer sb = new StringBuffer( "System properties\n\n" );
        for( int i = 0; i < s.length; i++ ) {
            sb.append( s[ i ] ).append( '\n' );
        }
        // System.getenv() returning a map exists only from Java 5, so environment variables are
        // listed only when that version check passes.
        if( JavaVersion.isJava15() ) {
            Map map = System.getenv();
            Iterator it = map.keySet().iterator();
            // Reuses the same vector after clearing it, so property lines do not mix into the
            // environment list.
            v.clear();
            while( it.hasNext() ) {
                String key = ( String )it.next();
                StringBuffer sbx = new StringBuffer();
                sbx.append( key ).append( '=' ).append( map.get( key ) );
                v.addElement( sbx.toString() );
            }
            String[] ss = ( String[] )v.toArray( new String[ v.size() ] );
            Arrays.sort( ss );
            sb.append( "\nEnvironment variables\n\n" );
            for( int i = 0; i < ss.length; i++ ) {
                sb.append( ss[ i ] ).append( '\n' );
            }
        }

        return sb.toString();
    }
    
    private String getNetworkInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("Network interfaces:\n");
            // Lists each interface's name and display name, then each address as address/host
            // name. getHostName may perform a reverse lookup. Newlines are added only between
            // entries.
            Enumeration ee = NetworkInterface.getNetworkInterfaces();
            while (ee.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface)ee.nextElement();
                sb.append("\nname: ")
                  .append(ni.getName())
                  .append('\n')
                  .append("display name: ")
                  .append(ni.getDisplayName())
                  .append('\n');

                Enumeration eee = ni.getInetAddresses();
                while (eee.hasMoreElements()) {
                    InetAddress ia = (InetAddress)eee.nextElement();
                    sb.append("inet address: ")
                      .append(ia.getHostAddress())
                      .append('/')
                      .append(ia.getHostName());
                    if (eee.hasMoreElements()) sb.append('\n');
                }
                if (ee.hasMoreElements()) sb.append('\n');
            }

            sb.append("\n\nMedia connections:\n");
            sb.append(NetControl.describeSessions()).append('\n');

        } catch (Exception ex) {
            // Any exception, for example a SocketException from enumeration, is appended with its
            // stack trace, so the text gathered before it is kept.
            sb.append("\n\n----\n").append(ex).append('\n');
            StackTraceElement st[] = ex.getStackTrace();
            for (int i = 0; st != null && i < st.length; i++)
                sb .append(' ').append(' ').append(st[i]).append('\n');
        }

        return sb.toString();
    }
    
    private String getPreferencesInfo() {
        return PreferenceStore.getInstance().toString();
    }
    
    /**
     * Walks NetControl's sessions and skips those without a name. For each of the six known media
     * names, only the first session is shown. Sessions with any other name are each shown. For
     * every source of a shown session, it prints identity, address, rate, timing and loss figures.
     */
    private String getToolInfo( String type ) {
        StringBuffer sb = new StringBuffer();

        boolean isAudioType = false, isVideoType = false, isMstarControlType = false,
                isWbType = false, isWbRType = false, isWebType = false;
        
        String name      = null;
        Vector sessions = NetControl.getSessions();
        for( int i = 0; i < sessions.size(); i++ ) {
            DatagramSession dgm = ( DatagramSession )sessions.elementAt( i );
            // Only sessions that have a name are displayed
            String sn = dgm.getSessionName();
            if( sn != null ) {
                // Check if we've already got one of each type
                if( sn.equals( RtpConstants.MEDIA_AUDIO ) ) {
                    if( isAudioType ) continue;
                    isAudioType = true;
                } else if( sn.equals( RtpConstants.MEDIA_VIDEO ) ) {
                    if( isVideoType ) continue;
                    isVideoType = true;
                } else if( sn.equals( RtpConstants.MEDIA_MSTAR_CONTROL ) ) {
                    if( isMstarControlType ) continue;
                    isMstarControlType = true;
                } else if( sn.equals( RtpConstants.MEDIA_WEB ) ) {
                    if( isWebType ) continue;
                    isWebType = true;
                } else if( sn.equals( RtpConstants.MEDIA_WB_RELIABLE ) ) {
                    if( isWbRType ) continue;
                    isWbRType = true;
                } else if( sn.equals( RtpConstants.MEDIA_WB_BEST_EFFORT ) ) {
                    if( isWbType ) continue;
                    isWbType = true;
                }
                sb.append( "****************************************" ).append( '\n' );
                sb.append( sn ).append( '\n' );
                sb.append( "****************************************" ).append( '\n' );
                sb.append( '\n' );
                Enumeration en = dgm.getEntryEnumeration();
                while( en.hasMoreElements() ) {
                    RtpSource rs = ( RtpSource )en.nextElement();

                    sb.append( "Name:" ).append( '\t' ).append( rs.name ).append( '\n' )
                      .append( "Tool:" ).append( '\t' ).append( rs.tool ).append( '\n' )
                      .append( "CName:" ).append( '\t' ).append( rs.cname ).append( '\n' )
                      .append( "SSRC:" ).append( '\t' ).append( ( ( long )rs.ssrc ) & 0xffffffffL ).append( '\n' )
                      .append( "IP:" ).append( '\t' ).append( rs.inetAddress != null ? rs.inetAddress.getHostAddress() : "N/A" ).append( '\n' )
                      .append( "BW:" ).append( '\t' ).append( ( int )rs.bpsRate.getValue() ).append( " bps" ).append( '\n' )
                      .append( "RTP:" ).append( '\t' ).append( ByteUtils.formatDateTime( new Date(rs.firstHeardFromData) ) ).append( " / " ).append( ByteUtils.formatDateTime( new Date(rs.lastHeardFromData) ) ).append( " (First / Last)" ).append( '\n' )
                      .append( "RTCP:" ).append( '\t' ).append( ByteUtils.formatDateTime( new Date(rs.firstHeardFromControl) ) ).append( " / " ).append( ByteUtils.formatDateTime( new Date(rs.lastHeardFromControl) ) ).append( " (First / Last)" ).append( '\n' )
                      .append( "Loss%:" ).append( '\t' ).append( ( ( int )( ( ( rs.fractionLost * 1000 ) / 256.0 ) ) ) / 10.0 ).append( '\n' )
                      .append( "Loss:" ).append( '\t' ).append( rs.cumPacketLost ).append( '\n' )
                      .append( '\n' );
                }
            }
        }


        return sb.toString();
    }
    
    /**
     * Opens the URL in the top frame.
     */
    public void openUrl( String surl ) {
        // Enable slides
        sessionControl.setSlidesEnabled(true);
        // Runs after slides are switched on, so the page loads with slides enabled.
        openUrlInFrame( surl, TOP_TARGET );
    }

    /**
     * Opens the session directory.
     */
    public void openSessionDirectory() {
        // Enable slides
        sessionControl.setSlidesEnabled(true);
        // Like the other navigation methods, it enables slides before loading this fixed session
        // directory address.
        openUrlInFrame("http://sessiondirectory/", TOP_TARGET);
    }

    /**
     * Show that we are launching this session.
     */
    public void openLaunchingSession(SessionDescription sd) {
        // Enable slides
        sessionControl.setSlidesEnabled(true);

        String addr = sd.getOriginAddress();
        openUrlInFrame("http://sessiondirectory/launching/" + addr,
                TOP_TARGET);
    }

    /**
     * Shows the abort page.
     */
    public void openAbortPage() {
        // Enable slides
        sessionControl.setSlidesEnabled(true);
        // Enables slides, then loads the fixed abort address in the top frame.
        openUrlInFrame("http://sessiondirectory/abort/", TOP_TARGET);
    }

    
    /**
     * The message and URL go in at positions 0 and 1 as the format arguments of the
     * unsupported-protocol template. The dialog offers only OK, and its result is ignored.
     */
    public void showMessage( String msg, String url ) {
        Vector v = new Vector();
        v.add( msg );
        v.add( url );
        String title    = UiStrings.unsupportedProtocolHeader;
        String s        = UiStrings.unsupportedProtocolMessage;
        s               = Messages.format( s, v );
        JOptionPane.showOptionDialog( 
                getTopFrame(),
                s,
                title, 
                JOptionPane.DEFAULT_OPTION, 
                JOptionPane.INFORMATION_MESSAGE,
                null,
                UiStrings2.okButton,
                UiStrings2.okButton[0] );
    }

    public abstract void openUrlWithError( URL url, String text, String s );
    
    public void setCurrentUrl( String s ) {
        currentUrl = s;
    }

    /**
     * Joins a session using the session description read from the stream.
     */
    public boolean joinFromStream( String url, InputStream is ) {
        // A null stream returns false without any attempt to join.
        if( is == null ) return false;
        try {
            // The whole stream is read as text before parsing. Any failure, including a read
            // error, is logged and reported as false.
            return joinSessionData( url, readText( is ) );
        } catch( Exception ex ) {
            System.err.println( "connectVia " + ex );
            ex.printStackTrace();
            return false;
        }
    }

    /**
     *  Join a a session via a session description.
     *  @param url the url to open in case of error
     *  @return true if successfully joined a session
     */
    public boolean joinSessionData( String url, String sessionData ) {
        // Parses the description and joins through the launcher's portal path. Each failure type
        // chooses a page. SessionException opens the abort page. InvalidKeyException and
        // MalformedURLException open the key-failure page. Any other exception opens the given url
        // with the error text. The specific catches must stay before the general one. Every
        // failure returns false.
        boolean retval = true;
        try {
            SessionDescription sd = new SessionDescription( sessionData );
            SessionLauncher launcher = SessionLauncher.getInstance();
            launcher.joinPortalSession( sd );
        } catch( SessionException se ) {
            retval = false;
            openUrlInFrame( "http://sessiondirectory/abort/", TOP_TARGET );
            se.printStackTrace();
        } catch( InvalidKeyException ike ) {
            retval = false;
            System.err.println( ike.toString() );
            openUrlInFrame( "http://sessiondirectory/keyfailure/", TOP_TARGET );
            ike.printStackTrace();
        } catch( MalformedURLException e ) {
            retval = false;
            System.err.println( e.toString() );
            openUrlInFrame( "http://sessiondirectory/keyfailure/", TOP_TARGET );
            e.printStackTrace();
        } catch( Exception e ) {
            retval = false;
            System.err.println( "Error while joining session: " + e.toString() );
            e.printStackTrace();
            try {
                if( !isWebUrl( url ) ) {
                    url = "http://" + url;
                }
                openUrlWithError( new URL( url ), e.getMessage(), TOP_TARGET );
            } catch( Exception ex ) {
            }
        }
        return retval;
    }

    /**
     * Uses the same exception-to-page mapping as joinSessionData but calls joinSession and has no
     * fallback URL. Only a successful join is recorded in the portal pages.
     */
    private boolean connectSession( SessionDescription sd ) {
        boolean retval = true;
        try {
            SessionLauncher launcher = SessionLauncher.getInstance();
            launcher.joinSession( sd );
        } catch( SessionException se ) {
            retval = false;
            openUrlInFrame( "http://sessiondirectory/abort/", TOP_TARGET );
            se.printStackTrace();
        } catch( InvalidKeyException ike ) {
            retval = false;
            System.err.println( ike.toString() );
            openUrlInFrame( "http://sessiondirectory/keyfailure/", TOP_TARGET );
            ike.printStackTrace();
        } catch( MalformedURLException e ) {
            retval = false;
            System.err.println( e.toString() );
            openUrlInFrame( "http://sessiondirectory/keyfailure/", TOP_TARGET );
            e.printStackTrace();
        } catch( Exception e ) {
            retval = false;
            System.err.println( "Error while joining session: " + e.toString() );
            e.printStackTrace();
        }

        if( retval ) {
            portalPages.addSession( sd );
        }
        return retval;
    }
    
    /**
     * Used to verify url
     */
    public boolean isWebUrl(String url) {
        if (url.startsWith("http://" ) || url.startsWith("https://") ||
            url.startsWith("ftp://"  ) || url.startsWith("gopher://") ||
            url.startsWith("file:"   ) || url.startsWith("mailto:"  )) {
            return true;
        }
        return false;
    }
    
    public abstract void loadFromStream(String base, InputStream is );

    public abstract void refreshView();
    
    /* ======================================================================== */
    
    /** Creates a status label that is updated by setStatus */
    public JLabel createStatusLabel() {
        // The single-space text gives the label a line height before any status arrives. The font
        // is two points smaller, for example 12 becomes 10. Each label stays registered for
        // setStatus updates, and none is ever removed.
        JLabel l = new JLabel(" ");
        statusLabels.add(l);
        Font f = l.getFont();
        l.setFont(f.deriveFont((float)(f.getSize()-2)));
        l.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        l.setOpaque(false);
        return l;
    }

    /** Sets the status in the field for displaying */
    public void setStatus(String status) {
        // Copies the same text to every label created so far, in creation order.
        Enumeration en = statusLabels.elements();
        while (en.hasMoreElements()) {
            ((JLabel)en.nextElement()).setText(status);
        }
    }
    
    /**
     * Finds "http=" or "https=" and returns the text up to the next colon. For
     * "http=host:8080,https=shost:8443" it gives "host" for http and "shost" for https. It returns
     * null when the list is null, the protocol is absent or no colon follows.
     */
    private String getProxyHost( String proxies, boolean https ) {
        if( proxies == null ) return null;
        String secure = "https=";
        String standard = "http=";
        String getProtocol = https ? secure : standard;
        String PORT_SEPARATOR = ":";
        int i = proxies.indexOf( getProtocol );
        if( i == -1 ) return null;
        int j = i + getProtocol.length();
        int k = proxies.indexOf( PORT_SEPARATOR, j );
        if( k == -1 ) return null;
        return proxies.substring( j, k );
    }

    /**
     * Takes the digits after the first colon that follows the protocol key, up to the next comma
     * or the end, trimmed. For the example above it gives 8080 for http and 8443 for https, where
     * no comma follows. A missing part or non-numeric text yields -1.
     */
    private int getProxyPort( String proxies, boolean https ) {
        if( proxies == null ) return -1;
        int port = -1;
        String secure = "https=";
        String standard = "http=";
        String getProtocol = https ? secure : standard;
        String PORT_SEPARATOR = ":";
        String COMMA = ",";
        int i = proxies.indexOf( getProtocol );
        if( i == -1 ) return -1;
        i = proxies.indexOf( PORT_SEPARATOR, i );
        if( i == -1 ) return -1;
        ++i;
        int ppos = proxies.indexOf( COMMA, i );
        if( ppos == -1 ) {
            ppos = proxies.length();
        }
        try {
            port = Integer.parseInt( proxies.substring( i, ppos ).trim() );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return port;
    }
    
    /**
     * Initializes the proxy settings of a webstart client
     */
    public void configureProxy( String hostname, String proxyPortStr ) {
        String httpProxyHost  = System.getProperty("http.proxyHost");
        String httpProxyPort  = System.getProperty("http.proxyPort");
        String httpsProxyHost = System.getProperty("https.proxyHost");
        String httpsProxyPort = System.getProperty("https.proxyPort");
        // Does nothing unless the "mstar.webstart" property is set, whatever its value.
        if( System.getProperty( "mstar.webstart" ) != null ) {
            
            // On macOS it uses the standard JVM proxy properties. A missing port becomes -1, while
            // a non-numeric one makes Integer.parseInt throw NumberFormatException.
            if( OS.isMacintosh() ) {
                System.out.println( "Starting webstart client, httpProxy: " + httpProxyHost + ":" + httpProxyPort + " httpsProxy: " + httpsProxyHost + ":" + httpsProxyPort );
                proxyConfig.setHttpProxy(
                        httpProxyHost,
                        ( httpProxyPort == null ? -1 : Integer.parseInt( httpProxyPort ) ),
                        true,
                        true );
                proxyConfig.setHttpsProxy(
                        httpsProxyHost,
                        ( httpsProxyPort == null ? -1 : Integer.parseInt( httpsProxyPort ) ),
                        true,
                        true );
            } else {
                // Elsewhere the plugin's proxy list is parsed by the helpers above. A missing list
                // gives null hosts and port -1 for both protocols.
                String proxies = System.getProperty( "javaplugin.proxy.config.list" );
                System.out.println( "Starting webstart client, proxy settings: " + proxies );
                String httphost = getProxyHost( proxies, false );
                int httpport = getProxyPort( proxies, false );
                String httpshost = getProxyHost( proxies, true );
                int httpsport = getProxyPort( proxies, true );
                proxyConfig.setHttpProxy( httphost, httpport, true, true );
                proxyConfig.setHttpsProxy( httpshost, httpsport, true, true );
            }
        }
    }

}
