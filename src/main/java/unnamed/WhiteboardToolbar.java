/*
 * Builds a two-row Swing toolbar for a whiteboard view, with file, follow/lead, drawing-mode,
 * object, font, color, line-width and zoom controls, plus a sharing controller and a snapshot bar.
 * Buttons are defined by three parallel static arrays (icon files, tooltips, action commands) that
 * share the *ButtonIndex positions. Every control reports to actionPerformed on this panel. That
 * method updates the shared AppSettings color, font and width index, tracks the selected drawing
 * mode, drives zoom on the WhiteboardFrame, and re-fires events to listeners added with
 * addActionListener. Static visibleRight and visibleHeight keep the last computed visible area and
 * are refreshed after zoom changes and viewport resizes.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import prineto.app.vnc.VNCServer;
import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.VNCServerNative;
import prineto.util.OS;

/**
 * One instance is the ActionListener for every button, picker, combo and toggle it creates, and
 * the ItemListener for the font-size combo, so all control events pass through actionPerformed or
 * itemStateChanged here.
 */
public class WhiteboardToolbar extends JPanel implements ActionListener, ItemListener {

    // Static values required for some layout stuff
    private static int visibleRight;
    /**
     * Viewport extent height minus 40 pixels. Unlike visibleRight, it is not divided by the zoom
     * factor.
     */
    private static int visibleHeight;

    /**
     * Not reassigned in the shown code, so the constructor fetches the sharing controller from
     * VncManager and adds it to the top row.
     */
    private static boolean vncEnabled = true;

    /**
     * Passed with buttonIconFiles to ImageLoader. An IOException from that load ends the
     * constructor early.
     */
    private static final String imageDirectory = "prineto/img";

    // Tooltip and label strings
    private static final String miniViewLabel = "MiniView";
    /**
     * These static finals are assigned once in the static initializer from the Messages bundle.
     * ResourceBundle.getString throws MissingResourceException for an absent key, which would fail
     * class initialization.
     */
    private static final String fontBoxTooltip;
    private static final String fontSizeBoxTooltip;
    private static final String colorSelectionTooltip;
    private static final String lineWidthTooltip;
    private static final String zoomTooltip;
    private static final String toggleToolbarTooltip;
    private static final String zoom50Percent;
    private static final String zoom75Percent;
    private static final String zoom100Percent;
    private static final String zoom200Percent;
    private static final String zoomPageLabel;
    private static final String zoomWidthLabel;

    // Toolbar button indices
    private static final int defaultButtonIndex = 15;
    /**
     * Indices 0 to 27 address buttonIconFiles, buttonTooltips, buttonActionCommands and
     * toolbarButtons at the same positions, so a new button must be inserted at the same place in
     * all of them and these constants renumbered. defaultButtonIndex above equals
     * telepointerButtonIndex and is what indexOfCommand returns for an unknown command.
     */
    private static final int newButtonIndex = 0;
    private static final int openButtonIndex = 1;
    private static final int saveButtonIndex = 2;
    private static final int saveAllButtonIndex = 3;
    private static final int printButtonIndex = 4;
    private static final int cutButtonIndex = 5;
    private static final int copyButtonIndex = 6;
    private static final int pasteButtonIndex = 7;
    private static final int undoButtonIndex = 8;
    private static final int miniViewButtonIndex = 9;
    private static final int ungroupButtonIndex = 10;
    private static final int groupButtonIndex = 11;
    private static final int snapshotButtonIndex = 12;
    private static final int followButtonIndex = 13;
    private static final int leadButtonIndex = 14;
    /**
     * From this index up, the constructor loop places buttons in telepointerToolBar. Buttons from
     * index 13 up are built with the true constructor argument.
     */
    private static final int telepointerButtonIndex = 15;
    private static final int markupButtonIndex = 16;
    private static final int selectButtonIndex = 17;
    private static final int textButtonIndex = 18;
    private static final int freehandButtonIndex = 19;
    private static final int lineButtonIndex = 20;
    private static final int arrowButtonIndex = 21;
    private static final int ellipseButtonIndex = 22;
    private static final int filledEllipseButtonIndex = 23;
    private static final int rectangleButtonIndex = 24;
    private static final int filledRectangleButtonIndex = 25;
    private static final int colorPickerButtonIndex = 26;
    /**
     * Highest index. The constructor disables this button, setEnabled always leaves it disabled,
     * and setVncControlEnabled is what can turn it on.
     */
    private static final int vncControlButtonIndex = 27;

    // Icon filename array
    private static final String buttonIconFiles[] = { "file_new.jbm", "file_open.jbm", "file_save.jbm",
            "file_save_all.jbm", "file_print.jbm", "edit_cut.jbm", "edit_copy.jbm", "edit_paste.jbm", "edit_undo.jbm",
            "wb_miniview.jbm", "wb_ungroup.jbm", "wb_group.jbm", "snapshot.jbm", "wb_follow_changes.jbm",
            "wb_lead_changes.jbm", "wb_telepointer.jbm", "wb_markuppen.jbm", "wb_selection.jbm", "wb_type.jbm",
            "wb_freehand.jbm", "wb_line.jbm", "wb_arrow.jbm", "wb_ellipse.jbm", "wb_ellipse_filled.jbm",
            "wb_rectangle.jbm", "wb_rectangle_filled.jbm", "wb_color_picker.jbm", "vnc_control.jbm" };
    // Tooltip array
    private static final String buttonTooltips[] = new java.lang.String[buttonIconFiles.length];
    // Action command array
    private String buttonActionCommands[] = { "Document->CreateNewPage", "File->OpenWBDocument",
            "File->SavePage", "File->Save", "File->Print", "Edit->Cut", "Edit->Copy",
            "Edit->Paste", "Edit->Undo", miniViewLabel, "Object->Ungroup", "Object->Group",
            "File->ImportSnapshot", "Document->FollowPageChanges", "Document->LeadPageChanges",
            "ModeChanged12", "ModeChanged16", "ModeChanged0",
            "ModeChanged10", "ModeChanged1", "ModeChanged2",
            "ModeChanged3", "ModeChanged4", "ModeChanged5",
            "ModeChanged6", "ModeChanged8", "ModeChanged17", "ModeChanged18" };

