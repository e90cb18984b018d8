/*
 * A Swing frame embeds an HTML engine and ties it to a shared session. Menus, the toolbar, the
 * address combo and the engine's property changes all report to this one object; actions and most
 * property changes go onto a Mailbox and are handled one at a time on a dedicated event thread by
 * run. Page navigation is recorded in a PageHistory, with a pending list that absorbs the history
 * events caused by back navigation and loaded streams. Each frame's last URL is kept in
 * viewportUrls and passed to the session control. The agent methods start, join, reset and stop
 * the webPanel's DatagramSession. Cookies are filtered by a policy, loaded at start-up and written
 * back to disk on dispose.
 */
package unnamed;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.ProxyManager;
import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DAreaElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.PilotFactory;
import ice.storm.PilotInfo;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.MenuEvent;
import javax.swing.text.JTextComponent;

import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;
import prineto.util.OS;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Implements many listener and callback interfaces so a single instance receives engine callbacks,
 * DOM events, window, focus, mouse, menu and cookie-veto events. The constructor stores itself in
 * the static instance, so getInstance returns the most recently built window.
 */
public class BrowserWindow extends ClientFrame
  implements PropertyChangeListener, Runnable, VetoableChangeListener,
	     MouseListener, ActionListener, ItemListener, AuthenticationListener,
	     WindowListener, EventListener, ViewportCallback, ScripterCallback,
	     FocusListener {

/**
 * Resource paths for the toolbar icons. getNetworkInfo loads them all in one try block, so if one
 * load throws, that image and every image after it stays null.
 */
private static final String BACK_ICON_PATH = "prineto/img/browser_back.jbm";
private static final String FORWARD_ICON_PATH = "prineto/img/browser_fwd.jbm";
private static final String STOP_ICON_PATH = "prineto/img/browser_stop.jbm";
private static final String SESSIONS_ICON_PATH = "prineto/img/browser_sessions.jbm";
private static final String RELOAD_ICON_PATH = "prineto/img/browser_reload.jbm";
private static final String HOME_ICON_PATH = "prineto/img/browser_home.jbm";
private static final String CURRENT_SESSION_ICON_PATH = "prineto/img/current_session.jbm";

/**
 * Set as the first statement of the constructor, before any initialisation that might fail.
 */
private static ClientFrame instance;

private Image forwardImage;
private Image backImage;
private Image reloadImage;
private Image homeImage;
private Image stopImage;
private Image sessionsImage;
private Image currentSessionImage;

/**
 * Assigned in the static initialiser and opened only when the logo is left-clicked. The toolbar
 * and menu home action use the configured home page instead.
 */
private static String homeUrl;

/**
 * Stays null until loadCookiePolicy runs from refreshView. vetoableChange and dispose call equals
 * on it, and initBrowserEngine does too, so refreshView has to run before any of these. The code
 * checks for "allow", "prompt" and "refuse"; vetoableChange refuses cookies under any value other
 * than the first two.
 */
private String cookiePolicy = null;
private CookieManager cookieManager;
/**
 * BrowserHistoryItems expected to come back as "history modified" events. When a matching event
 * arrives it consumes the entry and is not recorded as a new navigation. Any event that matches no
 * entry clears the whole list.
 */
private Vector pendingEntries = new Vector();
private PageHistory history;
/**
 * Target of the current-session button and menu items. setAgentMode fills it from the portal
 * session's command, or from a fixed directory URL when that command is null.
 */
private String currentSessionUrl;
/**
 * Holds only the listener from the last addMouseListener call. handlePropertyChange attaches it
 * again to every component of a viewport after each page finishes loading.
 */
private MouseListener savedMouseListener;
private String savedUrl;
private String savedTarget;
/**
 * Created once by initEventThread. Its run loop takes events from eventQueue for the life of the
 * window.
 */
private Thread eventThread = null;
private Mailbox eventQueue = null;
private Properties restrictionProperties;
/**
 * -1 until applyModerations is called. A level of 2 or more restricts distribution even when no
 * restriction property is present.
 */
private int restrictionLevel = -1;
/**
 * Base64 text of an MD5 digest built in initBrowserEngine. getVersion returns it, or "" before it
 * is set.
 */
private String browserId = null;

public JMenu mainMenu;
/**
 * Index 0 holds the original item. trackItemCopy appends each copy made for the main frame, so
 * enabling loops such as updateNavigationButtons reach every copy.
 */
public JMenuItem[] openItems;
public JMenuItem printItem;
public JMenuItem printPreviewItem;
public JMenuItem pageSetupItem;
public JMenuItem[] backItems;
public JMenuItem[] forwardItems;
public JMenuItem reloadItem;
public JMenuItem homeItem;
public JMenuItem[] stopItems;
public JMenuItem portalListItem;
public JMenuItem[] currentSessionItems;
public JMenuItem editBookmarksItem;
public JMenu sipMenu;
public JMenuItem sipStatusItem;
public JMenuItem sipCallItem;
public JMenuItem sipProxyCallItem;
public JMenuItem rejoinTestItem;

/**
 * Each toggle is constructed selected when its part is hidden, so "selected" means collapsed here.
 * saveViewerPrefs stores the negation.
 */
public ToggleSwitch toolbarToggle;
public ToggleSwitch sidebarToggle;
public JPanel northPanel;
public JPanel addressComboPanel;
public JPanel navigationPanel;
public TitledBorder titleBorder;
public ImagePanel logoLabel;
public JPanel logoPanel;
public Image plainLogo;
public Image busyLogo;
public GridBagLayout gridBag;
public GridBagConstraints gridConstraints;

private ImageToggleButton forwardButton;
private ImageToggleButton backButton;
private ImageToggleButton stopButton;
private ImageToggleButton reloadButton;
private ImageToggleButton homeButton;
private ImageToggleButton sessionsButton;
private ImageToggleButton currentSessionButton;

private JPanel statusPanel;
public JPanel addressPanel;
private JComboBox addressCombo = UiStyles.createComboBox();
private JPanel contentPanel = new ContentPanel(new BorderLayout());
public JPanel toolbarPanel;
public JToolBar toolBar;
private StormBase engine;
private Viewport topViewport;
/**
 * Maps a frame name to the last URL its history reported. A history change in the top viewport
 * clears it first, so stale child-frame URLs from the previous page do not survive.
 */
private Hashtable viewportUrls = new Hashtable();
private Vector supportedTypes;
/**
 * Loaders currently reported active through applySettings. It also serves as the monitor for that
 * method and for stopLoading.
 */
private Vector activeLoaders = new Vector();
private boolean loadingContent;
/**
 * Together with loadingContent, tracks whether a title arrived during the current top-level load,
 * so the "untitled" label is shown only when none did.
 */
private boolean titleSet;
/**
 * Maps each pop-up IconFrame (key) to the engine Viewport (value) shown in it.
 */
private Hashtable frameWindows = new Hashtable();
private LoginDialog authDialog;
public boolean navigationEnabled = false;
/**
 * Starts at -1, so the first applyFontSize always sees a change and sets the engine's base font
 * property.
 */
private int baseFontSize = -1;
private ControlBus statusAgent;

static {
    // Set in the static initialiser so the property is in place before any engine or connection
    // class reads it.
    System.setProperty("ice.net.httpVersion", "1.0");
    homeUrl = "http://www.examplecorp.example/";
}

public static ClientFrame getInstance() {
    return instance;
}

/**
 * The order of steps matters. getPreferencesInfo creates the menu items whose accelerators
 * getNetworkInfo sets during initLayout. refreshView sets cookiePolicy, which initBrowserEngine
 * reads. The event thread starts first so that actions fired during setup can already be queued.
 */
public BrowserWindow(boolean startup) {
    instance = this;
    initEventThread();

    try {
	// First initial setup
	getPreferencesInfo();
	initLayout();
	createStatusAgent();
    } catch (Exception e) {
	ErrorMessage.showErrorMessage(getTopFrame(), UiStrings.initErrorHeader,
				      UiStrings.initErrorMessage, "");
	e.printStackTrace();
    }

    // history must exist before initBrowserEngine starts the first navigation, because the
    // resulting history events are recorded into it.
    history = new PageHistory();
    refreshView();
    initBrowserEngine(startup);
}

@Override
public void setLayoutMode(int mode) {
    switch(mode) {
    case 1:
	addressComboPanel.remove(sidebarToggle);
	toolBar.removeAll();
	toolBar.add(backButton);
	toolBar.add(forwardButton);
	toolBar.add(reloadButton);
	toolBar.add(homeButton);
	toolBar.add(stopButton);
	toolBar.add(sessionsButton);
	toolBar.add(currentSessionButton);
	break;
    default:
	addressComboPanel.add(sidebarToggle, BorderLayout.WEST);
	toolBar.removeAll();
	toolBar.add(toolbarToggle);
	toolBar.add(backButton);
	toolBar.add(forwardButton);
	toolBar.add(reloadButton);
	toolBar.add(homeButton);
	toolBar.add(stopButton);
	toolBar.add(sessionsButton);
	toolBar.add(currentSessionButton);
	break;
    }
}

@Override
public void setCursor(Cursor c) {
    // On the Mac, set the cursor on the page and the address field as well
    if (OS.isMacintosh()) {
	Component pilotComponent = topViewport.getPilotComponent();
	Component editorComp = addressCombo.getEditor().getEditorComponent();
	if (c.getType() == Cursor.CUSTOM_CURSOR) {
	    if (pilotComponent != null) {
		pilotComponent.setCursor(c);
	    }
	    editorComp.setCursor(c);
	} else {
	    if (pilotComponent != null) {
		pilotComponent.setCursor(Cursor.getDefaultCursor());
	    }
	    editorComp.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}
    }
    super.setCursor(c);
}

@Override
public Insets getInsets() {
    Insets i = super.getInsets();
    if (OS.isBrushedMetal()) {
	return new Insets(i.top, 6, 6, 6);
    } else {
	return i;
    }
}

/**
 * Reloads preference and controller values from their stores, then reapplies font size, cookie
 * policy and the portal page through refreshView.
 */
private void resetState() {
    super.prefPanel.reloadValues();
    super.appController.reloadValues();
    refreshView();
}


/**
 * Stops the web sender first, then the datagram session if one exists.
 */
public void agentStop() {
    super.webPanel.stopSender();
    DatagramSession c = super.webPanel.getWebNet();
    if(c != null) 
	c.stop();
}

/**
 * Flushes the session, then records under the "prineto.viewer" key whether the window is showing
 * and its geometry, and saves the toggle states.
 */
public void agentLeave() {
    DatagramSession c = super.webPanel.getWebNet();
    if(c != null) 
	c.flush();
    setInWorkspace(isShowing(), "prineto.viewer");
    saveGeometry("prineto.viewer");
    saveViewerPrefs();
}

/**
 * A normal reset marks the session as not started and clears the address history. A reset caused
 * by failure keeps the address items, leaves the session marked started and shows the left-session
 * status.
 */
public void agentReset(boolean throughFailure) {
    DatagramSession c = super.webPanel.getWebNet();
    if(c != null)
	c.reset();

    super.webPanel.setSessionStarted(throughFailure == false);
    if (!throughFailure) {
	addressCombo.removeAllItems();
    }

    if(throughFailure) 
	setStatus(UiStrings.leftSessionLabel);
}

public void agentJoin(String cname,  int rtpVersion, 
		      int rtpLives, int rtpAudioPort,
		      URL wbUrl, CipherParameters p,
		      String audioHost, String videoHost, 
		      String transportHost) throws IOException {

    DatagramSession con = super.webPanel.getWebNet();
    
    // With no connection, one is created from the RTP settings, cipher parameters and tunnel URL.
    // The hosts are used only when an existing connection reconnects.
    if(con == null) {
	super.webPanel.startSession(cname, rtpVersion, rtpLives, 
				  rtpAudioPort, p, wbUrl);
    } else {
	try {
	    // The existing connection keeps its own payload type. Only the name, RTP settings, video
	    // host, cipher parameters and tunnel URL are passed in.
	    con.connect(cname, rtpVersion, rtpLives, 
			rtpAudioPort, con.getPayloadType(), videoHost,
			p, wbUrl); 
	} catch (RispException e) {
	    // RispException is passed on to the caller. Any other failure is logged and passed on
	    // too.
	    throw e;
	} catch( Exception f) {
	    System.err.println("Browser got an error rejoining. <" + f + ">");
	    f.printStackTrace();
	    // Any other failure is wrapped in an IOException whose message is the original exception's
	    // text and whose cause is the original exception.
	    throw new IOException(f.toString(), f);
	}
    }
}

/**
 * Unlike agentJoin, this never creates a session. Without an existing connection it only logs, and
 * the call returns normally.
 */
public void agentRejoin(String cname,  int rtpVersion, 
		      int rtpLives, int rtpAudioPort,
		      URL wbUrl, CipherParameters p,
		      String audioHost, String videoHost, 
		      String transportHost) throws IOException {

    DatagramSession con = super.webPanel.getWebNet();
    
    if(con == null) {
	System.out.println("Rejoining WEB "+
			   "but no connection found!");
    } else {
	try {
	    con.reconnect(cname, rtpVersion, rtpLives, 
			rtpAudioPort, con.getPayloadType(), videoHost,
			p, wbUrl); 
	} catch (RispException e) {
	    throw e;
	} catch( Exception f) {
	    System.err.println("Browser got an error rejoining. <" + f + ">");
	    f.printStackTrace();
	    throw new IOException(f.toString(), f);
	}
    }
}

public void setAgentMode(int mode) {
    // Reloads preferences and takes the SDP from the launcher before anything depends on
    // getSession.
    resetState();

    setSession(SessionLauncher.getInstance().getSDP());

    setTitle(Messages.format(UiStrings.viewerSessionTitle, PrinetoMainFrame.getSessionTitle()));
    // Modes 2 and 3 disable navigation. This controls the proxy-call item, the current-session
    // button and every copy of the current-session menu item.
    navigationEnabled = !(mode == 2 || 
			  mode == 3);
    
    if (sipProxyCallItem != null) {
	sipProxyCallItem.setEnabled(navigationEnabled);
    }
    SessionLauncher launcher = SessionLauncher.getInstance();

    PortalConnector portalSession = launcher.getPortalSession();
    String url = null;
    if (portalSession != null) {
	url = portalSession.getSessionCommand();
    }
    if (url == null) {
	url = "http://sessiondirectory/current/";
    }
    currentSessionUrl = url;
    currentSessionButton.setEnabled(navigationEnabled);
    for (int i = 0; i < currentSessionItems.length; i++) {
	currentSessionItems[i].setEnabled(navigationEnabled);
    }

    SessionDescription sd = getSession();
    // For other modes with a known session, a URL left in currentUrl wins and is consumed.
    // Otherwise the welcome page for the session id opens when the portal knows that session, and
    // the directory page opens when it does not.
    if (sd != null &&
	mode != 3 &&
	mode != 2) {
        super.portalPages.setCurrentSession(sd);
        setStatus(Messages.format(UiStrings.joinedSessionLabel,
                                  PrinetoMainFrame.getSessionTitle()));
	if (super.currentUrl != null) {
	    openUrlInFrame(super.currentUrl, "_top");
	    super.currentUrl = null;

	} else {
	    String sessionId = sd.originObject.uniqueId;
	    if (super.portalPages.findSession(sessionId) != null) {
		openUrlInFrame("http://sessiondirectory/welcome/"+
			       sessionId,
			       "_top");
	    } else {
		openUrlInFrame("http://sessiondirectory/", "_top");
	    }
	}

    } else {
	// With no session, or in modes 2 and 3, the portal pages drop their current session.
	super.portalPages.setCurrentSession((SessionDescription)null);

    }

    // Sets which web-panel menus are enabled for each mode. Mode 2 is the only listed mode that
    // skips fixGeometry. An unlisted mode changes no menus.
    switch (mode) {
    case 0:
	super.webPanel.setReceiveMenuEnabled(true);
	super.webPanel.setTransmitMenuEnabled(true);
	fixGeometry();
	break;
    case 1:
	super.webPanel.setControlBrowserSelected(false);
	super.webPanel.setReceiveMenuEnabled(true);
	super.webPanel.setTransmitMenuEnabled(false);
	fixGeometry();
	break;
    case 2:
	super.webPanel.setReceiveMenuEnabled(true);
	super.webPanel.setTransmitMenuEnabled(true);
	break;
    case 3:
	super.webPanel.setReceiveMenuEnabled(true);
	super.webPanel.setTransmitMenuEnabled(true);
	fixGeometry();
	break;
    case 4:
	super.webPanel.setControlBrowserSelected(false);
	super.webPanel.setReceiveMenuEnabled(false);
	super.webPanel.setTransmitMenuEnabled(false);
	fixGeometry();
	break;
    }
}

public void agentStart() {
    // Starts the network session and the web sender, then reapplies restrictions so the transmit
    // menu reflects them once sending is possible.
    super.webPanel.getWebNet().start();
    super.webPanel.startWebSender();
    updateRestrictions();
}

public void setAgentRestrictions(Properties p) {
    restrictionProperties = p;
    updateRestrictions();
}

public boolean isDistributionRestricted() {
    // Returns true if the "restrict.web.no-dist" key is present or restrictionLevel is at least 2.
    // For example, level 1 with no properties gives false, and level 2 gives true.
    boolean res = (restrictionProperties != null &&
		   restrictionProperties.containsKey("restrict.web.no-dist"));
    // Apply any previously found moderation restrictions also
    if (res == false && restrictionLevel >= 2) {
	res = true;
    }
    return res;
}

public void applyModerations(int level) {
    this.restrictionLevel = level;
    updateRestrictions();
}

@Override
public void updateRestrictions() {
    super.webPanel.setTransmitMenuEnabled(!isDistributionRestricted());

    printItem.setEnabled(!isPrintingRestricted());
    if (PrintPreviewDialog.jdk14Plus) {
	printPreviewItem.setEnabled(!isPrintingRestricted());
	pageSetupItem.setEnabled(!isPrintingRestricted());
    }

    super.updateRestrictions();
}

public ValueProvider getInputDevice() {
    return null;
}

public ExtendedValueProvider getOutputDevice() {
    return null;
}

@Override
public void fixGeometry() {
    Rectangle r = getGeometry("prineto.viewer");
    if (r == null) {
	r = new Rectangle(0, 0, 650, 570);
	Point p = DialogPositioner.centerOnScreen(r.getSize());
	r.setLocation(p);
    }
    setBounds(r);
    boolean glu = getInWorkspace("prineto.viewer", true);
    PrinetoMainFrame.selectTools(myName, glu);
    setVisible(glu);
}

public String getSessionInfo() {
    return "ExampleCorp";
}

public String getVersion() {
    return ((browserId != null) ? browserId : "");
}


private void initEventThread() {
    // A new Mailbox replaces eventQueue on every call, but the handler thread is created and
    // started only once.
    eventQueue = new Mailbox();
    if (eventThread == null) {
	eventThread = ThreadUtil.createThread(this, "mStar - Browser EventHandler");
	eventThread.start();
    }
}

public JPanel getSystemInfo() {
    // Builds the address row: the editable combo in the centre and the web panel to the east. Both
    // are hidden when the sidebar preference is off.
    addressComboPanel = new JPanel();
    addressComboPanel.setOpaque(false);

    navigationPanel = new JPanel();
    navigationPanel.setOpaque(false);
    boolean showSidebar = super.appController.isToggleLocation();
    sidebarToggle = new ToggleSwitch(!showSidebar);
    sidebarToggle.setToolTipText(UiStrings.toggleLocationButtonToolTip);
    sidebarToggle.addActionListener(this);

    titleBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), 
				   UiStrings.locationBorderTitle);

    navigationPanel.setLayout(new BorderLayout());
    navigationPanel.add(addressCombo, BorderLayout.CENTER);
    // The combo and its editor start unfocusable so keyboard focus stays with the page.
    // mousePressed makes them focusable, and focusLost turns that off again after a permanent
    // focus loss.
    addressCombo.setFocusable(false);
    addressCombo.getEditor().getEditorComponent().setFocusable(false);
    addressCombo.addMouseListener(this);
    addressCombo.getEditor().getEditorComponent().addMouseListener(this);
    addressCombo.setEditable(true);
    addressCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Heavyweight popups are used so the address list can draw over the engine's components.
    addressCombo.setLightWeightPopupEnabled(false);
    addressCombo.getEditor().addActionListener(this);
    addressCombo.addItemListener(this);
    addressCombo.getEditor().getEditorComponent().addFocusListener(this);
    // With the brushed-metal look, the combo gets a fully transparent background, and the list
    // cells are drawn through a renderer wrapping the original one.
    if (OS.isBrushedMetal()) {
	addressCombo.setBackground(new Color(0, 0, 0, 0));
	addressCombo.setRenderer(new WhiteBackgroundRenderer(addressCombo.
							     getRenderer()));
    }
    addressComboPanel.setLayout(new BorderLayout(1, 0));
    addressComboPanel.add(navigationPanel, BorderLayout.CENTER);
    addressComboPanel.add(super.webPanel, BorderLayout.EAST);

    if (!showSidebar) {
	navigationPanel.setVisible(false);
	super.webPanel.setVisible(false);
    }

    return addressComboPanel;
}

