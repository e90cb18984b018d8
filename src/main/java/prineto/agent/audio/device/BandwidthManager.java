package prineto.agent.audio.device;

/**
 * Adapts the send bitrate of an audio device to the bandwidth available.
 */
public interface BandwidthManager
{
    public void setActive(boolean active);

    public void dumpState(StringBuffer buf, String tab);

    public void release();
}
