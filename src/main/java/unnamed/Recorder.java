package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

/**
* A class handling the recording (and optionally encrypting) of
* the packets to file
*/
public class Recorder implements Combiner, PlaybackConstants {
	public RecordingManager session;
	public DatagramSession source;
	public SessionConfig config;
	public RandomAccessFile dataFile, indexFile;
	public PacketHeader header = new PacketHeader();
	public IndexEntry indexEntry = new IndexEntry();

	public QueueWorker flusher;
	public SortedPacketBuffer buffer;
	public int streamId = 0;

	public static final int bufferSize = 500; // entries in packetbuffer
	public static final Object callbackToken = new Object();
	public static final Object threadLock = new Object();
	public boolean paused = false, stopped = false;
	private final Object writeLock = new Object(); // Sync on writelock instead
	public int pendingWrites = 0;
	public long lastIndexTime = 0;
	public long bytesWritten = 0;

	// Extra fields for info:
	public int port, channelId;
	public InetAddress address;
	public String sourceName = "unknown";
	public String name;
	public RtpSession rtpSession;
	public RtpSource log;

	// Encryption
	public Cipher cipher;
	public Random random;
	public RtpComposer packetizer;

	/**
	* Construct a recorder-object for this session
	*/
	public Recorder(RecordingManager session, DatagramSession source,
		SessionConfig config, String name)
		throws SocketException, IOException {
		this.session = session;
		this.source = source;
		this.name = name;
		channelId = RtpConstants.getMediaIndex(name);
		streamId = source.configId;
		this.log = source.config;
		this.config = config;

		// Try to find out the "other" party
		Vector sessions = NetControl.getSessions();
		if (sessions.size() > 0) {
			sourceName = ((DatagramSession) sessions.firstElement()).config.name;
		}
		log.updateField(2, "VCR rec (" + sourceName + ")");

		// Silence it!
		source.setMuted(true);
		source.setForwardEvents(true);

		// Open the file
		File f, i;
		f = new File(config.name + ".rtp");
		i = new File(config.name + ".idx");

		// If not recording, remove old files
		if (!config.recording) {
			f.delete();
			i.delete();
		}

		// Open the files and make them ready for writing
		dataFile = new RandomAccessFile(f, "rw");
		indexFile = new RandomAccessFile(i, "rw");

		// Get our header and write it
		VcrHeader vcrHeader = new VcrHeader();
		vcrHeader.channels = config.channels;
		vcrHeader.wherePort = this.port;
		vcrHeader.setWhereAddress(this.address);
		vcrHeader.marks = new int[vcrHeader.channels];
		for (int k = 0; k < vcrHeader.channels; k++)
			vcrHeader.marks[k] = k;
		vcrHeader.xId = "Created by mVCR 1.2";
		vcrHeader.when = System.currentTimeMillis();

		// Write it:
		byte[] result = vcrHeader.toBytes();
		try {
			dataFile.write(result);
		} catch (IOException e) {
			System.err.println("Error writing data-header, " + e);
			throw e;
		}
		bytesWritten = result.length;

		// Register the recording
		config.vcrId.addEntry(name, config.name, source.host, source.port);

		// Create the RtpComposer for this stream
		packetizer = new RtpComposer(null, streamId);
		packetizer.setDestination(source.address, source.port);

		// Create the quicker-sorting packet queue
		startBuffer();

		// Setup encryption
		if (config.sender != null) {
			try {
				cipher = CipherFactory.createCipher(config.sender);
				cipher.setOperationMode(CipherConstants.ENCRYPT);
				random = new SecureRandom();
			} catch (Exception e) {
				System.err
					.println("Error setting up encryption! <" + e + ">");
				throw new IOException("Error setting up encryption! <" + e + ">");
			}
		}
	}

	/**
	* Start up / revive the packetbuffer
	*/
	public void startBuffer() {
		// Create the quicker-sorting packet queue
		buffer = new SortedPacketBuffer(bufferSize);
		buffer.setListener(this, callbackToken);
		buffer.setDirectMode(true);
	}

	/**
	* Pause recording
	*/
	public synchronized void pauseWriting() {
		paused = true;
		log.updateField(2, "VCR rec (" + sourceName + ")");
		source.applyConfig(false);
	}

	/**
	* Continue recording
	*/
	public synchronized void resumeWriting() {
		if (paused) {
			drainBuffer();
		}
		paused = false;
		log.updateField(2, "VCR REC (" + sourceName + ")");
		source.applyConfig(false);
	}

