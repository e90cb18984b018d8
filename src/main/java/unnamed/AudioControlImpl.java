/*
 * Drives audio sending and receiving for an agent. Each start or stop call asks the audio device
 * first. Only when the device accepts does the call switch the connection, tell the volume
 * handler, flip the local flag and queue an event on this object's own QueuedEventDispatcher.
 * Sending can be limited to a list of destinations through the connection's enabled sources,
 * unless private audio has been turned off through setProperty. Properties are split between the
 * device, which wins for names it knows, and a local table, and every set fires a change event.
 * The device, connection and handler are captured at construction and cleared by dispose, after
 * which the null checks make most calls return false or do nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.VolumeListenerHandler;
import prineto.agent.audio.net.AudioConnection;

/**
 The Audio Control instance takes care of most
 of the user interfacing providing functions for
 the user to start and stop recording and playout
 of audio.
 */
public final class AudioControlImpl implements AudioControl {

    /** Properties set with the set*Property methods that are not
	 * handled by the audio device. Properties known by the audio
	 * device are set on and fetched from the device instead.
	 */
    private final Hashtable properties = new Hashtable();

    /**
     * Created in the constructor and owned here; dispose disposes it and sets it to null, so every
     * event after that is silently skipped.
     */
    private AudioEventDispatcher eventDispatcher = null;

    private AudioConnection connection = null;
    private AudioDevice audioDevice = null;

    private VolumeListenerHandler volumeHandler = null;

    /**
     * These flags are changed only after the device has accepted a change, so a refused call
     * leaves them as they were.
     */
    private boolean sending = false;
    private boolean receiving = false;

    /**
     * Holds the last non-empty destination list given to setSendingTo; a later call with no
     * destinations does not clear it, and only dispose sets it back to null.
     */
    private int[] destinations = null;

    //true if allowed send privately
    private boolean allowPrivate = true;

    /**
     * Reads the device and connection from the agent once, so later changes in the agent are not
     * seen here; if either is null, every start and stop call returns false.
     */
    public AudioControlImpl(AudioAgent agent, VolumeListenerHandler handler) {
        super();
        audioDevice = agent.getAudioDevice();
        connection = agent.getConnection();
        volumeHandler = handler;
        eventDispatcher = new QueuedEventDispatcher();
    }


    /**
     * Returns true only when the sending state actually changed. The enabled sources are set on
     * the connection before the state check, so even a call that changes nothing, such as starting
     * while already sending, still updates them. Example: setSendingTo(true, {3, 7}) while idle
     * enables sources 3 and 7, asks the device to send, and on success turns on connection sending
     * and queues event 262145 carrying {3, 7}.
     */
    public final synchronized boolean setSendingTo(boolean start, int[] dest) {
        if (connection == null || audioDevice == null) return false;
        // A null or empty list means no private destinations, so the connection's enabled sources
        // are cleared.
        if (dest == null || dest.length <= 0) {
            connection.setEnabledSources((int[]) null);
        } else {
            // With private audio disallowed, any destination list is refused: the sources are
            // cleared and false is returned before the sending state is touched, so a send already
            // running keeps running.
            if (!allowPrivate) {
                connection.setEnabledSources((int[]) null);
                return false;
            }
            destinations = dest;
            // When stopping with a destination list, the list is still stored but the connection's
            // enabled sources are cleared.
            connection.setEnabledSources(start ? dest : null);
        }

        if (start && !sending) {
            // The device goes first; if it refuses, the connection, the handler and the flag stay
            // untouched and the call falls through to return false.
            if (audioDevice.setSendEnabled(true)) {
                connection.setSendEnabled(true);
                if (volumeHandler != null)
                    volumeHandler.sendingChanged(true);
                sending = true;
                if (eventDispatcher != null) {
                    // The destinations attribute is the dest argument as given, which is null or
                    // empty for a send without destinations.
                    AudioEvent event = new AudioEvent(this, 262145);
                    event.setAttribute(AudioEvent.DESTINATIONS, dest);
                    eventDispatcher.dispatch(event);
                }
                return true;
            }
        } else if (!start && sending) {
            // Stopping mirrors starting: the device must agree before the connection is stopped
            // and event 262146 is queued.
            if (audioDevice.setSendEnabled(false)) {
                connection.setSendEnabled(false);
                if (volumeHandler != null)
                    volumeHandler.sendingChanged(false);
                sending = false;
                if (eventDispatcher != null) {
                    eventDispatcher.dispatch(new AudioEvent(this, 262146));
                }
                return true;
            }
        }

        // Reached when the request matches the current state or the device refused it.
        return false;
    }

    /** Starts or stops sending without private destinations.
     *
     * @see #setSendingTo(boolean, int[])
     */
    public final boolean setSending(boolean start) {
        // Passing null clears the connection's enabled sources, although getDestinations still
        // returns the earlier list.
        return setSendingTo(start, null);
    }


