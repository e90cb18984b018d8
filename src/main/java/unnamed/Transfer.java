package unnamed;

import java.util.BitSet;
import java.util.Vector;

/**
 * A distributed file or cached web resource. A sender or the web cache builds it whole from its
 * data; a receiver fills it from the FileDist packets of one source and id (a name packet with
 * name, MIME type, size and chunk size, then data chunks at their byte offsets, or an end packet
 * that drops it). Threads may wait for it to complete.
 */
public class Transfer {

    public byte[] data;
    public byte[] nameBytes;
    public String fileName;
    public String mimeType;
    public long size;
    public long receivedBytes;
    public int chunkSize;
    public int priority;
    public boolean stopped;
    public long startTime;
    public long finishTime = -1;
    /** The source (SSRC) and the id of the transfer on the wire. */
    public int ssrc;
    public byte id;

    private boolean complete;
    private boolean aborted;
    private BitSet chunks = new BitSet();
    /** Data packets that came before the name packet. */
    private Vector early = new Vector();
    private Vector waiters = new Vector();

    public Transfer() {
    }

    /**
     * A complete transfer of the whole data.
     */
    public Transfer(byte[] data, byte[] nameBytes, String mime) {
        this.data = data;
        this.nameBytes = nameBytes;
        this.fileName = new String(nameBytes);
        this.mimeType = mime;
        this.size = data.length;
        this.receivedBytes = data.length;
        this.complete = true;
    }

    public Transfer(byte[] data, String url, String mime) {
        this(data, url.getBytes(), mime);
    }

    /**
     * Takes one received packet. Returns 1 for the first name packet, when the listener decides
     * on the transfer, else 0.
     */
    public synchronized int handleMessage(FileDistPacket p) {
        ssrc = p.ssrc;
        id = p.id;
        if (p.ended) {
            setAborted(true);
            return 0;
        }
        if (p.hasName) {
            if (data != null) {
                return 0;
            }
            nameBytes = p.nameBytes;
            fileName = p.name;
            mimeType = p.mimeType;
            size = p.size;
            chunkSize = p.chunkSize;
            data = new byte[(int) size];
            for (int i = 0; i < early.size(); i++) {
                store((FileDistPacket) early.elementAt(i));
            }
            early.removeAllElements();
            if (receivedBytes >= size) {
                setComplete(true);
            }
            return 1;
        }
        if (p.buffer == null || p.length < 0) {
            return 0;
        }
        if (data == null) {
            // keep a copy: the packet's buffer is reused
            byte[] copy = new byte[p.length];
            System.arraycopy(p.buffer, p.dataOffset, copy, 0, p.length);
            p.buffer = copy;
            p.dataOffset = 0;
            early.addElement(p);
            return 0;
        }
        store(p);
        if (receivedBytes >= size) {
            setComplete(true);
        }
        return 0;
    }

    private void store(FileDistPacket p) {
        int offset = (int) p.fileOffset;
        int len = Math.min(p.length, data.length - offset);
        int chunk = chunkSize > 0 ? offset / chunkSize : offset;
        if (offset < 0 || len < 0 || chunks.get(chunk)) {
            return;
        }
        chunks.set(chunk);
        System.arraycopy(p.buffer, p.dataOffset, data, offset, len);
        receivedBytes += len;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized void setComplete(boolean complete) {
        this.complete = complete;
        notifyAll();
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public synchronized void setAborted(boolean aborted) {
        this.aborted = aborted;
        notifyAll();
    }

    /**
     * Blocks until the transfer completes or is aborted, until maxWait ms have passed (0 waits
     * without limit), or until removeWaiter is called with the same waiter.
     */
    public synchronized void await(long maxWait, Object waiter) {
        long deadline = System.currentTimeMillis() + maxWait;
        waiters.addElement(waiter);
        while (!complete && !aborted && waiters.contains(waiter)) {
            long left = 0;
            if (maxWait != 0) {
                left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
            }
        }
        waiters.removeElement(waiter);
    }

    public synchronized void removeWaiter(Object waiter) {
        waiters.removeElement(waiter);
        notifyAll();
    }
}
