package unnamed;

import java.util.Vector;

/**
 * Calls Combiners back after a delay, all on one shared thread, as combine(handle, key): handle is
 * what schedule returned and key is what was given to it. A task comes back every interval until
 * it is cancelled, unless it was scheduled with repeat false. When combine returns a positive
 * Integer, the next call of a task still scheduled comes that many milliseconds later.
 */
public class TimerService implements Runnable {

    private static TimerService instance;

    /** Scheduled tasks, the one due first at index 0. */
    private Vector tasks = new Vector();

    private static class Entry {
        Combiner target;
        Object key;
        int interval;
        boolean repeat;
        long due;
    }

    public static synchronized TimerService getInstance() {
        if (instance == null) {
            instance = new TimerService();
            Thread thread = ThreadUtil.createThread(instance, "mStar - TimerService");
            thread.setDaemon(true);
            thread.start();
        }
        return instance;
    }

    /**
     * Calls target.combine(handle, key) every ms milliseconds until the handle is cancelled.
     */
    public Object schedule(Combiner target, Object key, int ms) {
        return schedule(target, key, ms, true);
    }

    /**
     * Calls target.combine(handle, key) after ms milliseconds, and again every ms milliseconds
     * when repeat is true, until the handle is cancelled.
     *
     * @return the handle
     */
    public synchronized Object schedule(Combiner target, Object key, int ms, boolean repeat) {
        Entry e = new Entry();
        e.target = target;
        e.key = key;
        e.interval = ms;
        e.repeat = repeat;
        e.due = System.currentTimeMillis() + ms;
        insert(e);
        notifyAll();
        return e;
    }

    /**
     * Stops the task of a handle. Given the Combiner itself, it stops every task of that Combiner.
     * Null or a handle that is no longer scheduled is ignored.
     */
    public synchronized void cancel(Object handle) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Entry e = (Entry) tasks.elementAt(i);
            if (e == handle || e.target == handle) {
                tasks.removeElementAt(i);
            }
        }
    }

    /**
     * Tells whether a task given this key is scheduled.
     */
    public synchronized boolean isScheduled(Object key) {
        for (int i = 0; i < tasks.size(); i++) {
            if (key.equals(((Entry) tasks.elementAt(i)).key)) {
                return true;
            }
        }
        return false;
    }

    private void insert(Entry e) {
        int i = 0;
        while (i < tasks.size() && ((Entry) tasks.elementAt(i)).due <= e.due) {
            i++;
        }
        tasks.insertElementAt(e, i);
    }

    public void run() {
        while (true) {
            Entry e;
            synchronized (this) {
                try {
                    if (tasks.isEmpty()) {
                        wait();
                        continue;
                    }
                    e = (Entry) tasks.firstElement();
                    long wait = e.due - System.currentTimeMillis();
                    if (wait > 0) {
                        wait(wait);
                        continue;
                    }
                } catch (InterruptedException ie) {
                    continue;
                }
                tasks.removeElementAt(0);
                // Put back before the call, so that combine can cancel it.
                if (e.repeat) {
                    e.due = System.currentTimeMillis() + e.interval;
                    insert(e);
                }
            }

            Object next = null;
            try {
                next = e.target.combine(e, e.key);
            } catch (Throwable t) {
                System.err.println("TimerService: error in timer callback <" + t + ">");
                t.printStackTrace();
            }

            if (next instanceof Integer && ((Integer) next).intValue() > 0) {
                synchronized (this) {
                    if (tasks.removeElement(e)) {
                        e.due = System.currentTimeMillis() + ((Integer) next).intValue();
                        insert(e);
                    }
                }
            }
        }
    }
}
