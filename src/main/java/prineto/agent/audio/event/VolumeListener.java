package prineto.agent.audio.event;

/**
 * Shown the microphone and speaker levels (0 to 255); a level below zero
 * means there is none and resets the display.
 */
public interface VolumeListener
{
    public void setMicLevel(int level);

    public void setSpeakerLevel(int level);
}
