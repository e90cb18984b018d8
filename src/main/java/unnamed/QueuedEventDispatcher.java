/*
 * Delivers audio events to listeners asynchronously. dispatch appends to a queue, and a single
 * worker thread, started on the first addListener, drains it. The worker hands each event to the
 * listeners in turn until one consumes it. Listener changes rebuild an array under the object lock
 * and raise a flag; the worker takes a fresh copy only when that flag is set, so a change made
 * during delivery takes effect from the next event. The queue has its own lock for adding and
 * waiting, so dispatch never waits on listener callbacks. dispose stops the worker by clearing the
 * thread field and waking it.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedList;

import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;

/**
 This is a utility for dispatching events to
 a set of installed listeners. It is used throughout
 the audio code by other components for sending
 out information of for example when a user becomes
 an active audio sender, or who for the moment is
 the loudest sending source.
 */
public final class QueuedEventDispatcher implements AudioEventDispatcher, Runnable {

    /**
     * While non-null, the worker keeps running; run checks this field on every pass.
     */
    private Thread thread;

    private HashSet listenerSet;
    private AudioEventListener[] listeners = new AudioEventListener[0];

    /**
     * Created together with the thread, so it is null until the first listener arrives.
     */
    private LinkedList queue;
    /**
     * Set under the object lock by add and remove, and cleared by the worker once it has copied
     * the array.
     */
    private boolean listenersChanged;

    /**
     * Runs with the object lock held, from addListener: once for the first listener, and again
     * after dispose.
     */
    private final void startThread() {
        queue = new LinkedList();
        listenerSet = new HashSet();
        listeners = new AudioEventListener[0];
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void addListener(AudioEventListener listener) {
        if (listenerSet == null) startThread();
        if (listenerSet.add(listener)) {
            listeners = (AudioEventListener[])listenerSet.toArray(new AudioEventListener[listenerSet.size()]);
            listenersChanged = true;
        }
    }

    public final synchronized void removeListener(AudioEventListener listener) {
        if (listenerSet != null && listenerSet.remove(listener)) {
            listeners = (AudioEventListener[])listenerSet.toArray(new AudioEventListener[listenerSet.size()]);
            listenersChanged = true;
        }
    }

    public final void dispatch(AudioEvent event) {

        // While no listener is installed, events are dropped, not queued.
        synchronized (this) { if (listeners.length <= 0) return; }

        if (event.isConsumed()) return;

        if (queue != null) {
            synchronized (queue) {
                // Marks the event before queueing it, and notify wakes the worker if it is waiting
                // on an empty queue.
                event.markQueued();
                queue.add(event);
                queue.notify();
            }
        }

    }


    public final double getVersion() {
        String version = "$Revision: 1.13 $";
        return (new Double(version.substring(10, version.length() - 1))).doubleValue();
    }

    public final String getName() {
        return "Prineto Audio Event Dispatcher";
    }

    public final String getDescription(String tab) {
        if (tab == null)
            tab = "";
        else
            tab += "  ";
        return  "This is a utility for dispatching events to\n" +
            tab + "a set of installed listeners. It is used throughout\n" +
            tab + "the audio code by other components for sending\n" +
            tab + "out information of for example when a user becomes\n" +
            tab + "an active audio sender, or who for the moment is\n" +
            tab + "the loudest sending source.";
    }

    public final void appendDebugInfo(StringBuffer buf, String tab) {
        if (buf == null) return;

        tab += "  ";
        buf.append(tab); buf.append(getName()); buf.append(' ');
        buf.append(getVersion());
        buf.append('\n');

        tab += "  ";
        buf.append(tab); buf.append("+ ");
        buf.append(getClass().getName());
        buf.append('@');
        buf.append(hashCode());
        buf.append('\n');

        buf.append(tab); buf.append("+ "); buf.append(getDescription(tab)); buf.append('\n');

        buf.append(tab); buf.append("+ thread: ");
        if (thread == null) {
            buf.append("not active\n");
        } else {
            buf.append(thread.getClass().getName());
            buf.append('@');
            buf.append(thread.hashCode());
            buf.append('\n');
        }

        buf.append(tab); buf.append("+ queued events: ");
        if (queue == null) {
            buf.append("no queue available\n");
        } else {
            buf.append(queue.size());
            buf.append('\n');
        }

        buf.append(tab); buf.append("+ listeners: ");
        synchronized (this) {
            if (listeners.length <= 0) {
                buf.append("no listeners");
            } else {
                for(int i=0;i<listeners.length;i++) {
                    buf.append("\n    ");
                    buf.append(tab);
                    buf.append(listeners[i].getClass().getName());
                    buf.append('@');
                    buf.append(listeners[i].hashCode());
                }
            }
        }
        buf.append('\n');
    }


    /**
     * Drops waiting events but keeps the listeners and the worker; the notify makes a waiting
     * worker check again and go back to waiting.
     */
    public final void reset() {
        if (queue != null) {
            synchronized (queue) {
                queue.clear();
                queue.notify();
            }
        }
    }


    /**
     * Clears the thread field first so the worker leaves its loop once woken. The listener array
     * is emptied so later dispatch calls return at once, and a new addListener starts a fresh
     * worker.
     */
    public final void dispose() {
        thread = null;

        if (queue != null) {
            synchronized (queue) {
                queue.clear();
                queue.notify();
            }
        }

        synchronized (this) {
            if (listenerSet != null)
                listenerSet.clear();
            listenerSet = null;
            listeners = new AudioEventListener[0];
        }

        queue = null;
    }

    public final void run() {
        AudioEvent event = null;
        AudioEventListener[] refs = null;
        int j;

        // The inner loop takes the queue lock only to remove one event, so new events can be added
        // while listeners run.
        while (thread != null) {
            try {
                while (true) {

                    synchronized (queue) {
                        if (queue.isEmpty()) break;
                        event = (AudioEvent)queue.remove(0);
                    }

                    synchronized (this) {
                        // The array is copied only when it changed; the first addListener sets the
                        // flag, so refs is filled before any event can be queued.
                        if (listenersChanged) {
                            refs = listeners.clone();
                            listenersChanged = false;
                        }
                        j=0;
                    }

                    // Stops once a listener consumes the event; a listener that throws is logged
                    // and the next one still gets the event.
                    while (j<refs.length && !event.isConsumed()) {
                        try {
                            refs[j].handleEvent(event);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        j++;
                    }

                }

                synchronized (queue) {
                    // Waits only if the queue is still empty under the lock, so an event added
                    // right after draining is not missed.
                    if (queue.isEmpty()) queue.wait();
                }

            } catch (Throwable e) {
                 // Any other failure is logged, and the loop goes on after yielding.
                 e.printStackTrace();
                 Thread.yield();
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        appendDebugInfo(buf, "");
        return buf.toString();
    }

}
