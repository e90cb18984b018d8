package prineto.nativeinterface;

import prineto.util.BufferHandler;

/**
 * One packet buffer that the native grabber fills: room for the 12 byte RTP header, then the
 * payload. The grabber links the packets of one frame through <code>next</code>, taking the
 * further buffers from the same pool, and stamps each with the frame's 90 kHz RTP time and its
 * sample time in milliseconds.
 */
public class Buffer {
	private byte[] buffer;
	private int length;
	private Buffer next;
	private long timeStamp;
	private long sampleTime;
	private BufferHandler pool;

	public Buffer(int size, BufferHandler pool) {
		this.buffer = new byte[size];
		this.pool = pool;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/** Bytes used, the 12 header bytes included. */
	public int getLength() {
		return length;
	}

	public Buffer getNext() {
		return next;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getSampleTime() {
		return sampleTime;
	}

	/** Gives this buffer back to its pool, unlinked from the rest of its frame. */
	public void returnToPool() {
		next = null;
		length = 0;
		pool.release(this);
	}
}
