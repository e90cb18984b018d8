/*
 * Orders incoming whiteboard packets in the inherited items vector. addPacket passes these packets
 * to the superclass ordering: anything that is not a BatchEntry, anything not from the channel,
 * and reliable or merged batches. It splits multi-operation batches into one-operation copies that
 * re-enter addPacket. It places single type-10 entries next to the queued entry their TextItem
 * reports as pending. dispatch instead inserts by source stream, then hands the head item to the
 * listener in direct mode or wakes waiting threads. setWhiteboard must be called before any single
 * type-10 channel entry arrives.
 */
package unnamed;

import java.util.Enumeration;

public class OperationQueue extends SortedPacketBuffer {
    private final static boolean DEBUG = false;
    public WhiteboardManager whiteboard;

    public OperationQueue(int size) {
        super(size);
    }

    public void setWhiteboard(WhiteboardManager wb) {
        this.whiteboard = wb;
    }

    @Override
    public synchronized void addPacket(Envelope packet) {
        if (!(packet instanceof BatchEntry))
        {
            super.addPacket(packet);
            return;
        }

        if (!packet.fromChannel)
        {
            super.addPacket(packet);
            return;
        }

        BatchEntry r = (BatchEntry) packet;

        if (((Envelope) r).reliable || r.mergedTo != null) {
            super.addPacket(packet);
        } else {
            // Split copies hold one operation each, so the reentrant addPacket calls made by
            // addEach reach the single-entry branch below.
            if (r.operations.length > 1)
                addEach(r);

            else {
                // single entries of type 10 are ordered after the entry they refer to
                if (r.types[0] == 10)
                    insertAfterReference(r);
                else
                    super.addPacket(packet);
            }
        }
    }

    /**
     * In direct mode the head item is removed and passed to the listener, and it is not
     * necessarily the packet just inserted; otherwise threads waiting on this queue are woken.
     */
    public synchronized void dispatch(Envelope packet) {
        insertBySource(packet);

        if (isEmptyNow())
            return;

        if (directMode) {
            Envelope packetCopy;
            packetCopy = (Envelope) items.remove(0);
            if (listener != null && packetCopy != null) {
                listener.combine(packetCopy, listenerData);
            }
            return;
        }

        try {
            notifyAll();
        } catch (java.lang.IllegalMonitorStateException e) {
        }
    }

    /**
     * Searches from the tail for the newest channel item with the same ssrc whose sequence number
     * is within 3000 by unsignedShortDiff. The packet goes after that item, ahead of the first
     * later item whose timestamp is at least its own, or at the end if there is none. Example: a
     * match at index 2, later timestamps 50 and 80, and a new timestamp of 60 give index 4. With
     * no match, insertSorted decides the position.
     */
    private synchronized void insertBySource(Envelope op) {
        int len = items.size();
        boolean same_src = true;

        short new_seq = op.rtpPacket.sequenceNumber;
        int new_src = op.rtpPacket.ssrc;

        int old_src;
        short old_seq;

        for (int i = len - 1; (i >= 0); i--) {
            Envelope ap = (Envelope) items.elementAt(i);
            if (ap.fromChannel) {
                old_src = ap.rtpPacket.ssrc;
                if (new_src == old_src) {
                    old_seq = ap.rtpPacket.sequenceNumber;
                    if ((NetUtil.unsignedShortDiff(old_seq, new_seq) < 3000)) {
                        len = items.size();
                        for (int j = i + 1; j < len; j++) {
                            ap = (Envelope) items.elementAt(j);
                            if (op.timestamp <= ap.timestamp) {
                                len = j;
                                break;
                            }
                        }
                        items.insertElementAt(op, len);
                        return;
                    }
                }
            }
        }

        super.insertSorted(op);
    }

    private void addEach(BatchEntry r) {
        for (int i = 0; i < r.operations.length; i++) {
            addPacket(splitEntry(r, i));
        }
    }

    /**
     * The TextItem supplies a pending reference only when flags[0] is set. The scan matches a
     * queued single type-10 entry whose operation is the same object as ref.packet. r takes that
     * entry's index, so the entry moves one place later, and r's timestamp is then fitted to its
     * new neighbours.
     */
    private void insertAfterReference(BatchEntry r) {
        TextItem textItem = (TextItem) whiteboard.getObject(r.operations[0].firstKey);
        PacketInfo ref = null;
        if (textItem != null && r.flags[0]) {
            ref = textItem.findPending(r.operations[0], r.values[0]);
        }

        if (ref == null) {
            super.addPacket(r);
        } else {
            for (int i = items.size() - 1; i >= 0; i--) {
                Object o = items.elementAt(i);

                if (o instanceof BatchEntry) {
                    BatchEntry r1 = (BatchEntry) o;

                    if (r1.flags[0]
                            && r1.types[0] == 10) {
                        if (ref.packet == r1.operations[0]) {
                            items.insertElementAt(r, i);
                            adjustEntryTime(r, i);
                            return;
                        }
                    }
                }
            }
            super.addPacket(r);
        }
    }

    /**
     * -1 marks a missing neighbour. Take a previous timestamp of 100 and a next of 200: a
     * timestamp of 90 becomes 120, and 250 becomes 180. With a next of 110 instead, 90 becomes
     * 100. A value strictly between both neighbours is left unchanged.
     */
    private void adjustEntryTime(BatchEntry r, int index) {
        long prevWhen = -1;
        long nextWhen = -1;
        long when = ((Envelope) r).timestamp;
        try {
            if (index > 0)
                prevWhen = ((Envelope) items
                        .elementAt(index - 1)).timestamp;

            if (index + 1 < items.size())
                nextWhen = ((Envelope) items.elementAt(index + 1)).timestamp;

            if (prevWhen != -1 && when <= prevWhen) {
                if (nextWhen != -1
                        && prevWhen + 20L < nextWhen)
                    ((Envelope) r).timestamp = prevWhen
                            + 20L;
                else
                    ((Envelope) r).timestamp = prevWhen;
            } else if (nextWhen != -1 && when >= nextWhen) {
                if (prevWhen != -1
                        && nextWhen - 20L > prevWhen)
                    ((Envelope) r).timestamp = nextWhen
                            - 20L;
                else
                    ((Envelope) r).timestamp = nextWhen;
            }

        } catch (Exception e) {
            System.err.println("adjustEntryTime " + e);
        }
    }

    /**
     * The fresh one-element arrays keep writes to the copy away from r's own arrays, while the
     * Operation object itself is shared between the two.
     */
    private BatchEntry splitEntry(BatchEntry r, int index) {
        BatchEntry r1 = (BatchEntry) r.clone();
        r1.operations = new Operation[1];
        r1.operations[0] = r.operations[index];
        r1.types = new int[1];
        r1.types[0] = r.types[index];
        r1.flags = new boolean[1];
        r1.flags[0] = r.flags[index];
        r1.values = new int[1];
        r1.values[0] = r.values[index];
        return r1;
    }

    public void reset() {

    }

    /**
     * Vector.elements enumerates the live items vector, not a snapshot.
     */
    public Enumeration getEntries() {
        return items.elements();
    }
}
