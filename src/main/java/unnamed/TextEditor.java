/*
 * Wraps a Swing text area as a whiteboard item, turning keyboard and mouse input into Operation
 * objects and applying incoming character inserts and removals to the area. Edits that involve a
 * selection, a paste or a cut are made locally, the whole item is serialized with writeTo into an
 * opcode 50 operation, and the local edit is then undone, so the change lives only in that
 * operation's payload. Single keystrokes become per-character operations, and typing past
 * wrapWidth can yield a three-operation soft wrap. The font, metrics and emWidth set by setFont
 * drive the pixel-width wrapping. Resizes go through onActivate, and most changes to the text area
 * hold its tree lock.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import prineto.util.OS;

public class TextEditor extends TextItem {
    /**
     * Shared instance returned by copyObject.
     */
    public static final TextEditor INSTANCE = new TextEditor();

    public MetricsTextArea textArea;
    public static Border INACTIVE_BORDER;
    public static Border ACTIVE_BORDER;
    /**
     * Width in pixels that wrapping is measured against. At -1, onActivate's max() always picks
     * the preferred width, and wrapText treats any non-empty line as too wide.
     */
    public int wrapWidth = -1;
    /**
     * Mouse x where a resize drag began, and the bounds width minus preferred width at that
     * moment; the drag handler adds the mouse travel to this delta.
     */
    public int dragStartX;
    public int dragStartWidthDelta;
    public boolean resizing;

    private FontManager fontFactory = FontManager.getInstance();

    /**
     * Set by setFont and null until then; wrapText and the key handler need metrics and emWidth,
     * so setFont must run before either.
     */
    public Font font;
    public FontMetrics metrics;
    public int emWidth;

    /**
     * The caret stays hidden until setActive(true). Both borders are static and built once, on
     * first use.
     */
    private MetricsTextArea createTextArea() {
        MetricsTextArea textArea = new MetricsTextArea();

        textArea.setOpaque(false);
        textArea.getCaret().setVisible(false);

        if (ACTIVE_BORDER == null)
            ACTIVE_BORDER = new LineBorder(new Color(0xc0c0c0), 2);
        if (INACTIVE_BORDER == null)
            INACTIVE_BORDER = new EmptyBorder(ACTIVE_BORDER.getBorderInsets(textArea));

        textArea.setBorder(INACTIVE_BORDER);
        return textArea;
    }

    public TextEditor() {
        textArea = createTextArea();
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public Object clone() {
        TextEditor o = (TextEditor) super.clone();
        // Gives the copy a text area of its own, filled with this item's text and set to the
        // copy's bounds and, if known, its font.
        o.textArea = createTextArea();
        o.textArea.setText(getText());
        o.textArea.setBounds(o.bounds);

        if (o.font != null)
            o.textArea.setFont(o.font);

        return o;
    }

    @Override
    public void applyTextOp(Operation op) {
        try {
            // The payload holds an int index at offset 4 and, for opcode 69, a char stored as a
            // short at offset 8.
            int i = ByteUtils.readInt(op.payload, 4);

            if (op.opcode == 69) {
                char c = (char) ByteUtils.readShort(op.payload, 8);
                int caret = textArea.getCaretPosition();

                // An index at or past the end appends, so an insert aimed beyond the current text
                // still lands at its end. An index that points at a NUL character inserts nothing
                // and only prints an error.
                if (i >= getText().length())
                    synchronized (textArea.getTreeLock()) {
                        textArea.append(String.valueOf(c));
                    }
                else if (getText().charAt(i) == '\0') {
                    System.err.println("NULL-char in text! This should never happen!");
                } else
                    synchronized (textArea.getTreeLock()) {
                        textArea.insert(String.valueOf(c), i);
                    }

                // The check runs after the insert, so getText() already includes the new
                // character. An insert at or before the caret pushes the caret one step right,
                // keeping it after the same character it followed.
                if (active && i <= caret && caret < getText().length())
                    textArea.setCaretPosition(caret + 1);
            } else if (op.opcode == 70) {
                // Clamps an out-of-range index to the last character. On empty text this gives -1,
                // and the guard below makes the op do nothing.
                if (i >= getText().length())
                    i = getText().length() - 1;
                if (i >= 0) {
                    int caret = textArea.getCaretPosition();

                    synchronized (textArea.getTreeLock()) {
                        textArea.replaceRange("", i, i + 1);
                    }

                    // Only a removal strictly before the caret pulls it back by one.
                    if (active && i < caret && caret > 0)
                        textArea.setCaretPosition(caret - 1);
                }
            }
            // Resizes the bounds to the changed text. A RuntimeException from any step is printed
            // and the op is dropped.
            onActivate();
        } catch (RuntimeException e) {
            System.err.println("Error performing WBText op (" + op.opcode + "). <" + e + ">");/*
																			 * #debug error
																			 */
            e.printStackTrace();
        }
    }

    @Override
    public void drawContent(Graphics2D g) {
        if (textArea != null) {
            textArea.setForeground(fillColor);
            // The child graphics is translated to the item's origin and clipped to its bounds, so
            // the text area paints in its own coordinates. It is disposed after painting.
            Graphics2D g2 = (Graphics2D) g.create(bounds.x, bounds.y, bounds.width, bounds.height);

            synchronized (textArea.getTreeLock()) {
                textArea.paint(g2);
            }

            g2.dispose();
        }
    }

    @Override
    public void drawSelection(Graphics2D g) {
        // Outline padded by marginX and marginY on each side. The -1 is there because drawRect
        // covers width + 1 pixels.
        g.drawRect(bounds.x - marginX, bounds.y - marginY, 2 * marginX + bounds.width - 1, 2 * marginY + bounds.height - 1);
    }

    @Override
    public String getText() {
        if (textArea == null)
            return null;

        return textArea.getText();
    }

    @Override
    public void setText(String text) {
        int caret = textArea.getCaretPosition();
        // Length of the old text, used to shift the caret by however much the text grew.
        int delta = getText().length();

        textArea.setText(text);

        // Moves the caret forward by the growth but never back past its old spot, then clamps it
        // to 0..length. Old length 10, caret 5, new length 12: 5+12-10=7, giving 7. New length 4
        // instead: 5+4-10=-1, max with 5 is 5, min with 4 is 4.
        caret = Math.max(Math.min(Math.max(caret, Math.min(caret + text.length() - delta, text.length())), text.length()), 0);
        textArea.setCaretPosition(caret);
    }

    public Operation paste() {
        Operation op = null;
        int selStart = textArea.getSelectionStart();
        String selText = textArea.getSelectedText();

        // Pastes locally and soft-wraps the result, so the serialized state below holds the
        // pasted, wrapped text.
        textArea.paste();
        StringBuffer buf = new StringBuffer(textArea.getText());
        wrapText(buf);

        setText(buf.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            writeTo(new DataOutputStream(out));
            op = new Operation((byte) 50, board, (parent != null ? parent.board : null), out.toByteArray(), false);
        } catch (IOException e) {
            System.err.println("Text: Error when building CREATE operation. <" + e + ">");/*
																						 * #debug error
																						 */
        }

        // Restores the area: the range from the old selection start to the caret, which sits after
        // the pasted text, is removed and the old selection is put back.
        int s = Math.min(selStart, getText().length());
        int e = textArea.getCaretPosition();

        if (e < s) {
            s = e;
            e = selStart;
        }

        textArea.replaceRange("", s, e);
        textArea.insert(selText, s);

        return op;
    }

    /**
     * Soft-wraps in place by pixel width. Each character's width is added to the line width, and
     * once it passes wrapWidth the last space or tab on the line becomes a newline. Index 0 is
     * never used as a break. A newline resets the line width and the break candidates.
     */
    private void wrapText(StringBuffer buf) {
        int width = wrapWidth;
        int w = 0;
        int col = 0;
        int lastSpace = -1;
        int lastTab = -1;
        int wNext = 0;
        int wLine = 0;
        // Tab stop width is the tab size times the width of 'm'.
        int tab = textArea.getTabSize() * emWidth;

        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            col++;

            switch (c) {
                case '\t':
                    lastTab = i;
                    // A tab advances to the next tab stop. With tab 32 and line width 40:
                    // (40/32+1)*32-40 = 24.
                    w = (wLine / tab + 1) * tab - wLine;
                    break;
                case ' ':
                    lastSpace = i;
                    w = metrics.charWidth(c);
                    break;
                case '\n':
                    w = 0;
                    break;
                default:
                    w = metrics.charWidth(c);
            }

            if (c == '\n') {
                wLine = wNext;
                wNext = 0;
                lastSpace = -1;
                lastTab = -1;
            } else {
                wLine += w;

                if (wLine > width) {
                    int split = Math.max(lastSpace, lastTab);
                    if (split > 0) {
                        buf.setCharAt(split, '\n');
                        // col equals i+1 here, so the new line width is that of the text after the
                        // break up to and including the current character.
                        wLine = metrics.stringWidth(buf.substring(split + 1, col));
                        lastSpace = -1;
                        lastTab = -1;
                    }
                }
            }
        }
    }

    public boolean hasSelection() {
        String s = textArea.getSelectedText();
        if (s != null && s.length() > 0)
            return true;
        else
            return false;
    }

    public Operation cut() {
        Operation op = null;
        int start = textArea.getSelectionStart();
        String sel = textArea.getSelectedText();

        // Cuts to the clipboard, serializes the cut state, then puts the selection back and parks
        // the caret at its start.
        textArea.cut();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            writeTo(new DataOutputStream(out));
            op = new Operation((byte) 50, board, (parent != null ? parent.board : null), out.toByteArray(), false);
        } catch (IOException e) {
            System.err.println("Text: Error when building CREATE operation. <" + e + ">");/*
																						 * #debug error
																						 */
        }

        textArea.insert(sel, start);
        textArea.setCaretPosition(start);

        return op;
    }

    public void copy() {
        textArea.copy();
    }

    /**
     * Removes selected text, if any.
     */

    public Operation deleteSelection() {
        Operation op = null;
        int caret = textArea.getCaretPosition();
        int selStart = textArea.getSelectionStart();
        String selText = textArea.getSelectedText();

        // Returns null when nothing is selected.
        if (selText != null && selText.length() > 0)
            op = replaceSelectionWith(""); // delete by replacing with void

        return op;
    }

    @Override
    public void setActive(boolean active) {
        // Returns early when the state is unchanged, so the border, caret, selection and wrap
        // width are only touched on a real change.
        if (active == this.active)
            return;

        super.setActive(active);

        if (textArea == null)
            return;

        textArea.getCaret().setVisible(active);

        if (!active) {
            // Deactivation collapses any selection to the caret.
            textArea.select(textArea.getCaretPosition(), textArea.getCaretPosition());
            textArea.setBorder(INACTIVE_BORDER);
        } else {
            textArea.setBorder(ACTIVE_BORDER);
            if (!isEmpty()) {
                // On activation wrapWidth grows to at least the current width of non-empty text,
                // so onActivate never narrows existing text below its shown width.
                this.wrapWidth = Math.max(wrapWidth, textArea.getBounds().width);
            }
        }

        onActivate();
    }

    @Override
    public void setFontInfo(String family, int style, int size) {
        setFont(fontFactory.createFont(family, style, size));
    }

    public void setFont(Font font) {
        // Records family, style and size with the superclass before applying the font.
        super.setFontInfo(fontFactory.getFamilyName(font), font.getStyle(), font.getSize());

        if (textArea != null)
            synchronized (textArea.getTreeLock()) {
                textArea.setFont(font);
                // Setting the same text again runs it back through setText's caret clamp under the
                // new font.
                setText(getText());
            }

        this.font = font;
        this.metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // The width of 'm' is the unit for tab stops in both wrapping loops.
        this.emWidth = metrics.charWidth('m');

        onActivate();
    }

    public Font getFont() {
        return font;
    }

    @Override
    public void onActivate() {
        if (textArea != null)
            synchronized (textArea.getTreeLock()) {
                Dimension prefSize = textArea.getPreferredSize();
                // An active item is at least wrapWidth wide; an inactive one shrinks to its
                // preferred width. With wrapWidth 200 and preferred width 120, that is 200 when
                // active and 120 when not.
                int w = (active ? Math.max(wrapWidth, prefSize.width) : prefSize.width);

                // recordRegion runs before the bounds change. The item bounds and the text area
                // bounds are then set to the same rectangle.
                recordRegion();
                applyBounds(bounds.x, bounds.y, w, prefSize.height);
                textArea.setBounds(bounds.x, bounds.y, w, prefSize.height);
            }
    }

    /**
     * Gets a position relative to the whiteboard corresponding to the last edit location in
     * the textArea.
     */

    @Override
    public Point getAnchor() {
        if (active)
            try {
                // The caret rectangle is in text-area coordinates. Adding the bounds origin and
                // half its size gives its centre on the board. A null rectangle or an exception
                // leaves the previous anchor as it is.
                Rectangle r = textArea.modelToView(textArea.getCaretPosition());

                if (r != null) {
                    Point p = r.getLocation();
                    p.translate(bounds.x, bounds.y);
                    p.translate(r.width / 2, r.height / 2);
                    anchor = p;
                }
            } catch (Exception e) {
                System.err.println("Error determining edit postition. <" + e + ">");
            }

        return super.getAnchor();
    }

    /**
     * Translates a key event into operations. A typed character that passes the wrap width
     * after a space or tab on the current line yields three operations: the insert, a removal
     * of the break character and the insertion of a newline in its place.
     */
    private Operation[] handleKeyEvent(KeyEvent e) {
        // Holds lock2 for the whole translation, including the revision bookkeeping for soft
        // wraps.
        synchronized (super.lock2) {
            Operation[] ops = null;
            int caret = textArea.getCaretPosition();

            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    if (textArea.getSelectedText() != null) // replace existing selection with enter
                    {
                        ops = new Operation[1];
                        ops[0] = replaceSelectionWith("\n");
                    } else {
                        ops = new Operation[1];
                        ops[0] = createCharOp(caret, '\n');
                    }
                    break;
                case KeyEvent.VK_TAB:
                    if (textArea.getSelectedText() != null) {
                        ops = new Operation[1];
                        ops[0] = replaceSelectionWith("\t");
                    } else {
                        ops = new Operation[1];
                        ops[0] = createCharOp(caret, '\t');
                    }
                    break;
                // Backspace and Delete produce nothing while a selection exists, and nothing at
                // the start or end of the text respectively.
                case KeyEvent.VK_BACK_SPACE:
                    if (textArea.getSelectedText() == null) // delete previous character?
                        if (caret > 0) { // are we wiped yet?
                            ops = new Operation[1];
                            ops[0] = createRemoveAt(caret - 1);
                        }
                    break;
                case KeyEvent.VK_DELETE:
                    if (textArea.getSelectedText() == null) // delete current character?
                        if (caret < getText().length()) { // are we wiped yet?
                            ops = new Operation[1];
                            ops[0] = createRemoveAt(caret);
                        }
                    break;
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN: {
                    int h = WhiteboardToolbar.getVisibleHeight();
                    int lines = 0;

                    try {
                        // Counts how many lines fit in the visible height by finding the line at y
                        // = h. If that fails the count stays 0 and the caret does not move.
                        lines = textArea.getLineOfOffset(textArea.viewToModel(new Point(0, h)));
                    } catch (Exception x) {
                    }

                    // Moves the caret by sending that many synthetic Up or Down key events to the
                    // text area.
                    for (int i = 0; i < lines; i++) {
                        KeyEvent e1 = new KeyEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), (e
                                .getKeyCode() == KeyEvent.VK_PAGE_UP ? KeyEvent.VK_UP : KeyEvent.VK_DOWN));
                        textArea.dispatchEvent(e1);
                    }

                    // schedule a TEXT_DRAG operation
                    ops = new Operation[1];
                    // Uses parent.board directly, so parent must be non-null for navigation keys.
                    ops[0] = new Operation((byte) 52, board, parent.board, null, true);
                    ops[0].dirty = true;
                }
                break;
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_END: {
                    textArea.dispatchEvent(e);

                    // schedule a TEXTDRAG operation
                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 52, board, parent.board, null, true);
                    ops[0].dirty = true;
                }
                break;
                default:
                    // Only KEY_TYPED events insert text. Key-pressed events for other keys yield
                    // null.
                    if (e.getID() == KeyEvent.KEY_TYPED) // is the key typed a printable char?
                    {
                        if (OS.isMacintosh() && (e.getModifiers() & InputEvent.META_MASK) != 0)
                            return null; // don't accept META-chars
                        // Characters up to 0x1b and 0x7F are dropped. A typed character with a
                        // selection replaces that selection.
                        if (e.getKeyChar() > 0x1b) // discard low-value ctrl-chars
                        {
                            if (e.getKeyChar() == 0x7F) // discard delete char
                                return null;

                            if (textArea.getSelectedText() != null) {
                                Operation[] replace = new Operation[1];
                                replace[0] = replaceSelectionWith(String.valueOf(e.getKeyChar()));
                                return replace;
                            }

                            try {
                                caret = textArea.getCaretPosition(); // location of caret
                                int row = textArea.getLineOfOffset(caret); // current row
                                int si = textArea.getLineStartOffset(row);
                                String line = getText().substring(si, caret);

                                int width = wrapWidth;
                                int w = 0;
                                int col = 0;
                                int lastSpace = -1;
                                int lastTab = -1;
                                int wNext = 0;
                                int wLine = 0;
                                int tab = textArea.getTabSize() * emWidth;
                                int split = -1;

                                // compute row width in pixels

                                for (int i = 0; i < caret - si; i++) {
                                    char c = line.charAt(i);
                                    col++;

                                    switch (c) {
                                        case '\t':
                                            lastTab = i;
                                            w = (wLine / tab + 1) * tab - wLine;
                                            break;
                                        case ' ':
                                            lastSpace = i;
                                            w = metrics.charWidth(c);
                                            break;
                                        default:
                                            w = metrics.charWidth(c);
                                    }

                                    wLine += w;

                                    if (wLine > width) {
                                        split = Math.max(lastSpace, lastTab);
                                        if (split > 0) {
                                            break;
                                        }
                                    } else if (i == caret - si - 1) {
                                        char keyChar = e.getKeyChar();
                                        if (keyChar != ' ')
                                            if (wLine + metrics.charWidth(keyChar) > width)
                                                split = Math.max(lastSpace, lastTab);
                                    }
                                }

                                // Emits the insert, a removal of the break character at revision +
                                // 1 and a newline insert at the same spot at revision + 2.
                                // waitingRevision is set to the last of these.
                                if (split > 0) {
                                    super.waitingRevision = new Integer(super.revision + 2);

                                    ops = new Operation[3];
                                    ops[0] = createCharOp(caret, e.getKeyChar());
                                    ops[1] = createRemoveOp(split + si, super.revision + 1);
                                    ops[2] = createCharOpAt(split + si, '\n', super.revision + 2);
                                    return ops;
                                }
                            } catch (Exception x) {
                                System.err.println("Text: could not add linewrap " + x);
                            }
                            ops = new Operation[1];
                            ops[0] = createCharOp(textArea.getCaretPosition(), e.getKeyChar());
                        }
                    }
                    break;
            }

            return ops;
        }
    }

    /**
     * Replaces the selection locally, serializes the item into an opcode 50 operation, then swaps
     * the inserted text back out for the old selection. Used for typed characters, Enter, Tab and
     * deletion of a selection.
     */
    private Operation replaceSelectionWith(String s) {
        Operation op = null;
        int selStart = textArea.getSelectionStart();
        String selText = textArea.getSelectedText(); // store for later

        // delete by replacing with void (includes delete operation)
        textArea.replaceSelection(s);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            writeTo(new DataOutputStream(out));
            op = new Operation((byte) 50, board, (parent != null ? parent.board : null), out.toByteArray(), false);
        } catch (IOException e) {
            System.err.println("Text: Error when building CREATE operation. <" + e + ">");/*
																						 * #debug error
																						 */
        }

        // undo deletion
        textArea.replaceRange(selText, selStart, selStart + s.length());
        textArea.setCaretPosition(selStart + s.length());

        return op;
    }

    @Override
    public boolean isEmpty() {
        // An item with no text area counts as empty.
        if (textArea != null)
            return getText().length() == 0;
        else
            return true;
    }

    /**
     * Hit test on the right border strip, with two pixels of slack. With x 100, width 50 and right
     * inset 2, the strip centre is 149 and any x from 147 to 151 hits.
     */
    public boolean isOnResizeHandle(int x) {
        if (textArea != null) {
            Border b = textArea.getBorder();
            int w = b.getBorderInsets(textArea).right;

            if (Math.abs(x - (bounds.x + bounds.width - w / 2)) < w / 2 + 2)
                return true;
        }
        return false;
    }

    @Override
    public Operation[] translateKeyEvent(InputEvent e) {
        Operation[] ops = null;

        switch (e.getID()) {
            case KeyEvent.KEY_TYPED:
            case KeyEvent.KEY_PRESSED:
                // Key events reach the editing logic only while the item is active.
                if (active)
                    ops = handleKeyEvent((KeyEvent) e);
                else
                    ops = super.translateKeyEvent(e);
                break;
            case MouseEvent.MOUSE_PRESSED: {
                MouseEvent m = (MouseEvent) e;

                // A click outside an empty active item, or any click on the template that is
                // not on a page yet, starts the text there. The bounds are 1x1, 15 pixels above
                // the click, color and font come from the settings, and the wrap width runs to the
                // visible right edge. A revision is assigned if none is set.
                if (active && isEmpty() && (board == null || !containsPoint(m.getX(), m.getY()))) {
                    applyBounds(m.getX(), m.getY() - 15, 1, 1);
                    fillColor = AppSettings.getColor();
                    this.wrapWidth = WhiteboardToolbar.getVisibleRight() - m.getX();
                    setFont(AppSettings.getFont());

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    try {
                        if (!hasRevision)
                            super.revision = NetUtil.nextTimeInt();
                        writeTo(new DataOutputStream(out));
                        ops = new Operation[1];
                        ops[0] = new Operation((byte) 50, board, (parent != null ? parent.board : null), out.toByteArray(), false);
                    } catch (IOException x) {
                        System.err.println("Text: Error when building CREATE operation. <" + x + ">"); /*
																							 * #debug error
																							 */
                    }

                } else {
                    if (containsPoint(m.getX(), m.getY())) {
                        // A selected item starts a move from the press point. An active item
                        // pressed on its right edge starts a resize. Otherwise the press is
                        // shifted into text-area coordinates to place the caret.
                        if (selected) {
                            locked = true;
                            originX = (short) m.getX();
                            originY = (short) m.getY();
                        } else if (active && isOnResizeHandle(m.getX())) {
                            resizing = true;
                            dragStartX = m.getX();
                            // Extra width beyond the preferred width when the drag begins, kept so
                            // the drag continues from the current width.
                            dragStartWidthDelta = bounds.width - textArea.getPreferredSize().width;
                        } else {
                            // activate text insertion point under mouse
                            textArea.dispatchEvent(new MouseEvent(textArea, m.getID(), m.getWhen(), m.getModifiers(), m.getX()
                                    - bounds.x, m.getY() - bounds.y, m.getClickCount(), false));

                            // schedule a TEXTDRAG operation
                            ops = new Operation[1];
                            ops[0] = new Operation((byte) 52, board, parent.board, null, true);
                            ops[0].dirty = true;
                        }
                    }
                }

                break;
            }
            case MouseEvent.MOUSE_RELEASED: {
                MouseEvent m = (MouseEvent) e;

                // Ends a move: the new position is bounds plus the offset from the last origin,
                // written as two shorts. Coordinates below 0 are clamped to 0.
                if (selected && locked) {
                    short x = (short) Math.max(m.getX(), 0);
                    short y = (short) Math.max(m.getY(), 0);
                    byte[] b = new byte[4];

                    ByteUtils.writeShort((short) (bounds.x + x - originX), b, 0);
                    ByteUtils.writeShort((short) (bounds.y + y - originY), b, 2);

                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 59, board, parent.board, b, false);
                }

                // activate text insertion point under mouse
                textArea.dispatchEvent(new MouseEvent(textArea, m.getID(), m.getWhen(), m.getModifiers(),
                        m.getX() - bounds.x, m.getY() - bounds.y, m.getClickCount(), false));

                // Move, resize and the drag counter are all reset on every release.
                locked = false;
                resizing = false;
                cacheIndex = 0;
                break;
            }
            case MouseEvent.MOUSE_MOVED: {
                MouseEvent m = (MouseEvent) e;

                if (active && textArea != null) {
                    if (isOnResizeHandle(m.getX())) {
                        ops = new Operation[1];
                        byte[] b = new byte[4];

                        // When hovering over the resize handle, sends opcode 81 carrying the int
                        // 11, with no board.
                        ByteUtils.writeInt(11, b, 0);
                        ops[0] = new Operation((byte) 81, null, null, b, true);
                        ops[0].dirty = true;
                    }
                }
                break;
            }
            case MouseEvent.MOUSE_DRAGGED: {
                MouseEvent m = (MouseEvent) e;

                if (selected && locked) {
                    short x = (short) Math.max(m.getX(), 0);
                    short y = (short) Math.max(m.getY(), 0);
                    byte[] b = new byte[4];

                    ByteUtils.writeShort((short) (bounds.x + x - originX), b, 0);
                    ByteUtils.writeShort((short) (bounds.y + y - originY), b, 2);

                    ops = new Operation[1];
                    // Each drag step sends the offset since the previous step, because the origin
                    // is moved to the current point.
                    ops[0] = new Operation((byte) 59, board, parent.board, b, false);

                    originX = x;
                    originY = y;

                    // cacheIndex cycles 0 to 3; steps at 0, 1 and 2 are marked dirty and the step
                    // at 3 is not, then the counter wraps to 0.
                    if (cacheIndex != 3)
                        ops[0].dirty = true;

                    cacheIndex = (cacheIndex == 3 ? 0 : cacheIndex + 1);
                } else if (active) {
                    if (resizing) {
                        // The width never drops below the preferred width. With a start delta of
                        // 10 and the mouse going from 300 to 340, delta is 50 and wrapWidth is the
                        // preferred width plus 50.
                        int delta = Math.max(0, dragStartWidthDelta + m.getX() - dragStartX);
                        wrapWidth = textArea.getPreferredSize().width + delta;
                        onActivate();
                    } else {
                        // move text insertion point under mouse
                        textArea.dispatchEvent(new MouseEvent(textArea, m.getID(), m.getWhen(), m.getModifiers(),
                                m.getX() - bounds.x, m.getY() - bounds.y, 1, false));
                    }

                    // schedule a TEXTDRAG operation
                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 52, board, parent.board, null, true);
                    ops[0].dirty = true;
                }
                break;
            }
            default:
                ops = super.translateKeyEvent(e);
        }
        return ops;
    }

    @Override
    public GraphObject copyObject() {
        // Returns the shared instance, not a copy of this item.
        return INSTANCE;
    }

    @Override
    public String toString() {
        if (font != null) {
            // Builds the style suffix from the bold and italic keys and formats it with family and
            // size. Items with no font yet use the plain text description.
            String style = font.isBold() ? " " + GraphObject.boldTypeKey : "";
            style += font.isItalic() ? " " + GraphObject.italicTypeKey : "";

            String[] items = {fontFactory.getFamilyName(font), String.valueOf(font.getSize()), style};
            return Messages.format(GraphObject.textType, items);
        } else
            return GraphObject.textPlainType;
    }
}
