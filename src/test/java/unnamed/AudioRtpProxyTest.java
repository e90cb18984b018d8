package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The audio mixing proxy of a SIP call, on a session and client sockets on 127.0.0.1.
 */
public class AudioRtpProxyTest {

  private static Thread sender() {
    Thread[] threads = new Thread[Thread.activeCount() + 10];
    int n = Thread.enumerate(threads);
    for (int i = 0; i < n; i++) {
      if ("mStar - AudioRTPProxy sender".equals(threads[i].getName())) return threads[i];
    }
    return null;
  }

  @Test
  public void stopEndsTheSenderThread() throws Exception {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    DatagramSession session = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), "127.0.0.1", 46110,
        46112, 0, null, 1, 90, RtpConstants.MEDIA_AUDIO, true, false, true, null, null, null);
    UdpUnicastSocket rtp = new UdpUnicastSocket(0, loopback);
    rtp.connect(loopback, 46114);
    UdpUnicastSocket rtcp = new UdpUnicastSocket(0, loopback);
    rtcp.connect(loopback, 46115);
    AudioRtpProxy proxy = new AudioRtpProxy(RtpConstants.MEDIA_AUDIO, 7, session, rtp, rtcp);
    proxy.start();
    Thread sender = sender();
    assertNotNull(sender);
    // stop returns once the sender has ended, so it never mixes on the freed mixer
    proxy.stop();
    assertFalse(sender.isAlive());
  }
}
