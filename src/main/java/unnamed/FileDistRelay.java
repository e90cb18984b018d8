/*
 * Relays whiteboard operations from incoming RTP packets one at a time: each packet's payload is
 * read as a series of operations, and each relayed operation is re-serialized and passed to
 * Recorder as its own packet. Outgoing operations are sent only as single payload type 91 packets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class FileDistRelay extends Recorder implements WhiteboardConstants
{
    public WhiteboardManager listener;

	public FileDistRelay(RecordingManager recordingManager,  DatagramSession session, SessionConfig config, String localName)
	  throws IOException
	{
		super(recordingManager, session, config, localName);
	}

    public void setListener(WhiteboardManager list)
    {
        this.listener = list;
    }

	@Override
	public Object combine(Object inData, Object callbackData)
	{

		if (callbackData == threadLock)
		{
			if (inData instanceof RtpPacket)
			{
				RtpPacket rtpPacket = (RtpPacket)inData;
				DataInputStream dis = new DataInputStream(rtpPacket.payloadStream);

				try
				{
					Operation o = null;
					while(dis.available()>0)
					{
						o = OperationCodec.readOperation(dis);
						if(o == null)
						{
							System.err.println("WBBERecord could not thaw, discarding dis");
							break;
						}
						// Opcode 67 is skipped, and opcode 68 is applied to the listener directly;
						// neither is relayed.
						if (o.opcode == 67)
							continue;
						if (o.opcode == 68)
						{
						    listener.applyOperation(o);
							continue;
						}
						// Remapped before serializing, so the relayed operation carries the
						// remapped keys.
						this.listener.remapOperation((o));
						try
						{
							// reserialize and pass
							ByteArrayOutputStream bao = new ByteArrayOutputStream(rtpPacket.payloadStream.getCount());
							DataOutputStream dos = new DataOutputStream(bao);
							// The first 12 bytes of the payload stream's buffer are copied as the
							// header of each new packet, so a packet with three relayed operations
							// yields three packets with that same header.
							dos.write(rtpPacket.payloadStream.getBuffer(), 0, 12);
							OperationCodec.writeOperation(dos, (o));
							byte[] data = bao.toByteArray();
							DatagramPacket pak = new DatagramPacket(data, 0, data.length);
							RtpPacket rtpPT = new RtpPacket();
							rtpPT.parsePacket(pak);
							super.combine(rtpPT, callbackData);
						}
						catch (IOException x)
						{
							System.err.println(this.getClass().getName()+": Error when regenerating keys for Operation. <"+x+">");
						}
					}
					// Returning null keeps Recorder from also handling the original packet; a read
					// error instead falls through and passes the original packet on.
					return null;
				}
				catch (IOException x) {
					System.err.println(this.getClass().getName()+" Error reading op <"+x+">");
				}
			}
		}
		return super.combine(inData, callbackData);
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
		int mtu = BandwidthManager2.getMtu(RtpConstants.MEDIA_WB_BEST_EFFORT);
		// Operations larger than the best-effort MTU are not sent by this method.
		if (data.length <= mtu)
		{
			DatagramPacket pak;
			pak = packetizer.buildPacket(data, 0, data.length, 91);
			sendPacket(pak.getData(), pak.getLength());
		}
	}

	public int getWindowSize()
	{
		return config.channels;
	}

}
