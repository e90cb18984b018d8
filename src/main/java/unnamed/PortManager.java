package unnamed;

import java.util.Vector;

/**
 * Hands out RTP port pairs (the RTP port and the RTCP port above it) from the range first..last,
 * and takes them back.
 */
public class PortManager {

    private int first;
    private int last;
    private Vector taken = new Vector();

    public PortManager(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /** @return the RTP port of a free pair */
    public synchronized int getPortPair() throws SdpBuildException {
        for (int port = first; port + 1 <= last; port += 2) {
            if (!taken.contains(new Integer(port))) {
                taken.addElement(new Integer(port));
                return port;
            }
        }
        throw new SdpBuildException();
    }

    public synchronized void returnPortPair(int port) {
        taken.removeElement(new Integer(port));
    }

    /** @return whether the pair at port is in the range and free */
    public synchronized boolean hasAvailablePortPair(int port) {
        return port >= first && port + 1 <= last && (port - first) % 2 == 0
                && !taken.contains(new Integer(port));
    }
}
