package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prineto.app.basic.BasicFrame;
import prineto.client.ProClient;
import prineto.gfx.MainWindowTest;
import relay.TunnelServer;

/**
 * ProClient started with an SDP file of a session through the TCP tunnel, then joining a unicast
 * session whose second client has the mirrored file: control messages go both ways over each;
 * the session encrypted reaches a peer with the key and not one with another key. A media server announced
 * over SAP shows in the playback chooser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJoinTest {

    private static SessionPeer tester;
    private static Vector processes = new Vector();

    /** The whole client's media on ports from base; the peer sends to sendBase. */
    private static String sdp(String name, int base, int sendBase, String key) {
        String[] media = {"application %d SRRTP mstarcontrol", "audio %d RTP/AVP 0", "video %d RTP/AVP 31",
            "application %d SRRTP web", "application %d SRRTP wbreliable", "application %d RTP wbbesteffort"};
        String s = "v=0\no=xx 4711 1 IN IP4 127.0.0.1\ns=" + name + "\nt=0 0\n" + (key == null ? "" : "k=clear:" + key + "\n");
        for (int i = 0; i < media.length; i++) {
            s += "m=" + String.format(media[i], new Integer(base + 4 * i)) + "\nc=IN IP4 127.0.0.1/1\na=sendport:"
                + (sendBase + 4 * i) + "\n";
        }
        return s;
    }

    private static String file(String text) throws Exception {
        File f = File.createTempFile("join", ".sdp");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    private static void startPeer(String sdp) throws Exception {
        processes.addElement(SessionPeer.start(new String[0], new String[] {file(sdp)}));
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = File.createTempFile("sessionjoin", "");
        home.delete();
        new File(home, ".prineto").mkdirs();
        FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
        w.write("prineto.user.name=Joiner\n");
        w.close();
        System.setProperty("user.home", home.getPath());
        System.setProperty("mstar.audio.codec", "0");
        System.setProperty("mstar.mms.listen", "1");
        TunnelServer server = new TunnelServer(47700);
        new Thread(server).start();
        String[] media = {"application 0 SRRTP mstarcontrol", "video 0 RTP/AVP 31", "application 0 SRRTP web"};
        String tunnel = "v=0\no=xx 4712 1 IN IP4 127.0.0.1\ns=Tunnel test\nt=0 0\n";
        for (int i = 0; i < media.length; i++) {
            tunnel += "m=" + media[i] + "\nc=IN URL http://127.0.0.1:47700/conf/" + (10 + 10 * i) + "/0\n";
        }
        startPeer(tunnel);
        final String[] args = {file(tunnel)};
        new Thread(new Runnable() {
            public void run() {
                ProClient.main(args);
            }
        }).start();
        MainWindowTest.waitFor(BasicFrame.class, "Tunnel test");
        tester = new SessionPeer("Tester");
    }

    @AfterClass
    public static void stop() {
        for (int i = 0; i < processes.size(); i++) {
            ((Process) processes.elementAt(i)).destroy();
        }
    }

    /** Sends a chat to the peer's group over the client's session; true when the peer answers. */
    private static boolean answered(String text) throws Exception {
        for (int i = 0; i < 10; i++) {
            tester.send("chat " + text, "Global", "Peer");
            if (tester.await("chat-ack", text, 1000)) {
                return true;
            }
        }
        return false;
    }

    /** Joins another session as a file opened in the running client does, leaving the current one. */
    private static void join(final String text) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    SessionLauncher.getInstance().joinSession(new SessionDescription(text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        MainWindowTest.click(MainWindowTest.waitFor(JDialog.class, null), Messages.getBundle().getString("leaveButtonName"));
    }

    @Test
    public void a_tunnelSessionFromTheFileCarriesControlMessages() throws Exception {
        assertTrue(answered("tunnelled"));
    }

    @Test
    public void b_mirroredUnicastSessionCarriesControlMessages() throws Exception {
        startPeer(sdp("Join test", 47200, 47100, null));
        join(sdp("Join test", 47100, 47200, null));
        MainWindowTest.waitFor(BasicFrame.class, "Join test");
        assertTrue(answered("hello"));
    }

    @Test
    public void c_encryptedSessionReachesOnlyThePeerWithTheKey() throws Exception {
        startPeer(sdp("Secret test", 47400, 47300, "abcdefgh"));
        join(sdp("Secret test", 47300, 47400, "abcdefgh"));
        MainWindowTest.waitFor(BasicFrame.class, "Secret test");
        assertTrue(answered("secret"));
        startPeer(sdp("Other key", 47600, 47500, "hgfedcba"));
        join(sdp("Other key", 47500, 47600, "abcdefgh"));
        MainWindowTest.waitFor(BasicFrame.class, "Other key");
        assertFalse(answered("secret"));
    }

    @Test
    public void d_mediaServerAnnouncedOverSapShowsInThePlaybackChooser() throws Exception {
        File folder = File.createTempFile("mms", "");
        folder.delete();
        folder.mkdirs();
        mms.MediaServer server = new mms.MediaServer(folder, 0, null);
        new Thread(server).start();
        SapAnnouncer announcer = new SapAnnouncer("224.2.242.2", 9775);
        announcer.start();
        announcer.announce(new SessionDescription("v=0\no=mms 4713 1 IN IP4 127.0.0.1\ns=Lab server\nt=0 0\nm=application "
            + server.getPort() + " MTP/1.1 mms\nc=IN IP4 127.0.0.1/1\n"), "test", true);
        String roots = "";
        for (int i = 0; i < 100 && roots.indexOf("Lab server") < 0; i++) {
            Thread.sleep(100);
            roots = java.util.Arrays.asList(MmsFileSystemView.getFileSystemView().getRoots()).toString();
        }
        announcer.stop();
        server.close();
        assertTrue(roots, roots.indexOf("Lab server") >= 0);
    }

    @Test
    public void e_announcedSessionWithANonLatinNameReadsBackFromTheCache() throws Exception {
        File folder = File.createTempFile("cache", "");
        folder.delete();
        SessionEntry announced = new SessionEntry();
        announced.session = new SessionDescription("v=0\no=mms 4714 1 IN IP4 127.0.0.1\ns=\u0421\u0435\u0440\u0432\u0435\u0440\nt=0 0\n");
        new SdpCache(folder).onSessionEvent(new TransitionEvent(this, 0, announced));
        SessionEntry cached = new SdpCache(folder).getSession(announced.session.originObject.uniqueId);
        assertEquals("\u0421\u0435\u0440\u0432\u0435\u0440", cached.session.sessionName);
    }
}
