/*
 * Builds and runs one main window: a tabbed whiteboard/viewer area on the left and, on the right,
 * a video pane over a participant corridor, a collapsible area of chat tabs, and an audio control
 * strip. The video display, corridor, input handler, chat and browser are handed in through
 * setters; layoutComponents then builds three nested split panes, and fixGeometry restores divider
 * positions and window bounds from the preference store, which saveGeometry and setEnabled(false)
 * write back. Split pane, tab, menu, preference, window-state and resize events all come back to
 * this frame. It enables menu items by the selected tab and the whiteboard divider state, and
 * routes edit and print commands to the chat frame, browser or input handler.
 */
package prineto.app.basic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

import unnamed.Messages;
import unnamed.PreferenceStore;
import unnamed.AvControl;
import unnamed.PrefsChangeListener;
import unnamed.AudioControlPanel;
import unnamed.SplitPaneListener;
import unnamed.MessageListener;
import unnamed.CorridorSettings;
import unnamed.UiStyles;
import unnamed.ClientFrame;
import unnamed.UiStrings;
import unnamed.ImageLoader;
import unnamed.InputHandler;
import unnamed.VncManager;
import unnamed.MenuResources;
import unnamed.ChatFrame;
import unnamed.CorridorFrame;
import unnamed.ChatMain;
import unnamed.ScreenUtils;
import unnamed.ValuePanel;
import unnamed.VideoFrame;
import unnamed.SplitPane;
import unnamed.DividerPositionEvent;
import unnamed.TabbedPanel;
import unnamed.ChatTabPanel;
import unnamed.ClosableTabPanel;
import unnamed.TabItem;
import unnamed.UiStrings2;
import unnamed.MediaEvent;
import unnamed.PrefsChangeEvent;
import unnamed.NetUtil;

/**
 * Main application window for Basic.
 */
