package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/**
 * The SIP jobs against Debian's sipp on 127.0.0.1:5070 (needs sip-tester and a display).
 */
public class SipAgentTest implements SipSessionHandler {

    private SipAgent agent;
    private Process peer;
    private Vector events = new Vector();

    public void joinSIPSession(SessionDescription sdp, SipCall call) {
        events.add("join " + call.getStateText() + " " + sdp);
    }

    public void leaveSIPSession(SipCall call) {
        events.add("leave " + call.isActive());
    }

    public void endCall(SipCall call) {
        events.add("end " + call.getStateText());
    }

    public Component getSIPParentComponent() {
        return null;
    }

    private SipAgent startAgent(Properties p) throws Exception {
        GlobalFlag.setValue(true);
        p.setProperty("prineto.sip.bindaddress", "127.0.0.1");
        p.setProperty("prineto.sip.server", "127.0.0.1:5070");
        agent = new SipAgent(this, p);
        return agent;
    }

    private void startPeer(String scenario, String target) throws Exception {
        String s = scenario.endsWith(".xml")
                ? "-sf " + new File(getClass().getResource(scenario).toURI()) : "-sn " + scenario;
        String cmd = "sipp " + s + " -i 127.0.0.1 -p 5070 -m 1 -nostdin -timeout 20s -s agent"
                + (target == null ? "" : " " + target);
        peer = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
    }

    private int peerResult() throws Exception {
        assertTrue("sipp still running", peer.waitFor(25, TimeUnit.SECONDS));
        return peer.exitValue();
    }

    private void waitFor(int n) throws Exception {
        for (int i = 0; i < 100 && events.size() < n; i++) {
            Thread.sleep(100);
        }
    }

    /** Clicks a button of the option dialog that shows up. */
    private static void click(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++) {
                JButton b = w[j].isShowing() ? find(w[j], text) : null;
                if (b != null) {
                    b.doClick();
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + text);
    }

    private static JButton find(Container c, String text) {
        Component[] k = c.getComponents();
        for (int i = 0; i < k.length; i++) {
            if (k[i] instanceof JButton && text.equals(((JButton) k[i]).getText())) {
                return (JButton) k[i];
            }
            if (k[i] instanceof Container && find((Container) k[i], text) != null) {
                return find((Container) k[i], text);
            }
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.destroy();
        }
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    public void registersAnsweringTheChallenge() throws Exception {
        startPeer("sip_registrar.xml", null);
        Properties p = new Properties();
        p.setProperty("prineto.sip.register", "true");
        p.setProperty("prineto.sip.credentials", "alice:secret");
        startAgent(p);
        assertTrue(agent.registered);
        assertEquals(0, peerResult());
    }

    @Test
    public void incomingCallAnsweredJoinsAndByeLeaves() throws Exception {
        startAgent(new Properties());
        startPeer("uac", "127.0.0.1:" + agent.port + " -d 500");
        click("Answer?");
        waitFor(2);
        assertEquals(0, peerResult());
        assertTrue(events.toString(), ((String) events.get(0)).startsWith("join Connected"));
        assertTrue(events.toString(), ((String) events.get(0)).indexOf("sendport:6000") > 0);
        assertEquals("leave false", events.get(1));
    }

    @Test
    public void incomingCallRejectedSendsDecline() throws Exception {
        startAgent(new Properties());
        startPeer("sip_reject.xml", "127.0.0.1:" + agent.port);
        click("Reject?");
        assertEquals(0, peerResult());
        // the 603 goes out before the agent records the state
        for (int i = 0; i < 50 && "Alerting".equals(agent.getCallState(new CallId(1))); i++) {
            Thread.sleep(100);
        }
        assertEquals("Disconnected", agent.getCallState(new CallId(1)));
    }

    @Test
    public void outgoingCallAnsweredThenHungUp() throws Exception {
        startPeer("uas", null);
        SipAgentApi api = startAgent(new Properties());
        SipCall call = api.makeCall("t", "svc@127.0.0.1:5070",
                SdpBuilder.createSdpFromAddresses(null, -1, "127.0.0.1", 40000));
        waitFor(1);
        assertTrue(events.toString(), ((String) events.get(0)).indexOf("a=sendport:6000") > 0);
        agent.hangUp(call);
        assertEquals(0, peerResult());
        assertFalse(call.isActive());
    }

    @Test
    public void answerDecliningVideoKeepsTheOfferedOrder() throws Exception {
        String head = "v=0\no=- 0 0 IN IP4 127.0.0.1\ns=SIP Call\nc=IN IP4 127.0.0.1\nt=0 0\n";
        SessionDescription offer = new SessionDescription(head
                + "m=audio 40000 RTP/AVP 0\nm=video 40002 RTP/AVP 31\nm=application 40004 RTP wbbesteffort\n");
        SessionDescription answer = new SessionDescription(head
                + "m=audio 6000 RTP/AVP 0\nm=video 0 RTP/AVP 31\nm=application 6004 RTP wbbesteffort\n");
        SessionDescription merged = SdpBuilder.mergeSdp(offer, answer);
        assertEquals(2, merged.mediaDescriptions.length);
        assertEquals("audio", SessionDescription.getMediaType(merged, 0));
        assertEquals("application", SessionDescription.getMediaType(merged, 1));
    }

    @Test
    public void statusDialogAndIncomingMessage() throws Exception {
        startAgent(new Properties());
        new Thread() {
            public void run() {
                agent.showStatus(null);
            }
        }.start();
        JOptionPane pane = null;
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++) {
                if (w[j].isShowing() && w[j] instanceof JDialog
                        && "SIP Status".equals(((JDialog) w[j]).getTitle())) {
                    pane = (JOptionPane) ((JDialog) w[j]).getContentPane().getComponent(0);
                }
            }
        }
        assertNotNull(pane);
        String status = (String) pane.getMessage();
        assertTrue(status, status.indexOf("Accepting calls on port: 5060") > 0);
        assertTrue(status, status.indexOf("Not registered.") > 0);
        click("OK");

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        SipAgent.setDebug(true);
        try {
            startPeer("sip_message.xml", "127.0.0.1:" + agent.port);
            assertEquals(0, peerResult());
            // the agent answers before it hands the message on
            for (int i = 0; i < 50 && log.toString().indexOf("Message: hello") < 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            SipAgent.setDebug(false);
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().indexOf("Message: hello over sip") > 0);
    }
}