private void initBrowserEngine(boolean startup) {
    // Browser id: MD5 of local identity data and the current time, Base64 encoded
    String init = NetUtil.getLocalHostName() + System.currentTimeMillis() + 
	"spunk" + NetUtil.getCname();
    // The digest is read from the 16-byte array given to the MD5 constructor after computeDigest
    // runs, and those bytes are Base64-encoded into browserId.
    byte[] md5 = new byte[16];  
    MD5 md = new MD5(md5); 
    md.computeDigest(init.getBytes());
    byte[] res = Base64.encode(md5, false);
    browserId = new String(res);

    BrowserUrlStreamHandler.setBrowserId(browserId);

    // These engine properties are set before StormBase is created, so the new engine instance can
    // read them.
    System.setProperty("ice.pilots.html4.cssCursor", "true");
    System.setProperty("ice.pilots.html4.selectButton", "left");
    System.setProperty("ice.pilots.html4.scrollButton", "none");
    System.setProperty("ice.browser.http.agent", TimeBomb.USER_AGENT);
    System.setProperty("ice.browser.emulation", "ie");
    engine = new StormBase();
    engine.setViewportCallback(this);
    engine.setScripterCallback(this);
    engine.setComponentToolkitName("swing");

    // Collect the MIME types supported by the engine's pilots
    supportedTypes = new Vector();
    // Collects every MIME type the engine's pilots handle, for isValidUrl. A pilot listing
    // "application/pdf" among its types is disabled, and none of its types are recorded.
    Enumeration pilots = engine.getPilotFactory().getAllPilotInfos();
    while (pilots.hasMoreElements()) {
	PilotInfo pi = (PilotInfo)pilots.nextElement();
	String [] types = pi.getSupportedContentTypes();
	for (int i = 0; types != null && i < types.length; i++) {
	    if (types[i].equals("application/pdf")) {
		pi.setEnabled(false);
		types = null;
		break;
	    }
	}
	if (types != null) {
	    for (int i = 0; i < types.length; i++) {
		supportedTypes.addElement(types[i]);
	    }
	}
    }
    // Disable PDF rendering
    engine.setMimeTypeEnabled("application/pdf", false);

    // Removes several built-in schemes and routes http, https and mailto through
    // BrowserUrlStreamHandler. The JDK lets a URL stream handler factory be installed only once
    // per JVM; a second setURLStreamHandlerFactory call throws an Error.
    URLStreamHandlerFactory f = new URLStreamHandlerFactory();
    URLStreamHandlerFactory.removeStreamHandler( "news" );
    URLStreamHandlerFactory.removeStreamHandler( "dom" );
    URLStreamHandlerFactory.removeStreamHandler( "sitemap" );
    URLStreamHandlerFactory.removeStreamHandler( "about" );
    URLStreamHandlerFactory.removeStreamHandler( "doc" );

    URLStreamHandlerFactory.addStreamHandler("https", BrowserUrlStreamHandler.class.getName());
    URLStreamHandlerFactory.addStreamHandler("http", BrowserUrlStreamHandler.class.getName());
    URLStreamHandlerFactory.addStreamHandler("mailto", BrowserUrlStreamHandler.class.getName());

    URL.setURLStreamHandlerFactory(f);
    // Page caching is turned off for HTTP connections, and image entries expire at once, so every
    // load goes to the network.
    CacheManager cm = new CacheManager();
    cm.useCache(false);
    HttpURLConnection.setCacheManager(cm);
    // Don't keep images cached either
    ImageCache.getInstance().setExpire(0);
 
    cookieManager = new CookieManager();
    HttpURLConnection.setCookieManager(cookieManager);

    // Unless cookies are refused, earlier cookies are read from the "cookies" file in the user
    // directory and expired ones are dropped. A read failure is only logged, and startup continues
    // with an empty store.
    if (!cookiePolicy.equals("refuse")) {
	File file = new File(NetUtil.getUserDir(), "cookies");
	if (file.exists()) {
	    try {
		FileInputStream fis = new FileInputStream(file);
		try {
		    ObjectInput in = new ObjectInputStream(fis);
		    cookieManager.readCookies(in);
		    in.close();
		} finally {
		    fis.close();
		}
		cookieManager.removeAllExpiredCookies();
	    } catch (Exception e) {
		System.err.println("Error when reading cookies from disk. <"+e+">");
	    }
	}
    }
    // From here on, every cookie the manager is about to accept goes through vetoableChange.
    cookieManager.addVetoableChangeListener(this);
 
    AuthenticationManager authenticationManager = new AuthenticationManager();
    HttpURLConnection.setAuthenticationManager(authenticationManager);
    authenticationManager.addAuthenticationListener(this);

    engine.addPropertyChangeListener(this, null);
    PilotFactory pf = engine.getPilotFactory();
    // The engine's original pilot factory is wrapped, so SessionPilotFactory can delegate to it.
    engine.setPilotFactory( new SessionPilotFactory(pf, this) );
    engine.setURLClassLoaderFactory(new ComponentClassLoaderFactory(super.sessionControl.getTrustManager(), contentPanel));

    String startUrl = null;
    // At startup with "start page is home" set, the configured home page opens first. In every
    // other case the session directory opens.
    if (startup) {
	if (super.appController.isStartPageHome()) {
	    startUrl = super.appController.getHomePage();
	}
    } 
    if (startUrl == null) {
	startUrl = "http://sessiondirectory/";
    }
    openUrlInFrame(startUrl, "_top");
    addressCombo.getEditor().setItem(startUrl);

    // Looked up after the first render request. createTopLevelContainer may already have set
    // topViewport for the first viewport the engine creates.
    topViewport = engine.findViewportByName("_top");
}

