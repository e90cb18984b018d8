package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class OperationCodec {
    public static final int FORMAT_VERSION = 2;

    public static int writeOperation(DataOutputStream out, Operation operation) {
        int size = 0;
        try {
            // the top three bits of the first byte are 010 to mark a frozen
            // operation; bit 3 flags a timed operation
            final byte packed = (byte) (0x40
                    | ((operation.timed ? 1 : 0) << 3));
            out.writeByte(packed);
            size += 1;
            out.writeByte(operation.opcode);
            size += 1;
            out.writeInt(operation.elapsed);
            size += 4;
            out.writeInt(operation.sequence);
            size += 4;
            out.writeInt(operation.payload != null ? operation.payload.length
                    : 0);
            size += 4;
            if (operation.firstKey != null) {
                out.writeInt(operation.firstKey.major);
                out.writeInt(operation.firstKey.minor);
            } else {
                out.writeInt(0);
                out.writeInt(0);
            }
            size += 8;
            if (operation.secondKey != null) {
                out.writeInt(operation.secondKey.major);
                out.writeInt(operation.secondKey.minor);
            } else {
                out.writeInt(0);
                out.writeInt(0);
            }
            size += 8;
            if (operation.payload != null) {
                out
                        .write(operation.payload, 0, operation.payload.length);
                size += operation.payload.length;
            }
        } catch (Exception e) {
            System.err.println("Whiteboard error: couldn't freeze operation '"
                    + operation + "' to data stream! <" + e + ">");
            e.printStackTrace();
            throw new IllegalStateException("couldn't freeze operation after "
                    + size + " bytes", e);
        }
        return size;
    }

    /**
     * Thaws a frozen operation from the specified input stream.
     * 
     * @return an operation if it was successfully thawed; null if the input
     *         stream didn't contain an operation, or contained a corrupted one.
     */
    public static Operation readOperation(DataInputStream in) {
        try {
            int packed = in.readByte() & 0xFF;
            // the top three bits of the first byte must be 010
            if ((packed & 0xE0) != 0x40)
                return null;
            // check for an optional block of extra data
            boolean hasExtra = (packed & 0x10) != 0;
            // check if operation should be timed
            boolean timed = (packed & 8) != 0;
            // read the actual opcode containing a sanity check
            byte opcode = in.readByte();
            if (!Operation.isValidOpCode(opcode))
                return null;
            // read an elapsed time value
            int elapsed = in.readInt();
            // sequence value
            int sequence = in.readInt();
            // read the size and presence of embedded data
            int size = in.readInt();
            // a key has both a major and a minor; a zero minor means no key
            // was attached
            Key firstKey = null;
            int major = in.readInt();
            int minor = in.readInt();
            if (minor != 0)
                firstKey = new Key(major, minor);
            // same encoding for the second key
            Key secondKey = null;
            major = in.readInt();
            minor = in.readInt();
            if (minor != 0)
                secondKey = new Key(major, minor);
            // ignore the following data, if any...
            if (hasExtra)
                in.skipBytes(in.readShort());
            // read the embedded binary data, if any
            byte[] data = null;
            if (size > 0) {
                data = readPayload(in, size);
            }
            Operation operation = new Operation(opcode, firstKey, secondKey,
                    data, timed);
            operation.elapsed = elapsed;
            operation.sequence = sequence;
            return operation;
        } catch (Exception e) {
            System.err.println("Whiteboard error: couldn't thaw operation from"
                    + " data stream! <" + e + ">");
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readPayload(DataInputStream in, int size)
            throws IOException {
        byte[] chunk = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
