/*
 * Reassembles one bit-aligned video frame from a run of RTP packets into a direct ByteBuffer held
 * by a javax.media Buffer, which grows by copying when appends outgrow it. writePacket compares
 * each packet's sequence number with the previous one and reads a 4-byte payload header giving
 * start and end bit counts. It then appends the payload, using patchBits to merge a byte shared
 * across the packet boundary. A frame opens only on a payload accepted by matchesStartCode or
 * matchesHeader (the latter after writeHeader emits a prefix). It closes on the marker bit or a
 * sequence gap, when finish trims the last byte, appends a trailer and sets the Buffer length;
 * copyTo then hands the bytes on.
 */
package unnamed;

import java.nio.ByteBuffer;

import javax.media.Buffer;

public class BitstreamPacker
{
    /**
     * writePacket returns the literal values 1, 2 and -1 that these three constants name.
     */
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_PARTIAL = 2;
    public static final int RESULT_INVALID = -1;
    /**
     * Its data is always a ByteBuffer whose position is the write cursor; appends may swap in a
     * larger direct buffer.
     */
    private Buffer buffer;
    /**
     * Holds the end-bit count of the last appended packet, read by the next patchBits merge and by
     * finish, and reset to 0 after each finish.
     */
    private byte prevPayloadType;
    private short prevSequence;
    private long timestamp;
    /**
     * Byte count of the frame being built; 0 means no frame is open, which makes writePacket
     * demand an opening pattern.
     */
    private int bytesWritten;
    private boolean complete;
    /**
     * RTP timestamp of the last packet handled, or -1 when there is none, which makes writePacket
     * reseed prevSequence from the next packet.
     */
    private int lastSeq;
    private static final int START_CODE = 65544;
    private static final int HEADER_BITS = 32;
    private static final int SYNC_VALUE = 16;
    private static final int MARKER_BITS = 20;
    private static final int BUFFER_SIZE = 50000;
    private static final int BUFFER_GROW = 10000;
    private static final int START_VALUE = 16;
    private static final int LENGTH_BITS = 20;
    private static final int NO_STATE = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_SYNC = 1;
    private static final int STATE_DATA = 2;
    private static final int STATE_END = 3;
    
    /**
     * Starts with no open frame and a 50000-byte direct buffer.
     */
    public BitstreamPacker() {
        this.lastSeq = -1;
        (this.buffer = new Buffer()).setData(ByteBuffer.allocateDirect(50000));
        this.timestamp = 0L;
        this.bytesWritten = 0;
        this.complete = false;
        this.lastSeq = -1;
    }
    
    /**
     * Continues into a caller-supplied Buffer, counting its current length as already written; its
     * data must be a ByteBuffer.
     */
    public BitstreamPacker(final Buffer buffer, final long timestamp) {
        this.lastSeq = -1;
        this.buffer = buffer;
        this.timestamp = timestamp;
        this.bytesWritten = buffer.getLength();
        this.complete = false;
        this.lastSeq = -1;
    }
    
    public long getTimestamp() {
        return this.timestamp;
    }
    
    public Buffer getBuffer() {
        return this.buffer;
    }
    
    /**
     * Copies length bytes at the buffer's position. When they don't fit, a direct buffer of
     * position + length + 10000 bytes replaces the data and first receives the old buffer's first
     * bytesWritten bytes. Example: position 49990, capacity 50000 and length 20 give a 60010-byte
     * buffer.
     */
    private void appendBytes(final byte[] src, final int offset, final int length, final Buffer buffer) {
        final ByteBuffer byteBuffer = (ByteBuffer)buffer.getData();
        if (length + byteBuffer.position() > byteBuffer.capacity()) {
            final ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(length + byteBuffer.position() + 10000);
            buffer.setData(directByteBuffer);
            byteBuffer.rewind();
            byteBuffer.limit(this.bytesWritten);
            directByteBuffer.put(byteBuffer);
        }
        ((ByteBuffer)buffer.getData()).put(src, offset, length);
    }
    
    /**
     * Single-byte form of appendBytes; on overflow the replacement is 10001 bytes larger than the
     * old capacity.
     */
    private void appendByte(final byte b, final Buffer buffer) {
        final ByteBuffer byteBuffer = (ByteBuffer)buffer.getData();
        if (byteBuffer.position() + 1 > byteBuffer.capacity()) {
            final ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(byteBuffer.capacity() + 1 + 10000);
            buffer.setData(directByteBuffer);
            byteBuffer.rewind();
            byteBuffer.limit(this.bytesWritten);
            directByteBuffer.put(byteBuffer);
        }
        ((ByteBuffer)buffer.getData()).put(b);
    }
    
