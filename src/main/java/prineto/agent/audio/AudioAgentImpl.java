package prineto.agent.audio;

import java.awt.Component;
import java.io.IOException;
import java.util.Hashtable;

import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.VolumeSource;
import prineto.agent.audio.net.AudioConnection;
import unnamed.AudioConnection2;
import unnamed.AudioControlImpl;
import unnamed.MixerControlImpl;
import unnamed.VoiceEngineAudioDevice;
import unnamed.VolumeListenerHandlerImpl;

/**
 * The audio agent. Builds the parts of the audio system in the order their
 * constructors read each other through the agent: the mixer, the volume
 * handler, the device, the connection and last the audio control.
 */
public final class AudioAgentImpl implements AudioAgent
{
    private MixerControl mixerControl;
    private VolumeListenerHandlerImpl volumeHandler;
    private AudioDevice audioDevice;
    private AudioConnection connection;
    private AudioControl audioControl;

    public AudioAgentImpl() throws IOException
    {
        mixerControl = new MixerControlImpl();
        volumeHandler = new VolumeListenerHandlerImpl(this);
        audioDevice = new VoiceEngineAudioDevice(this, volumeHandler);
        // The connection keeps the session members in this table.
        connection = new AudioConnection2(this, new Hashtable());
        audioControl = new AudioControlImpl(this, volumeHandler);
    }

    public AudioConnection getConnection()
    {
        return connection;
    }

    public AudioControl getAudioControl()
    {
        return audioControl;
    }

    public MixerControl getMixerControl()
    {
        return mixerControl;
    }

    public AudioDevice getAudioDevice()
    {
        return audioDevice;
    }

    public VolumeSource getVolumeSource()
    {
        return volumeHandler;
    }

    /**
     * No user interface component registers with the agent, so there is none.
     */
    public Component getController()
    {
        return null;
    }

    public void appendDebugInfo(StringBuffer buf, String tab)
    {
        if (buf == null) return;
        buf.append(tab).append("Audio agent ").append(getClass().getName()).append('@').append(hashCode()).append('\n');
        if (audioControl != null) audioControl.appendDebugInfo(buf, tab);
        if (connection != null) connection.describe(buf, tab);
        if (audioDevice != null) audioDevice.dump(buf, tab);
        if (mixerControl != null) mixerControl.appendDebugInfo(buf, tab);
        if (volumeHandler != null) volumeHandler.dump(buf, tab);
    }

    /**
     * Stops sending and receiving and drops pending events.
     */
    public void reset()
    {
        if (audioControl != null) audioControl.reset();
        if (mixerControl != null) mixerControl.reset();
    }

    /**
     * Releases the parts in the reverse order of their creation.
     */
    public void dispose()
    {
        if (audioControl != null) audioControl.dispose();
        audioControl = null;
        if (connection != null) connection.destroy();
        connection = null;
        if (audioDevice != null) audioDevice.dispose();
        audioDevice = null;
        if (mixerControl != null) mixerControl.dispose();
        mixerControl = null;
        volumeHandler = null;
    }
}
