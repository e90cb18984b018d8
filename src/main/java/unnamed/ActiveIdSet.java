/*
 * Keeps a list of active SSRC ids and tests RTP or RTCP packets against it by their ssrc field.
 */
package unnamed;

import java.util.Vector;

public class ActiveIdSet {
    public static final int ENABLED  = 1 << 0;

    private Vector ids;

    public ActiveIdSet() {
        ids = new Vector();
    }

    public void setActive(boolean active, int id) {
        if (active) {
            // Adding does not check for an existing entry, so an id added twice stays active after
            // one removal.
            ids.addElement(new Integer(id));
        } else {
            ids.removeElement(new Integer(id));
        }
    }

    public boolean containsPacket(RtpPacket p) {
        return ids.contains(new Integer(p.ssrc));
    }

    public boolean containsId(RtcpPacket p) {
        return ids.contains(new Integer(p.ssrc));
    }
}