    /**
     * Returns 1 when the marker closes a frame, and 2 when a sequence gap closes the open frame
     * before this packet is appended. It returns -1 otherwise, both for rejected packets and for
     * packets appended to a frame that stays open.
     */
    public int writePacket(final RtpPacket rtpPacket) {
        if (rtpPacket.payloadType != 31) {
            return -1;
        }
        final short sequenceNumber = rtpPacket.sequenceNumber;
        // With no previous packet, the previous sequence is taken as one lower so compareSequence
        // returns 0. Example: sequence 0 gives prevSequence -1, whose unsigned value 65535 is one
        // step before 0 after wrap.
        if (this.lastSeq == -1) {
            this.prevSequence = sequenceNumber;
            --this.prevSequence;
        }
        final int state = this.compareSequence(this.prevSequence, sequenceNumber);
        switch (state) {
            case 0: {
                break;
            }
            // A gap (1) or a large jump (2) ends any open frame: finish seals what was collected,
            // and the current packet is not appended in this call.
            case 1:
            case 2: {
                if (this.bytesWritten != 0) {
                    // When the timestamp differs from the last one, lastSeq is kept; otherwise it
                    // is cleared to -1 so the next call reseeds prevSequence.
                    if (this.lastSeq != -1 && rtpPacket.timestamp != this.lastSeq) {
                        this.finish(this.prevPayloadType);
                        return 2;
                    }
                    this.finish(this.prevPayloadType);
                    this.lastSeq = -1;
                    return 2;
                }
                break;
            }
            // Repeats and late packets less than 3000 behind are ignored without changing any
            // state.
            case 3: {
                return -1;
            }
            default: {
                System.err.println("Unexpected state: " + state);
                Thread.dumpStack();
                break;
            }
        }
        int headerLength = 4;
        final byte[] data = rtpPacket.payloadStream.getBuffer();
        final int offset = rtpPacket.payloadStream.getPosition();
        final int end = offset + rtpPacket.payloadLength;
        // Rejects payloads shorter than the 4-byte header and payloads whose range would run
        // outside the backing array.
        if (rtpPacket.payloadLength < headerLength || offset < 0 || end > data.length) {
            return -1;
        }
        // Byte 0 holds startBits in bits 7-5, endBits in bits 4-2 and a flag in bit 1; byte 1
        // holds a 4-bit group number in bits 7-4 and a flag in bit 1. Example: byte 0 = 0x6C gives
        // startBits 3 and endBits 3.
        byte startBits = (byte)(data[offset] >> 5 & 0x7);
        final byte endBits = (byte)(data[offset] >> 2 & 0x7);
        final byte groupNumber = (byte)(data[offset + 1] >> 4 & 0xF);
        final byte intraFlag = (byte)(data[offset] >> 1 & 0x1);
        final byte vectorFlag = (byte)(data[offset + 1] >> 1 & 0x1);
        int position = offset + headerLength;
        // With no open frame, the payload must begin with a recognized pattern. The byte-aligned
        // check adds no prefix; the bit-shifted check has writeHeader emit one and merge in the
        // first payload byte, which is then skipped.
        if (this.bytesWritten == 0) {
            if (end - position < 3 || !this.matchesStartCode(data, position)) {
                if (end - position < 3 || !this.matchesHeader(data, position, startBits)) {
                    // A rejected opening packet still advances prevSequence and lastSeq, so the
                    // next packet is judged against it instead of being reported as a gap.
                    this.prevSequence = sequenceNumber;
                    this.lastSeq = rtpPacket.timestamp;
                    return -1;
                }
                this.writeHeader(startBits, data[position]);
                startBits = 0;
                ++position;
            }
        }
        // A nonzero startBits means the first payload byte shares bits with the last byte written;
        // the merge needs at least one payload byte.
        if (startBits > 0) {
            if (position >= end) {
                return -1;
            }
            // Merge the partial first byte with the last byte already written
            this.patchBits(startBits, this.prevPayloadType, data[position]);
            ++position;
        }
        final int length = end - position;
        this.appendBytes(data, position, length, this.buffer);
        this.bytesWritten += length;
        // This packet's endBits drives the next merge or the trim in finish.
        this.prevPayloadType = endBits;
        this.prevSequence = sequenceNumber;
        this.lastSeq = rtpPacket.timestamp;
        // The marker bit closes the frame straight after appending.
        if (rtpPacket.marker) {
            this.finish(this.prevPayloadType);
            return 1;
        }
        return -1;
    }
    
