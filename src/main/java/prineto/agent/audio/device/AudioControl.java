package prineto.agent.audio.device;

import prineto.agent.audio.event.AudioEventListener;

/**
 * The user's control of audio: starting and stopping talking (publicly or
 * to chosen participants) and listening, and the audio settings.
 */
public interface AudioControl
{
    public boolean setSending(boolean start);

    public boolean setSendingTo(boolean start, int[] destinations);

    public boolean isSending();

    public int[] getDestinations();

    public boolean setReceiving(boolean start);

    public boolean isReceiving();

    public void setSourceEnabled(boolean enabled, int source);

    public Object setProperty(String name, Object value);

    public Object getProperty(String name);

    public void addEventListener(AudioEventListener listener);

    public void removeEventListener(AudioEventListener listener);

    public void appendDebugInfo(StringBuffer buf, String tab);

    public void reset();

    public void dispose();
}
