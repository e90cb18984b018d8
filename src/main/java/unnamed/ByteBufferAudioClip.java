/*
 * Audio clip held in one growable byte array, with head and tail bounding the playable bytes and
 * readPos shared by read and write. Writes land at readPos and advance both readPos and tail, so
 * freshly written data can be read back only after rewind moves readPos to head. Reads copy up to
 * tail and, when looping and the clip is not empty, wrap back to head for the rest.
 */
package unnamed;

import prineto.agent.audio.device.AudioDevice;

public final class ByteBufferAudioClip implements AudioDevice.AudioClip
{

// Constants
// =========

    private static final int DEFAULT_CAPACITY = 65535;

// Members
// =======

    private byte[] buffer;
    /**
     * head..tail is the playable range, with tail exclusive; readPos is the next byte to read or
     * write.
     */
    private int head, tail, readPos;
    private boolean looping;
    private int priority;

// Construction
// ============

    public ByteBufferAudioClip(int priority, boolean looping)
    {
        buffer = new byte[DEFAULT_CAPACITY];
        this.priority = priority;
        this.looping = looping;
    }

    public ByteBufferAudioClip(byte[] buffer, int priority, boolean looping)
    {
        this(buffer, 0, buffer.length, priority, looping);
    }

    public ByteBufferAudioClip(byte[] buffer, int head, int tail, int priority, boolean looping)
    {
        this.buffer = buffer;
        this.head = head;
        this.tail = tail;
        this.readPos = head;
        this.priority = priority;
        this.looping = looping;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void rewind()
    {
        readPos = head;
    }

    public synchronized void clear()
    {
        head = tail = readPos = 0;
    }

    public synchronized int read(byte buffer[], int offset, int length)
    {
        // Example: head 0, tail 10, readPos 6 and length 8 copy 4 bytes, rewind, and the recursive
        // call fills the other 4, returning 8. The tail > head test stops endless recursion on an
        // empty clip.
        int available = tail - readPos;
        int read = Math.min(length, available);
        System.arraycopy(this.buffer, readPos, buffer, offset, read);
        readPos += read;
        if (looping && length > available && tail > head)
        {
            rewind();
            return (read + read(buffer, offset + read, length - read));
        }
        return read;
    }

    public synchronized boolean write(byte buffer[], int offset, int length)
    {
        if (this.buffer.length < readPos + length)
        {
            ensureCapacity(readPos + length - this.buffer.length);
        }
        System.arraycopy(buffer, offset, this.buffer, readPos, length);
        readPos += length;
        tail += length;
        return true;
    }

    public void close()
    {
    }

// Other methods
// =============

    private void ensureCapacity(int additional)
    {
        // Grows by at least DEFAULT_CAPACITY, so needing 10 more bytes on a 65535-byte array gives
        // 131070.
        byte[] buffer = new byte[this.buffer.length + Math.max(additional, DEFAULT_CAPACITY)];
        System.arraycopy(this.buffer, 0, buffer, 0, this.buffer.length);
        this.buffer = buffer;
    }

}
