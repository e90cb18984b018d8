/*
 * Shows a video component in a main-frame window, or a logo panel while there is none, inside a
 * video panel whose size follows a zoom factor of 0.5, 1.0 or 2.0 picked from a size menu.
 * setTarget swaps the shown component, hooks this frame's mouse and focus listeners onto it, and
 * schedules a timer callback that reaches combine and refreshes the status label from the last
 * setSizeValue. applyZoom turns a factor into the renderer size and the video panel dimensions;
 * resetZoom, setActive, the size menu actions and, while active, setZoom all call it. The active
 * flag gates resizing: while it is false, applyZoom leaves the panel dimensions alone, fixGeometry
 * does nothing and setResizable only records its flag. storeLayout and fixGeometry save and
 * restore the frame under one key, and a popup menu edits the follow and resize options in the
 * video preferences.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

public class VideoFrame extends PrinetoMainFrame
        implements ActionListener, Combiner, KeyListener, MouseListener, FocusListener {

    private static final String sizeMenuName;
    private static final char sizeMenuMnemonic;
    private static final String largeSizeName;
    private static final char largeSizeMnemonic;
    private static final String normalSizeName;
    private static final char normalSizeMnemonic;
    private static final String smallSizeName;
    private static final char smallSizeMnemonic;
    private static final String followButtonName;
    private static final String resizableButtonName;
    private static final String displayTitle;
    private static final String zeroBpsText;
    private static final String toolImagePath = "prineto/img/video_tool.jbm";
    private static final String videoKey = "prineto.video";
    /**
     * Large is exactly twice the normal 352x288 size and small exactly half of it, matching the
     * zoom factors 2.0 and 0.5.
     */
    public static final int LARGE_HEIGHT = 576;
    public static final int LARGE_WIDTH = 704;
    public static final int NORMAL_HEIGHT = 288;
    public static final int NORMAL_WIDTH = 352;
    public static final int SMALL_WIDTH = 176;
    public static final int SMALL_HEIGHT = 144;
    /**
     * Marker passed to the timer together with this frame; combine recognises its own callback by
     * comparing src with it by identity.
     */
    private static final Object requestKey;
    private static final int requestTimeout = 2000;
    /**
     * Last value given through setSizeValue; it reaches the status label only when the timer
     * callback arrives in combine.
     */
    private int sizeValue = 0;
    private VideoPreferences settings;
    public String description;
    public javax.swing.JMenu sizeMenu;
    public javax.swing.JCheckBoxMenuItem largeSizeItem;
    public javax.swing.JCheckBoxMenuItem normalSizeItem;
    public javax.swing.JCheckBoxMenuItem smallSizeItem;
    public javax.swing.ButtonGroup sizeGroup;
    public LogoPanel logoPanel = null;
    public VideoPanel2 videoPanel;
    public PrinetoRenderer renderer;
    public javax.swing.JLabel statusLabel = null;
    public static java.awt.Image toolImage;
    public Object requestHandle;
    public String title;
    public java.awt.event.KeyListener keyListener;
    /**
     * Every applyZoom call stores its factor here; fixGeometry sets it from the stored width and
     * refreshZoom reapplies it.
     */
    public double zoomFactor = 1.0;
    private boolean active;
    private boolean resizable;
    private javax.swing.JPopupMenu contextMenu;
    private javax.swing.JCheckBoxMenuItem followItem;
    private javax.swing.JCheckBoxMenuItem resizableItem;
    private java.awt.Component target;

    static {
        java.util.ResourceBundle dialogBundle = Messages.getBundle();
        java.util.ResourceBundle labelBundle = Messages.getBundle();
        java.util.ResourceBundle menuBundle = Messages.getBundle();
        java.util.ResourceBundle mnemonicBundle = Messages.getBundle();

        sizeMenuName = menuBundle.getString("sizeMenuName");
        // charAt(0) takes the first character of each entry, so an empty mnemonic or a missing key
        // makes this initializer throw and the class fail to load.
        sizeMenuMnemonic = mnemonicBundle.getString("sizeMenuMnemonic").charAt(0);
        largeSizeName = menuBundle.getString("sizeMenuItemLargeName");
        largeSizeMnemonic = mnemonicBundle.getString("sizeMenuItemLargeMnemonic").charAt(0);
        normalSizeName = menuBundle.getString("sizeMenuItemNormalName");
        normalSizeMnemonic = mnemonicBundle.getString("sizeMenuItemNormalMnemonic").charAt(0);
        smallSizeName = menuBundle.getString("sizeMenuItemSmallName");
        smallSizeMnemonic = mnemonicBundle.getString("sizeMenuItemSmallMnemonic").charAt(0);

        followButtonName = dialogBundle.getString("videoFollowButtonName");
        resizableButtonName = dialogBundle.getString("windowResizableButtonName");

        displayTitle = dialogBundle.getString("videoDisplayTitle");

        zeroBpsText = labelBundle.getString("zeropBpsLabel");

        requestKey = new Object();

        try {
            toolImage = ImageLoader.getResourceImage(toolImagePath);
        } catch (Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }
    }

    public VideoFrame() {
        settings = PreferencesDialog.getInstance().getVideoPreferences();
        logoPanel = new LogoPanel();
        videoPanel = new VideoPanel2(this);

        // The logo stays in the panel until setTarget hands over a component, and it comes back
        // whenever the target is cleared.
        videoPanel.setVideoComponent(logoPanel);

        sizeMenu = UiStyles.createMenu(sizeMenuName);
        sizeMenu.setMnemonic(sizeMenuMnemonic);
        largeSizeItem = UiStyles.createCheckBoxMenuItem(largeSizeName);
        largeSizeItem.setMnemonic(largeSizeMnemonic);
        normalSizeItem = UiStyles.createCheckBoxMenuItem(normalSizeName);
        normalSizeItem.setMnemonic(normalSizeMnemonic);
        smallSizeItem = UiStyles.createCheckBoxMenuItem(smallSizeName);
        smallSizeItem.setMnemonic(smallSizeMnemonic);

        sizeGroup = new javax.swing.ButtonGroup();
        sizeGroup.add(smallSizeItem);
        sizeGroup.add(normalSizeItem);
        sizeGroup.add(largeSizeItem);

        statusLabel = new javax.swing.JLabel(zeroBpsText);
        statusLabel.setOpaque(false);

        // Under Linux the small item is left out of the menu, yet it is still grouped and listened
        // to, and fixGeometry may still select it.
        if (!OS.isLinux()) {
            sizeMenu.add(smallSizeItem);
        }
        sizeMenu.add(normalSizeItem);
        sizeMenu.add(largeSizeItem);
        largeSizeItem.addActionListener(this);
        normalSizeItem.addActionListener(this);
        smallSizeItem.addActionListener(this);

        addMenu(sizeMenu);
        removeEditMenu();

        // Create the top panel
        JPanel topPanel;
        if (OS.isMacintosh()) {
            topPanel = new JPanel();
            topPanel.setOpaque(false);
        } else {
            topPanel = new XpThemePanel();
        }

        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();

        topPanel.setLayout(layout);
        c.insets = new java.awt.Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.anchor = java.awt.GridBagConstraints.NORTH;

        int pad = 0;

        if (OS.isBrushedMetal() && !TimeBomb.verbose) {
            pad = 8;
        }

        layout.setConstraints(videoPanel, c);
        topPanel.add(videoPanel);

        /*
        Get the status content
         */
        JPanel statusPanel = getStatusPanel();
        statusPanel.setLayout(new BorderLayout());

        statusPanel.add(statusLabel, BorderLayout.CENTER);

        setMenusLightWeighted(false);
        getContentPane().add(topPanel, java.awt.BorderLayout.CENTER);

        this.pack();

        // Keys pressed in the status or video panel reach this frame, which passes them to its
        // single keyListener.
        statusPanel.addKeyListener(this);
        videoPanel.addKeyListener(this);
        logoPanel.addMouseListener(this);
        // Calling the superclass directly bypasses this class's setResizable. The window therefore
        // starts at a fixed size, and only the Shift+Alt+click toggle in mousePressed changes
        // that.
        super.setResizable(false);
    }

    public void setPanelMode(int mode) {
        videoPanel.setSpacing(mode);
    }

    public void setPanelHandles(SplitPane vertical, SplitPane horizontal) {
        videoPanel.setSplitPanes(vertical, horizontal);
    }

    public void setActive(boolean active) {
        // active is set before applyZoom(1.0), so activating sizes the panel to normal zoom.
        // Preferences are fetched lazily, and if they are still missing, advanced rendering is
        // left unchanged.
        this.active = active;
        videoPanel.setBorderless(active);
        applyZoom(1.0);
        if (settings == null) {
            settings = PreferencesDialog.getInstance().getVideoPreferences();
            if (settings == null) {
                return;
            }
        }
        settings.setAdvancedRendering(active);
    }

    public java.awt.Insets getInsets() {
        java.awt.Insets i = super.getInsets();
        // Under brushed metal the left, right and bottom insets become 6, while the top inset is
        // kept.
        if (OS.isBrushedMetal()) {
            return new java.awt.Insets(i.top, 6, 6, 6);
        } else {
            return i;
        }
    }

    public void setToolsEnabled(boolean enabled) {
        PrinetoMainFrame.enableTools(myName, enabled);
    }

    public void clearTarget() {
        setTarget((java.awt.Component) null);
    }

    public void setResizable(boolean resizable) {
        // While inactive, only the flag changes. When active, the size menu is enabled to match,
        // and switching resizing off returns to normal zoom.
        if (active) {
            if (OS.isMacintosh()) {
                getJMenuBar().remove(sizeMenu);
                addMenu(sizeMenu);
            }
            sizeMenu.setEnabled(resizable);
            if (!resizable) {
                resetZoom();
            }
            pack();
            pack();
        }
        this.resizable = resizable;
    }

    public void setRenderer(PrinetoRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            // The media size is forced to the normal 352x288 first. A video panel that is
            // currently 176 wide then gets half zoom; any other width gets full zoom.
            renderer.setMediaSize(VideoFrame.NORMAL_WIDTH, VideoFrame.NORMAL_HEIGHT);
        }
        if (videoPanel.getVideoSize().width == 176) {
            setZoom(0.5);
        } else {
            setZoom(1.0);
        }
    }

    // -- Component Methods

    public String getTitle() {
        return title;
    }

    public void setBaseTitle(String name) {
        setTitle(name);
    }

    public void storeLayout() {
        setInWorkspace(isShowing(), videoKey);
        // bounds, when present, keeps its position but takes the video panel's inner size. A
        // 360x296 panel with 4-pixel insets on each side stores 352x288, which fixGeometry maps
        // back to normal size.
        if (bounds != null) {
            java.awt.Insets insets = videoPanel.getInsets();
            bounds.setBounds(bounds.x, bounds.y,
            videoPanel.getSize().width - insets.left - insets.right,
            videoPanel.getSize().height - insets.top - insets.bottom);
        }
        saveGeometry(videoKey);
    }

    // Restores the stored location and picks the size step that fits the stored width
    public void fixGeometry() {
        if (active) {
            java.awt.Rectangle b = getGeometry(videoKey);
            // With no stored geometry, the frame opens at normal size, centred on the screen.
            if (b == null) {
                java.awt.Insets insets = videoPanel.getInsets();
                videoPanel.setVideoDimensions(VideoFrame.NORMAL_WIDTH + insets.left + insets.right,
                        VideoFrame.NORMAL_HEIGHT + insets.top + insets.bottom);
                pack();
                setLocation(DialogPositioner.centerOnScreen(getSize()));
            } else {
                setLocation(b.x, b.y);
                int width;
                int height;
                // The stored width picks the step: below 352 gives small, 352 up to 703 gives
                // normal, and 704 or more gives large. For example, 500 gives 352x288 at zoom 1.0.
                // A frame that is not resizable always gets normal.
                if (resizable) {
                    if (b.width < 352) {
                        width = 176;
                        height = 144;
                        smallSizeItem.setSelected(true);
                        zoomFactor = 0.5;
                    } else if (b.width >= 352 && b.width < 704) {
                        width = 352;
                        height = 288;
                        normalSizeItem.setSelected(true);
                        zoomFactor = 1.0;
                    } else {
                        largeSizeItem.setSelected(true);
                        width = 704;
                        height = 576;
                        zoomFactor = 2.0;
                    }
                } else {
                    width = 352;
                    height = 288;
                    normalSizeItem.setSelected(true);
                    zoomFactor = 1.0;
                }
                java.awt.Insets insets = videoPanel.getInsets();
                videoPanel.setVideoDimensions(width + insets.left + insets.right,
                        height + insets.top + insets.bottom);
                pack();
                pack();
            }
            // The frame is shown only if getInWorkspace reports the key as set and
            // TimeBomb.verbose is false.
            if (!getInWorkspace(videoKey) || TimeBomb.verbose) {
                setVisible(false);
            } else {
                setVisible(true);
            }

        }
    }

    public void ensurePopupMenu() {
        // Without video preferences no menu is built, and mousePressed then returns early because
        // contextMenu is still null.
        if (settings == null) {
            settings = PreferencesDialog.getInstance().getVideoPreferences();
            if (settings == null) {
                return;
            }
        }

        if (contextMenu == null) {
            contextMenu = UiStyles.createPopupMenu();

            followItem = UiStyles.createCheckBoxMenuItem(followButtonName);
            resizableItem = UiStyles.createCheckBoxMenuItem(resizableButtonName);

            followItem.addActionListener(this);
            resizableItem.addActionListener(this);

            contextMenu.add(followItem);
            contextMenu.add(resizableItem);

            contextMenu.setLightWeightPopupEnabled(false);
        }
    }

    public java.awt.Dimension getPanelSize() {
        return videoPanel.getSize();
    }

    public void setTarget(java.awt.Component component) {
        // Any pending label refresh is cancelled and the old target is detached before a new one
        // is taken, so only the current target reports mouse and focus events here.
        if (requestHandle != null) {
            TimerService.getInstance().cancel(requestHandle);
        }
        if (target != null) {
            target.removeMouseListener(this);
            target.removeFocusListener(this);
            target = null;
        }
        // A null component restores the logo, the initial status text and the session title.
        if (component == null) {
            videoPanel.setVideoComponent(logoPanel);
            statusLabel.setText(zeroBpsText);
            setTitle(PrinetoMainFrame.getSessionTitle());
        } else {
            requestHandle = TimerService.getInstance().schedule(this, requestKey, requestTimeout);
            videoPanel.setVideoComponent(component);
            
            // Removing before adding keeps this frame registered at most once, even when the
            // component already had these listeners.
            component.removeMouseListener(this);
            component.addMouseListener(this);
            component.removeFocusListener(this);
            component.addFocusListener(this);
            target = component;
            
        }
    }

    public void relayout() {
        this.pack();
        this.pack();
    }

    private void updateSizeLabel(java.lang.Integer size) {
        statusLabel.setText(" " + ChannelRegistry.describe(size, RtpConstants.MEDIA_VIDEO, true) + " ");
    }

    public void refreshZoom() {
        applyZoom(zoomFactor);
    }

    public void setZoom(double factor) {
        if (renderer != null) {
            // Only half zoom uses decimation 2; any other factor resets it to 1.
            if (factor == 0.5) {
                renderer.setDecimate(2);
            } else {
                renderer.setDecimate(1);
            }
            // Scales the media size: with 352x288 and factor 2.0, the renderer gets 704x576. The
            // compound assignment truncates any fraction back to int.
            java.awt.Dimension scaleSize = renderer.getMediaSize();
            scaleSize.width *= factor;
            scaleSize.height *= factor;
            renderer.setSize(scaleSize.width, scaleSize.height);
            videoPanel.getInsets();
            if (active) {
                // Half zoom goes with decimation 2 and is applied as given; any other factor keeps
                // the zoom chosen in the size menu.
                applyZoom(factor == 0.5 ? factor : zoomFactor);
            }
        }
    }

    // Apply a zoom factor and changes the size
    public java.awt.Dimension applyZoom(double factor) {
        // Every call stores the factor, even while inactive, so refreshZoom and setZoom can later
        // reapply it.
        this.zoomFactor = factor;
        java.awt.Dimension scaleSize = null;
        if (renderer != null) {
            scaleSize = renderer.getMediaSize();
            scaleSize.width *= factor;
            scaleSize.height *= factor;
            // A renderer with no media yet reports 0x0 and falls back to the normal size times the
            // factor; for example, 0.5 gives 176x144.
            if (scaleSize.width == 0 && scaleSize.height == 0) {
                scaleSize = null;
            }
        }
        if (scaleSize == null) {
            scaleSize = new java.awt.Dimension((int) (VideoFrame.NORMAL_WIDTH * factor), (int) (VideoFrame.NORMAL_HEIGHT * factor));
        }

        if (renderer != null) {
            // Decimation is set only for half zoom and is never reset here. Callers that leave
            // half zoom therefore reset it to 1 themselves, as resetZoom and the size menu actions
            // do.
            if (factor == 0.5) {
                renderer.setDecimate(2);
            }
            renderer.setSize(scaleSize.width, scaleSize.height);
        }

        java.awt.Insets insets = videoPanel.getInsets();
        // While inactive, only the zoom factor and renderer size change; the panel keeps its
        // dimensions.
        if (active) {
            videoPanel.setVideoDimensions(scaleSize.width + insets.left + insets.right,
                    scaleSize.height + insets.top + insets.bottom);
        }

        videoPanel.invalidate();
        pack();
        pack();
        // Returns the video size without insets, which the small-size action uses as the toolbar
        // width.
        return scaleSize;
    }

    public void resetZoom() {
        if (renderer != null) {
            renderer.setDecimate(1);
        }
        applyZoom(1.0);
        normalSizeItem.setSelected(true);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == smallSizeItem) {
            // Half zoom also narrows the toolbar to the scaled video width, keeping its height.
            java.awt.Dimension scaleSize = applyZoom(0.5);
            setToolBarSize(scaleSize.width, getToolBarSize().height);
        } else if (e.getSource() == normalSizeItem) {
            // Normal resets decimation before applyZoom and large resets it after. Since applyZoom
            // sets decimation only for 0.5, both end at 1.
            if (renderer != null) {
                renderer.setDecimate(1); // Always reset the decimate
            }
            applyZoom(1.0);
        } else if (e.getSource() == largeSizeItem) {
            applyZoom(2.0);
            if (renderer != null) {
                renderer.setDecimate(1); // Always reset the decimate
            }
        } else if (e.getSource() == followItem) {
            // These items exist only after ensurePopupMenu has found preferences, so settings is
            // non-null here.
            settings.setVideoFollowsAudioOptions(followItem.isSelected(), true, true);
        } else if (e.getSource() == resizableItem) {
            settings.setResizeVideoWindowOptions(resizableItem.isSelected(), true, true);
        }

    }

    // Combiner interface
    public void setSizeValue(int v) {
        sizeValue = v;
    }

    // Called back by the timer; requestKey marks a status label refresh
    public Object combine(Object dst, Object src) {
        // Only the callback marked with requestKey updates the label; the return value is always
        // null.
        if (src == requestKey) {
            updateSizeLabel(new java.lang.Integer(sizeValue));
        }
        return null;
    }

    // Keyboard Methods 
    public void keyPressed(KeyEvent e) {
        if (keyListener != null) {
            keyListener.keyPressed(e);
        }
    }

    public void keyReleased(KeyEvent e) {
        if (keyListener != null) {
            keyListener.keyReleased(e);
        }
    }

    public void keyTyped(KeyEvent e) {
        if (OS.isUnix() && e.getModifiers() == KeyEvent.CTRL_MASK) {
        }
        if (keyListener != null) {
            keyListener.keyTyped(e);
        }
    }

    /**
     * Keeps a single listener, replacing any earlier one, and registers nothing with AWT for the
     * frame itself.
     */
    public void addKeyListener(KeyListener l) {
        this.keyListener = l;
    }

    public void removeKeyListener(KeyListener l) {
        if (keyListener == l) {
            keyListener = null;
        }
    }

    public void setTitle(String text) {
        // The given text is placed into the localized display pattern, and getTitle returns that
        // formatted result rather than the raw text.
        title = Messages.format(displayTitle, text);
        super.setTitle(title);
    }

    //------------------------------------------------------------------------

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        java.awt.Point p;
        // A popup trigger refreshes the check states from preferences each time the menu opens.
        // The resize item is enabled only while active with frame grabbing on.
        if (UiStyles.isPopupTrigger(e)) {
            ensurePopupMenu();
            if (contextMenu == null) {
                return;
            }
            followItem.setSelected(settings.isVideoFollowsAudio());
            followItem.setEnabled(settings.isVideoFollowsAudioEditable());
            resizableItem.setSelected(settings.isResizeVideoWindow());
            resizableItem.setEnabled(active && settings.isFrameGrabbingEnabled());
            // The event point is in source coordinates, so the source's screen location is added
            // before placement.
            p = ((java.awt.Component) e.getSource()).getLocationOnScreen();
            p = DialogPositioner.placeAtAnchor(contextMenu.getPreferredSize(), e.getX() + p.x, e.getY() + p.y, 1, 1);
            contextMenu.setInvoker(getTopFrame());
            contextMenu.setLocation(p.x, p.y);
            contextMenu.setVisible(true);
        } else if (e.getModifiers() == (java.awt.event.MouseEvent.SHIFT_MASK |
                java.awt.event.MouseEvent.ALT_MASK |
                java.awt.event.MouseEvent.BUTTON1_MASK)) {
            // Exactly Shift+Alt with the left button toggles window resizing through the
            // superclass, bypassing this class's setResizable.
            super.setResizable(!super.isResizable());
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    // Focus
    public void focusGained(FocusEvent e) {
        requestFocus();
    }

    public void focusLost(FocusEvent e) {
    }

    // Bottom VCR Panel
    public void showVCRPanel(javax.swing.JPanel panel, boolean show) {
        // The panel goes below the video, and pack resizes the frame to include or drop it.
        if (show) {
            getContentPane().add(panel, java.awt.BorderLayout.SOUTH);
        } else {
            getContentPane().remove(panel);
        }
        pack();
    }

    // -- Test
    public static void main(String argv[]) {
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        VideoFrame f = new VideoFrame();
        f.setVisible(true);
    }
}
