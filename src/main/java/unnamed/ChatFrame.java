/*
 * Implements a chat window. Text typed in the input field goes out through ChatManager, is echoed
 * into the ChatTextArea, and is announced to registered ChatListeners. Incoming MediaEvents are
 * appended to the chat list, and depending on the chat preferences they may raise, restore or
 * minimize the window. Typing state is reported to the controller as keys are typed and messages
 * are sent. A lazily built context menu edits those preferences. Cut, copy and paste from the
 * global Edit menu are routed to the input field or the chat list, and the window's geometry and
 * visibility are saved and restored under one key.
 */
package unnamed;

import com.sun.media.util.WindowUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;

import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.ScreenCaptureNative;
import prineto.util.OS;

/**
 * One instance is its own focus, key, mouse and action listener, so every event from the input
 * field, send button, menu items and child components ends up in the handler methods below.
 */
public class ChatFrame extends PrinetoMainFrame implements MessageListener, ChatConstants, MouseListener, ActionListener, FocusListener, KeyListener {
    /**
     * Same string as the literal passed to saveWindowState and fixGeometry, which store and read
     * the bounds and the workspace flag under it.
     */
    public static final String CHAT_GEOMETRY_KEY = "prineto.chat";
    private static final String SEND_MESSAGE_COMMAND = "SendMessage";
    private JTextField inputField = UnixSafeTextField.createTextField(3);
    /**
     * Copy-on-write list of ChatListener: addListener and removeListener never change a published
     * vector; they install a modified clone instead.
     */
    private transient Vector listeners;
    public ChatTextArea chatList;
    private ChatManager chatContext;
    private ImageToggleButton sendButton;
    private ChatPrefsListener settings;
    private JMenuItem clearMenuItem;
    private JPopupMenu contextMenu;
    private JCheckBoxMenuItem soundItem;
    private JCheckBoxMenuItem logItem;
    private JCheckBoxMenuItem autoPopupItem;
    private JCheckBoxMenuItem timestampItem;
    private JCheckBoxMenuItem showMyTypingItem;
    private JCheckBoxMenuItem showOthersTypingItem;
    private ResourceBundle dialogBundle;
    private ResourceBundle messageBundle;
    private ResourceBundle menuBundle;
    private static final String CHAT_TOOL_IMAGE_PATH = "prineto/img/chat_tool.jbm";
    private static final String SEND_ICON_PATH = "prineto/img/send_chat_small.jbm";
    public static Image chatToolImage;
    public static Image sendIconSmall;

