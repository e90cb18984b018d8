/*
 * Serves the portal's HTTP pages. combine receives a WebSession and routeRequest dispatches on the
 * request URI prefix. Each handler returns an HTML string, SDP text, Boolean true after sending
 * image bytes, or null. Session lookups go through findSession, which searches the cache, private
 * and all-sessions SdpCache stores in that order, while addSession and setCurrentSession feed the
 * all-sessions store and track the session shown on the current page. Localized texts are read
 * once in the static initializer; image bytes and the logo tag are prepared by loadImages during
 * construction, and the constructor publishes itself in the static instance field that setLogoUrl
 * uses.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;

import prineto.util.OS;

/** 
 * Renders the dynamic HTML contents of the portal pages, such as the bookmark page,
 * session launch pages, etc.
 */

public class PortalPages implements Combiner {

    /**
     * Localized page texts, each read once from the Messages bundle in the static initializer; a
     * missing key makes getString throw, which fails class initialization.
     */
    private final static String abortHeader;
    private final static String abortMessage;
    private final static String keyFailureHeader;
    private final static String keyFailureMessage;
    private final static String joiningSession;
    private final static String joiningHyphenSession;
    private final static String welcomeHeader;
    private final static String welcomeMessage1;
    private final static String welcomeMessage2;
    private final static String welcomeMessage3;
    private final static String sessionTag;

    private final static String launchingTitle;
    private final static String launchingMessage;

    private final static String multicastDirectory;
    private final static String welcomeMulticastDirectory;

    private final static String viewAnnouncedSessions;
    private final static String publicSessionsHeader;
    private final static String privateSessionsHeader;
    private final static String brandName;
    private final static String bookmarksHeader;
    private final static String storedPortalsMessage;
    private final static String storedPortals;
    private final static String sessionUnfound;

    /**
     * Preference key under which the logo url is stored; the stored value "void" marks that no
     * custom url is set.
     */
    private final static String logoUrlKey = "prineto.logourl";

    public    SapMonitor        sessionServer;
    /**
     * Created only when the mstar.mms.listen system property is set; it stays null otherwise.
     */
    private   SapMonitor        multicastSender;
    /**
     * Created lazily by setCurrentSession and then reused, with only its session field replaced on
     * later calls.
     */
    private   SessionEntry      currentSession;

    /**
     * Directory names relative to the user directory from NetUtil, joined with a separator by the
     * get...Directory helpers.
     */
    private final static String cacheDirName   = "sessions/cache";
    private final static String privateDirName = "sessions/private";
    private final static String mmsDirName   = "sessions/mms";

    /**
     * Stores searched by findSession in the order cacheSessions, privateSessions, allSessions;
     * allSessions receives every entry added through addSession.
     */
    public    SdpCache          cacheSessions;
    private   SdpCache          privateSessions;
    private   SdpCache          mmsSessions;
    private   SdpCache          allSessions;
    public    HttpServer        server;
    /**
     * Image bytes keyed by file name, served by the /images/ route; loadImages replaces the whole
     * table each time it runs.
     */
    public    Hashtable         imageCache;
    public    boolean           autoAccept    = false;
    /**
     * When true, getSdp resolves keys with the fixed store prefix through sdpStore, which
     * setUseSdpStore creates.
     */
    public    boolean           useSdpStore   = false;
    public    boolean           logEnabled    = false;
    public    DemoSession       sdpStore;
    /**
     * Port given at construction; getPort reports the server's port rather than this field.
     */
    public    int               port;

    public static String sdpFilePrefix = "mSDPfile ";
    /**
     * Custom logo url, null until loaded from preferences in loadImages or set through setLogoUrl.
     */
    public static String logoUrl = null;
    /**
     * HTML fragment placed at the top of most pages; loadImages sets a default, then overrides it
     * with a saved url or a lib logo file.
     */
    public static String logoTag;
    /**
     * Most recently constructed instance, assigned at the start of the full constructor and used
     * by the static setLogoUrl.
     */
    public static PortalPages instance;

