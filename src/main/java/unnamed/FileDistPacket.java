/*
 * Encodes and decodes one packet of a file distribution stream carried in RTP payloads. Each
 * packet starts with a one-byte id, then a byte holding the type in its low three bits and the
 * version in its top two. parse fills the data, name or end fields from a received payload, while
 * writeData, encodeName and encodeEnd build the outgoing forms. Encoding needs the id to be set,
 * either by the byte constructor, by parse or by setId. Fields that a packet type does not carry
 * stay at -1 or null.
 */
package unnamed;

public class FileDistPacket {
    private static final boolean DEBUG = false;

    /**
     * These flags are shared across instances, so each kind of warning prints at most once per
     * JVM.
     */
    private static boolean versionWarned = false;
    private static boolean typeWarned = false;

    public static final int MAX_SIZE = 256;
    
    public static final int TYPE_DATA = 0x00;
    public static final int TYPE_NAME = 0x01;
    public static final int TYPE_END  = 0x02;

    public static final int TYPE_DEFAULT = TYPE_DATA;

    public int type;

    public int version;

    public boolean hasName = false;
    public boolean ended = false;

    // TYPE_DATA

    public byte[] buffer;
    public int dataOffset;
    public int length;
    public long fileOffset;

    public int ssrc;

    public byte id;
    public boolean idSet;

    // TYPE_NAME

    public String name;
    public byte[] nameBytes;
    
    // Also carried by TYPE_NAME

    public String mimeType;
    public long size;
    public int chunkSize;


    public FileDistPacket(byte id) {
        this.type = TYPE_DEFAULT;
        this.version = 0;

        this.name = null;
        this.nameBytes = null;
        this.mimeType = null;
        this.size = -1;
        this.chunkSize = -1;

        this.buffer = null;
        this.dataOffset = -1;
        this.length = -1;
        this.fileOffset = -1;

        this.ssrc = -1;

        this.id = id;
        this.idSet = true;
    }

    public FileDistPacket(RtpPacket p) {
        this.type = TYPE_DEFAULT;
        this.version = 0;

        this.name = null;
        this.nameBytes = null;
        this.mimeType = null;
        this.size = -1;
        this.chunkSize = -1;

        this.buffer = null;
        this.dataOffset = -1;
        this.length = -1;
        this.fileOffset = -1;

        this.ssrc = -1;

        this.id = (byte)-1;
        this.idSet = false;

        parse(p);
    }

    public void parse(RtpPacket p) {
        buffer = p.payloadStream.getBuffer();

        // Reading starts at the payload stream's current position.
        int offset = p.payloadStream.getPosition();

        this.id = buffer[offset++];
        this.idSet = true;

        this.ssrc = p.ssrc;

        // For example, a type byte of 0x41 gives type 1 (name) and version 1.
        this.type = (buffer[offset] & 0x07);
        this.version = (buffer[offset] & (3 << 6)) >> 6;

        // Versions 2 and 3 stop parsing after the id, ssrc, type and version are read; the type is
        // still set, so the type field alone does not show that the body was read.
        if (this.version > 1) {
            if (!versionWarned) {
                versionWarned = true;
                System.err.println("We got a too new FileDist (v=" + this.version + ") from SSRC: " + p.ssrc);
            }
            return;
        }

        offset++;

        switch (this.type) {
        case TYPE_DATA:
            // Body layout: 8-byte file offset, 4-byte length, then the data at dataOffset.
            if (!fits(buffer, offset, 12)) {
                break;
            }
            fileOffset = ByteUtils.readLong(buffer, offset);
            offset += 8;
            length = ByteUtils.readInt(buffer, offset);
            offset += 4;
            // A length that is negative or runs past the end of the buffer resets length and
            // fileOffset to -1 and leaves dataOffset at -1.
            if (!fits(buffer, offset, length)) {
                length = -1;
                fileOffset = -1;
                break;
            }
            dataOffset = offset;
            break;

        // Body layout: 4-byte name length, name, 4-byte MIME type length, MIME type, 8-byte size,
        // 4-byte chunk size.
        case TYPE_NAME:
            hasName = true;

            int len;

            len = ByteUtils.readInt(buffer, offset);
            offset += 4;
            if (!fits(buffer, offset, len)) {
                hasName = false;
                break;
            }
            nameBytes = new byte[len];
            System.arraycopy(buffer, offset, nameBytes, 0, len);
            name = new String(nameBytes);
            offset += len;

            len = ByteUtils.readInt(buffer, offset);
            offset += 4;
            if (!fits(buffer, offset, len)) {
                hasName = false;
                nameBytes = null;
                name = null;
                break;
            }
            mimeType = new String(buffer, offset, len);
            offset += len;

            size = ByteUtils.readLong(buffer, offset);
            offset += 8;

            chunkSize = ByteUtils.readInt(buffer, offset);
            offset += 4;

            // Invalidate
            dataOffset = -1;
            buffer = null;
            length = -1;
            fileOffset = -1;
            break;

        case TYPE_END:
            ended = true;
            break;

        default:
            if (!typeWarned) {
                typeWarned = true;
                System.err.println("We got a FileDist packet of unknown type (" +
                                   type + ") from SSRC: " + p.ssrc);
            }
            break;
        }
    }