public void getNetworkInfo() {
    // Loads the logo images, builds the toolbar and its buttons, and wires accelerators and
    // tooltips. It relies on backItems, forwardItems, stopItems, reloadItem, homeItem and
    // currentSessionItems already existing from getPreferencesInfo.
    try {
	plainLogo = ImageLoader.getResourceImage("prineto/img/plain_logo.jbm");
	busyLogo = ImageLoader.getResourceImage("prineto/img/busy_logo.gif");
    } catch (Exception e) {
	System.err.println("Error loading logo images: " + e.toString());
    }
    if (OS.isBrushedMetal()) {
	logoLabel = new ImagePanel(plainLogo, true, true, false, new Color(160, 160, 160));
    } else { 
	logoLabel = new ImagePanel(plainLogo, true, true, false, getBackground());
    }
    logoLabel.setToolTipText(UiStrings.gotoHomepageToolTip);
    logoLabel.addMouseListener(this);
    logoPanel = new JPanel();
    logoPanel.setOpaque(false);
    logoPanel.add(logoLabel);

    toolBar = UiStyles.createToolBar();
    toolBar.setOpaque(false);
    toolbarPanel = new JPanel(new BorderLayout());
    toolbarPanel.setOpaque(false);
    boolean showToolbar = super.appController.isToggleButtons();
    
    toolbarToggle = new ToggleSwitch(!showToolbar);
    toolbarToggle.setToolTipText(UiStrings.toggleButtonsButtonToolTip);
    toolbarToggle.addActionListener(this);

    try {
	forwardImage = ImageLoader.getResourceImage(FORWARD_ICON_PATH);
	backImage = ImageLoader.getResourceImage(BACK_ICON_PATH);
	reloadImage = ImageLoader.getResourceImage(RELOAD_ICON_PATH);
	homeImage = ImageLoader.getResourceImage(HOME_ICON_PATH);
	stopImage = 
	    ImageLoader.getResourceImage(STOP_ICON_PATH);
	sessionsImage = ImageLoader.getResourceImage(SESSIONS_ICON_PATH);
	currentSessionImage = ImageLoader.getResourceImage(CURRENT_SESSION_ICON_PATH);
    } catch (Exception e3) {
	System.err.println("Error loading image: " + e3.toString());
    }

    // Mac and non-Mac systems get different button classes. Both take the same not-selected flag
    // and icon image.
    if (OS.isMacintosh()) {
	backButton = new MacButton(false, backImage);
	forwardButton = new MacButton(false, forwardImage);
	stopButton = new MacButton(false, stopImage);
	reloadButton = new MacButton(false, reloadImage);
	homeButton = new MacButton(false, homeImage);
	sessionsButton = new MacButton(false, sessionsImage);
	currentSessionButton = new MacButton(false, currentSessionImage);
    } else {
	backButton = new XpButton(false, backImage);
	forwardButton = new XpButton(false, forwardImage);
	stopButton = new XpButton(false, stopImage);
	reloadButton = new XpButton(false, reloadImage);
	homeButton = new XpButton(false, homeImage);
	sessionsButton = new XpButton(false, sessionsImage);
	currentSessionButton = new XpButton(false, currentSessionImage);
    }
    backButton.setFocusable(false);
    forwardButton.setFocusable(false);
    stopButton.setFocusable(false);
    reloadButton.setFocusable(false);
    homeButton.setFocusable(false);
    sessionsButton.setFocusable(false);
    currentSessionButton.setFocusable(false);

    // Each accelerator is converted by controlToMeta and set on menu index 0. The button tooltip
    // shows the same keystroke, so the menu and the button describe one shortcut.
    KeyStroke backKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemBackAccelerator));
    backItems[0].setAccelerator(backKeyStroke);
    backButton.setToolTipText(UiStrings.backButtonToolTip +
	", " + UiStyles.keyStrokeToText(backKeyStroke));
    KeyStroke forwardKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemForwardAccelerator));
    forwardItems[0].setAccelerator(forwardKeyStroke);
    forwardButton.setToolTipText(UiStrings.forwardButtonToolTip +
	", " + UiStyles.keyStrokeToText(forwardKeyStroke));
    KeyStroke stopKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemStopAccelerator));
    stopItems[0].setAccelerator(stopKeyStroke);
    stopButton.setToolTipText(UiStrings.stopButtonToolTip +
	", " + UiStyles.keyStrokeToText(stopKeyStroke));
    KeyStroke reloadKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemReloadAccelerator));
    reloadItem.setAccelerator(reloadKeyStroke);
    reloadButton.setToolTipText(UiStrings.reloadButtonToolTip +
	", " + UiStyles.keyStrokeToText(reloadKeyStroke));
    KeyStroke homeKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemHomeAccelerator));
    homeItem.setAccelerator(homeKeyStroke);
    homeButton.setToolTipText(UiStrings.homeButtonToolTip +
	", " + UiStyles.keyStrokeToText(homeKeyStroke));
    sessionsButton.setToolTipText(UiStrings.sessionsButtonSessionsToolTip);
    KeyStroke currKeyStroke = KeyStroke.getKeyStroke(
	NetUtil.controlToMeta(UiStrings.slidesMenuItemRoomAccelerator));
    currentSessionItems[0].setAccelerator(currKeyStroke);
    currentSessionButton.setToolTipText(UiStrings.roomButtonToolTip +
	", " + UiStyles.keyStrokeToText(currKeyStroke));

    // Buttons share action commands with the matching menu items, so both go through the same
    // handleGlobalMenuEvent branch.
    backButton.setActionCommand("backaction");
    forwardButton.setActionCommand("fwdaction");
    reloadButton.setActionCommand("reloadaction");
    homeButton.setActionCommand("homeaction");
    stopButton.setActionCommand("stopaction");
    sessionsButton.setActionCommand("portallistaction");
    currentSessionButton.setActionCommand("currentsessionaction");

    backButton.addActionListener(this);
    forwardButton.addActionListener(this);
    stopButton.addActionListener(this);
    reloadButton.addActionListener(this);
    homeButton.addActionListener(this);
    sessionsButton.addActionListener(this);
    currentSessionButton.addActionListener(this);

    // Back and forward start disabled until history has entries. Stop starts enabled. Current
    // session stays disabled until setAgentMode enables navigation.
    backButton.setEnabled(false);
    backItems[0].setEnabled(false);
    forwardButton.setEnabled(false);
    forwardItems[0].setEnabled(false);

    stopButton.setEnabled(true);
    stopItems[0].setEnabled(true);

    currentSessionButton.setEnabled(false);
    currentSessionItems[0].setEnabled(false);

    toolBar.add(backButton);
    toolBar.add(forwardButton);
    toolBar.add(reloadButton);
    toolBar.add(homeButton);
    toolBar.add(stopButton);
    toolBar.add(sessionsButton);
    toolBar.add(currentSessionButton);

    toolbarPanel.add(toolBar, BorderLayout.WEST);

    if (!showToolbar) {
	toolBar.setVisible(false);
    }
}

@Override
public void focusContent() {
    contentPanel.requestFocus();
}

@Override
public JMenuItem[] getMenuItems() {
    // Copies of the menu items for the main frame
    JMenuItem[] js= new JMenuItem[2];
    js[0]= copyMenuItem(openItems[0]);
    js[1]= copyMenu(mainMenu);
    return js;
}

private JMenu copyMenu(JMenu menu) {
    // Recursive. JMenu.getItem returns null for entries that are not menu items, such as
    // separators, so a null entry becomes a separator in the copy.
    if (menu == null) return null;

    JMenu newMenu = UiStyles.createMenu(menu.getText());
    newMenu.setMnemonic(menu.getMnemonic());

    for (int i = 0; i < menu.getItemCount(); i++) {
	JMenuItem mi = menu.getItem(i);
	if (mi != null) {
	    if (mi instanceof JMenu) {
		newMenu.add(copyMenu((JMenu)mi));
	    } else {
		newMenu.add(copyMenuItem(mi));
	    }
	} else {
	    newMenu.addSeparator();
	}
    }

    return newMenu;
}

private JMenuItem copyMenuItem(JMenuItem jmi) {
    // A checkbox copy starts with the original's state and is linked to it through the web panel.
    // A plain copy reports to this window and is tracked so later enabling reaches it. Both copy
    // the enabled state, command, mnemonic and accelerator.
    JMenuItem newItem;

    if (jmi instanceof JCheckBoxMenuItem) {
	newItem = UiStyles.createCheckBoxMenuItem(jmi.getText());
	((JCheckBoxMenuItem)newItem).setSelected(((JCheckBoxMenuItem)jmi).getState());
	super.webPanel.addRelatedMenuItem(jmi, newItem);

    } else {
	newItem = UiStyles.createMenuItem(jmi.getText());
	newItem.addActionListener(this);
	trackItemCopy(jmi, newItem);
    }
    newItem.setEnabled(jmi.isEnabled());
    newItem.setActionCommand(jmi.getActionCommand());
    newItem.setMnemonic(jmi.getMnemonic());
    newItem.setAccelerator(jmi.getAccelerator());

    return newItem;
}

