/*
 * Runs one private chat with a single participant. Text typed into a ChatInputPanel is sized by
 * ChatManager.sendChatCommand against the control channel MTU, passed to ChatListener subscribers
 * and echoed into a ChatTextArea. Received messages are appended and can play a configured sound
 * file or a beep. The frame either shows itself as a window or, in the main frame's NORMAL_MODE,
 * puts its SearchBarPanel into a ClosableTabPanel inside the main frame, which setVisible(false)
 * undoes. A popup menu mirrors and edits the shared PrivateMediaSettings, Edit menu commands act
 * on the input field and the message selection, and keystrokes send typing-state events. Window
 * placement cascades through static state shared by every instance.
 */
package unnamed;

import com.sun.media.util.WindowUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.text.JTextComponent;

import prineto.agent.audio.device.AudioDevice;
import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.ScreenCaptureNative;
import prineto.util.OS;

/**
 * Application frame for private chat
 */
public class PrivateChatFrame extends PrinetoMainFrame implements ActionListener, MouseListener, AudioEventListener2, FocusListener, KeyListener{

    /**
     * Action command bound to Enter on the send button; actionPerformed reacts to it by sending
     * the typed text.
     */
    public static final String SEND_COMMAND = "sendchatmessage";

    /**
     * Preference key for the saved window geometry; with the suffix .chat_sound it also names the
     * preference for the incoming message sound.
     */
    public static final String GEOMETRY_KEY = "prineto.corridor.private_media";

    /**
     * Fixed frame sizes: the compact pair is used unless the settings say compact video is off.
     */
    private static final  int COMPACT_WIDTH = 370;
    private static final  int COMPACT_HEIGHT = 274;
    private static final  int EXPANDED_WIDTH = 430;
    private static final  int EXPANDED_HEIGHT = 340;
    
    private static final String CHARACTER_LIMIT_MESSAGE =
        Messages.getBundle().getString("characterLimitWarningMessage");
    private static final String CHARACTER_LIMIT_HEADER =
        Messages.getBundle().getString("characterLimitWarningHeader");
    private static final String CLEAR_MENU_ITEM_NAME =
      Messages.getBundle().getString("editMenuItemClearName");

    private static final char CLEAR_MENU_MNEMONIC =
      Messages.getBundle().getString("editMenuItemClearMnemonic").charAt(0);

    private static final String CLEAR_MENU_ACCELERATOR =
      Messages.getBundle().getString("editMenuItemClearAccelerator");
    
    private JPanel contentPanel;

    private ChatTextArea messageArea;
    private ChatInputPanel inputPanel;
    private ChatContainerPanel layoutPanel;

    /**
     * ChatListener instances, each held once, that sendMessage notifies with every outgoing
     * message.
     */
    private LinkedList listeners;
    /**
     * Recipients carried in every outgoing StatusEvent; filled with the participant id given to
     * the constructor.
     */
    private Vector participants;

    private GridBagLayout layout;
    private GridBagConstraints constraints;

    /**
     * Set by setClosing; once true, later channel events keep the input disabled.
     */
    private boolean closing = false;

    private JPopupMenu contextMenu;
    private JCheckBoxMenuItem notifyItem;
    private JCheckBoxMenuItem autoOpenItem;
    private JCheckBoxMenuItem chatToggleItem;
    private JCheckBoxMenuItem bringToFrontItem;
    private JCheckBoxMenuItem soundItem;
    private JCheckBoxMenuItem expandedItem;
    private JCheckBoxMenuItem scrollItem;
    private JCheckBoxMenuItem showOnMessageItem;
    
    /**
     * Appended to the display name to form the window title; it starts with a comma and a space.
     */
    private String titleSuffix;

    private String sessionId;

    private String conferenceId;

    /**
     * Receives mouse presses that are not popup triggers, and all mouse releases.
     */
    private MouseListener parentMouseListener;
    private boolean unusedFlag1;
    private boolean unusedFlag2;
    
    private PrivateMediaSettings chatSettings;

    private JMenuItem clearMenuItem;

    /**
     * Static so that all frames share one cascade: each new frame opens 20 pixels right and down
     * from the last one.
     */
    private static Point lastLocation;
    private static int cascadeOffset = 20;
    private static int cascadeCount = 0;

    private ImageToggleButton sendButton;
    private ImageToggleButton focusAdapter;
    
