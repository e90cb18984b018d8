/*
 * Fronts a native mixer. Counts, names, device lists, defaults and current selections are read
 * straight from the MixerControlNative instance. The methods named Current first look up the
 * selected device, and for gain the selected channel, then call the explicit form. Device and
 * channel setters change the native selection and then queue an event with the new name and index
 * on a private QueuedEventDispatcher. Gain setters write only when the value differs, then notify
 * gain listeners through a GainControlListenerHandlerImpl. Both helpers are created with the
 * object and cleared by dispose, while the native mixer is kept.
 */
package unnamed;

import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.GainControlListenerHandler;
import prineto.nativeinterface.MixerControlNative;

public final class MixerControlImpl implements MixerControl {

    /**
     * Taken from MixerControlNative.getMixer() when the object is built and never replaced, so
     * dispose leaves it in place.
     */
    private final MixerControlNative mixer = MixerControlNative.getMixer();

    /**
     * Owned here; dispose sets it to null, after which selection changes still reach the mixer but
     * send no events.
     */
    private AudioEventDispatcher eventDispatcher =
            new QueuedEventDispatcher();

    /**
     * Kept apart from the event dispatcher: gain changes go straight to GainControlListeners,
     * while selection changes travel as AudioEvents.
     */
    private GainControlListenerHandler gainHandler =
            new GainControlListenerHandlerImpl();

    public final int getInputDeviceCount() {
        return mixer.getNrOfInputDevices();
    }


    public final int getInputChannelCount(int device) {
        return mixer.getNrOfInputChannels(device);
    }


    /**
     * Makes two native calls: the current input device is read first, then its channel count.
     */
    public final int getCurrentInputChannelCount() {
        return getInputChannelCount(getCurrentInputDevice());
    }


    public final int getOutputDeviceCount() {
        return mixer.getNrOfOutputDevices();
    }

    public final int getOutputChannelCount(int device) {
        return mixer.getNrOfOutputChannels(device);
    }

    public final int getCurrentOutputChannelCount() {
        return getOutputChannelCount(getCurrentOutputDevice());
    }


    public final String getInputDeviceName(int device) {
        return mixer.getInputDeviceName(device);
    }

    public final String getInputChannelName(int device, int channel) {
        return mixer.getInputChannelName(device, channel);
    }

    /**
     * The channel index is resolved against whichever input device is selected at the time of the
     * call.
     */
    public final String getCurrentInputChannelName(int channel) {
        return getInputChannelName(getCurrentInputDevice(), channel);
    }


    public final String getOutputDeviceName(int device) {
        return mixer.getOutputDeviceName(device);
    }

    public final String getOutputChannelName(int device, int channel) {
        return mixer.getOutputChannelName(device, channel);
    }

    public final String getCurrentOutputChannelName(int channel) {
        return getOutputChannelName(getCurrentOutputDevice(), channel);
    }


    /**
     * Get the input devices from the native mixer.
     */
    public final int[] getInputDevices() {
        return mixer.getInputDevices();
    }

    public final int[] getOutputDevices() {
        return mixer.getOutputDevices();
    }

    /**
     * Get the channels for the specified device.
     */
    public final int[] getInputChannels(int device) {
        return mixer.getInputChannels(device);
    }

    public final int[] getOutputChannels(int device) {
        return mixer.getOutputChannels(device);
    }

    /**
     * The mixer is switched before the event is built, and the name comes from the device index,
     * so listeners get event 131073 with that device's name and index.
     */
    public final void setInputDevice(int device) {
        mixer.setInputDevice(device);
        if (eventDispatcher != null) {
            AudioEvent event = new AudioEvent(this, 131073);
            event.setAttribute(AudioEvent.NAME, getInputDeviceName(device));
            event.setAttribute(AudioEvent.INDEX, new Integer(device));
            eventDispatcher.dispatch(event);
        }
    }