private void trackItemCopy(JMenuItem jmi, JMenuItem copy) {
    // Grows the matching array by one. For example, copying backItems[0] when backItems has length
    // 1 gives a two-element array holding the original and the copy. Copies of other items are not
    // tracked and keep the enabled state they were copied with.
    if (jmi == openItems[0]) {
	JMenuItem[] tmp = new JMenuItem[openItems.length+1];
	System.arraycopy(openItems, 0, tmp, 0, openItems.length);
	tmp[tmp.length-1]= copy;
	openItems= tmp;
    } else if (jmi == backItems[0]) {
	JMenuItem[] tmp = new JMenuItem[backItems.length+1];
	System.arraycopy(backItems, 0, tmp, 0, backItems.length);
	tmp[tmp.length-1]= copy;
	backItems= tmp;
    } else if (jmi == forwardItems[0]) {
	JMenuItem[] tmp = new JMenuItem[forwardItems.length+1];
	System.arraycopy(forwardItems, 0, tmp, 0, forwardItems.length);
	tmp[tmp.length-1]= copy;
	forwardItems= tmp;
    } else if (jmi == stopItems[0]) {
	JMenuItem[] tmp = new JMenuItem[stopItems.length+1];
	System.arraycopy(stopItems, 0, tmp, 0, stopItems.length);
	tmp[tmp.length-1]= copy;
	stopItems= tmp;
    } else if (jmi == currentSessionItems[0]) {
	JMenuItem[] tmp = new JMenuItem[currentSessionItems.length+1];
	System.arraycopy(currentSessionItems, 0, tmp, 0, currentSessionItems.length);
	tmp[tmp.length-1]= copy;
	currentSessionItems= tmp;
    }
}

public void getPreferencesInfo() {
    // Creates the File-menu and web-menu items and gives each an action command that
    // handleGlobalMenuEvent or handleAction recognises. The SIP menu exists only when GlobalFlag
    // is true, and the rejoin test item only when the "mstar.rejointest" system property is set.
    openItems = new JMenuItem[1];
    openItems[0] = UiStyles.createMenuItem(UiStrings2.fileMenuItemOpenName);
    openItems[0].setMnemonic(UiStrings2.fileMenuItemOpenMnemonic);
    openItems[0].setAccelerator(
	KeyStroke.getKeyStroke(NetUtil.controlToMeta(UiStrings.fileMenuItemOpenAccelerator)));
    printItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPrintName);
    printItem.setMnemonic(UiStrings.fileMenuItemPrintMnemonic);
    printItem.setAccelerator(
	KeyStroke.getKeyStroke(NetUtil.controlToMeta(UiStrings.fileMenuItemPrintAccelerator)));
    if (PrintPreviewDialog.jdk14Plus) {
	printPreviewItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPrintPreviewName);
	printPreviewItem.setMnemonic(UiStrings.fileMenuItemPrintPreviewMnemonic);
	pageSetupItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPageSetupName);
	pageSetupItem.setMnemonic(UiStrings.fileMenuItemPageSetupMnemonic);
    }

    if(GlobalFlag.getValue()) { 
	sipMenu = UiStyles.createMenu("SIP");
	sipStatusItem = UiStyles.createMenuItem("Status");
	sipCallItem = UiStyles.createMenuItem("Place Call");
	sipProxyCallItem = UiStyles.createMenuItem("Proxy Call");
	sipProxyCallItem.setEnabled(false);
	sipMenu.add( sipStatusItem ); 
	sipMenu.add( sipCallItem );
	sipMenu.add( sipProxyCallItem );
    }

    if(System.getProperty("mstar.rejointest") != null) {
	rejoinTestItem = UiStyles.createMenuItem("Rejoin session");
	rejoinTestItem.setActionCommand("rejoin-test");
	rejoinTestItem.addActionListener(this);
	rejoinTestItem.setEnabled(true);
	insertFileItem(rejoinTestItem); 
    }


    openItems[0].setActionCommand("openaction");
    openItems[0].addActionListener(this);
    printItem.setActionCommand("File->Print");
    printItem.addActionListener(this);
    if (PrintPreviewDialog.jdk14Plus) {
	printPreviewItem.setActionCommand("File->PrintPreview");
	printPreviewItem.addActionListener(this);
	pageSetupItem.setActionCommand("File->PageSetup");
	pageSetupItem.addActionListener(this);
    }

    if(sipCallItem != null && sipStatusItem != null) {
	sipCallItem.setActionCommand( "sipcallaction" );
	sipStatusItem.setActionCommand( "sipstatusaction" );
	sipProxyCallItem.setActionCommand( "sipcallproxyaction" );
	sipCallItem.addActionListener(this);
	sipStatusItem.addActionListener(this);
	sipProxyCallItem.addActionListener(this);
    }

    insertFileItemSeparator();
    insertFileItem(printItem);
    if (PrintPreviewDialog.jdk14Plus) {
	insertFileItem(printPreviewItem);
	insertFileItem(pageSetupItem);
    }
    insertFileItemSeparator();
    if( sipMenu != null ) 
	insertFileItem( sipMenu );
    insertFileItem(openItems[0]);

    // The web panel supplies the menu. The navigation items are appended after its own entries,
    // between separators.
    mainMenu = super.webPanel.getWebMenu();

    addMenu(mainMenu);

    backItems = new JMenuItem[1];
    backItems[0] = UiStyles.createMenuItem(UiStrings.slidesMenuItemBackName);
    backItems[0].setMnemonic(UiStrings.slidesMenuItemBackMnemonic);
    forwardItems = new JMenuItem[1];
    forwardItems[0] = UiStyles.createMenuItem(UiStrings.slidesMenuItemForwardName);
    forwardItems[0].setMnemonic(UiStrings.slidesMenuItemForwardMnemonic);
    reloadItem = UiStyles.createMenuItem(UiStrings.slidesMenuItemReloadName);
    reloadItem.setMnemonic(UiStrings.slidesMenuItemReloadMnemonic);
    homeItem = UiStyles.createMenuItem(UiStrings.slidesMenuItemHomeName);
    homeItem.setMnemonic(UiStrings.slidesMenuItemHomeMnemonic);
    stopItems = new JMenuItem[1];
    stopItems[0] = UiStyles.createMenuItem(UiStrings.slidesMenuItemStopName);
    stopItems[0].setMnemonic(UiStrings.slidesMenuItemStopMnemonic);
    portalListItem = UiStyles.createMenuItem(UiStrings.slidesMenuItemSessionsName);
    portalListItem.setMnemonic(UiStrings.slidesMenuItemSessionsMnemonic);
    currentSessionItems = new JMenuItem[1];
    currentSessionItems[0] = UiStyles.createMenuItem(UiStrings.slidesMenuItemRoomName);
    currentSessionItems[0].setMnemonic(UiStrings.slidesMenuItemRoomMnemonic);
    editBookmarksItem = UiStyles.createMenuItem(UiStrings.slidesMenuItemEditBookmarksName);
    editBookmarksItem.setMnemonic(UiStrings.slidesMenuItemEditBookmarksMnemonic);

    // Add action listeners
    backItems[0].addActionListener(this);
    forwardItems[0].addActionListener(this);
    reloadItem.addActionListener(this);
    homeItem.addActionListener(this);
    stopItems[0].addActionListener(this);
    portalListItem.addActionListener(this);
    currentSessionItems[0].addActionListener(this);
    editBookmarksItem.addActionListener(this);

    // Add action commands
    backItems[0].setActionCommand("backaction");
    forwardItems[0].setActionCommand("fwdaction");
    reloadItem.setActionCommand("reloadaction");
    homeItem.setActionCommand("homeaction");
    stopItems[0].setActionCommand("stopaction");
    portalListItem.setActionCommand("portallistaction");
    currentSessionItems[0].setActionCommand("currentsessionaction");
    editBookmarksItem.setActionCommand("editbookmarksaction");

    // Add menu items
    mainMenu.addSeparator();
    mainMenu.add(backItems[0]);
    mainMenu.add(forwardItems[0]);
    mainMenu.add(reloadItem);
    mainMenu.add(homeItem);
    mainMenu.add(stopItems[0]);
    mainMenu.add(currentSessionItems[0]);
    mainMenu.add(portalListItem);
    mainMenu.addSeparator();
    mainMenu.add(editBookmarksItem);

    setMenusLightWeighted(false);
}

private void createStatusAgent() {
    // Runs its body only once per window. The agent exposes a single "StatusText" property: its
    // setter puts the first value on the status line, and its getter always returns null.
    if (statusAgent != null) {
	return;
    }
    statusAgent = new ControlBus(null, null, "StatusAgent", hashCode(),
				 "The status label agent.");
    SnmpRequestTable table = new SnmpRequestTable();
    PropertyBinding binding = new PropertyBinding();
    class StatusTextCommand
	    implements PropertyInvoker {
	public StatusTextCommand() {
	}

	public String invokeGetter(Message request) {
	    return null;
	}

	public void invokeSetter(Message request, String[] values) {
	    BrowserWindow.this.setStatus(values[0]);
	}
    }

    binding.configure("StatusText", "Set the text of the status agent label.",
		      new StatusTextCommand(), 1, "String");
    table.register(binding);
    statusAgent.setVariables(table);

}

private void initLayout()  throws Exception {
    // getNetworkInfo must run before the toggle check below, because it creates toolbarToggle and
    // logoPanel. getSystemInfo builds the address row placed at the south edge.
    if (OS.isMacintosh()) {
	northPanel = new JPanel(new BorderLayout());
	northPanel.setOpaque(false);
    } else {
	northPanel = new XpThemePanel();
	northPanel.setLayout(new BorderLayout());
    }

    getNetworkInfo();
    addressPanel = getSystemInfo();
    northPanel.add(logoPanel, BorderLayout.EAST);
    if (toolbarToggle.isSelected()) {
	logoPanel.setVisible(false);
    }
    northPanel.add(toolbarPanel, BorderLayout.CENTER);
    northPanel.add(addressPanel, BorderLayout.SOUTH);

    JPanel contentBorderPanel = new JPanel();
    contentBorderPanel.setLayout(new BorderLayout());
    contentBorderPanel.setBorder(UiStyles.createBevelBorder());
    contentBorderPanel.add(contentPanel, BorderLayout.CENTER);

    statusPanel = getStatusPanel();
    statusPanel.setLayout(new BorderLayout());
    JLabel statuslabel = createStatusLabel();
    statusPanel.add(statuslabel,BorderLayout.CENTER);

    JPanel rootPanel = new JPanel();
    if (OS.isBrushedMetal()) {
	rootPanel.setOpaque(false);
    }
    rootPanel.setLayout(new BorderLayout());
    rootPanel.add(contentBorderPanel, BorderLayout.CENTER);
    rootPanel.add(northPanel, BorderLayout.NORTH);

    getContentPane().add(rootPanel, BorderLayout.CENTER);


    this.setTitle(UiStrings.viewerTitle);
    pack();
}

