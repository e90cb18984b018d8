package unnamed;

import java.net.DatagramPacket;

/**
 * A recorded whiteboard packet with the operations it carries, one slot per operation: the object
 * type, and for text operations the flag and the position or revision value they carry. A batch
 * can be split into single entries (clone), and a reassembled file distribution keeps its FdInfo
 * so it is written as one.
 */
public class BatchEntry extends Envelope implements Cloneable {
	public boolean sent;
	public boolean prepared;
	public FdInfo fdInfo;
	public Operation[] operations;
	public int[] types;
	public int[] values;
	public boolean[] flags;
	public BatchEntry mergedTo;

	public BatchEntry(RtpPacket rtp, DatagramPacket raw, boolean reliable) {
		super(rtp, raw, reliable);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
