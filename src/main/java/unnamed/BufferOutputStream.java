/*
 * Acts as an OutputStream that writes into one fixed byte array. position is the index of the next
 * write, and mark is the index that reset() returns to. A write that doesn't fit throws
 * IOException and copies nothing. The fields are public, so outside code can also move them
 * directly.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class BufferOutputStream extends OutputStream {
    public byte[] buffer;
    public int position;
    public int mark;

    public BufferOutputStream(int length) {
        this(length, 0);
    }

    public BufferOutputStream(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * The mark sets both the starting write index and the reset point, so (64, 8) begins writing
     * at index 8.
     */
    public BufferOutputStream(int length, int mark) {
        this.buffer = new byte[length];
        this.position = mark;
        this.mark = mark;
    }

    public BufferOutputStream(byte[] buffer, int mark) {
        this.buffer = buffer;
        this.position = mark;
        this.mark = mark;
    }

    public synchronized void write(int b) throws IOException {
        if (position < buffer.length) {
            buffer[position++] = (byte) b;
        } else {
            throw new IOException("Stream full!");
        }
    }

    public synchronized void write(byte[] buffer) throws IOException {
        // The whole array must fit in the space left; otherwise no bytes are copied.
        if (position + buffer.length <= this.buffer.length) {
            System.arraycopy(buffer, 0, this.buffer, this.position,
                    buffer.length);
            position += buffer.length;
        } else {
            throw new IOException("Stream full!");
        }
    }

    public synchronized void write(byte[] buffer, int offset, int length)
            throws IOException {
        if (position + length <= this.buffer.length) {
            System.arraycopy(buffer, offset, this.buffer, this.position, length);
            position += length;
        } else {
            throw new IOException("Stream full!");
        }
    }

    /**
     * The mark must lie inside the array. If it is ahead of position, position moves up to it, so
     * a mark of 10 with position 4 leaves position at 10.
     */
    public synchronized void setMark(int offset) throws IOException {
        if (offset < 0 || offset >= buffer.length) {
            throw new IOException("Offset out of bounds");
        }
        this.mark = offset;
        if (offset > position) {
            position = offset;
        }
    }

    /**
     * Unlike setMark, this accepts buffer.length, which means the buffer is full, and it may move
     * position before the mark.
     */
    public synchronized void setPosition(int count) throws IOException {
        if (count < 0 || count > buffer.length) {
            throw new IOException("Count out of bounds");
        }
        this.position = count;
    }

    public synchronized void reset() {
        position = mark;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getMark() {
        return mark;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Decodes the whole array, including bytes that were never written, with the default charset.
     */
    public String toString() {
        return new String(buffer);
    }
}