	/**
	* Does nothing.
	*/
	public synchronized void flush() {
	}

	/**
	* Is our writing paused?
	*/
	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	* Start up the worker
	*/
	public synchronized void pause() {
		if (config.connected)
			pauseWriting();
		source.start();
		flusher = new QueueWorker(this, threadLock, source.eventSink);
	}

	/**
	* Stop recording to file (forever), close files and conns
	*/
	public synchronized void stop() {
		if (stopped)
			return;
		stopped = true;

		// Stop the worker
		if (flusher != null)
			flusher.stop();
		source.close();
		drainBuffer();

		// Write final index-entry and close it up...
		try {
			// Write final stop index-entry
			indexEntry.timeDelta = session.getElapsedTime();
			indexEntry.offset = bytesWritten;
			indexFile.write(indexEntry.toBytes());
		} catch (Exception e) {
			System.err.println("Record: Error write final index " + e);
		}

		// Close files
		try {
			dataFile.close();
			indexFile.close();
		} catch (Exception e) {
			System.err.println("Record:stop " + e);
		}
	} // stop

	/**
	* Write remaining buffer content
	*/
	public void drainBuffer() {
		// Write remaining buffer content
		buffer.setBufferSize(0); // Flush
		while (!buffer.isEmptyNow()) {
			Envelope p = (Envelope) buffer.take();
			// Fix timestamp: remove initial delay and
			// paused time:
			p.timestamp = p.timestamp - session.getStartTime()
				- session.getPausedTime();
			writePacket(p);
		}
		buffer.setBufferSize(bufferSize); // Reopen
	}

	///////// Callback from the Packetbuffer ////////////////////////////////

	/**
	* Called from the buffer when stuff is ready
	*/
	public Object combine(Object arg1, Object arg2) {
		if (arg2 == callbackToken) {
			Envelope p = (Envelope) arg1;
			// Fix timestamp: remove initial delay and
			// paused time.
			p.timestamp = p.timestamp - session.getStartTime()
				- session.getPausedTime();
			writePacket(p);
		} else if (arg2 == threadLock && !paused) {
			Envelope p = null;
			if (arg1 instanceof RtpPacket) {
				RtpPacket rtp = (RtpPacket) arg1;
				if (rtp.ssrc == streamId)
					return null; // skip loopback
				DatagramPacket dp = rtp.packet;
				// The packet is kept until it is written, and a single listener is handed the
				// receive buffer itself, which the next packet overwrites: keep a copy.
				byte[] data = new byte[dp.getLength()];
				System.arraycopy(dp.getData(), dp.getOffset(), data, 0, data.length);
				p = new Envelope(rtp, new DatagramPacket(data, data.length), false);
			} else {
				RtcpPacket c = (RtcpPacket) arg1;
				if (c.ssrc == streamId)
					return null; // skip loopback
				if (shouldRecord(c)) {
					byte[] buf = new byte[2048];
					int len = c.serialize(buf, 0);
					DatagramPacket packet = new DatagramPacket(buf, 0, len);
					p = new Envelope(c, packet);
				}
			}
			if (p != null)
				enqueue(p);
		}
		return null;
	}

	/**
	* Add to queue
	*/
	public void enqueue(Envelope p) {
		buffer.addPacket(p);
	}

	/**
	* Send raw bytes to the recorded address through the source.
	*/
	public synchronized void sendPacket(byte[] buf, int length) {
		DatagramPacket p =
			new DatagramPacket(buf, length, this.address, this.port);
		source.sendWithTimeouts(p, -1, Integer.MIN_VALUE);
	}

