package prineto.agent.audio.net;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.CipherParameters;
import unnamed.DatagramSession;
import unnamed.NetControl;
import unnamed.RtpConstants;
import unnamed.RtpSession2;
import unnamed.TimeBomb;

/**
 * The RTP group of the audio session. The group's receivers hand every
 * packet to handlePacket; a DatagramSession on the group sends the RTCP
 * reports, and its composer (the group's owner) keeps the sender counts.
 */
public abstract class AbstractAudioConnection extends RtpSession2 implements AudioConnection
{
    private DatagramSession session = null;

    public AbstractAudioConnection(Hashtable members) throws IOException
    {
        super(members, 0, false, true);
    }

    /**
     * Joins the session: binds port, sends to sendPort on the
     * remote host with the given multicast ttl. With rtcp set, the
     * connection sends the RTCP reports itself.
     */
    public void open(int localSSRC, String remoteHost, int port, int sendPort, int ttl,
                     CipherParameters cipher, boolean rtcp) throws IOException
    {
        // A group closed before is opened again, with no members, so the peers are reported anew.
        closed = false;
        running = false;
        clearSessions();
        session = NetControl.getInstance().openSession(this, null, null, remoteHost,
                                                       port, sendPort, ttl, null, 0, 0,
                                                       RtpConstants.MEDIA_AUDIO, false, false,
                                                       rtcp, new Integer(localSSRC), cipher, null);
        // Peers read the tool version of the audio source (private audio needs 2.1 or later).
        session.config.updateField(6, "mAudio" + TimeBomb.VERSION, null);
    }

    public boolean isOpen()
    {
        return session != null;
    }

    /**
     * Leaves the session and closes the sockets.
     */
    public void close()
    {
        DatagramSession s = session;
        session = null;
        if (s != null)
            s.close();
        super.close();
    }

    public void destroy()
    {
        close();
    }
}
