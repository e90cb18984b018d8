package prineto.agent.audio.event;

/**
 * Receives the events of the audio system.
 */
public interface AudioEventListener
{
    public void handleEvent(AudioEvent event);
}
