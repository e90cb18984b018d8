/*
 * Represents a fixed 32-byte header, optionally followed by text, that can be built from fields,
 * parsed from a byte array or read from a stream. The layout is: the magic at bytes 0–7, the total
 * length at 8–11, the type at 12–15 and the sequence at 16–19; bytes 20–31 are left zero, and the
 * text starts at byte 32. Every constructor runs the type through magicForType, so only TYPE_CODE
 * is accepted. read() pulls the magic and length first, then sizes the buffer from that length and
 * hands it to the array constructor, which parses it again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryHeader {
    /**
     * This is the only magic that magicForType maps to, and it is paired with TYPE_CODE; parsing
     * rejects any header whose stored magic differs.
     */
    public static final long MAGIC = 8602558503345283886L;
    public static final int TYPE_CODE = 1986356084;
    public static final int LEGACY_TYPE_CODE = 0x2E2E2E2E;
    /**
     * This is the largest length field read() accepts before it allocates a buffer of that size.
     */
    public static final int MAX_SIZE = 32768;
    private long magic;
    private int length;
    private int type;
    private int sequence;
    private String text;

    public BinaryHeader(int type, int sequence) throws HeaderException {
        this(type, sequence, null);
    }

    public BinaryHeader(int type, int sequence, String text)
            throws HeaderException {
        // This runs before any field is set, so a type other than TYPE_CODE throws HeaderException
        // and no header is built.
        this.magic = magicForType(type);
        // The length counts the fixed 32-byte part plus one per text character, so the text "abc"
        // gives 35.
        this.length = 32;
        this.type = type;
        this.sequence = sequence;
        this.text = text;
        if (text != null) {
            length += text.length();
        }
    }

    public BinaryHeader(byte[] bytes) throws FormatException, HeaderException {
        this(bytes, 0);
    }

    public BinaryHeader(byte[] bytes, int offset) throws FormatException,
            HeaderException {
        // The length is read first so it can be range checked before the other fields are decoded.
        this.length = ByteUtils.readInt(bytes, offset + 8);
        if (length < 32 || length > bytes.length) {
            throw new FormatException("Offset outside range.");
        }
        this.magic = ByteUtils.readLong(bytes, offset);
        this.type = ByteUtils.readInt(bytes, offset + 12);
        // An unknown type throws HeaderException from magicForType; FormatException is thrown only
        // when the type is known but the stored magic doesn't match.
        if (magicForType(type) != magic) {
            throw new FormatException("Unknown magic number.");
        }
        this.sequence = ByteUtils.readInt(bytes, offset + 16);
        // Anything past the fixed 32 bytes is decoded as text with the platform's default charset.
        int n = length - 32;
        if (n > 0) {
            this.text = new String(bytes, offset + 32, n);
        }
    }

    private long magicForType(int type) throws HeaderException {
        switch (type) {
        case TYPE_CODE:
            return MAGIC;

        default:
            throw new HeaderException();
        }
    }

    public long getMagic() {
        return magic;
    }

    public int getType() {
        return type;
    }

    public int getSequence() {
        return sequence;
    }

    public String getText() {
        return text;
    }

    public int size() {
        if (text != null) {
            return (text.length() + 32);
        } else {
            return 32;
        }
    }

    public byte[] toBytes() {
        // Bytes 20–31 are never written, so they stay zero in the output.
        byte[] bytes = new byte[size()];
        ByteUtils.writeLong(magic, bytes, 0);
        ByteUtils.writeInt(length, bytes, 8);
        ByteUtils.writeInt(type, bytes, 12);
        ByteUtils.writeInt(sequence, bytes, 16);
        if (text != null && text.length() > 0) {
            ByteUtils.copyStringBytes(text, 0, text.length(), bytes, 32);
        }
        return bytes;
    }

    public String toString() {
        return new String(toBytes());
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(toBytes());
    }

    /**
     * Writes only the tail of the serialized header from offset onward, so offset 20 on a 35-byte
     * header writes 15 bytes.
     */
    public void writeFrom(OutputStream out, int offset) throws IOException {
        out.write(toBytes(), offset, size() - offset);
    }

    public static BinaryHeader read(InputStream in) throws IOException,
            HeaderException, FormatException {
        byte[] magic = new byte[8];
        byte[] length = new byte[4];
        new DataInputStream(in).readFully(magic);
        new DataInputStream(in).readFully(length);
        // The length is checked against MAX_SIZE before anything is allocated, so a huge length
        // field can't force a large buffer.
        int len = ByteUtils.readInt(length, 0);
        if (len > MAX_SIZE)
            throw new FormatException("Data offset is being unreasonably large.");
        final byte[] storage = new byte[len];
        System.arraycopy(magic, 0, storage, 0, 8);
        System.arraycopy(length, 0, storage, 8, 4);
        // The magic and length bytes already read are placed at the front, and the rest is read
        // after them, so the array constructor sees one complete header.
        new DataInputStream(in).readFully(storage, 12, len - 12);
        return new BinaryHeader(storage);
    }
}
