package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The ObjectRegistry is a class that can contain any kind of references. It is
 * like the HashMap class.
 **/
public class ObjectRegistry
{
    /**
     * LOCK guards the waiters and the wake-ups in register, await and removeWaiter. The other
     * methods rely on Hashtable's own synchronization.
     */
    private static final Object
        LOCK = new Object();

    /**
     * Ids of callers currently in await. Removing an id through removeWaiter makes that await
     * return.
     */
    private static final Vector
        waiters = new Vector();

    /**
     * Public table. A put made directly on it skips the notifyAll in register, so await does not
     * see it until some other wake-up.
     */
    public static final Hashtable
        registry = new Hashtable();

    /* --------------------------------------------------------------------- */
    /**
     * Register a object named 'name'.
     *
     * @param name The name to register the object under.
     * @param o  The object to register.
     *
     * @see ObjectRegistry
     */
    public static void register(Object name, Transfer o)
    {
        synchronized (LOCK)
        {
            registry.put(name, o);
            // Wakes every await so each re-checks whether its own id is now present.
            LOCK.notifyAll();
        }
    }

    /* --------------------------------------------------------------------- */
    /**
     * Get the reference to Object called 'name'.
     *
     * @param reference  The name of the object to get.
     * @return The requested or null if not found.
     *
     * @see ObjectRegistry
     */
    public static Transfer lookup(Object reference)
    {
        return (Transfer)registry.get(reference);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Remove the reference to the Object named 'name' and return the Object.
     * 
     * @param name  The name of the object to be unregistered.
     * @return The unregistered object
     * @see ObjectRegistry
     */
    public static Transfer unregister(Object name)
    {
        return (Transfer)registry.remove(name);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Check if the registry contains the reference `name`.
     * 
     * @param name  The name of the reference.
     * @return Returns true if the reference exists.
     * 
     * @see ObjectRegistry
     */
    public static boolean contains(Object name)
    {
        return registry.containsKey(name);
    }

    /* --------------------------------------------------------------------- */
    /**
     * Get the reference to Object if one of the registered keys
     * ends with the given suffix.
     *
     * @param suffix  The suffix to find something for.
     * @return a Transfer object that has a matching suffix
     * or null if not found.
     *
     * @see ObjectRegistry
     */
    public static Transfer lookupBySuffix(String suffix)
    {
        Object
            key;
        // Holds the table's own monitor, which Hashtable methods also use, so no put or remove
        // changes it during the enumeration. Non-String keys are skipped. If several keys match,
        // table order decides which is returned.
        synchronized (registry)
         {
             for (Enumeration e = registry.keys();
            e.hasMoreElements();)
            {
                key = e.nextElement();
                if (key instanceof String)
                {
                    if ( ((String)key).endsWith( suffix ) )
                    {
                        return (Transfer)registry.get(key);
                    }
                }
            }
        }
        return null;
    }

    /* --------------------------------------------------------------------- */
    /**
     * Clears the entire ObjectRegistry.
     *
     * @see ObjectRegistry
     */
    public static void clear()
    {
        registry.clear();
        System.gc();
        System.runFinalization();
    }

    /**
     * Wait for other thread to finished before going on. You blocks
     * the calling thread and waits for the referenced object to be registered.
     *
     * @param id The name/id of the object to wait for.
     * @param maxWait The maximal time to wait.
     * @param waiterId Another object wich is responsible of waking up the
     * calling thread before the maxWait time.
     *
     */
    public static void await(String id, long maxWait, Object waiterId)
    {
        // maxWait 0 waits with no time limit, because wait(0) never times out and the remaining
        // time is not recomputed. Otherwise, for example, maxWait 5000 at time T sets a deadline
        // of T+5000, and a wake-up at T+2000 waits 3000 more. Returns at once if id is already
        // registered.
        synchronized (LOCK)
        {
            long timeout = System.currentTimeMillis() + maxWait;
            boolean timeoutReached = false;
            boolean trControlerWaitdone = contains(id);
            if (waiterId != null)
                waiters.addElement(waiterId);
            boolean wakeUp = false;
            while (!timeoutReached && !trControlerWaitdone && !wakeUp)
            {
                try
                {
                    // An interrupt is swallowed. The loop only re-checks its conditions.
                    LOCK.wait(maxWait);
                }
                catch (InterruptedException ex)
                {
                }
                if (maxWait != 0)
                { //Check if timeout has reached
                    maxWait = timeout - System.currentTimeMillis();
                    timeoutReached = maxWait <= 0;
                }
                trControlerWaitdone = contains(id);
                //Check if we have finished waiting
                if (waiterId != null)
                {
                    //Check if waiterId has removed with removeWaiter
                    wakeUp = !waiters.contains(waiterId); //true if wakeup
                }
            }
            if (waiterId != null)
            {
                // The id is removed on every exit, whether by registration, timeout or
                // removeWaiter.
                waiters.remove(waiterId);
            }
        }
    }

    /**
     * Stops the waiter with the provided id.
     *
     * @param waiterId The name/id of the object that are waiting for a other object.
     */
    public static void removeWaiter(Object waiterId)
    {
        synchronized (LOCK)
        {
            // Waking everyone is harmless: the other waiters re-check their own conditions and
            // wait again.
            waiters.remove(waiterId);
            LOCK.notifyAll();
        }
    }
}
