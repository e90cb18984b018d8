/*
 * Plays back a recorded RTP session from a .rtp data file and its .idx position index onto a
 * DatagramSession. A thread reads each record (a PacketHeader followed by its payload) and waits
 * until the PlaybackSession clock reaches the record's timeDelta. It then decrypts the record if a
 * cipher is set, rewrites SSRCs and sequence numbers, and sends it. Other threads steer playback
 * through pause, resume and seek, which set flags under pauseLock and stateLock and wake that
 * thread. stop ends the thread and sends BYE for recently active sources.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Hashtable;
import java.util.Vector;

public class VcrPlayer implements Runnable, Combiner, PlaybackConstants {

	private static final Object lock = new Object();

	public long lastReadTime;
	public DatagramSession transport;
	public int port;
	public int mode;
	public RandomAccessFile dataFile;
	public Thread thread = null;
	public boolean running = true;
	public SessionConfig fileInfo;

	public PlaybackSession timeline;
	public PositionIndex indexFile;
	public String label;
	public VcrHeader fileReader;
	private boolean hasListener = false;
	private ActiveIdSet listener;
	public RtpSource log;
	/**
	 * startOffset is the first record, just past the file header; endOffset is the index of the
	 * last byte and is the upper scan bound in seekToTime.
	 */
	public long startOffset = 0, lastOffset = 0,
			endOffset = 0, cursor = 0, lastTimestamp = 0, seekTime = 0;
	public boolean reverse;
	/**
	 * Guards paused and is the monitor the playing thread waits on; each state change that must
	 * wake it notifies here.
	 */
	public final Object pauseLock = new Object();
	public boolean paused;
	/**
	 * Guards pendingSeek together with reverse and seekTime, so run reads a seek request as one
	 * unit.
	 */
	public final Object stateLock = new Object();
	public boolean pendingSeek;
	public int localSsrc;
	public Cipher cipher;
	public QueueWorker sender;
	public RtpComposer packetBuilder;
	public RtcpPacket rtcpPacket;
	public Hashtable counters;
	public String playName = "unknown";

	public VcrPlayer(PlaybackSession timeline, DatagramSession transport,
			SessionConfig fileInfo, String label) throws IOException,
			IllegalArgumentException {

		this.timeline = timeline;
		this.transport = transport;
		this.label = label;
		mode = RtpConstants.getMediaIndex(label);
		localSsrc = transport.configId;
		log = transport.config;
		Vector psi = NetControl.getSessions();
		if (psi.size() > 0)
			playName = ((DatagramSession) psi.firstElement()).config.name;
		log.updateField(2, "VCR play (" + playName + ")");

		transport.setMuted(true);
		if (transport.address.isMulticastAddress()) {
			transport.setPacketMode(true);
		}

		openFile(fileInfo);
	}

	private void openFile(SessionConfig fileInfo) throws IOException {
		this.fileInfo = fileInfo;

		dataFile = new RandomAccessFile(fileInfo.name + ".rtp", "r");

		// If the header read or the index open throws, the data file is closed before the
		// exception propagates.
		boolean opened = false;
		try {
			fileReader = new VcrHeader();
			if (fileReader.readFrom(dataFile) == -1)
				throw new IOException(label + "-Play: Error reading datafile");

			startOffset = dataFile.getFilePointer();

			indexFile = new PositionIndex(fileInfo.name + ".idx");
			opened = true;
		} finally {
			if (!opened)
				dataFile.close();
		}
		findLastTimestamp();

		// Negative ports become 16 and ports above 255 become 255, so -1 gives 16 and 300 gives
		// 255; 0 to 255 pass unchanged.
		fileInfo.port = (fileInfo.port < 0) ? 16 : fileInfo.port;
		fileInfo.port = (fileInfo.port > 255) ? 255 : fileInfo.port;

		sender = new QueueWorker(this, lock, transport.eventSink);

		fileInfo.vcrId.addEntry(label, fileInfo.name, transport.host,
				transport.port, fileInfo.port);

		packetBuilder = new RtpComposer(null, localSsrc);
		packetBuilder.setDestination(transport.address, transport.port);

		counters = new Hashtable();
		rtcpPacket = new RtcpPacket();
		rtcpPacket.ssrc = localSsrc;

		lastReadTime = System.currentTimeMillis();

		if (fileInfo.sender != null) {
			try {
				cipher = CipherFactory.createCipher(fileInfo.sender);
				cipher.setOperationMode(CipherConstants.DECRYPT);
			} catch (Exception e) {
				System.err.println("Error setting up encryption! <" + e + ">");
				dataFile.close();
				throw new IOException(label + "-Play: Error setting up encryption <" + e + ">");
			}
		}

	}

	public void start() {
		// A connected session starts paused, so run blocks until resume or a seek.
		if (fileInfo.connected)
			pause();
		transport.start();

		if (thread == null) {
			thread = ThreadUtil.createThread(this, "mStar - Play vcr for "
					+ label);
			thread.start();
		}
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	/**
	 * Starts at the second-to-last index entry, or at startOffset when that entry is 0, and keeps
	 * the latest timeDelta while timestamps do not decrease. Scanning stops at end of file, at a
	 * decreasing timestamp or at a length over 8192, and the offending record's timestamp is not
	 * kept. The file is then rewound to startOffset.
	 */
	public void findLastTimestamp() {

		long offset;

		offset = indexFile.getSecondLast();
		if (offset == 0)
			offset = startOffset;
		lastTimestamp = 0;

		byte[] data = new byte[PacketHeader.size()];
		PacketHeader header = new PacketHeader();
		try {
			try {
				while (true) {
					dataFile.seek(offset);
					if (dataFile.read(data, 0, PacketHeader.size()) == -1)
						break; // end of file
					header.readFrom(data, 0);
					if (header.timeDelta < lastTimestamp)
						break; // new stream started
					offset += header.length + PacketHeader.size();
					if (header.length > 8192)
						break; // invalid packet length
					lastTimestamp = header.timeDelta;
				}
			} catch (EOFException eofError) {
			}

			dataFile.seek(startOffset);
			endOffset = dataFile.length() - 1;
		} catch (Exception e) {
			System.err.println(label + "-Play: Error getting length <" + e
					+ ">");
		}

	}

	public void pause() {
		synchronized (pauseLock) {
			paused = true;
			// Status field 2 shows lower-case play while paused and upper-case PLAY while running.
			log.updateField(2, "VCR play (" + playName + ")");
		}
		transport.applyConfig(false);
	}

	public void resume() {
		synchronized (pauseLock) {
			paused = false;
			log.updateField(2, "VCR PLAY (" + playName + ")");
			pauseLock.notifyAll();
		}
		transport.applyConfig(false);
	}

	public void rewind() {
		synchronized (pauseLock) {
			seek(0, false);
			pause();
		}
	}

	public Object combine(Object oldValue, Object newValue) {
		lastReadTime = System.currentTimeMillis();
		if (fileInfo.ready) {
			System.out.print("r");
			System.out.flush();
		}
		return null;
	}

	/**
	 * Order matters: the playing thread is told to stop and woken, then joined for up to 10
	 * seconds, and BYE packets go out before the transport is closed.
	 */
	public void stop() {
		running = false;

		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}

		if (thread != null) {
			try {
				thread.join(10000);
			} catch (Exception e) {
			}
			thread = null;
		}

		sender.stop();
		notifyEndOfPlayback();

		transport.close();

		try {
			dataFile.close();
		} catch (Exception e) {
			System.err.println(label + "Play: Error closing datafile <" + e
					+ ">");
		}

		indexFile.clear();

	}

	private void notifyEndOfPlayback() {
		long now = System.currentTimeMillis();
		PeerStats sessions[] = timeline.getSessions();
		// A BYE carries at most 31 SSRCs, the limit of the 5-bit RTCP source count; 40 recent
		// sources give one BYE of 31 and one of 9.
		int list[] = new int[31];
		int count = 0;
		for (int i = 0; i < sessions.length; i++) {
			// Only send BYE if stream recently used.
			if (now - sessions[i].getTime(label) < 120000) {
				list[count++] = sessions[i].getSsrc();
				if (count == list.length) {
					DatagramPacket bye = RtpComposer.createByePacket(list,
							"End of playback");
					transport.sendPacket(bye, Integer.MIN_VALUE);
					count = 0;
				}
			}
		}
		if (count > 0) {
			int[] partialList = new int[count];
			System.arraycopy(list, 0, partialList, 0, count);
			DatagramPacket bye = RtpComposer.createByePacket(partialList,
					"End of playback");
			transport.sendPacket(bye, Integer.MIN_VALUE);
		}
	}

	/**
	 * The index brackets seekTime between two offsets, which default to startOffset and endOffset
	 * when not found. Records are then scanned from the lower offset until a timestamp exceeds
	 * seekTime. Forward, the file is left at the last record at or before seekTime; in reverse, at
	 * the first record after it. With records at 0, 40 and 80 and seekTime 50, forward lands on 40
	 * and reverse on 80.
	 */
	public long seekToTime(long currentTime, long seekTime) {

		long offset, newOffset, oldOffset;
		PacketHeader rtpDesc = new PacketHeader();
		int descLength = PacketHeader.size();
		byte[] data = new byte[descLength];

		if (seekTime < 0)
			seekTime = 0;

		oldOffset = indexFile.findPrevious(seekTime);
		newOffset = indexFile.findNext(seekTime);

		if (oldOffset == -1)
			oldOffset = startOffset;
		if (newOffset == -1)
			newOffset = endOffset;

		offset = oldOffset;
		try {
			while (offset <= newOffset) {
				dataFile.seek(offset);
				dataFile.read(data, 0, descLength);
				rtpDesc.readFrom(data, 0);
				if (rtpDesc.timeDelta > seekTime) {
					if (reverse)
						break; // Use next frame
					offset = oldOffset; // Use previous frame
					break;
				}
				oldOffset = offset;
				offset += rtpDesc.length + descLength;
			}
		} catch (Exception e) {
			System.err.println(label
					+ "-Play: Error calculating new offset in seek <" + e
					+ ">");
		}
		if (offset < startOffset)
			offset = startOffset;
		try {
			dataFile.seek(offset);
		} catch (Exception e) {
			System.err.println(label + "-Play: Error seeking to new offset <"
					+ e + ">");
		}

		return seekTime;
	}

	/**
	 * Only records the request, which the playing thread carries out; the notify wakes run from a
	 * pause or a timed wait.
	 */
	public void seek(long timestamp, boolean reverse) {
		synchronized (stateLock) {
			setPendingSeek(true);
			this.reverse = reverse;
			seekTime = timestamp;
		}
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	public boolean isPendingSeek() {
		synchronized (stateLock) {
			return pendingSeek;
		}
	}

	public void setPendingSeek(boolean seek) {
		synchronized (stateLock) {
			pendingSeek = seek;
		}
	}

	public void run() {

		long seekTo, currentTime, nextMicroTime, previousTime, now;
		int rc;
		long correct, length = 0;
		boolean readOk = false;
		byte[] data = new byte[8192];
		PacketHeader rtpDesc = new PacketHeader();

		nextMicroTime = 0;
		currentTime = -1;

		// Before the first read, block while paused unless a seek is pending or stop was called.
		synchronized (pauseLock) {
			while (!isPendingSeek() && paused && running) {
				try {
					pauseLock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}

		while (running) {
			try {
				try {

					seekTo = -1;
					readOk = false;
					// Repeats until no seek is pending, so a seek requested while seekToTime runs
					// is also applied; seekTo ends as the last one applied.
					while (true) {
						synchronized (stateLock) {
							if (!isPendingSeek())
								break;
							setPendingSeek(false);
							seekTo = seekTime;
						}
						currentTime = seekToTime(currentTime, seekTo);
					}

					// Inform the timeline about seek completion
					if (seekTo != -1) {
						timeline.onSeekDone(seekTo);
					}

					if (dataFile.read(data, 0, PacketHeader.size()) == -1)
						throw new EOFException();
					rtpDesc.readFrom(data, 0);

					previousTime = currentTime;
					nextMicroTime = rtpDesc.timeDelta;
					// An out-of-range length is not read; playback reseeks, in reverse mode, to
					// 20000 past the last played time.
					if (rtpDesc.length > 8192
							|| rtpDesc.length <= 0) {
						System.err.println(label
								+ "-Play: Warning, invalid length "
								+ rtpDesc.length + " current time "
								+ currentTime);
						seek(previousTime + 20000, true);
						continue;
					}
					rc = dataFile.read(data, 0, rtpDesc.length);
					if (rc == -1)
						throw new EOFException();
					readOk = true;

				} catch (EOFException eofError) {
					pause();
					timeline.checkEnd();
					currentTime = lastTimestamp;
					if (fileInfo.ready)
						System.out.println(label + "-Play: End of file");
				} catch (Exception e) {
					System.err.println(label + "-Play: Error reading file <"
							+ e + ">");
					e.printStackTrace();
				}

				// While paused it waits without a timeout, otherwise for the gap to the packet
				// time. The clock is rechecked after each wake because seeks can move it, and
				// being within 10 of the target counts as on time.
				synchronized (pauseLock) {
					// Wait until the time to send this packet
					now = timeline.getCurrentTime();
					while (!isPendingSeek() && running
							&& (paused || now < nextMicroTime)) {
						try {
							if (paused) {
								pauseLock.wait();
							} else {
								correct = nextMicroTime - now;
								if (correct > 0)
									pauseLock.wait(correct);
							}
						} catch (Exception exception) {
							System.err.println(label
									+ "-Play: Error in wait <" + exception
									+ ">");
						}
						// Check if the time has changed while we're waiting
						now = timeline.getCurrentTime();
						if (nextMicroTime - now <= 10)
							break;
					}
					// A pending seek, a stop or a failed read skips sending and restarts the loop.
					if (isPendingSeek() || !running || !readOk)
						continue;

					// Check if this is a timestamp jump
					if ((rtpDesc.channel & 0x80) != 0) {
						timeline.seekTo(rtpDesc.timeDelta, true);
						continue;
					}

				}

				currentTime = now;
				sendPacket(decrypt(data, rtpDesc), rtpDesc);

			} catch (Throwable e) {
				System.err.println(label + "-Play: Error in run. <" + e + ">");
			}
		}

	}

	/**
	 * The first use of an SSRC seeds its counter from NetUtil.nextTimeShort; incrementing wraps
	 * from 32767 to -32768. RTCP reads the counter without incrementing it.
	 */
	public short nextSequence(int ssrc, boolean increment) {
		short[] sequence;
		Integer key = new Integer(ssrc);
		sequence = (short[]) counters.get(key);
		if (sequence == null) {
			sequence = new short[1];
			sequence[0] = NetUtil.nextTimeShort();
			counters.put(key, sequence);
		}
		if (increment) {
			sequence[0]++;
		}
		return sequence[0];
	}

	public int translateRtpSsrc(byte[] rtp, int offset) {
		int ssrc = ByteUtils.readInt(rtp, offset);
		if (ssrc != localSsrc) {
			ssrc = translateSsrc(ssrc);
			ByteUtils.writeInt(ssrc, rtp, offset);
		}
		return ssrc;
	}

	/**
	 * Maps a recorded SSRC to the SSRC of its timeline session and stamps that session's last-use
	 * time for this label, which notifyEndOfPlayback checks. The local SSRC and unknown SSRCs come
	 * back unchanged.
	 */
	public int translateSsrc(int ssrc) {
		if (ssrc != localSsrc) {
			PeerStats session = timeline.getSession(ssrc);
			if (session != null) {
				session.setTime(label, System.currentTimeMillis());
				ssrc = session.getSsrc();
			}
		}
		return ssrc;
	}

	/**
	 * Zeroing the time keeps this source out of the end-of-playback BYE.
	 */
	public void releaseSsrc(int ssrc) {
		if (ssrc != localSsrc) {
			PeerStats session = timeline.getSession(ssrc);
			if (session != null) {
				session.setTime(label, 0);
			}
		}
	}

	public synchronized void sendRtp(byte[] data, int length) {

		int ssrc;

		ssrc = translateRtpSsrc(data, 8);
		ByteUtils.writeShort(nextSequence(ssrc, true), data, 2);
		if (mode > 0) {
			byte[] copy = new byte[length];
			System.arraycopy(data, 0, copy, 0, length);
			data = copy;
		}
		DatagramPacket dp = new DatagramPacket(data, length);
		transport.sendWithTimeouts(dp, -1, Integer.MIN_VALUE);
	}

	public synchronized void sendRtcp(byte[] data, int length) {

		// The record is copied into a 2048-byte buffer because translateRtcp re-serializes it and
		// may return a different length.
		byte[] copy = new byte[2048];
		int rtcpLength;
		short sequence;
		int ssrc;

		System.arraycopy(data, 0, copy, 0, length);
		rtcpLength = translateRtcp(copy, length);
		// The sequence comes from the counter of the first packet's translated SSRC (bytes 4 to 7)
		// and is not advanced.
		ssrc = ByteUtils.readInt(copy, 4);
		sequence = nextSequence(ssrc, false);
		patchSsrcs(copy, rtcpLength, 0, sequence);

		DatagramPacket dp = new DatagramPacket(copy, rtcpLength);
		transport.sendPacket(dp, Integer.MIN_VALUE);
	}

	/**
	 * Parses the whole compound packet, translates each SSRC field it holds and serializes back
	 * into the same buffer, returning the new length. A packet whose first SSRC is local is
	 * returned untouched.
	 */
	public int translateRtcp(byte[] rtcp, int length) {

		int ssrc;
		RtcpPacket packetStore;
		RtcpPacket rtcpPacketStore;
		ReceptionReport reports;
		SourceEntry sources;

		packetStore = new RtcpPacket();
		packetStore.parse(rtcp, length, 0);
		ssrc = packetStore.ssrc;
		if (ssrc == localSsrc)
			return length;

		rtcpPacketStore = packetStore;
		while (rtcpPacketStore != null) {
			switch (rtcpPacketStore.packetType) {
			// SR falls through to RR so that the sender info, the packet SSRC and the reception
			// reports are all translated.
			case RtpConstants.RTCP_SR_TYPE:
				rtcpPacketStore.senderInfo.ssrc = translateSsrc(rtcpPacketStore.senderInfo.ssrc);
			case RtpConstants.RTCP_RR_TYPE:
				rtcpPacketStore.ssrc = translateSsrc(rtcpPacketStore.ssrc);
				reports = rtcpPacketStore.receptionReports;
				for (int i = 0; i < rtcpPacketStore.count; i++) {
					reports.ssrc = translateSsrc(reports.ssrc);
					reports = reports.next;
				}
				break;
			case RtpConstants.RTCP_SDES_TYPE:
				sources = rtcpPacketStore.sdesChunks;
				for (int i = 0; i < rtcpPacketStore.count; i++) {
					sources.ssrc = translateSsrc(sources.ssrc);
					sources = sources.next;
				}
				break;
			case RtpConstants.RTCP_BYE_TYPE:
				int originalSsrc;
				// Each BYE source is translated and then released, so it is left out of the BYE
				// sent at stop.
				for (int i = 0; i < rtcpPacketStore.count; i++) {
					originalSsrc = rtcpPacketStore.byePacket.ssrcs[i];
					rtcpPacketStore.byePacket.ssrcs[i] = translateSsrc(originalSsrc);
					releaseSsrc(originalSsrc);
				}
				break;
			case RtpConstants.RTCP_APP_TYPE:
				rtcpPacketStore.appPacket.ssrc = translateSsrc(rtcpPacketStore.appPacket.ssrc);
				rtcpPacketStore.ssrc = translateSsrc(rtcpPacketStore.ssrc);
				break;
			case RtpConstants.RTCP_FEEDBACK_TYPE:
				ControlCommand command = rtcpPacketStore.feedbackItems;
				for (int i = 0; i < rtcpPacketStore.count; i++) {
					command.ssrc = translateSsrc(command.ssrc);
					command = command.next;
				}
				break;
			default:
				if (fileInfo.ready)
					System.out.println("Unhandled RTCP packet type: "
							+ rtcpPacketStore.packetType);
			}
			rtcpPacketStore = rtcpPacketStore.nextPacket;
		}
		return packetStore.serialize(rtcp, 0);
	}

	public void sendPacket(byte[] data, PacketHeader header) {
		// The low seven bits of channel select the kind: 1 is RTCP and anything else is RTP; the
		// high bit is the jump flag tested in run.
		if ((header.channel & 0x7f) == 1) {
			sendRtcp(data, header.length);
		}
		else {
			sendRtp(data, header.length);
		}
	}

	/**
	 * Handles one packet of the compound RTCP packet per call and recurses for the rest. For
	 * packet type 205, each 8-byte item after the 4-byte header whose byte 4 is 1 gets the
	 * sequence written at bytes 5 and 6. The next packet starts length-field × 4 + 4 bytes later,
	 * so a length field of 3 moves 16 bytes.
	 */
	public void patchSsrcs(byte[] rtcp, int length, int sdesOffset,
			short sequence) {

		int count;
		int packetId;
		int pos;
		int packetLength;

		pos = sdesOffset;
		count = rtcp[pos] & 0x1f;
		packetId = rtcp[pos + 1] & 0xff;
		packetLength = (((rtcp[pos + 2] << 8) & 0xff00) | (rtcp[pos + 3] & 0xff));

		if (packetId == 205) {
			pos += 4;
			for (int i = 0; i < count; i++) {
				if (rtcp[pos + 4] == 1) {
					ByteUtils.writeShort(sequence, rtcp, pos + 5);
				}
				pos += 8;
			}
			pos = sdesOffset;
		}

		pos += (packetLength * 4 + 4);
		if (pos < length) {
			patchSsrcs(rtcp, length, pos, sequence);
		}
	}

	/**
	 * Without a cipher the buffer is returned as is. RTCP output loses its first 4 decrypted
	 * bytes, so 52 decrypted bytes yield 48, and header.length is updated to match. A result too
	 * short for either kind returns null.
	 */
	public byte[] decrypt(byte[] data, PacketHeader header) {
		if (cipher == null) {
			return data;
		}
		byte[] decoded = new byte[header.length];
		int length = cipher.decrypt(data, 0, decoded, 0, header.length);
		if ((header.channel & 0x7f) == 1) {
			if (length <= 4) {
				System.err
						.println("Encryption error RTCP. Cipher.doFinal(): "
								+ length);
				return null;
			}
			byte[] trimmed = new byte[length - 4];
			System.arraycopy(decoded, 4, trimmed, 0, length - 4);
			header.length = length - 4;
			return trimmed;
		}
		if (length <= 0) {
			System.err.println("Encryption error RTP. Cipher.doFinal(): " + length);
			return null;
		}
		header.length = length;
		return decoded;
	}

	public void setHasListener(boolean value) {
		hasListener = value;
	}

	public void setListener(ActiveIdSet listener) {
		hasListener = true;
		this.listener = listener;
	}

	public ActiveIdSet getListener() {
		return listener;
	}
}