    /**
     * Settings must be read before the ChatTextArea is created, because the text area is built
     * from them. The layout must exist before the input field gets its listeners. Any exception in
     * this sequence is printed, and the frame is still constructed.
     */
    public ChatFrame(ChatManager chatContext1) {
        chatContext = chatContext1;
        messageBundle = Messages.getBundle();
        dialogBundle = Messages.getBundle();
        menuBundle = Messages.getBundle();

        try {
            settings = PreferencesDialog.getInstance().getChatPanel();
            chatList = new ChatTextArea(settings);
            buildLayout();
            inputField.addFocusListener(this);
            inputField.addKeyListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registering on the frame and all of its children lets a popup-trigger press anywhere in
        // the window reach mousePressed.
        UiStyles.addMouseListenerRecursively(this, this);
    }

    @Override
    public void setCursor(Cursor cursor) {
        // On macOS a cursor of type -1 (AWT's custom cursor type) is passed on to the text pane
        // and input field. Any other cursor resets them to the default and text cursors, so they
        // keep their usual look while the frame shows, for example, a wait cursor.
        if (OS.isMacintosh()) {
            if (cursor.getType() == -1) {
                chatList.getTextPane().setCursor(cursor);
                inputField.setCursor(cursor);
            } else {
                chatList.getTextPane().setCursor(Cursor.getDefaultCursor());
                inputField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
        }

        super.setCursor(cursor);
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // In brushed-metal mode only the top inset is kept, and the left, bottom and right insets
        // become a fixed 6 pixels.
        return OS.isBrushedMetal() ? new Insets(insets.top, 6, 6, 6) : insets;
    }

    private void buildLayout() throws Exception {
        JPanel mainPanel = new JPanel();
        GridBagLayout mainLayout = new GridBagLayout();
        mainPanel.setLayout(mainLayout);
        JPanel inputPanel;
        if (OS.isMacintosh()) {
            inputPanel = new JPanel();
        } else {
            inputPanel = new XpThemePanel();
        }

        inputPanel.setLayout(new GridBagLayout());
        JPanel hostPanel = new JPanel();
        GridBagLayout hostLayout = new GridBagLayout();
        mainPanel.setOpaque(false);
        inputPanel.setOpaque(false);
        hostPanel.setOpaque(false);
        // The field and the send button share this action command, so Enter in the field and a
        // button click both reach sendMessage through actionPerformed.
        inputField.setActionCommand("SendMessage");
        inputField.addActionListener(this);
        if (OS.isMacintosh()) {
            sendButton = new MacButton(false);
            ((MacButton)sendButton).setMargin(new Insets(0, 0, 0, 0));
            ((MacButton)sendButton).setActionCommand("SendMessage");
            ((MacButton)sendButton).addActionListener(this);
        } else {
            sendButton = new XpButton(false);
            ((XpButton)sendButton).setActionCommand("SendMessage");
            ((XpButton)sendButton).addActionListener(this);
        }

        sendButton.setIcon(sendIconSmall);
        sendButton.setToolTipText(messageBundle.getString("sendChatButtonToolTip"));
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter on the focused send button also sends.
        sendButton.registerKeyboardAction(this, "SendMessage", enter, JComponent.WHEN_FOCUSED);
        hostPanel.setLayout(hostLayout);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Width REMAINDER with height RELATIVE lets the chat list take every row but the last,
        // which the input panel fills below.
        gbc.gridheight = GridBagConstraints.RELATIVE;
        mainLayout.setConstraints(chatList, gbc);
        mainPanel.add(chatList);
        // With the document's filterNewlines property set to FALSE, text containing line breaks
        // keeps them instead of having them turned into spaces on insert.
        inputField.getDocument().putProperty("filterNewlines", Boolean.FALSE);
        GridBagLayout dockLayout = new GridBagLayout();
        GridBagConstraints gbc2 = new GridBagConstraints();
        inputPanel.setLayout(dockLayout);
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        // The input field takes all spare width in the input panel.
        gbc2.weightx = 1.0D;
        gbc2.weighty = 1.0D;
        gbc2.insets = new Insets(2, 0, 2, 2);
        gbc2.gridwidth = 1;
        dockLayout.setConstraints(inputField, gbc2);
        inputPanel.add(inputField);
        gbc2.gridx = 1;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.fill = GridBagConstraints.NONE;
        // The send button keeps its preferred size, so only the field grows when the window is
        // resized.
        gbc2.weightx = 0.0D;
        gbc2.weighty = 0.0D;
        gbc2.insets = new Insets(2, 2, 2, 4);
        gbc2.gridwidth = 1;
        dockLayout.setConstraints(sendButton, gbc2);
        inputPanel.add(sendButton);
        if (TimeBomb.verbose && OS.isBrushedMetal()) {
        }

        // gridy RELATIVE with gridheight REMAINDER puts the input panel in the last row.
        // It fills only horizontally and takes no extra height.
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        mainLayout.setConstraints(inputPanel, gbc);
        mainPanel.add(inputPanel);
        clearMenuItem = this.createClearMenuItem();
        this.addEditItem(clearMenuItem);
        // Lets this frame's window event processing run even when no WindowListener is registered.
        this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.getContentPane().add(mainPanel);
        this.pack();
    }

    public JMenuItem createClearMenuItem() {
        JMenuItem clearItem = UiStyles.createMenuItem(Messages.getBundle().getString("editMenuItemClearName"));
        clearItem.setActionCommand("Edit->ClearMessages");
        // The bundle value must be non-empty, because its first character becomes the mnemonic.
        clearItem.setMnemonic(Messages.getBundle().getString("editMenuItemClearMnemonic").charAt(0));
        // The accelerator text from the bundle goes through controlToMeta before KeyStroke parses
        // it.
        clearItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil.controlToMeta(menuBundle.getString("editMenuItemClearAccelerator"))));
        clearItem.addActionListener(this);
        return clearItem;
    }