    /** Signal the logo url to be used from now on */
    public static void setLogoUrl(String newLogoUrl) {

        PreferenceStore settings = PreferenceStore.getInstance();

        // A null url stores "void" and reruns loadImages on the current instance, which rebuilds
        // the image cache and picks a lib logo file or the default tag; a PortalPages must already
        // exist or this dereferences null.
        if (newLogoUrl == null) {
            settings.setUserValue(logoUrlKey, "void");
            instance.loadImages();
        } else {
            logoUrl = newLogoUrl;
            logoTag = "<IMG SRC=\"" + logoUrl + "\" ALIGN=\"middle\">";
            settings.setUserValue(logoUrlKey, newLogoUrl);
        }
        // Both branches hand the resulting tag to SessionPageBuilder so the pages it builds show
        // the same logo as these pages.
        SessionPageBuilder.setLogo(logoTag);
    }

    static {
        ResourceBundle resources = Messages.getBundle();

        abortHeader           = resources.getString("launchAbortedHeader");
        abortMessage          = resources.getString("launchAbortedMessage");
        keyFailureHeader      = resources.getString("launchKeyFailureHeader");
        keyFailureMessage     = resources.getString("launchKeyFailureMessage");
        joiningSession        = resources.getString("joiningSession");
        joiningHyphenSession  = resources.getString("joiningHyphenSession");
        welcomeHeader         = resources.getString("welcomeToSessionHeader");
        welcomeMessage1       = resources.getString("welcomeToSessionMessage1");
        welcomeMessage2       = resources.getString("welcomeToSessionMessage2");
        welcomeMessage3       = resources.getString("welcomeToSessionMessage3");
        sessionTag            = resources.getString("sessionTag");
        launchingTitle        = resources.getString("launchingTitle");
        launchingMessage      = resources.getString("launchingNewMessage");
        multicastDirectory    = resources.getString("multicastSessionDirectory");
        welcomeMulticastDirectory  = resources.getString("welcomeMulticastSessionDirectory");
        viewAnnouncedSessions = resources.getString("viewAnnouncedSessions");
        publicSessionsHeader  = resources.getString("publicSessionsHeader");
        privateSessionsHeader = resources.getString("privateSessionsHeader");
	brandName             = "EXAMPLECORP";
        bookmarksHeader       = resources.getString("bookmarksHeader");
        storedPortalsMessage  = resources.getString("storedPortalsMessage");
        storedPortals         = resources.getString("storedPortals");
        sessionUnfound        = resources.getString("sessionUnfound");
    }

    /**
     * Creates the portal pages with the default port.
     */
    public PortalPages() {
        // Port 8000, no verbose output, requests logged to standard out, logging flag off.
        this(8000, false, null, false);
    }

    /**
     * Creates the portal pages with the default port and the given log file.
     */
    public PortalPages(boolean verbose, String logFile, boolean logEnabled) {
        this(8000, verbose, logFile, logEnabled);
    }