public void onAuthenticationEvent(AuthenticationEvent e) {
    // The dialog is created once and reused. Its message names the location and adds the realm
    // only when the realm is non-empty. Cancelling makes the connection give up, and the stored
    // password is cleared after each prompt.
    Authentication authentication = e.getAuthentication();
    if (authDialog == null) {
	authDialog = new LoginDialog(getTopFrame(), UiStrings.authorizationHeader,
						  UiStrings.authorizationMessage, true);
    }
    String authMsg = "";
    Vector params = new Vector();
    params.add(authentication.getLocation());
    if (authentication.getRealm() != null && authentication.getRealm().length() > 0) {
	params.add(authentication.getRealm());
	authMsg = Messages.format(UiStrings.authorizationExtraProtectedInfo, params);
    } else {
	authMsg = Messages.format(UiStrings.authorizationExtraInfo, params);
    }

    authDialog.setMessage(authMsg);
    authDialog.setVisible(true);
    if (authDialog.isConfirmed()) {
	authentication.setUserName(authDialog.getUserName());
	authentication.setPassword(authDialog.getPassword());
    } else {
	authentication.setGiveUp(true);
    }
    authDialog.setPassword("");
}

@Override
public void refreshView() {
    applyFontSize();
    onUpdate();
    loadCookiePolicy();
    reloadPortalPage();
}

public void reloadPortalPage() {
    // Only the two session-directory listing pages are reloaded. Any other current page is left
    // alone.
    String url = getUpdateUrl();
    if ("http://sessiondirectory/".equals(url) ||
	"http://sessiondirectory/portals/".equals(url)) {
	openUrlInFrame(url, "_top");
    }
}

public void onUpdate() {

} 

public void applyFontSize() {
    // Acts only when the configured size changes. It then sets the engine property and reloads the
    // top page and each pop-up frame. A pop-up uses its recorded URL, or its pilot's base location
    // when no URL is recorded.
    int fontSize = super.appController.getFixedFontSize();
    if (baseFontSize != fontSize) {
	baseFontSize = fontSize;
	System.setProperty("ice.pilots.html4.baseFontSize",
			   String.valueOf(fontSize));
	String url = getUpdateUrl();
	if (url != null && 
	    url.length() > 0) {
	    openUrlInFrame(url, "_top");
	}
	Enumeration enumeration = frameWindows.elements();
	while (enumeration.hasMoreElements()) {
	    Viewport viewport = (Viewport) enumeration.nextElement();
	    if (viewport != null) {
		String location = getToolInfo(viewport.getName());
		if (location == null
		    && viewport.getPilot() != null
		    && viewport.getPilot().getBaseLocation() != null)
		    location = viewport.getPilot().getBaseLocation().toString();
		if (location != null)
		    openUrlInFrame(location, viewport.getName());
	    }
	}
    }
}

public void loadCookiePolicy() {
  // A missing setting falls back to "prompt".
  cookiePolicy = super.appController.getCookieAction();
  if (cookiePolicy == null) {
      cookiePolicy = "prompt";
  }
}

@Override
public void addMouseListener(MouseListener l) {
    savedMouseListener = l;
    super.addMouseListener(l);
}

@Override
public void removeMouseListener(MouseListener l) {
    if (savedMouseListener == l) {
	if (topViewport.getContainer() != null) {
	    topViewport.getContainer().removeMouseListener(l);
	}
	savedMouseListener = null;
    }
    super.removeMouseListener(l);
}

private void handlePropertyChange(PropertyChangeEvent e) {
    // Only events from a Viewport are handled. A load "begin" resets the title state and returns.
    // A load "end" labels the page untitled when no title arrived, registers DOM mouse listeners
    // on HTML documents and announces the viewport name.
    if (!(e.getSource() instanceof Viewport)) {
	return;
    }
    Viewport v = (Viewport)e.getSource();
    if ("contentLoading".equals(e.getPropertyName())) {
	if ("begin".equals(e.getNewValue())) {
	    loadingContent = true;
	    titleSet = false;
	    return;
	} else if ("end".equals(e.getNewValue()) && v.getPilot() != null) {
	    loadingContent = false;
	    if (!titleSet) {
		titleBorder.setTitle(" " + UiStrings.urlBorderTitleUntitled + " ");
		navigationPanel.repaint();
	    }
	    if (v.getPilot() instanceof ThePilot) {
		DDocument d = (DDocument)((ThePilot)v.getPilot()).getDocument();
		if (d != null) {
		    d.addEventListener("mousedown", this, false);
		    d.addEventListener("mouseup", this, false);
		    d.addEventListener("click", this, false);
		}
	    }
	    // The saved listener is removed before it is added, so a viewport that loads again does
	    // not collect duplicate listeners.
	    if (savedMouseListener != null) {
		UiStyles.removeMouseListenerRecursively(savedMouseListener,
							v.getContainer());
		UiStyles.addMouseListenerRecursively(savedMouseListener,
						     v.getContainer());
	    }
	    super.sessionControl.sendChatMessage(v.getName());
	}
    }

    boolean top = (v == topViewport);

    // This code updates the known history.
    // It handles more than one browser frame, to support frames inside frames.

    if ("history".equals(e.getPropertyName()) && "modified".equals(e.getNewValue())) {
	// A history change records the frame's URL, shares it with the session and updates the address
	// field. Top-level changes clear the URLs of the previous page's frames first.
	String url = engine.getHistoryManager().getCurrentLocation(v.getId()).toString();

	if (top) {
	    viewportUrls.clear();
	}
	viewportUrls.put(v.getName(), url);
	super.sessionControl.sendCommand(v.getName(), url);
	confirmAndOpen(url);

	boolean systemLink = false;
	if (top) {
	    // The join id lies between "/join/" and "?". For example,
	    // ".../join/abc?selectmedia=true&audio=on&video=off" gives the part "abc" and a selection
	    // of just "audio". The "selectmedia" pair is skipped because its value is not "on".
	    if (url.startsWith("http://sessiondirectory/join/")) {
		int n1 = url.indexOf("/join/") + 6;
		int n2 = url.indexOf("?");
		String part=null;
		if (n2 < 0) {
		    part = url.substring(n1);
		} else {
		    part= url.substring(n1, n2);
		}
		try {
		    InputStream is = null;
		    Vector selected = null;
		    if ((n2= url.indexOf("?selectmedia=true")) != -1) {
			selected= new Vector();
			url = URLDecoder.decode(url.substring(n2+1));
			// Tokens are read in name/value pairs. A trailing name with no value makes nextToken
			// throw, and the launch error dialog below reports it.
			StringTokenizer mst= new StringTokenizer(url,"&=");
			while(mst.hasMoreTokens()) {
			    String mk= mst.nextToken();
			    String mv= mst.nextToken();
			    if(mv.equalsIgnoreCase("on")) {
				selected.addElement(mk);
			    }
			}
		    }
		    // Without a media selection, the SDP stream is launched unchanged. With one, only
		    // media descriptions whose protocol was selected are kept, and the rebuilt SDP text is
		    // launched. An empty selection is an error.
		    if (selected == null) {
			is = new URL("http://sessiondirectory/sessions/"+part).openStream();
		    } else if (selected.isEmpty()){
			throw new IllegalArgumentException("No media selected!");
		    } else {
			String sdpStr= readText(new URL("http://sessiondirectory/sessions/"+part).openStream());
			SessionDescription sd= new SessionDescription(sdpStr);
			Vector mds= new Vector();
			for(int i=0;i<sd.mediaDescriptions.length;i++) {
			    if(selected.contains(sd.mediaDescriptions[i].getProtocol())) {
				mds.addElement(sd.mediaDescriptions[i]);
			    }
			}
			MediaDescription[] md= new MediaDescription[mds.size()];
			mds.copyInto(md);
			sd.mediaDescriptions= md;

			sdpStr= sd.toString();
			is = new ByteArrayInputStream(sdpStr.getBytes());
		    }
		    preLaunch(is);
		} catch (Exception k) {
		    ErrorMessage.showErrorMessage(getTopFrame(),
			UiStrings.launchErrorHeader, UiStrings.launchErrorMessage, "");
		    k.printStackTrace();
		}
		// Join links are marked as system links, so they never enter the page history.
		systemLink = true;
	    }
	}

	if (!systemLink) {
	    BrowserHistoryItem he = new BrowserHistoryItem(url, v.getName());
	    // An event equal to a pending entry, either for this frame or for "_top", consumes that
	    // entry and returns. An unmatched event drops all pending entries and is recorded
	    // normally.
	    if (!pendingEntries.isEmpty()) {
		if (pendingEntries.remove(he)) {
		    return;
		} else if (pendingEntries.remove(new BrowserHistoryItem(url, "_top"))) {
		    return;
		} else {
		    pendingEntries.clear();
		}
	    }
	    history.navigateTo(he);
	    updateNavigationButtons();
	}

    } else if ("statusLine".equals(e.getPropertyName())) {
	String action = e.getNewValue().toString();
	// An empty status is replaced by a single space before it is shown.
	if (action.length() == 0) {
	    action = " ";
	}
	setStatus(action);

    } else if (top && "title".equals(e.getPropertyName()) && loadingContent) {
	titleSet = true;
	String title = null;
	if (e.getNewValue() != null &&
	    ((String)e.getNewValue()).trim().length() > 0) {
	    title = e.getNewValue().toString();
	} else {
	    title = UiStrings.urlBorderTitleUntitled;
	}

	titleBorder.setTitle(" " + title + " ");
	navigationPanel.repaint();
    }
}

public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
    // Only new Cookie values are filtered. Under "prompt", the domain comes from the first token
    // containing "domain="; for "id=1; domain=.site.test; path=/" the dialog names '.site.test'.
    // Choosing the first button accepts. A refusal, or any policy other than allow or prompt,
    // throws the veto.
    if ("Cookie".equals(e.getPropertyName()) && e.getNewValue() != null) {
	if (cookiePolicy.equals("allow")) {
	    return;
	} else if (cookiePolicy.equals("prompt")) {
	    String domain = "the server";
	    StringTokenizer st = new StringTokenizer(String.valueOf(e.getNewValue()), ";");
	    while (st.hasMoreTokens()) {
		String cookieToken = st.nextToken();
		int i = cookieToken.indexOf("domain=");
		if (i != -1) {
		    domain = '\'' + cookieToken.substring(i+7).trim() + '\'';
		    break;
		}
	    }

	    String title = UiStrings.confirmCookieHeader;
	    String message = Messages.format(UiStrings.confirmCookieMessage, domain);
	    if (JOptionPane.showOptionDialog(getTopFrame(),
					     message, title,
					     JOptionPane.YES_NO_OPTION,
					     JOptionPane.QUESTION_MESSAGE,
					     null, UiStrings2.yesNoButtons,
					     UiStrings2.yesNoButtons[0]) == 0) {
		return;
	    }
	}
	throw new PropertyVetoException("Refused!", e);
    }
}

public void handleEvent(Event e) {
    // Presses of any button other than 0 have their default action cancelled. For button 0 with
    // type id 1, the target's ancestors are walked.
    if (e instanceof DOMUIEvent) {
	DOMUIEvent me = (DOMUIEvent)e;
	if (me.getButton() != 0) {
	    e.preventDefault();
	} else if (me.getButton() == 0 &&
		   me.getTypeId() == 1) {
	    // Mark navigation when a link, image map area or submit button was hit
	    DNode n = (DNode)me.getTarget();
	    // Walks from the event target up through its parents. Anchors and image-map areas stop the
	    // walk once found.
	    while (n != null) {
		if (n instanceof DAnchorElement) {
		    super.sessionControl.setSlidesEnabled(true);
		    break;
		} else if (n instanceof DAreaElement) {
		    super.sessionControl.setSlidesEnabled(true);
		    break;
		} else if (n instanceof DInputElement &&
			   "submit".equals(((DInputElement)n).getType())) {
		    super.sessionControl.setSlidesEnabled(true);
		}
		n = (DNode)n.getParentNode();
	    }
	}
    }
}

