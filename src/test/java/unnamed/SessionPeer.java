package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

/**
 * A second client for the network tests, in its own JVM. With an SDP file it joins the control
 * medium as MediaLauncher hands it to the chat agent (c= address, m= port, a=sendport, k= key)
 * and attaches it to the control bus; without one it only has the control bus, whose host-common
 * group links the clients of this machine. It answers every "chat" message with "chat-ack" to
 * the sender.
 *
 *   java unnamed.SessionPeer [sdp file]
 */
public class SessionPeer implements Combiner {

    private ControlBus bus;
    public Vector received = new Vector();

    public SessionPeer(String name) {
        bus = new ControlBus(this, null, name, 1, "network test peer");
    }

    /**
     * Opens the session of the SDP's control medium as the chat agent does.
     */
    public static DatagramSession join(SessionDescription sdp) throws Exception {
        MediaDescription md = null;
        for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
            if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(sdp.mediaDescriptions[i].getProtocol())) {
                md = sdp.mediaDescriptions[i];
            }
        }
        CipherParameters crypto = null;
        String key = SessionDescription.getEncryptionKey(sdp);
        if (key != null) {
            String spec = SessionDescription.getCipherSpec(sdp);
            crypto = new CipherParameters(spec != null ? spec : "alg=des,blm=cbc,pad=pkcs5padding");
            crypto.setKeyParameters(new KeyParameters(crypto.getAlgorithm(), key.substring(6).getBytes()));
        }
        int sendPort = Integer.parseInt(md.getSendPort());
        URL url = md.getUrl() == null ? null : new URL(md.getUrl());
        DatagramSession session = NetControl.getInstance().openSession(new Mailbox(), new Mailbox(),
            md.getAddress(), md.getPort(), sendPort == -1 ? 0 : sendPort, md.getTtl(), url, 1, 90,
            RtpConstants.MEDIA_MSTAR_CONTROL, true, false, true, null, crypto, null);
        ControlBusProxy.getInstance().setConnection(session);
        return session;
    }

    public static SessionDescription read(String file) throws Exception {
        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader(new File(file)));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            text.append(line).append('\n');
        }
        in.close();
        return new SessionDescription(text.toString());
    }

    /** Sends to the group of the same name on every client of the session. */
    public void send(String text, String scope, String group) {
        bus.sendMessage(text, "*", scope, group, "*");
    }

    /** Waits for a message with the command and argument. */
    public synchronized boolean await(String command, String argument, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < received.size(); i++) {
                Message m = (Message) received.elementAt(i);
                if (m.command.equals(command) && argument.equals(m.argument)) {
                    received.removeAllElements();
                    return true;
                }
            }
            wait(100);
        }
        return false;
    }

    public synchronized Object combine(Object item, Object data) {
        Message m = (Message) item;
        if (m.command.equals("chat")) {
            bus.sendRaw("chat-ack " + m.argument, m.sourceHost + "/" + m.sourceApp + "/" + m.sourceGroup + "/" + m.sourceNode);
        }
        received.addElement(m);
        notifyAll();
        return null;
    }

    /**
     * Starts a peer JVM with the given system properties ("name=value") and arguments, and
     * waits for its "ready" line.
     */
    public static Process start(String[] props, String[] args) throws Exception {
        Vector cmd = new Vector();
        cmd.addElement(System.getProperty("java.home") + "/bin/java");
        cmd.addElement("-cp");
        cmd.addElement(System.getProperty("java.class.path"));
        for (int i = 0; i < props.length; i++) {
            cmd.addElement("-D" + props[i]);
        }
        cmd.addElement(SessionPeer.class.getName());
        for (int i = 0; i < args.length; i++) {
            cmd.addElement(args[i]);
        }
        Process p = new ProcessBuilder((String[]) cmd.toArray(new String[0])).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line = out.readLine(); line != null && !line.equals("ready"); line = out.readLine()) {
        }
        new Thread() {
            public void run() {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        return p;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            join(read(args[0]));
        }
        new SessionPeer("Peer");
        System.out.println("ready");
        System.out.flush();
        Thread.sleep(Long.MAX_VALUE);
    }
}