    public PortalPages(int theport, boolean verbose, String logFile, boolean logEnabled) {

        port = theport;
        // Set first so the static setLogoUrl always targets the newest instance.
        instance = this;

        // Builds imageCache and logoTag before any page can be rendered.
        loadImages();

        // The all-sessions store is given no directory; both it and the private store are paused
        // right after creation.
        allSessions     = new SdpCache(null, verbose);
        allSessions.setPaused(true);

        // Backed by sessions/private under the user directory; privateSessionsPage rereads it on
        // every render.
        privateSessions = new SdpCache(new File(getPrivateDirectory()), verbose);
        privateSessions.setPaused(true);

        // The mms store and its SapMonitor exist only when the system property is present, so
        // mmsSessions and multicastSender stay null otherwise.
        if (System.getProperty("mstar.mms.listen") != null) {
            multicastSender = new SapMonitor("224.2.242.2", 9775, false, false, false);

            mmsSessions   = new SdpCache(new File(getMmsDirectory()), verbose);
            // Registers the mms store as a listener of the monitor created above.
            multicastSender.addListener(mmsSessions);

            // The cast requires getFileSystemView to return an MmsFileSystemView; anything else
            // throws ClassCastException and aborts construction.
            MmsFileSystemView fileSystem = (MmsFileSystemView)MmsFileSystemView.getFileSystemView();

            // Load all stored mms SDPfiles from persistent buffer
            mmsSessions.loadFromDisk();
            // Register the cache with the file system view
            fileSystem.attachSource(mmsSessions);
        }

        PrintStream logStream = null;
        this.logEnabled = logEnabled;

        // With no log file, requests go to standard out; a file that cannot be opened also falls
        // back to standard out after printing a notice.
        if (logFile == null) {

            logStream = System.out;

        } else if (openLogFile(logFile) == null) {

            System.out.println("Cannot open logfile! Logging requests to standard-out.");
            logStream = System.out;
        }
    }

    /**
     * Each directory helper appends its fixed relative name to NetUtil's user directory, e.g. the
     * user dir, a separator, then sessions/cache.
     */
    private String getCacheDirectory() {
        return NetUtil.getUserDirPath() +
            File.separator + PortalPages.cacheDirName;
    }

    private String getPrivateDirectory() {
        return NetUtil.getUserDirPath() +
            File.separator + PortalPages.privateDirName;
    }

    private String getMmsDirectory() {
        return NetUtil.getUserDirPath() +
            File.separator + PortalPages.mmsDirName;
    }

    /**
     * Reads the port from server, so server must be assigned before this is called.
     */
    public int getPort() {
        return server.getPort();
    }
    
    /**
     * Only empties the cache store; the private and all-sessions stores keep their entries.
     */
    public void reload() {

	if (cacheSessions != null) cacheSessions.clear();
    }

    /**
     * Opens in append mode so earlier log lines stay; any failure returns null instead of
     * throwing, and the caller owns the returned stream.
     */
    public OutputStream openLogFile(String logFile) {

        if (logFile == null) return null;

        OutputStream logStream = null;
        try {
            logStream = new FileOutputStream(logFile, true);

        /* The following exception catches all */
        } catch (Exception e) {
            return null;
        }
        return logStream;
    }

