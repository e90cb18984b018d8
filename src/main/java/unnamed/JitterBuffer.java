/*
 * Reorders RTP packets by sequence number before delivery, tracking the next expected number in
 * nextSeq and numbers known to be skipped in a 65536-bit set. push inserts packets in window
 * order, and markMissing records gaps and drops queued copies. take and the direct-mode delivery
 * loop advance nextSeq past marked gaps. reset or the first packet or gap sets the starting
 * number.
 */
package unnamed;

import java.util.BitSet;

/** Buffer for reordering out-of-order packets.
**/

public
class 
JitterBuffer
extends Mailbox
{

public short nextSeq;
public boolean initialized;
public BitSet received;

public JitterBuffer() {
	received = new BitSet(65536);
}

public synchronized void reset(short seq) {
	clear();
	received = new BitSet(65536);
	nextSeq = seq;
	initialized = true;
}

public boolean isEmptyNow() {
	if (isEmpty())
		return true;
	// Not ready while the head is not the expected sequence number
	RtpPacket head = (RtpPacket) items.firstElement();
	// Reports empty while the head is not the expected packet, so callers wait until the gap is
	// filled or marked.
	if (head.sequenceNumber != nextSeq)
		return true;
	else return false;
}

public void push(Object obj) {
	if (obj instanceof RtpPacket) {
		boolean wakeUp = false;
		RtpPacket rtpPacket = (RtpPacket)obj;
		short seq = rtpPacket.sequenceNumber;
		synchronized (this) {
		if (!initialized) {
			nextSeq = seq;
			initialized = true;
		}
		// The expected packet goes to the front. In direct mode it is delivered after the first
		// synchronized block; otherwise waiting takers are woken.
		if (seq == nextSeq) {
			items.insertElementAt(rtpPacket, 0);
			if (directMode)
				wakeUp = true;
			else try{notifyAll();}catch(IllegalMonitorStateException e){};
		} else if (NetUtil.isWithinWindow(nextSeq, seq)) {
			int n=size();
			for (int i=0; i<n; i++)
				// Check if seq < items[i]
				if (NetUtil.isWithinWindow(seq, ((RtpPacket)items.elementAt(i)).sequenceNumber)) {
					items.insertElementAt(rtpPacket,i);
					return;
				}
			items.addElement(rtpPacket);
		}
		} // sync
		if (wakeUp && super.listener!=null) {
			synchronized (this) {
			while (!isEmptyNow()) {
				Object o = items.remove(0);
				if (o!=null) super.listener.combine(o, super.listenerData);
				nextSeq++;
				// Skips numbers marked missing and clears each mark: with 11 and 12 marked,
				// delivering 10 moves nextSeq to 13.
				while ( received.get(nextSeq & 0xFFFF) ) {
					received.clear(nextSeq & 0xFFFF);
					nextSeq++;
				}
			}
			} // sync
		}
	}
}

public synchronized Object take() {
	Object obj = super.take();
	nextSeq++;
	while ( received.get(nextSeq & 0xFFFF) ) {
		received.clear(nextSeq & 0xFFFF);
		nextSeq++;
	}
	return obj;
}

public synchronized void markMissing(int start, int nIPD) {
	short seq = (short)start;
	if (!initialized) {
		nextSeq = seq;
		initialized = true;
	}
	for (int i=0; i<nIPD; i++,seq++) {
		// A number equal to nextSeq just advances it; a number ahead in the window is marked so
		// take skips it later.
		if (seq == nextSeq)
			nextSeq++;
		else if (NetUtil.isWithinWindow(nextSeq, seq)) {
			received.set( seq & 0xFFFF );
		}
		// Drop queued packets with this sequence number
		for (int j=items.size()-1; j>=0; j--) {
			RtpPacket rp = (RtpPacket)items.elementAt(j);
			if (rp.sequenceNumber==seq)
				items.remove(j);
		}
	}
}

}
