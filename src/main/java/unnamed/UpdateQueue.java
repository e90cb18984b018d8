package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Watches the objects that an update was asked for, by this client or by others. A while after
 * the request, an object that has not arrived in full (missing, or a page not loaded) is asked
 * for again, at most MAX_ATTEMPTS times.
 */
public class UpdateQueue implements Runnable
{
	private static final int CHECK_DELAY = 15000;
	private static final int MAX_ATTEMPTS = 3;

	private ShapeTree objectStore;
	private RequestManager manager;
	private Vector keys = new Vector();
	private Vector dueTimes = new Vector();
	private Hashtable attempts = new Hashtable();
	private boolean running;

	public UpdateQueue(ShapeTree objectStore, RequestManager manager)
	{
		this.objectStore = objectStore;
		this.manager = manager;
	}

	public synchronized void start()
	{
		if(running) return;
		running = true;
		Thread thread = ThreadUtil.createThread(this);
		thread.setName("mStar - WB UpdateQueue");
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		keys.removeAllElements();
		dueTimes.removeAllElements();
		attempts.clear();
		notifyAll();
	}

	public synchronized void enqueue(Key key)
	{
		if(key == null || keys.contains(key)) return;
		keys.addElement(key);
		dueTimes.addElement(new Long(System.currentTimeMillis() + CHECK_DELAY));
		notifyAll();
	}

	private boolean hasArrived(Key key)
	{
		GraphObject obj = objectStore.get(key);
		return obj != null && !(obj instanceof Page && ((Page) obj).getMode() != Page.MODE_EDITABLE);
	}

	public void run()
	{
		while(true)
		{
			Key due = null;
			synchronized(this)
			{
				if(!running) return;
				try
				{
					if(keys.isEmpty()) wait();
					else
					{
						long wait = ((Long) dueTimes.firstElement()).longValue() - System.currentTimeMillis();
						if(wait > 0) wait(wait);
						else
						{
							due = (Key) keys.remove(0);
							dueTimes.remove(0);
						}
					}
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
			if(due == null) continue;
			if(hasArrived(due))
			{
				attempts.remove(due);
				continue;
			}
			Integer n = (Integer) attempts.get(due);
			int tries = n == null ? 0 : n.intValue();
			if(tries < MAX_ATTEMPTS)
			{
				attempts.put(due, new Integer(tries + 1));
				manager.requestUpdate(due);
			}
		}
	}
}
