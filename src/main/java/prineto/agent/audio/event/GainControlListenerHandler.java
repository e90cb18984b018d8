package prineto.agent.audio.event;

/**
 * Passes gain changes of the mixer on to its listeners.
 */
public interface GainControlListenerHandler
{
    public void addListener(GainControlListener listener);

    public void removeListener(GainControlListener listener);

    public void fireInputGainChanged(Object source, int device, int channel, int gain);

    public void fireOutputGainChanged(Object source, int device, int channel, int gain);

    public void appendDebugInfo(StringBuffer buf, String tab);

    public void reset();

    public void dispose();
}