	/**
	* Write a packet to file. Write packetheader first, then
	* the RTP/RTCP packet.
	*/
	public void writePacket(Envelope p) {
		synchronized (writeLock) {
			try {
				header.timeDelta = p.timestamp;
				if (config.ready) // Debug
					System.out.println(
						name
							+ "-Record: writePacket time_delta ="
							+ header.timeDelta
							+ " entry="
							+ p.timestamp
							+ " start="
							+ session.getStartTime()
							+ " pause="
							+ session.getPausedTime());
				// Update index-entries every 100 packets or 10 seconds:
				pendingWrites++;
				header.channel = p.fromChannel
					? RtpConstants.FROM_CHANNEL_ID.intValue()
					: RtpConstants.TO_CHANNEL_ID.intValue();
				if (p.reliable)
					header.channel |= 0x80;

				// Write to file (encrypted if applicable):
				DatagramPacket dp = p.datagram;
				header.length = dp.getLength();
				writeRecord(
					dp.getData(),
					dp.getOffset(),
					header,
					dataFile);
				// Show we're working...
				if (config.ready) {
					System.out.print((char) ('0' + header.channel));
					System.out.flush();
				}

				// Check if time to write index:
				if (header.timeDelta
					- lastIndexTime
					> 10000L
					|| pendingWrites > 100) {
					lastIndexTime = header.timeDelta;
					pendingWrites = 0;
					try {
						indexEntry.timeDelta = header.timeDelta;
						indexEntry.offset = bytesWritten;
						indexFile.write(indexEntry.toBytes());
					} catch (Exception e) {
						System.err.println(
							"Error writing to index-file, " + e);
					}
				} // if
				bytesWritten = dataFile.getFilePointer();
			} catch (Exception e) {
				System.err.println("Error writing data, " + e);
				e.printStackTrace();
			}
		} // sync
	} // write

	private boolean shouldRecord(RtcpPacket rtcp) {
		int field;
		boolean record = true;

		switch (rtcp.packetType) {
			case RtpConstants.RTCP_SR_TYPE :
			case RtpConstants.RTCP_BYE_TYPE :
			case RtpConstants.RTCP_APP_TYPE :
				record = true;
				break;
			case RtpConstants.RTCP_RR_TYPE :
				// Only save RR with report block.
				record = rtcp.count >= 1;
				break;
			case RtpConstants.RTCP_FEEDBACK_TYPE :
				record = false;
				break;
			case RtpConstants.RTCP_SDES_TYPE :
				// Mark up SDES items with an [R] prefix
				record = true;
				SourceEntry sed = rtcp.sdesChunks;
				for (field = 0; field < rtcp.count && sed != null; field++) {
					SdItem sdi = sed.item;
					while (sdi != null) {
						if ((sdi.type == 1
							|| sdi.type == 2
							|| sdi.type == 9)
							&& !sdi.data.startsWith("[R] ")
							&& !"".equals(sdi.data)) {
							sdi.data = "[R] " + sdi.data;
							sdi.length += 4;
						}
						sdi = sdi.next;
					} // while
					sed = sed.next;
				} // for
				break;
			default :
				// Unknown packets: save them all!
				record = true;
		} // switch

		// Recurse to the next packet, skipping packets of type 205
		while (rtcp.nextPacket != null
			&& rtcp.nextPacket.packetType == RtpConstants.RTCP_FEEDBACK_TYPE) {
			rtcp.nextPacket = rtcp.nextPacket.nextPacket;
		}
		if (rtcp.nextPacket != null) {
			boolean nextPack = shouldRecord(rtcp.nextPacket);
			record = nextPack || record;
		}
		return record;
	}

	/**
	* Handle possible encryption of the packet. Packets on channel 1
	* get four random bytes encrypted in front of them.
	*/
	public void writeRecord(
		byte[] data,
		int offset,
		PacketHeader hdr,
		RandomAccessFile outFile)
		throws IOException {
		// First check for encryption
		if (cipher == null) {
			outFile.write(hdr.toBytes());
			outFile.write(data, offset, hdr.length);
		} else {
			// We need to encrypt the packet.
			// Prepare a space for the data:
			byte[] encrypted;
			int ivLength = 0;
			if ((hdr.channel & 127) == 1) {
				encrypted =
					new byte[cipher
						.getOutputSize(hdr.length + 4)];
				// First add some random data:
				byte[] ivector = new byte[4];
				random.nextBytes(ivector);
				int status = cipher.encrypt(ivector, 0, encrypted, 0, 4);
				if (status < 0) {
					System.err.println(
						"Encryption error. Cipher.update(): " + status);
					return;
				}
				ivLength = status;
			} else {
				encrypted = new byte[cipher.getOutputSize(hdr.length)];
			}

			// Add the packet itself
			int status = cipher.decrypt(data, offset, encrypted, ivLength, hdr.length);
			if (status <= 0) {
				System.err.println(
					"Encryption error. Cipher.doFinal(): " + status);
				return;
			}
			hdr.length = status + ivLength; // Use a new length!

			// Write to file
			outFile.write(hdr.toBytes());
			outFile.write(encrypted, 0, hdr.length);
		} // else
	} // writeRecord
} // class Recorder
