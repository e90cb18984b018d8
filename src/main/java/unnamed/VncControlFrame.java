/*
 * Runs the application sharing control window: start, stop and eject buttons, a logo area, and a
 * combo box of channel members who may be given remote control. The start and stop buttons fire
 * "VNCServer->started" and "VNCServer->stopped" action events to listeners added through
 * addActionListener. showComponent must supply a component before start is pressed, because
 * starting swaps that component into the logo area. selectedItem holds the member who currently
 * has control. Choosing a member calls VncManager.removeRemoteUser with its id and addRemoteUser
 * for the previous holder, and stopping or the holder leaving gives control back. Channel
 * membership callbacks add and remove combo entries, keyed by event type in userItems.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

/**
 * Acts as its own ActionListener for the buttons and the combo box, and as an AudioEventListener2
 * for membership callbacks.
 */
public class VncControlFrame extends PrinetoMainFrame implements ActionListener, AudioEventListener2 {
    private static final String vncStartIconPath = "prineto/img/vnc_start.jbm";
    private static final String vncStopIconPath = "prineto/img/vnc_stop.jbm";
    private static final String vncEjectIconPath = "prineto/img/vnc_eject.jbm";
    private static final String vncControlIconPath = "prineto/img/vnc_control.jbm";
    private ImageToggleButton startButton;
    private ImageToggleButton stopButton;
    private ImageToggleButton returnButton;
    private ActionListener actionListener;
    private LogoPanel logoPanel;
    private JComponent currentLogoComponent;
    private JComponent pendingComponent;
    private JLabel statusLabel;
    private JComboBox userComboBox;
    private JPanel logoContainer;
    /**
     * Sentinel entry with id 0 that stays in the combo; code compares against it by reference.
     */
    private Choice noBodyItem;
    private Image startImage;
    private Image stopImage;
    private Image ejectImage;
    private Image controlImage;
    /**
     * Null when nobody holds control; otherwise the entry whose id was last passed to
     * removeRemoteUser.
     */
    private Choice selectedItem;
    /**
     * Maps each member key (the event type as Integer) to its single Choice, so a member is listed
     * once.
     */
    private Hashtable userItems;
    private SortedListModel comboModel;
    private ResourceBundle messages;
    private SharingPanel closeHandler;
    private JPanel jPanel1;
    private JPanel buttonPanel;
    private JPanel userPanel;

