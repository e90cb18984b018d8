/*
 * Keeps a set of gain listeners and forwards input and output gain changes to each of them in
 * turn. The set rejects duplicates, and each add or remove that changes it rebuilds the listeners
 * array. The fire methods walk that array while holding the same lock. Callbacks therefore run
 * synchronously on the caller's thread, and adds and removes wait until they return.
 */
package unnamed;

import java.util.HashSet;

import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.GainControlListenerHandler;

/**
 This instance informs any listeners whenever
 gain gain settings of the Mixer Control are
 updated.
 */
public final class GainControlListenerHandlerImpl implements GainControlListenerHandler {

    /**
     * Created on the first add; until then it is null, and dispose sets it back to null.
     */
    private HashSet listenerSet;
    /**
     * Array copy of listenerSet, rebuilt on each change; it follows the set's iteration order, not
     * the order in which listeners were added.
     */
    private GainControlListener[] listeners = new GainControlListener[0];

    /**
     * Returns at once when no listener is installed; otherwise each callback runs here, and an
     * exception from one ends the loop for the rest.
     */
    public final synchronized void fireInputGainChanged(Object source, int device, int channel, int value) {
        if (listeners.length <= 0) return;
        for(int i=0;i<listeners.length;i++)
            listeners[i].inputGainChanged(source, device, channel, value);
    }


    public final synchronized void fireOutputGainChanged(Object source, int device, int channel, int value) {
        if (listeners.length <= 0) return;
        for(int i=0;i<listeners.length;i++)
            listeners[i].outputGainChanged(source, device, channel, value);
    }


    /**
     * Adding a listener that is already present changes nothing and skips the rebuild.
     */
    public final synchronized void addListener(GainControlListener listener) {
        if (listenerSet == null) listenerSet = new HashSet();
        if (listenerSet.add(listener)) {
            listeners = (GainControlListener[])listenerSet.toArray(new GainControlListener[listenerSet.size()]);
        }
    }

    public final synchronized void removeListener(GainControlListener listener) {
        if (listenerSet != null && listenerSet.remove(listener))
            listeners = (GainControlListener[])listenerSet.toArray(new GainControlListener[listenerSet.size()]);
    }


    public final double getVersion() {
        String version = "$Revision: 1.9 $";
        return (new Double(version.substring(10, version.length() - 1))).doubleValue();
    }

    public final String getName() {
        return "Prineto Gain Control Handler";
    }

    public final String getDescription(String tab) {
        if (tab == null)
            tab = "";
        else
            tab += "  ";
        return  "This instance informs any listeners whenever\n" +
            tab + "gain gain settings of the Mixer Control are\n" +
            tab + "updated.";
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

        buf.append(tab); buf.append("+ listeners: ");
        // Locks so the array cannot be swapped while it is being listed.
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
     * Does nothing, so listeners survive a reset.
     */
    public final void reset() {
    }

    /**
     * Clears the set and drops both references.
     */
    public final synchronized void dispose() {
        if (listenerSet != null)
            listenerSet.clear();
        listenerSet = null;
        listeners = null;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        appendDebugInfo(buf, "");
        return buf.toString();
    }
}
