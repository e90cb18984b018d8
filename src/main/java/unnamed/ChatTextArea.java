/*
 * A read-only chat transcript in a scroll pane that appends styled messages, timestamps and
 * events, and handles link clicks and an activity indicator. appendFormattedMessage writes the
 * sender name through appendSenderName, then splits the text at the link and smiley matches from
 * LinkFinder, and every piece goes into the shared StyledDocument through insertText or
 * insertSmiley. Mouse handlers map a pointer position to a character element and read the custom
 * "url", "timestamp" and "membername" attributes that the append methods put on the styles. A
 * keyboard image floats in the frame's layered pane and blinks while setActive(true) holds, driven
 * by combine callbacks from TimerService. Links open in an external browser or go to registered
 * DisplayListeners, depending on the chat preferences.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import prineto.util.OS;

/**
 * Acts as its own listener for the text pane's mouse, focus and hierarchy events, for the popup
 * menu item's action, and, as a Combiner, for timer callbacks.
 */
public class ChatTextArea extends JScrollPane
         implements ActionListener,
                    MouseListener,
                    MouseMotionListener,
                    FocusListener,
                    HierarchyListener,
                    HierarchyBoundsListener,
                    Combiner {

    /**
     * Resource path of the image shown by the blinking activity indicator.
     */
    private static final String KEYBOARD_IMAGE_PATH
            = "prineto/img/keyboard.jbm";
    /**
     * Signal passed to TimerService.schedule and matched in combine to recognise blink ticks.
     */
    private static final String ACTIVITY_BLINK_KEY = "activity_blink";
    /**
     * Returned from combine while the indicator is visible, and also the first delay passed to
     * schedule.
     */
    private static final int BLINK_DELAY_MS = 600;
    /**
     * Returned from combine on ticks that hide the indicator.
     */
    private static final int NO_BLINK_VALUE = 0;

    private boolean initialized = false;
    private StyledDocument document;
    private JTextPane textPane;

    private JViewport viewport;
    private StyleContext styleContext;
    /**
     * Shared by all instances and indexed by SmileyMatch.kindIndex in insertSmiley; it stays null
     * if loading fails, and insertSmiley then refuses every index.
     */
    private static Image[] smileyImages;

    private ChatPrefsModel settings;
    private ChatPrefsListener browserSettings;

    /**
     * Codes for appendTimestamp that select the "meTimestamp", "memberTimestamp" or
     * "eventTimestamp" style.
     */
    public static final int TIMESTAMP_ME = 0;
    public static final int TIMESTAMP_MEMBER = 1;
    public static final int TIMESTAMP_EVENT = 2;

    private JPopupMenu popupMenu;
    private JMenuItem copyLinkItem;

    /**
     * Counts mouse moves so that mouseMoved does its hit test only on every fourth event.
     */
    private int mouseMoveCount;

    private static Image smileyImage;
    /**
     * Indicator panel, moved into the frame's layered pane by moveTooltipToLayer and placed by
     * positionTooltip.
     */
    private ImagePanel blinkWindow;
    /**
     * True between setActive(true) and setActive(false); combine reads it to decide whether to
     * keep toggling or to cancel the timer.
     */
    private boolean blinking;
    /**
     * Current phase of the blink; the panel is shown only when this is true and the component is
     * showing.
     */
    private boolean blinkVisible;
    private Object blinkKey;

    /**
     * Copy-on-write list: add and remove replace the Vector rather than change it, so openLink can
     * walk the reference it read without locking.
     */
    private transient Vector listeners;

    static {
        // Runs once per class load, before any instance exists, so every instance shares the same
        // images.
        loadImages();
    }

    public ChatTextArea(ChatPrefsModel settings) {
        // Builds a fresh StyleContext and document; initStyles adds its styles to a separate
        // context held in styleContext.
        this(new StyleContext(), settings);
    }

    private ChatTextArea(StyleContext context, ChatPrefsModel settings) {
        this(context, new DefaultStyledDocument(context), settings);
    }

    private ChatTextArea(StyleContext context, StyledDocument document,
                         ChatPrefsModel settings) {
        super();
        this.settings = settings;

        UiStyles.applyScrollBarStyle(getVerticalScrollBar());
        UiStyles.applyScrollBarStyle(getHorizontalScrollBar());

        // The bevel border is left off on Macintosh.
        if (!OS.isMacintosh()) {
            setBorder(UiStyles.createBevelBorder());
        }

        mouseMoveCount = 0;

        this.document = document;

        // On Unix this is a PlatformTextPane with its own copy and paste handling; elsewhere it is
        // a plain JTextPane.
        textPane = PlatformTextPane.createTextPane(this.document);
        textPane.setEditable(false);
        textPane.getCaret().setVisible(false);

        // The paste keystroke comes from the localised menu accelerator, with Control mapped by
        // NetUtil.controlToMeta.
        KeyStroke paste = KeyStroke.getKeyStroke(
                NetUtil.controlToMeta(
                Messages.getBundle().getString("editMenuItemPasteAccelerator")));
        // Walks the input map and each of its parents, removing the paste binding wherever a map
        // has entries, so no level of the chain can still paste into the transcript.
        for (InputMap inputMap = textPane.getInputMap();
                     inputMap != null; inputMap = inputMap.getParent()) {
            if (inputMap.size() > 0) {
                inputMap.remove(paste);
            }
        }

        textPane.setToolTipText(Messages.getBundle().getString("messageAreaToolTip"));
        textPane.addMouseMotionListener(this);
        textPane.addMouseListener(this);
        textPane.addFocusListener(this);

        viewport = this.getViewport();
        viewport.add(textPane);

        // The append methods and insertSmiley look styles up by name, so the styles must exist
        // before any text is added.
        initStyles(); // Init the styles first

        enableEvents(128L);
        setOpaque(false);

        // Starts hidden; setActive and the hierarchy handlers decide when it appears.
        blinkWindow = new ImagePanel(smileyImage);
        blinkWindow.setShowBorder(false);
        blinkWindow.setVisible(false);

        // Keep the activity indicator placed on hierarchy changes
        textPane.addHierarchyListener(this);
        textPane.addHierarchyBoundsListener(this);

        // Browser settings
        browserSettings = PreferencesDialog.getInstance().getChatPanel();

    }

    /**
     * On an IOException both images may stay null; the error is only printed, so the class still
     * loads.
     */
    private static void loadImages() {
        try {
            smileyImages = ImageLoader.getResourceImages(
                        SmileyMatch.smileyImages);
            smileyImage = ImageLoader.getResourceImage(KEYBOARD_IMAGE_PATH);
        } catch (IOException ex) {
            System.err.println("Error when loading smiley images. <"
                    + ex+ ">");
        }
    }

    public JTextPane getTextPane()  {
        return textPane;
    }

    /**
     * copy is called only when there is selected text.
     */
    public void copySelection()  {
        // We dont trust selection to be there all the time
        // especially when closing the app.
        if (textPane.getSelectedText() != null) {
            textPane.copy();
        }
    }

    /**
     * Only a plain left click with no modifier keys is handled, because the modifier mask must
     * equal BUTTON1_MASK exactly.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getModifiers() != MouseEvent.BUTTON1_MASK) {
            return;
        } // No else!
        try {
            // viewToModel turns the click point into a document offset, and the character element
            // at that offset carries the attributes of the run that was clicked.
            int pos = textPane.viewToModel(e.getPoint());
            Element el = document.getCharacterElement(pos);
            if (el == null) {
                return;
            } // No else!
            AttributeSet as = el.getAttributes();
            Object o = as.getAttribute("url");
            // "empty" is the placeholder url of the "normal" style, so plain text counts as no
            // link; a real address goes to openLink.
            if (o != null && !("empty".equals(o.toString()))) {
                openLink(new UrlEvent(this,
                                      o.toString()));
            }
        } catch(IllegalArgumentException iae) {
            // It really doesn't matter..
        } catch (Exception ex2) {
            // It really doesn't matter..
        }
    }

    public void mouseMoved(MouseEvent e) {
        mouseMoveCount++;
        // With a count of 4 the counter resets to 0, so moves 4, 8, 12 and so on do the lookup.
        if (mouseMoveCount == 4) {
            mouseMoveCount = 0;
            try {
                int pos = textPane.viewToModel(e.getPoint());
                Element el = document.getCharacterElement(pos);
                if (el == null) {
                    return;
                } // No else!

                AttributeSet as = el.getAttributes();
                Object o = as.getAttribute("timestamp");
                if (o != null) {
                    textPane.setToolTipText(o.toString());
                }

                // A member name found here replaces the timestamp tooltip set just above, so a
                // name wins over a time.
                o = as.getAttribute("membername");
                if (o != null) {
                    textPane.setToolTipText(o.toString());
                }

                // Clear the tooltip if there is nothing to show
                if (o == null && as.getAttribute("timestamp") == null) {
                    textPane.setToolTipText(null);
                }

                // On Macintosh a custom cursor other than the hand cursor is left as it is.
                if (OS.isMacintosh()) {
                    if (textPane.getCursor().getType() == Cursor.CUSTOM_CURSOR
                        && textPane.getCursor() != Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)) {
                        // The user has changed Cursor?
                        return;
                    }
                }

                // The hand cursor marks runs whose url is a real address; other runs get the
                // default cursor.
                o = as.getAttribute("url");
                if (o != null && !("empty".equals(o.toString()))) {
                    textPane.setCursor(Cursor
                              .getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    textPane.setCursor(Cursor.getDefaultCursor());
                }
            } catch(IllegalArgumentException iae) {
                // Leave it, not serious.
            } catch (Exception ex) {}
        }
    }

    public void clear() {
        textPane.setText("");
    }

    public void copy() {
        textPane.copy();
    }

    public boolean hasSelection() {
        return (textPane.getSelectedText() != null);
    }

    /**
     * Same output as appendPlainMessage: both pass a null member id to appendFormattedMessage.
     */
    public void appendMessage(String name, String text, boolean me)  {
        Style style = styleContext.getStyle("privateIcon");
        appendFormattedMessage(name, text, null, me);
    }

    public void appendPlainMessage(String name, String text, boolean me)  {
        appendFormattedMessage(name, text, null, me);
    }

    /**
     * Null or empty text is dropped with a message. Matches must come in ascending,
     * non-overlapping order, because each substring starts at the end of the previous match.
     */
    public synchronized void appendFormattedMessage(String name,
                                                    String text,
                                                    String memberid, boolean me)  {
        if (text == null || text.equals("")) {
            System.err.println("string was null in putText aborting.");
            return;
        } // No else!
        LinkFinder finder = new LinkFinder();
        int pos = 0;
        // Each message begins on a new line; insertText drops this newline when the document is
        // still empty.
        insertText("\n", styleContext.getStyle("normal"));
        String line = new String(text);
        int lastUrlPos = 0;
        Vector matches = finder.findLinks(text);
        int i = 0;
        Style urlStyle = styleContext.getStyle("hyperlink");

        appendSenderName(name, me, memberid);

        if (matches.size() > 0) {
            for (i = 0; i < matches.size(); i++) {
                Object t = matches.elementAt(i);
                if (t instanceof LinkToken) {
                    LinkToken match = (LinkToken) t;
                    String pre = line.substring(pos, match.start);
                    insertText(pre, styleContext.getStyle("normal"));
                    // The hyperlink style is shared, so its url attribute is reset to this match's
                    // address right before the link text is inserted.
                    urlStyle.addAttribute("url", match.url);
                    insertText(match.text, urlStyle);
                    pos = match.end;
                } // No else!

                if (t instanceof SmileyMatch) {
                    SmileyMatch match = (SmileyMatch) t;
                    // With smileys off, the text up to the smiley's end goes in as plain text. For
                    // "hi :) x" with a match at 3 to 5, "hi :)" is inserted and pos becomes 5.
                    if (!settings.isSmileys()) {
                        // Insert the smiley text as plain text
                        String pre = line.substring(pos, match.end);
                        insertText(pre, styleContext.getStyle("normal"));
                        pos = match.end;
                        continue;
                    } // No else!
                    // With smileys on, for the same "hi :) x", "hi " is inserted, then the image,
                    // and pos becomes 5 so that the tail " x" follows.
                    String pre = line.substring(pos, match.start);
                    insertText(pre, styleContext.getStyle("normal"));
                    insertSmiley(match.kindIndex);
                    pos = match.end;
                } // No else!
            }
            // Text after the last match is added as plain text; if the last match ends the line,
            // nothing more is inserted.
            if (pos < line.length()) {
                lastUrlPos = pos;
                String pre = line.substring(lastUrlPos,
                                            line.length());
                insertText(pre, styleContext.getStyle("normal"));
            } // No else!
        } else {
            insertText(line, styleContext.getStyle("normal"));
        }
    }

    /**
     * Any type other than the three TIMESTAMP codes leaves style null, and nothing is inserted.
     */
    public synchronized void appendTimestamp(int type) {
        String s = null;
        Style style = null;
        if (type == ChatTextArea.TIMESTAMP_ME) {
            style = styleContext.getStyle("meTimestamp");
        } else if (type == ChatTextArea.TIMESTAMP_MEMBER) {
            style = styleContext.getStyle("memberTimestamp");
        } else if (type == ChatTextArea.TIMESTAMP_EVENT) {
            style = styleContext.getStyle("eventTimestamp");
        } // No else!

        if (style == null) {
            return;
        } // No else!

        // The full medium date and time is stored as the "timestamp" attribute, which mouseMoved
        // shows as a tooltip, while only the short time appears in brackets.
        s = Messages.formatDate(new Date(), DateFormat.MEDIUM, DateFormat.MEDIUM);

        style.addAttribute("timestamp", s);
        String shortTime = Messages.formatTime(new Date(), DateFormat.SHORT);
        insertText("[" + shortTime + "] ", style);
    }

    public synchronized void appendEvent(String text) {
        // Events are shown only while member events are enabled in the preferences; otherwise the
        // text is discarded.
        if (settings.isMemberEvents()) {
            insertText("\n", styleContext.getStyle("normal"));
            appendTimestamp(ChatTextArea.TIMESTAMP_EVENT);
            insertText(text, styleContext.getStyle("event"));
        }
    }

    /**
     * Every later style lookup by name relies on this method having run. The "normal" style
     * carries url "empty" so that hit tests treat plain text as no link.
     */
    private void initStyles() {
        if (styleContext == null) {
            styleContext = new StyleContext();
        } // No else!

        Style def = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
        Style st;

        st = styleContext.addStyle("normal", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.black);
        styleContext.addAttribute(st, "url", "empty");

        st = styleContext.addStyle("event", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.black);
        StyleConstants.setBold(st, false);
        StyleConstants.setItalic(st, true);

        st = styleContext.addStyle("eventTimestamp", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.black);
        StyleConstants.setBold(st, false);
        StyleConstants.setItalic(st, true);

        st = styleContext.addStyle("hyperlink", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.blue);
        StyleConstants.setUnderline(st, true);

        st = styleContext.addStyle("member", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.blue);
        StyleConstants.setBold(st, true);

        st = styleContext.addStyle("me", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.red);
        StyleConstants.setBold(st, true);

        st = styleContext.addStyle("meTimestamp", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.red);
        StyleConstants.setBold(st, false);

        st = styleContext.addStyle("memberTimestamp", def);
        StyleConstants.setFontFamily(st, "SansSerif");
        StyleConstants.setFontSize(st, 12);
        StyleConstants.setForeground(st, Color.blue);
        StyleConstants.setBold(st, false);

        // "smile" starts with no icon; insertSmiley sets its icon before each use.
        st = styleContext.addStyle("smile", def);

        // Load the private chat icon
        Image privateIcon = null;
        try {
            privateIcon = ImageLoader.getResourceImage(
                    "prineto/img/private_chat.jbm");
        } catch (Exception ex) {
            System.out.println("Error loading image: "+ex.toString());
        }
        // If the image failed to load, privateIcon is still null when passed to ImageIcon here.
        ImageIcon privateIconImg = null;
        privateIconImg = new ImageIcon(privateIcon);
        st = styleContext.addStyle("privateIcon", def);
        StyleConstants.setIcon(st, privateIconImg);
    } // initStyles

    private synchronized void insertText(String text, Style style) {
        try {
            // A newline is skipped when the document is empty, so the first message does not begin
            // with a blank line.
            if (document.getLength() == 0 && text.equals("\n")) {
                return;
            } // No else!
            document.insertString(document.getLength(), text, style);
            // The end position is one past the document length, so subtracting 1 puts the caret
            // after the last character and scrolls the pane to the newest text.
            textPane.setCaretPosition(document.getEndPosition().getOffset() - 1);
            textPane.revalidate();

        } catch (javax.swing.text.BadLocationException ex) {
            System.err.println("Error! Please Report" + ex.toString());
        }
    }

    /**
     * An empty or null name falls back to the member id, and if both are empty no timestamp or
     * name is written at all.
     */
    private void appendSenderName(String name, boolean me, String memberid) {
        if (name == null || name.equals("")) {
            if (memberid == null || memberid.equals("")) {
               return;
           } else {
               name = memberid;
           } // No else!
        } // No else!

        // The timestamp comes before the name, in the colour of the sender's side.
        if (settings.isTimestampEnabled()) {
            if (me) {
                appendTimestamp(ChatTextArea.TIMESTAMP_ME);
            } else {
                appendTimestamp(ChatTextArea.TIMESTAMP_MEMBER);
            } // No else!
        } // No else!

        Style style = null;
        if (me) {
            style = styleContext.getStyle("me");
        } else {
            style = styleContext.getStyle("member");
        } // No else!
        // The capacity is the name length plus 3; the name and ": " use only 2 of those extra
        // chars.
        StringBuffer buf =  new StringBuffer(name.length() + 3);
        buf.append(name);
        buf.append(':');
        buf.append(' ');

        // The member id is resolved to a number and then to a name on the control media channel;
        // when either step finds nothing, the name attribute is removed so that no stale name
        // stays on the shared style.
        if (memberid != null) {
            Integer number = ChannelRegistry.lookupNumber(memberid,
                                           RtpConstants.MEDIA_MSTAR_CONTROL);
            String tmpName = null;
            if (number != null) {
                tmpName = ChannelRegistry.lookupName(number,
                                              RtpConstants.MEDIA_MSTAR_CONTROL, false);
            } // No else!
            if (tmpName != null) {
                style.addAttribute("membername", tmpName);
            } else {
                style.removeAttribute("membername");
            }
        }
        insertText(buf.toString(), style);
    }

    private synchronized void insertSmiley(int i) {
        Image smiley = null;
        // Indices outside the image array, or a missing array, are reported and ignored.
        if (smileyImages != null && smileyImages.length > i && i >= 0)  {
            smiley = smileyImages[i];
        } else {
            System.err.println("Unknown smiley requested: " + i);
            return;
        } // No else!

        ImageIcon di = new ImageIcon(smiley);
        // The shared "smile" style gets this image as its icon, and a single space inserted with
        // that style shows as the image.
        StyleConstants.setIcon(styleContext.getStyle("smile"), di);

        try {
            document.insertString(document.getLength(), " ",
                                  styleContext.getStyle("smile"));
        } catch (javax.swing.text.BadLocationException ex) {
            System.err.println("Error! Please Report" + ex.toString());
        }
    }

    private void showLinkMenu(Component component, String link, int x, int y) {
        // The popup and its single menu item are built on first use and then reused.
        if (popupMenu == null) {
            popupMenu = UiStyles.createPopupMenu();
            copyLinkItem = UiStyles.createMenuItem(
                Messages.getBundle().getString("copyLinkMenuName"));
            copyLinkItem.addActionListener(this);
            popupMenu.add(copyLinkItem);
            popupMenu.pack();
            popupMenu.setInvoker(this);
            popupMenu.setLightWeightPopupEnabled(false);
        }

        // A "mailto:" prefix is seven characters; cutting it leaves the bare address to copy.
        if (link.startsWith("mailto:")) {
            link = link.substring(7);
        }

        // The link travels in the action command, which actionPerformed reads when the item is
        // chosen.
        copyLinkItem.setActionCommand(link);

        // Place the popup menu according to the invoking component. We do this
        // in a special manner to support multi screen usage.
        Point componentLocation = component.getLocationOnScreen();
        // The anchor is the click point in screen coordinates, the component's screen origin plus
        // the event offset, and placeAtAnchor picks a spot below it.
        Point location = DialogPositioner.placeAtAnchor(
        popupMenu.getPreferredSize(),
        componentLocation.x + x,
        componentLocation.y + y,
        DialogPositioner.POSITION_BELOW,
        1);


        popupMenu.setLocation(location.x, location.y);
        popupMenu.setVisible(true);
    }

    public void mouseDragged(MouseEvent event) {}

    public void mousePressed(MouseEvent e) {

        // UiStyles decides which press counts as a popup trigger; only presses on a real link open
        // the menu and consume the event.
        if (UiStyles.isPopupTrigger(e)) {
            try  {
                int pos = textPane.viewToModel(e.getPoint());
                Element el = document.getCharacterElement(pos);
                if (el != null) {
                    AttributeSet as = el.getAttributes();
                    Object o = as.getAttribute("url");
                    if (o != null && !("empty".equals(o.toString()))) {
                        showLinkMenu((Component) e.getSource(),
                                 o.toString(), e.getX(), e.getY());
                        e.consume();
                    }
                }
            } catch(IllegalArgumentException iae) {
                // It really doesn't matter..
            } catch (Exception ex2) {
                // It really doesn't matter..
            }
        }
    }

    public void mouseReleased(MouseEvent event) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == copyLinkItem) {
            // Copy link currently only in clipboard
            String link = event.getActionCommand();
            if (link != null && link.length() > 0) {
                StringSelection contents = new StringSelection(link);
                // A second selection with the same text is passed as the clipboard owner.
                StringSelection owner = new StringSelection(link);

                getToolkit().getSystemClipboard().setContents(contents, owner);
            }
        }
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        // Don't move the caret if it is only a temporary focus change.
        if (!e.isTemporary()) {
            // this leads to a scroll to the end to make the last row of this JTextPane visible
            textPane.setSelectionStart(document.getEndPosition().getOffset() - 1);
            textPane.setSelectionEnd(document.getEndPosition().getOffset() - 1);
        } // No else!
    }

    public void hierarchyChanged(HierarchyEvent event) {
        // When showing changes, the indicator follows the blink phase only while this component is
        // showing; when the parent changes, the panel moves to the new frame.
        if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)
                != 0) {
            blinkWindow.setVisible(blinkVisible && isShowing());
        } else if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED)
                != 0) {
            moveTooltipToLayer();
        } // No else!
    }

    /**
     * Validating first lets the scroll bar know its new maximum before scrolling to the bottom.
     */
    public void ancestorResized(HierarchyEvent event) {
        validate();
        scrollToBottom();
        positionTooltip();
    }

    public void ancestorMoved(HierarchyEvent event) {
        positionTooltip();
    }

    private void scrollToBottom() {
        JScrollBar vBar = getVerticalScrollBar();
        vBar.setValue(vBar.getMaximum());
    }

    private void moveTooltipToLayer() {
        // Both top-level ancestors are cast to JFrame, so the component must sit in a JFrame; the
        // panel moves only when it is not already in this component's frame.
        JFrame myFrame = (JFrame) blinkWindow.getTopLevelAncestor();
        JFrame frame = (JFrame) getTopLevelAncestor();
        if (myFrame != frame && frame != null) {
            Container parent = blinkWindow.getParent();
            if (parent != null) {
                parent.remove(blinkWindow);
            }
            JLayeredPane layer = frame.getLayeredPane();
            // The palette layer keeps the indicator above the frame's ordinary content.
            layer.add(blinkWindow, JLayeredPane.PALETTE_LAYER);
        }
    }

    private void positionTooltip() {
        Dimension d = blinkWindow.getPreferredSize();
        Rectangle r = getViewportBorderBounds();
        // Adds the location of every ancestor up to the root pane to the viewport bounds, giving
        // coordinates in the layered pane's space.
        for (Container c = getParent(); c != null && !(c instanceof JRootPane);
             c = c.getParent()) {
            Point p = c.getLocation();
            r.translate(p.x, p.y);
        }
        // Places the panel 5 pixels inside the top-right corner. For translated bounds x=10 and
        // width=300 and a panel width of 20, x = 10 + 300 - 20 - 5 = 285.
        Point p = new Point(r.x + r.width - d.width - 5, r.y + 5);
        blinkWindow.setLocation(p.x, p.y);
    }

    public void setActive(boolean active) {

        // Repeated calls with the same value do nothing, so only one schedule is made per
        // activation.
        if (active != blinking) {
            blinking = active;
            if (active) {
                blinkWindow.setVisible(isShowing());
                blinkVisible = true;
                blinkKey = TimerService.getInstance().schedule(this, ChatTextArea.ACTIVITY_BLINK_KEY, ChatTextArea.BLINK_DELAY_MS);
            } else {
                blinkWindow.setVisible(false);
                blinkVisible = false;
            }
        }
    }

    /**
     * Toggles the blink phase on each tick while blinking, returning BLINK_DELAY_MS after showing
     * and NO_BLINK_VALUE after hiding. Once blinking has ended, the next tick cancels the
     * scheduled key and hides the panel. Other signals return null.
     */
    public Object combine(Object eventTarget, Object signal) {
        if (ChatTextArea.ACTIVITY_BLINK_KEY.equals(signal)) {
            if (blinking) {
                blinkVisible = !blinkVisible;
                blinkWindow.setVisible(blinkVisible && isShowing());
                if (blinkVisible) {
                    return new Integer(ChatTextArea.BLINK_DELAY_MS);
                } else {
                    return new Integer(ChatTextArea.NO_BLINK_VALUE);
                }
            } else {
                TimerService.getInstance().cancel(blinkKey);
                blinkWindow.setVisible(false);
                blinkVisible = false;
            }
        } // No else!
        return null;
    }

  /**
   * Remove a display listener.
   *
   * @param displayListener Listener to remove.
   */
    public synchronized void removeListener(DisplayListener displayListener)  {
        // Removing a listener that is absent, or removing when none was ever added, does nothing.
        if (listeners == null || !listeners.contains(displayListener)) {
            return;
        } // No else!
        Vector v = (Vector) listeners.clone();
        v.removeElement(displayListener);
        listeners = v;
    }

  /**
   * Add a display listener.
   *
   * @param displayListener Listener to add.
   */
    public synchronized void addListener(DisplayListener displayListener)  {
        // Duplicates are ignored; when the listener is already present the old Vector is kept.
        Vector v = (listeners == null) ? new Vector(2)
                                        : (Vector) listeners.clone();
        if (!v.contains(displayListener)) {
            v.addElement(displayListener);
            listeners = v;
        } // No else!
    }

    public void openLink(UrlEvent event) {

        // Only one route is taken: the external browser when enabled, otherwise the display
        // listeners; with neither, the link is ignored.
        if (browserSettings.isOpenLinksExternal()) {
            try {
                if (OS.isMacintosh()) {
                    // The Apple FileManager class is reached by reflection, so this code needs no
                    // compile-time dependency on it.
                    Class fmClass = Class.forName("com.apple.eio.FileManager");
                    Method openUrlMethod = fmClass.getDeclaredMethod("openURL",
                                                                     new Class[] {
                                                                         String.class
                    });
                    openUrlMethod.invoke(null,
                                         new Object[] {
                                             event.url
                    });
                } else if (OS.isWindows()) {
                    Runtime.getRuntime().exec(new String[] {
                        "rundll32",
                        "url.dll,FileProtocolHandler",
                        event.url
                    });
                } else {
                    // Assume we have to use *NIX and try to use some available
                    // browser.
                    String[] apps = {
                        "firefox",
                        "opera",
                        "konqueror",
                        "epiphany",
                        "mozilla",
                        "netscape"
                    };

                    // Look for a browser.
                    String browser = null;
                    // Each candidate is probed with "which" in list order, and the first that
                    // exits with status 0 wins; each probe process is destroyed after use.
                    for (int i = 0; i < apps.length && browser == null; i++) {
                        Process process = Runtime.getRuntime().exec(new String[] {
                            "which",
                            apps[i]
                        });

                        // a zero exit code means the browser was found
                        try {
                            if (process.waitFor() == 0) {
                                browser = apps[i];
                            }
                        } finally {
                            process.destroy();
                        }
                    }

                    if (browser == null) {
                        throw new Exception("Could not find web browser");
                    }
                    Runtime.getRuntime().exec(new String[] {
                        browser,
                        event.url
                    });
                }
            } catch(Exception e) {
                // Any failure, including finding no browser, is shown to the user in a dialog
                // instead of being thrown.
                JOptionPane.showMessageDialog(null,
                                              "ChatTextArea, error opening link in external browser:\n"
                                              + e.getLocalizedMessage());
            }
        }
        else if (listeners != null) {
            // Extract listener reference.
            Vector v = listeners;
            // The Vector read here is never changed in place, because add and remove replace it,
            // so the count stays valid for the loop.
            int count = v.size();

            // Display event on display listener(s).
            for (int i = 0; i < count; i++) {
                DisplayListener displayListener = (DisplayListener) v.elementAt(i);

                displayListener.onDisplayChanged(event);
            }
        }
    }
}