    public VncControlFrame() {
        this.messages = Messages.getBundle();
        if (OS.isMacintosh()) {
            this.jPanel1 = new JPanel();
        } else {
            this.jPanel1 = new XpThemePanel();
        }

        // An exception stops loading at that image, so it and any later images stay null while
        // construction continues.
        try {
            this.startImage = ImageLoader.getResourceImage("prineto/img/vnc_start.jbm");
            this.stopImage = ImageLoader.getResourceImage("prineto/img/vnc_stop.jbm");
            this.ejectImage = ImageLoader.getResourceImage("prineto/img/vnc_eject.jbm");
            this.controlImage = ImageLoader.getResourceImage("prineto/img/vnc_control.jbm");
        } catch (Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }

        if (OS.isMacintosh()) {
            this.startButton = new MacButton(true);
            this.stopButton = new MacButton(false);
            this.returnButton = new MacButton(false);
        } else {
            this.startButton = new XpButton(true);
            this.stopButton = new XpButton(false);
            this.returnButton = new XpButton(false);
        }

        this.startButton.setIcon(this.startImage);
        this.startButton.addActionListener(this);
        this.startButton.setFocusable(false);
        this.startButton.setToolTipText(this.messages.getString("startApplicationSharingTooltip"));
        this.startButton.setMargin(new Insets(0, 0, 0, 0));
        this.stopButton.setIcon(this.stopImage);
        this.stopButton.addActionListener(this);
        this.stopButton.setFocusable(false);
        this.stopButton.setToolTipText(this.messages.getString("stopApplicationSharingTooltip"));
        this.stopButton.setMargin(new Insets(0, 0, 0, 0));
        this.returnButton.setIcon(this.ejectImage);
        this.returnButton.addActionListener(this);
        this.returnButton.setFocusable(false);
        this.returnButton.setToolTipText(this.messages.getString("returnButtonTooltip"));
        this.returnButton.setMargin(new Insets(0, 0, 0, 0));
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.logoContainer = new JPanel();
        this.logoContainer.setOpaque(false);
        this.logoContainer.setBorder(new BevelBorder(BevelBorder.LOWERED));
        this.logoContainer.setLayout(new BorderLayout());
        this.logoPanel = new LogoPanel("prineto/img/vnclogo.jbm");
        this.currentLogoComponent = this.logoPanel;
        // The current logo size becomes the preferred size of whatever component later replaces
        // it.
        this.logoPanel.setPreferredSize(new Dimension(352, 288));
        this.logoPanel.setMinimumSize(new Dimension(176, 144));
        this.logoContainer.add(this.logoPanel, "Center");
        this.jPanel1.setLayout(layout);
        // The logo area takes all spare space.
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        constraints.insets = new Insets(0, 0, 0, 0);
        layout.setConstraints(this.logoContainer, constraints);
        this.jPanel1.add(this.logoContainer);
        // Moves to the next grid row for the status and button panel.
        ++constraints.gridy;
        // With weighty 0, the rows below the logo keep their natural height.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weighty = 0.0D;
        constraints.insets = new Insets(5, 5, 5, 5);
        JPanel controlPanel = new JPanel(new BorderLayout(0, 0));
        controlPanel.setOpaque(false);
        // A single space gives the label a line of height before any status text arrives.
        this.statusLabel = new JLabel(" ");
        controlPanel.add(this.statusLabel, "North");
        this.buttonPanel = new JPanel();
        this.buttonPanel.setOpaque(false);
        this.buttonPanel.add(this.startButton);
        this.buttonPanel.add(this.stopButton);
        this.buttonPanel.add(this.returnButton);
        controlPanel.add(this.buttonPanel, "Center");
        layout.setConstraints(controlPanel, constraints);
        this.jPanel1.add(controlPanel);
        ++constraints.gridy;
        // The top inset is zero because the row above already has a 5 pixel bottom inset.
        constraints.insets = new Insets(0, 5, 5, 5);
        this.userPanel = new JPanel();
        this.userPanel.setOpaque(false);
        JLabel controlLabel = new JLabel(this.messages.getString("allowControlToName"), new ImageIcon(this.controlImage), JLabel.LEFT);
        controlLabel.setToolTipText(this.messages.getString("passControlToUserTooltip"));
        // Id 0 matches getNoBodyId.
        this.noBodyItem = new Choice(new Integer(0), this.messages.getString("noBodyName"));
        this.comboModel = new SortedListModel(this.noBodyItem);
        this.userComboBox = UiStyles.createComboBox();
        this.userComboBox.setModel(this.comboModel);
        this.userComboBox.setToolTipText(this.messages.getString("passControlToUserTooltip"));
        // A heavyweight popup avoids the list being drawn behind heavyweight components in the
        // window.
        this.userComboBox.setLightWeightPopupEnabled(false);
        this.userItems = new Hashtable();
        // Selecting before the listener is added keeps construction from reaching the combo branch
        // of actionPerformed.
        this.userComboBox.setSelectedItem(this.noBodyItem);
        this.userComboBox.addActionListener(this);
        ChannelRegistry.getInstance().addListener(this, true);
        this.userPanel.setLayout(new BorderLayout(5, 0));
        this.userPanel.add(controlLabel, "West");
        this.userPanel.add(this.userComboBox, "Center");
        layout.setConstraints(this.userPanel, constraints);
        this.jPanel1.add(this.userPanel);
        // Control cannot be handed out until sharing starts.
        this.setControlsEnabled(false);
        this.setTitle(this.messages.getString("vncControlName"));
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(this.jPanel1, "Center");
        this.pack();
        this.removeEditMenu();
    }

    @Override
    public Insets getInsets() {
        // On the Mac the left, right and bottom insets become 6 pixels; the top inset is kept.
        if (OS.isMacintosh()) {
            Insets insets = super.getInsets();
            return new Insets(insets.top, 6, 6, 6);
        } else {
            return super.getInsets();
        }
    }

