package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prineto.app.basic.BasicFrame;
import prineto.client.ClientUtils;
import prineto.client.ProClient;
import prineto.gfx.MainWindowTest;

/**
 * ProClient started with -Dmstar.sip against Debian's sipp on 127.0.0.1:5070: it registers
 * answering the challenge; an answered call joins the call's session until the peer's BYE ends
 * it with the notice, back to the net-less session; a call made through the API and hung up
 * does the same; the viewer's SIP menu shows the status.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SipClientTest {

    private static Process peer;
    private static ResourceBundle strings;

    private static Process sipp(String scenario, String target) throws Exception {
        String s = scenario.endsWith(".xml")
            ? "-sf " + new File(SipClientTest.class.getResource(scenario).toURI()) : "-sn " + scenario;
        String cmd = "sipp " + s + " -i 127.0.0.1 -p 5070 -m 1 -nostdin -timeout 30s -s agent" + (target == null ? "" : " " + target);
        peer = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        return peer;
    }

    private static void assertPeerDone() throws Exception {
        assertTrue("sipp still running", peer.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, peer.exitValue());
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = File.createTempFile("sipclient", "");
        home.delete();
        new File(home, ".prineto").mkdirs();
        FileWriter w = new FileWriter(new File(home, ".prineto/prineto.properties"));
        w.write("prineto.user.name=Caller\nprineto.sip.bindaddress=127.0.0.1\nprineto.sip.server=127.0.0.1:5070\n"
            + "prineto.sip.register=true\nprineto.sip.credentials=alice:secret\n");
        w.close();
        System.setProperty("user.home", home.getPath());
        System.setProperty("mstar.audio.codec", "0");
        System.setProperty("mstar.sip", "");
        sipp("sip_registrar.xml", null);
        new Thread(new Runnable() {
            public void run() {
                ProClient.main(new String[0]);
            }
        }).start();
        strings = Messages.getBundle();
        MainWindowTest.waitFor(BasicFrame.class, "No session");
        for (int i = 0; i < 300 && SessionLauncher.getInstance().getSDP() != ClientUtils.getNetlessSDP(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        peer.destroy();
    }

    /** The notice of the ended call, then the net-less session. */
    private static void callEnds() throws Exception {
        MainWindowTest.click(MainWindowTest.waitFor(JDialog.class, strings.getString("sessionSipTerminatedHeader")),
            strings.getString("okButtonName"));
        MainWindowTest.waitFor(BasicFrame.class, "No session");
    }

    @Test
    public void a_registersAnsweringTheChallenge() throws Exception {
        assertPeerDone();
        assertTrue(SipAgent.getInstance().registered);
    }

    @Test
    public void b_answeredCallJoinsUntilThePeerHangsUp() throws Exception {
        sipp("uac", "127.0.0.1:" + SipAgent.getInstance().port + " -d 3000");
        MainWindowTest.click(MainWindowTest.waitFor(JDialog.class, null), "Answer?");
        MainWindowTest.waitFor(BasicFrame.class, "Prineto - -");
        callEnds();
        assertPeerDone();
    }

    @Test
    public void c_callMadeThroughTheApiThenHungUp() throws Exception {
        sipp("uas", null);
        final SipCall call = SipAgent.getInstance().makeCall("t", "svc@127.0.0.1:5070",
            SdpBuilder.createSdpFromAddresses(null, -1, "127.0.0.1", 40000));
        MainWindowTest.waitFor(BasicFrame.class, "SIP Call");
        new Thread() {
            public void run() {
                SipAgent.getInstance().hangUp(call);
            }
        }.start();
        callEnds();
        assertPeerDone();
        assertFalse(call.isActive());
    }

    @Test
    public void d_sipMenuShowsTheStatus() throws Exception {
        final JMenuItem status = ((BrowserWindow) ClientFrame.getInstance()).sipStatusItem;
        new Thread() {
            public void run() {
                status.doClick();
            }
        }.start();
        JDialog dialog = (JDialog) MainWindowTest.waitFor(JDialog.class, "SIP Status");
        String text = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        assertTrue(text, text.indexOf("Accepting calls on port: 5060") > 0);
        assertTrue(text, text.indexOf("Registered as") > 0);
        MainWindowTest.click(dialog, "OK");
    }
}