private void confirmAndOpen(String url) {
    // Leaves the field alone while the user is editing it. Otherwise it shows the decoded URL with
    // the caret at the end and closes the popup. Any exception here is swallowed.
    try {
	if (addressCombo.hasFocus() ||
	    addressCombo.getEditor().getEditorComponent().hasFocus()) {
	    return;
	}

	String decodedUrl = NetUtil.urlDecode(url);
	if (!(url.equals(addressCombo.getEditor().getItem()))) {
	    JTextField field = (JTextField)addressCombo.getEditor().getEditorComponent();
	    field.setCaretPosition(0);
	    field.select(0, 0);
	    field.setText(decodedUrl);
	    field.setCaretPosition(decodedUrl.length());
	    addressCombo.hidePopup();
	}
    } catch (Exception e) {
    }
}

@Override
public void openUrlInFrame(String url, String frameId) {
    navigate(url, frameId, false);
}

private void navigate(String url, String frameName, boolean forceReload) {
    // A top-level load of a URL already in the address list, when not a forced reload, turns
    // slides off. Every load URL-encodes the address and aborts active loaders before rendering.
    if (!forceReload && "_top".equals(frameName) && isInAddressItems(url)) {
	super.sessionControl.setSlidesEnabled(false);
    }

    url = NetUtil.urlEncode(url);
    stopLoading();
    engine.renderContent(url, null, frameName);
}

public void openSession(String frameName, String url, boolean popup, boolean allowedFocus, boolean preview) {

    // Ignored unless this is a preview or receiving slides is selected. A frame name the engine
    // does not know is logged and skipped.
    if (!(preview || super.webPanel.isReceiveSlidesSelected())) {
	return;
    }
    try {
	Viewport v = engine.findViewportByName(frameName);
	if (v != null) {
	    openUrlInFrame(url, frameName);
	    if (popup) {
		popup();
	    }

	    if (super.webPanel.isReceiveSlidesSelected()) {
		PrinetoMainFrame.showViewer(false);
	    }

	    if (v == topViewport) {
		setStatus(Messages.format(UiStrings.statusReceiveLabel, url));
		if (allowedFocus) {
		    // While the user is typing, the received URL is added at the top of the list and the
		    // editor's text and caret are put back, so the edit survives. Either way, a URL that
		    // already heads the list is not inserted again.
		    if (addressCombo.hasFocus() ||
			addressCombo.getEditor().getEditorComponent().hasFocus()) {
			if (!url.equals((String)addressCombo.getItemAt(0)) &&
			    addressCombo.getEditor().getEditorComponent() instanceof JTextComponent) {
			    JTextComponent tc = (JTextComponent)addressCombo.
				getEditor().getEditorComponent();
			    int offset = tc.getCaretPosition();
			    String item = tc.getText();
			    addressCombo.insertItemAt(url, 0);
			    addressCombo.hidePopup();
			    tc.setText(item);
			    tc.setCaretPosition(offset);
			}
		    } else {
			if (!url.equals((String)addressCombo.getItemAt(0))) {
			    addressCombo.insertItemAt(url, 0);
			    addressCombo.hidePopup();
			}
		    }
		}
	    }

	    // Only a real (non-preview) display announces the URL as the session title, and only while
	    // slides are being sent.
	    if (super.webPanel.isSendingSlides() && !preview) {
		super.sessionControl.setTitle(url);
	    }

	} else {
	    System.err.println("BROWSER: ignoring display '" + url + 
			       "', no such frame '" + frameName + "'");
	}
    } catch (Exception e) {
	System.err.println("Browser displayURL " + e);
	e.printStackTrace();
    }
}

@Override
public String getUpdateUrl() {
    String res = getToolInfo("_top");
    if (res != null) {
      return res;
    } else {
      return "";
    }
}

private String getToolInfo(String frame) {
    return (String)viewportUrls.get(frame);
}

public String[][] getLinkTable() {
    // Row 0 holds frame names and row 1 their URLs, in depth-first order. The top viewport always
    // comes first, even with "". Child frames appear only when a URL has been recorded for them.
    Vector requestedFrames = new Vector();
    Vector requestedUrls = new Vector();

    requestedFrames.addElement(topViewport.getName());
    requestedUrls.addElement(getUpdateUrl());
    collectFrameUrls(topViewport, requestedFrames, requestedUrls);

    String[][] frameTable = new String[2][requestedFrames.size()];
    requestedFrames.copyInto(frameTable[0]);
    requestedUrls.copyInto(frameTable[1]);
    return frameTable;
}

private void collectFrameUrls(Viewport parent, Vector requestedFrames, Vector requestedUrls) {
    // Recurses into every child, including children with no recorded URL, so deeper recorded
    // frames are still found.
    Enumeration e = parent.getChildren();
    while (e != null && e.hasMoreElements()) {
	Viewport v = (Viewport)e.nextElement();
	String toolInfo = getToolInfo(v.getName());
	if (toolInfo != null) {
	    requestedFrames.addElement(v.getName());
	    requestedUrls.addElement(toolInfo);
	}
	collectFrameUrls(v, requestedFrames, requestedUrls);
    }
}

private boolean isInAddressItems(String url) {
    for (int i=0; i<addressCombo.getItemCount(); i++) {
	if (url.equals(addressCombo.getItemAt(i))) {
	    return true;
	}
    }
    return false;
}

public Component getView() {
    return this;
}

public void mouseEntered( MouseEvent evt ) {}

public void mouseExited( MouseEvent evt ) {}

public void mousePressed( MouseEvent evt ) {
    // A press on the combo or its editor makes them focusable and puts focus in the editor. This
    // undoes the unfocusable default from getSystemInfo.
    if (evt.getSource() == addressCombo ||
	evt.getSource() == addressCombo.getEditor().getEditorComponent()) {
	addressCombo.setFocusable(true);
	addressCombo.getEditor().getEditorComponent().setFocusable(true);
	addressCombo.getEditor().getEditorComponent().requestFocus();
    }
}

public void mouseReleased( MouseEvent evt ) {}

public void mouseClicked( MouseEvent evt ) {
    // A null event also opens the home URL. For a real click, the modifiers must equal exactly
    // BUTTON1_MASK, so a left click with modifier keys held does nothing.
    if( evt == null || 
	(evt.getModifiers()==InputEvent.BUTTON1_MASK
	 && evt.getSource() == logoLabel)) {      
	// Left clicked
	focusContent();
	openUrlInFrame(homeUrl, "_top");
    }
}

// Handles selection from the address combo box
public void itemStateChanged(ItemEvent e) {
    // Only selections of strings already in the list open a page. Typed text reaches handleAction
    // through the editor's action event instead.
    int state = e.getStateChange();
    if (state != ItemEvent.SELECTED) // We're only interested in selected events
	return;
    
    String str = (String)e.getItem();
    if (str == null)
	return;

    // Now we check if the selected item is in the combolist.
    int n = addressCombo.getItemCount();
    while (--n >= 0) {
	if (str.compareTo((String)addressCombo.getItemAt(n)) == 0) {
	    openUrlInFrame(str, "_top");
	    return;
	}
    }
}

// Handles actions, including enter pressed in the address combo
private void handleAction( ActionEvent evt ) {
    // The command is interned so the == comparisons against literals below match equal strings.
    String cmd = evt.getActionCommand().intern();

    // The SIP and rejoin checks are separate ifs, not else-ifs. After them, control falls through
    // to the toggle and address checks.
    if ( cmd == "sipstatusaction" ) {
	SipAgent.getInstance().showStatus(this);
    }
    
    if ( cmd == "sipcallaction" ) {
	SessionDescription current = getSession(); 
	// The netless SDP is passed to the SIP agent as null, meaning no session.
	if( current == ClientUtils.getNetlessSDP() ) {
	    current = null;
	}
	SipAgent.getInstance().invite( this, current, 
							       false );
    }
    
    if ( cmd == "rejoin-test" ) {
	SessionLauncher.getInstance().reconnectPortalSession( (String)null );
    }

    if ( cmd == "sipcallproxyaction" ) { 
	SessionDescription current = getSession(); 
	if( current == ClientUtils.getNetlessSDP() ) {
	    current = null;
	}
	SipAgent.getInstance().invite( this, current, 
							       true );
    }
    
    if( evt.getSource() == toolbarToggle ) {
	// A collapsed toolbar hides the logo and keeps only the toggle switch. Expanding restores the
	// full button set in its usual order.
	logoPanel.setVisible(!(toolbarToggle.isSelected()));
	if ( toolbarToggle.isSelected() ) {
	    toolBar.removeAll();
	    toolBar.add(toolbarToggle);
	} else {
	    toolBar.removeAll();
	    toolBar.add(toolbarToggle);
	    toolBar.add(backButton);
	    toolBar.add(forwardButton);
	    toolBar.add(reloadButton);
	    toolBar.add(homeButton);
	    toolBar.add(stopButton);
	    toolBar.add(sessionsButton);
	    toolBar.add(currentSessionButton);
	}
	
	relayout();
	return;
    }

    if( evt.getSource() == sidebarToggle ) {
	navigationPanel.setVisible(!(sidebarToggle.isSelected()));
	super.webPanel.setVisible(!(sidebarToggle.isSelected()));
	relayout();
	return;
    }


    String str = (String)addressCombo.getEditor().getItem();
    // Enter in the address field arrives with the editor text as the command. Text equal to the
    // decoded current URL does nothing beyond focusing the content.
    if (str != null && cmd != null && cmd.compareTo(str) == 0) {
	String name = str.trim();
	focusContent();
	if(!(name.compareTo(NetUtil.urlDecode(getUpdateUrl()))==0)) {
	    if( !isWebUrl(name)) {
		// Non-web input starting with "info:" shows the info text. "log:" shows the log, and
		// "debug:" dumps debug data before showing the log.
		if(name.startsWith("info:")) {
		    showInfo(name);
		    return;
		}
		if(name.equalsIgnoreCase("log:")) {
		    showLog();
		    return;
		}
		if(name.equalsIgnoreCase("debug:")) {
		    AudioAgentWrapper.dumpDebugInfo();
		    showLog();
		    return;
		}

		// Walk up to the nearest existing parent to tell local paths from hosts
		File f = null;
		for(f = new File(name)
			;!f.exists() && f.getParentFile() != null
			;f = f.getParentFile());
		if (f.exists()) {
		    name = "file:/"+ name;
		} else {
		    if (name.indexOf('/') == -1) {
			name = name + '/';
		    }
		    name = "http://" + name;
		}         
	    }

	    super.sessionControl.setSlidesEnabled(true);
	    if (name.startsWith("file:")) {
		name = name.substring(5).replace('\\','/');
		File f = new File(name);
		if( f.exists() && f.isDirectory() && !name.endsWith("/")) {
		    name += '/';
		}

		if( !name.startsWith("/")) {
		    name = '/'+ name;
		}

		if (name.indexOf(' ') != -1) {
		    StringBuffer xx = new StringBuffer(name);
		    for( int i=xx.length()-1
			     ;0 <= i 
			     ;i--) {
			if (xx.charAt(i) == ' ') {
			    xx.replace( i, i+1, "%20" ); 
			}
		    }
		    name = xx.toString();
		}

		name = NetUtil.getCname() + name;
		openUrlInFrame("http://mweb/" + name, "_top");
	    } else if (name.startsWith("mailto:")) {
		showMessage("mailto", name);
	    } else {
		openUrlInFrame(name, "_top");
	    }
	}
	return;
    }
    handleGlobalMenuEvent(evt);
}

