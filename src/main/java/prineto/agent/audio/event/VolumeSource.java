package prineto.agent.audio.event;

/**
 * The source of the microphone and speaker levels.
 */
public interface VolumeSource
{
    public void addVolumeListener(VolumeListener listener);

    public void removeVolumeListener(VolumeListener listener);
}
