/*
 * Caches a string per call id for about a minute. Each addEntry stamps the entry and, if no timer
 * is running, schedules a repeating 5-second call to combine. combine drops entries older than 60
 * s and cancels the timer once the table is empty, so the next add restarts it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// very simple singleton
public class CallHistory implements Combiner {

    public static final int ENTRY_LIFETIME_MS = 60000;
    public static final int SWEEP_INTERVAL_MS = 5000;
    
    public static CallHistory instance = null;


    public Hashtable entries = new Hashtable();
    public Object timerHandle;

    public static CallHistory getInstance() {
	if(instance == null)
	    instance = new CallHistory();
	
	return instance;	    
    }

    public synchronized void addEntry(CallId key, String entry) {
	entries.put(key, new CacheEntry(key, entry));
	if(timerHandle == null)
	    timerHandle = TimerService.getInstance().schedule(this, null, SWEEP_INTERVAL_MS, true);
    }

    public synchronized String lookup(CallId key) {
	CacheEntry entry = (CacheEntry)entries.get(key);
	if(entry != null)
	    return entry.value;
	return null;
    }
    
    public synchronized Object combine(Object old, Object current) {
	
	// remove entries older than 1 minute
	long currentTime = System.currentTimeMillis();

	for(Enumeration e = entries.elements(); e.hasMoreElements();) {
	    CacheEntry entry = (CacheEntry)e.nextElement();
	    
	    // An entry added at time 0 survives the sweep at 60000 ms and goes at the next one, so it
	    // lasts up to about 65 s.
	    if(currentTime - entry.timestamp > ENTRY_LIFETIME_MS)
		entries.remove(entry.key);
		
	}

	if(entries.size() < 1) {
	    TimerService.getInstance().cancel(timerHandle);
	    timerHandle = null;
	}
	
	return null;
    }
	
}