    public void setCloseHandler(SharingPanel handler) {
        this.closeHandler = handler;
    }

    private void setControlsEnabled(boolean enabled) {
        this.userComboBox.setEnabled(enabled);
    }

    public void setStatusFlag(String status, boolean flag) {
    }

    /**
     * The id of the participant holding control, or the nobody id when nobody does.
     */
    public int getControllerId() {
        // For example, after choosing the member keyed 12 this returns 12; after stop or that
        // member leaving it returns 0.
        return this.selectedItem == null ? this.getNoBodyId() : this.selectedItem.id.intValue();
    }

    public int getNoBodyId() {
        return 0;
    }

    public String getTitleText() {
        return "";
    }

    /**
     * Only stores the component; the swap happens when the start button is pressed.
     */
    public void showComponent(String text, JComponent component) {
        this.statusLabel.setText(text);
        this.pendingComponent = component;
    }

    /**
     * Giving the new component the old component's current size keeps the window from changing
     * size. invalidate and validate then lay out the container again.
     */
    private void swapLogoComponent() {
        this.logoContainer.remove(this.currentLogoComponent);
        this.pendingComponent.setPreferredSize(this.currentLogoComponent.getSize());
        this.currentLogoComponent = this.pendingComponent;
        this.logoContainer.add(this.pendingComponent, "Center");
        this.logoContainer.invalidate();
        this.logoContainer.validate();
    }

    public void setStatusEnabled(boolean enabled) {
    }

    public void addActionListener(ActionListener listener) {
        // AWTEventMulticaster chains listeners and accepts a null starting value, so the first add
        // needs no special case.
        this.actionListener = AWTEventMulticaster.add(this.actionListener, listener);
    }