    /**
     * Event 131074 is built after the change, and its name is read against the current input
     * device, so it reflects whichever device is selected at that moment.
     */
    public final void setInputChannel(int channel) {
        mixer.setInputChannel(channel);
        if (eventDispatcher != null) {
            AudioEvent event = new AudioEvent(this, 131074);
            event.setAttribute(AudioEvent.NAME, getCurrentInputChannelName(channel));
            event.setAttribute(AudioEvent.INDEX, new Integer(channel));
            eventDispatcher.dispatch(event);
        }
    }

    /**
     * Works like setInputDevice for the output side, with event 131076.
     */
    public final void setOutputDevice(int device) {
        mixer.setOutputDevice(device);
        if (eventDispatcher != null) {
            AudioEvent event = new AudioEvent(this, 131076);
            event.setAttribute(AudioEvent.NAME, getOutputDeviceName(device));
            event.setAttribute(AudioEvent.INDEX, new Integer(device));
            eventDispatcher.dispatch(event);
        }
    }

    /**
     * Works like setInputChannel: event 131080, with the name read against the current output
     * device.
     */
    public final void setOutputChannel(int channel) {
        mixer.setOutputChannel(channel);
        if (eventDispatcher != null) {
            AudioEvent event = new AudioEvent(this, 131080);
            event.setAttribute(AudioEvent.NAME, getCurrentOutputChannelName(channel));
            event.setAttribute(AudioEvent.INDEX, new Integer(channel));
            eventDispatcher.dispatch(event);
        }
    }

    public final int getDefaultInputDevice() {
        return mixer.getDefaultInputDevice();
    }

    public final int getDefaultInputChannel(int device) {
        return mixer.getDefaultInputChannel(device);
    }

    /**
     * Get the default input channel for the currently selected device.
     *
     * @return the default input channel for the current device.
     */
    public final int getCurrentDefaultInputChannel() {
        return getDefaultInputChannel(getCurrentInputDevice());
    }

    public final int getDefaultOutputDevice() {
        return mixer.getDefaultOutputDevice();
    }

    public final int getDefaultOutputChannel(int device) {
        return mixer.getDefaultOutputChannel(device);
    }

    /**
     * Get the default output channel for the currently selected device.
     *
     * @return the default output channel for the current device.
     */
    public final int getCurrentDefaultOutputChannel() {
        return getDefaultOutputChannel(getCurrentOutputDevice());
    }

    public final int getCurrentInputDevice() {
        return mixer.getCurrentInputDevice();
    }

    public final int getCurrentInputChannel() {
        return mixer.getCurrentInputChannel();
    }

    public final int getCurrentOutputDevice() {
        return mixer.getCurrentOutputDevice();
    }

    /**
     * Get the current output channel for the currently selected device.
     * 
     * @return the current output channel for the current device.
     */
    public final int getCurrentOutputChannel() {
        return mixer.getCurrentOutputChannel();
    }

    /** Set the input gain for the specified device and channel, notifying listeners if it changed */
    public final void setInputGain(Object source, int device, int channel, int gain) {
        // Reads the gain first and skips both the write and the notification when it already
        // matches. Example: with gain 40 set, setInputGain(src, 0, 1, 40) does nothing, while a
        // gain of 55 writes 55 and fires inputGainChanged(src, 0, 1, 55).
        if (getInputGain(device, channel) != gain) {
            mixer.setInputGain(device, channel, gain);
            if (gainHandler != null)
                gainHandler.fireInputGainChanged(source, device, channel, gain);
        }
    }


    /**
     * Resolves the device and channel at call time; source is passed through to listeners
     * unchanged.
     */
    public final void setCurrentInputGain(Object source, int gain) {
        setInputGain(source, getCurrentInputDevice(), getCurrentInputChannel(), gain);
    }



    /**
     * Get the input gain for the specified device and channel
     * 
     * @return the input gain for that device and channel.
     */
    public final int getInputGain(int device, int channel) {
        return mixer.getInputGain(device, channel);
    }

