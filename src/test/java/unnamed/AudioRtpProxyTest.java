package unnamed;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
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

  @Test
  public void forwardedPacketReachesTheClientWhole() throws Exception {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    DatagramSession session = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), "127.0.0.1", 46120,
        46122, 0, null, 1, 90, RtpConstants.MEDIA_AUDIO, true, false, true, null, null, null);
    DatagramSocket client = new DatagramSocket(46124, loopback);
    client.setSoTimeout(3000);
    UdpUnicastSocket rtp = new UdpUnicastSocket(0, loopback);
    rtp.connect(loopback, 46124);
    UdpUnicastSocket rtcp = new UdpUnicastSocket(0, loopback);
    rtcp.connect(loopback, 46125);
    AudioRtpProxy proxy = new AudioRtpProxy(RtpConstants.MEDIA_AUDIO, 7, session, rtp, rtcp);
    proxy.start();
    try {
      // 20 ms of PCMU after a 12-byte header
      byte[] data = new byte[172];
      data[0] = (byte) 0x80;
      data[11] = 5;
      for (int i = 12; i < data.length; i++) data[i] = (byte) (0x80 + i);
      RtpPacket packet = new RtpPacket();
      packet.parseBytes(data, data.length);
      proxy.forwardRtp(packet);
      DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
      client.receive(received);
      RtpPacket mixed = new RtpPacket();
      mixed.parse(received.getData(), 0, received.getLength());
      assertEquals(160, mixed.payloadLength);
      for (int i = 0; i < 160; i++)
        assertEquals(data[12 + i], received.getData()[received.getLength() - 160 + i]);
    } finally {
      proxy.stop();
      client.close();
    }
  }
}