    /**
     * Checks that len bytes starting at offset lie inside the buffer, written as len <= length -
     * offset so that a large len cannot overflow the sum. For example, with a 20-byte buffer and
     * offset 14, len 6 fits and len 7 does not.
     */
    private static boolean fits(byte[] buffer, int offset, int len) {
        return len >= 0 && offset >= 0 && offset <= buffer.length
            && len <= buffer.length - offset;
    }

    /**
     * Fixed header size of a data packet, meaning the bytes writeData puts before the payload.
     */
    public int headerSize() {
        // 1  => id
        // 1  => type/version
        // 8  => file offset
        // 4  => length

        return 14;
    }

    /**
     * Writes a data packet into packet at packetOffset and returns the bytes written, header plus
     * data; len is cut to what b holds past off. For example, a 100-byte b with off 90 and len 20
     * writes 10 data bytes and returns 24.
     */
    public int writeData(byte[] b, int off, byte[] packet, int packetOffset,
                         int len, long fileOffset) {
        if (!idSet) {
            System.err.println("id not set");
            return -1;
        }

        int offset = packetOffset;

        if (len + off > b.length) {
            len = b.length - off;
        }

        packet[offset] = id;
        idSet = true;
        offset++;

        // The version goes in the top two bits and the type in the low bits, matching what parse
        // reads back.
        packet[offset] = (byte)(this.version << 6);
        packet[offset] |= TYPE_DATA;
        offset++;

        ByteUtils.writeLong(fileOffset, packet, offset);
        offset += 8;

        ByteUtils.writeInt(len, packet, offset);
        offset += 4;

        System.arraycopy(b, off, packet, offset, len);

        return offset + len - packetOffset;
    }

    public byte[] encodeName(byte[] b, String mimeType, long size, int chunkSize) {
        if (!idSet) {
            System.err.println("id not set");
            return null;
        }

        byte[] encodedMimeType = mimeType.getBytes();
        // The 6 covers the id byte, the type/version byte and the 4-byte name length. For example,
        // a 4-byte name and a 9-byte MIME type give 6+4+4+9+8+4 = 35 bytes.
        int len = 6 + b.length + 4 + encodedMimeType.length + 8 + 4;

        byte[] packet = new byte[len];
        int offset = 0;

        len = b.length;

        packet[offset] = id;
        idSet = true;
        offset++;

        packet[offset] = (byte)(this.version << 6);
        packet[offset] |= TYPE_NAME;
        offset++;

        ByteUtils.writeInt(len, packet, offset);
        offset += 4;

        System.arraycopy(b, 0, packet, offset, len);
        offset += len;

        len = encodedMimeType.length;

        ByteUtils.writeInt(len, packet, offset);
        offset += 4;

        System.arraycopy(encodedMimeType, 0, packet, offset, len);
        offset += len;

        ByteUtils.writeLong(size, packet, offset);
        offset += 8;

        ByteUtils.writeInt(chunkSize, packet, offset);
        offset += 4;

        return packet;
    }

    public byte[] encodeEnd() {
        if (!idSet) {
            System.err.println("id not set");
            return null;
        }

        // An end packet is six bytes: the id, the type/version byte, and four zero bytes.
        byte[] packet = new byte[6];
        int offset = 0;

        packet[offset] = id;
        offset++;

        // end packets are always marked as version 1
        packet[offset] = (byte)(1 << 6);
        packet[offset] |= TYPE_END;

        return packet;
    }

    public void setId(byte id) {
        this.id = id;
        this.idSet = true;
    }
}
