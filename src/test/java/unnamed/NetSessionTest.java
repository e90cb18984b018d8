package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RispRelay;
import relay.TunnelServer;

/**
 * Sessions between two clients on this machine: control messages over a joined SDP session
 * (unicast, encrypted, multicast), the host-common control bus, SRM repair of lost packets, the
 * RISP relay and the TCP tunnel, SAP announcements, and the member registry's events.
 */
public class NetSessionTest {

    private static SessionPeer tester;
    private static Vector processes = new Vector();

    @BeforeClass
    public static void setUp() {
        System.setProperty("mstar.mcast_loopback", "1");
        tester = new SessionPeer("Tester");
    }

    @AfterClass
    public static void tearDown() {
        for (int i = 0; i < processes.size(); i++) {
            ((Process) processes.elementAt(i)).destroy();
        }
    }

    private static String sdp(String address, int port, int sendPort, String key) {
        return "v=0\no=xx 1 1 IN IP4 127.0.0.1\ns=test\nt=0 0\n" + (key == null ? "" : "k=clear:" + key + "\n")
            + "m=application " + port + " SRRTP mstarcontrol\nc=IN IP4 " + address + "/1\n"
            + (sendPort == 0 ? "" : "a=sendport:" + sendPort + "\n");
    }

    private static void startPeer(String sdp) throws Exception {
        File f = File.createTempFile("peer", ".sdp");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(sdp);
        w.close();
        processes.addElement(SessionPeer.start(new String[] {"mstar.mcast_loopback=1"}, new String[] {f.getPath()}));
    }

    /** Joins, sends a chat to the peer group and returns the peer's answer, or null. */
    private static String chat(String sdp, String text) throws Exception {
        DatagramSession session = SessionPeer.join(new SessionDescription(sdp));
        try {
            for (int i = 0; i < 5; i++) {
                tester.send("chat " + text, "Global", "Peer");
                if (tester.await("chat-ack", text, 1000)) {
                    return text;
                }
            }
            return null;
        } finally {
            session.close();
        }
    }

    @Test
    public void mirroredUnicastSessionsExchangeControlMessages() throws Exception {
        startPeer(sdp("127.0.0.1", 46002, 46000, null));
        assertEquals("hello", chat(sdp("127.0.0.1", 46000, 46002, null), "hello"));
    }

    @Test
    public void encryptedSessionIsReadOnlyWithTheKey() throws Exception {
        startPeer(sdp("127.0.0.1", 46012, 46010, "abcdefgh"));
        startPeer(sdp("127.0.0.1", 46022, 46020, "hgfedcba"));
        assertEquals("secret", chat(sdp("127.0.0.1", 46010, 46012, "abcdefgh"), "secret"));
        assertNull(chat(sdp("127.0.0.1", 46020, 46022, "abcdefgh"), "secret"));
    }

    @Test
    public void multicastSessionWithLoopback() throws Exception {
        startPeer(sdp("224.2.177.155", 46030, 0, null));
        assertEquals("all", chat(sdp("224.2.177.155", 46030, 0, null), "all"));
    }

    @Test
    public void hostCommonControlBusLinksLocalClients() throws Exception {
        processes.addElement(SessionPeer.start(new String[0], new String[0]));
        boolean answered = false;
        for (int i = 0; i < 5 && !answered; i++) {
            tester.send("chat local", "HostCommon", "Peer");
            answered = tester.await("chat-ack", "local", 1000);
        }
        assertTrue(answered);
    }

