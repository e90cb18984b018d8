/*
 * Keeps the newest display and display-subframe messages that arrive while paused and writes them,
 * re-encoded, at the next flush. combine parses each RTP payload arriving with its thread lock
 * into a Message and stores it under lock as both current and pending. flush drains queued
 * packets, then encodes, writes and clears the pending pair. drainPending separately hands the
 * current pair to FrameDataChannel.flush and clears it.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Vector;

/**
* Keeps the latest display and subframe messages received on the channel
* and writes them out when the channel is flushed.
*/
public class DisplayChannel extends Recorder {
	
	/**
	 * Id counter for outgoing messages; encode uses and increments it, and buildRequest embeds its
	 * current value.
	 */
	public int sequence = 0;
	public Message displayMessage;
	public Message subframeMessage;
	public Message pendingDisplay;
	public Message pendingSubframe;
	
	public Object lock = new Object();
	/**
	* @param recorder parent controller
	* @param session the rtp session
	* @param info initial connection parameters
	* @param key unique instance identifier
	*/
	public DisplayChannel(RecordingManager recorder, DatagramSession session, SessionConfig info, String key) throws IOException {
		super(recorder, session, info, key);
		sendCurrentRequest();
	}

	public void resumeWriting() {
		// do not drain packets on resumeWriting - only on flush!
	}
	
	/** Overrides super.flush to clean internal buffer. After the clean-up, the
	* pending display and subframe messages are encoded and written.
	*/
	public void flush() {
		// Pending messages are written only when paused; otherwise only the superclass resume
		// runs.
		if (paused) {
			// clean queue
			drainBuffer();
			
			DatagramPacket pkt; byte[] b;
			
			synchronized(lock) {
				if (pendingDisplay!=null) {
					b = encode(pendingDisplay);
					if (b!=null) {
							// A null result from encode, as when no packetizer is set, skips the
							// write.
							pkt = new DatagramPacket(b, b.length, super.address, super.port);
							Envelope envelope = new Envelope((RtpPacket)null, pkt, true);
							envelope.timestamp = session.getElapsedTime();
							writePacket(envelope);
					}
				}
				if (pendingSubframe!=null) {
					b = encode(pendingSubframe);
					if (b!=null) {
							pkt= new DatagramPacket(b, b.length, super.address, super.port);
							Envelope envelope = new Envelope((RtpPacket)null, pkt, true);
							envelope.timestamp = session.getElapsedTime();
							writePacket(envelope);
					}
				}
				// Cleared after writing so the next flush writes only newer messages.
				pendingDisplay = null;
				pendingSubframe = null;
			}
		}
		// finish flushing
		super.resumeWriting();
	}
	
	public Object combine(Object data, Object mediaId) {
		// Only packets arriving with the thread lock as media id are parsed; anything else goes
		// straight to the superclass.
		if ((mediaId==threadLock)&&(data instanceof RtpPacket)) {
			RtpPacket packet = (RtpPacket) data;
			Message msg;
			if (paused) {
				try {
					msg = new Message(packet.payloadStream.getBuffer(), packet.payloadStream.getPosition(),
						packet.payloadStream.getCount() - packet.payloadStream.getPosition(),
						session.getElapsedTime(), new Integer(packet.ssrc));
					
					if (msg.command!=null) {
						if (msg.command.equals("display")) {
							synchronized(lock) {
								displayMessage = msg;
								pendingDisplay = msg;
							}
						}
						else if (msg.command.equals("display-subframe")) {
							synchronized(lock) {
								subframeMessage = msg;
								pendingSubframe = msg;
							}
						}
					}
				} catch (Exception ex) {
					System.err.println("Error parsing message "+ex);
				}
			}
		}
		return super.combine(data, mediaId);
	}
	public byte[] encode(Message msg) {
		if (msg!=null) {
			// Each call stamps a fresh id: with sequence at 4 the message gets id "4" and sequence
			// becomes 5.
			msg.msgId = String.valueOf(sequence++);
			msg.recompose();
			byte[] b = msg.toBytes();
			if (packetizer!=null) {
				DatagramPacket packet = packetizer.buildPacket(b, 0, b.length, 90);
				return packet.getData();
			}
		}
		return null;
	}
	
	public void sendCurrentRequest() {
		Message msg = buildRequest("mWeb", "current");
		byte[] b = encode(msg);
		sendPacket(b, b.length);
	}
	
	private Message buildRequest(String filter, String action) {
        Message msg = null;
		// The request text is id, allowed pattern, sequence and action, each followed by a space;
		// with sequence 0 it ends in "0 current", and encode then sets msgId "0".
		String id = 
			NetUtil.getLocalHostName()+"/"+streamId+"/"+filter+"/"+hashCode()+" ",
			allow	= "*/*/"+filter+"/* ",
			extens	= String.valueOf(sequence)+" ";
        try {
            msg = new Message(id+allow+extens+action);
        } catch(Exception ex) {
            System.err.println("Error parsing outgoing message!");
			ex.printStackTrace(System.err);
        }
		return msg;
	}
	public Message[] drainPending() {
		Vector v = new Vector();
		synchronized(lock) {
			// The display message comes first and the subframe second, so callers get at most two
			// in that order.
			if (displayMessage!=null) v.insertElementAt(displayMessage, 0);
			if (subframeMessage!=null) v.addElement(subframeMessage);
			displayMessage = null;
			subframeMessage = null;
		}
		Message[] result = new Message[v.size()];
		v.copyInto(result); 
		return result;
	}
}