    /**
     * Follows the same device-first order as setSendingTo, without destinations. It returns true
     * only when the receive state changed, queuing event 262148 on start and 262152 on stop.
     */
    public final synchronized boolean setReceiving(boolean start) {
        if (connection == null || audioDevice == null) return false;

        if (start && !receiving) {
            if (audioDevice.setReceiveEnabled(true)) {
                connection.setReceiving(true);
                if (volumeHandler != null)
                    volumeHandler.receivingChanged(true);
                receiving = true;
                if (eventDispatcher != null) {
                    eventDispatcher.dispatch(new AudioEvent(this, 262148));
                }
                return true;
            }
        } else if (!start && receiving) {
            if (audioDevice.setReceiveEnabled(false)) {
                connection.setReceiving(false);
                if (volumeHandler != null)
                    volumeHandler.receivingChanged(false);
                receiving = false;
                if (eventDispatcher != null) {
                    eventDispatcher.dispatch(new AudioEvent(this, 262152));
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the flag without taking the lock that the setters hold.
     */
    public final boolean isReceiving() {
        return receiving;
    }

    public final boolean isSending() {
        return sending;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public final int[] getDestinations() {
    	return destinations;
    }

    /**
     * Changes the connection directly, with no check of the device or of allowPrivate. It then
     * queues event 262160 when enabling or 262176 when disabling, each carrying the source number.
     * Without a connection, nothing happens and no event is sent.
     */
    public final void setSourceEnabled(boolean enabled, int source) {
        if (connection != null) {
            connection.setSourceEnabled(source, enabled);

            if (eventDispatcher != null) {
                if (enabled) {
                    AudioEvent event = new AudioEvent(this, 262160);
                    event.setAttribute(AudioEvent.SOURCE, new Integer(source));
                    eventDispatcher.dispatch(event);
                } else {
                    AudioEvent event = new AudioEvent(this, 262176);
                    event.setAttribute(AudioEvent.SOURCE, new Integer(source));
                    eventDispatcher.dispatch(event);
                }
            }
        }
    }


    /**
     * Answers from the connection's isSourceActive; false when there is no connection.
     */
    public final boolean isSourceEnabled(int source) {
        if (connection != null)
            return connection.isSourceActive(source);
        return false;
    }

    /**
     * Returns an empty array rather than null when there is no device.
     */
    public final String[] getDeviceNames() {
        if (audioDevice != null) {
            return audioDevice.getDeviceNames();
        }
        return new String[0];
    }

    /**
     * Only device properties count here, so names held in the local table give false even though
     * getProperty returns them.
     */
    public final boolean hasProperty(String name) {
        if (audioDevice != null)
            return audioDevice.hasProperty(name);
        return false;
    }

    /**
     * Names the device knows are set on the device, and any other name is stored in the local
     * table. Two local names also act on the connection or the private-audio flag and need Boolean
     * values. A null value removes the name from the local table. A change event is fired in both
     * cases with the previous value, which is null for a name set the first time.
     */
    public final Object setProperty(String name, Object value) {
        Object result;
        if (audioDevice != null && audioDevice.hasProperty(name))
            result = audioDevice.setProperty(name, value);
        else {
            // These two names are stored only in the local table, so their side effects must run
            // here. A non-Boolean value throws ClassCastException before anything is stored.
            if ("mstar.audio.loopback".equals(name)) {
                if (connection != null)
                    connection.setLoopback(((Boolean) value).booleanValue());
            }
            else if ("mstar.audio.privateaudioenabled".equals(name))
                allowPrivate = (Boolean) value;

            // Hashtable rejects null values, so a null value is turned into a removal; both
            // branches return the previous value.
            result = value == null ? properties.remove(name) : properties.put(name, value);
        }
        // Fires on every call, even when the new value equals the old one.
        firePropertyChanged(name, value, result);
        return result;
    }

    /**
     * Reads the old value first, so the name must already hold an Integer; otherwise the read
     * throws NumberFormatException and nothing is set. Example: with 4 stored,
     * setIntProperty(name, 9) stores 9 and returns 4.
     */
    public final int setIntProperty(String name, int value) {
        int result = getIntProperty(name);
        setProperty(name, new Integer(value));
        return result;
    }

    /**
     * Same rule as setIntProperty: the name must already hold a Boolean, or the call throws before
     * anything is set.
     */
    public final boolean setBooleanProperty(String name, boolean value) {
        boolean result = getBooleanProperty(name);
        setProperty(name, Boolean.valueOf(value));
        return result;
    }

    /**
     * Device properties take precedence over the local table. A name held by neither throws
     * NumberFormatException, and so does a local name that was set to null.
     */
    public final Object getProperty(String name) {
        if (audioDevice != null && audioDevice.hasProperty(name))
            return audioDevice.getProperty(name);
        if (properties.containsKey(name))
            return properties.get(name);
        throw new NumberFormatException("Property " + name + " not found.");
    }

    public final int getIntProperty(String name) {
        Object o = getProperty(name);
        if (o != null && o instanceof Integer)
            return ((Integer) o).intValue();
        throw new NumberFormatException("Property not found or value not an integer.");
    }

    public final boolean getBooleanProperty(String name) {
        Object o = getProperty(name);
        if (o != null && o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        throw new NumberFormatException("Property not found or value not a boolean.");
    }


    /**
     * Queues event 262208 holding the name, the old value and the new value; after dispose,
     * nothing is sent.
     */
    private final void firePropertyChanged(String name, Object newValue, Object oldValue) {
        if (eventDispatcher != null) {
            AudioEvent event = new AudioEvent(this, 262208);
            event.setAttribute(AudioEvent.PROPERTY_NAME, name);
            event.setAttribute(AudioEvent.OLD_VALUE, oldValue);
            event.setAttribute(AudioEvent.NEW_VALUE, newValue);
            eventDispatcher.dispatch(event);
        }
    }

    /**
     * After dispose the dispatcher is gone, so listeners added then are ignored.
     */
    public final void addEventListener(AudioEventListener listener) {
        if (eventDispatcher != null)
            eventDispatcher.addListener(listener);
    }

    public final void removeEventListener(AudioEventListener listener) {
        if (eventDispatcher != null)
            eventDispatcher.removeListener(listener);
    }

    /**
     * Cuts the number out of the keyword string: index 10 is just past the colon and the last
     * character is dropped, leaving " 1.12 ", which Double parses as 1.12 once the spaces are
     * trimmed.
     */
    public final double getVersion() {
        String version = "$Revision: 1.12 $";
        return (new Double(version.substring(10, version.length() - 1))).doubleValue();
    }

    public final String getName() {
        return "Prineto Audio Control";
    }

    /**
     * A non-null tab gets two more spaces and indents every line after the first; the first line
     * has no indent, so the caller places it.
     */
    public final String getDescription(String tab) {
        if (tab == null)
            tab = "";
        else
            tab += "  ";

        return  "The Audio Control instance takes care of most\n" +
            tab + "of the user interfacing providing functions for\n" +
            tab + "the user to start and stop recording and playout\n" +
            tab + "of audio.";
    }

    /**
     * The name line is indented by tab plus two spaces and each detail line by tab plus four, with
     * the dispatcher's dump nested two spaces deeper still.
     */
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

        buf.append(tab); buf.append("+ properties:");
        if (properties != null) {
            buf.append('\n');
            // Hashtable keys come in no fixed order, so the properties may be listed in a
            // different order between calls.
            Enumeration enm = properties.keys();
            while (enm.hasMoreElements()) {
                String key = (String)enm.nextElement();
                buf.append(tab);
                buf.append("    ");
                buf.append(key);
                buf.append(" = ");
                buf.append(properties.get(key));
                buf.append('\n');
            }
        } else
            buf.append(" null\n");

        buf.append(tab); buf.append("+ event dispatcher:");
        if (eventDispatcher != null) {
            buf.append('\n');
            eventDispatcher.appendDebugInfo(buf, tab+"  ");
        } else
            buf.append(" null\n");

        buf.append(tab); buf.append("+ connection      : ");
        buf.append(connection != null ? 
                        connection.getClass().getName()+"@"+connection.hashCode() : "null");
        buf.append('\n');

        buf.append(tab); buf.append("+ audio device    : "); 
        buf.append(audioDevice != null ? 
                        audioDevice.getClass().getName()+"@"+audioDevice.hashCode() : "null");
        buf.append('\n');

        buf.append(tab); buf.append("+ volume handler  : ");
        buf.append(volumeHandler != null ? 
                        volumeHandler.getClass().getName()+"@"+volumeHandler.hashCode() : "null");
        buf.append('\n');

        buf.append(tab); buf.append("+ sending         : "); buf.append(sending); buf.append('\n');
        buf.append(tab); buf.append("+ receiving       : "); buf.append(receiving); buf.append('\n');

        buf.append(tab); buf.append("+ allow private   : "); buf.append(allowPrivate); buf.append('\n');

        buf.append(tab); buf.append("+ destinations    : ");
        // A null or empty list prints as public, matching how setSendingTo treats it; otherwise
        // the ids are joined with commas, so {3, 7} prints "3, 7".
        if (destinations == null || destinations.length <= 0) {
            buf.append("public\n");
        } else {
            for(int i=0;destinations != null && i<destinations.length;i++) {
                if (i>0) buf.append(", ");
                buf.append(destinations[i]);
            }
            buf.append('\n');
        }

    }


    /**
     * The queue is cleared before the stop calls, so only the events those calls produce stay
     * queued. This method is not synchronized itself, but each stop call takes the lock.
     */
    public final void reset() {
        if (eventDispatcher != null)
            eventDispatcher.reset();
        setSendingTo(false, null);
        setReceiving(false);
    }

    /**
     * Stops sending and receiving while the collaborators are still set, then drops them;
     * afterwards every start call returns false because the device and connection are null.
     */
    public final synchronized void dispose() {

        setSendingTo(false, null);
        setReceiving(false);

        if (eventDispatcher != null)
            eventDispatcher.dispose();
        eventDispatcher = null;

        volumeHandler = null;

        audioDevice = null;

        connection = null;

        destinations = null;
    }

}