    /** 
     * Make sure the needed images are loaded into the cache.
     */
    private void loadImages() {

	// A fresh table replaces the old one, so each call drops every image cached before, including
	// any lib logo.
	imageCache = new Hashtable();

        String imgDir   = "/prineto/img/";
        // Copy of SessionPageBuilder's logo file list; each name is loaded as a resource under the
        // img directory and cached under the bare name.
        String nameList[] = new String[SessionPageBuilder.logoFiles.length];

	System.arraycopy(SessionPageBuilder.logoFiles, 0, nameList, 0, SessionPageBuilder.logoFiles.length);

        for (int i = 0; i < nameList.length; i++) {

            String name = nameList[i];

            // A failed image is logged and skipped, so the /images/ route later answers null for
            // that name.
            try {
                byte flagBytes[] = NetUtil.loadResourceBytes(imgDir + name);
                imageCache.put(name, flagBytes);

            } catch (Exception e) {
                System.err.println("Error reading image: " + name + ", " + e);
                e.printStackTrace();
            }
        }

	// Default logo tag
	logoTag = "<A HREF=\"http://www.examplecorp.example/\"><IMG SRC=\"/images/exampleco_logo_100_green.gif\" BORDER=0 ALIGN=\"middle\" WIDTH=100 HEIGHT=84></A>";

	// A saved logo url, else logo.gif or logo.jpg from lib if it exists, overrides the default logo.
        String savedLogoUrl = PreferenceStore.getInstance().getValue(logoUrlKey);

        // Priority: a saved url other than "void" wins and no lib file is read; next lib/logo.gif,
        // then lib/logo.jpg under mstar.home or the working directory; with neither file the
        // default tag stays.
        if (savedLogoUrl != null && "void".compareTo(savedLogoUrl) != 0) {
            logoUrl = savedLogoUrl;
            logoTag = "<IMG SRC=\"" + logoUrl + "\" ALIGN=\"middle\">";
            return;
        }

        String logoFile = System.getProperty("mstar.home", ".") + File.separatorChar + "lib" + "/logo.gif";
	String logoname = "logo.gif";

        if (!(new File(logoFile)).exists()) {
   
            logoFile = System.getProperty("mstar.home", ".") + File.separatorChar + "lib" + "/logo.jpg";
	    logoname = "logo.jpg";

            if (!(new File(logoFile)).exists())
		return;
        }

	try {
	    BufferedInputStream input = new BufferedInputStream(new FileInputStream(logoFile));
	    int fileSize;
	    byte fileData[];
	    try {
		fileSize = input.available();
		fileData = new byte[fileSize];
		input.read(fileData, 0, fileSize);
	    } finally {
		input.close();
	    }

	    // The lib logo is cached under its own name, so the tag points to /images/logo.gif or
	    // /images/logo.jpg and routeRequest serves it from imageCache.
	    imageCache.put(logoname, fileData);
	    logoTag = "<IMG SRC=\"/images/" + logoname + "\" ALIGN=\"middle\">";
	    
	} catch (Exception e) {
	    System.err.println("Error reading image: " + logoname + ", " + e);
	    e.printStackTrace();
	}
    }

    /* Renders the content for http request found in request data. */
    public synchronized Object combine(Object request, Object response) {

        // The method is synchronized, so this instance renders one request at a time; the request
        // object must be a WebSession or the cast throws.
        WebSession session = (WebSession)request;
        String     path    = session.getRequestUri();

        return routeRequest(session, path);
    }

    private Object routeRequest(WebSession session, String path) {
                                                                     
        // Prefixes are tested in this order and the first match wins; each substring offset equals
        // its prefix length, e.g. /join/abc passes abc. Only "/" is matched exactly, and an
        // unmatched path yields an empty string.
        if (path.equals("/"))
            return bookmarksPage(session);

        if (path.startsWith("/current/"))
            return currentSessionPage(session);

        if (path.startsWith("/portals/"))
            return bookmarksPage(session);

        if (path.startsWith("/welcome/"))
	    return welcomePage(path.substring(9));

        if (path.startsWith("/abort/"))
            return abortPage();

        if (path.startsWith("/keyfailure/"))
            return keyFailurePage();

        if (path.startsWith("/launching/"))
	    return launchingPage(path.substring(11));

        if (path.startsWith("/notfound/"))
            return notFoundPage();

        if (path.startsWith("/sessions/"))
            return getSdp(path.substring(10), session);

        if (path.startsWith("/join/"))
            return joiningPage(path.substring(6));

        if (path.startsWith("/info/")) {
            // Text after /info/ is the session key; an unknown key gets the plain not-found text.
            SessionEntry entry = findSession(path.substring(6));
            return (entry != null) ? SessionPageBuilder.sessionPage(entry) : notFoundPage();
        }

        if (path.startsWith("/images/")) {

            String name = path.substring(8);
            // Text after /images/ is the cache key, e.g. /images/logo.gif looks up logo.gif.
            byte  imageBytes[] = (byte[])imageCache.get(name);

            if (imageBytes == null) {
                System.err.println("Invalid image request: " + name);
                return null;
            }
            // The session writes the bytes itself; Boolean true reports success, null reports a
            // failed send.
            if (session.sendBytes(name, imageBytes))
                return new Boolean(true);
            else return null;
        }
        return "";   
    }

