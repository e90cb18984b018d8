package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Recorder channel that keeps completed file transfers by file name. On flush it resends the files
 * that pending display messages refer to.
 */
public class FrameDataChannel extends Recorder {
	public Hashtable messagesById = new Hashtable();
	/**
	 * Transfers this sender reassembles come back to combine under "FDid" and are stored there.
	 */
	public FileDistributor fdSender = 
		new FileDistributor(this, "FDid", new Mailbox(), 90, RtpConstants.MEDIA_WEB);
	public HtmlResourceCrawler fdIndex = new HtmlResourceCrawler(messagesById);
	public Mailbox qidHandler = new Mailbox();
	public Envelope envelope;

	public DisplayChannel displayChannel;
	private static final String qidKey = "Qid";
	private static final String fdidKey = "FDid";

	public FrameDataChannel(RecordingManager recorder, DatagramSession session, SessionConfig info, String key) throws IOException {
		super(recorder, session, info, key);
		qidHandler.setListener(this, qidKey);
		qidHandler.setDirectMode(true);
		// One envelope is reused for every chunk written. flush sets its timestamp.
		envelope = new Envelope((RtpPacket)null, null, true);
	}
	public void setDisplayChannel(DisplayChannel displayChannel) {
		this.displayChannel = displayChannel;
	}
	public void resumeWriting() {
		// nothing to do here; pending data is written in flush
	}

	/** Overrides super.flush to clean internal buffer. After the clean-up, the
	* method acquires the list of pending display messages from the channel,
	* extracts fileNames requests and serves the files.
	*/
	public void flush() {
		if (paused) {
			// clean the queue
			drainBuffer();
			
			if (displayChannel!=null) {
				envelope.timestamp = session.getElapsedTime();
				Message[] displayMsgs = displayChannel.drainPending();
				for (int i=0; i<displayMsgs.length; i++) {
					// For "display" the URLs are taken from the argument. For "display-subframe"
					// they come from the parameter.
					if (displayMsgs[i].command.equals("display")) {
						resendByNames(fdIndex.findReferencedUrls(displayMsgs[i].argument));
					}
					else if (displayMsgs[i].command.equals("display-subframe")) {
						resendByNames(fdIndex.findReferencedUrls(displayMsgs[i].parameter));
					}
				}
			}
			
		}
		// finish flush
		super.resumeWriting();
	}
	public void resendByNames(String[] names) {
		if (names==null) return;
		for (int i=0; i<names.length; i++) {
			Transfer tr = (Transfer) messagesById.get(names[i]);
			// Names without a completed transfer are skipped.
			if (tr!=null) {
				// Runs synchronously. Chunks come back through qidHandler under "Qid" and are
				// written in combine.
				new FileDistributor(tr.data, 0, tr.data.length, names[i], tr.mimeType, 90, 
				qidHandler, 10000, null, null, false, RtpConstants.MEDIA_WEB).run();
			}
		}
	}
	/** Combine is called from Maibox, FileDistribuor and superclass.
	*/
	public Object combine(Object data, Object qid) {
		if (fdidKey.equals(qid) && data instanceof Transfer) {
			Transfer tr = (Transfer) data;
			if (tr.isComplete()) {
				// Only complete transfers are stored, so only whole files are ever resent.
				messagesById.put(tr.fileName, tr);
			}
			return null;
		}
		else if (qid==threadLock) {
			if (data instanceof RtpPacket) {
				fdSender.combine(data, qid);
			}
		}
		else if (qidKey.equals(qid)) { // data from FileDistributor
			// Only byte[] chunks are expected under "Qid".
			byte[] chunk = (byte[]) data;
			
			envelope.datagram = packetizer.buildPacket(chunk, 0, chunk.length, 90);
			envelope.reliable = true;
			writePacket(envelope);
			
			return null;
		}
		return super.combine(data, qid);
	}
}