    /**
     * Non-null only while the chat is hosted as a tab in the main frame.
     */
    private ClosableTabPanel privateChatPanel;
    private ParticipantTile windowListener;
    private SearchBarPanel chatPane;
    
    /**
     * Order matters here. The settings are fetched before the text area that uses them. The input
     * panel is wired before SearchBarPanel wraps its parts. The header is set before the recursive
     * mouse listener walks the components. restoreGeometry runs last because it needs chatSettings
     * for the size and the participant tile for the screen bounds.
     */
    public PrivateChatFrame(Component header, String id, ParticipantTile list, String partId, boolean aut, boolean some, MouseListener listener){
        super( id );

        windowListener = list;

        this.listeners = new LinkedList();
        
        this.participants = new Vector();
        this.participants.add(partId);

        this.conferenceId = partId;
        this.sessionId = ChannelRegistry.getLocalName();

        this.parentMouseListener = listener;

        ResourceBundle bundle = Messages.getBundle();
        String appName = bundle.getString("applicationObjectTitle");
        String toolName = bundle.getString("privateToolName");
        String sess = PrinetoMainFrame.getSessionTitle();

        // The title is id followed by the formatted application name with tool and session.
        // titleSuffix keeps that tail so setDisplayName can replace only the leading name.
        String tab = Messages.format(appName, new Object[]{ toolName, sess });
        this.titleSuffix = ", " + tab;
        this.setTitle(id + titleSuffix);

        this.chatSettings = PreferencesDialog.getInstance().getPrivatePanel();
        this.chatSettings.addPrefsListener(list);

        this.messageArea = new ChatTextArea(this.chatSettings);
        this.layoutPanel = new ChatContainerPanel(id, list);
        this.inputPanel = new ChatInputPanel(partId);
        this.inputPanel.addActionListener(this);

        this.inputPanel.getInputField().addFocusListener(this);
        this.inputPanel.getInputField().addKeyListener(this);

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter fires SEND_COMMAND into actionPerformed only while the send button has focus.
        this.inputPanel.getSendButton().registerKeyboardAction(this, SEND_COMMAND, keyStroke, JComponent.WHEN_FOCUSED);

        this.sendButton = AvControl.createPrivateButton(partId);
        this.focusAdapter = AvControl.createPublicButton();

        this.chatPane = new SearchBarPanel(messageArea, inputPanel.getInputField(),
                inputPanel.getSendButton(), sendButton, focusAdapter, layoutPanel);

        this.getContentPane().add( chatPane, BorderLayout.CENTER);

        this.addClearMenuItem(list);

        if(header != null){
            this.setHeader(header);
        }

        this.initContextMenu();

        UiStyles.addMouseListenerRecursively(this, this);
        this.addWindowListener(list);
        this.restoreGeometry();
        
        // Listens only while the session control channel is up but this conference's is not.
        // onEventJoined and onEventStarted unregister once the channel exists.
        if(ChannelRegistry.hasMedia(this.sessionId, RtpConstants.MEDIA_MSTAR_CONTROL) && !ChannelRegistry.hasMedia(this.conferenceId, RtpConstants.MEDIA_MSTAR_CONTROL)){
            ChannelRegistry.getInstance().addListener( this, true );
        }
    }

    public Component getChatPane(){
        return this.chatPane;
    }

    /**
     * With the brushed-metal look, the sides and bottom get a fixed 8-pixel inset and the top
     * inset is kept.
     */
    public Insets getInsets() {
        Insets defaultInsets = super.getInsets();

        if(OS.isBrushedMetal()){
            return new Insets(defaultInsets.top, 8, 8, 8);
        }

        return defaultInsets;
    }

    /**
     * Disables typing and the private button; onEventJoined and onEventStarted read closing, so a
     * late channel event does not enable input again.
     */
    public void setClosing(){
        this.closing = true;
        this.setInputEditable(false);
        this.setSendEnabled(false);
    }

    private void addClearMenuItem(ActionListener l){
        this.clearMenuItem = UiStyles.createMenuItem(CLEAR_MENU_ITEM_NAME);
        this.clearMenuItem.setActionCommand( "Edit->ClearMessages" );
        this.clearMenuItem.setMnemonic( CLEAR_MENU_MNEMONIC );
        // The accelerator text from the bundle goes through NetUtil.controlToMeta before it is
        // parsed into a keystroke. The Leave item is enabled only when the session can be
        // rejoined.
        this.clearMenuItem.setAccelerator( KeyStroke.getKeyStroke(NetUtil.controlToMeta(CLEAR_MENU_ACCELERATOR)) );
        this.clearMenuItem.addActionListener( this );
        this.addEditItem( this.clearMenuItem );
        this.setLeaveMenuItemEnabled(SessionLauncher.isRejoinable());
    }

