package unnamed;

import java.util.Vector;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.VolumeListener;
import prineto.agent.audio.event.VolumeListenerHandler;
import prineto.agent.audio.event.VolumeSource;

/**
 This instance polls the microphone level while audio is
 recorded or sent, and the speaker level while audio is
 received or a clip is played, and passes both to the
 volume listeners.
 */
public final class VolumeListenerHandlerImpl implements VolumeListenerHandler, VolumeSource, Combiner {

    private static final int POLL_INTERVAL_MS = 100;

    private final AudioAgent agent;

    private final Vector listeners = new Vector();

    /** Channels of the clips being played. */
    private final Vector playingChannels = new Vector();

    private boolean recording = false;
    private boolean sending = false;
    private boolean receiving = false;

    /** The poll timer, null while nothing is recorded or played. */
    private Object timer = null;

    /**
     * The levels are read from the agent's audio device, which is created after this handler.
     */
    public VolumeListenerHandlerImpl(AudioAgent agent) {
        this.agent = agent;
    }

    public final synchronized void addVolumeListener(VolumeListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public final synchronized void removeVolumeListener(VolumeListener listener) {
        listeners.removeElement(listener);
    }

    public final synchronized void setPlaying(boolean playing, int channel) {
        Integer ch = new Integer(channel);
        if (playing) {
            if (!playingChannels.contains(ch))
                playingChannels.addElement(ch);
        } else {
            playingChannels.removeElement(ch);
        }
        update();
    }

    public final synchronized void setRecording(boolean recording) {
        this.recording = recording;
        update();
    }

    public final synchronized void sendingChanged(boolean sending) {
        this.sending = sending;
        update();
    }

    public final synchronized void receivingChanged(boolean receiving) {
        this.receiving = receiving;
        update();
    }

    /**
     * Polls while anything is recorded or played. A meter whose audio stopped is reset.
     */
    private final void update() {
        boolean mic = recording || sending;
        boolean speaker = receiving || playingChannels.size() > 0;

        if ((mic || speaker) && timer == null) {
            timer = TimerService.getInstance().schedule(this, "volume", POLL_INTERVAL_MS);
        } else if (!mic && !speaker && timer != null) {
            TimerService.getInstance().cancel(timer);
            timer = null;
        }

        if (!mic) fireLevel(true, -1);
        if (!speaker) fireLevel(false, -1);
    }

    /**
     * Timer callback: reads the levels from the device and passes them on. The speaker level is the
     * loudest of the playing clips and, while receiving, of the sources with a playout channel.
     */
    public final Object combine(Object handle, Object key) {
        AudioDevice device = agent.getAudioDevice();
        if (device == null) return null;

        int micLevel = -1;
        int speakerLevel = -1;
        synchronized (this) {
            if (timer == null) return null;

            if (recording || sending)
                micLevel = device.getInputLevel();
            if (receiving || playingChannels.size() > 0)
                speakerLevel = 0;

            for (int i = 0; i < playingChannels.size(); i++)
                speakerLevel = Math.max(speakerLevel,
                        device.getOutputLevel(((Integer) playingChannels.elementAt(i)).intValue()));

            if (receiving) {
                AudioDevice.Source[] sources = device.getSources();
                for (int i = 0; i < sources.length; i++)
                    if (sources[i].channel >= 0)
                        speakerLevel = Math.max(speakerLevel, device.getOutputLevel(sources[i].channel));
            }
        }
        if (micLevel >= 0) fireLevel(true, micLevel);
        if (speakerLevel >= 0) fireLevel(false, speakerLevel);
        return null;
    }

    /**
     * Passes a microphone or speaker level to every listener; below 0 resets the meters.
     */
    private final void fireLevel(boolean mic, int level) {
        VolumeListener[] refs;
        synchronized (this) {
            refs = new VolumeListener[listeners.size()];
            listeners.copyInto(refs);
        }
        for (int i = 0; i < refs.length; i++) {
            if (mic)
                refs[i].setMicLevel(level);
            else
                refs[i].setSpeakerLevel(level);
        }
    }

    public final void dump(StringBuffer buf, String tab) {
        if (buf == null) return;
        tab += "    ";
        buf.append(tab); buf.append("+ ");
        buf.append(getClass().getName());
        buf.append('@');
        buf.append(hashCode());
        buf.append('\n');
        synchronized (this) {
            buf.append(tab); buf.append("+ recording: "); buf.append(recording); buf.append('\n');
            buf.append(tab); buf.append("+ sending: "); buf.append(sending); buf.append('\n');
            buf.append(tab); buf.append("+ receiving: "); buf.append(receiving); buf.append('\n');
            buf.append(tab); buf.append("+ playing channels: "); buf.append(playingChannels); buf.append('\n');
            buf.append(tab); buf.append("+ listeners: "); buf.append(listeners.size()); buf.append('\n');
        }
    }
}