    // Color palette
    public Color colorPalette[] = { new Color(255, 255, 255), new Color(0, 0, 0), new Color(128, 128, 128),
            new Color(128, 64, 255), new Color(0, 0, 255), new Color(0, 0, 128), new Color(255, 128, 64),
            new Color(255, 0, 0), new Color(128, 0, 0), new Color(64, 255, 128), new Color(0, 255, 0),
            new Color(0, 128, 0), new Color(128, 192, 255), new Color(0, 255, 255), new Color(0, 128, 128),
            new Color(255, 128, 192), new Color(255, 0, 255), new Color(128, 0, 128), new Color(192, 255, 128),
            new Color(255, 255, 0), new Color(128, 128, 0) };

    // Line widths offered to the user
    public int lineWidthValues[] = { GraphObject.LINE_WIDTHS[1], GraphObject.LINE_WIDTHS[2],
            GraphObject.LINE_WIDTHS[3], GraphObject.LINE_WIDTHS[4], GraphObject.LINE_WIDTHS[5],
            GraphObject.LINE_WIDTHS[6], GraphObject.LINE_WIDTHS[7] };

    // Modes
    private static final int modeNone = 0;
    private static final int modeSelect = 1;
    private static final int modeText = 2;
    private static final int modeDraw = 3;
    private static final int modeShape = 4;
    private static final int modeMarkup = 5;

    // Zoom options
    private static final String zoomOptions[];

    /**
     * Listener chain built with AWTEventMulticaster. It is null until a listener is added, which
     * is why fireAction checks it.
     */
    public ActionListener actionListener;

    /**
     * Created in index order by the constructor. It stays null if icon loading throws, because the
     * constructor returns before creating it.
     */
    public ImageToggleButton toolbarButtons[];
    public DocVideoBar snapshotControl;
    public JPanel toolbarContainer;
    public ToggleSwitch panelToggle;
    /**
     * Holds a toolbarButtons index, not a mode number. It is -1 until the first ModeChanged
     * command, which the constructor triggers by clicking the telepointer button.
     */
    public int currentMode = -1;
    public JPanel topRow;
    public JPanel bottomRow;
    public JToolBar fileToolBar;
    public JToolBar followToolBar;
    public JToolBar telepointerToolBar;
    public JToolBar objectToolBar;
    public JToolBar extraToolBar;
    public FontPopupButton fontSelector;
    /**
     * Items are font sizes as decimal strings from String.valueOf, which itemStateChanged parses
     * back with Integer.parseInt.
     */
    public JComboBox fontSizeCombo;
    public ColorPickerButton colorPicker;
    public ThicknessButton lineWidthPicker;
    /**
     * Items follow zoomOptions order. Both actionPerformed and applyZoomSelection switch on the
     * selected index, so reordering zoomOptions changes which zoom action each entry triggers.
     */
    public javax.swing.JComboBox zoomCombo;
    public java.awt.Font currentFont;
    /**
     * Owns the page layers and the current item. Whether getSelectedItem returns null decides if
     * the export and mini view buttons are enabled in onPageAdded, onItemRemoved and setEnabled.
     */
    public LayerSelector selectionManager;
    public FontManager modelState;
    public WhiteboardFrame viewerController;
    /**
     * Source of the position and extent used by updateViewBounds. The constructor registers a
     * resize listener on it.
     */
    public JViewport scrollViewport;
    public ScrollState scrollState;
    /**
     * Assigned only in the vncEnabled branch of the constructor. setVncEnabled does nothing while
     * it is null.
     */
    public SharingPanel vncButton;

