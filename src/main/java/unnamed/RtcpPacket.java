package unnamed;

import java.io.UTFDataFormatException;

/**
 * One packet of a compound RTCP packet, linked to the next through nextPacket. count holds the
 * header's five-bit field: the number of report blocks, SDES chunks, BYE sources or feedback
 * items, or the APP subtype. Type 205 carries feedback items after the header: per item the
 * SSRC, the command and the sequence number (4, 2 and 2 bytes); the packet's SSRC is the first
 * item's.
 */
public class RtcpPacket
{

public int packetType;
public byte count;
public int ssrc;
public SenderInfo senderInfo;
public ReceptionReport receptionReports;
public SourceEntry sdesChunks;
public ByePacket byePacket;
public AppPacket appPacket;
public ControlCommand feedbackItems;
public RtcpPacket nextPacket;

/**
 * Parses the compound packet of length bytes at offset into this packet and the ones linked
 * after it. Parsing stops at a packet that does not fit.
 */
public void parse(byte[] buf, int length, int offset) {
	int end = offset + length;
	int pos = offset;
	RtcpPacket p = null;
	while (pos + 8 <= end) {
		int next = pos + 4 * (ByteUtils.unsignedShort(ByteUtils.readShort(buf, pos + 2)) + 1);
		if (next > end) break;
		if (p == null) {
			p = this;
		} else {
			p.nextPacket = new RtcpPacket();
			p = p.nextPacket;
		}
		p.parseOne(buf, pos, next);
		pos = next;
	}
}

private void parseOne(byte[] buf, int pos, int end) {
	count = (byte) (buf[pos] & 0x1f);
	packetType = buf[pos + 1] & 0xff;
	ssrc = ByteUtils.readInt(buf, pos + 4);
	int at = pos + 8;
	switch (packetType) {
	case RtpConstants.RTCP_SR_TYPE:
		senderInfo = new SenderInfo();
		senderInfo.ssrc = ssrc;
		senderInfo.ntpTimestamp = ByteUtils.readLong(buf, at);
		senderInfo.rtpTimestamp = ByteUtils.readInt(buf, at + 8);
		senderInfo.packetCount = ByteUtils.readInt(buf, at + 12);
		senderInfo.octetCount = ByteUtils.readInt(buf, at + 16);
		at += 20;
		// falls through to the report blocks
	case RtpConstants.RTCP_RR_TYPE: {
		ReceptionReport last = null;
		for (int i = 0; i < count && at + 24 <= end; i++, at += 24) {
			ReceptionReport r = new ReceptionReport();
			r.ssrc = ByteUtils.readInt(buf, at);
			r.fractionLost = buf[at + 4] & 0xff;
			// the cumulative loss is a signed 24-bit number
			r.cumulativeLost = ByteUtils.readInt(buf, at + 4) << 8 >> 8;
			r.extendedSeqNum = ByteUtils.readInt(buf, at + 8);
			r.jitter = ByteUtils.readInt(buf, at + 12);
			r.lastSr = ByteUtils.readInt(buf, at + 16);
			r.delaySinceLastSr = ByteUtils.readInt(buf, at + 20);
			if (last == null) receptionReports = r; else last.next = r;
			last = r;
		}
		break;
	}
	case RtpConstants.RTCP_SDES_TYPE: {
		at = pos + 4;
		SourceEntry last = null;
		for (int i = 0; i < count && at + 4 <= end; i++) {
			SourceEntry chunk = new SourceEntry();
			chunk.ssrc = ByteUtils.readInt(buf, at);
			at += 4;
			SdItem lastItem = null;
			while (at < end && buf[at] != 0) {
				SdItem item = new SdItem();
				item.type = buf[at] & 0xff;
				item.length = buf[at + 1] & 0xff;
				int data = at + 2;
				if (data + item.length > end) break;
				if (item.type == 8 && item.length > 0) {
					item.prefixLength = buf[data] & 0xff;
					item.prefixName = decode(buf, data + 1, item.prefixLength);
					item.data = decode(buf, data + 1 + item.prefixLength, item.length - 1 - item.prefixLength);
				} else {
					item.data = decode(buf, data, item.length);
				}
				if (lastItem == null) chunk.item = item; else lastItem.next = item;
				lastItem = item;
				at = data + item.length;
			}
			// the end item and the padding to the next 32-bit boundary
			at = pos + ((at + 1 - pos + 3) & ~3);
			if (last == null) sdesChunks = chunk; else last.next = chunk;
			last = chunk;
		}
		if (sdesChunks != null) ssrc = sdesChunks.ssrc;
		break;
	}
	case RtpConstants.RTCP_BYE_TYPE: {
		byePacket = new ByePacket();
		byePacket.ssrcs = new int[count];
		at = pos + 4;
		for (int i = 0; i < count && at + 4 <= end; i++, at += 4) {
			byePacket.ssrcs[i] = ByteUtils.readInt(buf, at);
		}
		if (at < end) {
			byePacket.dataLength = Math.min(buf[at] & 0xff, end - at - 1);
			byePacket.data = decode(buf, at + 1, byePacket.dataLength);
		}
		break;
	}
	case RtpConstants.RTCP_APP_TYPE:
		appPacket = new AppPacket();
		appPacket.subtype = count;
		appPacket.ssrc = ssrc;
		appPacket.name = new String(buf, at, 4);
		// the data was padded with zeros to a 32-bit boundary
		appPacket.length = end - at - 4;
		while (appPacket.length > 0 && buf[at + 3 + appPacket.length] == 0) {
			appPacket.length--;
		}
		appPacket.data = new byte[appPacket.length];
		System.arraycopy(buf, at + 4, appPacket.data, 0, appPacket.length);
		break;
	case RtpConstants.RTCP_FEEDBACK_TYPE: {
		ControlCommand last = null;
		at = pos + 4;
		for (int i = 0; i < count && at + 8 <= end; i++, at += 8) {
			ControlCommand c = new ControlCommand();
			c.ssrc = ByteUtils.readInt(buf, at);
			c.command = ByteUtils.unsignedShort(ByteUtils.readShort(buf, at + 4));
			c.sequence = ByteUtils.readShort(buf, at + 6);
			if (last == null) feedbackItems = c; else last.next = c;
			last = c;
		}
		break;
	}
	default:
		break;
	}
}

/**
 * Writes this packet and all packets linked after it at offset, and returns the total length.
 * Packets of an unknown type are left out.
 */
public int serialize(byte[] buf, int offset) {
	int pos = offset;
	for (RtcpPacket p = this; p != null; p = p.nextPacket) {
		pos += p.serializeOne(buf, pos);
	}
	return pos - offset;
}

private int serializeOne(byte[] buf, int pos) {
	int n = 0;
	int at = pos + 4;
	switch (packetType) {
	case RtpConstants.RTCP_SR_TYPE:
	case RtpConstants.RTCP_RR_TYPE:
		at += ByteUtils.writeInt(ssrc, buf, at);
		if (packetType == RtpConstants.RTCP_SR_TYPE) {
			at += ByteUtils.writeLong(senderInfo.ntpTimestamp, buf, at);
			at += ByteUtils.writeInt(senderInfo.rtpTimestamp, buf, at);
			at += ByteUtils.writeInt(senderInfo.packetCount, buf, at);
			at += ByteUtils.writeInt(senderInfo.octetCount, buf, at);
		}
		for (ReceptionReport r = receptionReports; r != null && n < 31; r = r.next, n++) {
			at += ByteUtils.writeInt(r.ssrc, buf, at);
			ByteUtils.writeInt(r.cumulativeLost & 0xffffff, buf, at);
			buf[at] = (byte) r.fractionLost;
			at += 4;
			at += ByteUtils.writeInt(r.extendedSeqNum, buf, at);
			at += ByteUtils.writeInt(r.jitter, buf, at);
			at += ByteUtils.writeInt(r.lastSr, buf, at);
			at += ByteUtils.writeInt(r.delaySinceLastSr, buf, at);
		}
		break;
	case RtpConstants.RTCP_SDES_TYPE:
		for (SourceEntry chunk = sdesChunks; chunk != null && n < 31; chunk = chunk.next, n++) {
			int start = at;
			at += ByteUtils.writeInt(chunk.ssrc, buf, at);
			for (SdItem item = chunk.item; item != null; item = item.next) {
				if (item.data == null) continue;
				byte[] data = Utf8Util.toUtf8Bytes(item.data);
				buf[at] = (byte) item.type;
				if (item.type == 8) {
					byte[] prefix = Utf8Util.toUtf8Bytes(item.prefixName == null ? "" : item.prefixName);
					buf[at + 1] = (byte) (1 + prefix.length + data.length);
					buf[at + 2] = (byte) prefix.length;
					System.arraycopy(prefix, 0, buf, at + 3, prefix.length);
					System.arraycopy(data, 0, buf, at + 3 + prefix.length, data.length);
					at += 3 + prefix.length + data.length;
				} else {
					buf[at + 1] = (byte) data.length;
					System.arraycopy(data, 0, buf, at + 2, data.length);
					at += 2 + data.length;
				}
			}
			// the end item, then zeros up to the next 32-bit boundary
			do {
				buf[at++] = 0;
			} while (((at - start) & 3) != 0);
		}
		break;
	case RtpConstants.RTCP_BYE_TYPE:
		for (; n < byePacket.ssrcs.length && n < 31; n++) {
			at += ByteUtils.writeInt(byePacket.ssrcs[n], buf, at);
		}
		if (byePacket.data != null) {
			byte[] data = Utf8Util.toUtf8Bytes(byePacket.data);
			buf[at++] = (byte) data.length;
			System.arraycopy(data, 0, buf, at, data.length);
			at += data.length;
			while (((at - pos) & 3) != 0) {
				buf[at++] = 0;
			}
		}
		break;
	case RtpConstants.RTCP_APP_TYPE:
		n = count;
		at += ByteUtils.writeInt(ssrc, buf, at);
		byte[] name = (appPacket.name + "    ").getBytes();
		System.arraycopy(name, 0, buf, at, 4);
		at += 4;
		System.arraycopy(appPacket.data, 0, buf, at, appPacket.length);
		at += appPacket.length;
		while (((at - pos) & 3) != 0) {
			buf[at++] = 0;
		}
		break;
	case RtpConstants.RTCP_FEEDBACK_TYPE:
		for (ControlCommand c = feedbackItems; c != null && n < 31; c = c.next, n++) {
			at += ByteUtils.writeInt(c.ssrc, buf, at);
			at += ByteUtils.writeShort((short) c.command, buf, at);
			at += ByteUtils.writeShort(c.sequence, buf, at);
		}
		break;
	default:
		return 0;
	}
	count = (byte) n;
	buf[pos] = (byte) (0x80 | (n & 0x1f));
	buf[pos + 1] = (byte) packetType;
	ByteUtils.writeShort((short) ((at - pos) / 4 - 1), buf, pos + 2);
	return at - pos;
}

private static String decode(byte[] buf, int offset, int length) {
	try {
		return Utf8Util.fromUtf8Range(buf, offset, Math.max(length, 0));
	} catch (UTFDataFormatException e) {
		return new String(buf, offset, Math.max(length, 0));
	}
}

}