public class BasicFrame extends PrinetoMainFrame
  implements SplitPaneListener, ComponentListener, ActionListener, MessageListener, ChangeListener, PrefsChangeListener, WindowStateListener {

  /**
   True unless running on Java 1.3; enables the print preview and
   page setup menu items.
   */
  public static boolean USE_NEW_PRINT_API =
    !System.getProperty("java.version").startsWith("1.3");

  /**
   * Prefix for every preference key written here. The maximized flag is stored under this prefix
   * directly, while divider keys go under createGeometryPrefId(prefID); fixGeometry and the save
   * methods must use the same pairing.
   */
  private final static String prefID = "prineto.basic";

  /**
   * Height of the chat area when the private split pane is expanded.
   */
  private final static int CHAT_HEIGHT = 152;

  /**
   * Set by the five-argument constructor, so it holds the most recently built frame; the
   * no-argument constructor leaves it unchanged, and getInstance returns null until one is built.
   */
  private static BasicFrame theInstance;

  /**
   * Identifiers passed to PrinetoMainFrame.getContentPane to look up the whiteboard, video,
   * corridor, chat and viewer containers; each lookup happens when needed rather than being
   * cached.
   */
  private String videoID;
  private String corridorID;
  private String whiteboardID;
  private String chatID;
  private String viewerID;
  /**
   * BorderLayout holder with the audio panel at SOUTH and an optional VCR panel at NORTH; it is
   * null until layoutFlexible runs, which showVCRPanel checks.
   */
  private JPanel controlPanel;
  /**
   * Hidden holder that showVNC swaps into the video split pane's first slot in place of the video
   * panel.
   */
  private JPanel vncPanel;
  /**
   * Last container given to showVNC, kept so setEnabled can hide it again.
   */
  private Container vncContainer;
  private JPanel avControl;
  private Color labelColor_;
  private ValuePanel publicChat;
  /**
   * Extra panel of the tab pane, holding exactly one of browserStatus or wbStatus according to the
   * selected tab.
   */
  private JPanel statusPanel;
  private JLabel browserStatus;
  private JLabel wbStatus;
  /**
   * Tab area for the public chat and private chats, the second component of privateSplitPane.
   */
  private ChatTabPanel privatePanel;
  private InputHandler inputHandler;
  private ChatMain chat;
  private VideoFrame videoDisplay;
  private CorridorFrame corridor;
  private ClientFrame browser;
  private JMenuItem openLocationItem;
  private JMenuItem printItem;
  private JMenuItem printPreviewItem;
  private JMenuItem pageSetupItem;
  private JMenuItem undoItem;
  private JMenuItem pasteMetafileItem;
  private JMenuItem deleteItem;
  private JMenuItem selectAllItem;
  private JMenu slidesMenu;
  private JMenu objectMenu;
  private JMenu documentMenu;
  private JMenu openMenu;
  private JMenu saveMenu;
  private JMenu exportMenu;
  private JMenu importMenu;

  private Component focusOwner = null;

  /**
   * Mirrors whether the window is maximized in both directions; written by windowStateChanged and
   * by fixGeometry, and saved outside the Mac.
   */
  private boolean maximized;
  private Container leftPanel;
  private Container rightPanel;
  private SplitPane wbSplitPane;
  private SplitPane videoSplitPane;
  private SplitPane privateSplitPane;
  private TabbedPanel wbViewerPane;
  private Image wbIcon;
  private Image viewerIcon;
  /**
   * Last known position of the private split divider; 0 means the chat area is closed, which
   * decides whether new messages or tabs open it.
   */
  private int privateDividerLocation;
  /**
   * Video divider position remembered when VNC is shown; on hiding, 0 restores the closed stop,
   * anything else the open stop.
   */
  private int lastVideoDividerLocation;
  /**
   * Last accepted frame bounds. componentMoved updates only its position, and componentResized
   * ignores events whose bounds equal it, so bounds the frame sets itself are not handled again.
   */
  private Rectangle lastBounds = new Rectangle();
  /**
   * Frame bounds and whiteboard divider state captured when VNC is shown, restored when it is
   * hidden.
   */
  private Rectangle boundsBeforeVNC;
  private CorridorSettings corridorPrefs;
  /**
   * Current video size mode from the corridor preferences, compared in prefsChanged so that
   * repeated values cause no relayout.
   */
  private int thumbnailSize;
  private AudioControlPanel avPanel;

  public boolean collapsedBeforeVNC;

  /**
   * Builds nothing and leaves every field and theInstance unset.
   */
  public BasicFrame() { }

  /**
   * Stores the content identifiers, registers the frame as its own window-state and component
   * listener, and adds the print items to the File menu; the panels themselves are built later by
   * layoutComponents.
   */
  public BasicFrame(String videoID, 
                    String chatID, 
                    String wbID, 
                    String corridorID,
                    String viewerID) {

    ResourceBundle bundle = Messages.getBundle();
    setTitle(Messages.format(bundle.getString("applicationTitle"),
                                  bundle.getString("netlessSessionName")));
    this.videoID = videoID;
    this.chatID = chatID;
    this.whiteboardID = wbID;
    this.corridorID = corridorID;
    this.viewerID = viewerID;
    theInstance = this;
    // Derived from the background colour at construction time, so later background changes do not
    // affect it.
    labelColor_ = getBackground().darker();
    addWindowStateListener(this);

    // Listening to the File menu makes menuSelected refresh the print items every time the menu
    // opens.
    getFileMenu().addMenuListener(this);
    // Add the print item to the first level File menu.
    printItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPrintName);
    printItem.setMnemonic(UiStrings.fileMenuItemPrintMnemonic);
    printItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil.controlToMeta(UiStrings.fileMenuItemPrintAccelerator)));
    printItem.setActionCommand("File->Print");
    printItem.addActionListener(this);
    insertFileItemSeparator();
    insertFileItem(printItem);

    // Without the newer print API the preview and page setup items are never created and stay
    // null.
    if (USE_NEW_PRINT_API) {
      printPreviewItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPrintPreviewName);
      printPreviewItem.setMnemonic(UiStrings.fileMenuItemPrintPreviewMnemonic);
      printPreviewItem.setActionCommand("File->PrintPreview");
      printPreviewItem.addActionListener(this);
      insertFileItem(printPreviewItem);
    
      pageSetupItem = UiStyles.createMenuItem(UiStrings.fileMenuItemPageSetupName);
      pageSetupItem.setMnemonic(UiStrings.fileMenuItemPageSetupMnemonic);
      pageSetupItem.setActionCommand("File->PageSetup");
      pageSetupItem.addActionListener(this);
      insertFileItem(pageSetupItem);
    }

    // Called again after each batch of menus is added, in addBrowserMenus and addChatAndWBMenus as
    // well.
    setMenusLightWeighted(false);

    // A failure to load either icon is only printed; the icon stays null and the tabs are later
    // added with a null image.
    try {
      viewerIcon = ImageLoader.getResourceImage("prineto/img/web_tool.jbm");
      wbIcon = ImageLoader.getResourceImage("prineto/img/wb_tool.jbm");
    }
    catch (Exception e) {
      System.out.println("Error loading image: "+e.toString());
    }
    // The frame receives its own move and resize events; layoutFlexible also registers the video
    // container, so componentResized sees both sources.
    addComponentListener(this);
  }

  /**
   * Undoes the layout: empties the content pane and both tab areas and unsplits each split pane
   * that exists, skipping those still null.
   */
  public void removeComponents() {
    getContentPane().removeAll();
    if (wbViewerPane != null) {
      wbViewerPane.removeAllTabs();
    }
    if (privatePanel != null) {
      privatePanel.removeAllTabs();
    }
    if (wbSplitPane != null) {
      wbSplitPane.unsplit();
    }
    if (videoSplitPane != null) {
      videoSplitPane.unsplit();
    }
    if (privateSplitPane != null) {
      privateSplitPane.unsplit();
    }
    // Re-parent top-level components if still within this window
    PrinetoMainFrame.getContentPane(whiteboardID);
    PrinetoMainFrame.getContentPane(videoID);
    PrinetoMainFrame.getContentPane(corridorID);
    PrinetoMainFrame.getContentPane(chatID);
    PrinetoMainFrame.getContentPane(viewerID);
  }

  /**
   * Requires setCorridor and setVideoDisplay to have run, since the corridor is used here and the
   * video display inside layoutFlexible; fixGeometry must come last because it works on the split
   * panes layoutFlexible creates.
   */
  public void layoutComponents() {

    // Set preferred size for corridor
    corridor.setScrollSize(31, 22);

    layoutFlexible();

    fixGeometry();
  }

  @Override
  public void fixGeometry() {
    // Restores the divider positions first and the window bounds after them; with nothing saved it
    // picks default bounds on the first screen only.
    PreferenceStore prefs = PreferenceStore.getInstance();
    String prefId = prefID;
    Rectangle bnds = getGeometry(prefId);
    Rectangle screen = ScreenUtils.getScreenBounds()[0];
    Insets insets = ScreenUtils.getScreenInsets()[0];     // account for MenuBar
    
    // These keys must match those written by saveDividerPrefs.
    String pref_id = createGeometryPrefId(prefID);

    // The saved flag comes from isDividerShown in saveDividerPrefs and is applied through
    // setCollapsed.
    String key = pref_id+".wb_collapsed";
    if (prefs.hasValue(key)) {
      boolean collapsed = prefs.getBoolean(key, false);
      wbSplitPane.setCollapsed(collapsed);
    }

    key = pref_id+".wb_divider";
    // Any exception while restoring dividers is printed and swallowed, so the bounds below are
    // still applied.
    try {
      if (prefs.hasValue(key)) {
        int val = prefs.getInt(key, -1);
        wbSplitPane.setDividerLocation(val);
      }

      key = pref_id+".private_divider";
      if (prefs.hasValue(key)) {
        int val = prefs.getInt(key, -1);
        privateSplitPane.setDividerLocation(val);
      }

      key = pref_id+".video_divider";
      if (prefs.hasValue(key)) {
        int val = prefs.getInt(key, -1);

        // Restore the divider choices when the saved location matches
        // the video panel's size.
        Component content = PrinetoMainFrame.getContentPane(videoID);
        // The two-stop divider list is rebuilt only when the saved height equals the video
        // container's preferred or minimum height. For example, with a preferred height of 240 and
        // a saved 240, the stops become {0, 240} with stop 1 selected; a saved 0 selects stop 0.
        // The plain location is set whatever the match.
        if (val == (content.getPreferredSize()).height ||
            val == (content.getMinimumSize().height)) {
          int[] dividers = {0, val};
          videoSplitPane.setDividerLocations(dividers, 
                                             (val == 0 ? 0 : 1));
        }
        videoSplitPane.setDividerLocation(val);

      }
    } catch (Exception e) {
      System.err.println("BasicFrame: Error restoring previous window state.");
      e.printStackTrace();
    }

    // lastBounds is copied before setBounds so the resize event that follows equals lastBounds and
    // is ignored by componentResized.
    if (bnds != null) {
       lastBounds.setBounds(bnds);
       setBounds(bnds);

       // The saved maximized flag is ignored on the Mac, where it is never written.
       if (!OS.isMacintosh()) {
         String rstr = prefId+".maximized";
         maximized = prefs.getBoolean(rstr, false);
         if (maximized) {
           setExtendedState(Frame.MAXIMIZED_BOTH);
         }
       }

    } else {
      // Default window covering the middle 80 percent of the first screen, then maximized, so the
      // 10 percent margin bounds serve as the restored size. For a 1920x1080 screen with a top
      // inset of 40: x=192, y=104, width=1536, height=1080-40-208=832.
      if (!OS.isMacintosh()) {
        int x = (int)(screen.width * 0.1);
        int y = (int)((screen.height-insets.top) * 0.1);
        int width = screen.width - 2*x;
        int height = screen.height-insets.top - 2*y;
        lastBounds.setBounds(x, y, width, height);
        setBounds(lastBounds);
        setExtendedState(Frame.MAXIMIZED_BOTH);
        maximized = true;

      } else {
        // Fill the screen within its insets.
        int x = insets.left;
        int y = insets.top;
        int width = screen.width - insets.left - insets.right;
        int height = screen.height-insets.top - insets.bottom;
        lastBounds.setBounds(x, y, width, height);
        setBounds(lastBounds);
      }
    }
  }

  /**
   * Width is the whiteboard divider plus frame insets plus divider size; height stacks the video
   * divider, the control panel, the corridor minimum and the private divider, plus insets and
   * divider sizes. It reads the split panes and control panel, so it can be called only after
   * layoutFlexible.
   */
  @Override
  public Dimension getMinimumSize() {
    Insets insets = getInsets();
    return new Dimension(wbSplitPane.getDividerLocation() +
                         insets.left + insets.right +
                         wbSplitPane.getDividerSize(),
                         videoSplitPane.getDividerLocation() + 
                         videoSplitPane.getDividerSize() +
                         insets.top + insets.bottom +
                         controlPanel.getPreferredSize().height +
                         corridor.getMinimumSize().height + 
                         privateSplitPane.getDividerLocation() +
                         privateSplitPane.getDividerSize());
  }

  /**
   * While the whiteboard divider is shown, the width is limited to the
   * minimum width and only the height may grow.
   */
  @Override
  public java.awt.Dimension getMaximumSize() {
    if (wbSplitPane.isDividerShown()) {
       Dimension dim = getMinimumSize();
       dim.height = Integer.MAX_VALUE;
       return dim;
    } else {
       return super.getMaximumSize();
    }
  }

  /**
   * On the Mac, use fixed left, bottom and right insets of 6 pixels.
   */
  @Override
  public Insets getInsets() {
    if (OS.isMacintosh()) {
      Insets i = super.getInsets();
      return new Insets(i.top, 6, 6, 6);
    } else {
      return super.getInsets();
    }
  }

  /**
   * Off the Mac there is one plain call; on the Mac, showing makes three calls (true, false, then
   * true), while hiding makes one.
   */
  @Override
  public void setVisible(boolean visible) {
    if (!OS.isMacintosh()) {
      super.setVisible(visible);
    }

    // On the Mac, briefly show and hide the frame before the real call.
    if (OS.isMacintosh()) {
      if (visible) {
        super.setVisible(true);
        super.setVisible(false);
      }
      super.setVisible(visible);
    }
  }

  /**
   * Does nothing when the whiteboard container is not found. An IllegalArgumentException from
   * selecting the tab is printed and the divider handling still runs. That handling applies only
   * when isDividerShown is true: enable uncollapses the split, otherwise the divider stays marked
   * as shown.
   */
  public void showWhiteboardTab(boolean enable) {
    Container comp = PrinetoMainFrame.getContentPane(whiteboardID);
    if (comp != null) {
      try {
        wbViewerPane.selectComponent(comp);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      if (wbSplitPane.isDividerShown()) {
        if (enable) {
          wbSplitPane.setCollapsed(false);
        } else {
          wbSplitPane.setDividerShown(true);
        }
      }
    }
  }

  /**
   * Same steps as showWhiteboardTab, selecting the viewer container instead.
   */
  public void showViewerTab(boolean enable) {
    Container comp = PrinetoMainFrame.getContentPane(viewerID);
    if (comp != null) {
      try {
        wbViewerPane.selectComponent(comp);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      if (wbSplitPane.isDividerShown()) {
        if (enable) {
          wbSplitPane.setCollapsed(false);
        } else {
          wbSplitPane.setDividerShown(true);
        }
      }
    }
  }

  // Implement ActionListener

  public void actionPerformed(ActionEvent e) {
    // Clear Messages clears the selected private tab if it is a closable tab, otherwise hands the
    // same event to the chat frame; the three print commands go to firePrintEvent; any other
    // command is ignored.
    String cmd = e.getActionCommand();
    if ("Edit->ClearMessages".equals(cmd)) {
      Component comp = privatePanel.getSelectedComponent();
      if (comp instanceof ClosableTabPanel) {
        ((ClosableTabPanel)comp).clearMessages();
      } else if (chat != null) {
        ((ChatFrame)chat.getFrame()).actionPerformed(e);
      }
    }
    else if ("File->Print".equals(cmd) ||
             "File->PrintPreview".equals(cmd) ||
             "File->PageSetup".equals(cmd)) {
      firePrintEvent(e);
      return;
    }
  }

  // Implement PrefsChangeListener

  public void prefsChanged(PrefsChangeEvent evt) {
    // Looked up before the key check, so the lookup happens for every preference change.
    Container component = PrinetoMainFrame.getContentPane(videoID);

    // Only the corridor's video size mode is handled. The panel mode changes first so the min and
    // preferred widths measured next reflect the new size, and the whiteboard divider keeps its
    // current stop index.
    if ("prineto.corridor.videosizemode".equals(evt.getKey())) {
      int mode = evt.getNewIntValue();
      if (mode != thumbnailSize) {
        // Update display size
        videoDisplay.setPanelMode(mode);

        // Update divider location
        int[] dividers = {
          component.getMinimumSize().width,
          component.getPreferredSize().width
        };
        if (wbSplitPane != null){
          wbSplitPane.setDividerLocations(dividers, wbSplitPane.getDividerIndex());
        }
        thumbnailSize = mode;  
      }
    }
  }

  /**
   * True when the rectangle overlaps the combined bounds of all screens even partly, so a window
   * mostly off-screen still counts.
   */
  private boolean insideScreen(Rectangle r) {
    return ScreenUtils.getVirtualBounds().intersects(r);
  }

  // Implement ComponentListener

  public void componentHidden(ComponentEvent e) { }

  /**
   * Only the frame's own moves are tracked; when the size also changed, the position is left for
   * componentResized to decide.
   */
  public void componentMoved(ComponentEvent e) {
    if (e.getSource() == this) {

      // Keep track of the frame's position unless it has been resized
      Rectangle r = getBounds();
      if ((lastBounds.width == r.width) &&
          (lastBounds.height == r.height)) {
        lastBounds.x = r.x;
        lastBounds.y = r.y;
      }
    }
  }

  /**
   * Video container resizes reset the video divider stops; frame resizes are clamped between
   * getMinimumSize and getMaximumSize.
   */
  public void componentResized(ComponentEvent e) {
		// Adjust divider location if the video panel is resized.
		Component videoPanel = PrinetoMainFrame.getContentPane(videoID);
		// The stops become {0, preferred height}, keeping stop 0 when the divider sits at 0 and
		// stop 1 otherwise; invalidate and validate force a relayout with the new stops.
		if (e.getSource() == videoPanel) {
			int[] dividers = {0, videoPanel.getPreferredSize().height};
			videoSplitPane.setDividerLocations(dividers,
      	  (videoSplitPane.getDividerLocation() == 0) ? 0 : 1);
		  videoSplitPane.invalidate();
		  videoSplitPane.validate();
		} else if (e.getSource() == this) {
	
		  // bounds is inherited and not declared here; its x and y are compared with lastBounds to
		  // tell whether the left or top edge was dragged.
		  if (bounds != null) {
		    if ((bounds.width > 0) && (bounds.height > 0)) {
		      Rectangle r = getBounds();
		      if (!r.equals(lastBounds)) { // Only handle fix for really changed geometries
		        int x = r.x;
		        int y = r.y;
		        int width = r.width;
		        int height = r.height;

		        Dimension minSize = getMinimumSize();
		        Dimension maxSize = getMaximumSize();
		        boolean doSet = false;

		        // When the left edge moved, x shifts so the right edge stays put. For example,
		        // with a minimum width of 800, a width of 700 and bounds.x of 300, x becomes
		        // 300-(800-700)=200 and width 800. With a maximum of 900, a width of 1000 and
		        // bounds.x of 300, x becomes 400.
		        if (width < minSize.width) {
		          if (bounds.x != lastBounds.x) { // window grows left-side only
		            x = bounds.x - (minSize.width-width);
		          }
		          width = minSize.width;
		          doSet = true;
		        } else if (maxSize != null && width > maxSize.width) {
		          if (bounds.x != lastBounds.x) { // window grows left-side only
		            x = bounds.x - (maxSize.width-width);
		          }
		          width = maxSize.width;
		          doSet = true;
		        }
		        // Height is clamped the same way, with the top edge taking the role of the left
		        // edge.
		        if (height < minSize.height) {
		          if (bounds.y != lastBounds.y) {
		            y = bounds.y - (minSize.height-height);
		          }
		          height = minSize.height;
		          doSet = true;
		        } else if (maxSize != null && height > maxSize.height) {
		          if (bounds.y != lastBounds.y) {
		            y = bounds.y - (maxSize.height - height);
		          }
		          height = maxSize.height;
		          doSet = true;
		        }

		        // The clamped rectangle is accepted only if it touches some screen; otherwise
		        // lastBounds keeps its previous value, which is what setBounds reapplies.
		        if (insideScreen(new Rectangle(x,y,width,height))) {
		          lastBounds.setBounds(x, y, width, height);
		        }

		        // The frame detaches itself as a listener for the duration of its own setBounds
		        // call. When no clamping was needed, lastBounds is updated without moving the
		        // window.
		        if (doSet) {
		          removeComponentListener(this);
		          setBounds(lastBounds);
		          addComponentListener(this);
		        }
		      }
		    }
		  }
		} 	
  }

  public void componentShown(ComponentEvent e) { }

  // Implement ChangeListener
        
  public void stateChanged(ChangeEvent e) {

 	// Switching between whiteboard and viewer swaps the status label and the menu groups; print
 	// items are enabled in both cases because setPrintMenusEnabled picks the per-tab rules itself.
 	// browserStatus and wbStatus come from setBrowser and setInputHandler.
 	if (e.getSource() == wbViewerPane) {
      Component selected = wbViewerPane.getSelectedComponent();
      statusPanel.removeAll();

      if (selected == PrinetoMainFrame.getContentPane(viewerID)) {
        setWBMenusEnabled(false);
        setViewerMenusEnabled(true);
        setPrintMenusEnabled(true);
        statusPanel.add(browserStatus);
      } else { // wb selected
        setWBMenusEnabled(true);
        setViewerMenusEnabled(false);
        setPrintMenusEnabled(true);
        statusPanel.add(wbStatus);
      }
    } else if (e.getSource() == privatePanel) {
      // Switching chat tabs reconfigures audio for the newly selected tab.
      setAudioMode(privatePanel.getSelectedComponent());
    }
  }

  public void windowStateChanged(WindowEvent e) {
    // Any other state, including maximizing in one direction only, clears the flag.
    maximized = (e.getNewState() == Frame.MAXIMIZED_BOTH);
  }

  /**
   * A closable private tab turns on encryption with the tab title as peer and disables
   * push-to-talk; a null or other component turns encryption off and re-enables it. Private
   * availability is refreshed in both cases.
   */
  private void setAudioMode(Component c) {
    if (c != null && (c instanceof ClosableTabPanel)) {
      String title = ((ClosableTabPanel)c).getTitle();
      avPanel.updateEncryption(true, title);
      AvControl.setPttDisabled(true);
    } else {
      AvControl.setPttDisabled(false);
      avPanel.updateEncryption(false, null);
    }
    AvControl.updatePrivateAvailability();
  }

  /**
   * Applies only when audio is encrypted and the user matches the current peer; a null user, a
   * missing panel or another peer is ignored.
   */
  public void updatePrivateAudioState(String username, boolean sendAllowed) {
    if (username != null && avPanel != null &&
        avPanel.isEncrypted() &&
        username.equals(avPanel.getPeerName())) {
      avPanel.setSendAllowed(sendAllowed);
    }
  }

  /**
   * Save, export and undo are additionally gated by the input handler's abilities, so they can
   * stay disabled while the rest is enabled. All these menus must have been found by
   * addChatAndWBMenus.
   */
  private void setWBMenusEnabled(boolean enable) {
    documentMenu.setEnabled(enable);
    objectMenu.setEnabled(enable);
    importMenu.setEnabled(enable);
    openMenu.setEnabled(enable);
    saveMenu.setEnabled(enable && inputHandler.isEditable());
    exportMenu.setEnabled(enable && inputHandler.canFormat());
    undoItem.setEnabled(enable && inputHandler.canUndoPage());
  }

  /**
   * Print preview also stays disabled while printing is restricted.
   */
  private void setViewerMenusEnabled(boolean enable) {
    slidesMenu.setEnabled(enable);
    openLocationItem.setEnabled(enable);
    printPreviewItem.setEnabled(enable && !isPrintingRestricted());
  }

  /**
   * The requested state is ANDed with the printing restriction. On the viewer tab all three items
   * follow it; on the whiteboard, print and page setup also need canArrange and preview is always
   * off. For example, enable true, unrestricted, whiteboard, canArrange false: all three are
   * disabled. With no tab pane yet the whiteboard rules apply.
   */
  private void setPrintMenusEnabled(boolean enable) {
    boolean viewerShowing =
      wbViewerPane != null &&
      wbViewerPane.getSelectedComponent() == PrinetoMainFrame.getContentPane(viewerID);
    enable &= !isPrintingRestricted();
    if (viewerShowing) {
      printItem.setEnabled(enable);
      pageSetupItem.setEnabled(enable);
      printPreviewItem.setEnabled(enable);
    } else { // whiteboard showing
      printItem.setEnabled(enable && inputHandler.canArrange());
      pageSetupItem.setEnabled(enable && inputHandler.canArrange());
      printPreviewItem.setEnabled(false); // Print preview not supported for wb
    }
  }

  // Implement MessageListener
  public void receiveMessage(MediaEvent evt) {
    // Only code 0 is handled. With the chat area closed it opens to CHAT_HEIGHT and shows the
    // public tab if the chat is showing, otherwise it only marks the divider as shown and selects
    // the public tab; with the area open it just selects that tab. The user is notified when chat
    // notifications are on.
    if (evt.getCode() == 0) {
      if (privateDividerLocation == 0) {
        if (chat.isChatShowing()) {
          int[] dividers = {0, CHAT_HEIGHT};
          privateSplitPane.setDividerLocations(dividers, 1);
          privateDividerLocation = CHAT_HEIGHT;
          privatePanel.showTab(publicChat);
          // Revalidate the layout
          rightPanel.invalidate();
          rightPanel.validate();
        } else {
          privateSplitPane.setDividerShown(true);
          privatePanel.selectTab((TabItem)publicChat);
        }
      } else {
        privatePanel.selectTab((TabItem)publicChat);
      }
      if (PrinetoMainFrame.prefFrame.getChatPanel().isNotifications()) {
        notifyUser(true);
      }
    }
  }

  // Implement SplitPaneListener

  public void handleSplitPaneEvent(DividerPositionEvent evt) {
    // For the private pane a nonzero position clears the divider-shown mark and applies the
    // selected tab's audio mode, while 0 forces the public mode; the position is recorded either
    // way.
    if (evt.getSource() == privateSplitPane) {
      if (evt.getPosition() != 0) {
        privateSplitPane.setDividerShown(false);
        setAudioMode(privatePanel.getSelectedComponent());
      } else {
        setAudioMode(null);
      }
      privateDividerLocation = evt.getPosition();
    }
    else if (evt.getSource() == wbSplitPane) {
      boolean viewerShowing =
        wbViewerPane.getSelectedComponent() == PrinetoMainFrame.getContentPane(viewerID);
      if (wbSplitPane.isDividerShown()) {
        setWBMenusEnabled(false);
        setViewerMenusEnabled(false);
        setPrintMenusEnabled(false);
      }
      else {
        setWBMenusEnabled(!viewerShowing);
        setViewerMenusEnabled(viewerShowing);
        setPrintMenusEnabled(true);

        wbSplitPane.setDividerShown(false);
      }
    }
  }

  /**
   * Skipped until layoutFlexible has created the panes; values are stored as strings under the
   * keys fixGeometry reads, with the collapsed flag taken from isDividerShown.
   */
  private void saveDividerPrefs() {
    if (privateSplitPane != null) {
      PreferenceStore prefs = PreferenceStore.getInstance();
      String pref_id = createGeometryPrefId(prefID);
      prefs.setUserValue(pref_id+".private_divider",
                  Integer.toString(privateSplitPane.getDividerLocation()));
      prefs.setUserValue(pref_id+".wb_divider",
                  Integer.toString(wbSplitPane.getDividerLocation()));
      prefs.setUserValue(pref_id+".video_divider",
                  Integer.toString(videoSplitPane.getDividerLocation()));
      prefs.setUserValue(pref_id+".wb_collapsed",
                  Boolean.toString(wbSplitPane.isDividerShown()));
    }
  }

  /**
   * Showing saves the bounds, whiteboard state and video divider, collapses the whiteboard and
   * puts the container in the video pane's first slot. The preferred size is used unless it is
   * wider than the whiteboard divider: with a preferred width of 1024 and a divider at 400, the
   * minimum size is used. Its height becomes the open stop.
   */
  public void showVNC(Container c, boolean show) {
    if (show) {
      boundsBeforeVNC = getBounds();
      collapsedBeforeVNC = wbSplitPane.isDividerShown();
      wbSplitPane.setCollapsed(true);
      vncPanel.add(c, BorderLayout.CENTER);
      lastVideoDividerLocation = videoSplitPane.getDividerLocation();
      videoSplitPane.setFirstComponent(vncPanel);
      Dimension size = vncPanel.getPreferredSize();

      // Use the minimum size if the preferred width is wider than the
      // whiteboard divider location
      if (size.width > wbSplitPane.getDividerLocation()) {
        size = vncPanel.getMinimumSize();
      }

      int[] dividers = {0, size.height};
      videoSplitPane.setDividerLocations(dividers, 1);
    } else if (VncManager.getInstance().isRunning() && vncPanel != null) {
      vncPanel.remove(c);
      Component videoPanel = PrinetoMainFrame.getContentPane(videoID);
      videoSplitPane.setFirstComponent(videoPanel);
      int[] dividers = {0, videoPanel.getPreferredSize().height};
      videoSplitPane.setDividerLocations(dividers,
        (lastVideoDividerLocation == 0) ? 0 : 1);
      wbSplitPane.setCollapsed(collapsedBeforeVNC);
      // restore the bounds from before showing vnc
      setBounds(boundsBeforeVNC);
    }
    // Hide/show panel if one exists
    vncContainer = c;
    if (vncPanel != null) {
      vncPanel.setVisible(show);
    }
  }

  /**
   * The first tab, or any tab to be selected, resets the stops to {0, CHAT_HEIGHT}, opening the
   * area when selected and otherwise leaving it closed with the divider marked as shown. Later
   * background tabs open the closed area only when expand is set. layoutFlexible adds the public
   * chat with both flags true, so the area starts open at 152.
   */
  public void addPrivateChat(Container c,
                             String name,
                             boolean selectTab,
                             boolean expand) {
    if (privatePanel.getTabCount() == 0 || selectTab) {
      privatePanel.addTab(c, name, selectTab);
      int[] dividers = {0, CHAT_HEIGHT};
      privateSplitPane.setDividerLocations(dividers, selectTab ? 1 : 0);
      privateSplitPane.setDividerShown(!selectTab);
      privateDividerLocation = privateSplitPane.getDividerLocation();
      invalidate();
      validate();
    } else {
      privatePanel.addTab(c, name, selectTab);
      if (privateDividerLocation == 0) {
        if (expand) {
          int[] dividers = {0, CHAT_HEIGHT};
          privateSplitPane.setDividerLocations(dividers, 1);
          privateDividerLocation = CHAT_HEIGHT;
          privatePanel.showTab(c);
          invalidate();
          validate();
        } else {
        
          privateSplitPane.setDividerShown(true);
        }
      }
    }
    if (PrinetoMainFrame.prefFrame.getChatPanel().isNotifications()) {
      notifyUser(true);
    }
  }

  /**
   * Any audio transmission to that tab's peer is stopped; when the last tab goes, a single stop at
   * 0 closes the chat area.
   */
  public void removePrivateChat(ClosableTabPanel panel) {
    privatePanel.removeTab((Container)panel);
    if (AvControl.isTransmittingTo(panel.getTitle())) {
      AvControl.transmitTo(false, panel.getTitle(), null);
    }
    if (privatePanel.getTabCount() == 0) {
      int[] dividers = {0};
      privateSplitPane.setDividerLocations(dividers, 0);
      privateSplitPane.setDividerShown(false);
      privateDividerLocation = privateSplitPane.getDividerLocation();
      invalidate();
      validate();
    }
  }

  /**
   On the Mac, also pass the cursor to the chat frame and the input handler.
   */
  @Override
  public void setCursor(Cursor cursor) {
    if (OS.isMacintosh()) {
      if (chat != null) {
        chat.getFrame().setCursor(cursor);
      }
      if (inputHandler != null) {
        inputHandler.setCursor(cursor);
      }
    }
    super.setCursor(cursor);
  }

  /**
   * On the Mac, the first screen containing the window's top-left corner is found; if the window
   * extends beyond it, the inherited bounds are replaced by that screen inside its insets. For a
   * screen (0,0,1440,900) with a top inset of 25 and bounds (100,100,1400,800), they become
   * (0,25,1440,875). The search stops at that screen either way.
   */
  public void saveGeometry() {

    // If the frame starts on a screen but extends beyond it,
    // fit it into that screen.
    if (OS.isMacintosh() && bounds != null) {
      Rectangle[] bounds_ = ScreenUtils.getScreenBounds();
      Insets[] insets_ = ScreenUtils.getScreenInsets();

      for (int i = 0; i < bounds_.length; i++) {
        Rectangle rect = bounds_[i];
  
        if (bounds.x >= rect.x && bounds.x < rect.x + rect.width &&
            bounds.y >= rect.y && bounds.y < rect.y + rect.height) {
          if (bounds.x + bounds.width > rect.x + rect.width ||
              bounds.y + bounds.height > rect.y + rect.height) {
            bounds.x = rect.x+insets_[i].left;
            bounds.y = rect.y+insets_[i].top;
            bounds.width = rect.width-insets_[i].left-insets_[i].right;
            bounds.height = rect.height-insets_[i].top-insets_[i].bottom;
          }
          break;
        }
      }
    }

    String prefId = prefID;
    saveGeometry(prefId);
    PreferenceStore prefs = PreferenceStore.getInstance();
    // The maximized flag is saved only off the Mac, matching fixGeometry.
    if (!OS.isMacintosh()) {
      String rstr = prefId+".maximized";
      prefs.setUserValue(rstr, Boolean.toString(maximized));
    }
    saveDividerPrefs();
  }

  /**
   * Builds the whole component tree; it needs videoDisplay set and reads thumbnailSize from
   * setCorridor.
   */
  private void layoutFlexible() {

    // Container for the whiteboard
    Container whiteboard = PrinetoMainFrame.getContentPane(whiteboardID);
    // Container for the video
    Container video = PrinetoMainFrame.getContentPane(videoID);
    // Container for the corridor
    Container corridor_ = PrinetoMainFrame.getContentPane(corridorID);
    // Container for the chat
    Container chat_ = PrinetoMainFrame.getContentPane(chatID);
    // Container for the ClientFrame (web browser)
    Container viewer = PrinetoMainFrame.getContentPane(viewerID);

    // my layouts
    GridBagLayout basicLayout = new GridBagLayout();
    GridBagLayout rightLayout = new GridBagLayout(); 
    GridBagLayout controlLayout = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    // tab for the public chat
    privatePanel = new ChatTabPanel();
    // Tab changes here reach stateChanged, which sets the audio mode.
    privatePanel.addChangeListener(this);

    leftPanel = new JPanel();
    rightPanel = new JPanel();


    Insets space = new Insets(0,0,0,0);
    Insets space2 = new Insets(20,0,0,0);

    rightPanel.setLayout(rightLayout);

    // here is the content pane get started...
    JPanel content =
      (JPanel)getContentPane();
    // The cast assumes the content pane is a JPanel and throws ClassCastException otherwise.
    content.setOpaque(false);

    content.setLayout(new BorderLayout(0,0));

    // AUDIO CONTROL PANEL
    avPanel = AvControl.createController(AudioControlPanel.MODE_FULL);
    avControl = avPanel.getPanel();

    controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout());
 
    controlPanel.add(avControl, BorderLayout.SOUTH);

    // TABBED PANEL
    wbViewerPane = new TabbedPanel(1);
    statusPanel = wbViewerPane.getExtraPanel();

    wbViewerPane.addTabWithTooltip(null, wbIcon, whiteboard,
                                   UiStrings2.whiteboardToolName);
    wbViewerPane.addTabWithTooltip(null, viewerIcon, viewer,
                                   UiStrings2.viewerToolName);
    wbViewerPane.addChangeListener(this);
    // The viewer tab is selected at start.
    wbViewerPane.selectComponent(viewer);

    rightPanel.setBackground(UiStyles.getBackgroundFor(rightPanel));
    leftPanel.setBackground(UiStyles.getBackgroundFor(leftPanel));

    // left panel
    leftPanel.setLayout(new BorderLayout());
    leftPanel.add(wbViewerPane, BorderLayout.CENTER);


    // TOP PANEL
    videoSplitPane =
      new SplitPane(1,
                    2,
                    video,
                    corridor_);

    {
      // Initial divider locations for the video pane
      int[] dividers = {0, video.getPreferredSize().height};
      videoSplitPane.setDividerLocations(dividers, 1);
    }

    // Split pane, right-side top heavy
    privateSplitPane =
      new SplitPane(1,
                    3, videoSplitPane,
                    privatePanel);

    vncPanel = new JPanel();
    vncPanel.setLayout(new BorderLayout(0, 0));
    vncPanel.setVisible(false);

    // Show only the top heavy component ...
    {
      // A single stop at 0 keeps the chat area closed until addPrivateChat at the end of this
      // method opens it.
      int[] dividers = {0};
      privateSplitPane.setDividerLocations(dividers, 0);
    }

    privateSplitPane.addListener(this);

    // Row 0 holds the split panes and takes all extra space; row 1 holds the control panel,
    // stretched horizontally at its own height and anchored to the bottom.
    cons.insets = space;

    cons.gridy = 0;
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.CENTER;
    cons.weighty = 1.0;
    cons.weightx = 1.0;
    rightLayout.setConstraints(privateSplitPane, cons);
    rightPanel.add(privateSplitPane);

    cons.gridy = 1;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.anchor = GridBagConstraints.SOUTH;
    cons.weighty = 0.0;
    cons.weightx = 0.0;
    rightLayout.setConstraints(controlPanel, cons);
    rightPanel.add(controlPanel);



    // the big split pane dividing the frame
    wbSplitPane =
      new SplitPane(0,
                    1, leftPanel, rightPanel);
    wbSplitPane.addListener(this);
    // The video display receives both panes; setEnabled(false) clears them again.
    videoDisplay.setPanelHandles(wbSplitPane, videoSplitPane);

    // Set video panel size
    videoDisplay.setPanelMode(thumbnailSize);
    int[] dividers = {
      video.getMinimumSize().width, video.getPreferredSize().width
    };
    video.addComponentListener(this);

    wbSplitPane.setDividerLocations(dividers, 1);
    wbSplitPane.setCollapsibleComponent(4, leftPanel);
    content.add(wbSplitPane, BorderLayout.CENTER);

    // Public chat tab
    publicChat = new ValuePanel();
    publicChat.setLayout(new BorderLayout());
    publicChat.add(chat_, BorderLayout.CENTER);
    ResourceBundle bundle = Messages.getBundle();
    // Adding the public chat through addPrivateChat with select and expand set opens the chat
    // area.
    addPrivateChat(publicChat, bundle.getString("publicChatTabTitle"), true, true);

    // pack gives an initial size; fixGeometry sets the real bounds afterwards.
    pack();

  }

  /**
   * Does nothing before the layout exists; otherwise the panel goes above the audio controls and
   * validate relays out the window.
   */
  @Override
  public void showVCRPanel(JPanel panel, boolean enable) {

    if (controlPanel == null) {
      return;
    }

    if (enable) {
      controlPanel.add(panel, BorderLayout.NORTH);
    } else {
      controlPanel.remove(panel);
    }

    validate();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Disabling saves geometry and dividers and detaches the frame from the split panes, the video
    // container and the chat, so chat must be set.
    if (!enabled) {
      // Record current window position in preferences.
      saveGeometry(prefID);
      saveDividerPrefs();

      // disconnect the split panes from the video display
      videoDisplay.setPanelHandles(null, null);

      // listeners
      if (privateSplitPane != null) {
        privateSplitPane.removeListener(this);
      }
      if (wbSplitPane != null) {
        wbSplitPane.removeListener(this);
      }
      PrinetoMainFrame.getContentPane(videoID).removeComponentListener(this);
      chat.removeChatListener(this);

    }
    else {

      // Enabling marks the corridor video as showing for both flag values and reattaches the chat
      // listener.
      corridor.setVideoShowing(true, true);
      corridor.setVideoShowing(true, false);

      chat.addChatListener(this);
    }


    // VNC is hidden whether the frame is enabled or disabled.
    showVNC(vncContainer, false);
  }

  /**
   * Returns the first match in array order, searching each entry and at most one level of its
   * children; null when nothing matches.
   */
  private JMenuItem getMenuItem(JMenuItem[] items, String str) {
    for (int i=0; i<items.length; i++) {
      JMenuItem item = getMenuItem(items[i], str);
      if (item != null) {
        return item;
      }
    }
    return null;
  }

  /**
   * A null item yields null; the item matches on its own text, or, if it is a menu, on a direct
   * child's text. Deeper submenus are not searched, and str must not be null.
   */
  private JMenuItem getMenuItem(JMenuItem item, String str) {
    if (item != null) {
      if (str.equals(item.getText())) {
        return item;
      } else if (item instanceof JMenu) {
        JMenu menu = (JMenu)item;
        for (int j=0; j<menu.getItemCount(); j++) {
          JMenuItem mi = menu.getItem(j);
          if (mi != null && str.equals(mi.getText())) {
            return mi;
          }
        }
      }
    }

    return null;
  }

  /**
   * Items are found by their visible text in the browser's menus; any not found are skipped and
   * their fields stay null.
   */
  private void addBrowserMenus() {
    JMenuItem[] items = browser.getMenuItems();
    openLocationItem = getMenuItem(items, UiStrings2.fileMenuItemOpenName);
    if (openLocationItem != null) {
      insertFileItemSeparator();
      insertFileItem(openLocationItem);
    }
    slidesMenu = (JMenu)getMenuItem(items, UiStrings.slidesMenuName);
    if (slidesMenu != null) {
      addMenu(slidesMenu);
    }
    setMenusLightWeighted(false);
  }

  /**
   * Reached from both setInputHandler and setChat, it returns until both are set, so the menus are
   * added when the second one arrives.
   */
  private void addChatAndWBMenus() {
    if (chat == null || inputHandler == null) {
      return;
    }

    JMenu[] menus = inputHandler.getMenus();
    importMenu = (JMenu)getMenuItem(menus, MenuResources.importMenuName);
    if (importMenu != null) {
      insertFileItemSeparator();
      insertFileItem(importMenu);
    }
    exportMenu = (JMenu)getMenuItem(menus, MenuResources.exportMenuName);
    if (exportMenu != null) {
      insertFileItem(exportMenu);
    }
    saveMenu = (JMenu)getMenuItem(menus, MenuResources.saveMenuName);
    if (saveMenu != null) {
      insertFileItem(saveMenu);
    }
    openMenu = (JMenu)getMenuItem(menus, MenuResources.openMenuName);
    if (openMenu != null) {
      insertFileItem(openMenu);
    }
    undoItem = getMenuItem(menus, MenuResources.undoName);
    if (undoItem != null) {
      insertEditItemSeparator();
      insertEditItem(undoItem);
    }
    pasteMetafileItem = getMenuItem(menus, MenuResources.pasteMetaName);
    if (pasteMetafileItem != null) {
      addEditItem(pasteMetafileItem);
    }
    deleteItem = getMenuItem(menus, MenuResources.editDeleteName);
    if (deleteItem != null) {
      addEditItem(deleteItem);
    }
    // The chat frame's listeners are stripped so the item reaches actionPerformed here, which
    // clears either the selected private tab or the public chat.
    JMenuItem clearMessagesItem = ((ChatFrame)chat.getFrame()).createClearMenuItem();
    if (clearMessagesItem != null) {

      // Don't want the ChatFrame as ActionListener
      ActionListener[] al = clearMessagesItem.getActionListeners();
      for (int i=0; al != null && i<al.length; i++) {
        clearMessagesItem.removeActionListener(al[i]);
      }
      clearMessagesItem.addActionListener(this);
      getEditMenu().addSeparator();
      addEditItem(clearMessagesItem);
    }
    // Add objects menu first
    objectMenu = (JMenu)getMenuItem(menus, MenuResources.objectMenuName);
    if (objectMenu != null) {
      addMenu(objectMenu);
      // Listening to the object menu lets menuSelected refresh select-all each time it opens.
      objectMenu.addMenuListener(this);
      selectAllItem = getMenuItem(menus, MenuResources.selectName);
    }
    // Add document menu last
    documentMenu =
      (JMenu)getMenuItem(menus, MenuResources.documentMenuName);
    if (documentMenu != null) {
      addMenu(documentMenu);
    }
    setMenusLightWeighted(false);
  }

  public void setInputHandler(InputHandler ih) {
    inputHandler = ih;
    addChatAndWBMenus();
    // The status label is taken after the menus, and stateChanged shows it when the whiteboard tab
    // is selected.
    wbStatus = inputHandler.getStatusLabel();
  }

  public void setChat(ChatMain c) {
    chat = c;
    addChatAndWBMenus();
  }

  public void setVideoDisplay(VideoFrame vf) {
    videoDisplay = vf;
  }

  public void setCorridor(CorridorFrame c) {
    // The preference listener is registered and the starting size mode read here, so
    // layoutFlexible and prefsChanged see the current mode.
    corridorPrefs = PrinetoMainFrame.prefFrame.getParticipantsPanel();
    corridorPrefs.addPrefsListener(this);
    thumbnailSize = corridorPrefs.getVideoSizeMode();
    corridor = c;
  }

  public void setBrowser(ClientFrame b) {
    browser = b;
    // The status label must exist before tab changes reach stateChanged.
    browserStatus = browser.createStatusLabel();
    addBrowserMenus();
  }

  /**
   * Chat focus wins, then the viewer tab; otherwise the input handler gets the command.
   */
  public void fireEditEvent(ActionEvent evt) {
    if (((ChatFrame)chat.getFrame()).hasChatFocus()) {
      chat.getFrame().handleGlobalMenuEvent(evt);
    } else if (wbViewerPane.getSelectedComponent() ==
               PrinetoMainFrame.getContentPane(viewerID)) {
      browser.handleGlobalMenuEvent(evt);
    } else {
      inputHandler.handleMenuCommand(evt);
    }
  }

  /**
   * Printing never goes to the chat, only to the browser on the viewer tab or to the input handler
   * otherwise.
   */
  public void firePrintEvent(ActionEvent evt) {
    if (wbViewerPane.getSelectedComponent() ==
        PrinetoMainFrame.getContentPane(viewerID)) {
      browser.handleGlobalMenuEvent(evt);
    } else {
      inputHandler.handleMenuCommand(evt);
    }
  }

  @Override
  public void menuSelected(MenuEvent e) {
    
    // Cut and copy start from the chat frame's abilities; browser or whiteboard abilities are
    // added only while the whiteboard divider is not shown. Delete follows inputHandler.canCopy.
    if (e.getSource() == getEditMenu()) {

      boolean canCut = ((ChatFrame)chat.getFrame()).canCut();
      boolean canCopy = ((ChatFrame)chat.getFrame()).canCopy();
      boolean canDelete = false;
      boolean canPaste = false;
      boolean canPasteMetafile = false;
      boolean privateChatShowing = wbSplitPane.isDividerShown();
      boolean viewerShowing =
        wbViewerPane.getSelectedComponent() ==
        PrinetoMainFrame.getContentPane(viewerID);

      if (!privateChatShowing) {
        if (viewerShowing) {
          canCut |= browser.isOptionEnabled();
          canCopy |= browser.isOptionSet();
        } else { // whiteboard showing
          canCut |= inputHandler.canCut();
          canCopy |= inputHandler.hasCopyableContent();
          canDelete |= inputHandler.canCopy();
        }
      }

      // With chat focus only the chat decides paste; otherwise the selected tab does, and
      // paste-metafile is possible only on the whiteboard.
      if (((ChatFrame)chat.getFrame()).hasChatFocus()) {
        canPaste |= ((ChatFrame)chat.getFrame()).canPaste();
      } else {
        if (!privateChatShowing) {
          if (viewerShowing) {
            canPaste |= browser.hasSupport();
          } else { // whiteboard showing
            canPaste |= inputHandler.canPaste();
            canPasteMetafile |= inputHandler.canPasteMetafile();
          }
        }
      }

      cutItem.setEnabled(canCut);
      copyItem.setEnabled(canCopy);
      pasteItem.setEnabled(canPaste);
      pasteMetafileItem.setEnabled(canPasteMetafile);
      deleteItem.setEnabled(canDelete);
    }
    else if (e.getSource() == objectMenu) {
      selectAllItem.setEnabled(inputHandler.hasObjectsInPage());
    }
    else if (e.getSource() == getFileMenu()) {
      // Print items are offered only while the whiteboard divider is not shown.
      setPrintMenusEnabled(!wbSplitPane.isDividerShown());
    }

    // Runs after the items above are updated, for every menu.
    super.menuSelected(e);
  }

  public static BasicFrame getInstance() {
    return theInstance;
  }

  // Override PrinetoMainFrame.getFocusOwner(): returns focusOwner when
  // set, otherwise the frame's own focus owner.

  @Override
  public Component getFocusOwner() {
    if (focusOwner == null) {
      return super.getFocusOwner();
    } else {
      return focusOwner;
    }
  }

  /** Edit commands go to fireEditEvent(), all others to the superclass.
    */
  @Override
  public void handleGlobalMenuEvent(ActionEvent evt) {

    String command = evt.getActionCommand();
    if ((command == "Edit->Cut") ||
        (command == "Edit->Copy") ||
        (command == "Edit->Paste") ||
        (command == "Edit->Delete")) {
      fireEditEvent(evt);
      return;
    }
    super.handleGlobalMenuEvent(evt);
  }

  // Override PrinetoMainFrame.updateRestrictions().

  @Override
  public void updateRestrictions() {
    // Reapplies the restriction to the print items without regard to the whiteboard divider state,
    // before the superclass updates the rest.
    setPrintMenusEnabled(!isPrintingRestricted());
    super.updateRestrictions();
  }
}
