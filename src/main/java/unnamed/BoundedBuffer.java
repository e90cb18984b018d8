package unnamed;

/**
*  This class implements a bounded buffer that can be used to control
* the rate at which objects are consumed (taken).  The producer of
* items into this buffer will be allowed to produce (put) items in
* a non-blocking manner (unless the buffer is completely full)
* whereas consumers will be delayed until additional entries are made
* to the buffer.
*/
public class BoundedBuffer extends Mailbox {

	/**
	 *  The maximum number of items that can exist in this buffer
	 * at any time.  Because of the way in which Mailbox is
	 * implemented, the actual number of items that exist in the
	 * buffer may be off by the number of waiting consumers (take
	 * calls).
	 */
	public int bufferSize;


	/**
	 * Constructor for BoundedBuffer.  Creates an empty bounded
	 * buffer that can hold at most "bufferSize" items at any time.
	 * @param  capacity  Maximum number of items that can exist in the
	 * buffer.
	 */
	public BoundedBuffer (int capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException ("Illegal buffer size: "+
							 + capacity + " < 0");
		this.bufferSize = capacity;
	}

	public int getBufferSize() { return bufferSize; }
	public void setBufferSize(int i) {
		if (i < 0)
			throw new IllegalArgumentException ("Illegal buffer size: "+
							 + i + " < 0");
		bufferSize = i;
	}

	/**
	 * Tells if this buffer is currently empty.  In the case of a
	 * BoundedBuffer, a buffer is empty if it can accept a put
	 * operation without blocking the caller.
	 * @return  true if the buffer is empty, false if it is not
	 */
	@Override
	public boolean isEmptyNow() {
		return items.size() <= bufferSize;
	}


	/**
	 * Adds the specified Object at the top of this buffer.  If this
	 * buffer is full at the time of this call, the oldest item is
	 * handed to the listener in direct mode, otherwise waiting
	 * consumers are notified.
	 * @param  payload  An object that is to be added to this buffer.
	 */
	@Override
	public void push (Object payload) {
		if (directMode) { // fast case: pass directly to other end!
			// Don't care about capacity
			items.addElement(payload);
			if (!isEmptyNow()) {
				Object g=items.remove(0);
				if(listener!=null&&g!=null) {
					listener.combine(g,listenerData);
				}
			} // ! empty
		} else {
			// Coordinate by both pushers and listeners
			synchronized(this)
			{
				items.addElement(payload);
				if (!isEmptyNow()) {
					try{ notifyAll (); } catch(IllegalMonitorStateException e){}
				}
			}//synch
		} // ! directMode
	}

	/**
	* String explaining me...
	*/
	@Override
	public String toString() {
		return super.toString()+",bufsize="+bufferSize;
	}
} // class BoundedBuffer
