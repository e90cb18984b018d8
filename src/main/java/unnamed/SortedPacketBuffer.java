package unnamed;

public class SortedPacketBuffer extends BoundedBuffer {
	private static final boolean DEBUG=false;
	
	/**
	* Use this when we have to use a heuristic to determine the
	* timestamp
	*/
	public static final int SLOT_SPACING=20;
	
	/**
	* Half of the sequence-number distance within which a packet of the
	* same source is used to estimate timestamps.
	*/
	public static final int MAX_SPACING=1500;

	/**
	* Constructor
	*/
	public SortedPacketBuffer(int capacity) {
		super(capacity);
	}

	/**
	* Remove all packets from a channel in a sequence-number range.
	* Used to clean up on missed frames, so they are not recorded.
	*/
	public synchronized int removeRange(int ssrc, short seq_start, long len) {
		int q_add=seq_start&0xFFFF;
		long q_end=q_add+len;
		int cleaned=0;

		// Iterate through queue, removing packets
		for(int k=items.size()-1;k>=0;k--) {
			Envelope p=(Envelope)items.elementAt(k);
			if(p.fromChannel&&ssrc==p.rtpPacket.ssrc) {
				int q_i=p.rtpPacket.sequenceNumber&0xFFFF;
				// Drop the packet if it's in the removal-set:
				if(((q_i-q_add)&0xFFFF)<=q_end-q_add) {
					items.removeElementAt(k);
					cleaned++;
				} // if
			}
		} // for
		return cleaned;
	}

	/**
	 * Return the first packet without removing it, or null if the
	 * buffer is empty.
	 */
	public synchronized Envelope peek() {
		if(items.isEmpty()) return null;
		Object next=items.firstElement();
		return (Envelope)next;
	}

	/**
	* Override BoundedBuffer to sort our packets.
	*/
	@Override
	public synchronized void push(Object datagram) {
		if(datagram instanceof Envelope) {
			addPacket((Envelope)datagram);
			return;
		}
		throw new IllegalArgumentException("Object type not supported: "+datagram.getClass().getName());
	}

	/**
	* Insert packet object into the correct bin and hand out packets
	* when the buffer is full
	*/
	public synchronized void addPacket(Envelope p) {
		insertSorted(p); // Sort it
		if (!isEmptyNow()) { // Wake up anyone waiting for next()
			if (directMode) { // directMode: Immediately hand out packets
				// : Remove the first element
				Envelope g=(Envelope)items.remove(0);
				// : Pass on to other end w/host:port
				if(listener!=null&&g!=null) listener.combine(g,listenerData);
			} else {
				try { notifyAll(); } catch (IllegalMonitorStateException e) { }
			}
		}
	}

	/**
	* Insert this packet into the queue, sorted!
	*/
	public synchronized void insertSorted(Envelope entry) {
		// Sequence numbers are unsigned shorts. The timestamp of an
		// entry is estimated from the nearest packets of the same
		// source whose sequence numbers lie within the trusted range.

		if (entry.fromChannel){
			boolean loading=true;
			int indFirst=-1;
			int start_ind=-1; // Start searching here
			short lowest=entry.rtpPacket.sequenceNumber;
			int ssrc=entry.rtpPacket.ssrc;
			RtpPacket tmp;

			for(int k=items.size()-1;k>=0;k--){
				tmp=((Envelope)items.elementAt(k)).rtpPacket;
				if(!((Envelope)items.elementAt(k)).fromChannel||(ssrc!=tmp.ssrc))
					continue;
				
				if(NetUtil.unsignedShortDiff(tmp.sequenceNumber,lowest)<(MAX_SPACING*2)){
					// Found entry to compare inside the valid range,so now
					// correct the timestamp and place it within the correct bounds,
					// calculated from the most recent good packet.
					if (loading) {
						indFirst=items.size(); //search up to the end of the queue
					}
					else{
						tmp=((Envelope)items.elementAt(indFirst)).rtpPacket;
						long diff=NetUtil.unsignedShortDiff(lowest,tmp.sequenceNumber);
						long new_tstamp=((Envelope)items.elementAt(indFirst)).timestamp -
							(diff*SLOT_SPACING);
						// Check bounding check
						if (new_tstamp<((Envelope)items.elementAt(k)).timestamp) {
							long ref_tstamp=((Envelope)items.elementAt(indFirst)).timestamp;
							long span=NetUtil.unsignedShortDiff(((Envelope)items.elementAt(k)).rtpPacket.sequenceNumber,tmp.sequenceNumber);
							double spacing=(diff*1.0)/span;
							long diff2=ref_tstamp-((Envelope)items.elementAt(k)).timestamp;
							diff2 *= spacing;
							new_tstamp=ref_tstamp-diff2;
						} // if bounding check
						entry.timestamp= new_tstamp;
					}
					//find insert place within bounds
					start_ind=indFirst;
					for(int i=k+1;i<indFirst;i++){
						if (entry.timestamp<=((Envelope)items.elementAt(i)).timestamp){
							start_ind=i;
							break;
						}
					}
					items.insertElementAt(entry, start_ind);
					return;
				}
				else{//MAX DROPOUT
					loading=false;
				}
				indFirst=k;
			} //for
			// Find the last earlier packet before the matched range
			if(indFirst==-1) indFirst=items.size();
			for(int cc=indFirst-1;cc>=0;cc--) {
				if(((Envelope)items.elementAt(cc)).timestamp<entry.timestamp) {
					items.insertElementAt(entry,cc+1); //found one before
					return;
				}
			}
			items.insertElementAt(entry,0);
		} else
			items.addElement(entry);//no sort, just add
	}
} // sorted_packet_buffer
