package unnamed;

/**
 * Implements SAP headers.
 *
 * A SAP header consists of 8 bytes: a flags byte (version, message type,
 * encryption and padding bits), the authentication length, a 16 bit
 * message identifier hash and the 32 bit originating source address.
 * The payload follows the header.
 *
 */
public class SapHeader {

	// Type constants.
	public static final int TYPE_ANNOUNCE = 0;
	public static final int TYPE_DELETE   = 1;
	public byte version, messageType;

	public boolean encrypted;
	public boolean padding;

	public short authLength;
	public int msgIdHash, origin;

	public int[] reserved;
	public int reservedCount, reservedLength;

	public String payload;

	private static byte[] originBytes;


	// Constructs a new SapHeader based on the given
	// byte array.
	public SapHeader(byte[] header, int length) {
		parse(header, length);
	}


	// Constructs an empty SapHeader object.
	public SapHeader() {}

	// Parses the flags, authentication length, message id hash and
	// originating source, then reads the rest as payload.
	public void parse(byte[] header, int length) {

		// Layout of byte 0: bits 7-5 version, bits 4-2 message type, bit 1 encryption, bit 0
		// padding. The masks discard the sign extension from promoting the byte.
		version = (byte) ((header[0] >>> 5) & 0x7);
		messageType = (byte) ((header[0] >>> 2) & 0x7);
		encrypted = (((header[0] >>> 1) & 1) == 1) ? true : false;
		padding = ((header[0] & 1) == 1) ? true : false;

		authLength = ByteUtils.unsignedByte(header[1]);
		msgIdHash = ByteUtils.unsignedShort(ByteUtils.readShort(header, 2));
		origin = ByteUtils.readInt(header, 4);

		// Skip the authentication data (authLength 32 bit words) and read
		// the rest (which should only be payload).
		payload = ByteUtils.bytesToString(header, 8 + authLength * 4, length - 8 - authLength * 4);
	}

	// Writes out a SapAnnouncement as an array of bytes.
	// Sap header is expected to already be initialized to proper length.
	public static int write(SessionDescription session, byte[] data, int st) {
		return write(session, data, st, true);
	}

	// Writes out a SapAnnouncement as an array of bytes.
	// The minimum SAP header is always sent, consisting of version,
	// authentication and originating sources.
	public static int write(SessionDescription session, byte[] data, int st, boolean sendFullSdp) {
		// 01 write: announcement, or deletion when only the owner is sent.
		data[st] = (byte) 32;
		if(!sendFullSdp)
			data[st] = 36;

		// 02-03: authentication length and message id hash are left as they are.

		// 04-07 write.
		if(originBytes == null)
			originBytes = NetUtil.getLocalAddressBytes();
		System.arraycopy(originBytes, 0, data, st + 4, 4);

		// Write payload, if any..
		byte[] payload;
		// Returns header plus payload length; the caller's buffer must hold at least that many
		// bytes from st.
		if(sendFullSdp) {
			payload = session.toString().getBytes();
			System.arraycopy(payload, 0, data, st + 8, payload.length);
			return 8 + payload.length;
		}

		payload = ("o="+session.owner).getBytes();

		System.arraycopy(payload, 0, data, st + 8, payload.length);
		return 8 + payload.length;
	}

	// Debugging aid, displays part/whole of the headers internals.
	@Override
	public String toString() {
		return "V="+version
			 + " MT="+messageType
			 + " E="+encrypted
			 + " P="+padding
			 + " authlen="+authLength
			 + " msgidhash="+msgIdHash
			 + " orig="+origin;
	}

}
