package prineto.agent.audio.net;

import java.io.IOException;

import prineto.agent.audio.event.AudioEventListener;
import unnamed.CipherParameters;

/**
 * The network side of the audio system: sends the device's packets to the
 * session, plays what arrives, and handles private audio and loopback.
 */
public interface AudioConnection
{
    public void open(int localSSRC, String remoteHost, int port, int sendPort, int ttl,
                     CipherParameters cipher, boolean rtcp) throws IOException;

    public void close();

    public void destroy();

    public void setSendEnabled(boolean send);

    public void setReceiving(boolean receive);

    public void setLoopback(boolean echo);

    public boolean isLoopback();

    /** Sends privately to these sources; null or empty sends publicly. */
    public void setEnabledSources(int[] sources);

    /** null plays all sources; an empty array plays only private audio. */
    public void setSourceFilter(int[] ssrcs);

    public void setSourceEnabled(int ssrc, boolean enabled);

    public boolean isSourceActive(int ssrc);

    public void touchSource(int ssrc);

    public void resetSource(int ssrc);

    public void addEventListener(AudioEventListener listener);

    public void removeEventListener(AudioEventListener listener);

    public void describe(StringBuffer buffer, String prepend);
}
