/*
 * Coordinates a family of application windows that share one menu layout, a bottom toolbar and
 * saved window geometry, and links them through static registries keyed by frame name. The
 * constructor builds each frame's menus and toolbar. addFrame then records the frame in mainFrames
 * and contentPanes and gives it, and every frame already registered, a Tools menu item and a
 * toolbar button for each other frame. The static methods that walk mainFrames (enable, select,
 * restrictions, meters, encryption, cursors) therefore reach every registered window. setMode
 * switches between expert mode, where tools show as separate windows, and normal mode, where the
 * single BasicFrame is shown and the tool windows are hidden. Menu, toolbar and keyboard commands
 * arrive through the adapters as action-command strings and are dispatched by
 * mainFrameActionPerformed and handleGlobalMenuEvent: joining, leaving and exiting, and playback
 * or instant recording through one shared VcrPanel.
 */
package prineto.gfx;

import com.sun.media.util.WindowUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.JTextComponent;

import prineto.app.basic.BasicFrame;
import prineto.nativeinterface.Desktop;
import prineto.util.ErrorMessage;
import prineto.util.OS;

import unnamed.PreferencesDialog;
import unnamed.AudioPreferences;
import unnamed.Base64;
import unnamed.CipherConstants;
import unnamed.TimeBomb;
import unnamed.DatagramSession;
import unnamed.ChatFrame;
import unnamed.ThreadUtil;
import unnamed.Messages;
import unnamed.SessionLauncher;
import unnamed.PreferenceStore;
import unnamed.AvControl;
import unnamed.Session;
import unnamed.CipherParameters;
import unnamed.KeyParameters;
import unnamed.ImageToggleButton;
import unnamed.MainFrameActionListener;
import unnamed.MainFrameComponentListener;
import unnamed.MainFrameListener;
import unnamed.UiStyles;
import unnamed.ToolBarPanel;
import unnamed.MainFrameActionAdapter;
import unnamed.MainFrameComponentAdapter;
import unnamed.MainFrameWindowAdapter;
import unnamed.ToggleSwitch;
import unnamed.ClientFrame;
import unnamed.HelpLinks;
import unnamed.MmsFileSystemView;
import unnamed.MenuEntry;
import unnamed.VcrPanel;
import unnamed.ImageLoader;
import unnamed.MediaServerClient;
import unnamed.VncManager;
import unnamed.WhiteboardFrame;
import unnamed.DialogPositioner;
import unnamed.CorridorFrame;
import unnamed.ScreenUtils;
import unnamed.VideoFrame;
import unnamed.VncControlFrame;
import unnamed.KickUserDialog;
import unnamed.ClosableTabPanel;
import unnamed.UiStrings2;
import unnamed.PrivateChatFrame;
import unnamed.SessionException;
import unnamed.SecurityInfoDialog;
import unnamed.PasswordDialog;
import unnamed.AsciiOnlyDocument;
import unnamed.OpenHostDialog;
import unnamed.CopyrightNotice;
import unnamed.PlaybackDialog;
import unnamed.IconFrame;
import unnamed.SessionDescription;
import unnamed.MediaDescription;
import unnamed.NetUtil;
import unnamed.PortalConnector;

