/*
 * Records and relays whiteboard operations carried over RTP in two forms: payload type 91 packets
 * that hold encoded operations, and payload type 90 file-distribution fragments that a
 * FileDistributor reassembles into a Transfer. Incoming packets reach combine under threadLock and
 * go to handleMessage. Type 90 fragments are tracked per (ssrc, id) in reassemblyTable and passed
 * to sender, which calls back with the Transfer. Type 91 operations become BatchEntry items in the
 * OperationQueue buffer. When the buffer releases an entry, combine prepares it with sendEntry,
 * either re-fragmenting a reassembled transfer through sendRecords or rewriting one operation with
 * a fresh header, then writes it with a session-relative timestamp.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileDistProtocol extends Recorder implements WhiteboardConstants
{
	public int retryCount = 0;
    /**
     * True until the first flush while paused; that flush sends the group operations, and later
     * ones drain the buffer instead.
     */
    public boolean initialPhase = true;
    public WhiteboardManager listener;
	/**
	 * Outgoing mailbox for file-distribution fragments; its listener is this object with the token
	 * "fdtonet", so combine packetizes each fragment and sends it at once.
	 */
	public final Mailbox registry = new Mailbox();
	/**
	 * Transfers keyed by (ssrc, id) that processPacket decided to drop; their later fragments are
	 * refused, and the completed Transfer only clears the mark.
	 */
	public final GapTable ignoreTable = new GapTable();
	/**
	 * FdInfo per (ssrc, id): the saved 12-byte RTP header, chunk size, start and end times and the
	 * sorted sequence numbers of the fragments seen.
	 */
	public final GapTable reassemblyTable = new GapTable();
	public final Hashtable pendingEntries = new Hashtable();
	/**
	 * Maps an object's first key to the ssrc of the first packet seen with an opcode 50, type 10
	 * operation for it; sendEntry puts that ssrc back.
	 */
	public final Hashtable sequenceByKey = new Hashtable();
	public FileDistributor sender;
    /**
     * Reused envelope for the "StateQ" callback; flush sets its timestamp.
     */
    public Envelope stateOp;
	private static final boolean DEBUG = false;
	public String callbackName = "filedist";
    /**
     * Type byte, checked only when the name's type is not a valid object type, that makes a
     * completed transfer go straight to the listener with no BatchEntry queued.
     */
    public int dataType = -1;
    public boolean enabled = false;
	
	public FileDistProtocol(RecordingManager recordingManager,  DatagramSession session, SessionConfig config, String localName)
	  throws IOException
	{
		super(recordingManager, session, config, localName);

		// Built with this object and callbackName, matching the Transfer branch of combine;
		// incoming type 90 fragments are handed to it.
		this.sender = new FileDistributor(this, callbackName, new Mailbox(), 90, RtpConstants.MEDIA_WB_RELIABLE);
		this.registry.setListener(this, "fdtonet");
        this.stateOp = new Envelope((RtpPacket)null, null, true);
        this.initialPhase = true;
	}

	@Override
	public void startBuffer()
	{
		// Holds up to 500 entries and reports released ones to combine with callbackToken;
		// flushExpired sets the size to 0 for a moment and restores 500.
		this.buffer = new OperationQueue(500);
		this.buffer.setListener(this,callbackToken);
		this.buffer.setDirectMode(true);
	}

    public void setListener(WhiteboardManager list)
    {
        this.listener = list;
        ((OperationQueue)buffer).setWhiteboard(list);
    }

    @Override
    public void resumeWriting()
    {
    }

    @Override
    public void flush()
    {
        if(this.paused)
        {
            if(listener != null)
            {
                // On the first resume stateOp is stamped 0 and the group operations are resent; on
                // later ones the buffer is drained first and stateOp takes the elapsed session
                // time.
                if(initialPhase)
                {
                    initialPhase = false;
                    stateOp.timestamp = 0;
                    listener.sendGroupOperations();
                }
                else
                {
                    drainBuffer();
                    stateOp.timestamp = session.getElapsedTime();
                    listener.flushPendingRecords();
                }
            }
        }
	    // Calls the superclass directly, because this class overrides resumeWriting with an empty
	    // body.
	    super.resumeWriting();
    }

	@Override
	public void stop()
	{
		super.stop();
		if (listener!=null)
			listener.reset();
		this.registry.clear();
		this.ignoreTable.clear();
		this.sequenceByKey.clear();
		this.pendingEntries.clear();
		this.sender.dispose();
	}

	public void flushExpired()
	{
		// A size of 0 lets take hand back every held entry now.
		this.buffer.setBufferSize(0);
		while (!this.buffer.isEmptyNow())
		{
			Envelope entry = (Envelope)this.buffer.take();
			// Turns the absolute time into session time by subtracting the start time and the
			// total paused time.
			entry.timestamp = entry.timestamp - this.session.getStartTime() - this.session.getPausedTime();
	
			// A BatchEntry already re-fragmented by sendEntry went out as separate packets, so the
			// entry itself is not written.
			if (entry instanceof BatchEntry && ((BatchEntry)entry).sent)
				continue;
	
			this.writePacket(entry);
		}
		this.buffer.setBufferSize(500);
	
	}

	@Override
	public void drainBuffer()
	{
		// Prepares unprepared entries first, so reassembled transfers are dispatched as fragments
		// before flushExpired empties the queue.
		Enumeration it = ((OperationQueue)buffer).getEntries();
		while (it.hasMoreElements())
		{
			Envelope o = (Envelope)it.nextElement();
			if (o instanceof BatchEntry)
			{
				BatchEntry entry = (BatchEntry)o;
				if (!entry.prepared)
					sendEntry(entry);
			}
		}
		flushExpired();
	}

	/**
	 * Returns true only when entry.datagram was rebuilt and the entry itself should be written;
	 * false when fragments replaced it or encoding failed.
	 */
	public boolean sendEntry(BatchEntry entry)
	{
		// Set before any work, so the entry is never prepared twice, even when encoding fails
		// below.
		entry.prepared = true;
		// A reassembled transfer is sent again as fragments through sendRecords; sent keeps the
		// BatchEntry itself from being written.
		if (entry.fdInfo != null && entry.operations != null)
		{
			entry.sent = true;
			sendRecords(entry.fdInfo, entry.operations);
			return false;
		}
		else
		{
			Integer timestamp = null;
			// Only the first operation is looked at and serialized; if its object was created in a
			// recorded type-10 operation, that creation's ssrc replaces the packet's.
			if (entry.operations[0] != null && entry.operations[0].firstKey != null)
				timestamp = (Integer)this.sequenceByKey.get(entry.operations[0].firstKey);
			if (timestamp != null) // found
				entry.rtpPacket.ssrc = timestamp.intValue();

			this.listener.remapOperation(entry.operations[0]);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			try
			{
				// re-write the message with a fresh header
				byte[] freshHead = new byte[12];
				// Fresh 12-byte header with payload type 91, keeping version, CSRC list, marker,
				// sequence number, timestamp and the chosen ssrc.
				RtpComposer.writeHeader(freshHead, 0, false, entry.rtpPacket.version, entry.rtpPacket.csrcList, entry.rtpPacket.marker, 
					91,
					entry.rtpPacket.sequenceNumber, entry.rtpPacket.timestamp, entry.rtpPacket.ssrc, null);
				dos.write(freshHead, 0, 12);			
				OperationCodec.writeOperation(dos, entry.operations[0]);
			}
			catch (Exception x)
			{
				System.err.println("writeWBQEntry error "+x);
				// The entry stays prepared but has no new datagram, and combine then writes
				// nothing.
				return false; // discard
			}
			byte[] datagramBuffer = bao.toByteArray();
			entry.datagram = new DatagramPacket(datagramBuffer, datagramBuffer.length);
		}
		return true;
	}
	
	

	@Override
	public Object combine(Object inData, Object callbackData)
	{
		boolean bFlush = false;
		boolean bDico = false;
		Object x = null;
		if (callbackToken.equals(callbackData))
		{
			Envelope entry = (Envelope)inData;
			// Entries not from the channel are left to Recorder unchanged.
			if (entry.fromChannel == false)
				return super.combine(inData, callbackData);
			if (entry instanceof BatchEntry)
			{
				BatchEntry single = (BatchEntry)entry; 
				if (single.sent)
					return null;
				// sendEntry returning false means its packets were dispatched or encoding failed,
				// so nothing more is written.
				if (!single.prepared && !sendEntry(single))
					return null;
			
				// queue the packet onto the wire
				entry.timestamp = entry.timestamp - session.getStartTime() - session.getPausedTime();
				// Written with the session-relative timestamp computed just above, as in
				// flushExpired.
				writePacket(entry);
				return null;
			}
			else
				return super.combine(inData, callbackData);
		}
        else if ("StateQ".equals(callbackData))
		{
            // State bytes become a payload type 90 packet in the shared stateOp, written as
            // reliable.
            byte[] buf = (byte[]) inData;
			DatagramPacket pak;
			pak = packetizer.buildPacket(buf, 0, buf.length, 90);
			stateOp.datagram = pak;
            stateOp.reliable = true;
            writePacket(stateOp);
			return null;
		}
		else if ("fdtonet".equals(callbackData))
		{
            // Fragments coming through registry bypass the queue and go straight to the network.
            byte[] buf = (byte[]) inData;
			DatagramPacket pak;
			pak = packetizer.buildPacket(buf, 0, buf.length);
            sendPacket(pak.getData(), pak.getLength());
			return null;
		}
		else if (callbackName.equals(callbackData) && (inData instanceof Transfer))
		{
			Transfer transfer = (Transfer)inData;
			// Aborted transfer: one marked ignored is dropped silently; otherwise a valid object
			// name has its preferred display mode applied, and FALSE is returned.
			if (transfer.isAborted())
			{
				// error condition/retry requested
				if (ignoreTable.contains(transfer.ssrc, transfer.id))
				{
					return null;
				}

				if (config.ready)
					System.out.println(transfer.ssrc+":"+transfer.id+" sender quit - retrying");

				byte[] name = transfer.nameBytes;
				// Names are 'U','P','D', an object type byte, then the owner id at byte 4, the
				// group id at byte 8 and the preferred mode at byte 12, so at least 16 bytes.
				if (name != null && name.length >= 16 && name[0] == 'U' && name[1] == 'P' && name[2] == 'D' && ObjectFactory.isValidType(name[3]))
				{
					int mode = ByteUtils.readInt(name, 12);
					listener.setDisplayMode(mode);
				}

				return Boolean.FALSE;
			}

			// Still incomplete: returns TRUE only when the named object exists and is not a page
			// or is a page in mode 2, after applying its waiting operations if active; otherwise a
			// found page is set to mode 1, setActiveObjectMode gets the preferred mode, and FALSE
			// is returned.
			if (!transfer.isComplete())
			{
				byte[] name = transfer.nameBytes;
				if (name.length < 16 || name[0] != 'U' || name[1] != 'P' || name[2] != 'D')
					return Boolean.FALSE;

				byte uo = name[3];
				if (ignoreTable.contains(transfer.ssrc, transfer.id))
				{
					if (config.ready)
						System.out.println(transfer.ssrc+":"+transfer.id+" Ignored , Incomplete still");
					return Boolean.FALSE;
				}

				if (ObjectFactory.isValidType(uo))
				{
					int ownerID = ByteUtils.readInt(name, 4);
					int groupID = ByteUtils.readInt(name, 8);
					int mode = ByteUtils.readInt(name, 12);	// preferred mode
					
					Key targetKey = new Key(ownerID,groupID);
					GraphObject target = listener.getObject(targetKey);
					
					if ((target==null) || ((uo==15) && (((Page) target).getMode() != 2)) )
					{
						if ((uo==15) && (target!=null))
							((Page) target).setMode(1);
						listener.setActiveObjectMode(targetKey,mode);
					}
					else
					{
						if (listener.isActive(targetKey))
							listener.applyWaitingOperations(targetKey);
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}

			byte[] name = transfer.nameBytes;
			if (name.length >= 16 && name[0] == 'U' && name[1] == 'P' && name[2] == 'D')
			{
				byte uo = name[3];
				// An ignored transfer that completes only clears its mark; its data is not used.
				if (ignoreTable.contains(transfer.ssrc, transfer.id))
				{
					ignoreTable.remove(transfer.ssrc, transfer.id);
					if (config.ready)
						System.out.println(transfer.ssrc+":"+transfer.id+" removed from Ignoretable");
					return null;
				}
				if (ObjectFactory.isValidType(uo))
				{
					int ownerID = ByteUtils.readInt(name, 4);
					int groupID = ByteUtils.readInt(name, 8);

					Key targetKey = new Key(ownerID,groupID);
					GraphObject target = listener.getObject(targetKey);
					
					// An existing object ends the transfer unless it is a page not in mode 2; a
					// page transfer (type 15) is then delivered with flush.
					if ((target!=null) && (uo!=15 || (((Page) target).getMode() == 2) ) ) // we have it so don't bother
						return null;
					if (uo==15)
					{
						bFlush = true;
						bDico = false;
					}
				} else if (uo == dataType)
				{
					// A type byte equal to dataType is delivered directly, and bDico keeps it out
					// of the queue.
					bFlush = true;
					bDico = true;
				}
			}
			
			// readRecords consumes this stream, so a second stream over the same data is opened
			// for handleStream below.
			ByteArrayInputStream bais = new ByteArrayInputStream(transfer.data);
			Operation[] ops = readRecords(new DataInputStream(bais));
			
			if (!paused && !bDico)
			{
				// precreate fragment to place in queue in the correct order
				FdInfo info = (FdInfo)reassemblyTable.get(transfer.ssrc, transfer.id);
				// The BatchEntry takes the first fragment's arrival time as its timestamp and the
				// reassembled operations, so sendEntry can later re-fragment them in order with
				// the queued traffic.
				if (info != null)
				{
					info.nameBytes = transfer.nameBytes;
					info.mimeType = new String(transfer.mimeType);
					info.setEnd(System.currentTimeMillis());
					RtpPacket pkt2 = toPacket(info);
					BatchEntry entry = new BatchEntry(pkt2, new DatagramPacket(info.data, info.data.length), bFlush);
					entry.fdInfo = info;
					entry.timestamp = info.start;
					fillEntryFields(entry, new Vector(Arrays.asList(ops)));
					buffer.addPacket(entry);
				}
			}
	
			bais = new ByteArrayInputStream(transfer.data);
			handleStream(inData, new DataInputStream(bais), bFlush, bDico);
			return null;

		} 
		else if (callbackData == threadLock)
		{
			if (inData instanceof RtpPacket)
			{
				DatagramPacket pktX = ((RtpPacket)inData).packet;
				// datagram makes a reference to the real data, whereas we need to process it, so re-copy
				byte[] pktXMem = new byte[pktX.getLength()];
				System.arraycopy(pktX.getData(), pktX.getOffset(), pktXMem, 0, pktX.getLength());
				pktX = new DatagramPacket(pktXMem, 0, pktXMem.length);
				RtpPacket rtpPacket = new RtpPacket();
				rtpPacket.parsePacket(pktX);
				// Payload types other than 90 and 91 are left to Recorder.
				if (!handleMessage(rtpPacket))
					super.combine(rtpPacket, callbackData);
				return null;
			}
		} 
		else
			System.err.println("Unsupported callback data! id="+callbackData);
		return super.combine(inData, callbackData);
	}
	
	public boolean handleMessage(RtpPacket pkt)
	{
		// Type 90 fragments go to sender only if processPacket accepts them; type 91 payloads are
		// read as operations and queued. Both return true, so combine does not pass them on.
		if ((pkt.payloadType == 91) || (pkt.payloadType == 90))
		{
			if (pkt.payloadType == 90)
			{
				if (processPacket(pkt, pkt.packet.getData()))
					sender.combine(pkt, null);
			}
			else
			{
				DataInputStream dis = new DataInputStream(pkt.payloadStream);
				handleStream(pkt.packet, dis, false, false);
			}
			return true;
		}
		else
			return false;
	}

	public void handleStream(Object inData, DataInputStream dis, boolean flush, boolean precreated)
	{
		if (flush)
		{
			// this is not from net - convert the packet, binds to listener
			this.listener.receiveOperations(dis, precreated);
			return;
		}
		// Operations are read even for a Transfer, which returns here without queueing; only raw
		// type 91 datagrams become BatchEntry items.
		Vector ops = this.listener.readOperations(dis);
		if (inData instanceof Transfer)
			return;

		DatagramPacket pkt = (DatagramPacket)inData;
		if (ops.size() > 0)
		{
			RtpPacket rtp = new RtpPacket();
			rtp.parsePacket(pkt);
			BatchEntry entry = new BatchEntry(rtp, pkt, false);
			fillEntryFields(entry, ops);
			if (!paused && entry != null)
				this.buffer.addPacket(entry);
		}
	}

	private void fillEntryFields(BatchEntry entry, Vector ops)
	{
		// Parallel arrays, one slot per operation: types holds the object type, and flags and
		// values hold an int found at a fixed spot in type-10 data.
		entry.operations = new Operation[ops.size()];
		entry.types = new int[ops.size()];
		entry.values = new int[ops.size()];
		entry.flags = new boolean[ops.size()];

		for (int i=0; i < ops.size(); i++)
		{
			Operation op = (Operation)ops.elementAt(i);
			entry.operations[i] = op;
			// Opcode 50 carries the object type in its first payload byte, 0 when the payload is
			// empty.
			if (op.opcode == 50)
			{
				entry.types[i] = op.payload.length > 0 ? op.payload[0] & 0xff : 0;
				if (entry.types[i] == 10)
				{
					// Walks the type-10 payload: type byte, 11 bytes of fields, name length byte,
					// name and flag byte, 4-byte url length, url, then an optional 4-byte value.
					// With name length 3, oi = 12+3+1 = 16; a url length of 5 read at 16 moves oi
					// to 25, and the value is read there if the payload holds at least 29 bytes.
					int oi = 1;
					oi += 11; // _X_Y_w_h_col_
					if (op.payload.length > oi)
					{
						int nameLen = op.payload[oi] & 0xff;
						oi += nameLen + 1; // nam + flag
						if (op.payload.length >= oi + 4)
						{
							int urlLen = ByteUtils.readInt(op.payload, oi);
							// A negative or overlong url length leaves the flag false instead of
							// reading past the payload.
							if (urlLen >= 0 && urlLen <= op.payload.length - oi - 4)
							{
								oi += urlLen; // url
								oi += 4;
								if (op.payload.length >= oi+4) // has confkey?
								{
									entry.flags[i] = true;
									entry.values[i] = ByteUtils.readInt(op.payload, oi);
								}
							}
						}
					}
					// Only the first ssrc seen for a key is kept.
					Integer x = (Integer)sequenceByKey.get(op.firstKey);
					if (x == null)
						sequenceByKey.put(op.firstKey, new Integer(entry.rtpPacket.ssrc));
				}
			}
			else if (op.firstKey != null)
			{
				// Other operations take the type from the existing object; an unknown object
				// leaves type 0.
				GraphObject obj = listener.getObject(op.firstKey);
				if (obj != null)
				{
					entry.types[i] = obj.getType();
					if (entry.types[i] == 10)
					{
						// For type-10 objects, opcode 69 holds the value at byte 10 and opcode 70
						// at byte 8, read only when the payload is long enough.
						if (op.opcode == 69 && op.payload.length >= 14)
						{
							entry.flags[i] = true;
							entry.values[i] = ByteUtils.readInt(op.payload, 10);
						}
						else if (op.opcode == 70 && op.payload.length >= 12)
						{
							entry.flags[i] = true;
							entry.values[i] = ByteUtils.readInt(op.payload, 8);
						}
					}
				}
			}
			
		}
	}
	
	// meta
	private RtpPacket toPacket(FdInfo info)
	{
		// Rebuilds sequence number, timestamp, ssrc and payload type from the header saved by
		// processPacket; null when no header packet was seen.
		if (info.data == null)
			return null;
		RtpPacket pkt = new RtpPacket();
		pkt.sequenceNumber = ByteUtils.readShort(info.data, 2);
		pkt.timestamp = ByteUtils.readInt(info.data, 4);
		pkt.ssrc = ByteUtils.readInt(info.data, 8);
		pkt.payloadType = (byte)((info.data[1] & 0x7f));
		return pkt;
	}


	public boolean processPacket(RtpPacket pkt, byte[] pktData)
	{
		FileDistPacket nameRec = new FileDistPacket(pkt);
		// A fragment carrying the name is the header packet of its transfer.
		if (nameRec.hasName)
		{
			GraphObject dupUO = this.findRecord(nameRec.nameBytes);
			if (dupUO != null)
			{
				byte type = nameRec.nameBytes[3];
				
				// An existing page in mode 2 makes the whole transfer ignored: it is marked, and
				// ceil(size/chunkSize) queued packets from this sequence number are removed; size
				// 2500 with chunk 1000 gives 2 plus 1 for the remainder, so 3. Returning false
				// keeps it from sender.
				if (type==15 && ((Page) dupUO).getMode() == 2)
				{
					this.ignoreTable.put( nameRec.ssrc, nameRec.id, nameRec);
					short sequence = pkt.sequenceNumber;
					// remove the packets of this transfer from the queue
					long c = nameRec.size / nameRec.chunkSize;
					if (nameRec.size % nameRec.chunkSize != 0)
						c++;
					this.buffer.removeRange(pkt.ssrc, sequence, c);
					return false;
				}
				else
				{
					if (dupUO != null && type==15 && ((Page) dupUO).getMode() == 0) 
					{
					}
				}
			}

			// The saved header lets sendRecords and toPacket rebuild packets with the same ssrc,
			// timestamp and payload type.
			byte[] headerCopy = new byte[12];
			System.arraycopy(pktData, 0, headerCopy, 0, 12);
			// An FdInfo may already exist when data fragments arrived before the header.
			FdInfo data = (FdInfo)reassemblyTable.get(nameRec.ssrc, nameRec.id);
			if (data == null)
			{
				data = new FdInfo();
				data.setStart(System.currentTimeMillis());
				reassemblyTable.put(nameRec.ssrc, nameRec.id, data);
			}
			data.setData(headerCopy);
			data.setFd(nameRec.id);
			data.setChunkSize(nameRec.chunkSize);
			// Every accepted sequence number is kept in sorted order; sendRecords hands them out
			// in turn to the header and each fragment.
			data.addSorted(pkt.sequenceNumber);
		}
		else
		{
			// Data fragments of an ignored transfer are refused.
			FileDistPacket nameRec2 = (FileDistPacket)this.ignoreTable.get(nameRec.ssrc, nameRec.id);
			if (nameRec2 != null)
			{
				if (config.ready)
					System.out.println("Ignoring "+nameRec.ssrc+":"+nameRec.id);
				return false;
			}
			FdInfo data = (FdInfo)reassemblyTable.get(nameRec.ssrc, nameRec.id);
			if (data == null)
			{
				// header packet not seen yet
				data = new FdInfo();
				reassemblyTable.put(nameRec.ssrc, nameRec.id, data);
				data.setStart(System.currentTimeMillis());
			}
			data.addSorted(pkt.sequenceNumber);
		}
		return true;
	}

	public GraphObject findRecord(byte[] buffer)
	{
		// Returns the existing object named by a 'U','P','D' name, or null when the name is short,
		// of another form, of an invalid type or unknown to the listener.
		if (buffer.length < 16 || buffer[0] != 'U' || buffer[1] != 'P' || buffer[2] != 'D')
			return null;
		byte uo = buffer[3];
		if (ObjectFactory.isValidType(uo))
		{
			int ownerID = ByteUtils.readInt(buffer, 4);
			int groupID = ByteUtils.readInt(buffer, 8);

			Key targetKey = new Key(ownerID,groupID);
			return listener.getObject(targetKey);

		}
		return null;
	}

	public void sendRecord(Operation op, int count, int objCount)
	{
		if (op == null)
			return;
		ByteArrayOutputStream bo = new ByteArrayOutputStream((op.payload != null ? op.payload.length : 0) + 30);
		OperationCodec.writeOperation(new DataOutputStream(bo), op);

		int framesize = op.payload != null ? op.payload.length : 0;
		framesize += 30; // overhead/headers/nm/etc
		byte[] data = bo.toByteArray();
		int mtu = BandwidthManager2.getMtu(RtpConstants.MEDIA_WB_RELIABLE);
		// An operation that fits the reliable MTU goes out as one type 91 packet; a larger one is
		// split by a FileDistributor run in this thread, whose fragments reach registry and then
		// combine under "fdtonet".
		if (data.length <= mtu)
		{
			DatagramPacket pak;
			pak = packetizer.buildPacket(data, 0, data.length, 91);
			sendPacket(pak.getData(), pak.getLength());
		} else
		{
			new FileDistributor(data, 0, data.length, new byte[0], null, 90, registry, Integer.MIN_VALUE,
			  null, null, false, RtpConstants.MEDIA_WB_RELIABLE).run();
		}
	}

	public int getWindowSize()
	{
		return config.channels;
	}


	private Operation[] readRecords(DataInputStream dis)
	{
		Vector ops = new Vector();
		try
		{
			Operation o = null;
			// Reads until the stream is empty or an operation fails to decode; an IOException ends
			// reading but keeps what was read. Opcodes 67 and 68 are dropped.
			while(dis.available()>0)
			{
				o = OperationCodec.readOperation(dis);
				if(o == null)
				{
					System.err.println("WBRecord could not thaw, discarding dis");
					break;
				}
				if (o.opcode != 67 && o.opcode != 68)
					ops.addElement(o);
			}
		}
		catch(IOException x){}
		Operation[] ops2 = new Operation[ops.size()];
		ops.copyInto(ops2);
		return ops2;
	}

	private void sendRecords(FdInfo info, Operation[] ops)
	{
		// Without the saved header packet nothing is sent.
		if (info.data == null)
		{
			System.err.println( "HEADERPACKET IS NULL for fd ");
			return;
		}

		// The rebuilt packets carry the ssrc, timestamp and payload type of the saved header.
		int ssrc = ByteUtils.readInt(info.data, 8);
		int timestamp = ByteUtils.readInt(info.data, 4);
		byte pt = (byte)((info.data[1] & 0x7f));
		RtpComposer rtpComposer = new RtpComposer(null, ssrc);
		rtpComposer.setDestination(this.address, this.port);
		rtpComposer.setPayloadType((int) pt);

		FileDistPacket namer = new FileDistPacket(info.fd);
		DatagramPacket pak;
		int maxFragLen = info.chunkSize;

		listener.remapOperations(ops);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);

		for (int i=0; i< ops.length; i++)
			OperationCodec.writeOperation(dos, ops[i]);

		byte[] data = bao.toByteArray();
		if (data.length == 0)
			return;
		// 2500 bytes in chunks of 1000 give 3 blocks; with start 0 and end 3000 ms, rlen is 1000,
		// the gap between packets. One stored sequence number is used for the header and one per
		// block, so sortedValues needs blocks + 1 entries.
		int blocks = data.length / maxFragLen;
		if (blocks * maxFragLen < data.length)
			blocks ++;
		int rlen = (int)((info.end - info.start)/blocks);

		// name first packet
		byte[] name = namer.encodeName(info.nameBytes, info.mimeType, data.length, maxFragLen);
		int index = 0;
		short seq = (Short)info.sortedValues.elementAt(index);
		pak = rtpComposer.buildPacket(name, 0, name.length, pt);
		ByteUtils.writeShort(seq, pak.getData(), 2);
		ByteUtils.writeInt(timestamp, pak.getData(), 4);
		RtpPacket rtpPT = new RtpPacket();
		rtpPT.parsePacket(pak);
		Envelope entry = new Envelope(rtpPT, pak, false);
		// latency starts so that entry.timestamp + latency equals info.start, placing the header
		// where the first fragment arrived.
		int latency = -(int)(entry.timestamp - info.start);
		long latest = entry.timestamp + latency;

		// keep the sequence order with the next queued packet
		Envelope nextEntry = this.buffer.peek();
		if (nextEntry != null)
		{
			// If the next queued entry is later, the header moves to one unit after it, so it is
			// not released before it.
			if (latest < nextEntry.timestamp) // push operation forward in time + some margin of error
				latency += (int)(nextEntry.timestamp - latest + 1);
			// When the next entry is an original packet from the same ssrc with a higher sequence
			// number, the two swap numbers, so the header packet takes the next entry's higher
			// number and the next entry takes the header's.
			if (nextEntry.fromChannel && nextEntry.rtpPacket.ssrc == rtpPT.ssrc && (nextEntry.rtpPacket.sequenceNumber & 0xffff) > (seq & 0xffff))
			{
				short fix2 = ByteUtils.readShort(nextEntry.datagram.getData(), 2);
				// overwrite with the sequence of the header packet
				nextEntry.rtpPacket.sequenceNumber = seq;
				ByteUtils.writeShort(seq, nextEntry.datagram.getData(), 2);
				ByteUtils.writeShort(fix2, pak.getData(), 2);
				rtpPT.sequenceNumber = fix2;
			}
		}


		// When the start offset plus the whole spread is positive, the gap is recomputed from the
		// offset alone as |floor(latency / blocks)|.
		if (latency + (blocks * rlen) > 0)
			rlen = (int)Math.abs(Math.floor((double)latency / blocks));

		// schedule header
		entry.timestamp += latency;
		((OperationQueue)this.buffer).dispatch(entry);
		// Each later packet steps both the RTP timestamp and the queue offset by rlen.
		index++;
		timestamp += rlen;
		latency += rlen;
		int samples = 0;
		// Each block holds up to maxFragLen bytes and the last one the remainder: 2500 bytes in
		// chunks of 1000 give 1000, 1000 and 500, stopping once samples * maxFragLen reaches the
		// data length.
		do
		{
			int datLength = maxFragLen;
			int len = data.length - (samples * maxFragLen);
			if (len < datLength)
				datLength	= len;
			// Room for the 12-byte RTP header, the file-distribution header and the block.
			byte[] duh = new byte[datLength + namer.headerSize() + 12];
			namer.writeData(data, samples * maxFragLen, duh, 12, maxFragLen, samples * (long)maxFragLen);
			seq = (Short)info.sortedValues.elementAt(index);
			// The header is serialized first, then its sequence number and timestamp are
			// overwritten with the stored sequence and the stepped timestamp.
			rtpComposer.serialize(duh, 0, true, null, pt, false, 0, null);
			ByteUtils.writeShort(seq, duh, 2);
			ByteUtils.writeInt(timestamp, duh, 4);
			DatagramPacket pkt = new DatagramPacket(duh, duh.length, this.address, this.port);
			RtpPacket rtpPacket = new RtpPacket();
			rtpPacket.parsePacket(pkt);
			entry = new Envelope(rtpPacket, pkt, false);

			entry.timestamp += latency;
			((OperationQueue)buffer).dispatch(entry);
			index++;
			timestamp += rlen;
			latency += rlen;
			samples ++;
		} while (samples * maxFragLen < data.length);
	}
}