    static {
        ResourceBundle tooltipBundle;
        int idx;

        // The idx++ assignments fill slots 0 to 27 in the same order as buttonIconFiles, one key
        // per button, so this sequence must match the *ButtonIndex constants.
        tooltipBundle = Messages.getBundle();
        idx = 0;
        buttonTooltips[idx++] = tooltipBundle.getString("newButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("openWbDocButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("savePageButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("saveDocumentButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("printPageButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("cutButtonToolptip");
        buttonTooltips[idx++] = tooltipBundle.getString("copyButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("pasteButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("undoButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("miniviewButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("ungroupButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("groupButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("snapshotButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("followButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("leadButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("telepointerButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("markupButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("selectButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("textButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("freehandButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("lineButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("arrowButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("circleButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("filledCircleButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("rectangleButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("filledRectangleButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("colorPickerButtonTooltip");
        buttonTooltips[idx++] = tooltipBundle.getString("vncControlTooltip");

        fontBoxTooltip = tooltipBundle.getString("fontBoxTooltip");
        fontSizeBoxTooltip = tooltipBundle.getString("fontsizeBoxTooltip");
        colorSelectionTooltip = tooltipBundle.getString("colorSelectionTooltip");
        lineWidthTooltip = tooltipBundle.getString("lineWidthTooltip");
        zoomTooltip = tooltipBundle.getString("zoomTooltip");
        toggleToolbarTooltip = tooltipBundle.getString("toggleToolbarButtonTooltip");

        zoom50Percent = tooltipBundle.getString("zoom50Percent");
        zoom75Percent = tooltipBundle.getString("zoom75Percent");
        zoom100Percent = tooltipBundle.getString("zoom100Percent");
        zoom200Percent = tooltipBundle.getString("zoom200Percent");
        zoomPageLabel = tooltipBundle.getString("zoomPage");
        zoomWidthLabel = tooltipBundle.getString("zoomWidth");

        // Append the menu accelerators to the tooltips
        ResourceBundle acceleratorBundle = Messages.getBundle();

        // useAlternate is true only when the platform is none of Mac, Windows and Linux. It
        // selects the ...Alt accelerator keys instead of the ...Shift ones for snapshot, save page
        // and ungroup.
        boolean useAlternate = false;
        if (!OS.isMacintosh() && !OS.isWindows() && !OS.isLinux())
            useAlternate = true;
        // Each accelerator string goes through NetUtil.controlToMeta before KeyStroke.getKeyStroke
        // parses it. getKeyStroke returns null for a string it cannot parse.
        KeyStroke snapshotAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(
                useAlternate ? acceleratorBundle
                        .getString("importMenuItemSnapshotAcceleratorAlt") : acceleratorBundle
                        .getString("importMenuItemSnapshotAcceleratorShift")));
        // The tooltip becomes the bundle label, a comma and a space, then the formatted keystroke.
        // Eleven buttons get this suffix, while cut, mini view, mode and follow/lead tooltips keep
        // the bare label.
        buttonTooltips[snapshotButtonIndex] = buttonTooltips[snapshotButtonIndex] + ", "
                + UiStyles.keyStrokeToText(snapshotAccelerator);

        KeyStroke newAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("fileMenuItemNewAccelerator")));
        buttonTooltips[newButtonIndex] = buttonTooltips[newButtonIndex] + ", "
                + UiStyles.keyStrokeToText(newAccelerator);

        KeyStroke openAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("fileMenuItemOpenAccelerator")));
        buttonTooltips[openButtonIndex] = buttonTooltips[openButtonIndex] + ", "
                + UiStyles.keyStrokeToText(openAccelerator);

        KeyStroke savePageAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(useAlternate ? acceleratorBundle
                .getString("fileMenuItemSavePageAcceleratorAlt") : acceleratorBundle
                .getString("fileMenuItemSavePageAcceleratorShift")));
        buttonTooltips[saveButtonIndex] = buttonTooltips[saveButtonIndex] + ", "
                + UiStyles.keyStrokeToText(savePageAccelerator);

        // The plain save accelerator is attached to saveAllButtonIndex, whose command is
        // File->Save. The save-page accelerator above goes on saveButtonIndex (File->SavePage).
        KeyStroke saveAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("fileMenuItemSaveAccelerator")));
        buttonTooltips[saveAllButtonIndex] = buttonTooltips[saveAllButtonIndex] + ", "
                + UiStyles.keyStrokeToText(saveAccelerator);

        KeyStroke printAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("fileMenuItemPrintAccelerator")));
        buttonTooltips[printButtonIndex] = buttonTooltips[printButtonIndex] + ", "
                + UiStyles.keyStrokeToText(printAccelerator);

        KeyStroke copyAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("editMenuItemCopyAccelerator")));
        buttonTooltips[copyButtonIndex] = buttonTooltips[copyButtonIndex] + ", "
                + UiStyles.keyStrokeToText(copyAccelerator);

        KeyStroke pasteAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("editMenuItemPasteAccelerator")));
        buttonTooltips[pasteButtonIndex] = buttonTooltips[pasteButtonIndex] + ", "
                + UiStyles.keyStrokeToText(pasteAccelerator);