    public void saveWindowState() {
        // Records whether the window is showing and its bounds. fixGeometry reads both back.
        this.setInWorkspace(this.isShowing(), "prineto.chat");
        this.saveGeometry("prineto.chat");
    }

    @Override
    public void fixGeometry() {
        Rectangle bounds = this.getGeometry("prineto.chat");
        if (bounds == null) {
            // With no saved bounds the window is 500 by 330 and centered. On a 1920 by 1080 screen
            // at the origin, centerOnScreen gives (710, 375).
            bounds = new Rectangle(0, 0, 500, 330);
            bounds.setLocation(DialogPositioner.centerOnScreen(bounds.getSize()));
        }

        this.setBounds(bounds);
        // The window is shown only if it was showing when the state was last saved and
        // TimeBomb.verbose is off. Otherwise it is explicitly hidden.
        if (this.getInWorkspace("prineto.chat") && !TimeBomb.verbose) {
            this.setVisible(true);
        } else {
            this.setVisible(false);
        }

    }

    public void setToolsEnabled(boolean enabled) {
        enableTools(super.myName, enabled);
    }

    private void buildPopupMenu() {
        contextMenu = UiStyles.createPopupMenu();
        soundItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.notificationsButtonLabel);
        timestampItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.timestampButtonLabel);
        autoPopupItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.autoPopupButtonLabel);
        logItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.membereventsButtonLabel);
        showMyTypingItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.showMyTypingButtonLabel);
        showOthersTypingItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.showOthersTypingButtonLabel);
        soundItem.addActionListener(this);
        timestampItem.addActionListener(this);
        autoPopupItem.addActionListener(this);
        logItem.addActionListener(this);
        showMyTypingItem.addActionListener(this);
        showOthersTypingItem.addActionListener(this);
        contextMenu.add(logItem);
        contextMenu.add(autoPopupItem);
        contextMenu.add(soundItem);
        contextMenu.add(timestampItem);
        contextMenu.add(showMyTypingItem);
        contextMenu.add(showOthersTypingItem);
        contextMenu.pack();
        // A heavyweight popup is forced, rather than one drawn inside the frame's layered pane.
        contextMenu.setLightWeightPopupEnabled(false);
    }

    private void showPopupMenu(Component invoker, int x, int y) {
        // Built on first use. Later calls reuse the same items.
        if (contextMenu == null) {
            this.buildPopupMenu();
        }

        // Each item's state is reloaded from the settings every time, so changes made elsewhere
        // show up. An item is disabled when its setting is unavailable.
        soundItem.setSelected(settings.isNotifications());
        soundItem.setEnabled(settings.hasNotificationsSetting());
        timestampItem.setSelected(settings.isTimestampEnabled());
        timestampItem.setEnabled(settings.hasTimestampSetting());
        autoPopupItem.setSelected(settings.isAutoPopup());
        autoPopupItem.setEnabled(settings.hasAutoPopupSetting());
        logItem.setSelected(settings.isMemberEvents());
        logItem.setEnabled(settings.hasMemberEventsSetting());
        showMyTypingItem.setSelected(settings.isShowMyTyping());
        showMyTypingItem.setEnabled(settings.hasShowMyTypingSetting());
        showOthersTypingItem.setSelected(settings.isShowOthersTyping());
        showOthersTypingItem.setEnabled(settings.hasShowOthersTypingSetting());
        Point topLeft = invoker.getLocationOnScreen();
        // Event coordinates are relative to the invoker, so they are made absolute first.
        Point where = DialogPositioner.placeAtAnchor(contextMenu.getPreferredSize(), x + topLeft.x, y + topLeft.y, DialogPositioner.POSITION_BELOW, 1);
        // The top frame is the invoker, while the position already comes from the clicked
        // component's screen origin. For example, a click at (10, 5) in a component at (1900, 500)
        // with a 200 by 150 menu starts at (1910, 505). BELOW then overflows to the right, so
        // placeAtAnchor falls back to LEFT and returns (1709, 506).
        contextMenu.setInvoker(this.getTopFrame());
        contextMenu.setLocation(where.x, where.y);
        contextMenu.setVisible(true);
    }

    public synchronized void removeListener(ChatListener client) {
        // Removing a listener that is absent, or removing from a null list, changes nothing.
        if (listeners != null && listeners.contains(client)) {
            Vector updated = (Vector)listeners.clone();
            updated.removeElement(client);
            listeners = updated;
        }

    }

    public synchronized void addListener(ChatListener client) {
        // A duplicate client is ignored, and the field is replaced only when a client was actually
        // added.
        Vector updated = listeners == null ? new Vector(2) : (Vector)listeners.clone();
        if (!updated.contains(client)) {
            updated.addElement(client);
            listeners = updated;
        }

    }

    public void notifyListeners(StatusEvent event) {
        if (this.listeners != null) {
            // Iterates the vector it read once. Because that vector is never modified after
            // publication, a concurrent add or remove only affects later notifications.
            Vector targets = this.listeners;
            int len = targets.size();

            for(int i = 0; i < len; ++i) {
                ((ChatListener)targets.elementAt(i)).onUserChanged(event);
            }
        }

    }

    public void sendMessage(ActionEvent ae) {
        String message = inputField.getText();
        // Blank or whitespace-only text sends nothing, but focus still returns to the field.
        if (!message.trim().equals("")) {
            int limit = BandwidthManager2.getMtu(RtpConstants.MEDIA_MSTAR_CONTROL);
            // sendChatCommand runs before the check. Only when its result is below the MTU for the
            // control media is the message echoed locally, announced and cleared.
            if (ChatManager.sendChatCommand(message) < limit) {
                this.notifyListeners(new StatusEvent(this, message));
                chatList.appendPlainMessage(ChatManager.getNickname(), message, true);
                inputField.setText("");
                // After a successful send, typing is reported as inactive.
                this.fireMessageEvent(false);
            } else {
                // A result at or above the limit shows a warning dialog, and the text stays in the
                // field for editing.
                String msg = messageBundle.getString("characterLimitWarningMessage");
                String title = messageBundle.getString("characterLimitWarningHeader");
                String[] buttons = new String[]{dialogBundle.getString("okButtonName")};
                (new JOptionPane(msg, 2, -1, null, buttons, buttons[0])).createDialog(this.getTopFrame(), title).show();
            }
        }

        // Runs on every path, so after a send, a blank press or the warning, the cursor is back in
        // the input field.
        inputField.requestFocus();
    }

    @Override
    public void popup() {
        super.popup();
        inputField.requestFocus();
    }

    @Override
    public boolean toggle() {
        return this.toggleWithFocus(true);
    }

    public boolean toggleWithFocus(boolean requestFocus) {
        if (requestFocus) {
            inputField.requestFocus();
        }

        return super.toggle();
    }

    public void clearMessages() {
        chatList.clear();
    }

    public void focusGained(FocusEvent pEvent) {
    }

    public void focusLost(FocusEvent pEvent) {
        if (!pEvent.isTemporary()) {
            // The end position of a Swing document sits one past the text length, so subtracting
            // one puts the caret after the last character. For "hello" the end offset is 6, and
            // the caret goes to 5 with nothing selected.
            int focusLocation = inputField.getDocument().getEndPosition().getOffset() - 1;
            inputField.setSelectionStart(focusLocation);
            inputField.setSelectionEnd(focusLocation);
        }

    }

    public boolean hasChatFocus() {
        // True when the input field permanently owns focus or text is selected in the chat list.
        // The clipboard checks below use this to decide whether the chat window should act.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == inputField || chatList.hasSelection();
    }

    public boolean canCut() {
        return this.hasChatFocus() && inputField.getSelectedText() != null;
    }

    public boolean canCopy() {
        return this.hasChatFocus() && (inputField.getSelectedText() != null || chatList.hasSelection());
    }

    public boolean canPaste() {
        // Pasting is refused while the chat list has a selection. It is allowed only when the
        // clipboard offers a non-empty string. Any clipboard failure yields false.
        if (this.hasChatFocus() && !chatList.hasSelection()) {
            try {
                Transferable content = this.getToolkit().getSystemClipboard().getContents(null);
                if (content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String tempString = null;

                    try {
                        tempString = (String)content.getTransferData(DataFlavor.stringFlavor);
                    } catch (Exception e1) {
                        if (TimeBomb.debug) {
                            e1.printStackTrace();
                        }
                    }

                    return tempString != null && tempString.length() > 0;
                }

                return false;
            } catch (Exception e2) {
                if (TimeBomb.debug) {
                    e2.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public void handleGlobalMenuEvent(ActionEvent ae) {
        // Interning the command lets the == tests against string literals below compare by
        // identity.
        String action = ae.getActionCommand().intern();
        if (action == "Edit->Cut") {
            if (this.canCut()) {
                inputField.cut();
                // Cut, Paste and Delete change the input text, so each one reports active typing.
                this.fireMessageEvent(true);
            }
        } else if (action == "Edit->Copy") {
            if (this.canCopy()) {
                // Copy takes the input field's selection when there is one, and falls back to the
                // chat list's selection otherwise.
                if (inputField.getSelectedText() != null) {
                    inputField.copy();
                } else {
                    chatList.copy();
                }
            }
        } else if (action == "Edit->Paste") {
            if (this.canPaste()) {
                inputField.paste();
                this.fireMessageEvent(true);
            }
        } else if (action == "Edit->Delete") {
            if (this.canCut()) {
                inputField.replaceSelection("");
                this.fireMessageEvent(true);
            }
        } else {
            super.handleGlobalMenuEvent(ae);
        }

    }

    public void receiveMessage(MediaEvent msg) {
        // Only code 0 events, which are appended as formatted messages below, trigger the
        // notification, and only while the notifications setting is on.
        if (!TimeBomb.verbose && msg.code == 0 && this.isHideEnabled()) {
            this.notifyUser(true);
        }

        if (msg.code == 0 && !TimeBomb.verbose) {
            // Stays 0 on platforms other than Windows and Linux, where no previously focused
            // window is recorded.
            int currentWindow = 0;
            int windowHandle;
            if (this.isNotifyEnabled()) {
                if (OS.isWindows() || OS.isLinux()) {
                    currentWindow = ScreenCaptureNative.getFocusedWindow();
                }

                // Restores an iconified window.
                if (this.getState() != Frame.NORMAL) {
                    this.setState(Frame.NORMAL);
                }

                // With auto-popup on, the window is restored from iconified, shown, and on Windows
                // and Linux brought to the front through its native handle.
                this.setVisible(true);
                if (OS.isWindows() || OS.isLinux()) {
                    windowHandle = WindowUtil.getWindowHandle(this);
                    ScreenCaptureNative.toFront(windowHandle, currentWindow);
                }
            } else if (this.isHideEnabled() && !this.isVisible()) {
                windowHandle = 0;
                if (OS.isWindows() || OS.isLinux()) {
                    currentWindow = ScreenCaptureNative.getFocusedWindow();
                    // The frame is shown minimized and focus goes back to the previously focused
                    // window. This only happens on Windows and Linux.
                    if (this.getState() != Frame.ICONIFIED) {
                        this.setState(Frame.ICONIFIED);
                    }

                    this.setVisible(true);
                    ScreenCaptureNative.setFocus(currentWindow);
                }
            }
        }

        // Code 0 appends a formatted message and clears the typing indicator. Code 1 appends an
        // event line. Code 2 turns the typing indicator on. Code 3 turns it off. Any other code
        // only gets the window handling above.
        if (msg.code == 0) {
            chatList.appendFormattedMessage(msg.message, msg.name, msg.description, false);
            this.updateChatView(false);
        } else if (msg.code == 1) {
            chatList.appendEvent(msg.name);
        } else if (msg.code == 2) {
            this.updateChatView(true);
        } else if (msg.code == 3) {
            this.updateChatView(false);
        }

    }

    public boolean isSoundEnabled() {
        return settings.isNotifications();
    }

    public boolean isLogEnabled() {
        return settings.isMemberEvents();
    }

    public boolean isTimestampEnabled() {
        return settings.isTimestampEnabled();
    }

    public boolean isNotifyEnabled() {
        return settings.isAutoPopup();
    }

    /**
     * Reads the same notifications setting as isSoundEnabled.
     */
    public boolean isHideEnabled() {
        return settings.isNotifications();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Affects only the send button and the input field, which also becomes read-only when
        // disabled.
        sendButton.setEnabled(enabled);
        inputField.setEnabled(enabled);
        inputField.setEditable(enabled);
    }

    public void fireMessageEvent(boolean active) {
        // Typing state goes to the controller only while the show-my-typing setting is on.
        // Otherwise both active and inactive reports are dropped.
        if (settings.isShowMyTyping()) {
            ChatMain.getController().sendActionState(new StatusEvent(this, (String)null), active);
        }

    }

    public void updateChatView(boolean isTyping) {
        // Turning the indicator off is always applied, while turning it on needs
        // show-others-typing. With that setting off, updateChatView(true) does nothing and
        // updateChatView(false) still clears it.
        if (!isTyping || settings.isShowOthersTyping()) {
            chatList.setActive(isTyping);
        }

    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        if (!me.isConsumed()) {
            // Event coordinates are relative to the source component. showPopupMenu converts them
            // to screen coordinates.
            if (UiStyles.isPopupTrigger(me)) {
                this.showPopupMenu((Component)me.getSource(), me.getX(), me.getY());
            }

        }
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        // Action commands are checked before sources, so the clear item and the send controls are
        // matched by command, and the checkbox items by identity.
        String cmd = ae.getActionCommand().intern();
        if (cmd == "Edit->ClearMessages") {
            this.clearMessages();
        } else if (cmd == "SendMessage") {
            this.sendMessage(ae);
        } else if (source == logItem) {
            // Each checkbox writes its new selected state back to the matching preference.
            settings.setMemberEvents(logItem.isSelected(), true, true);
        } else if (source == soundItem) {
            settings.setNotifications(soundItem.isSelected(), true, true);
        } else if (source == timestampItem) {
            settings.setTimestamp(timestampItem.isSelected(), true, true);
        } else if (source == autoPopupItem) {
            settings.setAutoPopup(autoPopupItem.isSelected(), true, true);
        } else if (source == showMyTypingItem) {
            settings.setShowMyTyping(showMyTypingItem.isSelected(), true, true);
        } else if (source == showOthersTypingItem) {
            settings.setShowOthersTyping(showOthersTypingItem.isSelected(), true, true);
        }

    }

    @Override
    public void menuSelected(MenuEvent me) {
        // Just before the Edit menu opens, Cut, Copy and Paste are enabled from the current
        // selection and clipboard state.
        if (me.getSource() == this.getEditMenu()) {
            cutItem.setEnabled(this.canCut());
            copyItem.setEnabled(this.canCopy());
            pasteItem.setEnabled(this.canPaste());
        }

        super.menuSelected(me);
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent krEvent) {
        char keyChar = krEvent.getKeyChar();
        // Backspace or Delete in an empty field, Enter, and character 3 are not reported as
        // typing. Every other typed character reports active typing.
        if (keyChar == '\b' || keyChar == 127) {
            if (inputField.getText().length() == 0) {
                return;
            }
        } else if (keyChar == '\n' || keyChar == 3) {
            return;
        }

        this.fireMessageEvent(true);
    }

    static {
        // Loads both icons once per class. On failure the error is printed and the image field
        // stays null.
        try {
            sendIconSmall = ImageLoader.getResourceImage("prineto/img/send_chat_small.jbm");
            chatToolImage = ImageLoader.getResourceImage("prineto/img/chat_tool.jbm");
        } catch (Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }

    }
}