    /** Two sessions in this JVM, each with its own member id as a second client has. */
    private static DatagramSession[] pair(String host, int portA, int portB, int sendPort, String media, Mailbox inB,
        String indrop)
        throws Exception {
        NetControl.getInstance();
        int id = NetControl.instanceId;
        NetControl.instanceId = 11;
        DatagramSession a = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(), host, portA,
            sendPort == 0 ? portB : sendPort, 0, null, 1, 90, media, true, false, true, null, null, null);
        NetControl.instanceId = 22;
        if (indrop != null) {
            System.setProperty("mstar.netindrop", indrop);
        }
        DatagramSession b = NetControl.getInstance().openSession(new Mailbox(), inB, host, portB,
            sendPort == 0 ? portA : sendPort, 0, null, 1, 90, media, true, false, true, null, null, null);
        System.getProperties().remove("mstar.netindrop");
        NetControl.instanceId = id;
        return new DatagramSession[] {a, b};
    }

    private static Mailbox collector(final Set payloads) {
        Mailbox box = new Mailbox();
        box.setListener(new Combiner() {
            public Object combine(Object o, Object key) {
                if (o instanceof RtpPacket) {
                    RtpPacket p = (RtpPacket) o;
                    payloads.add(new String(p.payloadStream.getBuffer(), p.payloadStream.getPosition(), p.payloadLength));
                }
                return null;
            }
        }, null);
        box.setDirectMode(true);
        return box;
    }

    private static void awaitSize(Set set, int size, int ms) throws InterruptedException {
        for (int t = 0; t < ms / 100 && set.size() < size; t++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void srmRepairsPacketsLostOnTheWay() throws Exception {
        Set got = Collections.synchronizedSet(new HashSet());
        DatagramSession[] s = pair("127.0.0.1", 46040, 46042, 0, RtpConstants.MEDIA_WB_RELIABLE, collector(got), "0.1");
        for (int i = 0; i < 40; i++) {
            s[0].send(("p" + i).getBytes());
            Thread.sleep(10);
        }
        // a loss before the first packet heard cannot be seen; every later one is repaired
        int first = 0;
        for (int t = 0; t < 300 && got.size() < 40 - first; t++) {
            Thread.sleep(100);
            first = 0;
            while (first < 40 && !got.contains("p" + first)) {
                first++;
            }
        }
        s[0].close();
        s[1].close();
        assertTrue(first < 10);
        assertEquals(40 - first, got.size());
    }

    @Test
    public void rispRelayCarriesSessionWithEncryptedControlFrames() throws Exception {
        String spec = "alg=des,blm=cbc,pad=pkcs5padding";
        String key = new String(Base64.encode("relaykey".getBytes(), false));
        InetAddress relayAddress = InetAddress.getByName("127.0.0.2");
        RispRelay[] relays = {new RispRelay(relayAddress, 46050, spec, key), new RispRelay(relayAddress, 46051, spec, key)};
        new Thread(relays[0]).start();
        new Thread(relays[1]).start();
        NetControl.setRispServers(new String[] {spec, key, null, null, "tester", "1000", null, null}, 0);
        Set got = Collections.synchronizedSet(new HashSet());
        DatagramSession[] s;
        try {
            s = pair("127.0.0.2", 46052, 46054, 46050, RtpConstants.MEDIA_WB_RELIABLE, collector(got), null);
        } finally {
            NetControl.setRispServers(null);
        }
        s[0].send("via relay".getBytes());
        awaitSize(got, 1, 10000);
        s[0].close();
        s[1].close();
        relays[0].close();
        relays[1].close();
        assertTrue(got.contains("via relay"));
    }

    @Test
    public void rispFrameGivesBackEveryPayloadItTakes() throws Exception {
        byte[] identity = "twenty-five letters long.".getBytes();
        assertArrayEquals(identity, PacketCodec.parsePacket(PacketCodec.createPacket(PacketCodec.TYPE_4, identity).getData()).getData());
        try {
            PacketCodec.createPacket(PacketCodec.TYPE_4, "twenty-six letters long...".getBytes());
            fail("a payload with no byte left for the padding count was taken");
        } catch (PayloadException e) {
        }
    }

    @Test
    public void tunnelCarriesSessionBothWays() throws Exception {
        TunnelServer server = new TunnelServer(46060);
        new Thread(server).start();
        URL url = new URL("http://127.0.0.1:46060/tunnel/46062/0");
        Set got = Collections.synchronizedSet(new HashSet());
        DatagramSession session = NetControl.getInstance().openSession(new Mailbox(), collector(got), "127.0.0.1", 0, 0,
            0, url, 1, 90, RtpConstants.MEDIA_WEB, true, false, true, null, null, null);
        TcpUcastSocket peer = new TcpUcastSocket(url);
        peer.send(new RtpComposer("peer", 33).buildPacket("to session".getBytes(), 0, 10, 90));
        session.send("to peer".getBytes());
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        peer.receive(p);
        RtpPacket rtp = new RtpPacket();
        rtp.parsePacket(p);
        awaitSize(got, 1, 10000);
        session.close();
        peer.close();
        server.close();
        assertEquals("to peer", new String(rtp.payloadStream.getBuffer(), rtp.payloadStream.getPosition(), rtp.payloadLength));
        assertTrue(got.contains("to session"));
    }

    /** A tunnel server on this machine that answers with the given text and hangs up. */
    private static ServerSocket tunnelAnswering(final String answer) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket s = server.accept();
                    s.getOutputStream().write(answer.getBytes());
                    s.close();
                } catch (IOException e) {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void tunnelClosedBeforeItsHeadersEndFailsToConnect() throws Exception {
        ServerSocket server = tunnelAnswering("HTTP/1.0 200 OK\r\n");
        try {
            new TcpUcastSocket(new URL("http://127.0.0.1:" + server.getLocalPort() + "/tunnel/1/0"));
            fail("a tunnel that hung up inside its headers was taken");
        } catch (IOException e) {
        }
        server.close();
    }

    @Test
    public void sendingOverATunnelThePeerClosedFails() throws Exception {
        ServerSocket server = tunnelAnswering("HTTP/1.0 200 OK\r\n\r\n");
        TcpUcastSocket peer = new TcpUcastSocket(new URL("http://127.0.0.1:" + server.getLocalPort() + "/tunnel/1/0"));
        DatagramPacket p = new RtpComposer("peer", 33).buildPacket("lost".getBytes(), 0, 4, 90);
        try {
            for (int i = 0; i < 50; i++) {
                peer.send(p);
                Thread.sleep(100);
            }
            fail("sending over a closed tunnel reported no error");
        } catch (IOException e) {
        }
        peer.close();
        server.close();
    }

    @Test
    public void sapAnnouncementIsHeardAndDeleted() throws Exception {
        final Vector events = new Vector();
        SapMonitor monitor = new SapMonitor("224.2.127.254", 9875, false, false, false);
        monitor.addListener(new SessionListener() {
            public void onSessionEvent(TransitionEvent e) {
                events.addElement(e.kind + " " + e.from.session.originObject.sessionId);
            }
        });
        SessionDescription sd = new SessionDescription(sdp("224.2.177.156", 46070, 0, null).replaceFirst("xx 1", "xx 4711"));
        SapAnnouncer announcer = new SapAnnouncer();
        announcer.start();
        announcer.announce(sd, "test", true);
        for (int t = 0; t < 30 && events.isEmpty(); t++) {
            Thread.sleep(100);
        }
        announcer.remove(sd);
        for (int t = 0; t < 30 && events.size() < 2; t++) {
            Thread.sleep(100);
        }
        announcer.stop();
        assertEquals("0 4711", events.elementAt(0));
        assertTrue(events.contains("1 4711"));
    }

    @Test
    public void joiningAnUnknownHostAgainFailsAgain() throws Exception {
        // a bracketed name is refused without asking a name server
        for (int i = 0; i < 2; i++) {
            try {
                SessionPeer.join(new SessionDescription(sdp("[no-such-host]", 46090, 0, null)));
                fail("a session with an unknown host was joined");
            } catch (UnknownHostException e) {
            }
        }
    }

    @Test
    public void sessionWithAHostNameIsNotMulticast() throws Exception {
        SessionDescription sd = new SessionDescription("v=0\no=xx 1 1 IN IP4 127.0.0.1\ns=test\nc=IN IP4 localhost\nt=0 0\n"
            + "m=application 46074 SRRTP mstarcontrol\n");
        assertFalse(sd.isMulticast());
    }

    @Test
    public void registryReportsMembersJoiningNamedAndLeaving() throws Exception {
        final Vector events = new Vector();
        AudioEventListener2 listener = new AudioEventListener2() {
            private void add(String what, MemberEvent e) {
                if (e.getType() == 11 && RtpConstants.MEDIA_WB_BEST_EFFORT.equals(e.getName())) {
                    events.addElement(what + " " + e.getMember().name);
                }
            }
            public void onEventJoined(MemberEvent e) { add("joined", e); }
            public void onEventStarted(MemberEvent e) { add("changed", e); }
            public void onEventLeft(MemberEvent e) { add("left", e); }
            public void onEventEnded(MemberEvent e) {}
            public void onAudioStarted(MemberEvent e) {}
            public void onAudioStopped(MemberEvent e) {}
            public void onAudioChanged(MemberEvent e) {}
            public void onEventMuted(MemberEvent e) {}
            public void onEventUnmuted(MemberEvent e) {}
            public void onEventFailed(MemberEvent e) {}
            public void onEventClosed(MemberEvent e) {}
        };
        ChannelRegistry.getInstance().addListener(listener, false);
        String cname = ChannelRegistry.getLocalName();
        DatagramSession[] s = pair("127.0.0.1", 46080, 46082, 0, RtpConstants.MEDIA_WB_BEST_EFFORT, new Mailbox(), null);
        for (int t = 0; t < 100 && !events.contains("changed " + cname); t++) {
            Thread.sleep(100);
        }
        assertEquals(cname, ChannelRegistry.lookupChannelName(new Integer(11), RtpConstants.MEDIA_WB_BEST_EFFORT));
        assertTrue(ChannelRegistry.hasMedia(cname, RtpConstants.MEDIA_WB_BEST_EFFORT));
        s[0].close();
        for (int t = 0; t < 30 && !events.contains("left " + cname); t++) {
            Thread.sleep(100);
        }
        s[1].close();
        ChannelRegistry.getInstance().removeListener(listener);
        assertTrue(events.toString(), events.elementAt(0).toString().startsWith("joined "));
        assertTrue(events.toString(), events.contains("changed " + cname));
        assertTrue(events.toString(), events.contains("left " + cname));
    }
}
