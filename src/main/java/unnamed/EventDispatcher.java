package unnamed;

import java.util.Vector;

/**
 * EventDispatcher is an asynchronous event sender for dispatching network
 * events to listeners from a separate thread, so the calling threads do not
 * wait on listener processing.
 */
public final class EventDispatcher implements Runnable
{
  /** Base name for dispatcher threads. */
  private static final String THREAD_NAME = "mStar - NetworkEventDispatcher";
  /**
   * Once this many events are pending, the whole backlog is discarded before the next event is
   * queued.
   */
  private static final int MAX_QUEUE_SIZE = 12;
  private static EventDispatcher instance;

  /** Queue of events forwarded to the dispatching destinations. */
  private Vector pendingEvents;
  /** Queue of client listeners associated with the queued events. */
  private Vector pendingListeners;
  /** Dispatcher thread. */
  private Thread thread;
  /** Locking object for the queue. */
  private Object lock;
  /** Active server connection event. */
  private ServerConnectionEvent event;
  /** List of listeners serving the current event. */
  private NetworkEventListener[] listeners;
  /** Configuration for operating asynchronously/synchronously. */
  private boolean synchronous;

  /** @return the global event dispatcher instance */
  public static synchronized EventDispatcher getInstance()
  {
    if (instance == null)
    {
      // Lazily creates one asynchronous dispatcher with its own thread; synchronized so concurrent
      // callers share the same instance.
      instance = new EventDispatcher(false);
    }
    return instance;
  }

  /**
   * Creates an event dispatcher.
   *
   * @param synchronous controls the dispatcher to run without a queue thread
   */
  public EventDispatcher(boolean synchronous)
  {
    this.synchronous = synchronous;
    if (! synchronous)
    {
      lock = new Object();
      pendingEvents = new Vector(MAX_QUEUE_SIZE);
      pendingListeners = new Vector(MAX_QUEUE_SIZE);
      // The queue thread starts at construction, and only shutdown ends it.
      thread = ThreadUtil.createThread(this, THREAD_NAME);
      thread.start();
    }
  }

  /**
   * Creates single-shot event dispatcher launching a event sending thread.
   *
   * @param event is the event to send
   * @param listeners is the listeners to notify
   */
  public EventDispatcher(ServerConnectionEvent event, NetworkEventListener[] listeners)
  {
    // Marked synchronous so run takes the single-event branch; each such dispatch costs a new
    // thread.
    synchronous = true;
    this.event = event;
    this.listeners = listeners;
    ThreadUtil.createThread(this, THREAD_NAME).start();
  }

  /**
   * Method used to dispatch the callbacks into the client. This method returns immediately
   * since the actual callback is handed to a dispatcher thread.
   *
   * @param event represents the event to dispatch
   * @param listeners represents the client's listeners to notify
   */
  public final void dispatch(ServerConnectionEvent event, NetworkEventListener[] listeners)
  {
    if ((event == null) || (listeners == null) || (listeners.length <= 0))
    {
      return;
    }

    if (synchronous)
    {
      //Start a new single shot dispatcher
      new EventDispatcher(event, listeners);
    }
    else
    {
      //Always sending asynchronously
      synchronized (lock)
      {
        //Distribute the task to the thread. If the queue is too long already
        //drop the queued events so memory does not grow
        if (pendingEvents.size() >= MAX_QUEUE_SIZE)
        {
          // Both queues are cleared together so event i stays paired with listener array i.
          pendingEvents.clear();
          pendingListeners.clear();
        }
        pendingEvents.add(event);
        pendingListeners.add(listeners);

        // Wakes the dispatcher thread if it is blocked in lock.wait.
        lock.notify();
      }
    }
  }

  /**
   * Method shuts down this dispatcher for good.
   */
  public final void shutdown()
  {
    if (synchronous)
    {
      return;
    }

    // A null thread ends the main loop. The nulled queues stop both the inner loop and the wait,
    // and notify wakes the thread so it sees this.
    thread = null;

    synchronized (lock)
    {
      pendingEvents.clear();
      pendingEvents = null;

      pendingListeners.clear();
      pendingListeners = null;

      lock.notify();
    }
  }

  /** The dispatching threads main loop */
  public final void run()
  {
    if (synchronous)
    {
      //Send the one event
      for (int i = 0; i < listeners.length; i++)
      {
        try
        {
          // Any Throwable from a listener is swallowed so the remaining listeners still get the
          // event.
          listeners[i].networkEvent(event);
        }
        catch (Throwable ignore)
        {
        }
      }
      event = null;
      listeners = null;
    }
    else
    {
      //Start monitoring loop
      while (thread != null)
      {
        //Operate while entries exist to dispatch
        while ((pendingEvents != null) && (pendingEvents.size() > 0))
        {
          //Get the next entry
          synchronized (lock)
          {
            // Event and listeners are taken as one pair under the lock. Listeners then run outside
            // the lock, so dispatch never waits on them.
            if (pendingEvents == null)
            {
              break;
            }
            event = (ServerConnectionEvent) pendingEvents.remove(0);
            listeners = (NetworkEventListener[]) pendingListeners.remove(0);
          }

          //Send the data!
          for (int i = 0; i < listeners.length; i++)
          {
            try
            {
              listeners[i].networkEvent(event);
            }
            catch (Throwable ignore)
            {
            }
          }
        }

        //Wait for next entry...
        synchronized (lock)
        {
          if (pendingEvents != null)
          {
            if (pendingEvents.size() <= 0) //.. don't wait if something can be done
            {
              try
              {
                lock.wait();
              }
              catch (InterruptedException ie)
              {
                Thread.yield();
              }
            }
          }
        }
      }
    }
  }
}
