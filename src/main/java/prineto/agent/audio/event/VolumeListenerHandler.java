package prineto.agent.audio.event;

/**
 * Told by the device and the audio control what is being recorded and played,
 * so that it knows which levels to pass to the volume listeners.
 */
public interface VolumeListenerHandler
{
    public void setPlaying(boolean playing, int channel);

    public void setRecording(boolean recording);

    public void sendingChanged(boolean sending);

    public void receivingChanged(boolean receiving);

    public void dump(StringBuffer buf, String tab);
}
