package prineto.agent.audio.event;

/**
 * Delivers audio events to a set of listeners.
 */
public interface AudioEventDispatcher
{
    public void addListener(AudioEventListener listener);

    public void removeListener(AudioEventListener listener);

    public void dispatch(AudioEvent event);

    public void appendDebugInfo(StringBuffer buf, String tab);

    /** Drops the events not yet delivered. */
    public void reset();

    public void dispose();
}
