/*
 * A first-in, first-out queue guarded by its own monitor: push appends an item and wakes waiting
 * takers, and take blocks until an item is available. Once a capacity is set, pushing to a full
 * queue first drops the oldest item. In direct mode nothing is queued: push calls the listener
 * right away on the pushing thread, and null items are dropped, as are all items while no listener
 * is set.
 */
package unnamed;

import java.util.Vector;

/* 
 * Threadsafe data exchange queue
 * Objects may not be pulled unless other threads push some first.
 * Push operations are non-blocking.
 */
public class Mailbox {

	public Vector items;
	public int capacity = NO_LIMIT;
	/**
	 * -1 marks an unbounded queue.
	 */
	public final static int NO_LIMIT = -1;
	public Combiner listener = null;
	public Object listenerData = null;
	public boolean directMode = false;

	public Mailbox() {
		items = new Vector();
	}

	public void setDirectMode(boolean b) {
		directMode = b;
	}

	public void setListener(Combiner aListener, Object alistenerData) {
		this.listener = aListener;
		this.listenerData = alistenerData;
	}

	public synchronized void clear() {
		items.removeAllElements();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	//Returns true if there are no messages in the queue
	public synchronized boolean isEmptyNow() {
		return isEmpty();
	}

	/**
	 * Returns null instead of an item if the waiting thread is interrupted.
	 */
	public synchronized Object take() {
		Object tmp;

		try 
		{
			while (isEmptyNow())
				wait();
		} catch (InterruptedException e) {
			return null;
		} catch (IllegalMonitorStateException e) {
			return null;
		}
		tmp = items.elementAt(0);
		items.removeElementAt(0);
		return tmp;
	}

	public void push(Object aItem) {
		if (directMode == true) {
			if (listener != null && aItem != null) {
				listener.combine(aItem, listenerData);
			}
		} else {
			synchronized (this) {
				if (capacity != NO_LIMIT) {
					// With capacity 2 and items [a, b], pushing c gives [b, c].
					if (items.size() >= capacity) {
						items.remove(0);
					}
				}
				items.addElement(aItem);
				try {
					notifyAll();
				} catch (IllegalMonitorStateException e) {
				}
			}
		}
	}

	@Override
	public synchronized String toString() {
		return items.toString();
	}

	public void setCapacity(int newCap) {
		capacity = newCap;
	}

	public int getCapacity() {
		return capacity;
	}
}
