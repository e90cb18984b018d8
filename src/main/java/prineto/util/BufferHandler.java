package prineto.util;

import java.util.Vector;

import prineto.nativeinterface.Buffer;

/**
 * A fixed pool of native packet buffers shared by the grabber (which takes them) and the sender
 * (which gives them back once sent).
 */
public class BufferHandler {
	private Vector free = new Vector();
	private Buffer used = null;

	public BufferHandler(int count, int size) {
		for (int i = 0; i < count; i++) {
			free.addElement(new Buffer(size, this));
		}
	}

	/** Waits until a buffer is free and takes it. */
	public Buffer getFree() {
		synchronized (free) {
			while (free.isEmpty()) {
				try {
					free.wait();
				} catch (InterruptedException e) {
				}
			}
			used = (Buffer) free.remove(0);
			return used;
		}
	}

	/** The buffer last taken. */
	public Buffer getUsed() {
		return used;
	}

	public void release(Buffer b) {
		synchronized (free) {
			free.addElement(b);
			free.notifyAll();
		}
	}
}
