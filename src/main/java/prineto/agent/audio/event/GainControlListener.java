package prineto.agent.audio.event;

/**
 * Told when a gain of the mixer changes. source is the object that made the
 * change, so a listener can skip its own changes.
 */
public interface GainControlListener
{
    public void inputGainChanged(Object source, int device, int channel, int gain);

    public void outputGainChanged(Object source, int device, int channel, int gain);
}