    /**
     * Compares three bytes at offset with the value 1 shifted by startBits bits, covering only the
     * low 8 - startBits bits of the first byte and the high startBits bits of the third. Example:
     * startBits 0 needs bytes 0x00 and 0x01, and the third byte is ignored.
     */
    private boolean matchesHeader(final byte[] data, final int offset, final int startBits) {
        final int startCode = 1;
        final int mask = (1 << 8 - startBits) - 1;
        if ((data[offset] & mask) != (byte)(startCode >> 8 + startBits)) {
            return false;
        }
        if (data[offset + 1] != (byte)(startCode >> startBits)) {
            return false;
        }
        if (startBits > 0 && (data[offset + 2] & ~mask) != (byte)(startCode << 8 - startBits)) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks two whole bytes, then the top 4 bits of a third, as bits steps 20, 12 and leaves 4.
     * Traced, that requires 0x00, 0x01 and a third byte whose top 4 bits are 0.
     */
    private boolean matchesStartCode(final byte[] data, int offset) {
        int bits = 20;
        while (bits >= 8) {
            if (data[offset] != (byte)(20 >> bits - 8)) {
                return false;
            }
            bits -= 8;
            ++offset;
        }
        if (bits > 0) {
            final int mask = ~((1 << bits) - 1);
            if ((data[offset] & mask) != ((byte)(16 << 8 - bits) & mask)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Rewrites the last written byte in place, so at least one byte must have been written. Bits
     * above endBits stay, the low endBits bits come from value, and the position ends where it
     * began. Example: endBits 3, last 0xA8, value 0x05 gives 0xAD.
     */
    private void patchBits(final int startBits, final int endBits, final byte value) {
        final ByteBuffer byteBuffer = (ByteBuffer)this.buffer.getData();
        final int lowMask = (1 << endBits) - 1;
        final int highMask = ~lowMask;
        byteBuffer.position(byteBuffer.position() - 1);
        final byte last = byteBuffer.get();
        byteBuffer.position(byteBuffer.position() - 1);
        byteBuffer.put((byte)((last & highMask) | (value & lowMask)));
    }
    
    /**
     * Appends 32 + startBits bits of 65544 as whole bytes plus one left-aligned partial byte,
     * counting each in bytesWritten. It then ORs the low 8 - startBits bits of value into the last
     * byte. Example: startBits 3 gives 35 bits, so four whole bytes, a fifth holding 3 bits, and a
     * 0x1F mask.
     */
    private void writeHeader(final int startBits, final byte value) {
        final ByteBuffer byteBuffer = (ByteBuffer)this.buffer.getData();
        int bits = startBits + 32;
        while (bits >= 8) {
            this.appendByte((byte)(65544 >> bits - 8), this.buffer);
            bits -= 8;
            ++this.bytesWritten;
        }
        if (bits > 0) {
            this.appendByte((byte)(65544 << 8 - bits), this.buffer);
            ++this.bytesWritten;
        }
        final int mask = (1 << 8 - startBits) - 1;
        byteBuffer.position(byteBuffer.position() - 1);
        final byte last = byteBuffer.get();
        byteBuffer.position(byteBuffer.position() - 1);
        byteBuffer.put((byte)(last | (value & mask)));
    }
    
    /**
     * Clears the low endBits bits of the last byte, then appends 20 - endBits bits taken from 16,
     * whole bytes first and then a partial one. It then sets the Buffer length and clears
     * per-frame state. Example: endBits 3 leaves 17 bits, so bytesWritten grows by 3.
     */
    private void finish(final int endBits) {
        final ByteBuffer byteBuffer = (ByteBuffer)this.buffer.getData();
        final int mask = ~((1 << endBits) - 1);
        byteBuffer.position(byteBuffer.position() - 1);
        final byte last = byteBuffer.get();
        byteBuffer.position(byteBuffer.position() - 1);
        byteBuffer.put((byte)(last & mask));
        int bits = 20 - endBits;
        while (bits >= 8) {
            this.appendByte((byte)(16 >> bits - 8), this.buffer);
            bits -= 8;
            ++this.bytesWritten;
        }
        if (bits > 0) {
            this.appendByte((byte)(16 << 8 - bits), this.buffer);
            ++this.bytesWritten;
        }
        this.buffer.setLength(this.bytesWritten);
        this.bytesWritten = 0;
        this.prevPayloadType = 0;
        this.complete = true;
    }
    
    /**
     * Returns 0 for the next sequence number, 1 for a forward gap of 2 to 2999, 2 for a jump of
     * 3000 or more either way, and 3 for a repeat or a step back of under 3000. Example: previous
     * 65535 and current 0 give -65535, corrected to 1, so 0.
     */
    private int compareSequence(final short previous, final short current) {
        // Signed 16-bit distance between sequence numbers, accounting for wrap-around
        long delta = (current & 0xFFFF) - (previous & 0xFFFF);
        if (delta > 32767L) {
            delta -= 65536L;
        }
        else if (delta < -32768L) {
            delta += 65536L;
        }
        if (delta > 0L) {
            if (delta < 3000L) {
                if (delta == 1L) {
                    return 0;
                }
                return 1;
            }
            else {
                return 2;
            }
        }
        else if (-delta >= 3000L) {
            return 2;
        }
        else {
            return 3;
        }
    }
    
    public boolean isComplete() {
        return this.complete;
    }
    
    /**
     * Appends the finished bytes at the target's current position, and put throws
     * BufferOverflowException if the target lacks room. It then sets the target's length and
     * rewinds it. Rewinding this packer's buffer also puts its write position back to 0, where the
     * next frame starts.
     */
    public void copyTo(final Buffer buffer) {
        final ByteBuffer byteBuffer = (ByteBuffer)this.buffer.getData();
        byteBuffer.rewind();
        byteBuffer.limit(this.buffer.getLength());
        ((ByteBuffer)buffer.getData()).put(byteBuffer);
        buffer.setLength(this.buffer.getLength());
        byteBuffer.rewind();
        byteBuffer.limit(byteBuffer.capacity());
        ((ByteBuffer)buffer.getData()).rewind();
    }
}