    public void fireActionEvent(ActionEvent event) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(event);
        }

    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == this.startButton) {
            // A click on an already selected toggle clears it, so it is selected again and nothing
            // else runs; only the stop button ends sharing.
            if (!this.startButton.isSelected()) {
                this.startButton.setSelected(true);
                return;
            }

            this.swapLogoComponent();
            this.setControlsEnabled(true);
            this.fireActionEvent(new ActionEvent(this.startButton, 0, "VNCServer->started"));
        } else if (event.getSource() == this.stopButton) {
            // Stop acts only while sharing is running. Any member with control gets it back, and
            // the combo returns to nobody.
            if (this.startButton.isSelected()) {
                this.startButton.setSelected(false);
                if (this.selectedItem != null) {
                    VncManager.getInstance().addRemoteUser(this.selectedItem.id);
                    this.userComboBox.setSelectedItem(this.noBodyItem);
                    this.selectedItem = null;
                }

                this.setControlsEnabled(false);
                this.fireActionEvent(new ActionEvent(this.stopButton, 0, "VNCServer->stopped"));
            }
        } else if (event.getSource() == this.returnButton) {
            this.doClose();
        } else if (event.getSource() == this.userComboBox) {
            // Three cases: a new member, a return to nobody, or the same entry again, which does
            // nothing.
            Choice chosen = (Choice)this.userComboBox.getSelectedItem();
            // Switching from member A to member B adds A back, removes B, and records B as the
            // holder.
            if (chosen != this.noBodyItem && chosen != this.selectedItem) {
                if (this.selectedItem != null) {
                    VncManager.getInstance().addRemoteUser(this.selectedItem.id);
                }

                VncManager.getInstance().removeRemoteUser(chosen.id);
                this.selectedItem = chosen;
            } else if (chosen == this.noBodyItem && this.selectedItem != null) {
                VncManager.getInstance().addRemoteUser(this.selectedItem.id);
                this.selectedItem = null;
            }
        }

    }

    /**
     * Puts the window in the top right corner of the screen.
     */
    public void repositionWindow() {
        Rectangle bounds;
        // When the window is showing, the bounds of the screen it is on are used; otherwise the
        // first screen minus its insets. For example, a screen at x 0 that is 1920 wide, with a
        // 400 wide window, gives x 1520.
        if (this.isShowing()) {
            bounds = ScreenUtils.getBoundsForComponent(this, true);
        } else {
            bounds = ScreenUtils.getScreenBounds()[0];
            Insets insets = ScreenUtils.getScreenInsets()[0];
            bounds.x += insets.left;
            bounds.y += insets.top;
            bounds.width -= insets.left + insets.right;
            bounds.height -= insets.top + insets.bottom;
        }

        this.setLocation(bounds.x + bounds.width - this.getSize().width, bounds.y);
    }

    /**
     * doClick runs the stop branch of actionPerformed as if the user had clicked it.
     */
    public void resetStopButton() {
        this.stopButton.doClick();
    }

    /**
     * Only events whose name equals MEDIA_WB_RELIABLE are handled. The member key comes from
     * event.getType().
     */
    public void onEventJoined(MemberEvent event) {
        if (RtpConstants.MEDIA_WB_RELIABLE.equals(event.getName())) {
            String name = null;
            if (event.getMember() != null) {
                name = event.getMember().name;
                if (name != null) {
                    // Lowercasing makes the prefix check below ignore case, so "[R]x" and "MVCR1"
                    // are also skipped.
                    name = name.toLowerCase();
                }
            }

            // Members without a name or with one of the reserved prefixes are not offered control
            if (name == null || name.startsWith("[r]") || name.startsWith("mvcr")) {
                return;
            }

            Integer key = new Integer(event.getType());
            // A repeated join for the same key adds no second entry.
            if (!this.userItems.containsKey(key)) {
                Choice item = new Choice(key);
                this.userItems.put(key, item);
                this.userComboBox.addItem(item);
            }
        }

    }

    /**
     * A start for a member already listed only sorts the model again; an unknown member passes the
     * same filter as a join and is added.
     */
    public void onEventStarted(MemberEvent event) {
        if (RtpConstants.MEDIA_WB_RELIABLE.equals(event.getName())) {
            Integer key = new Integer(event.getType());
            if (this.userItems.containsKey(key)) {
                this.comboModel.sort();
            } else {
                String name = null;
                if (event.getMember() != null) {
                    name = event.getMember().name;
                    if (name != null) {
                        name = name.toLowerCase();
                    }
                }

                if (name == null || name.startsWith("[r]") || name.startsWith("mvcr")) {
                    return;
                }

                Choice item = new Choice(key);
                this.userItems.put(key, item);
                this.userComboBox.addItem(item);
            }
        }

    }

    /**
     * If the leaving member held control, the combo is reset to nobody and its id is given back
     * before its entry is removed.
     */
    public void onEventLeft(MemberEvent event) {
        if (RtpConstants.MEDIA_WB_RELIABLE.equals(event.getName())) {
            Integer key = new Integer(event.getType());
            if (this.userItems.containsKey(key)) {
                Choice item = (Choice)this.userItems.remove(key);
                if (item == this.selectedItem) {
                    this.userComboBox.setSelectedItem(this.noBodyItem);
                    VncManager.getInstance().addRemoteUser(item.id);
                    this.selectedItem = null;
                }

                this.userComboBox.removeItem(item);
            }
        }

    }

    /**
     * An ended event is handled exactly like a member leaving.
     */
    public void onEventEnded(MemberEvent event) {
        this.onEventLeft(event);
    }

    public void onAudioChanged(MemberEvent event) {
    }

    public void onAudioStarted(MemberEvent event) {
    }

    public void onEventUnmuted(MemberEvent event) {
    }

    public void onEventMuted(MemberEvent event) {
    }

    public void onAudioStopped(MemberEvent event) {
    }

    public void onEventFailed(MemberEvent event) {
    }

    public void onEventClosed(MemberEvent event) {
    }

    @Override
    public void mainFrameWindowClosing(WindowEvent event) {
    }

    /**
     * Without a close handler, closing and the eject button do nothing.
     */
    @Override
    public void doClose() {
        if (this.closeHandler != null) {
            this.closeHandler.dismiss();
        }

    }

    /**
     * Launches the window on its own; if the system look and feel cannot be set, the error is
     * ignored and the default is used.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        (new VncControlFrame()).setVisible(true);
    }
}