@Override
public void handleGlobalMenuEvent(ActionEvent evt) {
    // Cut, copy and paste act on the address editor only while it is the permanent focus owner.
    // Copy first takes any non-empty selection in the top page.
    String command = evt.getActionCommand().intern();
    if (command == "Edit->Cut") {
	JTextComponent jtc = (JTextComponent)addressCombo.getEditor().getEditorComponent();
	try {
	    if (isFocusOwner(jtc)) {
		if (jtc.getSelectedText() != null) {
		    jtc.cut();
		}
	    }
	} catch (Exception e) {
	    if (TimeBomb.verbose) e.printStackTrace();
	}
	return;
    } else if (command == "Edit->Copy") {
	try {
	    // Can select text in the engine or in the combo editor
	    if (topViewport.getPilot() != null) {
		String selText = null;
		if (topViewport.getPilot() instanceof ThePilot) {
		    selText = ((ThePilot)topViewport.getPilot()).getSelectedText();
		} else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
		    selText = ((ice.pilots.text.ThePilot)topViewport.getPilot()).getSelectedText();
		}
		if (selText != null && selText.length() > 0) {
		    this.getToolkit().getSystemClipboard().setContents(new StringSelection(selText), 
									new StringSelection(selText));
		    return;
		}
	    }
	    JTextComponent jtc = (JTextComponent)addressCombo.getEditor().getEditorComponent();
	    if (isFocusOwner(jtc)) {
		if (jtc.getSelectedText() != null) {
		    jtc.copy();
		}
	    }
	} catch (Exception e) {
	    if (TimeBomb.verbose) e.printStackTrace();
	}
	return;
    } else if (command == "Edit->Paste") {
	try {
	    JTextComponent jtc = (JTextComponent)addressCombo.getEditor().getEditorComponent();
	    if (isFocusOwner(jtc)) {
		jtc.paste();
	    }
	} catch (Exception e) {
	    if (TimeBomb.verbose) e.printStackTrace();
	}
	return;
    } else if ("File->Print".equals(command)) {
	// Without jdk14Plus, printing goes through the preview dialog. Otherwise a PrintController
	// prints the top viewport's pilot directly.
	if (!PrintPreviewDialog.jdk14Plus){
	    String title = Messages.format(UiStrings.printHeader, titleBorder.getTitle());
	    PrintPreviewDialog print = new PrintPreviewDialog(getTopFrame(),
							      title, engine, "_top");
	    print.setVisible(true);
	    return;
	} else {
	    new PrintController(getTopFrame(),
		engine.findViewportByName("_top").getPilot()).startPrint();
	}
    } else if ("File->PageSetup".equals(command)) {
	PrintController.showPageSetupDefault();
	return;
    } else if ("File->PrintPreview".equals(command)) {
	String title = Messages.format(UiStrings.printHeader, titleBorder.getTitle());
	PrintPreviewDialog print = new PrintPreviewDialog(getTopFrame(), title, engine, "_top");
	print.setVisible(true);
	return;
    } else if (command == "openaction") {
	focusContent();
	OpenUrlDialog openUrlDialog = new OpenUrlDialog(getTopFrame(), UiStrings.openLocationHeader);
	String url = openUrlDialog.showDialog();
	if (url == null) {
	    return;
	}
	try {
	    url = url.trim();
	    if (url.startsWith("file:")) {
		String name= url.substring(5).replace('\\','/');
		File f= new File(name);
		if( f.exists() && f.isDirectory() && !name.endsWith("/")) {
		    name += '/';
		}
		if( !name.startsWith("/")) {
		    name = '/'+ name;
		}		 

		if (name.indexOf(' ') != -1) {
		    StringBuffer xx= new StringBuffer(name);
		    for(int i= xx.length()-1; 0 <= i; i--) {
			if(xx.charAt(i) == ' ') {
			    xx.replace(i, i+1, "%20"); 
			}
		    }
		    name= xx.toString();
		}
		name= NetUtil.getCname() + name;
		super.sessionControl.setSlidesEnabled(true);
		openUrlInFrame("http://mweb/" + name, "_top");
	    } else {
		if (!isWebUrl(url)) {
		    if (url.indexOf('/') == -1) {
			url = url + '/';
		    }
		    url = "http://" + url;
		}          
		super.sessionControl.setSlidesEnabled(true);
		openUrlInFrame(url, "_top");
	    }
	} catch (Exception e) { }                
	return;
    } else if (command == "editbookmarksaction") {
	PortalEditorPanel panel = new PortalEditorPanel(getTopFrame(), super.appController);
	// Portals are saved, and the portal page reloaded, only when OK is chosen.
	int option = JOptionPane.showOptionDialog(getTopFrame(), panel, UiStrings.editBookmarksTitle, 
					      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, 
					      null, UiStrings2.okCancelButtons, UiStrings2.okCancelButtons[0]);
	if (option == JOptionPane.OK_OPTION) {
	    // Save the ordering
	    panel.savePortals();
	    reloadPortalPage();
	}
	return;
    }

    // Toolbar menu
    if ( command.equals("stopaction") ) {
	stopLoading();
	return;
    } else if (command.equals("backaction")) {
	focusContent();
	// Every entry is queued as pending before any opens, so the resulting history events are
	// absorbed. An important entry waits for its frame up to 10 × 500 ms, or 5 seconds, on the
	// event thread. If the frame never appears, the method returns without opening the remaining
	// entries or updating the buttons.
	BrowserHistoryItem entries[] = history.goBack();
	if (entries != null) {
	    super.sessionControl.setSlidesEnabled(true);
	    for (int i = 0; i < entries.length; i++) {
		pendingEntries.addElement(entries[i]);
	    }
	    for (int i = 0; i < entries.length; i++) {
		if (entries[i].isImportant) {
		    int count=0;
		    //Wait for target frame to appear
		    while (engine.findViewportByName(entries[i].frame) == null) {
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ie) {
			}

			if (++count >= 10) {
			    System.err.println("Back giving up since target frame for item '" + entries[i] + "' did not appear.");
			    return;
			}
		    }
		    openUrlInFrame(entries[i].url, entries[i].frame);
		}
	    }
	    updateNavigationButtons();
	}
	return;

    } else if (command.equals("fwdaction")) {
	focusContent();
	// Forward opens a single entry in its recorded frame and refreshes the button state.
	BrowserHistoryItem entry = history.goForward();
	if (entry != null) {
	    super.sessionControl.setSlidesEnabled(true);
	    openUrlInFrame(entry.url, entry.frame);
	    updateNavigationButtons();
	}
	return;

    } else if (command.equals("reloadaction")) {
	focusContent();
        super.sessionControl.setSlidesEnabled(true);
        // The forced reload bypasses navigate's check that turns slides off for URLs already in
        // the address list.
        navigate(getUpdateUrl(), "_top", true);
	return;

    } else if (command.equals("homeaction")) {
	focusContent();
	// A null home page falls back to the session directory.
	String home = super.appController.getHomePage();
	if (home == null) {
	    home = "http://sessiondirectory/";
	}
	super.sessionControl.setSlidesEnabled(true);
	openUrlInFrame(home, "_top");

	return;

    } else if (command.equals("portallistaction")) {
	focusContent();
	super.sessionControl.setSlidesEnabled(true);
	openUrlInFrame("http://sessiondirectory/", "_top");

	return;

    } else if ("currentsessionaction".equals(command)) {
	focusContent();
	super.sessionControl.setSlidesEnabled(true);
	openUrlInFrame(currentSessionUrl, "_top");
	
	return;
    } 
    super.handleGlobalMenuEvent(evt);
}

private boolean isFocusOwner(Component c) {
    // Compares with the permanent focus owner, so the editor still counts as focused while a menu
    // holds temporary focus.
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == c;
}

public void stopLoading() {
    // Aborts each loader while holding the activeLoaders lock, the same monitor applySettings
    // uses.
    synchronized(activeLoaders) {
	for (int i=0; i<activeLoaders.size(); i++) {
	    ((ActivityListener)activeLoaders.elementAt(i)).abort();
	}
    }
}

private String chooseFile(String iniDir, String title, int type) {
    // Returns the full path of the chosen file, or null when the dialog is cancelled. On Windows
    // the dialog is pre-filled with "*.sdp".
    if( title == null) {
	title = UiStrings.selectFileMessage;
    }

    FileDialog fileSelector = new FileDialog( getTopFrame(), 
					      title, type );

    if (iniDir != null) 
	fileSelector.setDirectory(iniDir);

    fileSelector.setFilenameFilter(MediaTypes.getFilter());
    if(OS.isWindows()) {
	fileSelector.setFile( "*.sdp" );
    }
    fileSelector.show();
    String file = fileSelector.getFile();

    if (file == null)
	return null;

    File result = new File(fileSelector.getDirectory(), file);
    return result.getPath();
}

public void updateNavigationButtons() {
    // Loops over the arrays so every tracked menu copy follows the buttons.
    boolean backOn = history.hasBack();
    boolean forwardOn = history.hasForward();

    backButton.setEnabled(backOn);
    for (int i = 0; i < backItems.length; i++) {
	backItems[i].setEnabled(backOn);
    }

    forwardButton.setEnabled(forwardOn);
    for (int i = 0; i < forwardItems.length; i++) {
	forwardItems[i].setEnabled(forwardOn);
    }

}

public void actionPerformed(ActionEvent evt) {
  // Actions are only queued here and handled in arrival order on the event thread.
  eventQueue.push(evt);
}

public void propertyChange(PropertyChangeEvent evt) {
    // Status-line changes are handled right away on the calling thread. All other property changes
    // are queued.
    if (evt.getPropertyName().equals("statusLine")) {
        handlePropertyChange(evt);
    } else {
	eventQueue.push(evt);
    }
}

