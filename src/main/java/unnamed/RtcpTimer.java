/*
 * Runs one background thread that calls each registered Combiner's combine(null, name) once its
 * due time passes, then reschedules it. The next delay comes from an Integer result, or else from
 * the interval given at registration. Registrations live in a static 25-slot table guarded by
 * lock. addTimer creates the instance and its thread on first use. shutdown empties the table,
 * stops the loop and clears the instance, so a later addTimer starts a new one.
 */
package unnamed;

/**
 * Shared timer thread that periodically notifies registered listeners,
 * e.g. so that they can send RTCP packets.
 */
public class RtcpTimer implements Runnable 
{
	private static final int MAX_TIMERS 
		= 25;

	/**
	 * Slot table; null entries are free. In each entry, startTime holds the default interval in ms
	 * and endTime the next due time.
	 */
	private static ConnectionInfo timers[];

	private static final Object lock 
		= new Object();

	/**
	 * Loop flag read by run. shutdown clears it and the constructor sets it again.
	 */
	private static boolean running;

	private static RtcpTimer instance;

	/**
	 * Only addTimer calls this, and only while instance is null. It sets the static fields before
	 * starting the thread.
	 */
	private RtcpTimer() 
	{
	    timers = new ConnectionInfo[MAX_TIMERS];
        running = true;
        instance = this;
        ThreadUtil.createThread(this, "mStar - RTCPTimer").start();
	}

    /**
     * Adds a timer to the collection of timers.
     *
     * @param l The Combiner to be notified when the timer's interval expires.
     * @param eventArgs The name passed to the listener on each notification.
     * @param interval The default interval before the timer fires again.
     */
	public synchronized static void addTimer( Combiner l, String eventArgs, int interval ) 
	{
		// A non-positive interval is rejected; with 0 the entry would be due again on every pass.
		if ((l == null) || (interval <= 0)) {
			throw new IllegalArgumentException("RTCPTimer: Insufficient args");
		}

		// addTimer is synchronized on the class, so two concurrent first calls cannot both create
		// an instance.
		if (instance == null) {
            new RtcpTimer();
		}

		synchronized (lock) {
			// The first free slot is taken. The same listener or name may be added more than once.
			for (int i = 0; i < MAX_TIMERS; i++) {
				if (timers[i] == null) {

					ConnectionInfo c = new ConnectionInfo();
					c.listener = l;
					c.name = eventArgs;
					c.startTime = interval;
					// The first call comes after half the interval. An interval of 5000 is first
					// due about 2500 ms from now, then every 5000 ms unless the listener returns
					// another delay.
					c.endTime = System.currentTimeMillis() + interval / 2;
					timers[i] = c;
					return;
				}
			}
			// All 25 slots are taken.
			throw new IllegalArgumentException("RTCPTimer: No more timers left");
		}
	}

	public static void removeTimer(Combiner l, String eventArgs) 
	{
        // Searches by listener identity first and clears only the first match. If the listener is
        // null or not found, it falls back to the first slot whose name equals eventArgs.
        if ((l != null) && (instance != null)) {
			synchronized (lock) {
				for (int i = 0; i < MAX_TIMERS; i++) {
		
					if ((timers[i] != null) && (l == timers[i].listener)) {
						timers[i] = null;
						return;
					}					
				}
			}
		}


        if ((eventArgs != null) && (instance != null)) {
			synchronized (lock) {
		        for (int i = 0; i < MAX_TIMERS; i++) {
				        
					if ((timers[i] != null) && eventArgs.equals(timers[i].name)) {
						timers[i] = null;
						return;
					}					
				}
			}
		}
	}

	public static boolean hasTimer( Combiner listener, String eventArgs ) 
	{
		// No instance means the table was never created or shutdown has run.
		if (instance == null) {
			return false;
		}


		// Same two-step lookup as removeTimer: listener identity first, then name equality.
		if (listener != null) {
			synchronized (lock) {
				for (int i = 0; i < MAX_TIMERS; i++) {
			
						if ((timers[i] != null) && (listener == timers[i].listener)) {
						return true;
					}					
				}
			}
		}

		if (eventArgs != null) {
			synchronized (lock) {
				for (int i = 0; i < MAX_TIMERS; i++) {
				
					if ((timers[i] != null) && eventArgs.equals(timers[i].name)) {
						return true;
					}				
				}
			}
		}
		return false;
	}

    public void shutdown() 
	{
        if (instance != null) {
			synchronized (lock) {
				for (int i = 0; i < MAX_TIMERS; i++) {
					if (timers[i] != null) {
					timers[i] = null;
					}
				}
			}

        }
        // notifyAll wakes run from its wait, so the loop sees that running is false and ends.
        synchronized (this) {
            running = false;
            instance = null;
            notifyAll();
        }
    }

	public void run() 
	{
        while (running) {
            try {
                // min is the pass start time. nextcall starts one second later, so the thread
                // wakes at least once a second, even with no timers.
                long min = System.currentTimeMillis();
                long nextcall = min + 1000;
                for (int i= 0; i < MAX_TIMERS; i++) {
                                        
                    ConnectionInfo c = timers[i];
                    if (c == null) {
						continue;
					}

                    // When an entry is due, its listener runs on this thread with no lock held,
                    // and the result sets the next due time. Example: at min 10000 with startTime
                    // 5000, a null result gives 15000, and an Integer 2000 gives 12000.
                    if (c.endTime <= min) {
                        Object o = null;
                        try {
                            o = c.listener.combine(null, c.name);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        if ((o == null) || !(o instanceof Integer)) {
                            c.endTime = min + c.startTime;
                        } else {
                            Integer interval = (Integer)o;
                            c.endTime = min + interval.intValue();
                        }
                    }
					
                    // nextcall ends up as the earliest due time among all entries, capped at min +
                    // 1000.
                    if (c.endTime < nextcall)
                        nextcall = c.endTime;
			
                }
				
                synchronized (this) {
                    // Rechecked under the monitor that shutdown uses, so a shutdown between the
                    // loop test and this point does not leave the thread waiting.
                    if (running) {
                        long delay = nextcall - min;
                        // Waits at least 10 ms, including when an entry is already overdue and the
                        // delay is zero or negative.
                        if (delay > 10) {				
                            wait(nextcall - min);
                        } else {
                            wait(10);
                        }
                    }
                }					
            } catch (InterruptedException e) {
                // An interruption only ends the wait early; the loop continues.
                System.err.println(" " + e);				
            } catch (Throwable t) {
                // Any other Throwable is printed and the loop goes on, so the thread keeps running
                // until shutdown.
                t.printStackTrace();		
            }
        }
    }  
}