public class PrinetoMainFrame extends IconFrame implements MainFrameActionListener,
    MainFrameComponentListener, MainFrameListener, MenuListener, UiStrings2 {

  /**
   * Localized strings filled once by the static initializer below. The preference titles select a
   * tab in showOptions; the lock and unlock texts feed the failure dialog raised from the Lock
   * menu command.
   */
  private static final String CHAT_PREF_TITLE;
  private static final String PRIVATE_PREF_TITLE;
  private static final String PARTICIPANTS_PREF_TITLE;
  private static final String VIDEO_PREF_TITLE;
  private static final String VIEWER_PREF_TITLE;
  private static final String GENERAL_PREF_TITLE;
  private static final String AUDIO_PREF_TITLE;
  private static final String VNC_PREF_TITLE;
  private static final String TOOL_TITLE_VIEWER_TEXT;
  private static final String FAILED_TO_LOCK_ROOM;
  private static final String FAILED_TO_UNLOCK_ROOM;
  private static final String FAILED_TO_LOCK_ROOM_TITLE;
  private static final String FAILED_TO_UNLOCK_ROOM_TITLE;
  private static final String OK_BUTTON_NAME;
  private static final String ERROR_LABEL;


  /**
   * Values for currentMode. setMode is the only method here that changes currentMode, and it
   * returns early when asked for the mode already in force. INITIAL_MODE holds only until the
   * first switch.
   */
  public static final int INITIAL_MODE = 0;
  public static final int NORMAL_MODE = 1;
  public static final int EXPERT_MODE = 2;
  
  /**
   * Shared by every frame. Methods such as getTopFrame, showViewer, showJoinIndex and
   * insertViewItem read it to decide between normal-mode and expert-mode behaviour.
   */
  public static int currentMode = INITIAL_MODE;
  
  /**
   * Stays -1 until applyModerationRole sets it. isModerator treats 0 as moderator, and any value
   * of 2 or more makes the VCR, printing and private checks report restricted even when no
   * restriction property is present.
   */
  protected static int moderatorRole = -1;

  /**
   * Added to the SOUTH of the real content pane by the constructor, except for BasicFrame. It also
   * carries the status indicator, the optional encryption indicator and one button per registered
   * tool frame.
   */
  public ToolBarPanel toolBar;
  private JMenu fileMenu;
  private JMenu editMenu;
  
  public JMenu toolsMenu;
  private JMenu helpMenu;
  private JMenuItem helpItem;
  private JMenuItem aboutItem;
  private JMenuItem supportItem;
  private JMenuItem updateItem;
  
  public JMenuItem playItem;
  public JMenuItem quickRecordItem;
  private JMenuItem joinItem;
  private JMenuItem callItem;
  private JMenuItem leaveItem;
  private JMenuItem exitItem;
  private JMenuItem closeItem;
  private JMenuItem optionsItem;
  private JMenuItem securityItem;
  private JMenuItem fullScreenItem;

  private JCheckBoxMenuItem lockRoomItem;
  private JMenuItem kickUserItem;
  private JMenu accessControlMenu;

  
  /**
   * Edit items whose commands act on the focus owner in handleGlobalMenuEvent. buildMenus also
   * binds their accelerators on the root pane.
   */
  public JMenuItem cutItem, copyItem, pasteItem;

  /**
   * Each flag is true once the matching help item is in helpMenu. The constructor sets them before
   * buildMenus reads them, and showSupportItem and showUpdateItem check them so an item is never
   * added twice.
   */
  private boolean showsupport = false;
  private boolean showupdate = false;

  /**
   * Registry key of this frame, assigned by addFrame. Until then it is null, and methods that call
   * myName.equals (enableTool, toggleFrame, addFrame's own loop) need the frame to have been
   * registered first.
   */
  public String myName;
  private JPanel contentPane;
  private JMenuBar menubar;
  /**
   * Maps a frame name to the Tools item this frame created for it. insertViewItem refuses a second
   * item for the same name, and enableTool and removeViewItem look items up here.
   */
  public Hashtable toolMenuItems = new Hashtable();
  public Vector toolMenuItemsList = new Vector();
  /**
   * Menu-bar switch: when selected, every menu in the bar is hidden by mainFrameActionPerformed.
   * Geometry is saved with the inverse of its state under toggle_menu.
   */
  private ToggleSwitch toggleMenus;
  private PreferenceStore pref;
  /**
   * Copied from addFrame's hasToolBarButton. setMode hides and restores only frames with this
   * flag, and anyToolsVisible counts only them.
   */
  private boolean isTool = false;
  /**
   * Virtual screen area taken once when the frame is built. It feeds the geometry preference key
   * and decides whether a saved or moved rectangle counts as on screen.
   */
  private final Rectangle screenBounds = ScreenUtils.getVirtualBounds();
  private MainFrameActionAdapter actionAdapter;
  private MainFrameComponentAdapter componentAdapter;
  private MainFrameWindowAdapter windowAdapter;

  /**
   * Last normal, on-screen bounds. The first componentShown event creates it, and move or resize
   * events update it. saveGeometry writes nothing while it is null.
   */
  public Rectangle bounds;
  private static String sessionTitle;
  private static String sessionId;

  /**
   * Name-to-frame registry shared by all frames and guarded by the class lock in the synchronized
   * statics. Enumerations over it drive nearly every broadcast method below.
   */
  private static Hashtable mainFrames = new Hashtable();
  /**
   * Tool frames that were visible when normal mode hid them. Expert mode shows each again and
   * takes it out of this list.
   */
  private static Vector visibleFrames = new Vector();
  /**
   * Content pane each frame had when it was registered, kept so that setMode can put it back in
   * expert mode.
   */
  private static Hashtable contentPanes = new Hashtable();
  /**
   * MenuEntry per frame name. The table survives removeViewItems so that addViewItems and
   * enableTools can still find the entry. The list order is the order addFrame walks when building
   * a new frame's items.
   */
  private static Hashtable toolItemsTable = new Hashtable();
  private static Vector toolItemsList = new Vector();
  /**
   * Remembered so that frames registered later receive the same encryption indicator and state in
   * addFrame.
   */
  private static boolean encrypted = false;
  private static boolean hasSecurityPanel = false;

  private static boolean pushToTalkInitiated = false;

  public static PreferencesDialog prefFrame;
  public static SecurityInfoDialog securityInfoFrame;
  private static HelpLinks helpViewer;
  private static BasicFrame basicFrame;

  /**
   * Shared by all frames, so only one playback wizard and one VcrPanel exist at a time. Creating a
   * panel for one frame stops the panel of any other frame.
   */
  private static PlaybackDialog playWizard;
  private static VcrPanel vcrPanel;
  private static Properties restricts;

  /**
   * One dialog for the whole application: the first Kick command creates it, and the dispose of
   * any frame disposes it and clears the field.
   */
  public static KickUserDialog kickUserDialog = null;
  
  /**
   * Tracked through iconify and deiconify events so that getExtendedState can answer from it on
   * macOS.
   */
  public int currentState = java.awt.Frame.NORMAL;

  /**
   * Frames waiting for user attention on macOS. showPendingChats shows them, and setMode empties
   * the list. Every access synchronizes on the vector itself.
   */
  private static Vector notificationFrames = new Vector();
  /**
   * Cleared when the window is activated or notifyUser(false) is called; the Windows notification
   * thread stops looping once it is false.
   */
  private boolean userNotificationActive = false;
  

  static {
    // ResourceBundle.getString throws MissingResourceException for an absent key, so one missing
    // entry fails class initialization and no frame can be created.
    ResourceBundle mainBundle = Messages.getBundle();
    CHAT_PREF_TITLE = mainBundle.getString("chatPrefTitle");
    PRIVATE_PREF_TITLE = mainBundle.getString("privatePrefTitle");
    PARTICIPANTS_PREF_TITLE = mainBundle.getString("participantsPrefTitle");
    VIDEO_PREF_TITLE = mainBundle.getString("videoPrefTitle");
    VIEWER_PREF_TITLE = mainBundle.getString("viewerPrefTitle");
    GENERAL_PREF_TITLE = mainBundle.getString("generalPrefTitle");
    AUDIO_PREF_TITLE = mainBundle.getString("audioPrefTitle");
    VNC_PREF_TITLE = mainBundle.getString("vncPrefTitle");
    TOOL_TITLE_VIEWER_TEXT = mainBundle.getString("viewerToolName");
    FAILED_TO_LOCK_ROOM = mainBundle.getString("failedToLockRoom");
    FAILED_TO_UNLOCK_ROOM = mainBundle.getString("failedToUnlockRoom");
    FAILED_TO_LOCK_ROOM_TITLE = mainBundle.getString("failedToLockRoomTitle");
    FAILED_TO_UNLOCK_ROOM_TITLE = mainBundle.getString("failedToUnlockRoomTitle");
    OK_BUTTON_NAME = mainBundle.getString("okButtonName");
    ERROR_LABEL = mainBundle.getString("errorLabel");
  }

  public PrinetoMainFrame(String title) {
    super(title);
    // The preferences dialog is a shared singleton. The first frame built fetches it, and later
    // frames reuse it.
    if (prefFrame == null) {
      prefFrame = PreferencesDialog.getInstance();
    }
    // The adapters must exist before buildMenus, which registers actionAdapter on every menu item
    // and keyboard binding; created afterwards, those registrations would receive null.
    actionAdapter = new MainFrameActionAdapter(this);
    componentAdapter = new MainFrameComponentAdapter(this);
    windowAdapter = new MainFrameWindowAdapter(this);

    // The inner panel that getContentPane returns. Callers therefore add their components here,
    // while the toolbar stays in the SOUTH slot of the real content pane.
    contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout(0, 0));

    toolBar = new ToolBarPanel(this);
    if (!(this instanceof BasicFrame)) {
      super.getContentPane().add(toolBar, BorderLayout.SOUTH);
    }
    // Jaguar gets transparent panels; other systems get the background colour chosen by UiStyles
    // for each component.
    Container c = super.getContentPane();
    if (OS.isJaguar()) {
      contentPane.setOpaque(false);
      ((JPanel) c).setOpaque(false);
    } else {
      contentPane.setBackground(UiStyles.getBackgroundFor((Component) contentPane));
      this.setBackground(UiStyles.getBackgroundFor((Component) this));
    }
    super.getContentPane().add(contentPane, BorderLayout.CENTER);

    // Show support and update items if available; buildMenus adds them to the help menu.
    AudioPreferences opts = prefFrame.getViewerOptions();
    // With no viewer options both flags stay false, and the items can still be added later through
    // showSupportItems and showUpdateItems.
    if (opts != null) {
      if (opts.getSupportUrl() != null) {
        showsupport = true;
      }
      if (opts.getUpdateUrl() != null) {
        showupdate = true;
      }
    }

    buildMenus();

    // Listeners are attached after the menus exist, and pack sizes the frame from the toolbar,
    // content pane and menu bar just built.
    addWindowListener(windowAdapter);
    addComponentListener(componentAdapter);
    pack();
  }

  public PrinetoMainFrame() {
    this("");
  }

  /**
   * In normal mode the BasicFrame is the window users see, so dialogs should attach to it rather
   * than to a hidden tool frame.
   */
  public JFrame getTopFrame() {
    if (currentMode == NORMAL_MODE) {
      return BasicFrame.getInstance();
    } else {
      return this;
    }
  }

  public JMenu getFileMenu() {
    return fileMenu;
  }

  public void setFileMenu(JMenu fileMenu) {
    this.fileMenu = fileMenu;
  }

  /**
   * Leaves fileMenu null, so insertFileItem and insertFileItemSeparator must not be called on this
   * frame afterwards.
   */
  public void removeFileMenu() {
    menubar.remove(fileMenu);
    fileMenu.removeMenuListener(this);
    fileMenu = null;
  }

  public JMenu getEditMenu() {
    return editMenu;
  }

  /**
   * Leaves editMenu null, so the edit insertion methods must not be called on this frame
   * afterwards.
   */
  public void removeEditMenu() {
    menubar.remove(editMenu);
    editMenu.removeMenuListener(this);
    editMenu = null;
  }

  /**
   * Broadcast to every registered frame; each frame adds the item only if its flag says it is not
   * there yet.
   */
  public static synchronized void showSupportItems() {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).showSupportItem();
    }
  }

  private void showSupportItem() {
    if (!showsupport) {
      helpMenu.add(supportItem);
      showsupport = true;
    }
  }

  public static synchronized void showUpdateItems() {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).showUpdateItem();
    }
  }

  private void showUpdateItem() {
    if (!showupdate) {
      helpMenu.add(updateItem);
      showupdate = true;
    }
  }

  public static void setBasicFrame(BasicFrame frame) {
    basicFrame = frame;
  }

  /**
   * Same as the six-argument form with a toolbar button for the frame.
   */
  public static synchronized void addFrame(PrinetoMainFrame frame, Image image,
      String frameName, KeyStroke accelerator, char mnemonic) {
    addFrame(frame, image, frameName, accelerator, mnemonic, true);
  }

  /**
   * Registers a frame under frameName and wires it into the menus and toolbars of every frame. A
   * repeated name replaces the earlier mainFrames and contentPanes mappings.
   */
  public static synchronized void addFrame(PrinetoMainFrame frame, Image image,
      String frameName, KeyStroke accelerator, char mnemonic, boolean hasToolBarButton) {
    // Only BasicFrame entries start enabled. Every other tool stays disabled until enableTools
    // turns it on, and frames registered later copy that state through entry.isEnabled().
    MenuEntry mi = new MenuEntry(frameName, accelerator, mnemonic, image, frame);
    if (frame instanceof BasicFrame) {
      mi.setEnabled(true);
    } else {
      mi.setEnabled(false);
    }
    toolItemsTable.put(frameName, mi);
    toolItemsList.add(mi);
    mainFrames.put(frameName, frame);
    // Captured here, before any mode switch, so that setMode can restore exactly this pane in
    // expert mode.
    contentPanes.put(frameName, frame.getContentPane());
    frame.myName = frameName;
    frame.isTool = hasToolBarButton;
    // Add status indicators
    frame.toolBar.createStatusIndicator();

    // Frames registered after addSecurityPanel get the indicator here, showing the encryption
    // state last set by setEnabledSecureSession.
    if (hasSecurityPanel) {
      // Add encryption indicator to new frame
      frame.toolBar.createEncryptionIndicator();
      frame.toolBar.setEncrypted(encrypted);
    }
    // First pass: the new frame gets a button (when the entry has an icon) and a Tools item for
    // every known entry, its own included.
    Enumeration allEntries = toolItemsList.elements();
    while (allEntries.hasMoreElements()) {
      MenuEntry entry = (MenuEntry) allEntries.nextElement();
      JMenuItem item;
      if (entry.icon != null) {
        frame.toolBar.addToolBarButton(entry.name, entry.icon, frame.actionAdapter, entry.name);
      }
      String toolName = entry.name;
      // Private chat tools use the display name produced by Session.toPrivateName in menus; the
      // action command stays the plain frame name.
      if (entry.frame instanceof PrivateChatFrame) {
        toolName = Session.toPrivateName(entry.name);
      }
      // Private chat and VNC control entries are added only when their frame is visible or is the
      // new frame itself. They go at the first separator in Tools: with [A, B, separator, Options]
      // getItem(2) returns null, so the item lands at index 2, below the ordinary tools. With no
      // separator the index stays 0.
      if ((entry.frame instanceof PrivateChatFrame) || (entry.frame instanceof VncControlFrame)) {
        if ((entry.frame.isVisible()) || (entry.frame == frame)) {
          int index = 0;
          for (int i = 0; i < frame.toolsMenu.getItemCount(); i++) {
            if (frame.toolsMenu.getItem(i) == null) {
              index = i;
              break;
            }
          }
          item = frame.insertViewItem(entry.name, toolName, index);
          // Items for other frames are switched on right away; the frame's own item keeps the
          // disabled state insertViewItem gave it.
          if (entry.frame != frame) {
            item.setEnabled(true);
          }
        }
      } else {
        // Ordinary tools go to the top of the menu. enableTool then copies the entry's enabled
        // state (forced off for the frame's own name), and the button's checked state follows that
        // frame's visibility.
        item = frame.insertViewItem(entry.name, toolName, 0);
        frame.enableTool(entry.name, entry.isEnabled());
        frame.toolBar.setButtonChecked(entry.name, entry.frame.isVisible());
      }
    }
    // Second pass: every other registered frame gets a button and a Tools item for the newcomer.
    // Frames are matched by name, so the newcomer itself is skipped.
    Enumeration allFrames = mainFrames.elements();
    String fromToolName = frameName;
    if (frame instanceof PrivateChatFrame) {
      fromToolName = Session.toPrivateName(frameName);
    }
    while (allFrames.hasMoreElements()) {
      PrinetoMainFrame mframe = (PrinetoMainFrame) allFrames.nextElement();
      if (!mframe.myName.equals(frame.myName)) {
        if (hasToolBarButton) {
          mframe.toolBar.addToolBarButton(frameName, image, mframe.actionAdapter, frameName);
        }
        JMenuItem item;
        // Private chat and VNC items are enabled at once and placed at the separator. Ordinary
        // items are inserted disabled at the top and wait for enableTools.
        if ((frame instanceof PrivateChatFrame) || (frame instanceof VncControlFrame)) {
          int index = 0;
          for (int i = 0; i < mframe.toolsMenu.getItemCount(); i++) {
            if (mframe.toolsMenu.getItem(i) == null) {
              index = i;
              break;
            }
          }
          item = mframe.insertViewItem(frameName, fromToolName, index);
          if (item != null) {
            item.setEnabled(true);
          }
        } else {
          mframe.insertViewItem(frameName, fromToolName, 0);
        }
      }
    }
    // Private windows handle toolbar clicks themselves unless private mode is restricted. All
    // other frames go through AvControl.
    if ((frame instanceof PrivateChatFrame) && (!isPrivateRestricted())) {
      UiStyles.addMouseListenerRecursively((MouseListener) frame, frame.toolBar);
    } else {
      AvControl.addMouseListenerTo(frame.toolBar);
    }
    // Brings the new frame's playback and record items in line with the restrictions and
    // moderation role already set.
    frame.updateRestrictions();
  }

  /**
   * Removing from mainFrames first keeps the broadcasts below from touching the removed frame. Its
   * buttons are unchecked and disabled and its Tools items removed in the frames that remain. The
   * MenuEntry stays in toolItemsTable, which enableTools needs. Returns false, with nothing else
   * changed, when the name was not registered.
   */
  public static synchronized boolean removeFrame(String frameName) {
    PrinetoMainFrame mainFrame = (PrinetoMainFrame) mainFrames.remove(frameName);
    contentPanes.remove(frameName);
    if (mainFrame == null) {
      return false;
    } else {
      selectTools(frameName, false);
      enableTools(frameName, false);
      removeViewItems(frameName);
      return true;
    }
  }

  public static synchronized boolean containsFrame(String frameName) {
    return mainFrames.containsKey(frameName);
  }

  /**
   * Creates the shared preferences dialog on demand, because a tool may add its panel before any
   * frame has been built.
   */
  public static synchronized void addPrefPanel(String title, JPanel prefPanel) {
    if (prefFrame == null) {
      prefFrame = PreferencesDialog.getInstance();
    }
    prefFrame.setTabPanel(title, prefPanel);
  }

  public static synchronized void removePrefPanel(String itemName) {
    prefFrame.removeTab(itemName);
  }

  public static synchronized void addPrefTab(String tabName) {
    if (prefFrame == null) {
      prefFrame = PreferencesDialog.getInstance();
    }
    prefFrame.addPlaceholderTab(tabName);
  }

  /**
   * Existing frames get the indicator now; the flag makes addFrame add it to frames registered
   * later.
   */
  public static synchronized void addSecurityPanel() {
    Enumeration frames = mainFrames.elements();
    PrinetoMainFrame frame;
    while (frames.hasMoreElements()) {
      frame = (PrinetoMainFrame) frames.nextElement();
      frame.toolBar.createEncryptionIndicator();
    }
    // Should be available for future frames.
    hasSecurityPanel = true;
  }

  /**
   * Updates every frame's indicator, remembers the state for later frames, and passes it on to
   * AvControl.
   */
  public static synchronized void setEnabledSecureSession(boolean encrypted) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).toolBar.setEncrypted(encrypted);
    }
    PrinetoMainFrame.encrypted = encrypted;
    AvControl.setAllActive(encrypted);
  }

  /**
   * Not synchronized, unlike most broadcasts. doLeave calls it with 0 and 0 to reset the meters.
   */
  public static void updateNetMeters(double txAvg, double rxAvg) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).toolBar.setMeterLevels(txAvg, rxAvg);
    }
  }

  public static synchronized boolean isSecureSessionEnabled() {
    return encrypted;
  }

  /**
   * A null connection is ignored; otherwise the connection's statistics serve as the cipher
   * details for the stream.
   */
  public static synchronized void setSecurityInfo(DatagramSession conn, String streamName) {
    if (conn != null) {
      setSecurityInfo(conn.getStatistics(), streamName);
    }
  }

  /**
   * The dialog is created on first use with a title built from two bundle strings and the session
   * title current at that moment; setSessionTitle retitles it later. Each stream gets its own tab,
   * enabled once filled. A failure is only printed, so callers are never interrupted.
   */
  public static synchronized void setSecurityInfo(CipherParameters spec, String streamName) {
    if (securityInfoFrame == null) {
      ResourceBundle mainBundle = Messages.getBundle();
      String baseTitle = mainBundle.getString("applicationObjectTitle");
      String dialogPrefix = mainBundle.getString("securityInfoTitle");
      String fullTitle = Messages.format(baseTitle, new Object[] {
          dialogPrefix, getSessionTitle()});
      securityInfoFrame = new SecurityInfoDialog(fullTitle);
      securityInfoFrame.clearAllTabs();
      securityInfoFrame.setSize(securityInfoFrame.getPreferredSize());
    }
    try {
      securityInfoFrame.setCipherInfo(spec, streamName);
      securityInfoFrame.setTabEnabled(streamName, true);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  /**
   * Both clearSecurityInfo and disableSecurityInfoTabs do nothing when no dialog has been created
   * yet.
   */
  public static synchronized void clearSecurityInfo() {
    if (securityInfoFrame != null) {
      securityInfoFrame.clearAllTabs();
    }
  }

  /**
   * Toggles the dialog: visible becomes hidden and hidden becomes visible. It is re-centred on
   * every call, and handleGlobalMenuEvent passes null.
   */
  public static synchronized void displaySecurityInfoFrame(Component centerOnComponent) {
    if (securityInfoFrame == null) {
      ResourceBundle mainBundle = Messages.getBundle();
      String baseTitle = mainBundle.getString("applicationObjectTitle");
      String dialogPrefix = mainBundle.getString("securityInfoTitle");
      String fullTitle = Messages.format(baseTitle, new Object[] {
          dialogPrefix, getSessionTitle()});
      securityInfoFrame = new SecurityInfoDialog(fullTitle);
      securityInfoFrame.clearAllTabs();
      securityInfoFrame.setSize(securityInfoFrame.getPreferredSize());
    }
    securityInfoFrame.centerOn(centerOnComponent);
    if (securityInfoFrame.isVisible()) {
      securityInfoFrame.setVisible(false);
    } else {
      securityInfoFrame.setVisible(true);
    }
  }

  public static synchronized void disableSecurityInfoTabs() {
    if (securityInfoFrame != null) {
      securityInfoFrame.disableAllTabs();
    }
  }

  /**
   * Ignored outside normal mode. setBasicFrame must have been called before the first switch to
   * normal mode.
   */
  public static void showViewer(boolean show) {
    if (currentMode == NORMAL_MODE) {
      basicFrame.showViewerTab(show);
    }
  }
  
  public static void showWhiteboard(boolean show) {
    if (currentMode == NORMAL_MODE) {
      basicFrame.showWhiteboardTab(show);
    }
  }

  /**
   * Switches all frames between expert and normal presentation. A running VNC controller is
   * suspended first, and the shared VcrPanel is stopped and dropped in either direction.
   * currentMode changes only at the end, so checks inside still see the old mode.
   */
  public static synchronized void setMode(int mode) {
    if (currentMode == mode) {
      return;
    }
    VncManager toolState = VncManager.getInstance();
    if (toolState.isRunning()) {
      toolState.suspendController();
    }
    // Expert mode: the BasicFrame is hidden, emptied and disabled. Each tool frame gets its
    // registered content pane back and is shown again if it was visible before normal mode.
    // Private chat frames are hidden and video frames made active.
    if (mode == EXPERT_MODE) {
      TimeBomb.verbose = false;
      prefFrame.getPrivatePanel().setCompactVideoAllowed(true);
      PrinetoMainFrame conf = null;
      basicFrame.setVisible(false);
      basicFrame.removeComponents();
      basicFrame.setEnabled(false);
      Enumeration frames = mainFrames.elements();
      while (frames.hasMoreElements()) {
        PrinetoMainFrame frame = (PrinetoMainFrame) frames.nextElement();
        frame.setLayoutMode(mode);
        if (frame instanceof PrivateChatFrame) {
          frame.setVisible(false);
        }
        if (frame instanceof CorridorFrame) {
          conf = frame;
          ((CorridorFrame) conf).setScrollSize(30, 20);
        }
        if (frame.isTool) {
          frame.setContentPane((JPanel) contentPanes.get(frame.myName));
          if (visibleFrames.contains(frame)) {
            frame.setVisible(true);
            visibleFrames.remove(frame);
          }
        }
        if (frame instanceof VideoFrame) {
          ((VideoFrame) frame).setActive(true);
        }
        if (frame instanceof WhiteboardFrame) {
        }
      }
      // currentMode still holds the previous mode here. After a switch from normal mode that
      // leaves no tool window visible, the corridor frame is shown so that at least one window
      // remains; the very first switch out of INITIAL_MODE skips this.
      if (!anyToolsVisible() && currentMode != INITIAL_MODE) {
        conf.setVisible(true);
      }
    } else if (mode == NORMAL_MODE) {
      prefFrame.getPrivatePanel().setCompactVideoAllowed(false);
      Enumeration frames = mainFrames.elements();
      while (frames.hasMoreElements()) {
        PrinetoMainFrame frame = (PrinetoMainFrame) frames.nextElement();
        frame.setLayoutMode(mode);
        if (frame instanceof VideoFrame) {
          ((VideoFrame) frame).setActive(false);
        }
        if (frame instanceof PrivateChatFrame) {
          frame.setVisible(false);
        }
        if (frame instanceof WhiteboardFrame) {
        }
        if (frame.isTool) {
          if (frame.isVisible()) {
            visibleFrames.add(frame);
          }
          frame.setVisible(false);
        }
      }
      basicFrame.setEnabled(true);
      basicFrame.layoutComponents();
      basicFrame.setVisible(true);
      TimeBomb.verbose = true;
    }
    if (vcrPanel != null) {
      vcrPanel.stopSession();
      vcrPanel = null;
    }

    // Pending notifications belong to the old layout, so the queue is emptied after each switch.
    currentMode = mode;
    synchronized(notificationFrames) {
        notificationFrames.clear();
    }
  }

  public static void showVNCPanel(Container vnc, boolean show) {
    basicFrame.showVNC(vnc, show);
  }

  public static void addPrivateChatPanel(ClosableTabPanel pcp, String title, boolean isModerator,
      boolean isConnected) {
    basicFrame.addPrivateChat(pcp, title, isModerator, isConnected);
  }

  public static void removePrivateChatPanel(ClosableTabPanel pcp) {
    basicFrame.removePrivateChat(pcp);
  }

  public static void setLeaveMenuItemsEnabled(boolean selected) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).setLeaveMenuItemEnabled(selected);
    }
  }

  public void setLeaveMenuItemEnabled(boolean selected) {
    if (leaveItem != null) {
      leaveItem.setEnabled(selected);
    }
  }

  /**
   * Stores the title and applies it to the security dialog, if one exists, and to the BasicFrame
   * title through the applicationTitle pattern.
   */
  public static void setSessionTitle(String title) {
    PrinetoMainFrame.sessionTitle = title;
    ResourceBundle mainBundle = Messages.getBundle();
    String mainTitle = mainBundle.getString("applicationTitle");
    if (securityInfoFrame != null) {
      String objectTitle = mainBundle.getString("applicationObjectTitle");
      String securityTitle = mainBundle.getString("securityInfoTitle");
      String securityDialogTitle = Messages.format(objectTitle, new Object[] {
          securityTitle, title});
      securityInfoFrame.setTitle(securityDialogTitle);
    }

    String mainTitleParsed = Messages.format(mainTitle, new Object[] {title});
    BasicFrame.getInstance().setTitle(mainTitleParsed);
  }

  /**
   * The session id also keys saved geometry and workspace flags, so it should be set before any of
   * them is saved or read. Every frame's Leave item follows SessionLauncher.isRejoinable.
   */
  public static void setSessionId(String id) {
    sessionId = id;
    setLeaveMenuItemsEnabled(SessionLauncher.isRejoinable());
  }

  public static String getSessionTitle() {
    return sessionTitle;
  }

  public static String getSessionId() {
    return sessionId;
  }

  public static void setHelpViewer(HelpLinks helpViewer) {
    PrinetoMainFrame.helpViewer = helpViewer;
  }

  public static void setCursors(Cursor newCursor) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((Component) frames.nextElement()).setCursor(newCursor);
    }
  }

  /**
   * Every registered frame except private chat frames gets AvControl's mouse listener. Frames
   * registered later receive it through addFrame's toolbar wiring instead.
   */
  public static void initiatePushToTalk() {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      Component c = (Component) frames.nextElement();
      if (!(c instanceof PrivateChatFrame)) {
        AvControl.addMouseListenerTo(c);
      }
    }
    pushToTalkInitiated = true;
  }

  /**
   * kickUserDialog is static, so disposing any frame closes the shared dialog, and the next Kick
   * command creates a new one.
   */
  public void dispose() {
    AvControl.removeMouseListenerFrom(this);
    toolBar.dispose();
    if (kickUserDialog != null) {
      kickUserDialog.dispose();
      kickUserDialog = null;
    }
    super.dispose();
  }

  /**
   * Returns the inner content panel of the named frame, or null for an unknown name.
   */
  public static Container getContentPane(String toolName) {
    PrinetoMainFrame tool = (PrinetoMainFrame) mainFrames.get(toolName);
    if (tool != null) {
      return tool.getContentPane();
    }
    return null;
  }

  /**
   * The name must be registered; an unknown name leaves nothing to call getJMenuBar on.
   */
  public static JMenuBar getJMenuBar(String name) {
    return ((PrinetoMainFrame) mainFrames.get(name)).getJMenuBar();
  }

  public static synchronized void hideAll() {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).setVisible(false);
    }
  }

  /**
   * Returns the frames it hid so the caller can show them again. The preferences dialog is hidden
   * too but is not part of the returned list.
   */
  public static synchronized Vector hideAllExceptMe(PrinetoMainFrame except) {
    Enumeration frames = mainFrames.elements();
    Vector visFrames = new Vector();
    while (frames.hasMoreElements()) {
      PrinetoMainFrame frame = (PrinetoMainFrame) frames.nextElement();
      if (frame != except) {
        if (frame.isVisible()) {
          frame.setVisible(false);
          visFrames.add(frame);
        }
      }
    }
    if (prefFrame.isVisible()) {
      prefFrame.setVisible(false);
    }
    return visFrames;
  }

  /**
   * Each frame is taken out of both registries before it is disposed, and AvControl is shut down
   * after the last one.
   */
  public static synchronized void disposeAll() {
    Enumeration names = mainFrames.keys();
    while (names.hasMoreElements()) {
      Object key = names.nextElement();
      PrinetoMainFrame frame = (PrinetoMainFrame) mainFrames.get(key);
      mainFrames.remove(key);
      contentPanes.remove(key);
      frame.dispose();
    }
    mainFrames.clear();
    AvControl.shutdown();
  }

  public JPanel getStatusPanel() {
    return toolBar.getSlotPanel();
  }

  public void setToolBarSize(int w, int h) {
    toolBar.setSize(w, h);
  }

  public Dimension getToolBarSize() {
    return toolBar.getSize();
  }

  /**
   * Keeps Tools and Help last: with [File, Edit, Tools, Help], adding X gives [File, Edit, X,
   * Tools, Help] (after the toggle switch where there is one).
   */
  public void addMenu(JMenu menu) {
    menubar.remove(helpMenu);
    menubar.remove(toolsMenu);
    menubar.add(menu);
    menubar.add(toolsMenu);
    menubar.add(helpMenu);
  }

  /**
   * Keeps the field equal to the installed bar, so that addMenu, the popup helpers and the menu
   * toggle work on the bar actually shown.
   */
  public void setJMenuBar(JMenuBar menubar) {
    super.setJMenuBar(menubar);
    this.menubar = menubar;
  }

  /**
   * Hiding the toolbar of a private chat frame prints the current stack trace before the toolbar
   * is hidden.
   */
  public void setToolBarVisible(boolean value) {
    if ((this instanceof PrivateChatFrame) && (value == false)) {
      Thread.dumpStack();
    }
    toolBar.setVisible(value);
    invalidate();
  }

  /**
   * Updates the named tool's button and menu item in every frame, then the MenuEntry, whose state
   * addFrame copies into frames registered later. The name must have an entry in toolItemsTable.
   */
  public static void enableTools(String toolName, boolean enable) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).enableTool(toolName, enable);
    }
    MenuEntry entry = (MenuEntry) toolItemsTable.get(toolName);
    entry.setEnabled(enable);
  }

  /**
   * A frame never enables its own button or item, so a tool cannot be used to open itself. A name
   * with no menu item in this frame changes only the button.
   */
  public void enableTool(String toolName, boolean enable) {
    if (myName.equals(toolName)) {
      enable = false;
    }
    toolBar.setButtonEnabled(toolName, enable);
    JMenuItem item = (JMenuItem) toolMenuItems.get(toolName);
    if (item == null) {
      return;
    }
    item.setEnabled(enable);
  }

  /**
   * Each frame's button in every toolbar is checked when that frame is visible and unchecked when
   * it is hidden.
   */
  public static void setInitialToolState() {
    if (mainFrames == null || mainFrames.isEmpty()) {
      return;
    }
    Enumeration frames = mainFrames.elements();
    PrinetoMainFrame frame;
    while (frames.hasMoreElements()) {
      frame = (PrinetoMainFrame) frames.nextElement();
      selectTools(frame.myName, frame.isVisible());
    }
  }

  /**
   * Changes only toolbar buttons, never menu items; an empty registry, a null name or an empty
   * name changes nothing.
   */
  public static void selectTools(String name, boolean select) {
    if (mainFrames == null || mainFrames.isEmpty()) {
      return;
    }
    if (name == null || name.equals("")) {
      return;
    }
    Enumeration frames = mainFrames.elements();
    PrinetoMainFrame frame;
    while (frames.hasMoreElements()) {
      frame = (PrinetoMainFrame) frames.nextElement();
      frame.toolBar.setButtonChecked(name, select);
    }
  }

  private void selectToolMenuItem(String name, boolean select) {
  }

  /**
   * Returns the inner panel, not the root pane's content pane. Code that needs the outer container
   * must use super.getContentPane, as the constructor and setContentPane do.
   */
  public Container getContentPane() {
    return contentPane;
  }

  /**
   * BorderLayout lays out only the component added last for CENTER, so the new panel takes the
   * place of the previous one.
   */
  public void setContentPane(JPanel panel) {
    contentPane = panel;
    super.getContentPane().add(panel, BorderLayout.CENTER);
  }

  public void setMenusLightWeighted(boolean flag) {
    setMenusLightWeighted(flag, menubar);
  }

  /**
   * Walks the menu tree depth first and applies the flag to the popup of every JMenu it finds,
   * nested submenus included.
   */
  private void setMenusLightWeighted(boolean flag, MenuElement menu) {
    if (menu instanceof JMenu) {
      ((JMenu) menu).getPopupMenu().setLightWeightPopupEnabled(flag);
    }
    MenuElement[] subMenus = menu.getSubElements();
    for (int i = 0; i < subMenus.length; i++) {
      if (subMenus[i] != null) {
        setMenusLightWeighted(flag, subMenus[i]);
      }
    }
  }

  public void closeMenuPopups() {
    closeMenuPopups(menubar);
  }

  /**
   * Children are closed before the menu itself, so submenu popups are hidden first.
   */
  public void closeMenuPopups(MenuElement menu) {
    MenuElement[] subMenus = menu.getSubElements();
    for (int i = 0; i < subMenus.length; i++) {
      if (subMenus[i] != null) {
        closeMenuPopups(subMenus[i]);
      }
    }
    if (menu instanceof JMenu) {
      ((JMenu) menu).setPopupMenuVisible(false);
    }
  }

  /**
   * Inserting at index 0 places each new item, or separator, above all earlier ones.
   */
  public void insertFileItem(JMenuItem item) {
    fileMenu.insert(item, 0);
  }

  public void insertFileItemSeparator() {
    fileMenu.insertSeparator(0);
  }

  public void insertEditItem(JMenuItem item) {
    editMenu.insert(item, 0);
  }

  public void addEditItem(JMenuItem ed) {
    editMenu.add(ed);
  }

  public void insertEditItemSeparator() {
    editMenu.insertSeparator(0);
  }

  /**
   * Returns null without changes when this frame already has an item for frameName; otherwise the
   * new item starts disabled. frameName must have a MenuEntry in toolItemsTable.
   */
  public JMenuItem insertViewItem(String frameName, String title, int index) {
    if (toolMenuItems.containsKey(frameName)) {
      return null;
    }
    JMenuItem item = UiStyles.createMenuItem(title);
    MenuEntry entry = (MenuEntry) toolItemsTable.get(frameName);
    item.setEnabled(false);
    // The action command is the frame name, which mainFrameActionPerformed looks up in mainFrames
    // to pop up or toggle that frame.
    item.setActionCommand(frameName);
    toolMenuItems.put(frameName, item);
    if (entry.frame instanceof PrivateChatFrame) {
      toolMenuItemsList.insertElementAt(item, toolMenuItemsList.size());
    } else {
      toolMenuItemsList.add(item);
    }

    // The accelerator is also bound on the root pane, so the shortcut reaches actionAdapter with
    // the frame name even when the item is never placed in the Tools menu.
    if (entry.accelerator != null) {
      item.setAccelerator(entry.accelerator);
      getRootPane().registerKeyboardAction(actionAdapter, frameName, entry.accelerator,
          JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    if (entry.mnemonic != 0) {
      item.setMnemonic(entry.mnemonic);
    }
    item.addActionListener(actionAdapter);
    // Recorded in toolMenuItems in every case, but added to the visible menu only outside
    // BasicFrame, only when this is not a private chat frame in normal mode, and only when
    // frameName is not basicToolName.
    if (!(this instanceof BasicFrame)) {
      if (!(currentMode == NORMAL_MODE && this instanceof PrivateChatFrame)) {
        if (!basicToolName.equals(frameName)) {
          toolsMenu.insert(item, index);
        }
      }
    }
    return item;
  }

  public void removeViewItem(String frameName) {
    JMenuItem remove = (JMenuItem) toolMenuItems.remove(frameName);
    if (remove != null) {
      toolsMenu.remove(remove);
    }
  }

  /**
   * Puts the entry back into toolItemsList if removeViewItems took it out, then adds the item to
   * every frame at its Tools separator. It is enabled everywhere except in mf; insertViewItem
   * returns null where the item already exists.
   */
  public static void addViewItems(String toolName, PrinetoMainFrame mf) {
    if (!toolItemsList.contains(toolItemsTable.get(toolName))) {
      toolItemsList.add(toolItemsTable.get(toolName));
    }
    Enumeration allFrames = mainFrames.elements();
    String fromToolName = toolName;
    if (mf instanceof PrivateChatFrame) {
      fromToolName = Session.toPrivateName(toolName);
    }
    while (allFrames.hasMoreElements()) {
      PrinetoMainFrame frame = (PrinetoMainFrame) allFrames.nextElement();
      int index = 0;
      for (int i = 0; i < frame.toolsMenu.getItemCount(); i++) {
        if (frame.toolsMenu.getItem(i) == null) {
          index = i;
          break;
        }
      }
      JMenuItem item = frame.insertViewItem(toolName, fromToolName, index);
      if (frame != mf && item != null) {
        item.setEnabled(true);
      }
    }
  }

  /**
   * Removes the items from every frame and the entry from the list, but keeps the table entry so
   * that addViewItems and enableTools can still find it.
   */
  public static void removeViewItems(String toolName) {
    Enumeration frames = mainFrames.elements();
    while (frames.hasMoreElements()) {
      ((PrinetoMainFrame) frames.nextElement()).removeViewItem(toolName);
    }
    toolItemsList.remove(toolItemsTable.get(toolName));
  }

  /**
   * Counts every registered visible frame, this one included, so it returns true when zero or one
   * window is showing.
   */
  public boolean lastWindow() {
    Enumeration e = mainFrames.elements();
    int windowsCount = 0;
    while (e.hasMoreElements()) {
      if (((PrinetoMainFrame) e.nextElement()).isVisible()) {
        windowsCount++;
      }
    }
    return windowsCount <= 1;
  }

  /**
   * Only frames registered with a toolbar button count.
   */
  public static boolean anyToolsVisible() {
    Enumeration e = mainFrames.elements();
    int windowsCount = 0;
    PrinetoMainFrame frame;
    while (e.hasMoreElements()) {
      frame = (PrinetoMainFrame) e.nextElement();
      if (frame.isTool) {
        if (frame.isVisible()) {
          windowsCount++;
        }
      }
    }
    return windowsCount > 0;
  }

  /**
   * Counts registered frames regardless of visibility; doExit asks for confirmation only when this
   * is false.
   */
  private static boolean lastTool() {
    return mainFrames.size() <= 1;
  }

  /**
   * Only the first frame that is a ClientFrame is used.
   */
  private void showJoinIndex() {
    // Only the first ClientFrame found is used: it opens its session directory, and then the
    // viewer tab is shown in normal mode or the frame is popped up in expert mode.
    Enumeration e = mainFrames.elements();
    while (e.hasMoreElements()) {
      PrinetoMainFrame frame = (PrinetoMainFrame) e.nextElement();
      if (frame instanceof ClientFrame) {
        ((ClientFrame) frame).openSessionDirectory();
        if (currentMode == NORMAL_MODE) {
          showViewer(true);
        } else {
          frame.popup();
        }
        break;
      }
    }
  }

  public void doJoin() {
    showJoinIndex();
  }

  public void doDirectCall() {
    // A null result means the dialog was cancelled, so nothing happens.
    String hostport = new OpenHostDialog(this, joinUnicastHeader).showDialog();
    if (hostport == null) {
      return;
    }
    // The dialog returns either "host" or "host,algorithm,keymode".
    StringTokenizer tok = new StringTokenizer(hostport, ",", false);
    String host = null;
    String algorithm = null;
    String keyMode = null;
    // With input "host" alone, algorithm and keyMode stay null; "h,alg,km" gives all three values.
    if (tok.hasMoreTokens()) {
      host = tok.nextToken();
    }
    if (tok.hasMoreTokens()) {
      algorithm = tok.nextToken();
      keyMode = tok.nextToken();
    }
    if (host == null) {
      return;
    }
    String errorMessage = null;
    // An unknown host produces a message built from hostNotFoundPattern and the host. A
    // SessionException shows no dialog here. Any other failure is printed and reported with the
    // generic joining error.
    try {
      // Start new session joining
      SessionLauncher.getInstance().joinPeerToPeerSession(host, algorithm, keyMode);
    } catch (UnknownHostException ex) {
      String args[] = new String[] {host};
      errorMessage = Messages.format(hostNotFoundPattern, args);
    } catch (SessionException ex) {
    } catch (Exception e) {
      System.err.println("Error while joining session. <" + e + ">");
      e.printStackTrace();
      errorMessage = errorJoiningSession;
    }
    if (errorMessage != null) {
      JOptionPane.showMessageDialog(this, errorMessage, ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Works only while the session can be rejoined and the user confirms. The shared VCR is stopped,
   * the meters are zeroed, the session index is shown, and SessionLauncher.joinNetless is called.
   */
  public void doLeave() {
    ResourceBundle sessionBundle = Messages.getBundle();
    if (SessionLauncher.isRejoinable()) {
      String headerText = sessionBundle.getString("leaveSessionHeader");
      headerText = Messages.format(headerText, getSessionTitle());
      String messageText = sessionBundle.getString("leaveSessionMessage");
      messageText = Messages.format(messageText, getSessionTitle());
      int confirm = JOptionPane.showOptionDialog(this, messageText, headerText,
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, yesNoButtons,
          yesNoButtons[0]);
      if (confirm == JOptionPane.YES_OPTION) {
        if (vcrPanel != null) {
          vcrPanel.stopSession();
          vcrPanel = null;
        }
        updateNetMeters(0, 0);
        showJoinIndex();
        SessionLauncher.getInstance().joinNetless();
      }
    }
  }

  /**
   * In normal mode closing the BasicFrame exits and closing any other frame hides it. In expert
   * mode the application exits only when this is the last visible window.
   */
  public void doClose() {
    if (TimeBomb.verbose) {
      if (this instanceof BasicFrame) {
        doExit(this);
      } else {
        toggle();
      }
    } else {
      if (lastWindow()) {
        doExit(this);
      } else {
        toggle();
      }
    }
  }

  /**
   * Asks for confirmation, defaulting to No, only when more than one frame is registered. Geometry
   * of the BasicFrame is saved only in normal mode.
   */
  public static void doExit(PrinetoMainFrame frame) {
    ResourceBundle mainBundle = Messages.getBundle();
    String yesString = mainBundle.getString("yesButtonName");
    String noString = mainBundle.getString("noButtonName");
    String[] yesNoButtons = new String[] {yesString, noString};
    int confirm = JOptionPane.YES_OPTION;
    if (!lastTool()) {
      String bodyMessage = mainBundle.getString("exitApplicationBodyMessageDialog");
      String headerMessage = mainBundle.getString("exitApplicationHeaderMessageDialog");
      confirm = JOptionPane.showOptionDialog(frame, bodyMessage, headerMessage + " ("
          + sessionTitle + ")", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
          yesNoButtons, yesNoButtons[1]);
    }
    if (confirm == JOptionPane.YES_OPTION) {
      // setMode sets TimeBomb.verbose true for normal mode and false for expert mode. In this file
      // it serves as the normal-mode flag.
      if (TimeBomb.verbose) {
        basicFrame.saveGeometry();
      }
      if (vcrPanel != null) {
        vcrPanel.stopSession();
        vcrPanel = null;
      }
      SessionLauncher.getInstance().leaveSession();
      // start backdoor shutdown thread
      {
        // Started before the orderly shutdown: if hiding, disposing and System.exit(0) have not
        // ended the process within 30000 ms (30 seconds), this thread exits with status 1.
        ThreadUtil.createThread(new Runnable() {
          public void run() {
            try {
              Thread.sleep(30000);
            } catch (Exception ignore) {
            }
            System.exit(1);
          }
        }, "mStar - backdoor exit thread").start();
      }
      hideAll();
      disposeAll();
      System.exit(0);
    }
  }

  /**
   * In expert mode every toolbar's button for this frame follows its visibility; normal mode
   * leaves the buttons alone.
   */
  public void setVisible(boolean value) {
    super.setVisible(value);
    if (!TimeBomb.verbose) {
      selectTools(myName, value);
    }
  }

  /**
   * In normal mode only ClientFrame, BasicFrame and PrivateChatFrame react. An iconified frame is
   * restored (and brought to front on macOS), a hidden one shown, and a visible one brought to
   * front.
   */
  public void popup() {
    if (!TimeBomb.verbose || (this instanceof ClientFrame) || (this instanceof BasicFrame)
        || (this instanceof PrivateChatFrame)) {
      if (getState() == Frame.ICONIFIED) {
        setState(Frame.NORMAL);
        if (OS.isMacintosh()) {
          toFront();
        }
      } else if (!isVisible()) {
        setVisible(true);
      } else {
        toFront();
      }
    }
  }

  /**
   * Returns the visibility after the call; it also returns false when the frame ignores the
   * request in normal mode. On Windows open menu popups are closed before the frame is hidden.
   */
  public boolean toggle() {
    if (!TimeBomb.verbose || (this instanceof ClientFrame) || (this instanceof BasicFrame)
        || (this instanceof PrivateChatFrame)) {
      if (!isVisible()) {
        setVisible(true);
        if (getState() == Frame.ICONIFIED) {
          setState(Frame.NORMAL);
        }
        return true;
      } else {
        if (OS.isWindows()) {
          closeMenuPopups();
        }
        if (OS.isMacintosh() && getState() == Frame.ICONIFIED) {
          setState(Frame.NORMAL);
          toFront();
        }
        setVisible(false);
        return false;
      }
    }
    return false;
  }

  /**
   * All three bundle variables refer to the same Messages bundle. Each mnemonic takes the first
   * character of its bundle string, so an empty string throws StringIndexOutOfBoundsException.
   */
  private void buildMenus() {
    menubar = UiStyles.createMenuBar();
    menubar.setMargin(new Insets(0, 0, 0, 0));
    setJMenuBar(menubar);
    ResourceBundle mainBundle = Messages.getBundle();
    ResourceBundle menuBundle = Messages.getBundle();
    ResourceBundle toolsBundle = Messages.getBundle();
    toggleMenus = new ToggleSwitch(false);
    toggleMenus.setToolTipText(mainBundle.getString("menubarToggleButtonTooltip"));
    toggleMenus.addActionListener(actionAdapter);
    // On macOS the same menu is labelled with the Window strings; it still serves as toolsMenu
    // everywhere else in the class.
    if (OS.isMacintosh()) {
      toolsMenu = UiStyles.createMenu(menuBundle.getString("windowMenuName"));
      toolsMenu.setMnemonic(toolsBundle.getString("windowMenuMnemonic").charAt(0));
    } else {
      toolsMenu = UiStyles.createMenu(menuBundle.getString("toolsMenuName"));
      toolsMenu.setMnemonic(toolsBundle.getString("toolsMenuMnemonic").charAt(0));
    }
    editMenu = UiStyles.createMenu(menuBundle.getString("editMenuName"));
    fileMenu = UiStyles.createMenu(menuBundle.getString("fileMenuName"));
    helpMenu = UiStyles.createMenu(menuBundle.getString("helpMenuName"));
    editMenu.setMnemonic(toolsBundle.getString("editMenuMnemonic").charAt(0));
    fileMenu.setMnemonic(toolsBundle.getString("fileMenuMnemonic").charAt(0));
    helpMenu.setMnemonic(toolsBundle.getString("helpMenuMnemonic").charAt(0));
    editMenu.addMenuListener(this);
    fileMenu.addMenuListener(this);
    toolsMenu.addMenuListener(this);
    helpMenu.addMenuListener(this);
    menubar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // The menu toggle switch appears only outside macOS and only in frames other than BasicFrame.
    if (!OS.isMacintosh()) {
      if (!(this instanceof BasicFrame)) {
        menubar.add(toggleMenus);
      }
    }
    menubar.add(fileMenu);
    menubar.add(editMenu);
    menubar.add(toolsMenu);
    menubar.add(helpMenu);
    // Menus never take keyboard focus, so the Edit commands, which act on getFocusOwner, still
    // find the text component the user was in.
    menubar.setRequestFocusEnabled(false);
    editMenu.setRequestFocusEnabled(false);
    getRootPane().setRequestFocusEnabled(false);

    cutItem = UiStyles.createMenuItem(menuBundle.getString("editMenuItemCutName"));
    cutItem.setMnemonic(toolsBundle.getString("editMenuItemCutMnemonic").charAt(0));
    cutItem.setActionCommand("Edit->Cut");
    cutItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(editMenuItemCutAccelerator)));
    cutItem.addActionListener(actionAdapter);

    copyItem = UiStyles.createMenuItem(menuBundle.getString("editMenuItemCopyName"));
    copyItem.setMnemonic(toolsBundle.getString("editMenuItemCopyMnemonic").charAt(0));
    copyItem.setActionCommand("Edit->Copy");
    copyItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(editMenuItemCopyAccelerator)));
    copyItem.addActionListener(actionAdapter);
    pasteItem = UiStyles.createMenuItem(menuBundle.getString("editMenuItemPasteName"));
    pasteItem.setMnemonic(toolsBundle.getString("editMenuItemPasteMnemonic").charAt(0));
    pasteItem.setActionCommand("Edit->Paste");
    pasteItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(editMenuItemPasteAccelerator)));
    pasteItem.addActionListener(actionAdapter);
    pasteItem.setRequestFocusEnabled(false);

    playItem = UiStyles.createMenuItem(fileMenuItemPlaybackName);
    playItem.setMnemonic(fileMenuItemPlaybackMnemonic);
    quickRecordItem = UiStyles.createMenuItem(fileMenuItemInstantName);
    quickRecordItem.setMnemonic(fileMenuItemInstantMnemonic);
    playItem.setActionCommand("File->Playback");
    playItem.addActionListener(actionAdapter);
    quickRecordItem.setActionCommand("File->Record");
    quickRecordItem.addActionListener(actionAdapter);
    joinItem = UiStyles.createMenuItem(menuBundle.getString("fileMenuItemJoinName"));
    joinItem.setActionCommand("File->Join");
    joinItem.addActionListener(actionAdapter);
    joinItem.setMnemonic(toolsBundle.getString("fileMenuItemJoinMnemonic").charAt(0));
    joinItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(fileMenuItemJoinAccelerator)));
    callItem = UiStyles.createMenuItem(menuBundle.getString("fileMenuItemCallName"));
    callItem.setActionCommand("File->Call");
    callItem.addActionListener(actionAdapter);
    callItem.setMnemonic(toolsBundle.getString("fileMenuItemCallMnemonic").charAt(0));
    callItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(fileMenuItemCallAccelerator)));
    leaveItem = UiStyles.createMenuItem(menuBundle.getString("fileMenuItemLeaveName"));
    leaveItem.setActionCommand("File->Leave");
    leaveItem.addActionListener(actionAdapter);
    leaveItem.setMnemonic(toolsBundle.getString("fileMenuItemLeaveMnemonic").charAt(0));
    leaveItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(fileMenuItemLeaveAccelerator)));
    // Disabled until setSessionId enables it according to SessionLauncher.isRejoinable.
    leaveItem.setEnabled(false);
    exitItem = UiStyles.createMenuItem(menuBundle.getString("fileMenuItemExitName"));
    exitItem.setMnemonic(toolsBundle.getString("fileMenuItemExitMnemonic").charAt(0));
    exitItem.addActionListener(actionAdapter);
    exitItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(fileMenuItemExitAccelerator)));
    exitItem.setActionCommand("File->Exit");
    closeItem = UiStyles.createMenuItem(menuBundle.getString("fileMenuItemCloseName"));
    closeItem.setMnemonic(toolsBundle.getString("fileMenuItemCloseMnemonic").charAt(0));
    closeItem.addActionListener(actionAdapter);
    closeItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(fileMenuItemCloseAccelerator)));
    closeItem.setActionCommand("File->Close");

    aboutItem = UiStyles.createMenuItem(menuBundle.getString("helpMenuItemAboutName"));
    aboutItem.setMnemonic(toolsBundle.getString("helpMenuItemAboutMnemonic").charAt(0));
    aboutItem.addActionListener(actionAdapter);
    aboutItem.setActionCommand("Misc->About");
    helpItem = UiStyles.createMenuItem(menuBundle.getString("helpMenuItemHelpName"));
    helpItem.setMnemonic(toolsBundle.getString("helpMenuItemHelpMnemonic").charAt(0));
    helpItem.addActionListener(actionAdapter);
    helpItem.setActionCommand("Misc->Help");
    supportItem = UiStyles.createMenuItem(menuBundle.getString("helpMenuItemSupportName"));
    supportItem.setMnemonic(toolsBundle.getString("helpMenuItemSupportMnemonic").charAt(0));
    supportItem.addActionListener(actionAdapter);
    supportItem.setActionCommand("Misc->Support");
    updateItem = UiStyles.createMenuItem(menuBundle.getString("helpMenuItemUpdateName"));
    updateItem.setMnemonic(toolsBundle.getString("helpMenuItemUpdateMnemonic").charAt(0));
    updateItem.addActionListener(actionAdapter);
    updateItem.setActionCommand("Misc->Update");

    optionsItem = UiStyles.createMenuItem(menuBundle.getString("toolsMenuItemOptionsName"));
    optionsItem.setMnemonic(toolsBundle.getString("toolsMenuItemOptionsMnemonic").charAt(0));
    optionsItem.addActionListener(actionAdapter);
    optionsItem.setActionCommand("Misc->Options");
    securityItem = UiStyles.createMenuItem(menuBundle.getString("toolsMenuItemSecurityName"));
    securityItem.setMnemonic(toolsBundle.getString("toolsMenuItemSecurityMnemonic").charAt(0));
    securityItem.addActionListener(actionAdapter);
    securityItem.setActionCommand("Misc->Security");
    fullScreenItem = UiStyles.createMenuItem(menuBundle.getString("toolsMenuItemFullScreenName"));
    fullScreenItem.setMnemonic(toolsBundle.getString("toolsMenuItemFullScreenMnemonic").charAt(0));
    fullScreenItem.addActionListener(actionAdapter);
    fullScreenItem.setActionCommand("Misc->Full Screen");
    fullScreenItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil
        .controlToMeta(toolsMenuItemFullScreenAccelerator)));
    // Two more keystrokes trigger the same full-screen command through the root pane.
    // mainFrameActionPerformed accepts that command even when it does not come from a menu item.
    getRootPane().registerKeyboardAction(actionAdapter, "Misc->Full Screen",
        KeyStroke.getKeyStroke(NetUtil.controlToMeta(fullScreenToggleAccelerator)),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane()
        .registerKeyboardAction(actionAdapter, "Misc->Full Screen",
            KeyStroke.getKeyStroke(NetUtil.controlToMeta(fullScreenToggleAccelerator2)),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    // The lock checkbox and kick item live in a submenu that starts disabled.
    // enableAccessControlMenu decides whether the submenu is in Tools at all, and menuSelected
    // refreshes the checkbox from the portal.
    lockRoomItem = UiStyles.createCheckBoxMenuItem(menuBundle
        .getString("toolsMenuItemLockName"));
    lockRoomItem.setState(false);
    lockRoomItem.setEnabled(true);
    lockRoomItem.setMnemonic(toolsBundle.getString("toolsMenuItemLockMnemonic").charAt(0));
    lockRoomItem.addActionListener(actionAdapter);
    lockRoomItem.setActionCommand("Misc->Lock");
    kickUserItem = UiStyles.createMenuItem(menuBundle.getString("toolsMenuItemKickName"));
    kickUserItem.setEnabled(true);
    kickUserItem.setMnemonic(toolsBundle.getString("toolsMenuItemKickMnemonic").charAt(0));
    kickUserItem.addActionListener(actionAdapter);
    kickUserItem.setActionCommand("Misc->Kick");
    accessControlMenu = UiStyles.createMenu(menuBundle.getString("toolsMenuItemAccessName"));
    accessControlMenu.setEnabled(false);
    accessControlMenu.setMnemonic(toolsBundle.getString("toolsMenuItemAccessMnemonic").charAt(0));
    accessControlMenu.addMenuListener(this);

    fileMenu.add(quickRecordItem);
    fileMenu.add(playItem);
    fileMenu.addSeparator();
    fileMenu.add(joinItem);
    fileMenu.add(callItem);
    fileMenu.add(leaveItem);
    // On macOS Close, Exit, Options and About are left out of these menus.
    if (!OS.isMacintosh()) {
      fileMenu.addSeparator();
      fileMenu.add(closeItem);
      fileMenu.add(exitItem);
    }

    // This separator sits at index 0 when created. Tool items inserted at 0 end up above it, and
    // addFrame and addViewItems find it through the null that getItem returns for a separator.
    if (!(this instanceof BasicFrame)) {
      toolsMenu.addSeparator();
    }
    if (!OS.isMacintosh()) {
      toolsMenu.add(optionsItem);
    }
    toolsMenu.add(securityItem);
    toolsMenu.add(fullScreenItem);

    accessControlMenu.add(lockRoomItem);
    accessControlMenu.add(kickUserItem);

    helpMenu.add(helpItem);
    if (!OS.isMacintosh()) {
      helpMenu.add(aboutItem);
    }
    if (showsupport) {
      helpMenu.add(supportItem);
    }
    if (showupdate) {
      helpMenu.add(updateItem);
    }
    editMenu.add(cutItem);
    editMenu.add(copyItem);
    editMenu.add(pasteItem);

    // Cut, copy and paste are also bound on the root pane, so the shortcuts reach actionAdapter
    // with the same commands; mainFrameActionPerformed handles those commands from sources that
    // are not menu items.
    JRootPane root = getRootPane();
    KeyStroke cutAccelerator = cutItem.getAccelerator();
    root.registerKeyboardAction(actionAdapter, cutItem.getActionCommand(), cutAccelerator,
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    KeyStroke copyAccelerator = copyItem.getAccelerator();
    root.registerKeyboardAction(actionAdapter, copyItem.getActionCommand(), copyAccelerator,
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    KeyStroke pasteAccelerator = pasteItem.getAccelerator();
    root.registerKeyboardAction(actionAdapter, pasteItem.getActionCommand(), pasteAccelerator,
        JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Does nothing when neither kind of geometry is requested, or before the frame has first been
   * shown and bounds created. The preference store is fetched on first use.
   */
  public void saveGeometry(String id, boolean general, boolean session) {
    if (!general && !session) {
      return;
    }
    if (pref == null) {
      pref = PreferenceStore.getInstance();
    }
    if (bounds == null) {
      return;
    }
    String geometryId = createGeometryPrefId(id);
    if (pref != null) {
      if (general) {
        saveGeneralGeometry(geometryId);
      }
      if (session) {
        saveSessionGeometry(geometryId);
      }
    }
  }

  public void saveGeometry(String id) {
    saveGeometry(id, true, true);
  }

  /**
   * Keys combine the screen-based id with a fixed suffix, for example chat.1920x1080.lastWidth.
   * toggle_menu stores true when the menus are shown, the inverse of the toggle switch.
   */
  private void saveGeneralGeometry(String geometryId) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(geometryId).append(".lastWidth");
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.width));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastHeight");
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.height));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastX");
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.x));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastY");
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.y));
    buffer.setLength(0);
    buffer.append(geometryId).append(".toggle_menu");
    pref.setUserValue(buffer.toString(), Boolean.toString(!toggleMenus.isSelected()));
    buffer.setLength(0);
    buffer.append(geometryId).append(".toggle_tools");
    pref.setUserValue(buffer.toString(), Boolean.toString(toolBar.isExpanded()));
  }

  /**
   * Per-session keys are written only in expert mode, only with a session id, and never for
   * windows whose title starts with [R] or [Local]. Each key gets a dot and the session id after
   * the general key.
   */
  private void saveSessionGeometry(String geometryId) {
    if (TimeBomb.verbose) {
      return;
    }
    String s = getTitle();
    if (sessionId == null || isRecorded(s)) {
      return;
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(geometryId).append(".lastWidth").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.width));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastHeight").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.height));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastX").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.x));
    buffer.setLength(0);
    buffer.append(geometryId).append(".lastY").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Integer.toString(bounds.y));
    buffer.setLength(0);
    buffer.append(geometryId).append(".toggle_menu").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Boolean.toString(!toggleMenus.isSelected()));
    buffer.setLength(0);
    buffer.append(geometryId).append(".toggle_tools").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Boolean.toString(toolBar.isExpanded()));
  }

  /**
   * Session-specific keys are tried first. If any of the four numbers is missing or reading fails,
   * the general keys are read into the same rectangle. Returns null when neither set is complete
   * or the rectangle does not touch the virtual screen.
   */
  public Rectangle getGeometry(String id) {
    Rectangle rect = new Rectangle();
    // Use preferences data for last settings
    if (pref == null)
      pref = PreferenceStore.getInstance();
    String geometryId = createGeometryPrefId(id);
    boolean success = true;
    boolean toggleToolbar = true;
    boolean toggleMenubar = true;

    StringBuffer buffer = new StringBuffer();
    try {
      buffer.setLength(0);
      buffer.append(geometryId).append(".lastWidth").append('.').append(sessionId);
      if (pref.hasValue(buffer.toString())) {
        rect.width = pref.getInt(buffer.toString(), -1);
      } else {
        success = false;
      }
      buffer.setLength(0);
      buffer.append(geometryId).append(".lastHeight").append('.').append(sessionId);
      if (pref.hasValue(buffer.toString())) {
        rect.height = pref.getInt(buffer.toString(), -1);
      } else {
        success = false;
      }
      buffer.setLength(0);
      buffer.append(geometryId).append(".lastX").append('.').append(sessionId);
      if (pref.hasValue(buffer.toString())) {
        rect.x = pref.getInt(buffer.toString(), -1);
      } else {
        success = false;
      }
      buffer.setLength(0);
      buffer.append(geometryId).append(".lastY").append('.').append(sessionId);
      if (pref.hasValue(buffer.toString())) {
        rect.y = pref.getInt(buffer.toString(), -1);
      } else {
        success = false;
      }
      buffer.setLength(0);
      buffer.append(geometryId).append(".toggle_menu").append('.').append(sessionId);
      // A missing toggle key reads as true, meaning menus shown.
      toggleMenubar = pref.getBoolean(buffer.toString(), true);
      buffer.setLength(0);
      buffer.append(geometryId).append(".toggle_tools").append('.').append(sessionId);
      toggleToolbar = pref.getBoolean(buffer.toString(), true);
    } catch (Exception e) {
      success = false;
    }
    if (success == false) {
      success = true;
      try {
        buffer.setLength(0);
        buffer.append(geometryId).append(".lastWidth");
        if (pref.hasValue(buffer.toString())) {
          rect.width = pref.getInt(buffer.toString(), -1);
        } else {
          success = false;
        }
        buffer.setLength(0);
        buffer.append(geometryId).append(".lastHeight");
        if (pref.hasValue(buffer.toString())) {
          rect.height = pref.getInt(buffer.toString(), -1);
        } else {
          success = false;
        }
        buffer.setLength(0);
        buffer.append(geometryId).append(".lastX");
        if (pref.hasValue(buffer.toString())) {
          rect.x = pref.getInt(buffer.toString(), -1);
        } else {
          success = false;
        }
        buffer.setLength(0);
        buffer.append(geometryId).append(".lastY");
        if (pref.hasValue(buffer.toString())) {
          rect.y = pref.getInt(buffer.toString(), -1);
        } else {
          success = false;
        }
        buffer.setLength(0);
        buffer.append(geometryId).append(".toggle_menu");
        toggleMenubar = pref.getBoolean(buffer.toString(), true);
        buffer.setLength(0);
        buffer.append(geometryId).append(".toggle_tools");
        toggleToolbar = pref.getBoolean(buffer.toString(), true);
      } catch (Exception e) {
        success = false;
      }
    }
    // The toggle states are applied whenever a full key set was read, even when the rectangle is
    // then rejected as off screen.
    if (success) {
      toggleMenus.setSelected(!toggleMenubar);
      toolBar.setCollapsed(toggleToolbar);
      // Was geometry in a visible screen?
      if (rect.intersects(screenBounds)) {
        return rect;
      }
    }
    return null;
  }

  /**
   * Makes geometry depend on the screen layout: a screen at origin 0,0 of 1920x1080 gives
   * id.1920x1080, while origin -1280,0 with size 3200x1024 gives id.-1280x0+3200x1024.
   */
  public String createGeometryPrefId(String id) {
    StringBuffer buffer = new StringBuffer(id);
    if (screenBounds.x == 0 && screenBounds.y == 0) {
      buffer.append('.').append(screenBounds.width);
      buffer.append('x').append(screenBounds.height);
    } else {
      buffer.append('.').append(screenBounds.x);
      buffer.append('x').append(screenBounds.y);
      buffer.append('+').append(screenBounds.width);
      buffer.append('x').append(screenBounds.height);
    }
    return buffer.toString();
  }

  /**
   * In normal mode only a ClientFrame records its workspace flag. The key is the id, .workspace
   * and the session id.
   */
  public void setInWorkspace(boolean open, String id) {
    if (TimeBomb.verbose && !(this instanceof ClientFrame)) {
      return;
    }
    if (pref == null) {
      pref = PreferenceStore.getInstance();
    }
    StringBuffer buffer = new StringBuffer(20);
    buffer.append(id).append(".workspace").append('.').append(sessionId);
    pref.setUserValue(buffer.toString(), Boolean.toString(open));
  }

  public boolean getInWorkspace(String id) {
    return getInWorkspace(id, false);
  }

  public boolean getInWorkspace(String id, boolean defaultValue) {
    if (pref == null) {
      pref = PreferenceStore.getInstance();
    }
    StringBuffer buffer = new StringBuffer(20);
    buffer.append(id).append(".workspace").append('.').append(sessionId);
    return pref.getBoolean(buffer.toString(), defaultValue);
  }

  /**
   * Titles starting with [R] or [Local] mark windows that saveSessionGeometry skips.
   */
  private static boolean isRecorded(String s) {
    return (s.startsWith("[R]") || s.startsWith("[Local]"));
  }

  /**
   * On macOS the state comes from the iconify events tracked in currentState rather than from the
   * frame.
   */
  public int getExtendedState() {
    if (OS.isMacintosh()) {
      return currentState;
    }
    return super.getExtendedState();
  }

  /**
   * Shows and raises every queued frame once, then empties the queue; the lock on the vector keeps
   * notifyUser from adding entries meanwhile.
   */
  public static void showPendingChats() {
    synchronized(notificationFrames) {
        if (!notificationFrames.isEmpty()) {
            Enumeration chats = notificationFrames.elements();
            while (chats.hasMoreElements()) {
                IconFrame chatFrame = (IconFrame) chats.nextElement();
                chatFrame.setVisible(true);
                chatFrame.toFront();
            }
            notificationFrames.clear();
        }
    }
  }
  
  /**
   * Activation ends any pending notification. On macOS it also shows the chats queued while the
   * application was in the background.
   */
  public void mainFrameWindowActivated(WindowEvent event) {
    if (OS.isLinux()) {
      Desktop.notifyUser(WindowUtil.getWindowHandle(this), false);
    } else if (OS.isMacintosh()) {
      Desktop.notifyUser(0, false);
      showPendingChats();
    }
    userNotificationActive = false;
  }

  public void mainFrameWindowClosing(WindowEvent event) {
    doClose();
  }

  /**
   * Iconifying clears the Linux notification and records the state for getExtendedState.
   */
  public void mainFrameWindowIconified(WindowEvent event) {
    if (OS.isLinux()) {
      Desktop.notifyUser(WindowUtil.getWindowHandle(this), false);
    }
    currentState = Frame.ICONIFIED;
  }

  public void mainFrameWindowDeiconified(WindowEvent event) {
    currentState = Frame.NORMAL;
  }

  /**
   * The first matching instanceof test picks the preferences tab, and General is used when none
   * matches. The dialog is then centred on the frame and shown.
   */
  public static void showOptions(PrinetoMainFrame frame) {
    if (frame instanceof PrivateChatFrame) {
      prefFrame.selectTab(PRIVATE_PREF_TITLE);
    } else if (frame instanceof CorridorFrame) {
      prefFrame.selectTab(PARTICIPANTS_PREF_TITLE);
    } else if (frame instanceof ChatFrame) {
      prefFrame.selectTab(CHAT_PREF_TITLE);
    } else if (frame instanceof ClientFrame) {
      prefFrame.selectTab(VIEWER_PREF_TITLE);
    } else if (frame instanceof VideoFrame) {
      prefFrame.selectTab(VIDEO_PREF_TITLE);
    } else if ((frame instanceof WhiteboardFrame) || (frame instanceof VncControlFrame)) {
      prefFrame.selectTab(VNC_PREF_TITLE);
    } else {
      prefFrame.selectTab(GENERAL_PREF_TITLE);
    }
    Point p = DialogPositioner.centerOnComponent(frame, prefFrame.getSize());
    prefFrame.setLocation(p.x, p.y);
    prefFrame.setVisible(true);
  }

  public static void showAboutDialog(PrinetoMainFrame frame) {
    // A missing logo is only printed, leaving img null.
    String imageLocation = "prineto/img/prineto_logo_50_green.jbm";
    ResourceBundle mainBundle = Messages.getBundle();

    Image img = null;
    try {
      img = ImageLoader.getResourceImage(imageLocation);
    } catch (IOException e) {
      System.err.println("Couldn't load logo image");
    }

    StringBuffer msg_buffer = new StringBuffer();
    msg_buffer.append("Confero").append(' ').append(TimeBomb.VERSION).append(' ');
    if ("build 956" != null) {
      msg_buffer.append("build 956");
    }
    msg_buffer.append("\nCopyright (c)1998-2006 Confero AB\n\n");
    msg_buffer.append(TimeBomb.getLicenseText(0));
    String msg_message = msg_buffer.toString();
    String buttonOK = mainBundle.getString("okButtonName");
    String buttonCopyright = mainBundle.getString("copyrightButtonName");
    String aboutHeader = mainBundle.getString("aboutDialogHeader");
    Object[] options = {buttonOK, buttonCopyright};

    int result = JOptionPane.showOptionDialog(frame, msg_message, aboutHeader,
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(img), options, options[0]);
    if (result == JOptionPane.NO_OPTION) {
      (new CopyrightNotice("Confero " + TimeBomb.VERSION, new ImageIcon(img)))
          .showCopyrightDialog();
      buttonOK = buttonCopyright = aboutHeader = msg_message = null;
      options = null;
    }
  }

  /**
   * Ignores this frame's own name and unknown names, returning false; otherwise returns the
   * target's visibility after toggling.
   */
  public boolean toggleFrame(String frameName) {
    boolean visible = false;
    if (mainFrames.containsKey(frameName) && (!frameName.equals(myName))) {
      visible = ((PrinetoMainFrame) mainFrames.get(frameName)).toggle();
    }
    return visible;
  }

  /**
   * Removing first keeps the submenu from being added twice; when enabled it is appended at the
   * end of Tools.
   */
  public void enableAccessControlMenu(boolean enabled) {
    toolsMenu.remove(accessControlMenu);
    if (enabled) {
      toolsMenu.add(accessControlMenu);
    }
  }

  /**
   * The submenu stays enabled while either of its two items is enabled.
   */
  public void enableLockRoomMenuItem(boolean enabled) {
    lockRoomItem.setEnabled(enabled);
    accessControlMenu.setEnabled(enabled || kickUserItem.isEnabled());
  }

  /**
   * Also puts the access submenu into, or takes it out of, each frame's Tools menu according to
   * the same flag.
   */
  public static void setLockRoomMenuItemEnabled(boolean enabled) {
    Enumeration frames = mainFrames.elements();
    PrinetoMainFrame frame = null;
    while (frames.hasMoreElements()) {
      frame = (PrinetoMainFrame) frames.nextElement();
      frame.enableLockRoomMenuItem(enabled);
      frame.enableAccessControlMenu(enabled);
    }
  }

  public void enableKickUserMenuItem(boolean enabled) {
    kickUserItem.setEnabled(enabled);
    accessControlMenu.setEnabled(enabled || lockRoomItem.isEnabled());
  }

  public static void setKickUserMenuItemEnabled(boolean enabled) {
    Enumeration frames = mainFrames.elements();
    PrinetoMainFrame frame = null;
    while (frames.hasMoreElements()) {
      frame = (PrinetoMainFrame) frames.nextElement();
      frame.enableKickUserMenuItem(enabled);
      frame.enableAccessControlMenu(enabled);
    }
  }

  private SessionDescription getCurrentSession() {
    // Return the SDP for current session
    SessionLauncher launcher = SessionLauncher.getInstance();
    return launcher.getSDP();
  }

  /**
   * The panel is placed in the SOUTH of the inner content pane and removed from it again, followed
   * by a layout pass.
   */
  public void showVCRPanel(JPanel panel, boolean show) {
    if (show) {
      getContentPane().add(panel, BorderLayout.SOUTH);
    } else {
      getContentPane().remove(panel);
    }
    invalidate();
    validate();
  }

  /**
   * A panel already owned by this frame is stopped and its listener removed and re-added, so this
   * frame is registered once. A panel owned by another frame is stopped and replaced by a new one
   * bound to this frame.
   */
  public void createVCRPanel() {
    if (vcrPanel != null && vcrPanel.getFrame() == this) {
      vcrPanel.removeActionListener(actionAdapter);
      vcrPanel.stopSession();
      vcrPanel.addActionListener(actionAdapter);
    } else {
      if (vcrPanel != null) {
        vcrPanel.stopSession();
      }
      vcrPanel = new VcrPanel(this);
      vcrPanel.addActionListener(actionAdapter);
    }
  }

  public static void setRestrictions(Properties restrictions) {
    restricts = restrictions;
    Enumeration allFrames = mainFrames.elements();
    while (allFrames.hasMoreElements()) {
      ((PrinetoMainFrame) allFrames.nextElement()).updateRestrictions();
    }
  }

  /**
   * Restricted when the restriction property is present or the moderation role is 2 or more; with
   * role 2 and no properties set the result is true.
   */
  public static boolean isVCRRestricted() {
    boolean restricted = (restricts != null && restricts.containsKey("restrict.global.no-vcr"));
    if (!restricted && moderatorRole >= 2) {
      restricted = true;
    }
    return restricted;
  }

  public boolean isPrintingRestricted() {
    boolean restricted = (restricts != null && restricts.containsKey("restrict.global.no-print"));
    if (!restricted && moderatorRole >= 2) {
      restricted = true;
    }
    return restricted;
  }

  public static boolean isPrivateRestricted() {
    boolean restricted = (restricts != null && restricts.containsKey("restrict.global.no-private"));
    if (!restricted && moderatorRole >= 2) {
      restricted = true;
    }
    return restricted;
  }

  public static boolean isModerator() {
    return moderatorRole == 0;
  }

  public static void applyModerationRole(int role) {
    moderatorRole = role;
    Enumeration allFrames = mainFrames.elements();
    while (allFrames.hasMoreElements()) {
      ((PrinetoMainFrame) allFrames.nextElement()).updateRestrictions();
    }
  }

  /**
   * Playback and record items follow the VCR restriction. When the VCR becomes restricted, an
   * existing shared panel is removed from this frame, stopped and dropped.
   */
  public void updateRestrictions() {
    boolean disable = isVCRRestricted();
    playItem.setEnabled(!disable);
    quickRecordItem.setEnabled(!disable);
    if (vcrPanel != null && disable) {
      showVCRPanel(vcrPanel, false);
      vcrPanel.removeActionListener(actionAdapter);
      vcrPanel.stopSession();
      vcrPanel = null;
      relayout();
    }
  }

  /**
   * Plays a recording described by the session's attributes when one is marked for automatic
   * playback. The SDP is copied by parsing its text, so address rewrites below do not touch the
   * caller's object.
   */
  public void startAutoPlayback(SessionDescription sdp) {
    if (isVCRRestricted()) {
      return;
    }
    SessionDescription session = null;
    try {
      session = new SessionDescription(sdp.toString()); // Copy SDP
    } catch (Exception e) {
      System.err.println("Browser startAutoPlayback " + e);
      return;
    }
    boolean autoStart = false;
    boolean force = false;
    boolean recAnnounce = false;
    boolean indexedit = false;
    String serverHost = null;
    String serverPort = null;
    String recPath = null;
    String distMode = null;
    String cParam = null;
    String cKey = null;
    if ((session.attributes != null) && (session.attributes.length > 0)) {
      for (int i = 0; i < session.attributes.length; i++) {
        /* Extract values about autoplay, server address and port */
        if (session.attributes[i] != null) {
          if (session.attributes[i].startsWith("mvcr:autoplayback")) {
            autoStart = true;
          }
          if (session.attributes[i].startsWith("mvcr_forceplayback")) {
            force = true;
          }
          // The prefix is 13 characters long. "mvcr_address: srv/554" yields host srv and port
          // 554; a value without a slash leaves both null, which selects the branch without a
          // server.
          if (session.attributes[i].startsWith("mvcr_address:")) {
            String tmp = session.attributes[i].substring(13)
                .trim();
            int index = tmp.indexOf('/');
            if (index != -1) {
              serverHost = tmp.substring(0, index);
              serverPort = tmp.substring(index + 1);
            }
          }
          if (session.attributes[i].startsWith("mvcr_recpath:")) {
            String tmp = session.attributes[i].substring(13)
                .trim();
            if (tmp.length() > 0) {
              recPath = tmp;
            }
          }
          if (session.attributes[i].startsWith("mvcr_dist:")) {
            String tmp = session.attributes[i].substring(10)
                .trim();
            if (tmp.length() > 0) {
              distMode = tmp;
            }
          }
          if (session.attributes[i].startsWith("mvcr_announce:")) {
            String tmp = session.attributes[i]
                .substring(14).trim();
            if (tmp.length() > 0) {
              if (tmp.equals("1")) {
                recAnnounce = true;
              }
            }
          }
          if (session.attributes[i].startsWith("mvcr_indexediting:")) {
            String tmp = session.attributes[i].substring(18)
                .trim();
            if (tmp.length() > 0) {
              if (tmp.equals("1")) {
                indexedit = true;
              }
            }
          }
          if (session.attributes[i].startsWith("mvcr_cipherparams:")) {
            String tmp = session.attributes[i].substring(18)
                .trim();
            if (tmp.length() > 0) {
              cParam = tmp;
            }
          }
          if (session.attributes[i].startsWith("mvcr_cipherkey:")) {
            String tmp = session.attributes[i].substring(15)
                .trim();
            if (tmp.length() > 0) {
              cKey = tmp;
            }
          }
        }
      }
    }
    // Without forced playback the user is asked first, and declining returns without an error.
    // Once confirmed, every path that does not end in a started playback reaches the error message
    // below.
    if (autoStart) {
      if (!force) {
        int action = JOptionPane.showOptionDialog(this, automaticPlaybackMessage,
            automaticPlaybackHeader, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            yesNoButtons, yesNoButtons[0]);
        if (action != JOptionPane.YES_OPTION) {
          return;
        }
      }

      MediaServerClient activeServer = null;
      // Distribution mode: 0 local, 1 unicast, 2 multicast, 9 current media
      int distribution = 1;
      try {
        if (autoStart && recPath != null && distMode != null) {
          boolean removeClient = false;
          // A server not known to the file system view gets a temporary client whose login dialog
          // is closed once playback has started.
          if (serverHost != null && serverPort != null) {
            activeServer = ((MmsFileSystemView) MmsFileSystemView.getFileSystemView())
                .getServerEntry(serverHost, Integer.parseInt(serverPort));
            if (activeServer == null) {
              activeServer = new MediaServerClient(serverHost, Integer.parseInt(serverPort),
                  "mtpclient");
              removeClient = true;
            }
            // Unicast playback rewrites every media address to the local host name so the stream
            // comes here.
            if ("unicast".equalsIgnoreCase(distMode)) {
              for (int i = 0; i < session.mediaDescriptions.length; i++) {
                session.mediaDescriptions[i].setAddress(NetUtil.getLocalHostName());
              }
              distribution = 1;
            } else if ("current".equalsIgnoreCase(distMode)) {
              distribution = 9;
            } else if ("multicast".equalsIgnoreCase(distMode)) {
              distribution = 2;
            }

          } else {
            // Without a server, announcements are turned off. Only local matches
            // case-insensitively here, and any unrecognized mode means multicast.
            recAnnounce = false;
            if ("local".equalsIgnoreCase(distMode)) {
              distribution = 0;
            } else if ("current".equals(distMode)) {
              distribution = 9;
            } else if ("unicast".equals(distMode)) {
              distribution = 1;
            } else {
              distribution = 2;
            }
          }
          createVCRPanel();
          // Crypto parameters
          CipherParameters cSpec = null;
          if (cParam != null && cKey != null) {
            byte[] keyBytes = null;
            // The key value prompt asks the user. Cancelling tears down the panel that
            // createVCRPanel just set up and returns without an error message.
            if ("prompt".equals(cKey)) {
              PasswordDialog keyDialog = new PasswordDialog(this, securityAlertHeader,
                  secureStorageLoadMessage, true);
              try {
                keyDialog.setVisible(true);
                if (keyDialog.isConfirmed()) {
                  char[] chars = keyDialog.getPassword();
                  if (chars.length > 0) {
                    keyBytes = Base64.encode(new String(chars).getBytes(), false);
                  }
                } else {
                  vcrPanel.removeActionListener(actionAdapter);
                  vcrPanel.stopSession();
                  vcrPanel = null;
                  relayout();
                  return;
                }
              } catch (Exception e) {
              }
            } else {
              // Otherwise the value has the form encoding:key. clear keys are Base64-encoded here,
              // while base64 keys are taken as they are.
              String enc = cKey.substring(0, cKey.indexOf(':'));
              String key = cKey.substring(cKey.indexOf(':') + 1);
              if (enc.equals("clear")) {
                keyBytes = Base64.encode(key.getBytes(), false);
              } else if (enc.equals("base64")) {
                keyBytes = key.getBytes();
              }
            }
            cSpec = new CipherParameters(cParam);
            cSpec
                .setKeyParameters(new KeyParameters("ALG="
                    + CipherConstants.nameForConstant(cSpec.getAlgorithm()) + ",KEY="
                    + new String(keyBytes) + ",VRF=FALSE"));
          }

          showVCRPanel(vcrPanel, true);
          boolean started = vcrPanel.startPlayback(recPath, activeServer, session, distribution,
              recAnnounce, indexedit, cSpec);
          if (removeClient) {
            activeServer.closeLoginDialog();
          }
          if (started) {
            return;
          }
        }
      } catch (Exception e) {
        System.err.println("Error while starting playback: " + e.toString());
        e.printStackTrace();
      }
      ErrorMessage.showErrorMessage(this, playbackErrorHeader, playbackErrorMessage, "");
    }
  }

  /**
   * Turns the playback wizard's choices into mvcr attributes on the selected SDP and hands the
   * text to preLaunch, the same path a launched session file takes. The wizard fields are read
   * before playWizard is cleared.
   */
  private void startPlayback() {
    SessionDescription selection = playWizard.getSelection();
    playWizard.close();
    int mode = playWizard.getMode();
    String recPath = playWizard.getParentPath();
    boolean recAnnounce = playWizard.isRecording();
    boolean indexedit = playWizard.isDirectorySelected();
    MediaServerClient activeServer = playWizard.getSelectedNode();
    String cParam = playWizard.getPlaybackName();
    String cKey = playWizard.getPlaybackPath();

    playWizard = null;
    // Old mvcr attributes are removed first so they cannot mix with the new ones.
    selection.removeAttribute("mvcr_");
    selection.removeAttribute("mvcr:");
    selection.addAttribute("mvcr:autoplayback");
    selection.addAttribute("mvcr_forceplayback");
    if (indexedit) {
      selection.addAttribute("mvcr_indexediting:1");
    }
    if (cParam != null) {
      selection.addAttribute("mvcr_cipherparams:" + cParam);
    }
    if (cKey != null) {
      selection.addAttribute("mvcr_cipherkey:" + cKey);
    }

    // Mode 0 means local and mode 1 unicast. Modes 2 to 4 mean multicast, or current when the
    // selection has the same media as the running session. Mode 9 means current, and any other
    // mode keeps the unicast default.
    String distMode = "unicast";
    switch (mode) {
    case 0:
      distMode = "local";
      break;
    case 1:
      distMode = "unicast";
      break;
    case 2:
    case 3:
    case 4:
      distMode = "multicast";
      if (selection.sameMediaAs(getCurrentSession())) {
        distMode = "current";
      }
      break;
    case 9:
      distMode = "current";
    }
    if (activeServer != null) {
      selection.addAttribute("mvcr_address:" + activeServer.getHost() + '/'
          + activeServer.getPort());
      // For unicast from a server, every media address is set to the server host.
      if (mode == 1) {
        MediaDescription[] md = selection.mediaDescriptions;
        String address = activeServer.getHost();
        for (int i = 0; i < md.length; i++) {
          md[i].setAddress(address);
        }
      }
    }
    selection.addAttribute("mvcr_recpath:" + recPath);
    selection.addAttribute("mvcr_dist:" + distMode);
    if (recAnnounce) {
      selection.addAttribute("mvcr_announce:1");
    }
    preLaunch(new ByteArrayInputStream(selection.toString().getBytes()));
    if (vcrPanel != null) {
      showVCRPanel(vcrPanel, true);
    }
  }

  /**
   * The first call creates the wizard and listens for its finish and cancel events; later calls
   * bring the existing wizard forward.
   */
  private void showPlaybackWizard() {
    if (isVCRRestricted()) {
      return;
    }
    if (playWizard == null) {
      playWizard = new PlaybackDialog(this, getCurrentSession());
      playWizard.addActionListener(actionAdapter);
    } else {
      if (!isVisible()) {
        playWizard.setVisible(true);
      } else {
        playWizard.toFront();
      }
      playWizard.requestFocus();
    }
  }

  /**
   * Records the current session into a new directory under a temporary location. When a recording
   * is already running the user must confirm; OK returns the same value as YES_OPTION.
   */
  private void startInstantRecording() {
    if (isVCRRestricted()) {
      return;
    }
    if (vcrPanel != null && vcrPanel.isRecording()) {
      int action = JOptionPane.showOptionDialog(this, restartRecordingMessage,
          restartRecordingHeader, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
          okCancelButtons, okCancelButtons[1]);
      if (action != JOptionPane.YES_OPTION) {
        return;
      }
    }
    createVCRPanel();
    CipherParameters cSpec = null;
    PasswordDialog keyDialog = null;

    SessionDescription clone = getCurrentSession();
    if (clone != null) {
      clone = (SessionDescription) clone.clone();
    }
    // Cancel tears down the panel. Yes asks for an ASCII key with confirmation. No records without
    // encryption.
    int choice = JOptionPane.showOptionDialog(this, secureStorageSaveMessage, secureStorageHeader,
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, yesNoCancelButtons,
        yesNoCancelButtons[0]);
    if (choice == JOptionPane.CANCEL_OPTION) {
      vcrPanel.removeActionListener(actionAdapter);
      vcrPanel.stopSession();
      vcrPanel = null;
      relayout();
      return;
    }
    if (choice == JOptionPane.YES_OPTION) {
      keyDialog = new PasswordDialog(this, securityAlertHeader,
          enterEncryptionKeyRecordingMessage, true, true);
    }
    if (keyDialog != null) {
      try {
        keyDialog.setKeyDocument(new AsciiOnlyDocument());
        keyDialog.setConfirmDocument(new AsciiOnlyDocument());
        keyDialog.setVisible(true);
        if (keyDialog.isConfirmed()) {
          char[] chars = keyDialog.getPassword();
          // An empty key leaves cSpec null, so recording proceeds unencrypted. A non-empty key
          // selects Blowfish in CBC mode with PKCS5 padding.
          if (chars.length > 0) {
            String s = "alg=" + CipherConstants.nameForConstant(CipherConstants.BLOWFISH) + ","
                + "blm=" + CipherConstants.nameForConstant(CipherConstants.CBC) + "," + "pad="
                + CipherConstants.nameForConstant(CipherConstants.PKCS5_PADDING);
            cSpec = new CipherParameters(s);
            byte[] keyBytes = Base64.encode(new String(chars).getBytes(), false);
            cSpec
                .setKeyParameters(new KeyParameters("ALG="
                    + CipherConstants.nameForConstant(cSpec.getAlgorithm()) + ",KEY="
                    + new String(keyBytes) + ",VRF=FALSE"));
          }
        } else {
          // Cancelled from dialog, stop recording
          vcrPanel.removeActionListener(actionAdapter);
          vcrPanel.stopSession();
          vcrPanel = null;
          relayout();
          return;
        }
      } catch (Exception e) {
      }
    }

    // The preferred directory is used only if it exists; otherwise java.io.tmpdir is used. If
    // neither exists, an error is shown and the panel torn down.
    String tempPath = prefFrame.getGeneralPanel().getInstantRecTempDir();
    if (tempPath == null || !new File(tempPath).exists()) {
      tempPath = System.getProperty("java.io.tmpdir");
    }
    if (tempPath == null || !(new File(tempPath).exists())) {
      System.err
          .println("Error creating temporary recording directory. Temp Dir location not found.");
      ErrorMessage.showErrorMessage(this, noTempDirHeader, noTempDirMessage, "");
      vcrPanel.removeActionListener(actionAdapter);
      vcrPanel.stopSession();
      vcrPanel = null;
      relayout();
      return;
    }
    String leadingName = NetUtil.uniqueFileName(tempPath, "rec_", null);
    if (leadingName == null) {
      System.err
          .println("Error creating temporary recording directory. Too many old recording directories.");
      ErrorMessage.showErrorMessage(this, noRecordingDirHeader, Messages.format(
          noRecordingDirMessage, tempPath), "");
      vcrPanel.removeActionListener(actionAdapter);
      vcrPanel.stopSession();
      vcrPanel = null;
      relayout();
      return;
    }
    // A separator is added only when missing: /tmp with a unique name of rec_1 gives /tmp/rec_1.
    if (!tempPath.endsWith(File.separator)) {
      tempPath += File.separator;
    }
    String recPath = tempPath + leadingName;
    showVCRPanel(vcrPanel, true);
    vcrPanel.startRecording(recPath, null, clone, cSpec, true);
  }

  /**
   * Reads the stream line by line and ends every line with CR LF, including the last one.
   */
  public String readText(InputStream inStream) throws IOException {
    StringBuffer sb = new StringBuffer(1024);
    BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
    String line = br.readLine();
    while (line != null) {
      sb.append(line).append('\r').append('\n');
      line = br.readLine();
    }
    return sb.toString();
  }

  /**
   * Any exception from joining is printed and turned into false, which also stops automatic
   * playback in preLaunch.
   */
  private boolean launchSession(SessionDescription session) {
    boolean success = true;
    try {
      // Pass session along to session launcher
      SessionLauncher.getInstance().joinSession(session);
    } catch (Exception e) {
      success = false;
      System.err.println("Error while joining session: " + e.toString());
    }
    return success;
  }

  /**
   * The SDP text is turned into bytes with the platform default charset.
   */
  public void preLaunch(String sdp) {
    preLaunch(new ByteArrayInputStream(sdp.getBytes()), null);
  }

  public void preLaunch(InputStream inStream) {
    preLaunch(inStream, null);
  }

  /**
   * source is the location the SDP came from. It is used only to derive a recording path for local
   * playback, and a null source makes that step fail with a printed exception.
   */
  public void preLaunch(InputStream inStream, String source) {
    SessionDescription session = null;
    try {
      session = new SessionDescription(readText(inStream));
    } catch (Exception e) {
      System.err.println("Error launching session " + e);
      return;
    }

    boolean autoStart = false;
    boolean distCurrent = false;
    boolean serverDist = false;
    String distMode = null;
    if (session.attributes != null) {
      for (int i = 0; i < session.attributes.length; i++) {
        if (session.attributes[i].startsWith("mvcr:autoplayback")) {
          autoStart = true;
        } else if (session.attributes[i].startsWith("mvcr_dist:")) {
          distMode = session.attributes[i].substring(10).trim()
              .toLowerCase();
          distCurrent = "current".equals(distMode);
        } else if (session.attributes[i].startsWith("mvcr_address:")) {
          serverDist = true;
        }

      }
    }

    if (autoStart && !isVCRRestricted()) {
      if ("local".equals(distMode)) {
        if (!session.sessionName.startsWith("[Local]")) {
          session.sessionName = "[Local] " + session.sessionName;
        }
        if (SessionDescription.filterAttributes(session.attributes,
            "mvcr_recpath:") == null) {
          try {
            String file = new URL(source).getFile();
            int index = file.indexOf(NetUtil.getCname() + '/');
            if (index != -1) {
              file = file.substring(index + NetUtil.getCname().length() + 1);
            }
            File recFile = new File(file);
            session.addAttribute("mvcr_recpath:" + recFile.getAbsoluteFile().getParent());
            for (int i = 0; i < session.mediaDescriptions.length; i++) {
              session.mediaDescriptions[i].setAddress("127.0.0.1");
              session.mediaDescriptions[i].setPort("0");
              session.mediaDescriptions[i].setTtl("0");
            }
          } catch (Exception e) {
            System.err.println("preLaunch: autoplayback " + e);
          }
        }
      }
      // Playback into the current session joins nothing. The SDP is intersected with the running
      // session, given back its mvcr attributes, and played at once.
      if (distCurrent && !isVCRRestricted()) {
        SessionDescription current = getCurrentSession();
        if (serverDist) {
          boolean multicast = true;
          for (int i = 0; i < current.mediaDescriptions.length; i++) {
            String address = current.mediaDescriptions[i].getAddress();
            try {
              InetAddress ia = InetAddress.getByName(address);
              if (!ia.isMulticastAddress()) {
                multicast = false;
                break;
              }
            } catch (Exception e) {
              multicast = false;
              break;
            }
          }
        }
        SessionDescription session2 = SessionDescription.intersect(session, current);
        String[] mvcr = SessionDescription
            .filterAttributes(session.attributes, "mvcr");
        if (mvcr != null) {
          for (int i = 0; i < mvcr.length; i++) {
            session2.addAttribute(mvcr[i]);
          }
        }
        startAutoPlayback(session2);
        return;
      }
    }
    // A recording starts once its session is joined, as ProClient starts one given at start-up.
    if (launchSession(session) && autoStart) {
      startAutoPlayback(session);
    }
  }

  /**
   * Does nothing while this window is active. macOS gets a single notification plus a queue entry,
   * Linux a single call, and Windows a thread that repeats the call up to 5 times, 1 second apart,
   * until userNotificationActive is cleared.
   */
  public synchronized void notifyUser(final boolean enable) {
    if (enable) {
      if (!isActive()) {
        userNotificationActive = true;
        if (OS.isMacintosh()) {
          Desktop.notifyUser(0, true);
          synchronized (notificationFrames) {
            if (!notificationFrames.contains(this)) {
              notificationFrames.add(this);
            }
          }
        } else if (OS.isWindows()) {
          ThreadUtil.createThread(new Runnable() {
            public void run() {
              int count = 0;
              int maxcount = 5;
              while (userNotificationActive && count < maxcount) {
                Desktop.notifyUser(WindowUtil.getWindowHandle(PrinetoMainFrame.this), enable);
                count++;
                try {
                  Thread.sleep(1000);
                } catch (Exception e) {
                }
              }
            }
          }, "mStar - UserNotification").start();
        } else if (OS.isLinux()) {
          Desktop.notifyUser(WindowUtil.getWindowHandle(PrinetoMainFrame.this), enable);
        }
      }
    } else {
      // Only clears the flag; this is what stops the Windows loop.
      userNotificationActive = false;
    }
  }

  public void handleGlobalMenuEvent(ActionEvent event) {
    // Interning lets the == comparisons below match the interned string literals.
    String eventName = event.getActionCommand().intern();
    if (eventName == "File->Playback") {
      showPlaybackWizard();
      return;
    } else if (event.getSource() == quickRecordItem) {
      startInstantRecording();
      return;
    }
    if (eventName == "File->Join") {
      doJoin();
    } else if (eventName == "File->Call") {
      doDirectCall();
    } else if (eventName == "File->Leave") {
      doLeave();
    } else if (eventName == "File->Close") {
      doClose();
    } else if (eventName == "File->Exit") {
      doExit(this);
    } else if (eventName == "Misc->Full Screen") {
      // Each corridor frame enters overlay mode on its own new thread.
      Enumeration frames = mainFrames.elements();
      while (frames.hasMoreElements()) {
        final PrinetoMainFrame f = (PrinetoMainFrame) frames.nextElement();
        if (f instanceof CorridorFrame) {
          new Thread(new Runnable() {
            public void run() {
              ((CorridorFrame) f).enterOverlayMode();
            }
          }, "mStar - Full screen video").start();
        }
      }
    } else if (eventName == "Edit->Cut") {
      // The clipboard commands act only when the focus owner is a text component; otherwise they
      // do nothing.
      Component comp = getFocusOwner();
      if (comp != null && comp instanceof JTextComponent) {
        ((JTextComponent) comp).cut();
      }
    } else if (eventName == "Edit->Copy") {
      Component comp = getFocusOwner();
      if (comp != null && comp instanceof JTextComponent) {
        ((JTextComponent) comp).copy();
      }
    } else if (eventName == "Edit->Paste") {
      Component comp = getFocusOwner();
      if (comp != null && comp instanceof JTextComponent) {
        ((JTextComponent) comp).paste();
      }
    } else if (eventName == "Misc->Help") {
      if (helpViewer != null) {
        helpViewer.openHelp();
      }
    } else if (eventName == "Misc->Support") {
      if (helpViewer != null) {
        helpViewer.openSupport();
      }
    } else if (eventName == "Misc->Update") {
      if (helpViewer != null) {
        helpViewer.openUpdates();
      }
    } else if (eventName == "Misc->About") {
      showAboutDialog(this);
    } else if (eventName == "Misc->Security") {
      PrinetoMainFrame.displaySecurityInfoFrame(null);
    } else if (eventName == "Misc->Kick") {
      if (kickUserDialog == null) {
        kickUserDialog = new KickUserDialog(this);
      }
      kickUserDialog.refreshUserList();
    } else if (eventName == "Misc->Lock") {
      PortalConnector portal = SessionLauncher.getInstance().getPortalSession();
      // The portal receives the checkbox state after the click. A 200 response keeps that state;
      // no portal or any other response reverts the checkbox and shows a non-modal failure dialog.
      if (portal != null && portal.setLock(lockRoomItem.getState()) == HttpURLConnection.HTTP_OK) {
        lockRoomItem.setState(lockRoomItem.getState());
      } else {
        lockRoomItem.setState(!lockRoomItem.getState());
        // The item has been reverted: checked again means the unlock failed
        if (lockRoomItem.getState()) {
          showStatusDialog(FAILED_TO_UNLOCK_ROOM_TITLE, FAILED_TO_UNLOCK_ROOM);
        } else {
          showStatusDialog(FAILED_TO_LOCK_ROOM_TITLE, FAILED_TO_LOCK_ROOM);
        }
      }
    } else if (eventName == "Misc->Options") {
      showOptions(this);
    }
  }

  /**
   * Checks run in a fixed order: another registered frame's name, the VCR close event, wizard
   * events, the menu toggle, any menu item, and finally the root-pane clipboard and full-screen
   * keystrokes.
   */
  public void mainFrameActionPerformed(ActionEvent event) {
    String eventName = event.getActionCommand().intern();
    if (mainFrames.containsKey(eventName) && (!eventName.equals(myName))) {
      // Events coming from a ImageToggleButton toggle the target frame. Any other source, such as a
      // menu item or toolbar button, only pops it up and never hides it.
      if (event.getSource() instanceof ImageToggleButton) {
        toggleFrame(eventName);
      } else {
        ((PrinetoMainFrame) mainFrames.get(eventName)).popup();
      }
    } else if (event.getSource() == vcrPanel && eventName.equals("close")) {
      vcrPanel.removeActionListener(actionAdapter);
      showVCRPanel(vcrPanel, false);
      vcrPanel = null;
    } else if (event.getSource() == playWizard) {
      if (eventName.equals("WizardFinish")) {
        startPlayback();
      } else if (eventName.equals("WizardCancel")) {
        playWizard.close();
        playWizard = null;
      }
    } else if (event.getSource() == toggleMenus) {
      // Every menu element in the bar is hidden while the switch is selected and shown again when
      // it is cleared, then the frame is laid out again.
      MenuElement[] menuList = menubar.getSubElements();
      for (int i = 0; i < menuList.length; i++) {
        if (menuList[i] != null) {
          menuList[i].getComponent().setVisible(!toggleMenus.isSelected());
        }
      }
      relayout();
    } else if (event.getSource() instanceof JMenuItem) {
      handleGlobalMenuEvent(event);
    } else if ((eventName == "Edit->Cut") || (eventName == "Edit->Copy") || (eventName == "Edit->Paste")
        || (eventName == "Misc->Full Screen")) {
      handleGlobalMenuEvent(event);
    }
  }

  public void mainFrameComponentHidden(ComponentEvent event) {
    // Do nothing
  }

  /**
   * Bounds are recorded only once bounds exists and only while the frame overlaps the screen.
   * Outside macOS a maximized frame is skipped, so its pre-maximize size is kept.
   */
  public void mainFrameComponentMoved(ComponentEvent event) {
    Rectangle frameBounds = getBounds();
    if (screenBounds != null && frameBounds != null && bounds != null
        && screenBounds.intersects(frameBounds)) {
      if (!OS.isMacintosh()) {
        if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.NORMAL) {
          bounds.setBounds(frameBounds);
        }
      } else {
        // On macOS, bounds are kept unless ScreenUtils.isNearScreen holds. The basic frame's
        // bounds are always kept.
        if (!ScreenUtils.isNearScreen(frameBounds) || (this instanceof BasicFrame)) {
          bounds.setBounds(frameBounds);
        }
      }
    }
  }

  /**
   * Applies the same rules as mainFrameComponentMoved, so a resize and a move update bounds in the
   * same way.
   */
  public void mainFrameComponentRezised(ComponentEvent event) {
    Rectangle frameBounds = getBounds();
    if (screenBounds != null && frameBounds != null && bounds != null
        && screenBounds.intersects(frameBounds)) {
      if (!OS.isMacintosh()) {
        if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.NORMAL) {
          bounds.setBounds(frameBounds);
        }
      } else {
        if (!ScreenUtils.isNearScreen(frameBounds) || (this instanceof BasicFrame)) {
          bounds.setBounds(frameBounds);
        }
      }
    }
  }

  /**
   * The first show seeds bounds with a copy of the current bounds; later events adjust that
   * rectangle in place.
   */
  public void mainFrameComponentShown(ComponentEvent event) {
    if (bounds == null) {
      bounds = new Rectangle(getBounds());
    }
  }

  public void setLayoutMode(int mode) {
    // Does nothing
  }

  public void fixGeometry() {
  }

  /**
   * On brushed-metal systems a showing frame is hidden and shown again after validation. In expert
   * mode this also passes through setVisible, which updates the toolbar buttons.
   */
  public void relayout() {
    invalidate();
    validate();
    if (OS.isBrushedMetal() && isShowing()) {
      setVisible(false);
      setVisible(true);
    }
  }

  public void menuCanceled(MenuEvent event) {
    // Do nothing
  }

  public void menuDeselected(MenuEvent event) {
    // Do nothing
  }

  /**
   * Each time the access submenu opens, the lock checkbox is refreshed from the portal: 0 clears
   * it, 1 checks it, and any other answer leaves it as it was.
   */
  public void menuSelected(MenuEvent event) {
    if (event.getSource() == accessControlMenu) {
      PortalConnector portal = SessionLauncher.getInstance().getPortalSession();
      if (portal != null) {
        int state = portal.queryLockStatus();
        if (state == 0) {
          lockRoomItem.setState(false);
        } else if (state == 1) {
          lockRoomItem.setState(true);
        }
      }
    }
  }

  /**
   * The dialog is non-modal, so this returns at once without waiting for OK.
   */
  public void showStatusDialog(String title, String message) {
    String[] options = {OK_BUTTON_NAME};
    JOptionPane operationFailed = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, options, options[0]);
    JDialog dialog = operationFailed.createDialog(this, title);
    dialog.setModal(false);
    dialog.setVisible(true);
  }

  /**
   * Sets the system look and feel, ignoring any failure, and shows a bare frame with the standard
   * menus.
   */
  public static void main(String arg[]) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }
    PrinetoMainFrame test = new PrinetoMainFrame();
    test.setVisible(true);
  }
}