    /**
     * Get the input gain for the currently selected device and channel
     * 
     * @return the current input gain.
     */
    public final int getCurrentInputGain() {
        return getInputGain(getCurrentInputDevice(), getCurrentInputChannel());
    }

    /**
     * Mirrors setInputGain for output: no write and no outputGainChanged call when the value
     * already matches.
     */
    public final void setOutputGain(Object source, int device, int channel, int gain) {
        if (getOutputGain(device, channel) != gain) {
            mixer.setOutputGain(device, channel, gain);
            if (gainHandler != null)
                gainHandler.fireOutputGainChanged(source, device, channel, gain);
        }
    }

    public final void setCurrentOutputGain(Object source, int gain) {
        setOutputGain(source, getCurrentOutputDevice(), getCurrentOutputChannel(), gain);
    }


    /**
     * Get the output gain for the specified device and channel
     * 
     * @return the output gain for that device and channel.
     */
    public final int getOutputGain(int device, int channel) {
        return mixer.getOutputGain(device, channel);
    }


    /**
     * Get the output gain for the currently selected device and channel.
     * 
     * @return the output gain for the current device and channel.
     */
    public final int getCurrentOutputGain() {
        return getOutputGain(getCurrentOutputDevice(), getCurrentOutputChannel());
    }

    /**
     * After dispose, both add methods ignore new listeners without any error.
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
     * Gain listeners run on the thread that sets the gain, while event listeners are called from
     * the dispatcher's own thread.
     */
    public final void addGainControlListener(GainControlListener listener) {
        if (gainHandler != null)
            gainHandler.addListener(listener);
    }

    public final void removeGainControlListener(GainControlListener listener) {
        if (gainHandler != null)
            gainHandler.removeListener(listener);
    }


    /**
     * Same parsing as the other components: "$Revision: 1.10 $" gives " 1.10 ", which is read as
     * the double 1.1.
     */
    public final double getVersion() {
        String version = "$Revision: 1.10 $";
        return (new Double(version.substring(10, version.length() - 1))).doubleValue();
    }


    public final String getName() {
        return "Prineto Mixer Control";
    }


    public final String getDescription(String tab) {
        if (tab == null)
            tab = "";
        else
            tab += "  ";
        return  "The Mixer Control handles selection of input\n" +
            tab + "and output devices. For example selection of\n" +
            tab + "what speakers or headset to use for audio output\n" +
            tab + "and what microphone, or possibly other unit, to\n" +
            tab + "use for input. Also, the Mixer Control handles\n" +
            tab + "gain settings applied by the user for both input\n" +
            tab + "and output devices.";
    }


    /**
     * Nests the dispatcher and gain handler dumps two spaces deeper than the detail lines, and
     * gives the native mixer four extra spaces.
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

        buf.append(tab); buf.append("+ event dispatcher:");
        if (eventDispatcher != null) {
            buf.append('\n');
            eventDispatcher.appendDebugInfo(buf, tab+"  ");
        } else
            buf.append(" null\n");

        buf.append(tab); buf.append("+ gain control:");
        if (gainHandler != null) {
            buf.append('\n');
            gainHandler.appendDebugInfo(buf, tab+"  ");
        } else buf.append(" null\n");

        buf.append(tab); buf.append("+ mixer control:");
        // No newline follows this heading here, so the mixer's own output supplies the line
        // breaks.
        if (mixer != null) mixer.getDebugInfo(buf, tab+"    ");
    }

    /**
     * Clears queued events. The gain handler's reset is empty, and the native selections and gains
     * are kept.
     */
    public final void reset() {
        if (eventDispatcher != null)
            eventDispatcher.reset();
        if (gainHandler != null)
            gainHandler.reset();
    }

    /**
     * Leaves the native mixer as it is; selection and gain setters still work afterwards but
     * notify nobody.
     */
    public final void dispose() {
        if (eventDispatcher != null)
            eventDispatcher.dispose();
        eventDispatcher = null;
        if (gainHandler != null)
            gainHandler.dispose();
        gainHandler = null;
    }
}