    private void initContextMenu(){
        this.contextMenu = UiStyles.createPopupMenu();

        this.notifyItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.notificationsButtonLabel);
        this.soundItem = UiStyles.createCheckBoxMenuItem(PrivateMediaPrefsPanel.BEEP_MESSAGE_LABEL);
        this.bringToFrontItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.bringToFrontButtonLabel);
        this.autoOpenItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.autoPopupButtonLabel);
        this.chatToggleItem = AvControl.createPublicMenuItem();
        this.expandedItem = UiStyles.createCheckBoxMenuItem(PrivateMediaPrefsPanel.COMPACT_VIDEO_LABEL);
        this.scrollItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.showMyTypingButtonLabel);
        this.showOnMessageItem = UiStyles.createCheckBoxMenuItem(ChatPrefLabels.showOthersTypingButtonLabel);

        this.notifyItem.addActionListener(this);
        this.soundItem.addActionListener(this);
        this.bringToFrontItem.addActionListener(this);
        this.autoOpenItem.addActionListener(this);
        this.expandedItem.addActionListener(this);
        this.scrollItem.addActionListener(this);
        this.showOnMessageItem.addActionListener(this);

        this.contextMenu.add(this.autoOpenItem);
        this.contextMenu.add(this.bringToFrontItem);
        this.contextMenu.add(this.notifyItem);
        this.contextMenu.add(this.soundItem);
        this.contextMenu.add(this.expandedItem);
        this.contextMenu.add(this.scrollItem);
        this.contextMenu.add(this.showOnMessageItem);
        this.contextMenu.add(this.chatToggleItem);

        this.contextMenu.pack();
        // Uses a heavyweight popup window instead of one drawn inside the frame's layered pane.
        this.contextMenu.setLightWeightPopupEnabled(false);
    }

    /**
     * On every showing, each item's check state is refreshed from the settings, and items whose
     * setting is unavailable are disabled. In NORMAL_MODE the compact-video item is forced checked
     * and disabled. The menu is anchored below the press point converted to screen coordinates:
     * for example, a press at (5,10) in a component at screen (100,200) anchors at (105,210).
     */
    private void showContextMenu(Component comp, int x, int y) {
        this.notifyItem.setSelected(this.chatSettings.isNotifications());
        this.soundItem.setSelected(this.chatSettings.getBeepOnMessages());
        this.bringToFrontItem.setSelected(this.chatSettings.isBringToFront());
        this.autoOpenItem.setSelected(this.chatSettings.isAutoPopup());
        this.expandedItem.setSelected(this.chatSettings.getCompactVideo());
        this.scrollItem.setSelected(this.chatSettings.isShowMyTyping());
        this.showOnMessageItem.setSelected(this.chatSettings.isShowOthersTyping());

        this.notifyItem.setSelected(this.chatSettings.isNotifications());
        this.notifyItem.setEnabled(this.chatSettings.hasNotificationsSetting());

        this.bringToFrontItem.setSelected(this.chatSettings.isBringToFront());
        this.bringToFrontItem.setEnabled(this.chatSettings.hasBringToFrontSetting());

        this.autoOpenItem.setSelected(this.chatSettings.isAutoPopup());
        this.autoOpenItem.setEnabled(this.chatSettings.hasAutoPopupSetting());

        this.scrollItem.setSelected(this.chatSettings.isShowMyTyping());
        this.scrollItem.setEnabled(this.chatSettings.hasShowMyTypingSetting());

        this.showOnMessageItem.setSelected(this.chatSettings.isShowOthersTyping());
        this.showOnMessageItem.setEnabled(this.chatSettings.hasShowOthersTypingSetting());

        if(PrinetoMainFrame.currentMode == PrinetoMainFrame.NORMAL_MODE){
            this.expandedItem.setSelected(true);
            this.expandedItem.setEnabled(false);
        } else{
            this.expandedItem.setSelected(this.chatSettings.getCompactVideo());
            this.expandedItem.setEnabled(this.chatSettings.isCompactVideoSet());
        }

        this.soundItem.setSelected(this.chatSettings.getBeepOnMessages());
        this.soundItem.setEnabled(this.chatSettings.isBeepOnMessagesSet());

        Point pt = comp.getLocationOnScreen();
        Dimension d = contextMenu.getPreferredSize();
        pt = DialogPositioner.placeAtAnchor(d, x + pt.x, y + pt.y, DialogPositioner.POSITION_BELOW, 1);
        this.contextMenu.setInvoker(getTopFrame());
        this.contextMenu.setLocation(pt.x, pt.y);
        this.contextMenu.setVisible(true);
    }
    
    /**
     * Counts as focused when the input field holds permanent focus or the message area has a
     * selection, so Copy also works from the history alone.
     */
    public boolean isChatFocused(){
        return (KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == inputPanel.getInputField()) || this.messageArea.hasSelection();
    }

    public boolean canCut(){
        return this.isChatFocused() && this.inputPanel.getInputField().getSelectedText() != null;
    }

    public boolean canCopy(){
        return this.isChatFocused() && (this.inputPanel.getInputField().getSelectedText() != null || this.messageArea.hasSelection());
    }

    /**
     * True only when the chat is focused, the message area has no selection and the clipboard
     * holds a non-empty string. Any clipboard failure gives false.
     */
    public boolean canPaste() {
        if(this.isChatFocused() && !this.messageArea.hasSelection()) {
            try {
                Transferable contents = getToolkit().getSystemClipboard().getContents(null);

                if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String txt = null;

                    try {
                        txt = (String) contents.getTransferData(DataFlavor.stringFlavor);
                    } catch (Exception ignore) {
                        if (TimeBomb.checkEnabled) {
                            ignore.printStackTrace();
                        }
                    }

                    return txt != null && txt.length() > 0;
                }
            } catch (Exception e) {
                if(TimeBomb.checkEnabled){
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public void handleGlobalMenuEvent(ActionEvent ae) {
        // The command is interned so the literals below can be compared with ==. Unknown commands
        // go to the main frame. Cut, paste and delete also send a typing notification.
        String cmd = ae.getActionCommand().intern();

        if( cmd == "Edit->Cut" ){
            if(this.canCut()){
                this.inputPanel.getInputField().cut();
                this.showNotification(true);
            }
        } else if( cmd == "Edit->Copy" ){
            if(this.canCopy()){
                // A selection in the input field takes precedence over one in the message area.
                if(this.inputPanel.getInputField().getSelectedText() != null){
                    this.inputPanel.getInputField().copy();
                } else{
                    this.messageArea.copySelection();
                }
            }
        } else if( cmd == "Edit->Paste" ){
            if(this.canPaste()){
                this.inputPanel.getInputField().paste();
                this.showNotification(true);
            }
        } else if( cmd == "Edit->Delete" ){
            if(this.canCut()){
                this.inputPanel.getInputField().replaceSelection("");
                this.showNotification(true);
            }
        } else{
            super.handleGlobalMenuEvent(ae);
        }
    }

    public void setCursor(Cursor cursor){
        // On Macintosh a custom cursor is copied onto both text components. Any other cursor gives
        // the input field the text cursor and the message pane the default cursor.
        if( OS.isMacintosh() ){
            if(cursor.getType() == Cursor.CUSTOM_CURSOR){
                this.inputPanel.getInputField().setCursor(cursor);
                this.messageArea.getTextPane().setCursor(cursor);
            } else{
                this.inputPanel.getInputField().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                this.messageArea.getTextPane().setCursor(Cursor.getDefaultCursor());
            }
        }

        super.setCursor(cursor);
    }

    /**
     * Each listener is kept once; the list is recreated if it is null.
     */
    public synchronized void addListener(ChatListener l){
        if(this.listeners == null){
            this.listeners = new LinkedList();
        }

        if(!this.listeners.contains(l)){
            this.listeners.add(l);
        }
    }

    public synchronized void removeListener(ChatListener l){
        if(this.listeners == null || !this.listeners.contains(l)){
            return;
        }

        this.listeners.remove(l);
    }

    private void notifyListeners(StatusEvent se){
        if(this.listeners == null){
            return;
        }

        // Every listener's onUserChanged gets the same StatusEvent, in registration order.
        ListIterator li = this.listeners.listIterator(0);

        while(li.hasNext()){
            ((ChatListener) li.next()).onUserChanged(se);
        }
    }

    public void addDocumentListener(DisplayListener l){
        this.messageArea.addListener(l);
    }

    public void removeDocumentListener(DisplayListener l){
        this.messageArea.removeListener(l);
    }

    public void focusGained(FocusEvent fe) {
        // empty
    }

    public void focusLost(FocusEvent fe) {
        // On a permanent focus loss, the selection collapses to the end of the text, so no
        // highlighted range is left behind. The document's end position lies one past the text
        // length, hence the minus one.
        if(!fe.isTemporary()){                
            JTextComponent tc = inputPanel.getInputField();
            int caretPos = tc.getDocument().getEndPosition().getOffset() - 1;

            tc.setSelectionStart(caretPos);
            tc.setSelectionEnd(caretPos);
        }
    }

    /**
     * Dispatches iconify or deiconify WindowEvents to this frame's listeners without calling
     * setState.
     */
    public void setIconified(boolean flag){
        if(flag){
            this.dispatchEvent( new WindowEvent(this, WindowEvent.WINDOW_ICONIFIED) );
        } else{
            this.dispatchEvent( new WindowEvent(this, WindowEvent.WINDOW_DEICONIFIED) );
        }
    }

    /**
     * Sends a typing state addressed to the single conference id, and only when the show-my-typing
     * setting is on; popple is passed through to the controller unchanged.
     */
    public void showNotification(boolean popple){
        if(this.chatSettings.isShowMyTyping()){
            Vector v = new Vector(); v.addElement(this.conferenceId);
            StatusEvent se = new StatusEvent(this, null, true, v);

            ChatMain.getController().sendActionState(se, popple);
        }
    }

    /**
     * Turning auto-scroll off always applies; turning it on applies only when show-others-typing
     * is set.
     */
    public void setAutoScroll(boolean flag){
        if(!flag || this.chatSettings.isShowOthersTyping()){
            this.messageArea.setActive(flag);
        }
    }

    public void actionPerformed( ActionEvent e ){
        Object source = e.getSource();

        // Each popup item writes its new check state into the shared settings.
        if( e.getActionCommand().intern() == "Edit->ClearMessages" ){
            this.messageArea.clear();
        } else if( source == this.autoOpenItem ){
            this.chatSettings.setAutoPopup(this.autoOpenItem.isSelected(), true, true);
        } else if( source == this.notifyItem ){
            this.chatSettings.setNotifications(this.notifyItem.isSelected(), true, true);
        } else if( source == this.bringToFrontItem ){
            this.chatSettings.setBringToFront(this.bringToFrontItem.isSelected(), true, true);
        } else if( source == this.soundItem ){
            this.chatSettings.setBeepOnMessages(this.soundItem.isSelected(), true, true);
        } else if( source == this.expandedItem ){
            this.chatSettings.setCompactVideo(this.expandedItem.isSelected(), true, true);
        } else if( source == this.scrollItem ){
            this.chatSettings.setShowMyTyping(this.scrollItem.isSelected(), true, true);
        } else if( source == this.showOnMessageItem ){
            this.chatSettings.setShowOthersTyping(this.showOnMessageItem.isSelected(), true, true);
        }
         
        // Blank input, such as only spaces, is simply cleared. Otherwise the size returned by
        // ChatManager.sendChatCommand must be below the control channel MTU. With an MTU of 1400,
        // a size of 1399 sends the text, echoes it under the local nickname, notifies and clears
        // the field. A size of 1400 shows the character-limit warning and keeps the text for
        // editing. Focus returns to the input either way.
        if(e.getActionCommand() == SEND_COMMAND){
            String text = this.inputPanel.getText();
             
            if(text.trim().length() < 1 || text.equals("")){
                this.inputPanel.clearInput();
            } else {
                int maxPacketSize = BandwidthManager2.getMtu(RtpConstants.MEDIA_MSTAR_CONTROL);
                int packetSize = ChatManager.sendChatCommand(text);

                if(packetSize < maxPacketSize){
                    this.sendMessage( text );
                    this.appendMessage( ChatManager.getNickname(), text, true );
                    this.showNotification(false);
                    this.inputPanel.clearInput();
                } else {
                    JDialog d = new JOptionPane(CHARACTER_LIMIT_MESSAGE, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
                                                null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]).createDialog(getTopFrame(), CHARACTER_LIMIT_HEADER);
                    d.show();                    
                }
            }
         
            this.inputPanel.requestInputFocus();  
        }
    }

    public void menuSelected(MenuEvent e){
        // The Edit items are enabled just before the menu opens, from the current focus,
        // selections and clipboard.
        if(e.getSource() == this.getEditMenu()){
            this.cutItem.setEnabled(this.canCut());
            this.copyItem.setEnabled(this.canCopy());
            this.pasteItem.setEnabled(this.canPaste());
        }

        super.menuSelected(e);
    }

    public Component getInputComponent(){
        return this.inputPanel.getInputField();
    }

    public void mouseClicked( MouseEvent me ){
        // no op.
    }

    public void mouseEntered( MouseEvent me ){
        // no op.
    }

    public void mouseExited( MouseEvent me ){
        // no op.
    }

    public void mousePressed( MouseEvent me ){
        // Null or already consumed presses are ignored. Popup triggers open the context menu;
        // other presses go to the parent listener.
        if(me == null || me.isConsumed()) return;

        if(UiStyles.isPopupTrigger(me)){
            Component comp = (Component)me.getSource();
            this.showContextMenu(comp, me.getX(), me.getY());
        } else if(this.parentMouseListener != null){
            this.parentMouseListener.mousePressed(me);
        }
    }

    public void mouseReleased( MouseEvent me ){
        if(this.parentMouseListener != null){
            this.parentMouseListener.mouseReleased(me);
        }
    }

    public ChatContainerPanel getLayoutPanel(){
        return this.layoutPanel;
    }

    public ChatInputPanel getInputPanel() {
        return inputPanel;
    }

    public ChatTextArea getMessageArea() {
        return messageArea;
    }

    public void setSendEnabled(boolean flag){
        this.sendButton.setEnabled(flag);
    }
    
    /**
     * Ignores the layout. Returns the expanded size only when settings exist and compact video is
     * off; before the constructor assigns chatSettings, the compact size is returned.
     */
    public Dimension getPreferredSize(){
        Dimension dim = null;

        if(this.chatSettings != null && !this.chatSettings.getCompactVideo()){
            dim =  new Dimension(EXPANDED_WIDTH, EXPANDED_HEIGHT);
        } else {
            dim =  new Dimension(COMPACT_WIDTH, COMPACT_HEIGHT);
        }

        return dim;
    }

    public void setVisible(boolean flag){
        // Hiding in NORMAL_MODE detaches the tab from the main frame, tells the participant tile
        // with closePrivateMedia, and adds chatPane back to this frame. Because an AWT component
        // has only one parent, this also takes chatPane out of any other container. Clearing
        // privateChatPanel makes the tab work run once per hosting.
        if(!flag && PrinetoMainFrame.currentMode == PrinetoMainFrame.NORMAL_MODE){
            if(this.privateChatPanel != null){
                PrinetoMainFrame.removePrivateChatPanel(this.privateChatPanel);
                this.privateChatPanel.removeCloseListener(windowListener);
                this.privateChatPanel = null;

                windowListener.actionPerformed(new ActionEvent(this, 0, "closePrivateMedia"));
            }
            
            this.getContentPane().add(this.chatPane, BorderLayout.CENTER);
        }

        PrinetoMainFrame.setInitialToolState();
        
        super.setVisible(flag);
    }

    public void showWindow(boolean doFocus){
        // In NORMAL_MODE the chat becomes a tab: the tab panel is created once and then reused,
        // and the side panel is hidden. Otherwise it is a window. Without focus the user is
        // notified first. The frame is then raised when bring-to-front is set, left alone if
        // already visible, or else shown iconified.
        if(PrinetoMainFrame.currentMode == PrinetoMainFrame.NORMAL_MODE){
            if(this.privateChatPanel == null){
                this.privateChatPanel = new ClosableTabPanel( this, this.chatPane, conferenceId );
                this.privateChatPanel.addCloseListener(this.windowListener);
            }

            this.chatPane.setSidePanelShown(false);
            this.privateChatPanel.setInfoPanel(this.layoutPanel.getInputField());

            PrinetoMainFrame.addPrivateChatPanel(this.privateChatPanel, conferenceId, doFocus, this.chatSettings.isBringToFront());
        } else {
            if(!doFocus){
                this.notifyUser(true);
            }

            if( doFocus ){
                if( this.getState()!=JFrame.NORMAL ){
                    this.setState(JFrame.NORMAL);
                }
                this.setVisible(true);

                if(!OS.isMacintosh()){
                    this.inputPanel.requestInputFocus();
                }
            } else if(this.chatSettings.isBringToFront()){
                int win = 0;

                if(OS.isWindows() || OS.isLinux()){
                    // The natively focused window is captured before showing, so toFront can be
                    // given it after the frame appears.
                    win = ScreenCaptureNative.getFocusedWindow();
                }

                if(this.getState() != JFrame.NORMAL){
                    this.setState(JFrame.NORMAL);
                }

                this.setVisible(true);

                if(OS.isWindows() || OS.isLinux()) {
                    ScreenCaptureNative.toFront(WindowUtil.getWindowHandle( this ), win);
                }
            } else if(this.isVisible()){
                // already shown, nothing to do
            } else{
                int win = 0;

                // only shown iconified where the focus can be given back natively
                if(OS.isWindows() || OS.isLinux()){
                    win = ScreenCaptureNative.getFocusedWindow();

                    if(this.getState() != JFrame.ICONIFIED){
                        this.setState(JFrame.ICONIFIED);
                    }

                    this.setVisible(true);

                    // Hands focus back to the window that held it, so an iconified chat does not
                    // take the keyboard.
                    ScreenCaptureNative.setFocus(win);
                }
            }

            // The side panel is shown again whenever the chat lives in its own window.
            this.chatPane.setSidePanelShown(true);
        }
    }

    /**
     * Uses the saved geometry, or the preferred size at the origin, and then always cascades the
     * location. The saved size is kept, but a saved position only seeds the first cascade, when
     * lastLocation is still null.
     */
    public void restoreGeometry(){
        Rectangle geom = this.getGeometry( GEOMETRY_KEY );

        if(geom == null){
            geom = new Rectangle( this.getPreferredSize() );
        }

        this.cascadeLocation( geom );
        this.setBounds( geom );
    }

    /**
     * Screen bounds come from the participant tile's container. Example with bounds (0,0,1280,800)
     * and a 370x274 window: a first frame at (900,520) fits. The next one tries (920,540) and
     * overflows the right edge, so cascadeCount becomes 1 and it moves to (20,0). If that still
     * overflows, the count resets and the window goes to the top-left corner of the bounds.
     */
    private void cascadeLocation( Rectangle geom ){
        Rectangle bounds = ScreenUtils.getBoundsForComponent(this.windowListener.getContainer(), true);

        if(lastLocation == null){
            lastLocation = new Point(geom.getLocation());
        } else{
            lastLocation.translate(cascadeOffset, cascadeOffset);
        }

        geom.setLocation(lastLocation);

        if(bounds.contains(geom)){
            return;
        } else{
            cascadeCount++;
            lastLocation.setLocation(bounds.x + (cascadeCount * cascadeOffset), bounds.y);
            geom.setLocation(lastLocation);
        }

        if(bounds.contains(geom)){
            return;
        } else{
            cascadeCount = 0;
            lastLocation.setLocation(bounds.x, bounds.y);
            geom.setLocation(lastLocation);
        }
    }

    private void sendMessage(String text){
        // Listeners receive the text with the participant list as recipients.
        notifyListeners( new StatusEvent(this, text, true, this.participants) );
    }

    public void removeHeader(Component header){
        // Removes the component directly from the layout panel, not from its header row.
        this.layoutPanel.remove(header);
    }

    public void setHeader(Component header){
        this.layoutPanel.setHeaderComponent(header, this);

        // The layout is revalidated only when TimeBomb.verbose is false.
        if(!TimeBomb.verbose){
            invalidate();
            validate();
        }
    }

    public void restoreFocus(){
        // Moves focus to the message area only when the input field owns it.
        if(this.inputPanel.getInputField().isFocusOwner()){
            this.messageArea.requestFocus();
        }
    }

    public void appendMessage(String user, String msg, boolean echo){
        this.messageArea.appendMessage(user, msg, echo);
    }

    public void receiveMessage(String user, String msg, boolean rsrc){
        // Incoming messages use rsrc as the echo flag and stop auto-scroll.
        this.appendMessage(user, msg, rsrc);
        this.setAutoScroll(false);

        if(this.chatSettings.getBeepOnMessages()){
            boolean makeBeep = true;

            try{
                // system property first, then the preferences
                String path = System.getProperty("mstar.chat_sound");

                if(path == null){
                    path = PreferenceStore.getInstance().getValue(GEOMETRY_KEY + ".chat_sound");
                }

                if(path != null){
                    File file = new File(path);

                    // Relative paths are resolved against the mstar.home property, or against the
                    // working directory when it is unset.
                    if(!file.isAbsolute()){
                        file = new File(System.getProperty("mstar.home", "."), file.getPath());
                    }

                    if(file.isFile()){
                        AudioDevice dev = AudioAgentWrapper.getInstance().getAgent().getAudioDevice();
                        FileInputStream in = new FileInputStream(file);
                        // The file is read into one array sized from available() and played as a
                        // clip; only a completed playClip call suppresses the beep.
                        byte[] wav = new byte[in.available()];

                        in.read(wav);

                        in.close();

                        dev.playClip(new ByteBufferAudioClip(wav, 0, false));
                        makeBeep = false;
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            // Reached with makeBeep true when no sound path is set, the path is not a file, or any
            // step threw.
            if(makeBeep){
                Toolkit.getDefaultToolkit().beep();
            }   
        }
    }

    public void showInputField(){
        this.layoutPanel.showInput();
    }

    public void hideInputField(){
        this.layoutPanel.hideInput();
    }

    public void enableInput(){
        this.layoutPanel.enableInput();
    }

    public void disableInput(){
        this.layoutPanel.disableInput();
    }

    public void onActivated(){
        this.layoutPanel.onOpened();
    }

    public void onDeactivated(){
        this.layoutPanel.onClosed();
    }

    public boolean isMediaActive() {
        return this.layoutPanel.isActive();
    }

    public void setStatusText(String text){
        this.layoutPanel.onStatusChanged(text);
    }

    public void setInputVisible(boolean flag){
        // Forwards to the layout panel's setInputEditable, which sets the info panel's highlight.
        this.layoutPanel.setInputEditable(flag);
    }

    public void setInputEditable(boolean flag){
        this.inputPanel.setInputEnabled(flag);
    }

    public void setDisplayName(String s){
        // Updates the info panel text, and rebuilds the title from the new name plus titleSuffix.
        this.layoutPanel.setInputText(s);
        this.setTitle(s + titleSuffix);
    }

    public void onEventJoined(MemberEvent mi){
        // Once this conference's control channel has a source, stops listening and enables input
        // unless setClosing has run.
        if(ChannelRegistry.getSource(this.conferenceId, RtpConstants.MEDIA_MSTAR_CONTROL) != null){
            ChannelRegistry.getInstance().removeListener(this);
            this.setInputEditable(!this.closing);
        }
    }

    public void onEventStarted(MemberEvent mi){
        // Same handling as onEventJoined, so whichever of the two events arrives first completes
        // the setup.
        if(ChannelRegistry.getSource(this.conferenceId, RtpConstants.MEDIA_MSTAR_CONTROL) != null){
            ChannelRegistry.getInstance().removeListener(this);
            this.setInputEditable(!this.closing);
        }
    }

    public void onEventLeft(MemberEvent mi){
        // empty
    }
    
    public void onEventEnded(MemberEvent mi){
        // empty
    }

    public void onAudioStarted(MemberEvent mi){
        // empty
    }

    public void onAudioStopped(MemberEvent mi){
        // empty
    }

    public void onAudioChanged(MemberEvent mi){
        // empty
    }

    public void onEventMuted(MemberEvent mi){
        // empty
    }
    
    public void onEventUnmuted(MemberEvent mi){
        // empty
    }

    public void onEventFailed(MemberEvent mi){
        // empty
    }

    public void onEventClosed(MemberEvent mi){
        // empty
    }

    public void keyPressed(KeyEvent ke){

    }

    public void keyReleased(KeyEvent ke){

    }

    public void keyTyped(KeyEvent ke){
        char c = ke.getKeyChar();

        // A typing notification goes out for every typed key except Enter, cancel, and backspace
        // or delete on an empty field.
        if(!(((c == KeyEvent.VK_BACK_SPACE || c == (char)KeyEvent.VK_DELETE) && this.inputPanel.getText().length() == 0) || c == KeyEvent.VK_ENTER || c == KeyEvent.VK_CANCEL)){
            this.showNotification(true);
        }
    }

    public void dispose(){
        // Geometry is saved before setVisible(false), which in NORMAL_MODE also detaches the tab.
        // Then the channel and focus listeners are removed, and the AvControl buttons and menu
        // item are handed back before the frame is disposed.
        this.saveGeometry(GEOMETRY_KEY, true, false);
        this.setVisible(false);

        ChannelRegistry.getInstance().removeListener( this );
        this.inputPanel.getInputField().removeFocusListener(this);
        AvControl.removePublicButton(this.focusAdapter);
        AvControl.removePrivateButton(this.sendButton);
        AvControl.removePublicMenuItem(this.chatToggleItem);

        super.dispose();
    }

}