        KeyStroke undoAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("editMenuItemUndoAccelerator")));
        buttonTooltips[undoButtonIndex] = buttonTooltips[undoButtonIndex] + ", "
                + UiStyles.keyStrokeToText(undoAccelerator);

        KeyStroke ungroupAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(useAlternate ? acceleratorBundle
                .getString("objectMenuItemUngroupAcceleratorAlt") : acceleratorBundle
                .getString("objectMenuItemUngroupAcceleratorShift")));
        buttonTooltips[ungroupButtonIndex] = buttonTooltips[ungroupButtonIndex] + ", "
                + UiStyles.keyStrokeToText(ungroupAccelerator);

        KeyStroke groupAccelerator = KeyStroke.getKeyStroke(NetUtil.controlToMeta(acceleratorBundle
                .getString("objectMenuItemGroupAccelerator")));
        buttonTooltips[groupButtonIndex] = buttonTooltips[groupButtonIndex] + ", "
                + UiStyles.keyStrokeToText(groupAccelerator);

        // Built last because it needs the zoom strings assigned above. Entry 2 is the 100% label
        // that the constructor selects.
        zoomOptions = new String[] { zoom50Percent, zoom75Percent, zoom100Percent, zoom200Percent,
                zoomPageLabel, zoomWidthLabel };
    }

    /**
     * control and viewport are both dereferenced during construction. This panel uses BorderLayout
     * with panelToggle WEST and toolbarContainer CENTER, and toolbarContainer holds topRow NORTH
     * and bottomRow CENTER, each a left-aligned FlowLayout with a 1-pixel horizontal gap.
     */
    public WhiteboardToolbar(WhiteboardFrame control, javax.swing.JViewport viewport, DataSink dataSink) {
        viewerController = control;
        scrollViewport = viewport;

        setOpaque(false);

        topRow = new JPanel();
        topRow.setOpaque(false);
        topRow.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        bottomRow = new JPanel();
        bottomRow.setOpaque(false);
        bottomRow.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        toolbarContainer = new JPanel();
        toolbarContainer.setOpaque(false);
        toolbarContainer.setLayout(new BorderLayout());

        fileToolBar = UiStyles.createToolBar();
        followToolBar = UiStyles.createToolBar();
        telepointerToolBar = UiStyles.createToolBar();
        objectToolBar = UiStyles.createToolBar();
        fileToolBar.setFloatable(false);
        followToolBar.setFloatable(false);
        telepointerToolBar.setFloatable(false);
        objectToolBar.setFloatable(false);

        // Button icon array
        Image buttonIcons[] = null;

        // On IOException only the message is printed and construction stops here, so no buttons,
        // pickers, combos or listeners are created.
        try {
            buttonIcons = ImageLoader.getImagesInDirectory(imageDirectory, buttonIconFiles);
        } catch (IOException io) {
            System.err.println("Error: '" + io + "'");
            return;
        }
        toolbarButtons = new ImageToggleButton[buttonIconFiles.length];
        for (int i = 0; i < buttonIconFiles.length; i++) {
            // Buttons 0 to 12 are built with false and 13 to 27 with true, and the Mac or XP
            // subclass is chosen by OS.
            if (i < 13) {
                if (OS.isMacintosh())
                    toolbarButtons[i] = new MacButton(false);
                else
                    toolbarButtons[i] = new XpButton(false);
            } else {
                if (OS.isMacintosh())
                    toolbarButtons[i] = new MacButton(true);
                else
                    toolbarButtons[i] = new XpButton(true);
            }
            // buttonIcons is matched to buttonIconFiles by position, which is why the icon,
            // command and tooltip for one button share index i.
            toolbarButtons[i].setIcon(buttonIcons[i]);
            toolbarButtons[i].setActionCommand(buttonActionCommands[i]);
            toolbarButtons[i].addActionListener(this);
            toolbarButtons[i].setFocusable(false);
            toolbarButtons[i].setToolTipText(buttonTooltips[i]);
            toolbarButtons[i].setMargin(new Insets(0, 0, 0, 0));
            // JComponent.resetKeyboardActions clears the button's input-map and action-map
            // bindings, leaving mouse clicks and doClick as the ways to trigger it.
            toolbarButtons[i].resetKeyboardActions();
            // In an edit-restricted frame every button starts disabled.
            if (control.isEditRestricted())
                toolbarButtons[i].setEnabled(false);

            // Distribute buttons to different toolbars
            if (i <= 2)
                fileToolBar.add(toolbarButtons[i]);
            else if (i >= 15)
                telepointerToolBar.add(toolbarButtons[i]);
        }
        // The VNC control starts disabled
        toolbarButtons[vncControlButtonIndex].setEnabled(false);

        // Distribute some buttons once more
        followToolBar.add(toolbarButtons[followButtonIndex]);
        // Indices 13 and 14 land in followToolBar. Mini view (9) and snapshot (12) are added to
        // the rows further down.
        followToolBar.add(toolbarButtons[leadButtonIndex]);
        // Group is added before ungroup, so the object bar shows them in the reverse of their
        // index order.
        objectToolBar.add(toolbarButtons[groupButtonIndex]);
        objectToolBar.add(toolbarButtons[ungroupButtonIndex]);

        lineWidthPicker = new ThicknessButton(lineWidthValues, 0);
        // Palette entry 1 is (0,0,0), and the global color is set to the same entry so AppSettings
        // agrees with the picker from the start.
        colorPicker = new ColorPickerButton(colorPalette, 1); // Black
        AppSettings.setColor(colorPalette[1]);

        // Set up zoom
        zoomCombo = UiStyles.createComboBox();
        // On brushed-metal look, the renderer is wrapped in WhiteBackgroundRenderer, and the same
        // is done for fontSizeCombo below.
        if (OS.isBrushedMetal())
            zoomCombo.setRenderer(new WhiteBackgroundRenderer(zoomCombo.getRenderer()));
        for (int i = 0; i < zoomOptions.length; i++)
            zoomCombo.addItem(zoomOptions[i]);
        // Index 2 is the 100% entry. It is selected before addActionListener, so this initial
        // choice does not reach actionPerformed or call setZoom.
        zoomCombo.setSelectedIndex(2);
        // Capping the maximum at the preferred size stops a layout from stretching the combo.
        zoomCombo.setMaximumSize(zoomCombo.getPreferredSize());
        zoomCombo.setToolTipText(zoomTooltip);
        zoomCombo.addActionListener(this);

        selectionManager = new LayerSelector(control);
        if (OS.isBrushedMetal())
            selectionManager.setOpaque(false);
        selectionManager.addActionListener(this);

        // Stuff all the buttons into the toolbars
        topRow.add(fileToolBar);
        // Top row order is file bar, layer selector, follow bar, mini view, sharing controller,
        // snapshot bar, then zoom combo.
        topRow.add(selectionManager);
        topRow.add(followToolBar);

        topRow.add(toolbarButtons[miniViewButtonIndex]);
        if (vncEnabled) {
            VNCServer vncServer = VncManager.getInstance().getVncServer();
            // The controller comes from the VncManager singleton, and its action events are
            // handled by this toolbar's actionPerformed like those of any other control.
            vncButton = VncManager.getInstance().getController();
            vncButton.addActionListener(this);
            topRow.add(vncButton);
        }

        snapshotControl = new DocVideoBar(dataSink);
        javax.swing.JComponent docVidPanel = snapshotControl.getToolBar();
        docVidPanel.setOpaque(false);
        topRow.add(docVidPanel);
        topRow.add(zoomCombo);

        // Separate panels for font selection
        fontSelector = new FontPopupButton(null);
        fontSelector.setToolTipText(fontBoxTooltip);
        // FontSelected is the command actionPerformed matches for this button, and
        // itemStateChanged fires the same command.
        fontSelector.setActionCommand("FontSelected");
        fontSelector.addActionListener(this);

        fontSizeCombo = UiStyles.createComboBox();
        if (OS.isBrushedMetal())
            fontSizeCombo.setRenderer(new WhiteBackgroundRenderer(fontSizeCombo.getRenderer()));
        // The size list comes from the font selector, so both controls offer the same sizes.
        int sizes[] = fontSelector.getFontSizes();
        for (int i = 0; i < sizes.length; i++)
            fontSizeCombo.addItem(String.valueOf(sizes[i]));
        // The listener is in place before setCurrentFont below, so selecting the initial size can
        // already run itemStateChanged. actionListener is still null then, so its fireAction call
        // reaches no one.
        fontSizeCombo.addItemListener(this);
        fontSizeCombo.setToolTipText(fontSizeBoxTooltip);
        // Initialises the selector and size combo from the global font in AppSettings.
        setCurrentFont(AppSettings.getFont());

        // Bottom row order is telepointer and mode buttons, object bar, snapshot button, line
        // width, color, font, then size.
        bottomRow.add(telepointerToolBar);
        bottomRow.add(objectToolBar);
        bottomRow.add(toolbarButtons[snapshotButtonIndex]);
        bottomRow.add(lineWidthPicker);
        bottomRow.add(colorPicker);
        bottomRow.add(fontSelector);
        bottomRow.add(fontSizeCombo);

        lineWidthPicker.addActionListener(this);
        lineWidthPicker.setToolTipText(lineWidthTooltip);
        colorPicker.addActionListener(this);
        colorPicker.setToolTipText(colorSelectionTooltip);

        setLayout(new BorderLayout(0, 0));
        // A selected switch means the rows are hidden, as both isPanelShown and the panelToggle
        // branch in actionPerformed read it, so false starts with the rows visible.
        panelToggle = new ToggleSwitch(false);
        panelToggle.setToolTipText(toggleToolbarTooltip);
        panelToggle.addActionListener(this);
        toolbarContainer.add(topRow, BorderLayout.NORTH);
        toolbarContainer.add(bottomRow, BorderLayout.CENTER);
        // On brushed-metal look, unless TimeBomb.simpleLayout is set, the rows are pushed to the
        // EAST of a wrapper with an 8-pixel gap.
        if (OS.isBrushedMetal() && !TimeBomb.simpleLayout) {
            JPanel dummy = new JPanel(new BorderLayout(8, 0));
            dummy.setOpaque(false);
            dummy.add(toolbarContainer, BorderLayout.EAST);
            add(dummy, BorderLayout.CENTER);
        } else {
            add(toolbarContainer, BorderLayout.CENTER);
        }
        add(panelToggle, BorderLayout.WEST);

        // Start in telepointer mode
        toolbarButtons[telepointerButtonIndex].doClick();

        // Recompute the visible area when the viewport is resized
        scrollViewport.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Each viewport resize re-applies the Page or Width zoom option if selected and
                // recomputes the static visible bounds.
                WhiteboardToolbar.refreshZoom(WhiteboardToolbar.this);
            }
        });
    }

    /**
     * Only side 1 removes the switch. Any other value adds it back on the WEST side.
     */
    public void setToggleSide(int side) {
        if (side == 1)
            remove(panelToggle);
        else
            add(panelToggle, BorderLayout.WEST);
    }

    /**
     * setSelected changes the button state without going through actionPerformed, so the frame's
     * follow setting is not changed here.
     */
    public void setFollowActive(boolean active) {
        toolbarButtons[followButtonIndex].setSelected(active);
    }

    public void setLeadActive(boolean active) {
        toolbarButtons[leadButtonIndex].setSelected(active);
    }

    // Closes the open selectors and popups
    public void resetSelectionState() {
        // Closes the layer selector and all three picker popups.
        selectionManager.closeLayerSelector();
        colorPicker.setPopupVisible(false);
        lineWidthPicker.setPopupVisible(false);
        fontSelector.setPopupVisible(false);
    }

    // Object-type dependent tool calls
    public void setEditEnabled(boolean group, boolean ungroup, boolean imageLocation) {
        // Cut and copy are always enabled here
        toolbarButtons[cutButtonIndex].setEnabled(true);
        toolbarButtons[copyButtonIndex].setEnabled(true);

        // Cut and copy are enabled unconditionally, while group and ungroup follow the caller's
        // flags. The imageLocation flag is not read here.
        toolbarButtons[groupButtonIndex].setEnabled(group);
        toolbarButtons[ungroupButtonIndex].setEnabled(ungroup);
    }

    /**
     * Disables the same four buttons that setEditEnabled controls.
     */
    public void disableEdit() {
        toolbarButtons[cutButtonIndex].setEnabled(false);
        toolbarButtons[copyButtonIndex].setEnabled(false);

        toolbarButtons[groupButtonIndex].setEnabled(false);
        toolbarButtons[ungroupButtonIndex].setEnabled(false);
    }

    public void onPageAdded(Page page) {
        // Enable page export functionality
        if (getSelectedItem() == null) {
            // This runs only when the layer selector had no current item before this page was
            // added. Save, save all and print share one flag from isSaveRestricted, while mini
            // view is enabled regardless.
            boolean saveEnabled = !viewerController.isSaveRestricted();
            toolbarButtons[saveButtonIndex].setEnabled(saveEnabled);
            toolbarButtons[saveAllButtonIndex].setEnabled(saveEnabled);
            toolbarButtons[printButtonIndex].setEnabled(saveEnabled);
            toolbarButtons[miniViewButtonIndex].setEnabled(true);
        }

        // Layers are added after the null check, so the check sees the state from before this
        // page.
        selectionManager.addLayers(page);
    }

    public void onItemRemoved(Key objectReference) {
        // The layer is removed before the check, the opposite order to onPageAdded, so the buttons
        // are disabled once removal leaves no current item.
        selectionManager.removeLayer(objectReference);

        // Disable page export functionality
        if (getSelectedItem() == null) {
            toolbarButtons[saveButtonIndex].setEnabled(false);
            toolbarButtons[saveAllButtonIndex].setEnabled(false);
            toolbarButtons[printButtonIndex].setEnabled(false);
            toolbarButtons[miniViewButtonIndex].setEnabled(false);
        }
    }

    public void onItemUpdated(Key objectReference) {
        selectionManager.replaceLayer(objectReference);
    }

    public void onItemAdded(Key objectReference) {
        selectionManager.setLayer(objectReference);
    }

    // Selection-level management
    public Key getSelectedItem() {
        return selectionManager.getLayer();
    }

    /**
     * Returns the layer selector's getSelectedIndex value.
     */
    public short getSelectedCount() {
        return selectionManager.getSelectedIndex();
    }

    public void deselectAll() {
        selectionManager.clearLayers();
    }

    public void selectAll() {
        selectionManager.collapseLayers();
    }

    // Text-specific calls
    public void setCurrentFont(java.awt.Font font) {
        currentFont = font;
        // The global font must be updated before the size combo is changed. The combo's item
        // listener derives its new font from AppSettings.getFont().
        AppSettings.setFont(currentFont); // Update global state
        fontSelector.setSelectedFont(currentFont);
        // Selecting the size string can run itemStateChanged, which re-derives the font from
        // AppSettings at that size and fires FontSelected.
        fontSizeCombo.setSelectedItem(String.valueOf(currentFont.getSize()));
    }

    public void setVncControlEnabled(boolean enabled) {
        // currentMode is compared with index 27. If the sharing button is the active tool when it
        // is disabled, clicking telepointer first moves the mode away from it.
        if (!enabled && vncControlButtonIndex == currentMode)
            resetTelepointerMode();
        // A sharing restriction forces the button off even when enabled is true.
        if (viewerController.isSharingRestricted())
            toolbarButtons[vncControlButtonIndex].setEnabled(false);
        else
            toolbarButtons[vncControlButtonIndex].setEnabled(enabled);
    }

    /**
     * Applies enabled to the individual controls, but restrictions from the frame override it for
     * specific buttons. The panel's own enabled property is not changed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < toolbarButtons.length; i++) {
            // Edit restriction forces every button off. The lines after it then override selected
            // buttons.
            toolbarButtons[i].setEnabled(viewerController.isEditRestricted() ? false : enabled);
        }
        // Only full restriction blocks the telepointer, so an edit-restricted viewer can still
        // enable it.
        toolbarButtons[telepointerButtonIndex].setEnabled(viewerController.isFullyRestricted() ? false : enabled);
        // Mini view also needs a current item in the layer selector.
        toolbarButtons[miniViewButtonIndex].setEnabled(enabled && getSelectedItem() != null);
        toolbarButtons[leadButtonIndex].setEnabled(enabled && !viewerController.isEditRestricted());
        toolbarButtons[followButtonIndex].setEnabled(enabled);

        // Open is disabled by either open or edit restriction.
        if (viewerController.isOpenRestricted() || viewerController.isEditRestricted())
            toolbarButtons[openButtonIndex].setEnabled(false);
        if (viewerController.isSaveRestricted()) {
            toolbarButtons[saveButtonIndex].setEnabled(false);
            toolbarButtons[saveAllButtonIndex].setEnabled(false);
        }

        // snapshotControl is null only if the constructor returned early.
        if (snapshotControl != null) {
            if (viewerController.isSharingRestricted() || viewerController.isEditRestricted())
                snapshotControl.setShareEnabled(false);
            else
                snapshotControl.setShareEnabled(enabled);
        }
        if (viewerController.isEditRestricted()) {
            fontSelector.setEnabled(false);
            fontSizeCombo.setEnabled(false);
            colorPicker.setEnabled(false);
            lineWidthPicker.setEnabled(false);
        } else {
            fontSelector.setEnabled(enabled);
            fontSizeCombo.setEnabled(enabled);
            colorPicker.setEnabled(enabled);
            lineWidthPicker.setEnabled(enabled);
        }
        // Group, ungroup and the sharing button always end disabled, whatever enabled is.
        // setEditEnabled and setVncControlEnabled turn them back on.
        toolbarButtons[groupButtonIndex].setEnabled(false);
        toolbarButtons[ungroupButtonIndex].setEnabled(false);
        toolbarButtons[vncControlButtonIndex].setEnabled(false);
    }

    public void refreshSnapshot() {
        if (snapshotControl != null)
            snapshotControl.resetState();
    }

    /**
     * Returns 0 regardless of currentMode.
     */
    public static int getDefaultMode() {
        return 0;
    }

    public void setPanelCollapsed(boolean collapsed) {
        // Inverted because a selected switch means collapsed.
        panelToggle.setSelected(!collapsed);
    }

    public boolean isPanelShown() {
        return !panelToggle.isSelected();
    }

    // Color-related methods
    public void setCurrentColor(java.awt.Color color) {
        colorPicker.setColor(color);
        // Keeps AppSettings in line with the picker, as the ColorSelected branch in
        // actionPerformed does.
        AppSettings.setColor(color); // Update global state
    }

    // Line width from a width index
    public void setLineWidth(byte lineWidth) {
        // lineWidth is a width index, turned into a width by GraphObject.widthAt for the picker.
        lineWidthPicker.setValue(GraphObject.widthAt(lineWidth));
        // Like the LineWidthSelected path, this keeps the upper five bits of the mode byte and
        // takes the width index in the low three.
        AppSettings.setWidthIndex((byte) (lineWidth | (AppSettings.getWidthIndex() & 0xf8))); // Update global state
    }

    // Index of a button by its action command
    private int indexOfCommand(String command) {
        // Linear search over the commands. For example, ModeChanged0 gives 17 (select), and an
        // unknown command gives 15 (telepointer).
        for (int i = 0; i < buttonActionCommands.length; i++)
            if (buttonActionCommands[i].equals(command))
                return i;
        return defaultButtonIndex;
    }

    // Handle additional font sizes manually
    public void itemStateChanged(ItemEvent itemEvent) {
        // JComboBox fires a DESELECTED event for the old item and a SELECTED one for the new. Only
        // the SELECTED one from the size combo is handled.
        if (itemEvent.getStateChange() != ItemEvent.SELECTED
                || itemEvent.getSource() != fontSizeCombo)
            return;
        int size = Integer.parseInt((String) fontSizeCombo.getSelectedItem());
        // The font is derived from AppSettings rather than currentFont, so setCurrentFont must
        // update AppSettings before it changes this combo.
        currentFont = AppSettings.getFont().deriveFont((float) size);
        fontSelector.setSelectedFont(currentFont);
        AppSettings.setFont(currentFont); // Update global state
        fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FontSelected"));
    }

    // Report tool mode changes and other stuff
    public void actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();
        // The toggle is checked by source before any command test.
        if (actionEvent.getSource() == panelToggle) {
            toolbarContainer.setVisible(!panelToggle.isSelected());
            // Only a PrinetoMainFrame ancestor is asked to relayout. Any other top-level container
            // just gets the visibility change.
            Container container = getTopLevelAncestor();
            // The frame only re-lays itself out when the top-level window is a PrinetoMainFrame.
            if (container instanceof PrinetoMainFrame)
                ((PrinetoMainFrame) container).relayout();
        } else if ("ColorSelected".equals(actionCommand)) {
            AppSettings.setColor(colorPicker.getColor()); // Update global state
            fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
        } else if ("LineWidthSelected".equals(actionCommand)) {
            // Same bit merge as setLineWidth. The picker's width is turned back into an index by
            // GraphObject.indexOfWidth.
            AppSettings.setWidthIndex((byte) (GraphObject
                    .indexOfWidth(lineWidthPicker.getValue()) | (AppSettings.getWidthIndex() & 0xf8))); // Update
                                                                                                // global
                                                                                                // state
            fireAction(new ActionEvent(this, 0, actionCommand));
        } else if ("FontSelected".equals(actionCommand)) {
            // setCurrentFont can already fire FontSelected through itemStateChanged, so listeners
            // may see that command more than once for one font pick.
            setCurrentFont(fontSelector.getSelectedFont());
            fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            fontSizeCombo.setSelectedItem(String.valueOf(fontSelector.getSelectedFont().getSize()));
        } else if (actionCommand.startsWith("ModeChanged")) {
            // An unknown ModeChanged command maps to the telepointer index through indexOfCommand.
            int tmpindex = indexOfCommand(actionCommand);
            // For example, with currentMode 15 and a click on select (17), button 15 is
            // deselected, currentMode becomes 17 and the event is fired. A second click on 17 sets
            // it selected again and fires nothing.
            if (currentMode >= 0) { // No mode is selected before the first click
                if (tmpindex != currentMode) {
                    toolbarButtons[currentMode].setSelected(false); // Deselect the previous tool
                } else {
                    toolbarButtons[currentMode].setSelected(true);
                }
            }
            if (tmpindex != currentMode) { // Need to protect when user clicks an
                                            // already-selected item
                // Update currentMode
                currentMode = tmpindex;
                // Fire action with value of new mode
                fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            }
        } else if (actionEvent.getSource() == zoomCombo) {
            // Options 0, 1 and 3 set fixed factors, options 4 and 5 call the frame's zoomIn and
            // zoomOut, and index 2 or any other value gives 1.0. The zoom combo's default action
            // command does not match the command tests above.
            switch (zoomCombo.getSelectedIndex()) {
                case 0:
                    viewerController.setZoom(0.5); // 50%
                    break;
                case 1:
                    viewerController.setZoom(0.75); // 75%
                    break;
                case 3:
                    viewerController.setZoom(2.0); // 200%
                    break;
                case 4: // Page
                    viewerController.zoomIn();
                    break;
                case 5: // Width
                    viewerController.zoomOut();
                    break;
                default: // 100%
                    viewerController.setZoom(1.0);
                    break;
            }
            // The bounds are recomputed after every zoom selection, because visibleRight depends
            // on the zoom factor.
            updateViewBounds();
        } else if (buttonActionCommands[followButtonIndex].equals(actionCommand)) {
            // The button's own state after the click is passed to the frame.
            boolean value = toolbarButtons[followButtonIndex].isSelected();
            setFollowActive(value);
            viewerController.setFollowPageChanges(value);
        } else if (buttonActionCommands[leadButtonIndex].equals(actionCommand)) {
            boolean value = toolbarButtons[leadButtonIndex].isSelected();
            setLeadActive(value);
            viewerController.setLeadPageChanges(value);
        } else {
            // Otherwise, just fire as it comes (menu item, toolbar button)
            fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
        }
    }

    /**
     * These static getters return the values from the latest updateViewBounds call by any
     * instance, or 0 before the first call.
     */
    public static int getVisibleRight() {
        return visibleRight;
    }

    public static int getVisibleHeight() {
        return visibleHeight;
    }

    private void applyZoomSelection() {
        // Only Page and Width are re-applied on resize. Fixed factors stay as they are, but the
        // bounds are still recomputed.
        int option = zoomCombo.getSelectedIndex();
        if (option == 4)
            viewerController.zoomIn();
        else if (option == 5)
            viewerController.zoomOut();

        updateViewBounds();
    }

    // Update static values with page situation
    private void updateViewBounds() {
        // For example, view x 100, extent width 820 and zoom 2.0 give (100 + 820 - 20) / 2.0 =
        // 450.
        visibleRight = (int) Math
                .round((scrollViewport.getViewPosition().x + scrollViewport.getExtentSize().width - 20)
                        / viewerController.getZoom());
        visibleHeight = scrollViewport.getExtentSize().height - 40;
    }

    // ActionListener stuff
    public void addActionListener(ActionListener listener) {
        // AWTEventMulticaster chains listeners, so fireAction delivers to each registered listener
        // through one call.
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }

    /**
     * Delivery is synchronous on the calling thread.
     */
    public void fireAction(ActionEvent actionEvent) {
        // Fire command to all actionListeners
        if (actionListener != null)
            actionListener.actionPerformed(actionEvent);
    }

    public void resetSelectTool() {
        // doClick runs actionPerformed, so this goes through the normal mode-change path and
        // notifies listeners if the mode changes.
        toolbarButtons[selectButtonIndex].doClick();
    }

    public void resetTelepointerMode() {
        toolbarButtons[telepointerButtonIndex].doClick();
    }

    public void setSelectEnabled(boolean enabled) {
        // The enabled flag is applied to the undo button.
        toolbarButtons[undoButtonIndex].setEnabled(enabled);
    }

    public void setTextEnabled(boolean enabled) {
        // The enabled flag is applied to the paste button.
        toolbarButtons[pasteButtonIndex].setEnabled(enabled);
    }

    public void resetTelepointerState() {
        // Reinitialize active state
        toolbarButtons[telepointerButtonIndex].doClick();
    }

    public void doNothing() {
    }

    public void setVncEnabled(boolean enable) {
        // Nothing changes while vncButton is null. A sharing restriction forces it off, a null
        // server leaves it unchanged, and otherwise it needs VNCServerNative.loaded as well as
        // enable.
        VNCServer vncServer = VncManager.getInstance().getVncServer();
        if (vncButton != null) {
            if (viewerController.isSharingRestricted()) {
                vncButton.setEnabled(false);
            } else if (vncServer != null) {
                vncButton.setEnabled(VNCServerNative.loaded && enable);
            }
        }
    }

    /**
     * Sets the system look and feel, ignoring any failure, then packs and shows a frame holding a
     * toolbar built with null frame, viewport and data sink.
     */
    public static void showDemo(String aargh[]) {
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        javax.swing.JFrame window = new javax.swing.JFrame("Toolbar");
        window.getContentPane().add(new WhiteboardToolbar(null, null, null));
        window.pack();
        window.setVisible(true);
    }

    /**
     * Static entry point used by the viewport resize listener to reach the private
     * applyZoomSelection.
     */
    public static void refreshZoom(WhiteboardToolbar cookbook) {
        cookbook.applyZoomSelection();
    }
}