    /**
     * Plain text rather than HTML.
     */
    public String notFoundPage() {

        return new String("not found");
    }

    public String abortPage() {
        StringBuffer html = new StringBuffer();
        // The header and message come from the bundle and are inserted unescaped.
        html.append("<HTML><HEAD><TITLE>" + abortHeader + "</TITLE></HEAD>");
        html.append("<BODY><H2>" + abortHeader + "</H2><P>");
        html.append(abortMessage);
        html.append("</P></BODY></HTML>");
        return html.toString();
    }

    public String keyFailurePage() {
        StringBuffer html = new StringBuffer();
        html.append("<HTML><HEAD><TITLE>" + keyFailureHeader + "</TITLE></HEAD>");
        html.append("<BODY><H2>" + keyFailureHeader + "</H2><P>");
        html.append(keyFailureMessage);
        html.append("</P></BODY></HTML>");
        return html.toString();
    }

    public String joiningPage(String path) {

        StringBuffer html = new StringBuffer(400);

        // Drops any query before the lookup. An unknown key falls back to the generic session tag.
        int sepIndex = path.indexOf("?");
        if (sepIndex >= 0) path = path.substring(0, sepIndex);

	SessionEntry session = findSession(path);
	String sname = sessionTag;
	// Session names are HTML-escaped; the fallback tag from the bundle is used as is.
	if (session != null) sname = escapeHtml(session.session.sessionName);
	// Messages.format fills the bundle pattern with the name, and the same name fills the visible
	// message below.
	String title = Messages.format(joiningSession, sname);
        html.append("<HTML>\n<HEAD>\n<TITLE>" + title + "</TITLE>\n</HEAD>\n\n<BODY>\n");

	String message = Messages.format(joiningHyphenSession, sname);
        html.append("<FONT SIZE=\"+3\">" + message + "</FONT>\n");
	html.append("</BODY>\n</HTML>\n");
	return html.toString();
    }

    public String welcomePage(String path) {
        String sessionPath = path;
        StringBuffer html = new StringBuffer(400);
	SessionEntry session = findSession(sessionPath);

	// An unknown key renders the public sessions page instead, passing a null WebSession.
	if (session == null) {
	    return publicSessionsPage(null);
	}

        String title = Messages.format(welcomeHeader, escapeHtml(session.session.sessionName));
        html.append("<HTML>\n<HEAD>\n<TITLE>").append(title).append("</TITLE>\n</HEAD>\n\n<BODY>\n");
	html.append("<CENTER>").append(logoTag);

	String message = Messages.format(welcomeMessage1, escapeHtml(session.session.sessionName));
        html.append("<BR></BR><FONT SIZE=\"+3\">").append(message).append("</FONT><BR></BR>");

	// Navigation selection -1 here, 0 on the public page and 1 on the private page.
	html.append(renderSessionList(-1)).append("</CENTER>\n");

	message = Messages.format(welcomeMessage2, escapeHtml(session.session.sessionName));
	html.append("<P><BR></BR><BR></BR>").append(message).append("</P>\n");

	// The menu hint is shown unless TimeBomb.hideMenuHint is set; the menu name comes from the
	// bundle, chosen by platform.
	if (!TimeBomb.hideMenuHint) {
	    String menu;
	    if (OS.isMacintosh()) {
		menu  = Messages.getBundle().getString("windowMenuName");
	    } else {
		menu  = Messages.getBundle().getString("toolsMenuName");
	    }
	    message = Messages.format(welcomeMessage3, new String[] {menu});
	    html.append("<P>").append(message).append("</P>\n");
	}

	html.append("</BODY>\n</HTML>\n");
        return html.toString();
    }

