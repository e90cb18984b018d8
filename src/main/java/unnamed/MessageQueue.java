package unnamed;

/** 
 * Simple synchronized queue for communicating between the
 * ProgressDialog2, worker threads and the thread monitoring the
 * queue.  This uses wait() and notifyAll() to synchronize with
 * waiting threads.

 @see ProgressDialog2
 */
public class MessageQueue
{
    // Storage for the objects in the queue, and current positions.
    private Object[] items = null;
    private int putIndex = 0;
    private int takeIndex = 0;
    
    // Lock object used for synchronization.
    private Object lock = null;

    // Time used when waiting for object/notification.
    private int waitMillis = 0;
    
    // Create the queue with the specified number of slots, and a
    // waitMillis value used when waiting for an object from the
    // queue (a waitMillis of 0 means wait forever).
    public MessageQueue(int size, int waitMillis)
    {
	// Size is at least 1 and waitMillis is at least 0.
	this.items = new Object[(size >= 1 ? size : 1)];
	this.waitMillis = (waitMillis >= 0 ? waitMillis : 0);
	this.lock = new Object();

	for (int i = 0; i < items.length; i++)
	    items[i] = null;
    }

    // Put the object into the queue.  If the queue is full this
    // method will do nothing (the object will be dropped).
    public void put(Object object)
    {
	synchronized (lock)
	{
	    // A filled slot at putIndex means the ring has wrapped onto an unread item, so the object
	    // is dropped. With size 2, a third put before any take is lost.
	    if (items[putIndex] == null)
	    {
		items[putIndex] = object;
		putIndex = (putIndex + 1) % items.length;
		// Notify all threads so that a wait is ended.
		try {
		    lock.notifyAll();
		} catch (IllegalMonitorStateException imse) {
		}
	    }
	}
    }

    // Wait (as long as waitMillis) for an object to appear in the
    // queue.  If the timeout is reached, then null is returned.
    public Object take()
    {
	synchronized (lock)
	{
	    try {
		// take waits only when no item is queued, until a notify or the
		// timeout. A wait of 0 waits for a notify.
		if (items[takeIndex] == null)
		    lock.wait(waitMillis);
	    } catch (InterruptedException ie) {
	    } catch (IllegalMonitorStateException imse) {
	    }

	    // One item per call, in put order.
	    if (items[takeIndex] != null)
	    {
		Object object = items[takeIndex];
		items[takeIndex] = null;
		takeIndex = (takeIndex + 1) % items.length;
		return object;
	    }
	    return null;
	}
    }

    // Clear the queue of data.  Call this when finished with the
    // queue at the very least, so that threads synchronized on it
    // can be notified.
    public void clear()
    {
	synchronized (lock)
	{
	    for (int i = 0; i < items.length; i++)
		items[i] = null;

	    // Both indexes reset together, so the next put and take start at slot 0.
	    putIndex = 0;
	    takeIndex = 0;

	    // Wake up waiting threads.
	    try {
		lock.notifyAll();
	    } catch (IllegalMonitorStateException imse) {
	    }
	}
    }
}
