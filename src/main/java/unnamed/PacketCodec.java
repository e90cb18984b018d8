package unnamed;

import java.net.DatagramPacket;

/**
 * Builds and parses fixed size {@link PacketCodec#PACKET_SIZE} byte packets
 * made of a magic number, a version/flag byte, a type byte and a padded
 * payload, parsed into {@link RispFrame} instances.
 */
public class PacketCodec {
	/**
	 * Type value outside the legal set.
	 */
	public static final byte TYPE_INVALID = (byte) 0xFF;

	public static final byte TYPE_0 = (byte) 0x00;

	public static final byte TYPE_1 = (byte) 0x01;

	public static final byte TYPE_2 = (byte) 0x02;

	public static final byte TYPE_3 = (byte) 0x03;

	public static final byte TYPE_4 = (byte) 0x04;

	public static final byte TYPE_5 = (byte) 0x05;

	public static final byte TYPE_6 = (byte) 0x06;

	public static final byte TYPE_7 = (byte) 0x07;

	public static final byte TYPE_8 = (byte) 0x08;

	public static final byte TYPE_9 = (byte) 0x09;

	public static final byte TYPE_NONE = (byte) 0x00;

	/**
	 * Magic number.
	 */
	public static final byte[] MAGIC = { (byte) 0xC0, (byte) 0x7F, 0x43, 0x52 };

	/**
	 * Fixed size packet.
	 */
	public static final int PACKET_SIZE = 32;

	/**
	 * Header size in bytes.
	 */
	public static final int HEADER_SIZE = 6;

	/**
	 * Creates a packet with the provided type and payload. Unused payload bytes
	 * are filled with the number of padding bytes.
	 * 
	 * @param type
	 *            Packet type, one of 0 to 9.
	 * @param payload
	 *            Payload of at most 25 bytes, leaving the last byte for the
	 *            padding count, or null.
	 * @return Packet holding the provided payload.
	 * @throws PacketException
	 *             if the type is undefined.
	 * @throws PayloadException
	 *             if the payload is too large.
	 */
	public static DatagramPacket createPacket(byte type, byte[] payload) throws PacketException, PayloadException {
		return createPacket(type, payload, false);
	}

	public static DatagramPacket createPacket(byte type, byte[] payload, boolean ipv6) throws PacketException, PayloadException {
		byte payloadSize = 0;

		if (payload != null) {
			if (payload.length >= PACKET_SIZE - MAGIC.length - Byte.BYTES -
					Byte.BYTES){
				throw new PayloadException("Payload too large.");
			}

			payloadSize = (byte) payload.length;
		}

		byte[] array = new byte[PACKET_SIZE];
		System.arraycopy(MAGIC, 0, array, 0, MAGIC.length);

		array[4] ^= 0x00;

		if (ipv6) {
			array[4] ^= 0x08;
		}

		DatagramPacket packet = new DatagramPacket(array, 0, PACKET_SIZE);

		// Valid types are currently simply used to restrict legal set.
		switch (type) {
		case TYPE_NONE:
		case TYPE_1:
		case TYPE_2:
		case TYPE_3:
		case TYPE_4:
		case TYPE_5:
		case TYPE_6:
		case TYPE_7:
		case TYPE_8:
		case TYPE_9:
			array[5] ^= type;
			break;
		default:
			throw new PacketException("Undefined packet type.");
		}

		if (payloadSize > 0) {
			System.arraycopy(payload, 0, array, HEADER_SIZE,
					payloadSize);
		}

		int padding = PACKET_SIZE - MAGIC.length - Byte.BYTES - Byte.BYTES - payloadSize;

		// Every byte after the payload, including the last one, holds the padding count.
		if (padding > 0) {
			for (int i = HEADER_SIZE + payloadSize; i < PACKET_SIZE; i++) {
				array[i] = (byte) padding;
			}
		}

		return packet;
	}

	/**
	 * Checks the length and the magic number of a packet.
	 * 
	 * @param array
	 * @param offset
	 * @param length
	 * @return true if the packet has the expected size and magic number.
	 */
	public static boolean isValidPacket(byte[] array, int offset, int length) {
		if (length != PACKET_SIZE) {
			return false;
		}

		if (array[offset] != MAGIC[0] || array[offset + 1] != MAGIC[1] ||
				array[offset + 2] != MAGIC[2] || array[offset + 3] !=
				MAGIC[3]) {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @param array
	 * @return the parsed frame.
	 * @throws PacketException
	 * @throws PayloadException
	 */
	public static RispFrame parsePacket(byte[] array) throws PacketException,
	PayloadException {
		if (array == null) {
			throw new PacketException("Payload is null.");
		}

		return parseBuffer(array, 0, array.length);
	}

	/**
	 * 
	 * @param buffer
	 * @param offset
	 * @param size
	 * @return the parsed frame.
	 * @throws PacketException
	 * @throws PayloadException
	 */
	public static RispFrame parseBuffer(byte[] buffer, int offset, int size) throws PacketException,
	PayloadException {
		for (int i = 0; i < MAGIC.length; i++) {
			if (buffer[i + offset] != MAGIC[i]) {
				throw new PacketException("Invalid magic number.");
			}
		}

		final byte version = (byte) ((buffer[offset + MAGIC.length] & 0xF0) >> 4);
		final byte type = buffer[offset + MAGIC.length + 1];
		final byte[] payload;
		final int payloadSize = buffer[offset + PACKET_SIZE - Byte.BYTES] & 0xFF;

		if (version > 0) {
			throw new PacketException("Version number too large.");
		}

		if (payloadSize > PACKET_SIZE - MAGIC.length - Byte.BYTES - Byte.BYTES || payloadSize ==
				0) {
			throw new PayloadException("Invalid payload size.");
		}

		if (payloadSize < PACKET_SIZE - MAGIC.length - Byte.BYTES - Byte.BYTES) {
			payload = new byte[PACKET_SIZE - MAGIC.length - Byte.BYTES - Byte.BYTES - payloadSize];
			System.arraycopy(buffer, MAGIC.length + Byte.BYTES + Byte.BYTES + offset, payload, 0, PACKET_SIZE - MAGIC.length - Byte.BYTES - Byte.BYTES - payloadSize);
		} else {
			payload = null;
		}

		return new RispFrame(version, type, payload);
	}
}
