/*
 * Builds and runs the whiteboard's main window: a page canvas inside a scroll pane, a toolbar, a
 * status bar, and File, Edit, Object and Document menu entries whose items report to the shared
 * InputHandler. Each menu item lives in a parallel array whose entry 0 is the original and whose
 * later entries are copies added by copyMenu, so every enable or disable pass loops over the whole
 * array. Enablement is recomputed from the restriction keys, the moderation mode, whether a page
 * is current, and InputHandler queries. Small radar windows for pages are kept in openFrames,
 * keyed by the page's board key. The AudioAgentControl callbacks drive the two network channels
 * through a handshake in which agentStart, setAgentMode and agentReset only arm themselves on a
 * first call and act on a later one.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.WhiteboardNative;
import prineto.util.OS;

public class WhiteboardFrame extends PrinetoMainFrame implements WhiteboardConstants, MenuResources, MenuListener, MouseListener,
		WindowListener, AudioAgentControl, FocusListener {
	/**
	 * Key prefix under which window visibility and geometry are stored and restored by agentLeave
	 * and fixGeometry.
	 */
	private static final String wbName = "prineto.wb";

	/**
	 * Monitor for the handshake flags (suspended, closing, stateApplied) and for publishing a new
	 * channel to connections before it is started.
	 */
	private final Object lock=new Object();

	private PreferenceStore settings;

	/**
	 * Restriction keys set by setAgentRestrictions. The is...Restricted checks test only whether a
	 * key is present, and treat null as no restrictions.
	 */
	private Properties restrictions;

	/**
	 * Maps a page's board key to the RadarView shown in that page's small window. Entries are
	 * added by showMiniWindow and removed by closeWindow and hideAllWindows.
	 */
	public Hashtable openFrames;

	/**
	 * Cascade position for new small windows. These persist between calls so that each new window
	 * is offset from the previous one. See showMiniWindow.
	 */
	private int cascadeColumn, cascadeStep, cascadeX, cascadeY;

	/**
	 * When true, the next small window starts a fresh cascade at the top-left of the canvas screen
	 * bounds.
	 */
	private boolean cascadeReset=true;

	private PageView canvas;

	private JScrollPane scrollPane;

	private ShapeTree documents;

	private InputHandler actions;

	private Whiteboard connections;

	private WhiteboardToolbar toolbar;

	private FontManager fonts;

	/**
	 * Every label made by createStatusLabel. setStatus writes the same text into all of them.
	 */
	private Vector statusLabels;

	public JLabel statusLabel;

	/**
	 * Menu-item arrays: entry 0 is the item built in createMenus, and addMenuCopy appends the
	 * copies, so loops over an array reach every visible instance.
	 */
	public JMenuItem openTextItems[];

	public JMenuItem openImageItems[];

	public JMenuItem openWbItems[];

	public JMenuItem openWordItems[];

	public JMenuItem openPowerPointItems[];

	public JMenuItem openPdfItems[];

	public JMenuItem saveItems[];

	public JMenuItem saveAsItems[];

	public JMenuItem savePageItems[];

	public JMenuItem savePageAsItems[];

	public JMenuItem exportAllItems[];

	public JMenuItem exportImageItems[];

	public JMenuItem importTextItems[];

	public JMenuItem importImageItems[];

	public JMenuItem importSnapshotItems[];

	/**
	 * Single item with no copy array. It is updated directly wherever the save-related arrays are
	 * updated.
	 */
	public JMenuItem printItem;

	/**
	 * Created only when InputHandler.notJava13 is true. Every use is guarded by the same flag,
	 * because otherwise it stays null.
	 */
	public JMenuItem pageSetupItem;

	public JMenuItem undoItems[];

	public JMenuItem pasteSpecialItems[];

	public JMenuItem deleteItems[];

	public JMenuItem groupItems[];

	public JMenuItem ungroupItems[];

	public JMenuItem selectAllItems[];

	public JMenuItem toBackItems[];

	public JMenuItem toFrontItems[];

	public JMenuItem newPageItems[];

	public JMenuItem renamePageItems[];

	public JMenuItem clearPageItems[];

	public JMenuItem deletePageItems[];

	public JMenuItem deletePagesItems[];

	public JCheckBoxMenuItem followPageItems[];

	public JCheckBoxMenuItem leadPageItems[];

	public JMenu editMenu;

	public JMenu objectMenu;

	public JMenu documentMenu;

	public JMenu fileMenu;

	public JMenu exportMenus[];

	public JMenu saveMenus[];

	public JMenu importMenu;

	/**
	 * RadarView created through openMiniView. selectObject refreshes it only while it shows the
	 * same root and is showing.
	 */
	public RadarView miniView;

	/**
	 * The most recently constructed frame. It is used by the static helpers openMiniView,
	 * closeMiniView and showDialog.
	 */
	private static WhiteboardFrame instance;

	private String documentTitle="";

	/**
	 * True while the status shows object ownership (set by showObjectStatus). A later null object
	 * then clears the status, while plain messages from showStatus are left alone.
	 */
	private boolean statusLocked;

	/**
	 * Last value given to setEnabled. setToolbarEditable and onDocumentOpened use it to keep
	 * editing controls off while the frame is disabled.
	 */
	private boolean enabled=true;

	/**
	 * Moderation mode from applyModerations. The -1 start means no mode has been applied. Modes of
	 * 2 or more make every is...Restricted check true, and 3 or more makes isFullyRestricted true.
	 */
	private int mode=-1;

	/**
	 * Handshake flag: the first agentStart sets it and returns; the next agentStart proceeds.
	 * agentStop acts only while it is true and then clears it.
	 */
	private boolean suspended=false;

	/**
	 * Set by a performing agentStart, so agentLeave runs once per start and ignores repeated
	 * calls.
	 */
	private boolean resumed=false;

	/**
	 * Arms agentReset: the first call only sets it, and a later call resets. agentStart clears it
	 * so each session re-arms.
	 */
	private boolean closing=false;

	/**
	 * Arms setAgentMode in the same way. agentStart clears it.
	 */
	private boolean stateApplied=false;

	private static final String toolImagePath="prineto/img/wb_tool.jbm";

	/**
	 * Shared tool image, loaded once when the class is initialised. It stays null if loading
	 * fails.
	 */
	public static Image toolImage;

	static {
		// A load failure is only logged, so class initialisation and window construction still
		// succeed without the image.
		try {
			toolImage=ImageLoader.getResourceImage(toolImagePath);
		} catch (Exception e) {
			System.err.println("Error loading image: "+e.toString());
		}
	}

	/**
	 * Order matters here: the canvas must exist before the scroll pane and the menus, because
	 * createMenus registers keyboard actions on the canvas. The toolbar must exist before
	 * updateMenuStates, which sets its follow state.
	 */
	public WhiteboardFrame(ShapeTree documents, InputHandler actions) {
		super(Messages.format(applicationTitle, WhiteboardConstants.toolName));

		JPanel CPanel=new JPanel();
		CPanel.setOpaque(false);
		CPanel.setLayout(new BorderLayout());

		// Published before any menus or windows are built, so the static helpers always reach the
		// frame constructed last.
		instance=this;
		addWindowListener(this);

		if (!OS.isMacintosh()) {
		}

		this.documents=documents;
		this.actions=actions;
		fonts=FontManager.getInstance();
		openFrames=new Hashtable();

		// The canvas gets its own ProgressOverlay with no page. Per-page overlays are added later
		// in onDocumentOpened.
		canvas=new PageView(documents);
		ProgressOverlay overlay=new ProgressOverlay(this, canvas, null);
		canvas.setOverlay(overlay);
		scrollPane=UiStyles.createScrollPane(canvas);
		// Run right after the scroll pane exists, so none of the default scrolling key bindings
		// survive on the pane or its scroll bars.
		clearScrollKeyBindings();
		// Builds every menu item array that updateMenuStates and the enable passes later index at
		// entry 0.
		createMenus();

		// The toolbar receives the viewport and reports to the same InputHandler as the menus.
		toolbar=new WhiteboardToolbar(this, scrollPane.getViewport(), actions);
		toolbar.addActionListener(actions);

		statusLabels=new Vector();
		// First status label. It is also placed in statusLabels, so setStatus updates it along
		// with any labels added later.
		statusLabel=createStatusLabel();

		JPanel toolpanel;
		// On Macintosh a plain panel is used, made transparent on Jaguar. On other systems the
		// toolbar sits in an XpThemePanel.
		if (OS.isMacintosh()) {
			toolpanel=new JPanel();
			if (OS.isJaguar())
				toolpanel.setOpaque(false);
		} else
			toolpanel=new XpThemePanel();
		toolpanel.setLayout(new BorderLayout());
		toolpanel.add(toolbar, "West");
		CPanel.add(toolpanel, "North");
		CPanel.add(scrollPane, "Center");
		JPanel sP=getStatusPanel();
		sP.setLayout(new BorderLayout(0, 0));
		sP.add(statusLabel, "Center");

		// Applies the initial follow state and restriction-based disabling before the window is
		// shown. This runs while mode is still -1, so only restriction keys count at this point.
		updateMenuStates();

		// Gives the canvas a starting size before pack computes the frame size.
		canvas.setSize(500, 400);

		settings=PreferenceStore.getInstance();

		getContentPane().add(CPanel);
		pack();

		// set listeners
		canvas.addKeyListener(actions);
		canvas.addMouseListener(actions);
		canvas.addMouseMotionListener(actions);
		// The frame watches canvas focus so that focusLost can drop the text focus and selection
		// when the canvas loses focus permanently.
		canvas.addFocusListener(this);

		TextEditor.INSTANCE.getType();
	}

	@Override
	public void setLayoutMode(int mode) {
		// Passes the layout mode straight to the toolbar's toggle side.
		toolbar.setToggleSide(mode);
	}

	/**
	 * Must be called before any agent callback or switchDocument, because those dereference
	 * connections without a null check.
	 */
	public void setConnections(Whiteboard connections) {
		this.connections=connections;
	}

	@Override
	public void requestFocus() {
		// Redirects focus requests for the frame to the canvas, where the key and mouse listeners
		// are attached.
		canvas.requestFocus();
	}

	/**
	 * Returns the canvas-level overlay created in the constructor, not a per-page overlay.
	 */
	public ProgressOverlay getOverlay() {
		return canvas.getOverlay();
	}

	@Override
	public Insets getInsets() {
		// With the brushed-metal look, the left, bottom and right insets become 6 pixels while the
		// top inset is kept. For example, insets (22,0,0,0) become (22,6,6,6).
		Insets insets=super.getInsets();
		if (OS.isBrushedMetal()) {
			return new Insets(insets.top, 6, 6, 6);
		} else
			return insets;
	}

	/**
	 * Reads back the values written by saveLayout. It is called from setAgentMode each time a mode
	 * is applied.
	 */
	private void restoreLayout() {
		// toggle toolbar
		if (!TimeBomb.verbose) {
			boolean isVisible=settings.getBoolean("prineto.wb.toggle_toolbar", true);
			toolbar.setPanelCollapsed(isVisible);
		}
		// If any of the three font settings is missing or not a number, parseInt throws. The catch
		// then falls back to the shared default font, so a partial setting never yields a font.
		Font font=null;
		try {
			String name=settings.getValue("prineto.wb.font_name");
			int style=Integer.parseInt(settings.getValue("prineto.wb.font_style"));
			int size=Integer.parseInt(settings.getValue("prineto.wb.font_size"));
			font=fonts.createFont(name, style, size);
		} catch (Exception _ex) {
			// Fallback when the stored font cannot be rebuilt.
			font=AppSettings.getFont();
		}
		applyFont(font);
	}

	/**
	 * Writes the same keys restoreLayout reads. The font is taken from the shared AppSettings, not
	 * from the toolbar.
	 */
	private void saveLayout() {
		// toggle toolbar
		if (!TimeBomb.verbose)
			settings.setUserValue("prineto.wb.toggle_toolbar", Boolean.toString(toolbar.isPanelShown()));
		// Together with the next two lines, stores name, style and size separately so
		// restoreLayout can rebuild the font with FontManager.
		settings.setUserValue("prineto.wb.font_name", AppSettings.getFontName());
		settings.setUserValue("prineto.wb.font_style", Integer.toString(AppSettings.getFontStyle()));
		settings.setUserValue("prineto.wb.font_size", Integer.toString(AppSettings.getFontSize()));
	}

	private void clearScrollKeyBindings() {
		// These are the three JComponent input-map conditions: WHEN_IN_FOCUSED_WINDOW,
		// WHEN_FOCUSED and WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. Every condition is cleared.
		int inputMaps[]={
			2, 0, 1
		};
		// The same clearing is applied to the scroll pane and to both of its scroll bars, since
		// each carries its own bindings.
		for (int i=0; i<inputMaps.length; i++) {
			InputMap inputMap=scrollPane.getInputMap(inputMaps[i]);
			// Parent maps are detached as well, because inherited look-and-feel bindings live
			// there and are shared with other components. Clearing only the top map would leave
			// the default scrolling keys active.
			inputMap.clear();
			inputMap.setParent(null);

			inputMap=scrollPane.getHorizontalScrollBar().getInputMap(inputMaps[i]);
			inputMap.clear();
			inputMap.setParent(null);

			inputMap=scrollPane.getVerticalScrollBar().getInputMap(inputMaps[i]);
			inputMap.clear();
			inputMap.setParent(null);

		}
	}

	/**
	 * Creates the whiteboard menu items and menus and registers their keyboard shortcuts on the
	 * canvas.
	 */
	private void createMenus() {
		// Block File
		openWbItems=new JMenuItem[1];
		openWbItems[0]=UiStyles.createMenuItem(MenuResources.openWbDocName);
		openWbItems[0].setMnemonic(MenuResources.openWbDocMnemonic);
		openWbItems[0].addActionListener(actions);
		openTextItems=new JMenuItem[1];
		openTextItems[0]=UiStyles.createMenuItem(MenuResources.openTextDocName);
		openTextItems[0].setMnemonic(MenuResources.openTextDocMnemonic);
		openTextItems[0].addActionListener(actions);
		openImageItems=new JMenuItem[1];
		openImageItems[0]=UiStyles.createMenuItem(MenuResources.openImageName);
		openImageItems[0].setMnemonic(MenuResources.openImageMnemonic);
		openImageItems[0].addActionListener(actions);
		saveItems=new JMenuItem[1];
		saveItems[0]=UiStyles.createMenuItem(MenuResources.saveName);
		saveItems[0].setMnemonic(MenuResources.saveMnemonic);
		saveItems[0].addActionListener(actions);
		// Save, export, print and page-setup items start disabled. onDocumentOpened and setEnabled
		// enable them once a page is current and saving is allowed.
		saveItems[0].setEnabled(false);
		saveAsItems=new JMenuItem[1];
		saveAsItems[0]=UiStyles.createMenuItem(MenuResources.saveAsName);
		saveAsItems[0].setMnemonic(MenuResources.saveAsMnemonic);
		saveAsItems[0].addActionListener(actions);
		saveAsItems[0].setEnabled(false);
		savePageItems=new JMenuItem[1];
		savePageItems[0]=UiStyles.createMenuItem(MenuResources.savePageName);
		savePageItems[0].setMnemonic(MenuResources.savePageMnemonic);
		savePageItems[0].addActionListener(actions);
		savePageItems[0].setEnabled(false);
		savePageAsItems=new JMenuItem[1];
		savePageAsItems[0]=UiStyles.createMenuItem(MenuResources.savePageAsName);
		savePageAsItems[0].setMnemonic(MenuResources.savePageAsMnemonic);
		savePageAsItems[0].addActionListener(actions);
		savePageAsItems[0].setEnabled(false);
		exportAllItems=new JMenuItem[1];
		exportAllItems[0]=UiStyles.createMenuItem(MenuResources.exportAllPagesName);
		exportAllItems[0].setMnemonic(MenuResources.exportAllPagesMnemonic);
		exportAllItems[0].addActionListener(actions);
		exportAllItems[0].setEnabled(false);
		exportImageItems=new JMenuItem[1];
		exportImageItems[0]=UiStyles.createMenuItem(MenuResources.exportImageName);
		exportImageItems[0].setMnemonic(MenuResources.exportImageMnemonic);
		exportImageItems[0].addActionListener(actions);
		exportImageItems[0].setEnabled(false);
		importTextItems=new JMenuItem[1];
		importTextItems[0]=UiStyles.createMenuItem(MenuResources.importTextName);
		importTextItems[0].setMnemonic(MenuResources.importTextMnemonic);
		importTextItems[0].addActionListener(actions);
		importImageItems=new JMenuItem[1];
		importImageItems[0]=UiStyles.createMenuItem(MenuResources.importImageName);
		importImageItems[0].setMnemonic(MenuResources.importImageMnemonic);
		importImageItems[0].addActionListener(actions);
		importSnapshotItems=new JMenuItem[1];
		importSnapshotItems[0]=UiStyles.createMenuItem(MenuResources.importSnapshotName);
		importSnapshotItems[0].setMnemonic(MenuResources.importSnapshotMnemonic);
		importSnapshotItems[0].addActionListener(actions);
		openWordItems=new JMenuItem[1];
		openWordItems[0]=UiStyles.createMenuItem(MenuResources.openMSWordName);
		openWordItems[0].setMnemonic(MenuResources.openMSWordMnemonic);
		openWordItems[0].addActionListener(actions);
		openPowerPointItems=new JMenuItem[1];
		openPowerPointItems[0]=UiStyles.createMenuItem(MenuResources.openPowerPointName);
		openPowerPointItems[0].setMnemonic(MenuResources.openPowerPointMnemonic);
		openPowerPointItems[0].addActionListener(actions);
		openPdfItems=new JMenuItem[1];
		openPdfItems[0]=UiStyles.createMenuItem(MenuResources.openPDFName);
		openPdfItems[0].setMnemonic(MenuResources.openPDFMnemonic);
		openPdfItems[0].addActionListener(actions);
		printItem=UiStyles.createMenuItem(MenuResources.printPageName);
		printItem.setMnemonic(MenuResources.printPageMnemonic);
		printItem.addActionListener(actions);
		printItem.setEnabled(false);
		// Page setup exists only when this flag is set. Every later touch of pageSetupItem repeats
		// the check.
		if (InputHandler.notJava13) {
			pageSetupItem=UiStyles.createMenuItem(MenuResources.pageSetupName);
			pageSetupItem.setMnemonic(MenuResources.pageSetupMnemonic);
			pageSetupItem.addActionListener(actions);
			pageSetupItem.setEnabled(false);
		}

		// Block Edit
		undoItems=new JMenuItem[1];
		undoItems[0]=UiStyles.createMenuItem(MenuResources.undoName);
		undoItems[0].setMnemonic(MenuResources.undoMnemonic);
		undoItems[0].addActionListener(actions);
		pasteSpecialItems=new JMenuItem[1];
		pasteSpecialItems[0]=UiStyles.createMenuItem(MenuResources.pasteMetaName);
		pasteSpecialItems[0].setMnemonic(MenuResources.pasteMetaMnemonic);
		pasteSpecialItems[0].addActionListener(actions);
		pasteSpecialItems[0].setEnabled(false);
		deleteItems=new JMenuItem[1];
		deleteItems[0]=UiStyles.createMenuItem(MenuResources.editDeleteName);
		deleteItems[0].setMnemonic(MenuResources.editDeleteMnemonic);
		deleteItems[0].addActionListener(actions);
		deleteItems[0].setEnabled(false);

		// Block Objects
		groupItems=new JMenuItem[1];
		groupItems[0]=UiStyles.createMenuItem(MenuResources.groupName);
		groupItems[0].setMnemonic(MenuResources.groupMnemonic);
		groupItems[0].addActionListener(actions);
		groupItems[0].setEnabled(false);
		ungroupItems=new JMenuItem[1];
		ungroupItems[0]=UiStyles.createMenuItem(MenuResources.ungroupName);
		ungroupItems[0].setMnemonic(MenuResources.ungroupMnemonic);
		ungroupItems[0].addActionListener(actions);
		ungroupItems[0].setEnabled(false);
		selectAllItems=new JMenuItem[1];
		selectAllItems[0]=UiStyles.createMenuItem(MenuResources.selectName);
		selectAllItems[0].setMnemonic(MenuResources.selectMnemonic);
		selectAllItems[0].addActionListener(actions);
		toBackItems=new JMenuItem[1];
		toBackItems[0]=UiStyles.createMenuItem(MenuResources.backName);
		toBackItems[0].setMnemonic(MenuResources.backMnemonic);
		toBackItems[0].addActionListener(actions);
		toBackItems[0].setEnabled(false);
		toFrontItems=new JMenuItem[1];
		toFrontItems[0]=UiStyles.createMenuItem(MenuResources.frontName);
		toFrontItems[0].setMnemonic(MenuResources.frontMnemonic);
		toFrontItems[0].addActionListener(actions);
		toFrontItems[0].setEnabled(false);

		// Block Document
		newPageItems=new JMenuItem[1];
		newPageItems[0]=UiStyles.createMenuItem(MenuResources.newDocName);
		newPageItems[0].setMnemonic(MenuResources.newDocMnemonic);
		newPageItems[0].addActionListener(actions);
		renamePageItems=new JMenuItem[1];
		renamePageItems[0]=UiStyles.createMenuItem(MenuResources.renameName);
		renamePageItems[0].setMnemonic(MenuResources.renameMnemonic);
		renamePageItems[0].addActionListener(actions);
		renamePageItems[0].setEnabled(false);
		clearPageItems=new JMenuItem[1];
		clearPageItems[0]=UiStyles.createMenuItem(MenuResources.clearName);
		clearPageItems[0].setMnemonic(MenuResources.clearMnemonic);
		clearPageItems[0].addActionListener(actions);
		clearPageItems[0].setEnabled(false);
		deletePageItems=new JMenuItem[1];
		deletePageItems[0]=UiStyles.createMenuItem(MenuResources.deleteName);
		deletePageItems[0].setMnemonic(MenuResources.deleteMnemonic);
		deletePageItems[0].addActionListener(actions);
		deletePageItems[0].setEnabled(false);
		deletePagesItems=new JMenuItem[1];
		deletePagesItems[0]=UiStyles.createMenuItem(MenuResources.deletePagesName);
		deletePagesItems[0].setMnemonic(MenuResources.deletePagesMnemonic);
		deletePagesItems[0].addActionListener(actions);
		deletePagesItems[0].setEnabled(false);
		followPageItems=new JCheckBoxMenuItem[1];
		followPageItems[0]=UiStyles.createCheckBoxMenuItem(MenuResources.followName);
		followPageItems[0].setMnemonic(MenuResources.followMnemonic);
		followPageItems[0].addActionListener(actions);
		leadPageItems=new JCheckBoxMenuItem[1];
		leadPageItems[0]=UiStyles.createCheckBoxMenuItem(MenuResources.leadName);
		leadPageItems[0].setMnemonic(MenuResources.leadMnemonic);
		leadPageItems[0].addActionListener(actions);

		// Define commands
		openWbItems[0].setActionCommand("File->OpenWBDocument");
		openTextItems[0].setActionCommand("File->OpenTextDocument");
		openImageItems[0].setActionCommand("File->OpenImage");
		saveItems[0].setActionCommand("File->Save");
		saveAsItems[0].setActionCommand("File->SaveAs");
		savePageItems[0].setActionCommand("File->SavePage");
		savePageAsItems[0].setActionCommand("File->SavePageAs");
		exportAllItems[0].setActionCommand("File->ExportAllPages");
		exportImageItems[0].setActionCommand("File->ExportImage");
		importTextItems[0].setActionCommand("File->ImportText");
		importImageItems[0].setActionCommand("File->ImportImage");
		importSnapshotItems[0].setActionCommand("File->ImportSnapshot");
		openWordItems[0].setActionCommand("File->OpenMSWord");
		openPowerPointItems[0].setActionCommand("File->OpenMSPPT");
		openPdfItems[0].setActionCommand("File->OpenPDF");
		printItem.setActionCommand("File->Print");
		if (InputHandler.notJava13)
			pageSetupItem.setActionCommand("File->PageSetup");

		undoItems[0].setActionCommand("Edit->Undo");
		pasteSpecialItems[0].setActionCommand("Edit->PasteSpecial");
		deleteItems[0].setActionCommand("Edit->Delete");

		groupItems[0].setActionCommand("Object->Group");
		ungroupItems[0].setActionCommand("Object->Ungroup");
		selectAllItems[0].setActionCommand("Object->SelectAll");
		toBackItems[0].setActionCommand("Object->ToBack");
		toFrontItems[0].setActionCommand("Object->ToFront");

		newPageItems[0].setActionCommand("Document->CreateNewPage");
		renamePageItems[0].setActionCommand("Document->RenamePage");
		clearPageItems[0].setActionCommand("Document->ClearPage");
		deletePageItems[0].setActionCommand("Document->DeletePage");
		deletePagesItems[0].setActionCommand("Document->DeletePages");
		followPageItems[0].setActionCommand("Document->FollowPageChanges");
		leadPageItems[0].setActionCommand("Document->LeadPageChanges");

		// True only when the system is none of Macintosh, Windows or Linux. On such systems the
		// Alt variants of the Save Page, Ungroup and Import Snapshot shortcuts are used instead of
		// the Shift variants.
		boolean winpad=!OS.isMacintosh()&&!OS.isWindows()&&!OS.isLinux();
		// Each shortcut is converted with controlToMeta and set as the menu accelerator. It is
		// also registered on the canvas with WHEN_IN_FOCUSED_WINDOW under the item's action
		// command, so the command strings must already be set by this point.
		KeyStroke key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(printAccelerator));
		printItem.setAccelerator(key);
		// The canvas registration passes the same command string as the menu item, so InputHandler
		// sees one command whether the shortcut or the menu is used.
		canvas.registerKeyboardAction(actions, printItem.getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(saveAccelerator));
		saveItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, saveItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(winpad?NetUtil.controlToMeta(savePageAcceleratorAlt):NetUtil
				.controlToMeta(savePageAcceleratorShift));
		savePageItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, savePageItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(undoAccelerator));
		undoItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, undoItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Delete and Backspace both map to the delete command on the canvas only; no menu
		// accelerator is shown for them.
		key=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		canvas.registerKeyboardAction(actions, deleteItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
		canvas.registerKeyboardAction(actions, deleteItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(groupAccelerator));
		groupItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, groupItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(winpad?NetUtil.controlToMeta(ungroupAcceleratorAlt):NetUtil
				.controlToMeta(ungroupAcceleratorShift));
		ungroupItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, ungroupItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(selectAccelerator));
		selectAllItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, selectAllItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(backAccelerator));
		toBackItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, toBackItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(frontAccelerator));
		toFrontItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, toFrontItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(newAccelerator));
		newPageItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, newPageItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(openAccelerator));
		openWbItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, openWbItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		key=KeyStroke.getKeyStroke(winpad?NetUtil.controlToMeta(importSnapshotAcceleratorAlt):NetUtil
				.controlToMeta(importSnapshotAcceleratorShift));
		importSnapshotItems[0].setAccelerator(key);
		canvas.registerKeyboardAction(actions, importSnapshotItems[0].getActionCommand(), key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Page up, Page down keys
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(pageUpAccelerator));
		// The literal 2 is JComponent.WHEN_IN_FOCUSED_WINDOW. Two keystrokes each map to
		// PreviousPage and NextPage, which handleDocumentAction turns into toolbar deselectAll and
		// selectAll.
		canvas.registerKeyboardAction(actions, "PreviousPage", key, 2);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(pageUpAccelerator2));
		canvas.registerKeyboardAction(actions, "PreviousPage", key, 2);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(pageDownAccelerator));
		canvas.registerKeyboardAction(actions, "NextPage", key, 2);
		key=KeyStroke.getKeyStroke(NetUtil.controlToMeta(pageDownAccelerator2));
		canvas.registerKeyboardAction(actions, "NextPage", key, 2);

		// Cut/copy/paste shortcuts for the canvas
		VncImage.setCopyEvent(copyItem.getAccelerator(), canvas);
		// The cut, copy and paste accelerators come from the inherited edit items, so they must
		// already exist before createMenus runs.
		VncImage.setCutEvent(cutItem.getAccelerator(), canvas);
		VncImage.setPasteEvent(pasteItem.getAccelerator(), canvas);

		// ------------------------------------------------------------------
		// Elements for "Object"

		// Build "Object" menu. Need to do explicitly in order to listen to
		// "Object" command.
		objectMenu=UiStyles.createMenu(objectMenuName);
		objectMenu.setMnemonic(objectMenuMnemonic);
		// Heavyweight popups are used for this and the other submenus, so the popups are not drawn
		// beneath heavyweight components.
		objectMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		// Only the Object menu is given this frame as a listener, so menuSelected can refresh
		// Select All when it opens.
		objectMenu.addMenuListener(this);
		{
			objectMenu.add(groupItems[0]);
			objectMenu.add(ungroupItems[0]);
			objectMenu.add(new JSeparator());
			objectMenu.add(selectAllItems[0]);
			objectMenu.add(toBackItems[0]);
			objectMenu.add(toFrontItems[0]);
		}

		// End elements for "Object" menu.
		// -------------------------------------------------------------------
		// ------------------------------------------------------------------
		// Elements for "Document"

		// Build "Document" menu.
		documentMenu=UiStyles.createMenu(documentMenuName);
		documentMenu.setMnemonic(documentMenuMnemonic);
		documentMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		{
			documentMenu.add(newPageItems[0]);
			documentMenu.add(renamePageItems[0]);
			documentMenu.add(clearPageItems[0]);
			documentMenu.add(deletePageItems[0]);
			documentMenu.add(deletePagesItems[0]);
			documentMenu.add(new JSeparator());
			documentMenu.add(followPageItems[0]);
			documentMenu.add(leadPageItems[0]);
		}

		// End elements for "Document" menu.
		// ------------------------------------------------------------------
		// -------------------------------------------------------------------
		// Element for File menu

		importMenu=UiStyles.createMenu(importMenuName);
		importMenu.setMnemonic(importMenuMnemonic);
		importMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		{
			importMenu.add(importTextItems[0]);
			importMenu.add(importImageItems[0]);
			importMenu.add(importSnapshotItems[0]);
		}

		fileMenu=UiStyles.createMenu(openMenuName);
		fileMenu.setMnemonic(openMenuMnemonic);
		fileMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		{
			fileMenu.add(openWbItems[0]);
			fileMenu.add(openTextItems[0]);
			fileMenu.add(openImageItems[0]);
			// Word and PowerPoint items are placed in the menu only on Windows, and PDF only on
			// Macintosh. The items are still built and tracked on every system, so the enable
			// loops still touch them.
			if (OS.isWindows()) {
				fileMenu.add(openWordItems[0]);
				fileMenu.add(openPowerPointItems[0]);
			}
			if (OS.isMacintosh()) {
				fileMenu.add(openPdfItems[0]);
			}
		}

		// End of File menu elements

		// ------------------------------------------------------------------
		// Build the submenu "Export Image"

		exportMenus=new JMenu[1];
		exportMenus[0]=UiStyles.createMenu(exportMenuName);
		exportMenus[0].setMnemonic(exportMenuMnemonic);
		exportMenus[0].getPopupMenu().setLightWeightPopupEnabled(false);
		{
			exportMenus[0].add(exportAllItems[0]);
			exportMenus[0].add(exportImageItems[0]);
		}

		// Build the submenu "Save As".

		saveMenus=new JMenu[1];
		saveMenus[0]=UiStyles.createMenu(saveMenuName);
		saveMenus[0].setMnemonic(saveMenuMnemonic);
		saveMenus[0].getPopupMenu().setLightWeightPopupEnabled(false);
		{
			saveMenus[0].add(saveItems[0]);
			saveMenus[0].add(saveAsItems[0]);
			saveMenus[0].add(savePageItems[0]);
			saveMenus[0].add(savePageAsItems[0]);
		}

		// Object and Document become top-level menus. The File and Edit additions are merged into
		// the inherited menus through the insert and add helpers.
		addMenu(objectMenu);
		addMenu(documentMenu);
		editMenu=getEditMenu();
		// Blend in own edit menu options
		insertEditItemSeparator();
		// Undo is inserted into the inherited Edit menu, after a separator inserted just above.
		// Paste Special and Delete are appended to it.
		insertEditItem(undoItems[0]);
		addEditItem(pasteSpecialItems[0]);
		addEditItem(deleteItems[0]);
		insertFileItemSeparator();
		insertFileItem(printItem);
		if (InputHandler.notJava13)
			insertFileItem(pageSetupItem);
		insertFileItemSeparator(); // separate from print menu
		insertFileItem(importMenu);
		insertFileItem(exportMenus[0]);
		insertFileItem(saveMenus[0]);
		insertFileItem(fileMenu);

	}

	/**
	 * Only sets the follow state, undo and text tools, and disables items. It never re-enables
	 * anything, so callers such as applyModerations follow it with setEnabled to turn allowed
	 * items back on.
	 */
	private void updateMenuStates() {
		followPageItems[0].setSelected(true);
		toolbar.setFollowActive(true);
		AppSettings.visible=true;
		setUndoEnabled(false);
		setToolbarEditable(actions.canPaste());

		// Snapshot import is turned off on Solaris and whenever editing is restricted.
		if (OS.isSolaris()||isEditRestricted())
			importSnapshotItems[0].setEnabled(false);
		// The native library is checked first. Word, PowerPoint and PDF support are queried only
		// when it is loaded, and if it is not, all three open items are disabled.
		boolean installable=WhiteboardNative.isLoaded();
		boolean wordInstalled=false;
		boolean powerpointInstalled=false;
		boolean pdfInstalled=false;

		if (installable){
			wordInstalled=WhiteboardNative.isWordInstalled();
			powerpointInstalled=WhiteboardNative.isPowerPointInstalled();
			pdfInstalled=WhiteboardNative.isPDFSupported();
		}

		if (!installable) {
			openPowerPointItems[0].setEnabled(false);
			openWordItems[0].setEnabled(false);
			openPdfItems[0].setEnabled(false);
		} else {
			if (!wordInstalled) {
				openWordItems[0].setEnabled(false);
			}
			if (!powerpointInstalled) {
				openPowerPointItems[0].setEnabled(false);
			}
			if (!pdfInstalled) {
				openPdfItems[0].setEnabled(false);
			}
		}

		// An open restriction also disables the import items and the PDF item, not only the open
		// items.
		if (isOpenRestricted()||isEditRestricted()) {
			openTextItems[0].setEnabled(false);
			openImageItems[0].setEnabled(false);
			openWbItems[0].setEnabled(false);
			importTextItems[0].setEnabled(false);
			importImageItems[0].setEnabled(false);
			importSnapshotItems[0].setEnabled(false);
			openPdfItems[0].setEnabled(false);
		}
		if (isMsOfficeRestricted()||isEditRestricted()) {
			openPowerPointItems[0].setEnabled(false);
			openWordItems[0].setEnabled(false);
		}
		// With saving restricted, every save, export, print and page-setup entry is disabled,
		// copies included.
		if (isSaveRestricted()) {
			for (int i=0; i<saveMenus.length; i++)
				saveMenus[i].setEnabled(false);
			for (int i=0; i<savePageItems.length; i++)
				savePageItems[i].setEnabled(false);
			for (int i=0; i<savePageAsItems.length; i++)
				savePageAsItems[i].setEnabled(false);
			for (int i=0; i<saveItems.length; i++)
				saveItems[i].setEnabled(false);
			for (int i=0; i<saveAsItems.length; i++)
				saveAsItems[i].setEnabled(false);
			for (int i=0; i<exportMenus.length; i++)
				exportMenus[i].setEnabled(false);
			for (int i=0; i<exportAllItems.length; i++)
				exportAllItems[i].setEnabled(false);
			for (int i=0; i<exportImageItems.length; i++)
				exportImageItems[i].setEnabled(false);
			printItem.setEnabled(false);
			if (InputHandler.notJava13)
				pageSetupItem.setEnabled(false);
		}
		return;
	}

	/**
	 * Rebuilds a menu tree with fresh items of the same text, mnemonic, accelerator, command,
	 * enabled state and checkbox state. Each copy reports to the same InputHandler and is
	 * registered through addMenuCopy, so the later enable passes update it too. A null argument
	 * returns null.
	 */
	public JMenu copyMenu(JMenu old) {
		if (old==null)
			return null;
		// The copy's menu gets neither the heavyweight-popup setting nor this frame as a menu
		// listener.
		JMenu result=UiStyles.createMenu(old.getText());
		result.setMnemonic(old.getMnemonic());
		for (int i=0; i<old.getItemCount(); i++) {
			JMenuItem item=old.getItem(i);
			// JMenu.getItem returns null for entries that are not JMenuItems, such as separators,
			// so those become separators in the copy.
			if (item!=null) {
				if (item instanceof JMenu) {
					JMenu menuCopy=copyMenu((JMenu)item);
					addMenuCopy(item, menuCopy);
					result.add(menuCopy);
				} else {
					JMenuItem itemCopy;
					// A checkbox copy takes the original's state once. Later changes are kept in
					// step by handleDocumentAction and the setLead/setFollow methods looping over
					// the arrays.
					if (item instanceof JCheckBoxMenuItem) {
						itemCopy=UiStyles.createCheckBoxMenuItem(item.getText());
						((JCheckBoxMenuItem)itemCopy).setSelected(((JCheckBoxMenuItem)item).getState());
					} else {
						itemCopy=UiStyles.createMenuItem(item.getText());
					}
					addMenuCopy(item, itemCopy);
					// The enabled state is copied after registration, so from now on the copy is
					// governed by the same loops as the original.
					itemCopy.setEnabled(item.isEnabled());
					itemCopy.setActionCommand(item.getActionCommand());
					itemCopy.setMnemonic(item.getMnemonic());
					itemCopy.setAccelerator(item.getAccelerator());
					itemCopy.addActionListener(actions);
					result.add(itemCopy);
				}
			} else {
				result.addSeparator();
			}
		}
		return result;
	}

	/**
	 * Appends copy to whichever parallel array has original at entry 0, growing the array by one.
	 * For example, saveItems of length 1 becomes length 2, with the copy at index 1. Items
	 * matching no array are simply not tracked.
	 */
	private void addMenuCopy(JMenuItem original, JMenuItem copy) {
		// Submenus are matched first because copyMenu registers a submenu copy before copying its
		// children.
		if (original==saveMenus[0]) {
			JMenu dummy[]=new JMenu[saveMenus.length+1];
			for (int i=0; i<saveMenus.length; i++)
				dummy[i]=saveMenus[i];
			dummy[dummy.length-1]=(JMenu)copy;
			saveMenus=dummy;
		} else if (original==exportMenus[0]) {
			JMenu dummy[]=new JMenu[exportMenus.length+1];
			for (int i=0; i<exportMenus.length; i++)
				dummy[i]=exportMenus[i];
			dummy[dummy.length-1]=(JMenu)copy;
			exportMenus=dummy;
		} else if (original==openTextItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openTextItems.length+1];
			for (int i=0; i<openTextItems.length; i++)
				dummy[i]=openTextItems[i];
			dummy[dummy.length-1]=copy;
			openTextItems=dummy;
		} else if (original==openImageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openImageItems.length+1];
			for (int i=0; i<openImageItems.length; i++)
				dummy[i]=openImageItems[i];
			dummy[dummy.length-1]=copy;
			openImageItems=dummy;
		} else if (original==openWbItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openWbItems.length+1];
			for (int i=0; i<openWbItems.length; i++)
				dummy[i]=openWbItems[i];
			dummy[dummy.length-1]=copy;
			openWbItems=dummy;
		} else if (original==openWordItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openWordItems.length+1];
			for (int i=0; i<openWordItems.length; i++)
				dummy[i]=openWordItems[i];
			dummy[dummy.length-1]=copy;
			openWordItems=dummy;
		} else if (original==openPowerPointItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openPowerPointItems.length+1];
			for (int i=0; i<openPowerPointItems.length; i++)
				dummy[i]=openPowerPointItems[i];
			dummy[dummy.length-1]=copy;
			openPowerPointItems=dummy;
		} else if (original==openPdfItems[0]) {
			JMenuItem dummy[]=new JMenuItem[openPdfItems.length+1];
			for (int i=0; i<openPdfItems.length; i++)
				dummy[i]=openPdfItems[i];
			dummy[dummy.length-1]=copy;
			openPdfItems=dummy;
		} else if (original==saveItems[0]) {
			JMenuItem dummy[]=new JMenuItem[saveItems.length+1];
			for (int i=0; i<saveItems.length; i++)
				dummy[i]=saveItems[i];
			dummy[dummy.length-1]=copy;
			saveItems=dummy;
		} else if (original==saveAsItems[0]) {
			JMenuItem dummy[]=new JMenuItem[saveAsItems.length+1];
			for (int i=0; i<saveAsItems.length; i++)
				dummy[i]=saveAsItems[i];
			dummy[dummy.length-1]=copy;
			saveAsItems=dummy;
		} else if (original==savePageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[savePageItems.length+1];
			for (int i=0; i<savePageItems.length; i++)
				dummy[i]=savePageItems[i];
			dummy[dummy.length-1]=copy;
			savePageItems=dummy;
		} else if (original==savePageAsItems[0]) {
			JMenuItem dummy[]=new JMenuItem[savePageAsItems.length+1];
			for (int i=0; i<savePageAsItems.length; i++)
				dummy[i]=savePageAsItems[i];
			dummy[dummy.length-1]=copy;
			savePageAsItems=dummy;
		} else if (original==exportAllItems[0]) {
			JMenuItem dummy[]=new JMenuItem[exportAllItems.length+1];
			for (int i=0; i<exportAllItems.length; i++)
				dummy[i]=exportAllItems[i];
			dummy[dummy.length-1]=copy;
			exportAllItems=dummy;
		} else if (original==exportImageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[exportImageItems.length+1];
			for (int i=0; i<exportImageItems.length; i++)
				dummy[i]=exportImageItems[i];
			dummy[dummy.length-1]=copy;
			exportImageItems=dummy;
		} else if (original==importTextItems[0]) {
			JMenuItem dummy[]=new JMenuItem[importTextItems.length+1];
			for (int i=0; i<importTextItems.length; i++)
				dummy[i]=importTextItems[i];
			dummy[dummy.length-1]=copy;
			importTextItems=dummy;
		} else if (original==importImageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[importImageItems.length+1];
			for (int i=0; i<importImageItems.length; i++)
				dummy[i]=importImageItems[i];
			dummy[dummy.length-1]=copy;
			importImageItems=dummy;
		} else if (original==importSnapshotItems[0]) {
			JMenuItem dummy[]=new JMenuItem[importSnapshotItems.length+1];
			for (int i=0; i<importSnapshotItems.length; i++)
				dummy[i]=importSnapshotItems[i];
			dummy[dummy.length-1]=copy;
			importSnapshotItems=dummy;
		} else if (original==undoItems[0]) {
			JMenuItem dummy[]=new JMenuItem[undoItems.length+1];
			for (int i=0; i<undoItems.length; i++)
				dummy[i]=undoItems[i];
			dummy[dummy.length-1]=copy;
			undoItems=dummy;
		} else if (original==pasteSpecialItems[0]) {
			JMenuItem dummy[]=new JMenuItem[pasteSpecialItems.length+1];
			for (int i=0; i<pasteSpecialItems.length; i++)
				dummy[i]=pasteSpecialItems[i];
			dummy[dummy.length-1]=copy;
			pasteSpecialItems=dummy;
		} else if (original==deleteItems[0]) {
			JMenuItem dummy[]=new JMenuItem[deleteItems.length+1];
			for (int i=0; i<deleteItems.length; i++)
				dummy[i]=deleteItems[i];
			dummy[dummy.length-1]=copy;
			deleteItems=dummy;
		} else if (original==groupItems[0]) {
			JMenuItem dummy[]=new JMenuItem[groupItems.length+1];
			for (int i=0; i<groupItems.length; i++)
				dummy[i]=groupItems[i];
			dummy[dummy.length-1]=copy;
			groupItems=dummy;
		} else if (original==ungroupItems[0]) {
			JMenuItem dummy[]=new JMenuItem[ungroupItems.length+1];
			for (int i=0; i<ungroupItems.length; i++)
				dummy[i]=ungroupItems[i];
			dummy[dummy.length-1]=copy;
			ungroupItems=dummy;
		} else if (original==selectAllItems[0]) {
			JMenuItem dummy[]=new JMenuItem[selectAllItems.length+1];
			for (int i=0; i<selectAllItems.length; i++)
				dummy[i]=selectAllItems[i];
			dummy[dummy.length-1]=copy;
			selectAllItems=dummy;
		} else if (original==toBackItems[0]) {
			JMenuItem dummy[]=new JMenuItem[toBackItems.length+1];
			for (int i=0; i<toBackItems.length; i++)
				dummy[i]=toBackItems[i];
			dummy[dummy.length-1]=copy;
			toBackItems=dummy;
		} else if (original==toFrontItems[0]) {
			JMenuItem dummy[]=new JMenuItem[toFrontItems.length+1];
			for (int i=0; i<toFrontItems.length; i++)
				dummy[i]=toFrontItems[i];
			dummy[dummy.length-1]=copy;
			toFrontItems=dummy;
		} else if (original==newPageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[newPageItems.length+1];
			for (int i=0; i<newPageItems.length; i++)
				dummy[i]=newPageItems[i];
			dummy[dummy.length-1]=copy;
			newPageItems=dummy;
		} else if (original==renamePageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[renamePageItems.length+1];
			for (int i=0; i<renamePageItems.length; i++)
				dummy[i]=renamePageItems[i];
			dummy[dummy.length-1]=copy;
			renamePageItems=dummy;
		} else if (original==clearPageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[clearPageItems.length+1];
			for (int i=0; i<clearPageItems.length; i++)
				dummy[i]=clearPageItems[i];
			dummy[dummy.length-1]=copy;
			clearPageItems=dummy;
		} else if (original==deletePageItems[0]) {
			JMenuItem dummy[]=new JMenuItem[deletePageItems.length+1];
			for (int i=0; i<deletePageItems.length; i++)
				dummy[i]=deletePageItems[i];
			dummy[dummy.length-1]=copy;
			deletePageItems=dummy;
		} else if (original==deletePagesItems[0]) {
			JMenuItem dummy[]=new JMenuItem[deletePagesItems.length+1];
			for (int i=0; i<deletePagesItems.length; i++)
				dummy[i]=deletePagesItems[i];
			dummy[dummy.length-1]=copy;
			deletePagesItems=dummy;
		} else if (original==followPageItems[0]) {
			JCheckBoxMenuItem dummy[]=new JCheckBoxMenuItem[followPageItems.length+1];
			for (int i=0; i<followPageItems.length; i++)
				dummy[i]=followPageItems[i];
			dummy[dummy.length-1]=(JCheckBoxMenuItem)copy;
			followPageItems=dummy;
		} else if (original==leadPageItems[0]) {
			JCheckBoxMenuItem dummy[]=new JCheckBoxMenuItem[leadPageItems.length+1];
			for (int i=0; i<leadPageItems.length; i++)
				dummy[i]=leadPageItems[i];
			dummy[dummy.length-1]=(JCheckBoxMenuItem)copy;
			leadPageItems=dummy;
		}

	}

	/**
	 * Goes through the frame published in instance, so it needs a frame to exist. The view is
	 * stored as miniView for selectObject to refresh.
	 */
	public static RadarView openMiniView(Page Document) {
		return instance.createMiniView(Document);
	}

	private RadarView createMiniView(Page Document) {
		RadarView radarview=new RadarView(Document, this);
		miniView=radarview;
		return radarview;
	}

	/**
	 * Drops only the reference, so selectObject stops refreshing it. No window is closed here.
	 */
	public static void closeMiniView() {
		instance.clearMiniView();
	}

	private void clearMiniView() {
		if (miniView!=null) {
			miniView=null;
		}
	}

	/**
	 * Shows a non-modal error dialog only while the frame is showing and in the normal state. It
	 * returns false without showing anything when the frame is missing, hidden or iconified.
	 */
	public static boolean showDialog(String subject, String message) {
		if (instance!=null&&instance.isShowing()&&instance.getState()==JFrame.NORMAL) {
			Vector args=new Vector();
			args.add(subject);
			args.add(instance.documentTitle);
			// The header is formatted from the subject and the current document title.
			String header=Messages.format(MenuResources.messageHeader, args);
			JOptionPane pane=new JOptionPane(message, JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, DialogButtons.OK_BUTTON_NAMES);
			JDialog dialog=pane.createDialog(instance.getTopFrame(), header);
			// Non-modal, so this static method returns at once and true reports only that the
			// dialog was shown.
			dialog.setModal(false);
			dialog.setVisible(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The title vector is an anonymous subclass filled in its initialiser. It reads documentTitle
	 * after the assignment above, so the new title is used.
	 */
	public void setDocumentTitle(String title) {
		documentTitle=title;
		setTitle(Messages.format(MenuResources.applicationObjectTitle, new Vector() {
			{
				add(WhiteboardConstants.toolName);
				add(documentTitle);
			}
		}));
	}

	/**
	 * Each label is added to statusLabels, so setStatus keeps all of them in step. The
	 * single-space text keeps the label's height when the status is empty.
	 */
	public JLabel createStatusLabel() {
		JLabel l=new JLabel(" ");
		statusLabels.add(l);
		Font f=l.getFont();
		// The font is two points smaller than the label default, for example 12 becomes 10.
		l.setFont(f.deriveFont((float)(f.getSize()-2)));
		l.setHorizontalAlignment(SwingConstants.LEFT);
		l.setOpaque(false);
		return l;
	}

	/**
	 * Plain messages are written unlocked, so a later showObjectStatus(null) does not clear them.
	 */
	public void showStatus(String text) {
		setStatus(text, false);
	}

	/**
	 * Writes the same text to every registered label and records whether it is an object-ownership
	 * status.
	 */
	public void setStatus(String text, boolean locked) {
		Enumeration e=statusLabels.elements();
		while (e.hasMoreElements()) {
			JLabel tmp=(JLabel)e.nextElement();
			tmp.setText(text);
		}
		statusLocked=locked;
	}

	/**
	 * Formats the object text, the board's minor number and the participant name for the board's
	 * major id into the editable or uneditable owner template, then marks the status locked.
	 */
	public void showObjectStatus(GraphObject object) {
		// With no object, only a locked ownership status is cleared back to a blank.
		if (object==null) {
			if (statusLocked)
				setStatus(" ", false);
			return;
		}
		Vector args=new Vector();
		args.add(object.toString());
		String statusTemplate;
		if (!object.isEditable())
			statusTemplate=objectOwnerUneditableLabel;
		else
			statusTemplate=objectOwnerLabel;
		String arg=Messages.format(statusTemplate, args);
		args.add(new Integer(object.board.minor));
		args.add(ParticipantNames.getInstance().getName(object.board.major));
		if (!object.isEditable())
			statusTemplate=objectOwnerUneditableLabel;
		else
			statusTemplate=objectOwnerLabel;
		String status=Messages.format(statusTemplate, args);
		// Locked, so that moving off the object with a null call clears this text.
		setStatus(status, true);
	}

	/**
	 * Unconditional, unlike showObjectStatus(null), and leaves the status unlocked.
	 */
	public void clearStatus() {
		setStatus(" ", false);
	}

	/**
	 * Font, color and line width are only pushed to the toolbar here.
	 */
	public void applyFont(Font f) {
		toolbar.setCurrentFont(f);
	}

	public void applyColor(Color color) {
		toolbar.setCurrentColor(color);
	}

	public void applyLineWidth(byte mode) {
		toolbar.setLineWidth(mode);

	}

	/**
	 * Each window is climbed to its top-level ancestor, and only a Frame there is hidden. The
	 * entries stay in openFrames so showFrames can bring them back.
	 */
	public void hideFrames() {
		Enumeration e=openFrames.elements();
		while (e.hasMoreElements()) {
			Component c=(Component)e.nextElement();
			while (c.getParent()!=null)
				c=c.getParent();
			if (c instanceof Frame)
				((Frame)c).setVisible(false);
		}
	}

	/**
	 * Reverses hideFrames for every tracked window. It is used when the main frame is deiconified.
	 */
	public void showFrames() {
		Enumeration e=openFrames.elements();
		while (e.hasMoreElements()) {
			Component c=(Component)e.nextElement();
			while (c.getParent()!=null)
				c=c.getParent();
			if (c instanceof Frame)
				((Frame)c).setVisible(true);
		}
	}

	/**
	 * Hides every small window. A window that is already hidden is also disposed and dropped from
	 * openFrames, so a second call after hiding leaves only windows that were visible the first
	 * time.
	 */
	public void hideAllWindows() {
		Enumeration e=openFrames.elements();
		while (e.hasMoreElements()) {
			RadarView view=(RadarView)e.nextElement();
			Component c=view;
			while (c.getParent()!=null)
				c=c.getParent();
			if (c instanceof Frame) {
				Frame frame=(Frame)c;
				// Already hidden means the user closed it (windowClosing hides such frames), so it
				// is disposed rather than kept for showFrames.
				if (!frame.isVisible()) {
					frame.setVisible(false);
					frame.dispose();
					openFrames.remove(view.document.board);
				} else
					frame.setVisible(false);
			}
		}
	}

	/**
	 * A null key or an untracked key does nothing. Otherwise the top-level frame is hidden and
	 * disposed and the entry removed.
	 */
	public void closeWindow(Key index) {
		if (index==null)
			return;
		RadarView pageview=(RadarView)openFrames.get(index);
		if (pageview!=null) {
			Component c=pageview;
			while (c.getParent()!=null)
				c=c.getParent();
			if (c instanceof Frame) {
				((Frame)c).setVisible(false);
				((Frame)c).dispose();
			}
			openFrames.remove(index);
		}
	}

	/**
	 * Hides and disposes the frame only when the launcher was set to exit on close; otherwise
	 * closing the window leaves it as it is.
	 */
	public void exitIfRequested() {
		if (WhiteboardLauncher.exitOnClose) {
			setVisible(false);
			dispose();
		}
	}

	@Override
	public void setVisible(boolean vis) {
		// Before hiding, the toolbar selection is reset and every small window is hidden too.
		if (!vis) {
			toolbar.resetSelectionState();
			hideAllWindows();
		}
		super.setVisible(vis);
	}

	/**
	 * Order: small windows are hidden, pending edits committed and shared settings reset before
	 * the frame is disposed. Settings are saved and the window unregistered only after that, and
	 * only when exit on close is set.
	 */
	@Override
	public void dispose() {
		hideAllWindows();
		toolbar.doNothing();
		actions.commitPendingEdits();
		AppSettings.reset(); // Reset shared preferences.
		super.dispose();
		if (WhiteboardLauncher.exitOnClose) {
			settings.save();
			WhiteboardLauncher.removeWindow(this);
		}
	}

	/**
	 * The toolbar is notified for every key. The small window title is updated only when a window
	 * exists for the key and the page is still found.
	 */
	public void updateWindowTitle(Key index) {
		toolbar.onItemUpdated(index);
		RadarView pageview=(RadarView)openFrames.get(index);
		if (pageview!=null) {
			Page thisDocument=documents.getRootById(index);
			if (thisDocument!=null) {
				Component c=pageview;
				while (c.getParent()!=null)
					c=c.getParent();
				if (c instanceof Frame) {
					((Frame)c).setTitle(thisDocument.getTitle());
				}
			}
		}
	}

	/**
	 * When no page was current, the new page becomes current. The page commands are enabled
	 * (unless the frame is disabled or edit-restricted), and the save, export and print items are
	 * enabled unless saving is restricted. When a page is already current, it is only added to the
	 * toolbar.
	 */
	public void onDocumentOpened(Page document) {
		if (getCurrentDocument()==null) {
			toolbar.onPageAdded(document);
			activateDocument(document.board);
			if (enabled&&!isEditRestricted()) {
				for (int i=0; i<renamePageItems.length; i++)
					renamePageItems[i].setEnabled(true);
				for (int i=0; i<deletePageItems.length; i++)
					deletePageItems[i].setEnabled(true);
				for (int i=0; i<deletePagesItems.length; i++)
					deletePagesItems[i].setEnabled(true);
				for (int i=0; i<clearPageItems.length; i++)
					clearPageItems[i].setEnabled(true);
			}
			// Save and export submenus and print are enabled outright, while the individual items
			// take their state from InputHandler queries.
			if (!isSaveRestricted()) {
				for (int i=0; i<saveMenus.length; i++)
					saveMenus[i].setEnabled(true);
				for (int i=0; i<savePageItems.length; i++)
					savePageItems[i].setEnabled(actions.canClearPage());
				for (int i=0; i<savePageAsItems.length; i++)
					savePageAsItems[i].setEnabled(actions.isEditable());

				for (int i=0; i<saveItems.length; i++)
					saveItems[i].setEnabled(actions.canSendToFront());
				for (int i=0; i<saveAsItems.length; i++)
					saveAsItems[i].setEnabled(actions.canSendToBack());
				for (int i=0; i<exportMenus.length; i++)
					exportMenus[i].setEnabled(true);
				for (int i=0; i<exportAllItems.length; i++)
					exportAllItems[i].setEnabled(actions.canDuplicate());
				for (int i=0; i<exportImageItems.length; i++)
					exportImageItems[i].setEnabled(actions.canFormat());
				printItem.setEnabled(true);
				if (InputHandler.notJava13)
					pageSetupItem.setEnabled(true);
			}
		} else
			toolbar.onPageAdded(document);
		// Create the page's overlay if it has none
		if (document.getOverlay()==null) {
			// Each page gets its own overlay exactly once, bound to the shared canvas.
			ProgressOverlay overlay=new ProgressOverlay(this, canvas, document);
			document.setOverlay(overlay);
			// For a page whose mode is not 2, an ObjectEvent task is queued on the new overlay.
			if (document.getMode()!=2)
				overlay.addTask(new ObjectEvent(document, null));
		}
		return;
	}

	/**
	 * The page is removed from the toolbar and its small window closed first, so
	 * getCurrentDocument already reflects the removal in the check below.
	 */
	public void onDocumentClosed(Key index) {
		toolbar.onItemRemoved(index);
		closeWindow(index);
		// When no page remains current, every page, save, export, print and page-setup entry is
		// disabled, copies included.
		if (getCurrentDocument()==null) {
			for (int i=0; i<deletePageItems.length; i++)
				deletePageItems[i].setEnabled(false);
			for (int i=0; i<deletePagesItems.length; i++)
				deletePagesItems[i].setEnabled(false);
			for (int i=0; i<renamePageItems.length; i++)
				renamePageItems[i].setEnabled(false);
			for (int i=0; i<clearPageItems.length; i++)
				clearPageItems[i].setEnabled(false);
			for (int i=0; i<saveMenus.length; i++)
				saveMenus[i].setEnabled(false);
			for (int i=0; i<savePageItems.length; i++)
				savePageItems[i].setEnabled(false);
			for (int i=0; i<savePageAsItems.length; i++)
				savePageAsItems[i].setEnabled(false);
			for (int i=0; i<saveItems.length; i++)
				saveItems[i].setEnabled(false);
			for (int i=0; i<saveAsItems.length; i++)
				saveAsItems[i].setEnabled(false);
			for (int i=0; i<exportMenus.length; i++)
				exportMenus[i].setEnabled(false);
			for (int i=0; i<exportAllItems.length; i++)
				exportAllItems[i].setEnabled(false);
			for (int i=0; i<exportImageItems.length; i++)
				exportImageItems[i].setEnabled(false);
			printItem.setEnabled(false);
			if (InputHandler.notJava13)
				pageSetupItem.setEnabled(false);
		}
		// With nothing selected, the object actions are also turned off.
		if (documents.getSelectedItems().length==0)
			disableObjectActions();
	}

	// Window Listener Methods
	public void windowClosing(WindowEvent e) {
		// Closing the main frame exits only if requested. Closing a small window hides it rather
		// than disposing it, and hideAllWindows later disposes such hidden windows.
		if (e.getComponent().equals(this))
			exitIfRequested();
		else {
			// Any other window reaching here is treated as a JFrame whose content pane is searched
			// for a RadarView.
			Component[] components=((JFrame)e.getComponent()).getContentPane().getComponents();
			for (Component component:components) {
				if (component instanceof RadarView) {
					e.getComponent().setVisible(false);
				}
			}
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Iconifying the main frame hides all small windows, and deiconifying shows the tracked ones
	 * again.
	 */
	public void windowIconified(WindowEvent e) {
		if (e.getComponent()==this) {
			hideAllWindows();
		}
	}

	public void windowDeiconified(WindowEvent e) {
		if (e.getComponent()==this) {
			showFrames();
		}
	}

	/**
	 * On activation, the text tools are refreshed from whether pasting is possible.
	 */
	public void windowActivated(WindowEvent e) {
		if (e.getWindow()==this) {
			setToolbarEditable(actions.canPaste());
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	// ------------------------------------------------------------------------
	// Mouse Click Events
	public void mousePressed(MouseEvent e) {
		// Only presses on a RadarView are handled. A press that AvControl recognises is passed to
		// the inherited mouse processing; any other press makes that view's page current with
		// fromMiniFrame set.
		if (e.getComponent() instanceof RadarView) {
			if (AvControl.isPressEvent(e))
				super.processMouseEvent(e);
			else
				switchDocument(((RadarView)e.getComponent()).document.board, true);
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		// Releases on a RadarView are forwarded only when AvControl recognises them, matching the
		// press handling.
		if (e.getComponent() instanceof RadarView&&AvControl.isReleaseEvent(e))
			super.processMouseEvent(e);
	}

	// End Mouse Click Events
	// ------------------------------------------------------------------------
	public void showMiniWindow(Page document) {
		// On first use for a page, a radar window sized to a quarter of the canvas is created,
		// placed on the cascade, shown and tracked. Later calls refresh it and toggle it:
		// iconified is restored, hidden is shown, not showing is brought to front, and showing is
		// hidden.
		if (document==null)
			return;
		// Make sure we have a radar view frame for the document
		RadarView pageview=(RadarView)openFrames.get(document.board);
		if (pageview==null) {
			pageview=new RadarView(document, this);
			IconFrame f=new IconFrame(document.getTitle());
			f.addWindowListener(this);
			Container contentPane=f.getContentPane();
			contentPane.add(pageview, BorderLayout.CENTER);
			Dimension csize=canvas.getSize();
			// A quarter of the canvas size in each direction, for example an 800x600 canvas gives
			// a 200x150 window.
			f.setSize((int)(csize.width*0.25), (int)(csize.height*0.25));
			// Cascade positions are measured inside the screen bounds returned for the canvas.
			Rectangle lowest=ScreenUtils.getBoundsForComponent(canvas, true);
			// A fresh cascade places the window at the top-left of those bounds with a 20-pixel
			// step.
			if (cascadeReset) {
				cascadeReset=false;
				cascadeStep=20;
				cascadeX=lowest.x;
				cascadeY=lowest.y;
				cascadeColumn=0;
			} else {
				cascadeX+=cascadeStep;
				cascadeY+=cascadeStep;
				// Overflowing the bottom starts a new column 40 * column pixels right of the
				// bounds' left edge and returns to the top. For example, column 2 starts 80 pixels in.
				if (cascadeY+f.getSize().height>lowest.y+lowest.height) {
					++cascadeColumn;
					cascadeX=lowest.x+cascadeStep*2*cascadeColumn;
					cascadeY=lowest.y;
				}
				// On horizontal overflow the cascade also moves to a new column at the top. If
				// even that column does not fit, this window is still placed there and the next
				// window restarts the cascade.
				if (cascadeX+f.getSize().width>lowest.x+lowest.width) {
					++cascadeColumn;
					cascadeX=lowest.x+cascadeStep*2*cascadeColumn;
					cascadeY=lowest.y;
					if (cascadeX+f.getSize().width>lowest.x+lowest.width)
						cascadeReset=true;
				}
			}
			f.setLocation(cascadeX, cascadeY);
			f.setVisible(true);
			// Tracked under the page's board key, which closeWindow, updateWindowTitle and
			// selectObject use to find the window.
			openFrames.put(document.board, pageview);
		} else {
			// A null region refresh repaints the existing view before its window state is toggled.
			pageview.refreshRegion((GraphObject)null);
			Component c=pageview;
			while (c.getParent()!=null)
				c=c.getParent();
			if (c instanceof Frame) {
				Frame frame=(Frame)c;
				if (frame.getState()==Frame.ICONIFIED) {
					frame.setState(Frame.NORMAL);
					// On Linux, restoring from iconified also calls setVisible(true).
					if (OS.isLinux()) {
						frame.setVisible(true);
					}
				} else if (!frame.isVisible()) {
					frame.setVisible(true);
				} else if (!frame.isShowing()) {
					frame.toFront();
				} else {
					// A window that is already showing is hidden, so the same command toggles the
					// window.
					frame.setVisible(false);
				}
			}
		}
	}

	/**
	 * Set the cursor in the application window. On Macintosh the canvas cursor is updated as
	 * well.
	 * 
	 * @param cursor
	 *            - The desired cursor.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		// On Macintosh the canvas cursor follows: a custom cursor is copied, and any other cursor
		// is replaced by the stroke cursor for the current tool mode.
		if (OS.isMacintosh()) {
			if (cursor.getType()==Cursor.CUSTOM_CURSOR) {
				setCanvasCursor(cursor);
			} else {
				int h=AppSettings.getToolMode();
				setCanvasCursor(ObjectFactory.createObject(h).getCursor());
			}
		}
		// The frame's own cursor is set on every system, after the Macintosh canvas update.
		super.setCursor(cursor);
	}

	public void setCanvasCursor(Cursor cursor) {
		canvas.setCursor(cursor);
	}

	public Cursor getCanvasCursor() {
		return canvas.getCursor();
	}

	/**
	 * Used for changes that come from the main window, so the toolbar listener is detached during
	 * the switch.
	 */
	public void activateDocument(Key index) {
		switchDocument(index, false);
	}

	/**
	 * Makes the page current in the toolbar, resets connection state for a page in mode 0, and
	 * refreshes the screen-sharing control from the page.
	 */
	public void switchDocument(Key index, boolean fromMiniFrame) {
		// When not called from a small window, actions is detached while onItemAdded changes the
		// toolbar selection. Any action events fired in that interval are therefore not delivered
		// to it.
		if (!fromMiniFrame)
			toolbar.removeActionListener(actions);
		Page document=documents.getRootById(index);
		if (document!=null&&document.getMode()==0) {
			connections.resetObject(index);
		}
		toolbar.onItemAdded(index);
		if (!fromMiniFrame)
			toolbar.addActionListener(actions);

		// Called even when the page is not found; updateToolbarState ignores a null page.
		updateToolbarState(document);
	}

	/**
	 * The screen-sharing control follows the serverActionsEnabled flag of the page's object with
	 * id 18, and is disabled when the page has no such object.
	 */
	public void updateToolbarState(Page document) {
		if (document!=null) {
			GraphObject worldObj=documents.findById(document, 18);
			if (worldObj!=null) {
				boolean vncEnabled=((VncImage)worldObj).serverActionsEnabled;
				toolbar.setVncControlEnabled(vncEnabled);
			} else
				toolbar.setVncControlEnabled(false);
		}
	}

	/**
	 * The current page is whatever the toolbar has selected. It is null when no page is open.
	 */
	public Key getCurrentDocument() {
		return toolbar.getSelectedItem();
	}

	public void clearSelection() {
		selectObject(null);
	}

	/**
	 * Finds the page containing the object, refreshes that page's radar and mini views and, if it
	 * is the current root, the canvas. It then clears the recorded repaint regions. A null object
	 * means the current root, and its figures' regions are cleared.
	 */
	public void selectObject(GraphObject object) {
		Page root=null;
		if (object!=null) {
			if (object instanceof Page)
				root=(Page)object;
			else {
				// Walks up the parent chain until a Page is found.
				GraphObject parent=object.parent;
				while (root==null) {
					if (parent==null) {
						// An object with no page ancestor is reported and the call ends with
						// nothing updated.
						System.err.println("DocumentGUI: GraphObj not in a page.");
						return;
					}
					if (parent instanceof Page)
						root=(Page)parent;
					else
						parent=parent.parent;
				}
				// The object's region is recorded before the views refresh so they can repaint it.
				// It is cleared at the end.
				object.recordRegion();
			}
		} else
			root=documents.getRoot();
		// With no page at all, the canvas is emptied and resized to the visible viewport.
		if (root==null) {
			canvas.setDocument(null);
			canvas.setSize(scrollPane.getViewport().getExtentSize());
			return;
		}
		// Update selection status in Radar view
		{
			RadarView pageview=(RadarView)openFrames.get(root.board);
			if (pageview!=null&&pageview.isShowing())
				pageview.refreshRegion(object);
		}
		// Update canvas
		if (canvas!=null) {
			// Only the page that is the current root is put on the canvas and scrolled to the
			// object.
			if (documents.getRoot()==root) {
				canvas.setDocument(root);
				canvas.scrollToElement(object);
			}
		}
		// Update mini view
		if (miniView!=null&&miniView.document==root&&miniView.isShowing()) {
			miniView.refreshRegion(object);
		}
		// Clearing last ensures every view above has used the recorded regions.
		if (object!=null)
			object.clearRegions();
		else {
			GraphObject[] selected=root.getAllFigures();
			for (int i=0; i<selected.length; i++)
				selected[i].clearRegions();
		}
	}

	/** Drops a remote telepointer whose updates have stopped. */
	public void removeElement(Element2 element) {
		documents.remove(element);
		canvas.repaint();
	}

	/**
	 * The canvas is first set to the current root so the colour is picked from the visible page.
	 * White is returned when there is no canvas.
	 */
	public Color getColorAt(Point location) {
		if (canvas!=null) {
			// Make sure the canvas shows the current page before
			// picking a color
			canvas.setDocument(documents.getRoot());
			return canvas.pickColor(location);
		}
		return Color.white;
	}

	public void refreshToolbar() {
		toolbar.resetSelectTool();
	}

	public Point getScrollPosition() {
		return scrollPane.getViewport().getViewPosition();
	}

	public Rectangle getVisibleArea() {
		return scrollPane.getViewport().getViewRect();
	}

	public JScrollBar getHorizontalScroll() {
		return scrollPane.getHorizontalScrollBar();
	}

	public JScrollBar getVerticalScroll() {
		return scrollPane.getVerticalScrollBar();
	}

	public ImageObserver getCanvasObserver() {
		return canvas;
	}

	/**
	 * Skipped entirely while editing is restricted. Otherwise group and ungroup follow the flags,
	 * and to-back and to-front are enabled only for unlocked objects.
	 */
	public void setObjectActions(boolean canGroup, boolean canUngroup, boolean areLocked) {
		if (!isEditRestricted()) {
			for (int i=0; i<groupItems.length; i++)
				groupItems[i].setEnabled(canGroup);
			for (int i=0; i<ungroupItems.length; i++)
				ungroupItems[i].setEnabled(canUngroup);
			for (int i=0; i<toBackItems.length; i++)
				toBackItems[i].setEnabled(!areLocked);
			for (int i=0; i<toFrontItems.length; i++)
				toFrontItems[i].setEnabled(!areLocked);
			toolbar.setEditEnabled(canGroup, canUngroup, areLocked);
		}
	}

	/**
	 * Also skipped under an edit restriction, so restricted items keep the state given to them
	 * elsewhere.
	 */
	public void disableObjectActions() {
		if (!isEditRestricted()) {
			for (int i=0; i<groupItems.length; i++)
				groupItems[i].setEnabled(false);
			for (int i=0; i<ungroupItems.length; i++)
				ungroupItems[i].setEnabled(false);
			for (int i=0; i<toBackItems.length; i++)
				toBackItems[i].setEnabled(false);
			for (int i=0; i<toFrontItems.length; i++)
				toFrontItems[i].setEnabled(false);
			toolbar.disableEdit();
		}
	}

	/**
	 * Returns true when the command was fully handled here. PreviousPage and NextPage only move
	 * the toolbar selection and return false, so the caller continues processing them.
	 */
	public boolean handleDocumentAction(ActionEvent e) {
		String command=e.getActionCommand();
		// The clicked checkbox's state becomes the shared lead flag and is copied to the toolbar
		// and every lead item copy. The page status is then refreshed.
		if ("Document->LeadPageChanges".equals(command)) {
			JCheckBoxMenuItem item=(JCheckBoxMenuItem)e.getSource();
			AppSettings.dirty=item.getState();
			toolbar.setLeadActive(AppSettings.dirty);
			for (int i=0; i<leadPageItems.length; i++)
				leadPageItems[i].setState(AppSettings.dirty);
			actions.refreshPageStatus();
			return true;
		} else if ("Document->FollowPageChanges".equals(command)) {
			JCheckBoxMenuItem item=(JCheckBoxMenuItem)e.getSource();
			AppSettings.visible=item.getState();
			toolbar.setFollowActive(AppSettings.visible);
			for (int i=0; i<followPageItems.length; i++)
				followPageItems[i].setState(AppSettings.visible);
			return true;
		} else if ("MiniView".equals(command)) {
			showMiniWindow(documents.getRoot());
			return true;
		} else if ("PreviousPage".equals(command)) {
			// PreviousPage deselects and NextPage selects through the toolbar's selection calls.
			toolbar.deselectAll();
		} else if ("NextPage".equals(command)) {
			toolbar.selectAll();
		}
		return false;
	}

	@Override
	public void handleGlobalMenuEvent(ActionEvent e) {
		// InputHandler gets first chance at every global menu command, and the inherited handler
		// runs only for commands it declines.
		if (!actions.handleMenuCommand(e))
			super.handleGlobalMenuEvent(e);
	}

	/**
	 * Undo items and the toolbar's select control are set together.
	 */
	public void setUndoEnabled(boolean flag) {
		for (int i=0; i<undoItems.length; i++)
			undoItems[i].setEnabled(flag);
		toolbar.setSelectEnabled(flag);
	}

	/**
	 * Text tools are off under an edit restriction and otherwise need both the argument and the
	 * frame being enabled.
	 */
	public void setToolbarEditable(boolean b) {
		if (isEditRestricted())
			toolbar.setTextEnabled(false);
		else
			toolbar.setTextEnabled(b&&enabled);
	}

	/**
	 * Applies the lead flag programmatically to all copies. Each item's listeners are detached
	 * around setState and reattached in the same order.
	 */
	public void setLeadPageChanges(boolean b) {
		// Turning lead on is refused under an edit restriction, while turning it off always goes
		// through.
		if (b&&isEditRestricted())
			return;
		AppSettings.dirty=b;
		for (int i=0; i<leadPageItems.length; i++) {
			ActionListener[] it=leadPageItems[i].getActionListeners();
			for (int j=0; j<it.length; j++)
				leadPageItems[i].removeActionListener(it[j]);
			leadPageItems[i].setState(b);
			for (int j=0; j<it.length; j++)
				leadPageItems[i].addActionListener(it[j]);
		}
		// The page status is refreshed after the flag changes, as in handleDocumentAction.
		actions.refreshPageStatus();
	}

	/**
	 * Same pattern as setLeadPageChanges for the follow flag, without a restriction check and
	 * without a status refresh.
	 */
	public void setFollowPageChanges(boolean b) {
		AppSettings.visible=b;
		for (int i=0; i<followPageItems.length; i++) {
			ActionListener[] it=followPageItems[i].getActionListeners();
			for (int j=0; j<it.length; j++)
				followPageItems[i].removeActionListener(it[j]);
			followPageItems[i].setState(b);
			for (int j=0; j<it.length; j++)
				followPageItems[i].addActionListener(it[j]);
		}
	}

	public void setZoom(double s) {
		canvas.setZoom(s);
	}

	public void zoomIn() {
		canvas.fitPage();
	}

	public void zoomOut() {
		canvas.fitWidth();
	}

	public double getZoom() {
		return canvas.getZoom();
	}

	// AudioAgentControl Methods
	public void agentStop() {
		// Acts only when a preceding agentStart has armed suspended. It then clears the flag,
		// pauses connections and stops both channels that exist.
		synchronized (lock) {
			if (!suspended)
				return;
		}
		suspended=false;

		connections.pause();

		DatagramSession reliable_session=connections.getPrimaryChannel();
		if (reliable_session!=null)
			reliable_session.stop();
		DatagramSession besteffort_session=connections.getFallbackChannel();
		if (besteffort_session!=null)
			besteffort_session.stop();

	}

	public void agentLeave() {
		// Runs once per performing agentStart. It flushes both channels, suspends a running VNC
		// controller, and stores visibility, geometry and layout under wbName.
		if (!resumed)
			return;
		resumed=false;
		DatagramSession reliable_session=connections.getPrimaryChannel();
		if (reliable_session!=null) {
			reliable_session.flush();
		}
		DatagramSession besteffort_session=connections.getFallbackChannel();
		if (besteffort_session!=null) {
			besteffort_session.flush();
		}

		if (VncManager.getInstance().isRunning())
			VncManager.getInstance().suspendController();

		setInWorkspace(isShowing(), wbName);
		saveGeometry(wbName);
		saveLayout();
	}

	public void agentReset(boolean fast) {
		// The first call only arms the reset; later calls perform it
		synchronized (lock) {
			if (!closing) {
				closing=true;
				return;
			}
		}
		// Both existing channels are reset before any page is touched.
		DatagramSession reliable_session=connections.getPrimaryChannel();
		if (reliable_session!=null)
			reliable_session.reset();
		DatagramSession besteffort_session=connections.getFallbackChannel();
		if (besteffort_session!=null)
			besteffort_session.reset();

		// Possibly close down the whiteboard.
		if (fast&&!isSaveRestricted())
			return;

		// With fast set and saving allowed, the reset ends here and the pages stay open. Otherwise
		// the pages are captured, the user is optionally asked to save, and everything is cleared.
		final Page[] images=documents.getRoots();
		// The prompt shows only when the stored setting allows it (defaulting to true), pages
		// exist and saving is not restricted.
		boolean doPrompt=settings.getBoolean("prineto.wb.save_question", true);
		if (doPrompt&&images.length>0&&!isSaveRestricted()) {
			JCheckBox check=new JCheckBox(MenuResources.saveWBNeverShowAgain, false);

			Object message[]=new Object[]{
				MenuResources.saveWBMessage, check
			};

			// The frame is brought up before the modal question so the dialog has a visible owner.
			popup();
			int result=JOptionPane.showOptionDialog(getTopFrame(), message, MenuResources.saveWBTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
					DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]);
			// Yes triggers the first Save item exactly as a menu click would.
			if (result==JOptionPane.YES_OPTION)
				saveItems[0].doClick();

			// The never-ask-again choice is stored only if the dialog was answered rather than
			// closed.
			boolean disable=check.isSelected();
			if (disable&&result!=JOptionPane.CLOSED_OPTION)
				settings.setUserValue("prineto.wb.save_question", Boolean.toString(false));
		}

		// Each page is closed through onDocumentClosed, so its window and menu states are updated,
		// and is then removed from the tree.
		for (int i=0; i<images.length; i++) {
			onDocumentClosed(images[i].board);
			documents.removeById(images[i].board);
		}
		// The tree is left with no root, layer or focus and a zero origin.
		documents.setRoot(null);
		documents.setActiveLayer(null);
		documents.setFocus(null);
		documents.setOrigin(new Point());
		canvas.repaint();

		// Reset objects
		ParticipantNames.getInstance().clear();
		// After the shared settings reset, font, colour, line width, lead and follow are pushed
		// back from the defaults to the toolbar and menus.
		actions.resetState();
		AppSettings.reset(); // Reset shared preferences.
		applyFont(AppSettings.getFont());
		applyColor(AppSettings.getColor());
		applyLineWidth(AppSettings.getWidthIndex());
		setLeadPageChanges(AppSettings.dirty);
		toolbar.setLeadActive(AppSettings.dirty);
		setFollowPageChanges(AppSettings.visible);
		toolbar.setFollowActive(AppSettings.visible);
		toolbar.refreshSnapshot();
		toolbar.resetTelepointerMode();
	}

	/**
	 * Joins one channel chosen by media type. A missing channel is opened, labelled and published
	 * to connections under lock before being started; an existing one is connected to the new
	 * address. Other media types are ignored.
	 */
	public void agentJoin(String host, int port, int dataPort, int ttl, final URL url,
			CipherParameters parameter, String confName, String mediaType, String memberId)
			throws IOException {
		try {
			// Check group type
			if (RtpConstants.MEDIA_WB_RELIABLE.equals(mediaType)) {
				// Get previously established connection
				DatagramSession wb_pri_session=connections.getPrimaryChannel();
				if (wb_pri_session==null) {
					// Establish connection if closed
					wb_pri_session=NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), host, port,
							dataPort, ttl, url, 2, 90, RtpConstants.MEDIA_WB_RELIABLE, false, false, true, null,
							parameter, null);
					// Field 6 of the new session's config is set to "mWhiteboard" followed by the
					// version.
					wb_pri_session.config.updateField(6, "mWhiteboard"+TimeBomb.VERSION);
					// Publishing and starting happen together under lock, matching the handshake
					// methods that read the channels.
					synchronized (lock) {
						connections.setPrimaryChannel(wb_pri_session);
						connections.start();
					}
				} else
					wb_pri_session.connect(host, port, dataPort, ttl, wb_pri_session.getPayloadType(), mediaType,
							parameter, url);
				// Only the reliable channel sets the title and records the local id mapping for
				// participant names.
				setDocumentTitle(confName);
				AppSettings.localSsrc=wb_pri_session.configId;
				ParticipantNames.getInstance().putMapping(AppSettings.localCnameHash, AppSettings.localSsrc);
			} else if (RtpConstants.MEDIA_WB_BEST_EFFORT.equals(mediaType)) {
				DatagramSession besteffort_session=connections.getFallbackChannel();
				if (besteffort_session==null) {
					DatagramSession besteffort_session1=NetControl.getInstance().openSession(new Mailbox(),
							new Mailbox(), host, port, dataPort, ttl, url, 0, 90, RtpConstants.MEDIA_WB_BEST_EFFORT,
							false, false, true, null, parameter, null);
					besteffort_session1.config.updateField(6, "mWhiteboard"+TimeBomb.VERSION);
					synchronized (lock) {
						connections.setFallbackChannel(besteffort_session1);
						connections.start();
					}
				} else
					besteffort_session.connect(host, port, dataPort, ttl, besteffort_session.getPayloadType(), mediaType,
							parameter, url);
			}

		} catch (RispException e) {
			// RispException is passed on unchanged. Any other failure is logged and wrapped in an
			// IOException that keeps the original cause.
			throw e;
		} catch (Exception e) {
			System.err.println("WB got an error rejoining. <"+e+'>');
			e.printStackTrace();
			throw new IOException(e.toString(), e);
		}
	}

	/**
	 * Reconnects an existing channel of the given media type. When none exists, it only prints a
	 * note and returns normally.
	 */
	public void agentRejoin(String host, int port, int dataPort, int ttl, final URL url,
			CipherParameters parameter, String confName, String mediaType, String memberId)
			throws IOException {
		try {
			if (RtpConstants.MEDIA_WB_RELIABLE.equals(mediaType)) {
				DatagramSession wb_pri_session=connections.getPrimaryChannel();
				if (wb_pri_session==null)
					System.out.println("Rejoining WB but no connection found!");
				else
					wb_pri_session.reconnect(host, port, dataPort, ttl, wb_pri_session.getPayloadType(), mediaType,
							parameter, url);
			} else if (RtpConstants.MEDIA_WB_BEST_EFFORT.equals(mediaType)) {
				DatagramSession besteffort_session=connections.getFallbackChannel();
				if (besteffort_session==null)
					System.out.println("Rejoining WBBE but no connection found!");
				else
					besteffort_session.reconnect(host, port, dataPort, ttl, besteffort_session.getPayloadType(),
							mediaType, parameter, url);
			}
		} catch (RispException e) {
			throw e;
		} catch (Exception e) {
			System.err.println("WB got an error rejoining. <"+e+'>');
			e.printStackTrace();
			throw new IOException(e.toString(), e);
		}
	}

	/**
	 * The first call after agentStart only arms; a later call restores the layout and applies the
	 * mode. Each mode sets the frame's enabled state and the tool access. Mode 2 keeps the current
	 * geometry, and mode 4 hides the frame and disables its tools.
	 */
	public void setAgentMode(int mode) {
		// The first call only arms the mode change; later calls apply it
		synchronized (lock) {
			if (!stateApplied) {
				stateApplied=true;
				return;
			}
		}
		// The saved toolbar and font layout is reapplied before each mode.
		restoreLayout();

		switch (mode) {
		case 0: {
			setEnabled(true);
			PrinetoMainFrame.enableTools(myName, true);
			this.fixGeometry();
			break;
		}
		case 1: {
			setEnabled(false);
			PrinetoMainFrame.enableTools(myName, true);
			this.fixGeometry();
			break;
		}
		case 2: {
			setEnabled(true);
			PrinetoMainFrame.enableTools(myName, true);

			break;
		}
		case 3: {
			setEnabled(true);
			PrinetoMainFrame.enableTools(myName, true);
			this.fixGeometry();
			break;
		}
		case 4: {
			setVisible(false);
			setEnabled(false);
			PrinetoMainFrame.enableTools(myName, false);
			break;
		}
		}// end switch
	}

	/**
	 * Two calls are needed: the first arms suspended and returns. The second marks resumed,
	 * re-arms the reset and mode handshakes, starts both channels and activates connections.
	 */
	public void agentStart() {
		// The first call only arms the start; later calls perform it
		synchronized (lock) {
			if (!suspended) {
				suspended=true;
				return;
			}
		}
		resumed=true;
		closing=false;
		stateApplied=false;

		DatagramSession reliable_session=connections.getPrimaryChannel();
		if (reliable_session!=null)
			reliable_session.start();
		DatagramSession besteffort_session=connections.getFallbackChannel();
		if (besteffort_session!=null)
			besteffort_session.start();

		connections.activate();

	}

	/**
	 * Takes effect the next time a restriction check runs, for example in setEnabled or
	 * updateMenuStates.
	 */
	public void setAgentRestrictions(Properties restrictions) {
		this.restrictions=restrictions;
	}

	/**
	 * A repeated mode is ignored. A new mode is stored first, so the restriction checks in
	 * updateMenuStates and setEnabled already see it.
	 */
	public void applyModerations(int mode) {
		if (mode==this.mode)
			return;
		this.mode=mode;

		// Modes 0 to 2 reset the telepointer state. Modes 2 and 3 also switch lead off, and mode 3
		// sets tool mode 14.
		switch (mode) {
		case 0:
		case 1: {
			toolbar.resetTelepointerState();
			break;
		}
		case 2: {
			toolbar.resetTelepointerState();
			setLeadPageChanges(false);
			break;
		}
		case 3: {
			AppSettings.setToolMode(14);
			setLeadPageChanges(false);
			break;
		}
		}
		updateMenuStates();
		// updateMenuStates only disables, so setEnabled(true) re-enables whatever the new
		// restrictions still allow.
		setEnabled(true);
	}

	/**
	 * Both device getters return null.
	 */
	public ValueProvider getInputDevice() {
		return null;
	}

	public ExtendedValueProvider getOutputDevice() {
		return null;
	}

	@Override
	public void fixGeometry() {
		// Uses the stored geometry, or the current size centered on screen when none is stored.
		// Visibility then follows the stored workspace flag unless TimeBomb.verbose is set.
		Rectangle bounds=getGeometry(wbName);
		if (bounds==null) {
			bounds=new Rectangle(getSize());

			Point centerPos=DialogPositioner.centerOnScreen(bounds.getSize());
			bounds.setLocation(centerPos);
		}
		setBounds(bounds);
		if (getInWorkspace(wbName)&&!TimeBomb.verbose) {
			setVisible(true); // Open Whiteboard.
		} else {
			setVisible(false); // Hide Whiteboard.
		}
	}

	/**
	 * Recomputes every menu, toolbar and canvas listener state from b, the restrictions and
	 * whether a page is current. It does not call super.setEnabled.
	 */
	@Override
	public void setEnabled(boolean b) {
		enabled=b;
		// Page, save, export and print entries need a current page in addition to b.
		boolean docFlag=getCurrentDocument()!=null;

		// With neither open nor edit restricted, the open and import items follow b. PDF also
		// needs the native library with PDF support. Otherwise they are all forced off.
		if (!isOpenRestricted()&&!isEditRestricted()) {
			fileMenu.setEnabled(b);
			for (int i=0; i<openWbItems.length; i++)
				openWbItems[i].setEnabled(b);
			for (int i=0; i<openTextItems.length; i++)
				openTextItems[i].setEnabled(b);
			for (int i=0; i<openImageItems.length; i++)
				openImageItems[i].setEnabled(b);
			for (int i=0; i<openPdfItems.length; i++)
				openPdfItems[i].setEnabled(b&&WhiteboardNative.isLoaded()&&WhiteboardNative.isPDFSupported());
			for (int i=0; i<importTextItems.length; i++)
				importTextItems[i].setEnabled(b);
			for (int i=0; i<importImageItems.length; i++)
				importImageItems[i].setEnabled(b);
			for (int i=0; i<importSnapshotItems.length; i++)
				importSnapshotItems[i].setEnabled(b);

		} else {
			for (int i=0; i<openWbItems.length; i++)
				openWbItems[i].setEnabled(false);
			for (int i=0; i<openTextItems.length; i++)
				openTextItems[i].setEnabled(false);
			for (int i=0; i<openImageItems.length; i++)
				openImageItems[i].setEnabled(false);
			for (int i=0; i<openPdfItems.length; i++)
				openPdfItems[i].setEnabled(false);
			for (int i=0; i<importTextItems.length; i++)
				importTextItems[i].setEnabled(false);
			for (int i=0; i<importImageItems.length; i++)
				importImageItems[i].setEnabled(false);
			for (int i=0; i<importSnapshotItems.length; i++)
				importSnapshotItems[i].setEnabled(false);
		}
		// Save and export items need b and no save restriction, and each item also takes its state
		// from an InputHandler query.
		boolean saveFlag=b&&!isSaveRestricted();
		for (int i=0; i<saveMenus.length; i++)
			saveMenus[i].setEnabled(saveFlag&&docFlag);
		for (int i=0; i<savePageItems.length; i++)
			savePageItems[i].setEnabled(saveFlag&&actions.canClearPage());
		for (int i=0; i<savePageAsItems.length; i++)
			savePageAsItems[i].setEnabled(saveFlag&&actions.isEditable());
		for (int i=0; i<saveItems.length; i++)
			saveItems[i].setEnabled(saveFlag&&actions.canSendToFront());
		for (int i=0; i<saveAsItems.length; i++)
			saveAsItems[i].setEnabled(saveFlag&&actions.canSendToBack());
		for (int i=0; i<exportMenus.length; i++)
			exportMenus[i].setEnabled(saveFlag&&docFlag);
		for (int i=0; i<exportAllItems.length; i++)
			exportAllItems[i].setEnabled(saveFlag&&actions.canDuplicate());
		for (int i=0; i<exportImageItems.length; i++)
			exportImageItems[i].setEnabled(saveFlag&&actions.canFormat());
		printItem.setEnabled(saveFlag&&docFlag);
		if (InputHandler.notJava13)
			pageSetupItem.setEnabled(saveFlag&&docFlag);
		// Office items are forced off by an Office or edit restriction, or when the native library
		// or the application is missing. Otherwise they follow b.
		for (int i=0; i<openPowerPointItems.length; i++) {
			boolean res=isMsOfficeRestricted()||isEditRestricted()||!WhiteboardNative.isLoaded()
					||!WhiteboardNative.isPowerPointInstalled();
			openPowerPointItems[i].setEnabled(res?false:b);
		}
		for (int i=0; i<openWordItems.length; i++) {
			boolean res=isMsOfficeRestricted()||isEditRestricted()||!WhiteboardNative.isLoaded()
					||!WhiteboardNative.isWordInstalled();
			openWordItems[i].setEnabled(res?false:b);
		}

		// The menus themselves follow b regardless of restrictions, while their items are gated
		// individually.
		editMenu.setEnabled(b);
		objectMenu.setEnabled(b);
		for (int i=0; i<newPageItems.length; i++)
			newPageItems[i].setEnabled(isEditRestricted()?false:b);
		for (int i=0; i<renamePageItems.length; i++)
			renamePageItems[i].setEnabled(!isEditRestricted()&&b&&docFlag);
		for (int i=0; i<clearPageItems.length; i++)
			clearPageItems[i].setEnabled(!isEditRestricted()&&b&&docFlag);
		for (int i=0; i<deletePageItems.length; i++)
			deletePageItems[i].setEnabled(!isEditRestricted()&&b&&docFlag);
		for (int i=0; i<deletePagesItems.length; i++)
			deletePagesItems[i].setEnabled(!isEditRestricted()&&b&&docFlag);
		for (int i=0; i<leadPageItems.length; i++)
			leadPageItems[i].setEnabled(isEditRestricted()?false:b);
		for (int i=0; i<selectAllItems.length; i++)
			selectAllItems[i].setEnabled(isEditRestricted()?false:b);

		importMenu.setEnabled(b);

		// Listeners are always removed first and re-added only when enabling, so repeated
		// setEnabled(true) calls never register duplicates.
		canvas.removeKeyListener(actions);
		canvas.removeMouseListener(actions);
		canvas.removeMouseMotionListener(actions);
		if (b) {
			canvas.addKeyListener(actions);
			canvas.addMouseListener(actions);
			canvas.addMouseMotionListener(actions);
		}

		// Sharing controls follow b unless sharing is restricted.
		toolbar.setEnabled(b);
		setToolbarEnabled(b);
	}

	// Focus Listener Methods
	public void focusGained(FocusEvent e) {
	}

	/**
	 * Only a permanent focus loss from the canvas counts. The active text editor is deactivated,
	 * focus and every selection are dropped, views are refreshed and object actions disabled.
	 */
	public void focusLost(FocusEvent e) {
		if (e.getComponent()==canvas&&!e.isTemporary()) {
			// Look for an text editor with focus,
			// deactivate and null the current focus
			GraphObject focus=documents.getFocus();
			// Only a TextEditor holding the focus is deactivated; any other focus is just cleared.
			if (focus!=null&&focus instanceof TextEditor)
				focus.setActive(false);
			documents.setFocus(null);
			// Deselect any selected objects
			GraphObject[] selected=documents.getSelectedItems();
			// Each selected object is removed one at a time from the array fetched before the
			// loop.
			for (int i=0; i<selected.length; i++) {
				documents.removeSelection(selected[i]);
			}
			// Clear the selection reference and remove selection
			// UI artifacts
			selectObject(null);
			disableObjectActions();
		}
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	/**
	 * Enablement is refreshed each time a menu opens. Edit sets paste, paste special, copy, cut
	 * and delete from InputHandler, and Object sets Select All from whether the page has objects.
	 */
	@Override
	public void menuSelected(MenuEvent e) {
		Object object=e.getSource();
		if (object==editMenu) {
			boolean flag=actions.canPaste();
			boolean meta=actions.canPasteMetafile();
			pasteItem.setEnabled(flag);
			pasteSpecialItems[0].setEnabled(meta);
			// Set activation of cut,copy and paste items
			copyItem.setEnabled(actions.hasCopyableContent());
			cutItem.setEnabled(actions.canCut());
			deleteItems[0].setEnabled(actions.canCopy());
		} else if (object==objectMenu) {
			// Set activation of select all items
			for (int i=0; i<selectAllItems.length; i++)
				selectAllItems[i].setEnabled(!isEditRestricted()&&actions.hasObjectsInPage());
		}
		super.menuSelected(e);
	}

	public InputHandler getActionController() {
		return actions;
	}

	/**
	 * Sharing is off under a sharing or edit restriction and otherwise follows b.
	 */
	public void setToolbarEnabled(boolean b) {
		if (isSharingRestricted())
			toolbar.setVncEnabled(false);
		else
			toolbar.setVncEnabled(b);
	}

	/**
	 * Each is...Restricted check is true when its key is present or when mode is 2 or more. With
	 * mode still -1, only the keys count.
	 */
	public boolean isOpenRestricted() {
		boolean flag=false;
		flag=restrictions!=null&&restrictions.containsKey("restrict.wb.no-open");
		if (!flag&&mode>=2)
			flag=true;
		return flag;
	}

	public boolean isSaveRestricted() {
		boolean flag=false;
		flag=restrictions!=null&&restrictions.containsKey("restrict.wb.no-save");
		if (!flag&&mode>=2)
			flag=true;
		return flag;
	}

	public boolean isEditRestricted() {
		boolean flag=false;
		flag=restrictions!=null&&restrictions.containsKey("restrict.wb.no-edit");
		if (!flag&&mode>=2)
			flag=true;
		return flag;
	}

	public boolean isMsOfficeRestricted() {
		boolean flag=false;
		flag=restrictions!=null&&restrictions.containsKey("restrict.wb.no-msoffice");
		if (!flag&&mode>=2)
			flag=true;
		return flag;
	}

	/**
	 * Also true when the edit key alone is present.
	 */
	public boolean isSharingRestricted() {
		boolean flag=false;
		flag=restrictions!=null&&
				(restrictions.containsKey("restrict.wb.no-sharing")
						||restrictions.containsKey("restrict.wb.no-edit"));
		if (!flag&&mode>=2)
			flag=true;
		return flag;
	}

	/**
	 * Depends only on mode, ignoring the restriction keys.
	 */
	public boolean isFullyRestricted() {
		return mode>=3;
	}
}
