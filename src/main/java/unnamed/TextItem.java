/*
 * Holds a whiteboard text element as a StringBuffer plus font and revision state, and keeps
 * concurrent edits from different senders in one order. Inserts (69), removals (70) and
 * whole-object snapshots (50) pass through applyOperation into applyOp. applyOp places each one
 * among pendingOps by revision and compareOps, undoes the later entries with the reverse
 * operations kept in pendingMessages, and replays them with shifted positions. applyLocal performs
 * a single operation directly, and transformOp rewrites a pending operation against what was
 * merged after it. writeData and readData define the snapshot layout, including a revision that
 * can seed lastRevision.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

public class TextItem extends GraphObject {

    /**
     * Shared instance returned by copyObject.
     */
    public static final TextItem INSTANCE = new TextItem();

    /**
     * Guards pendingOps, pendingMessages and waitingRevision; applyOp also waits on and notifies
     * this monitor.
     */
    public final Object lock2 = new Object();
    // Revisions further apart than this are treated as out of range.
    public static final int REVISION_WINDOW = 1000;
    public int marginX = 5;
    public int marginY = 5;
    /**
     * Written into the first four bytes of each operation created here; clone resets it to 0.
     */
    public int opCounter;
    /**
     * Entries in merge order, each wrapping an applied insert, removal or snapshot;
     * pendingMessages holds, at the same index, the operation that undoes it.
     */
    public Vector pendingOps;
    public Vector pendingMessages;
    /**
     * Incremented once per operation merged by applyOp, and stamped into new and transformed
     * operations.
     */
    public int revision;
    /**
     * Revision adopted from a snapshot; operations shortly before it are dropped, and it is
     * cleared once an operation runs more than 1000 past it.
     */
    public Integer lastRevision;
    /**
     * While set, operations from other senders wait in applyOp until the local operation with this
     * revision arrives.
     */
    public Integer waitingRevision;
    public boolean hasRevision;
    public Point location = new Point(0, 0);
    public int spare;
    /**
     * Set when a snapshot is taken as initial content; while lastRevision is null it makes applyOp
     * apply operations directly.
     */
    public boolean synced;
    public String fontName;
    public int size;
    public int style;
    public StringBuffer buffer = new StringBuffer();

    public TextItem() {
        pendingOps = new Vector();
        pendingMessages = new Vector();
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public Object clone() {
        // The copy gets its own buffer, location and pending lists and a counter reset to 0, so
        // edits to one object do not reach the other.
        TextItem out = (TextItem)super.clone();
        out.buffer = new StringBuffer(getText());
        out.opCounter = 0;
        out.location = (Point)location.clone();
        out.pendingOps = new Vector();
        out.pendingMessages = new Vector();
        return out;
    }

    /**
     * Rewrites an insert, removal or snapshot so it fits after the entries merged behind it,
     * returning null when no matching pending entry exists or the removal is cancelled; other
     * opcodes pass through unchanged. The match is the newest pending entry with the same revision
     * and sequence, and only entries after it shift the position.
     */
    public Operation transformOp(Operation op) {
        if (op.opcode == 50 || op.opcode == 69 || op.opcode == 70) {
            synchronized (lock2) {
                PacketInfo newOp = new PacketInfo(op, -1);
                int firstTransform = -1;
                for (int i = pendingOps.size() - 1; i >= 0; i--) {
                    PacketInfo pk = (PacketInfo)pendingOps.elementAt(i);
                    if (pk.extraValue == newOp.extraValue && pk.packet.sequence == newOp.packet.sequence) {
                        firstTransform = i + 1;
                        break;
                    }
                }
                if (firstTransform != -1) {
                    Operation out = (Operation)op.clone();
                    if (op.opcode != 50) {
                        // Shift the position by the inserts and removals applied after this operation
                        int pos = ByteUtils.readInt(out.payload, 4);
                        for (int i = firstTransform; i < pendingOps.size(); i++) {
                            PacketInfo that = (PacketInfo)pendingOps.elementAt(i);
                            // Only entries from other senders count: an insert or removal at a
                            // lower position moves pos up or down by one, an insert at the same
                            // position moves it up, and a removal at the same position cancels a
                            // removal. Example: pos 7 after an insert at 3 becomes 8, and a
                            // removal at 5 brings it back to 7.
                            if (that.packet.sequence != newOp.packet.sequence) {
                                int thatPos = ByteUtils.readInt(that.packet.payload, 4);
                                if (thatPos < pos) {
                                    if (that.packet.opcode == 69)
                                        pos++;
                                    else if (that.packet.opcode == 70)
                                        pos--;
                                    else
                                        System.err.println("Unexpected Operation type: " + that.packet.opcode);
                                } else
                                if (thatPos == pos)
                                    if (that.packet.opcode == 69)
                                        pos++;
                                    else
                                    if (that.packet.opcode == 70 && newOp.packet.opcode != 69)
                                        if (newOp.packet.opcode == 70)
                                        {
                                            if (that.packet.sequence != newOp.packet.sequence)
                                                return null;
                                        } else
                                        {
                                            System.err.println("Unexpected Operation type: " + newOp.packet.opcode);
                                        }
                            }
                        }

                        // The shifted position goes into the cloned payload; the original op is
                        // left untouched.
                        ByteUtils.writeInt(pos, out.payload, 4);
                    }
                    if (out.opcode == 50) {
                        // Locate the revision stored after the font name and the text
                        int idx = 12;
                        // Example: a name length byte of 5 and a text length of 3 give idx 12+5+1
                        // = 18, then 18+3+4 = 25, so the revision is written at 25 when the
                        // payload holds at least 29 bytes.
                        idx += out.payload[12] & 0xff;
                        idx++;
                        idx += ByteUtils.readInt(out.payload, idx);
                        idx += 4;
                        if (out.payload.length >= idx + 4)
                            ByteUtils.writeInt(revision, out.payload, idx);
                    } else
                    if (out.opcode == 69) {
                        // Inserts keep the revision at offset 10 and removals at offset 8,
                        // matching createCharOpAt and createRemoveOp; payloads too short to hold
                        // one are left as they are.
                        if (out.payload.length >= 14)
                            ByteUtils.writeInt(revision, out.payload, 10);
                    } else
                    if (out.opcode == 70 && out.payload.length >= 12)
                        ByteUtils.writeInt(revision, out.payload, 8);
                    op = out;
                } else {
                    return null;
                }
            }
            return op;
        } else {
            return op;
        }
    }

    /**
     * Returns -1 or 1, never 0, for two entries that share a revision. A snapshot facing another
     * opcode gives -1 when it is op1. Between inserts and removals, the lower primaryValue gives
     * -1; ties go by higher sequence for two of a kind, and to 1 when op1 is the removal of a
     * mixed pair. An insert or removal facing another opcode gives -1 when it is op1. Two
     * snapshots, and every other pair, give -1 when op1 has the higher sequence. applyOp puts a
     * new entry directly after pk only when compareOps(pk, new) is 1.
     */
    public int compareOps(PacketInfo op1, PacketInfo op2) {
        if (op1.packet.opcode == 50 || op2.packet.opcode == 50) {
            if (op1.packet.opcode == 50 && op2.packet.opcode == 50) {
                if (op1.packet.sequence > op2.packet.sequence)
                    return -1;
                else
                    return 1;
            }
            if (op1.packet.opcode == 50)
                return -1;
            else
                return 1;
        }
        if (op1.packet.opcode == 70 || op2.packet.opcode == 70 || op1.packet.opcode == 69 || op2.packet.opcode == 69) {
            if (op1.packet.opcode == 70 && op2.packet.opcode == 70 || op1.packet.opcode == 69 && op2.packet.opcode == 69) {
                if (op1.primaryValue < op2.primaryValue)
                    return -1;
                if (op1.primaryValue > op2.primaryValue)
                    return 1;
                if (op1.packet.sequence > op2.packet.sequence)
                    return -1;
                else
                    return 1;
            }
            if (op1.packet.opcode == 70 && op2.packet.opcode == 69 || op1.packet.opcode == 69 && op2.packet.opcode == 70) {
                if (op1.primaryValue < op2.primaryValue)
                    return -1;
                if (op1.primaryValue > op2.primaryValue)
                    return 1;
                if (op1.packet.opcode == 70)
                    return 1;
                else
                    return -1;
            }
            if (op1.packet.opcode == 69 || op1.packet.opcode == 70)
                return -1;
            else
                return 1;
        }
        if (op1.packet.sequence > op2.packet.sequence)
            return -1;
        else
            return 1;
    }

    // Distance from r1 forward to r2, modulo 2^32
    private long revisionDelta(int r1, int r2) {
        long out = (long)r2 & 0xffffffffL;
        out -= (long)r1 & 0xffffffffL;
        // Example: r1 = -1 (0xFFFFFFFF unsigned) and r2 = 1 give 1 - 4294967295, and adding 2^32
        // brings the result to 2.
        if (out < 0L)
            out += 0x100000000L;
        return out;
    }

    /**
     * Merges an incoming insert, removal or snapshot into the text in revision order, and advances
     * revision by one when the operation is kept. Operations rejected by the revision checks, and
     * operations older than every pending entry, return without changing anything.
     */
    public void applyOp(Operation op) {
        PacketInfo opI = new PacketInfo(op, revision);
        synchronized (lock2) {
            // While a local operation is awaited, the matching local operation clears the wait and
            // wakes other threads; an operation from any other sender blocks here until notified.
            if (waitingRevision != null) {
                if (opI.packet.sequence == AppSettings.localCnameHash) {
                    if (opI.extraValue == waitingRevision.intValue()) {
                        waitingRevision = null;
                        lock2.notifyAll();
                    }
                } else {
                    try {
                        lock2.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (lastRevision != null) {
            // An operation 1 to 999 revisions behind lastRevision predates the adopted snapshot
            // and is dropped.
            long delta = revisionDelta(opI.extraValue, lastRevision.intValue());
            if (delta > 0L && delta < 1000L) {
                return;
            }
            // Once an operation is more than 1000 past the snapshot revision, that revision no
            // longer matters and tracking stops.
            delta = revisionDelta(lastRevision.intValue(), opI.extraValue);
            if (delta > 1000L) {
                lastRevision = null;
            }

            // A snapshot at another revision that arrives while the text is empty is taken as the
            // initial content and marks the item synced.
            if (opI.extraValue != revision && getText().length() == 0 && opI.packet.opcode == 50) {
                applyLocal(op);
                synced = true;
                return;
            }
        } else if (!hasRevision || synced) {
            applyLocal(op);
            return;
        }

        // Ignore operations whose revision lies outside the window around the current one
        long delta = revisionDelta(revision, opI.extraValue);
        // 4294966295 is 2^32 - 1001, so an operation up to 1000 revisions ahead or up to 1001
        // behind is kept; one 1500 ahead gives delta 1500 and is ignored.
        if (delta > 1000L && delta < 4294966295L) {
            return;
        }

        // Finds the slot after the newest pending entry that should precede the operation: one at
        // the same revision for which compareOps returns 1, or one up to 999 revisions older. If
        // the oldest entry is reached and lies further away, the operation predates everything
        // pending and is dropped; an empty list leaves the slot at 0.
        int transformStart = 0;
        for (int i = pendingOps.size() - 1; i >= 0; i--) {
            PacketInfo pk = (PacketInfo)pendingOps.elementAt(i);
            delta = revisionDelta(pk.extraValue, opI.extraValue);
            if (delta == 0L) {
                int comparison = compareOps(pk, opI);
                if (comparison > 0) {
                    transformStart = i + 1;
                    break;
                }
            } else if (delta < 1000L) {
                transformStart = i + 1;
                break;
            } else if (i == 0) {
                return;
            }
        }

        // A snapshot replaces the whole text, so the entries before its slot are discarded and it
        // becomes the first entry.
        if (op.opcode == 50) {
            for (int i = 0; i < transformStart; i++) {
                pendingOps.removeElementAt(0);
                pendingMessages.removeElementAt(0);
            }

            transformStart = 0;
        }

        // Undo the operations that come after the insertion point
        for (int i = pendingMessages.size() - 1; i >= transformStart; i--) {
            // pendingMessages holds reverse operations, so applying them from the newest down to
            // transformStart rolls the text back to its state at the insertion point.
            Operation pk = (Operation)pendingMessages.elementAt(i);
            applyLocal(pk);
        }

        pendingOps.insertElementAt(opI, transformStart);
        // The reverse is built before the operation is applied, because a removal's reverse reads
        // the character still at its position.
        Operation pMsg = reverseOperation(opI.packet);
        if (pMsg == null)
            pMsg = op;
        pendingMessages.insertElementAt(pMsg, transformStart);

        // Re-apply the operations from the insertion point with adjusted positions
        int nowRevision = revision - (pendingOps.size() - 1 - transformStart);
        for (int i = transformStart; i < pendingOps.size(); i++) {
            PacketInfo that = (PacketInfo)pendingOps.elementAt(i);
            that.secondaryValue = 0;
            delta = revisionDelta(that.extraValue, nowRevision);
            // An entry made delta revisions behind nowRevision missed the last delta earlier
            // entries from other senders. Each such insert at a lower primaryValue adds one to its
            // position, and each such removal at a lower primaryValue takes one away.
            if (delta != 0L && delta < 1000L) {
                int conflicts = 0;
                for (int k = i - 1; k >= 0; k--) {
                    PacketInfo fKey = (PacketInfo)pendingOps.elementAt(k);
                    if (that.packet.sequence != fKey.packet.sequence) {
                        if (that.primaryValue > fKey.primaryValue)
                            if (fKey.packet.opcode == 69)
                                that.secondaryValue++;
                            else
                            if (fKey.packet.opcode == 70)
                                that.secondaryValue--;
                        conflicts++;
                    }
                    if (conflicts == delta)
                        break;
                }

            }
            // The adjusted position is written into the stored payload, so later transforms and
            // replays see it.
            if (that.packet.opcode == 69 || that.packet.opcode == 70)
                ByteUtils.writeInt(that.primaryValue + that.secondaryValue, that.packet.payload, 4);
            // The reverse is rebuilt against the text as it stands just before this entry is
            // reapplied, and falls back to op when none is built.
            Operation stored = reverseOperation(that.packet);
            if (stored == null)
                stored = op;
            pendingMessages.setElementAt(stored, i);
            applyLocal(that.packet);
            nowRevision++;
        }

        revision++;
    }

    @Override
    public boolean applyOperation(Operation op) {
        synchronized (lock2) {
            if (op.opcode == 69 || op.opcode == 70 || op.opcode == 50)
                applyOp(op);
            else
                return applyLocal(op);
        }
        return true;
    }

    /**
     * Performs one operation with no ordering. A snapshot is read back through readFrom, inserts
     * and removals edit the buffer, opcode 73 sets size, style and font name, and anything else is
     * passed to GraphObject.
     */
    public boolean applyLocal(Operation op) {
        switch (op.opcode) {
        case 50: // '2'
            // A null or empty snapshot payload is ignored, and a payload that fails to parse is
            // only logged.
            if (op.payload != null && op.payload.length > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(op.payload);
                DataInputStream dis = new DataInputStream(bis);
                try {
                    readFrom(dis);
                } catch (Exception e) {
                    System.err.println("Error restoring Text object <" + e + ">");
                    e.printStackTrace();
                }
            }
            break;

        case 69: // 'E'
        case 70: // 'F'
            applyTextOp(op);
            break;

        case 73: // 'I'
            // Font payload layout: size short at 0, style short at 2, name length byte at 4 and
            // name bytes from 5, the same layout reverseOperation builds for 73.
            short size = ByteUtils.readShort(op.payload, 0);
            short style = ByteUtils.readShort(op.payload, 2);
            int nameLen = op.payload[4] & 0xff;
            String fontName = new String(op.payload, 5, nameLen);
            setFontInfo(fontName, style, size);
            break;

        default:
            return super.applyOperation(op);
        }
        return true;
    }

    public void applyTextOp(Operation op) {
        try {
            // The index sits at offset 4 in both layouts; an insert carries its character as a
            // short at offset 8.
            int index = ByteUtils.readInt(op.payload, 4);
            if (op.opcode == 69) {
                char ch = (char)ByteUtils.readShort(op.payload, 8);
                // An index at or past the end appends, so an insert at 12 into 5 characters lands
                // at index 5.
                if (index >= getText().length())
                    buffer.append(ch);
                else
                if (buffer.charAt(index) == 0)
                    System.err.println("NULL-char in text! This should never happen!");
                else
                    buffer.insert(index, ch);
            } else
            if (op.opcode == 70) {
                // A removal past the end removes the last character; on empty text the index
                // becomes -1 and nothing is removed.
                if (index >= getText().length())
                    index = getText().length() - 1;
                if (index >= 0)
                    buffer.deleteCharAt(index);
            }
        } catch (RuntimeException e) {
            // Runtime errors, such as the one a negative insert index raises, are logged, and the
            // operation has no effect.
            System.err.println("Error performing WBText op (" + op.opcode + "). <" + e + ">");
        }
    }

    @Override
    public Operation reverseOperation(Operation op) {
        Operation out = null;
        switch (op.opcode) {
        // The reverse of a snapshot is a fresh snapshot of the current state, addressed to this
        // board and to the parent's board when there is a parent.
        case 50: // '2'
            ByteArrayOutputStream dstream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dstream);
            try {
                writeTo(dos);
                out = new Operation((byte)50, board, parent == null ? null : parent.board, dstream.toByteArray(), false);
            } catch (IOException e) {
                System.err.println("BasicText: Error when building CREATE operation. <" + e + ">");
            }
            break;

        case 69: // 'E'
            // The reverse of an insert is a removal with the same counter and index, carrying the
            // insert's revision from offset 10 to offset 8 when the insert has one.
            byte payload[] = null;
            if (op.payload.length > 10) {
                payload = new byte[12];
                System.arraycopy(op.payload, 10, payload, 8, 4);
            } else {
                payload = new byte[8];
            }
            System.arraycopy(op.payload, 0, payload, 0, 8);
            out = new Operation((byte)70, op.firstKey, op.secondKey, payload, false);
            out.sequence = op.sequence;
            break;

        case 70: // 'F'
            payload = null;
            // The reverse of a removal is an insert of the character now at that index, clamped to
            // the last one, with the revision moved from offset 8 to offset 10; it must be built
            // before the removal runs.
            if (op.payload.length > 8) {
                payload = new byte[14];
                System.arraycopy(op.payload, 8, payload, 10, 4);
            } else {
                payload = new byte[10];
            }
            System.arraycopy(op.payload, 0, payload, 0, 8);
            int pos = ByteUtils.readInt(op.payload, 4);
            if (pos >= getText().length())
                pos = getText().length() - 1;
            if (pos >= 0) {
                ByteUtils.writeShort((short)getText().charAt(pos), payload, 8);
                out = new Operation((byte)69, op.firstKey, op.secondKey, payload, false);
                out.sequence = op.sequence;
            } else {
                // Empty text has no character to restore, so a 4-byte opcode 72 operation with the
                // fill colour's red, green, blue and alpha is returned instead, with no sequence
                // copied.
                payload = new byte[4];
                payload[0] = (byte)fillColor.getRed();
                payload[1] = (byte)fillColor.getGreen();
                payload[2] = (byte)fillColor.getBlue();
                payload[3] = (byte)fillColor.getAlpha();
                out = new Operation((byte)72, op.firstKey, op.secondKey, payload, false);
            }
            break;

        case 73: // 'I'
            // The reverse of a font change carries the current size, style and name in the layout
            // applyLocal reads.
            byte tmpArr[] = fontName.getBytes();
            payload = new byte[5 + tmpArr.length];
            ByteUtils.writeShort((short)size, payload, 0);
            ByteUtils.writeShort((short)style, payload, 2);
            payload[4] = (byte)tmpArr.length;
            System.arraycopy(tmpArr, 0, payload, 5, tmpArr.length);
            out = new Operation((byte)73, op.firstKey, op.secondKey, payload, false);
            break;

        default:
            return super.reverseOperation(op);
        }
        return out;
    }

    @Override
    public void drawContent(Graphics2D g2d) {
    }

    @Override
    public void drawSelection(Graphics2D graphics) {
    }

    @Override
    public int getExtraSize() {
        // 21 fixed bytes: three colour bytes, four shorts, the name length byte, two ints and the
        // alpha byte. A name of 5 UTF-8 bytes and a text of 3 give 29.
        int out = 21 + Utf8Util.utf8Length(fontName);
        String text = getText();
        if (text != null)
            out += Utf8Util.utf8Length(text);
        return out;
    }

    @Override
    public void writeData(DataOutputStream dos)
        throws IOException {
        // Layout read back by readData: RGB bytes, x and y, size, style, a one-byte name length
        // and UTF-8 name, a four-byte text length and UTF-8 text, the revision, then alpha.
        dos.write(fillColor.getRed());
        dos.write(fillColor.getGreen());
        dos.write(fillColor.getBlue());
        dos.writeShort(bounds.x);
        dos.writeShort(bounds.y);
        dos.writeShort(size);
        dos.writeShort(style);
        byte fnBuffer[] = Utf8Util.toUtf8Bytes(fontName);
        dos.write(fnBuffer.length);
        dos.write(fnBuffer, 0, fnBuffer.length);
        byte textBuffer[] = null;
        int textLen = 0;
        String text = getText();
        if (text != null) {
            textBuffer = Utf8Util.toUtf8Bytes(text);
            textLen = textBuffer.length;
        }
        // A null text is written as length 0 with no bytes.
        dos.writeInt(textLen);
        if (textBuffer != null)
            dos.write(textBuffer);
        dos.writeInt(revision);
        dos.write(fillColor.getAlpha());
        dos.flush();
    }

    @Override
    public void readData(DataInputStream dis)
        throws IOException {
        int fRed = dis.read();
        int fGreen = dis.read();
        int fBlue = dis.read();
        bounds.x = dis.readShort();
        bounds.y = dis.readShort();
        short size = dis.readShort();
        short style = dis.readShort();
        // The name length byte is masked to 0 to 255. Names that fail UTF-8 decoding are decoded
        // with the platform default charset instead.
        byte fnBuffer[] = new byte[dis.read() & 0xff];
        dis.read(fnBuffer, 0, fnBuffer.length);
        String fontName = null;
        try {
            fontName = Utf8Util.fromUtf8(fnBuffer);
        } catch (UTFDataFormatException e) {
            fontName = new String(fnBuffer);
        }
        byte textBuffer[] = null;
        int textLen = dis.readInt();
        // A length of 0 or below gives empty text.
        if (textLen > 0) {
            textBuffer = readBytes(dis, textLen);

            String text = null;
            try {
                text = Utf8Util.fromUtf8(textBuffer);
            } catch (UTFDataFormatException e) {
                text = new String(textBuffer);
            }
            setText(text);
        } else {
            setText("");
        }
        setFontInfo(fontName, style, size);
        // Revision and alpha are optional at the end of the stream; without them the current
        // revision stays and alpha becomes 255.
        if (dis.available() >= 4) {
            int remoteRevision = dis.readInt();
            // Only the first revision seen is adopted, and it also seeds lastRevision so applyOp
            // can drop operations older than the snapshot.
            if (!hasRevision) {
                revision = remoteRevision;
                lastRevision = new Integer(revision);
                hasRevision = true;
            }
        }
        int fAlpha = 255;
        if (dis.available() >= 1) {
            fAlpha = dis.read();
        }
        fillColor = new Color(fRed, fGreen, fBlue, fAlpha);
    }

    // Reads up to len bytes, growing the buffer only as data actually arrives
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        // Reads at most 8192 bytes per pass, so a length of 20000 takes passes of up to 8192, 8192
        // and 3616 bytes; a stream that ends early yields fewer bytes than len.
        byte chunk[] = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                break;
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    public String getText() {
        return buffer.toString();
    }

    public void setText(String content) {
        buffer = new StringBuffer(content);
    }

    public void setFontInfo(String fontName, int style, int size) {
        this.fontName = fontName;
        this.style = style;
        this.size = size;
    }

    public void onActivate() {
    }

    @Override
    public Rectangle getSelectionBounds() {
        // The bounds are grown by marginX and marginY on each side, 5 by default.
        Rectangle out = (Rectangle)getBounds().clone();
        out.grow(marginX, marginY);
        return out;
    }

    public Operation createCharOp(int index, char ch) {
        return createCharOpAt(index, ch, revision);
    }

    /**
     * Insert payload of 14 bytes: counter at 0, index at 4, character as a short at 8, revision at
     * 10. Each call advances opCounter, and parent must be set because its board becomes the
     * second key.
     */
    public Operation createCharOpAt(int index, char ch, int revision) {
        byte data[] = new byte[14];
        ByteUtils.writeInt(opCounter++, data, 0);
        ByteUtils.writeInt(index, data, 4);
        ByteUtils.writeShort((short)ch, data, 8);
        ByteUtils.writeInt(revision, data, 10);
        return new Operation((byte)69, board, parent.board, data, false);
    }

    public Operation createRemoveAt(int index) {
        return createRemoveOp(index, revision);
    }

    /**
     * Removal payload of 12 bytes: counter at 0, index at 4, revision at 8.
     */
    public Operation createRemoveOp(int index, int revision) {
        byte data[] = new byte[12];
        ByteUtils.writeInt(opCounter++, data, 0);
        ByteUtils.writeInt(index, data, 4);
        ByteUtils.writeInt(revision, data, 8);
        return new Operation((byte)70, board, parent.board, data, false);
    }

    /**
     * Returns the entry right after the newest pending entry with op's first key and sequence and
     * the given revision. It returns null when there is no such entry or when that entry is the
     * last one.
     */
    public PacketInfo findPending(Operation op, int revision) {
        synchronized (lock2) {
            for (int i = pendingOps.size() - 1; i >= 0; i--) {
                PacketInfo pk = (PacketInfo)pendingOps.elementAt(i);
                if (pk != null && op.firstKey.equals(pk.packet.firstKey) && pk.extraValue == revision && pk.packet.sequence == op.sequence && i + 1 < pendingOps.size()) {
                    return (PacketInfo)pendingOps.elementAt(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Non-null text also gets default bounds, colour and font from AppSettings, and errors there
     * are logged; null only clears the text.
     */
    public void loadText(String txt) {
        if (txt != null) {
            try {
                applyBounds(10, 10, 1, 1);
                fillColor = AppSettings.getColor();
                setText(txt);
                setFontInfo(AppSettings.getFontName(), AppSettings.getFontStyle(), AppSettings.getFontSize());
            }
            catch (Exception e) {
                System.err.println("Text setData " + e);
            }
        } else {
            setText("");
        }
    }

    public String getContent() {
        return getText();
    }

    public boolean isEmpty() {
        if (getText() != null)
            return getText().length() == 0;
        else
            return true;
    }

    @Override
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    @Override
    public boolean isCopyable() {
        return false;
    }

    @Override
    public GraphObject copyObject() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        if (fontName == null)
            return basicTextType;
        // Style bit 1 adds the bold key and bit 2 the italic key to the formatted description.
        String bold = (style & 1) != 0 ? " " + boldTypeKey : "";
        String italic = (style & 2) != 0 ? " " + italicTypeKey : "";
        String args[] = {
            fontName, String.valueOf(size), (new StringBuilder()).append(bold).append(italic).toString()
        };
        return Messages.format(basicTextType, args);
    }

}