    public String launchingPage(String path) {

        StringBuffer html = new StringBuffer(100);
        int sepIndex = path.indexOf("?");
	SessionEntry session = null;
	
	// The key is the text before any query, e.g. abc?x=1 looks up abc.
	if (sepIndex >= 0) session = findSession(path.substring(0, sepIndex));
	else session = findSession(path);

	String sname = sessionTag; 
	if (session != null) sname = escapeHtml(session.session.sessionName);

        String title = Messages.format(launchingTitle, sname);

        html.append("<HTML>\n<HEAD>\n<TITLE>" + title);
        html.append("</TITLE>\n</HEAD>\n\n<BODY>\n");
        html.append("<FONT SIZE=\"+3\">" + launchingMessage);

	// The name is appended only for a found session, so an unknown key shows the bare message
	// while the title uses the generic tag.
	if (session != null) html.append(" - ").append(sname);
	html.append("...</FONT>\n");
	html.append("</BODY>\n</HTML>\n");
	return html.toString();
    }

    public String multicastPage(WebSession session) {
        String page = "<HTML>\n<HEAD>\n<TITLE>" + multicastDirectory
                    + "</TITLE>\n</HEAD>\n\n<BODY>\n";
        // Links to /all/ for the announced sessions.
        page += "<CENTER>" + logoTag + "<H1>" + welcomeMulticastDirectory + "</H1>";
	page += "<A HREF=\"/all/\">" + PortalPages.viewAnnouncedSessions + "</A><P>";
	page += "</CENTER>\n</BODY>\n</HTML>\n";
	return page;
    }

    public String publicSessionsPage(WebSession session) {

	SessionEntry sessionEntry = null;

	StringBuffer buffer = new StringBuffer(1500);

	buffer.append("<HTML>\n<HEAD>\n<TITLE>" + publicSessionsHeader + "</TITLE>\n</HEAD>\n\n<BODY>\n");
	buffer.append("<CENTER>").append(logoTag);
	buffer.append("<BR></BR><FONT SIZE=\"+3\"><B>" + publicSessionsHeader + "</B></FONT><BR></BR>");
	// Navigation built with selection 0 before the header HTML is handed to the builder.
	buffer.append(renderSessionList(0)).append("</CENTER>\n<P></P>\n");

	// The header built so far seeds the builder; false is the flag the private page passes as
	// true.
	SessionPageBuilder spb = new SessionPageBuilder(buffer.toString(), false);

	Enumeration e = cacheSessions.sortedSessions();

        while (e.hasMoreElements()) {
	    SessionEntry entry = (SessionEntry)e.nextElement();
	    // Each listed cache entry is marked dirty before being added; the private page clears the
	    // flag instead.
	    entry.dirty = true;
	    spb.addSessionItem(entry, null);
	}

	// finish must run before getHtml so the builder's output is complete.
	spb.finish();
	return spb.getHtml();
    }


    public String currentSessionPage(WebSession session) {
	
	// Needs both a current entry and a session in it; otherwise the builder's not-in-session page
	// is returned.
	if (hasCurrentSession())
	    return SessionPageBuilder.buildSessionPage(currentSession, true, true);
	else return SessionPageBuilder.notInSessionPage();
    }


    public String privateSessionsPage(WebSession session) {

	SessionEntry sessionEntry = null;
        StringBuffer buffer = new StringBuffer(1000);
	buffer.append("<HTML>\n<HEAD>\n<TITLE>" + privateSessionsHeader + "</TITLE>\n</HEAD>\n\n<BODY>\n");
	
	Vector sessions = new Vector();
	buffer.append("<CENTER>").append(logoTag);
	buffer.append("<BR></BR><FONT SIZE=\"+3\"><B>" + privateSessionsHeader + "</B></FONT><BR></BR>");
	buffer.append(renderSessionList(1)).append("</CENTER>\n<P></P>\n");

	SessionPageBuilder spb = new SessionPageBuilder(buffer.toString(), true);

	// Reloaded from disk on every render before the entries are listed.
	privateSessions.loadFromDisk();

        Enumeration e = privateSessions.sortedSessions();

        while (e.hasMoreElements()) {
	    SessionEntry entry = (SessionEntry)e.nextElement();
	    entry.dirty = false;
	    spb.addSessionItem(entry, null);
	}

	spb.finish();
	return spb.getHtml();
    }

