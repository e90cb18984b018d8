package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The standalone chat (ChatMain.main) joins its multicast group on this machine: a client in the
 * same group hears its control source, with the chat tool's SDES item.
 */
public class ChatMainTest {

    @Test
    public void standaloneChatJoinsItsGroup() throws Exception {
        System.setProperty("mstar.mcast_loopback", "1");
        final Vector tools = new Vector();
        ChannelRegistry.getInstance().addListener(new AudioEventListener2() {
            public void onEventStarted(MemberEvent evt) {
                RtpSource s = ChannelRegistry.getSource(new Integer(evt.getType()), evt.getName());
                if (s != null && s.tool != null) {
                    tools.addElement(s.tool);
                }
            }
            public void onEventEnded(MemberEvent evt) {}
            public void onAudioStopped(MemberEvent evt) {}
            public void onAudioChanged(MemberEvent evt) {}
            public void onEventJoined(MemberEvent evt) {}
            public void onAudioStarted(MemberEvent evt) {}
            public void onEventLeft(MemberEvent evt) {}
            public void onEventMuted(MemberEvent evt) {}
            public void onEventUnmuted(MemberEvent evt) {}
            public void onEventFailed(MemberEvent evt) {}
            public void onEventClosed(MemberEvent evt) {}
        }, false);
        DatagramSession session = SessionPeer.join(new SessionDescription("v=0\no=xx 1 1 IN IP4 127.0.0.1\ns=test\n"
            + "t=0 0\nm=application 47410 SRRTP mstarcontrol\nc=IN IP4 239.7.18.1/1\n"));
        Process chat = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dmstar.mcast_loopback=1",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "unnamed.ChatMain", "-g", "239.7.18.1", "-p", "47410"}).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        try {
            boolean heard = false;
            for (int i = 0; i < 300 && !heard; i++) {
                Thread.sleep(100);
                for (int j = 0; j < tools.size(); j++) {
                    heard |= ((String) tools.elementAt(j)).startsWith("mControl");
                }
            }
            assertTrue(tools.toString(), heard);
        } finally {
            chat.destroy();
            session.close();
        }
    }
}
