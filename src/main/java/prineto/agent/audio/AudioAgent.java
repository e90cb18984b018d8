package prineto.agent.audio;

import java.awt.Component;

import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.VolumeSource;
import prineto.agent.audio.net.AudioConnection;

/**
 * The audio agent holds the parts of the audio system: the mixer, the
 * audio device, the network connection and the audio control that the
 * user interface drives.
 */
public interface AudioAgent
{
    public AudioConnection getConnection();

    public AudioControl getAudioControl();

    public MixerControl getMixerControl();

    public AudioDevice getAudioDevice();

    public VolumeSource getVolumeSource();

    /**
     * Returns the user interface component controlling audio, or null if
     * none is registered.
     */
    public Component getController();

    public void appendDebugInfo(StringBuffer buf, String tab);

    public void reset();

    public void dispose();
}