    public String bookmarksPage(WebSession session) {

	SessionEntry sessionEntry = null;
	StringBuffer buffer = new StringBuffer(1500);
	buffer.append("<HTML>\n<HEAD>\n<TITLE>" + brandName + "</TITLE>\n</HEAD>\n\n<BODY>\n");
	buffer.append("<CENTER>").append(logoTag).append("<BR></BR>");

	buffer.append("</CENTER>\n<P></P>\n");

	PreferenceStore settings  = PreferenceStore.getInstance();

	int nMessages = 0;
	StringBuffer itemBuff = new StringBuffer();

	// Stored bookmarks, as url|name pairs
	String items = settings.getValue ("prineto.viewer.portal_items");

	// Missing preference leaves the list empty, but the header and an empty UL are still written.
	if (items != null) {
	    // Create a list of links from them
 	    Matcher tokenizer = PortalEditorPanel.PORTAL_ENTRY.matcher(items);

	    // The pattern comes from PortalEditorPanel; group 1 is the url and group 2 the name, in
	    // which a doubled bar stands for one, e.g. A||B becomes A|B.
	    while (tokenizer.find()) {

		String url = tokenizer.group(1);
		if (url == null) break;
		String name = tokenizer.group(2).replaceAll("\\|\\|", "|");
		if (name == null) break;
		nMessages += 1;
		itemBuff.append("<LI><A HREF=\"").append(url).append("\">").append(name).append("</A></LI>\n");
	    }
	}

	buffer.append("<B>").append(bookmarksHeader).append("</B>\n<BR></BR>\n");
	buffer.append("<UL>\n").append(itemBuff.toString()).append("</UL>\n");

	buffer.append("</BODY>\n</HTML>\n");
	
	return buffer.toString();
    }

    public SessionEntry findSession(String key) {
        SessionEntry tmpS = null;

	// Stores are searched cache, private, all, and the first hit wins. A cache hit is marked
	// dirty; the other stores return entries unchanged. Null cache or private stores are skipped,
	// while allSessions is always created by the constructor.
	if (cacheSessions != null) {
	    tmpS = cacheSessions.getSession(key);
	    if (tmpS != null) {
		tmpS.dirty = true;
		return tmpS;
	    }
	}
        if (privateSessions != null) {
            tmpS = privateSessions.getSession(key);
 	    if (tmpS != null) {
		return tmpS; 
	    }
	}
	tmpS = allSessions.getSession(key);
	if (tmpS != null)
	    return tmpS;
	else return null;
    }

    public String getSdp(String path, WebSession session) {
        String response;
        int sepIndex = -1;

        try {
            String sdpPath = path;
            String mediaName = "";
            // The text before ? is the session key. With a query, only matching media are
            // returned: abc:audio?x gives the header of session abc plus every media description
            // whose media line starts with audio.
            sepIndex = path.indexOf("?");
            if (sepIndex >= 0) sdpPath = path.substring(0, sepIndex);

            if (path.length() > sepIndex && sepIndex >= 0) {
                int mediaIndex = sdpPath.lastIndexOf(":");
                mediaName = sdpPath.substring(mediaIndex+1);

		SessionEntry entry;

                // Keys with the fixed store prefix go to sdpStore when useSdpStore is set; other
                // keys drop the :media suffix and use findSession.
                if (useSdpStore && sdpPath.startsWith("mStar:000000000")) {
                    entry = sdpStore.findSession(sdpPath);
                } else {
                    entry = findSession(sdpPath.substring(0, mediaIndex));
                }
                // A missing entry or a key without a colon throws here, and the catch below turns
                // it into the not-found page.
                String result = entry.session.getSessionHeader();

                for (int i = 0; i < entry.session.mediaDescriptions.length; i++) {

                    if (entry.session.mediaDescriptions[i].mediaLine.startsWith(mediaName))
                        result += entry.session.mediaDescriptions[i].toString();
                }
                response = result;
            } else {

		SessionEntry entry;

                if (useSdpStore && sdpPath.startsWith("mStar:000000000")) {
                    entry = sdpStore.findSession(sdpPath);
                } else {
                    // Without a query the whole session description is returned as SDP text.
                    entry = findSession(sdpPath);
                }
                response = entry.session.toString();
            }
            // The SDP content type is set only after a session was found.
            session.setContentType("application/x-sdp");
        } catch (Exception e) {
            String html = "<HTML>\n<HEAD>\n<TITLE>" + sessionUnfound + "</TITLE>\n" +
                "</HEAD>\n\n<BODY>\n";
            response = html + "<CENTER><H1>" + sessionUnfound + "</H1>" +
		"<A HREF=\"/\">Back</A></CENTER>\n" +
                "</BODY>\n</HTML>\n";
            // Any failure yields an HTML not-found page with a link back to the root.
            session.setContentType("text/html");
        }
        return response;
    }