public void run() {
    // Handles one queued event at a time, forever. Exceptions are printed so one failing event
    // does not end the thread.
    while (true) {
	Object event = eventQueue.take();
	try {
	    if (event instanceof ActionEvent) {
	        handleAction((ActionEvent)event);
	    } else if (event instanceof PropertyChangeEvent) {
	        handlePropertyChange((PropertyChangeEvent)event);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} 
    }
}

@Override
public void loadFromStream(String name, InputStream input) {
    if (input == null)
	return;

    BrowserHistoryItem he = new BrowserHistoryItem(name, "_top");
    if (!history.popIfCurrent(he)) {
	pendingEntries.addElement(he);
    }
    preLaunch(input, name);
}

public Object combine(Object currentObject, Object newObject) {
    return super.portalPages.combine(currentObject, newObject);
}


public boolean isValidUrl(String type) {
    // The argument is a content type. Parameters after ';' are cut off, so "text/html;
    // charset=utf-8" is tested as "text/html" and accepted. Null gives false.
    if (type == null) {
	return false;
    }

    // Strip trailing parameter
    int i = type.indexOf(';');
    if (i > -1) {
      type = type.substring(0, i);
    }
    type = type.trim();
    return supportedTypes.contains(type) ||
	"text/html".equals(type) ||
	"image/jpeg".equals(type) ||
	"image/gif".equals(type) ||
	"image/png".equals(type) ||
	"application/javascript".equals(type) ||
	"application/ecmascript".equals(type) ||
	"text/xml".equals(type) ||
	"text/css".equals(type) ||
	"application/sdp".equals(type) ||
	"application/x-sdx".equals(type) ||
	"application/x-sdp".equals(type) ||
	"text/ecmascript".equals(type) ||
	"text/javascript".equals(type) ||
	"application/x-javascript".equals(type) ||
	"application/x-ecmascript".equals(type);
}

public void applySettings(ActivityListener loader, boolean active) {
    // The first active loader swaps the logo to busy and enables stop. When a loader ends, the top
    // viewport is refreshed once the set is empty, then the method waits up to 2000 ms.
    // Object.wait releases the lock so other loaders can register meanwhile. If none has by then,
    // the plain logo returns and stop is disabled.
    boolean start = false;
    boolean stop  = false;
    synchronized(activeLoaders) {
	if (active == true) {
	    if (activeLoaders.isEmpty() &&
		logoLabel.getImage() == plainLogo) {
		logoLabel.setImage(busyLogo);
		start = true;
	    }
	    activeLoaders.addElement(loader);
	} else { 
	    activeLoaders.removeElement(loader);
	    if (activeLoaders.isEmpty() == true) {
	      refreshViewport(topViewport); 
	    }
	    try {
	      // Wait a moment for other loaders before restoring the logo.
	      activeLoaders.wait(2000);
	    } catch (InterruptedException e) {}                
	    if (activeLoaders.isEmpty() &&
		logoLabel.getImage() == busyLogo) {
	      refreshViewport(topViewport); 
	      logoLabel.setImage(plainLogo);
	      stop = true;
	    } 
	}
    }
    // Button and menu changes are made after leaving the synchronized block.
    if (start) {
	stopButton.setEnabled(true);
	for (int i = 0; i < stopItems.length; i++) {
	    stopItems[i].setEnabled(true);
	}
    } else if (stop) {
	stopButton.setEnabled(false);
	for (int i = 0; i < stopItems.length; i++) {
	    stopItems[i].setEnabled(false);
	}
    }
}

private void refreshViewport(Viewport v) {
    // Refreshes only leaf viewports, depth first. HTML pilots refresh themselves, other components
    // are repainted, and failures are ignored.
    if (v != null) {
	boolean has_children = false;
	Enumeration e = v.getChildren();
	while (e != null && e.hasMoreElements()) {
	    refreshViewport((Viewport)e.nextElement());
	    has_children = true;
	}
	if (has_children == false) {
	    try {
		if (v.getPilot() != null && 
		    v.getPilot() instanceof ThePilot) {
		    ((ThePilot)v.getPilot()).refresh();
		} else if (v.getPilotComponent() != null) {
		    v.getPilotComponent().repaint();
		}
	    } catch(Exception e1) {
	    }
	}
    }
}

@Override
public void dispose() {
    if (super.webPanel != null) {
	super.webPanel.endSession();
    }
    Enumeration e = frameWindows.keys();
    while (e.hasMoreElements()) {
	Frame frame = (Frame)e.nextElement();
	if (frame != null) {
	    frame.setVisible(false);
	    frame.dispose();
	}
    }
    frameWindows.clear();

    super.dispose();
    if (!cookiePolicy.equals("refuse")) {
	File file = new File(NetUtil.getUserDir(), "cookies");
	try {
	    cookieManager.removeAllExpiredCookies();
	    cookieManager.removeAllSessionCookies();
	    FileOutputStream fos = new FileOutputStream(file);
	    try {
		ObjectOutput out = new ObjectOutputStream(fos);
		cookieManager.writeCookies(out);
		out.close();
	    } finally {
		fos.close();
	    }
	} catch (Exception e2) {
	    System.err.println("Error storing cookies to disk. <"+e2+">");
	}
    }

}

private void saveViewerPrefs() {
    // Stores the inverse of each toggle, because a selected toggle means its part is hidden.
    super.appController.setToggleLocation(!sidebarToggle.isSelected());
    super.appController.setToggleButtons(!toolbarToggle.isSelected());
}

/** Overridden to set proxy in ice package as well as in system properties.
 */
@Override
public void configureProxy(String host, String port) {
    // The new ProxyManager is installed after the http.proxy system properties have been written.
    super.configureProxy(host, port);
    System.setProperty("http.proxyHost", host);
    System.setProperty("http.proxyPort", port);
    HttpURLConnection.setProxyManager(new ProxyManager());
}

/** Component containment methods */

public void init(StormBase base) {
}

public Container createTopLevelContainer(Viewport v) {
    // The first viewport requested gets contentPanel. A later "_top" replaces the current top
    // viewport, whose old name is closed. Every other name gets a pop-up IconFrame sized to
    // contentPanel plus the frame insets, offset 15 pixels from this window and recorded in
    // frameWindows.
    if (topViewport == null) {
	topViewport = v;
	return contentPanel;
    } else {
	String name = v.getName();

	if ("_top".equals(name)) {
	    System.err.println("_top frame was renamed to '" + topViewport.getName() +
			       "', current location: " + getUpdateUrl());
	    engine.closeViewport(topViewport.getName());
	    topViewport = v;
	    return contentPanel;
	}

	if ("_blank".equals(name)) {
	    name = UiStrings.encasedUntitledLabel;
	}

	String title = Messages.format(UiStrings.topLevelTitle, name);

	IconFrame frame = new IconFrame(title);
	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	Dimension size = contentPanel.getSize();
	Insets i = frame.getInsets();
	size.width += i.left + i.right;
	size.height += i.top + i.bottom;
	frame.setSize(size);

	frame.setLocation(getX() + 15, getY() + 15);
	frame.addWindowListener(this);

	frameWindows.put(frame, v);
	frame.setVisible(true);
	return frame.getContentPane();
    }
}

@Override
public void setVisible(boolean visible) {
    // In normal mode, a request to show this window shows the main frame's viewer instead.
    if (visible && TimeBomb.verbose) {
	PrinetoMainFrame.showViewer(false);
	return;
    }
    super.setVisible(visible);
}

/** Disposes a top-level content container. */
public void disposeTopLevelContainer(Viewport v) {
    // Closes the first frame showing this viewport. The break stops the enumeration right after
    // the table entry is removed.
    Enumeration e = frameWindows.keys();
    while (e.hasMoreElements()) {
	Frame frame = (Frame)e.nextElement();
	if (v.equals(frameWindows.get(frame))) {
	    frameWindows.remove(frame);
	    frame.setVisible(false);
	    frame.dispose();
	    break;
	}
    }
}

/** Viewport messages are ignored. */
public void processViewportMessage(Viewport v, String message, Object o1, Object o2) {
}

/*** Implement ice.storm.ScripterCallback methods. ***/

public long getMaxScriptRunningTime() {
    // Together with interruptLongRunningScript always returning true, a script that runs past this
    // limit is always interrupted.
    return 10000;
}

public boolean interruptLongRunningScript(Viewport v, long runningTime) {
    return true;
}

public boolean allowScriptClose(Viewport v, boolean isUserAction) {
    // Scripts may close a window only as a result of a user action.
    return isUserAction;
}

public void reportScriptError(Viewport v, boolean isWarning, 
			      String message, String url, int lineNumber,
			      String lineText, int columnNumber) {
    System.err.println("Script error at <" + url + ">:\n  Line nr: " + lineNumber + 
		       "\n  Code: " + lineText + "\n  Error: " + message);
}

public String scriptPrompt(Viewport v, String message, String initialValue) {
    // Prompts and confirms are only logged. Scripts always get null from prompt and false from
    // confirm, and alerts show no dialog.
    System.out.println("scriptPrompt(" + message + ", " + initialValue + ")");
    return null;
}

public boolean scriptConfirm(Viewport v, String message) {
    System.out.println("scriptConfirm(" + message + ")");
    return false;
}

public void scriptAlert(Viewport v, String message) {
    System.out.println("scriptAlert(" + message + ")");
}

public void scriptPrint(Viewport v) {
    System.out.println("scriptPrint()");
}

public void focusGained(FocusEvent evt) {
    // When the address editor gains focus, an HTML page is refreshed and a text page's selection
    // is cleared, so the page selection no longer competes with the editor for copy.
    if (evt.getComponent() == addressCombo.getEditor().getEditorComponent() &&
	topViewport.getPilot() != null) {
	if (topViewport.getPilot() instanceof ThePilot) {
	    ((ThePilot)topViewport.getPilot()).refresh();
	} else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
	    ((ice.pilots.text.ThePilot)topViewport.getPilot()).clearSelection();
	}
    }
}

public void focusLost(FocusEvent evt) {
    // Only a permanent focus loss makes the combo unfocusable again. A temporary loss, such as a
    // popup opening, leaves it focusable.
    if ((evt.getComponent() == addressCombo ||
	 evt.getComponent() == addressCombo.getEditor().getEditorComponent()) &&
	!evt.isTemporary()) {
	addressCombo.setFocusable(false);
	addressCombo.getEditor().getEditorComponent().setFocusable(false);
    }
}

// Methods for Cut, Copy, Paste

@Override
public boolean isOptionEnabled() {
    // Called to check whether the CUT item should be enabled or not
    JTextComponent jtc = (JTextComponent)addressCombo.getEditor().getEditorComponent();

    // Enabled only while the editor is the permanent focus owner and has selected text.
    if (isFocusOwner(jtc)) {
	return jtc.getSelectedText() != null;
    }
    return false;
}

@Override
public boolean isOptionSet() {
    // Called to check whether the COPY item should be enabled or not
    // We check if any text is selected
    if (isOptionEnabled()) {
	return true;
    }
    // Can select text in the engine as well
    if (topViewport.getPilot() != null) {
	String selText = null;
	if (topViewport.getPilot() instanceof ThePilot) {
	    selText = ((ThePilot)topViewport.getPilot()).getSelectedText();
	} else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
	    selText = ((ice.pilots.text.ThePilot)topViewport.getPilot()).getSelectedText();
	}
	return selText != null && selText.length() > 0;
    } 
    return false;
}

@Override
public boolean hasSupport() {
    // Called to check whether the PASTE item should be enabled or not
    if (isFocusOwner((JTextComponent)addressCombo.getEditor().getEditorComponent())) {
	// Paste is allowed only when the editor has focus and the clipboard holds a non-empty string.
	// Read errors are printed only when verbose is set.
	Transferable t = this.getToolkit().getSystemClipboard().getContents(null);
	if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	    String input = null;
	    try {
		input = (String)t.getTransferData(DataFlavor.stringFlavor);
	    } catch(UnsupportedFlavorException ex) {
		if (TimeBomb.verbose) ex.printStackTrace();
	    } catch(IOException ex) {
		if (TimeBomb.verbose) ex.printStackTrace();
	    }
	    if (input != null && input.length() > 0) {
		return true;
	    }
	}
    }
    return false;
}

// Updates the edit items before the edit menu shows

@Override
public void menuSelected(MenuEvent evt) {
    // Refreshes cut, copy and paste just before the edit menu opens, then lets the superclass
    // finish.
    if (evt.getSource() == getEditMenu()) {
	cutItem.setEnabled(isOptionEnabled());
	copyItem.setEnabled(isOptionSet());
	pasteItem.setEnabled(hasSupport());
    }
    super.menuSelected(evt);
}

/*** Implement java.awt.event.WindowListener ***/

public void windowClosing(WindowEvent evt) {
    // Closing a pop-up drops it from frameWindows and closes its viewport in the engine.
    Viewport v = (Viewport)frameWindows.remove(evt.getWindow());
    if (v != null) {
	engine.closeViewport(v.getId());
    }
}

public void windowOpened(WindowEvent evt) {
}

public void windowClosed(WindowEvent evt) {
}

public void windowIconified(WindowEvent evt) {
}

public void windowDeiconified(WindowEvent evt) {
}

public void windowActivated(WindowEvent evt) {
}

public void windowDeactivated(WindowEvent evt) {
}

@Override
public void openUrlWithError(URL path, String pagetext, String frame) {
  ByteArrayInputStream bais = new ByteArrayInputStream(pagetext.getBytes());
  ContentLoader loader = new ContentLoader(path, bais, "text/html");
  stopLoading();
  engine.renderContent(loader, frame);
}

public void loadText(URL path, String pagetext, String frame) {
  // Like openUrlWithError, but the text is rendered as plain text.
  ByteArrayInputStream bais = new ByteArrayInputStream(pagetext.getBytes());
  ContentLoader loader = new ContentLoader(path, bais, "text/plain");
  stopLoading();
  engine.renderContent(loader, frame);
}

@Override
public boolean joinSessionData(String sdp, String opt) {
    // Records the SDP like a loaded stream, either popping it as the current history item or
    // queuing it as pending, before joining.
    BrowserHistoryItem he = new BrowserHistoryItem(sdp, "_top");
    if (!history.popIfCurrent(he)) {
	pendingEntries.addElement(he);
    }
    return super.joinSessionData(sdp, opt);
}

private void showInfo(String name) {
    // Shows the info text for the given "info:" name as plain text in the top frame.
    loadText(null, getInfo(name), "_top");
}

private void showLog() {
    // Shows the log contents as plain text in the top frame.
    loadText(null, getLogContents(), "_top");
}

}