    public void setAutoAccept(boolean b) {
	// Auto accept true pauses the cache store and false unpauses it; the flag is stored even
	// without a cache store.
	if (cacheSessions != null)
	    cacheSessions.setPaused(b);
        autoAccept = b;
    }

    public void setUseSdpStore(boolean b) {
        // A new DemoSession is created on every call, even when b is false, replacing any earlier
        // store.
        sdpStore = new DemoSession();
        useSdpStore = b;
    }

    public void addSession(SessionDescription session) {

	SessionEntry entry = new SessionEntry();
	entry.session = session;

	// A session already held in the cache or private store is not added again; the check uses a
	// fresh entry wrapping the description.
	boolean inSession = ((cacheSessions != null && cacheSessions.containsSession(entry)) || (privateSessions != null && privateSessions.containsSession(entry)));

	if (!inSession) {

	    // New entries take their bucket from the session's minimum TTL, lastSeen is now, and they
	    // are neither persistent nor dirty.
	    entry.bucket     = session.getMinTtl();
	    entry.lastSeen   = System.currentTimeMillis();
	    entry.persistent = false;
	    entry.dirty      = false;

	    allSessions.storeSession(true, true, entry);
	}
    }

    public void setCurrentSession(SessionDescription session) {

	// Create current session
	if (currentSession == null) {
	    // The entry is created once and reused; a null session clears the current page without
	    // touching the stores.
	    currentSession = new SessionEntry();
	    currentSession.dirty = false;
	}
	currentSession.session = session;
	if (session != null) {
	    addSession(session);
	}
    }

    public SessionDescription getCurrentSession() {
	// Throws NullPointerException if setCurrentSession was never called; hasCurrentSession checks
	// this case.
	return currentSession.session;
    }

    public boolean hasCurrentSession() {

	if (currentSession != null && currentSession.session != null)
	    return true;
	else return false;
    }

    public String renderSessionList(int selected) {

	// The builder draws the navigation with the given selection and whether a current session
	// exists.
	return SessionPageBuilder.emptyNavigation(selected, hasCurrentSession());
    }

    /** Encodes plain text for inclusion in HTML content. */
    private static String escapeHtml(String text) {
	// Escapes the five HTML special characters and passes null through, e.g. a<b&"c" becomes
	// a&lt;b&amp;&quot;c&quot;.
	if (text == null) return null;
	StringBuffer out = new StringBuffer(text.length() + 16);
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '<':  out.append("&lt;"); break;
	    case '>':  out.append("&gt;"); break;
	    case '&':  out.append("&amp;"); break;
	    case '"':  out.append("&quot;"); break;
	    case '\'': out.append("&#39;"); break;
	    default:   out.append(c);
	    }
	}
	return out.toString();
    }
}
