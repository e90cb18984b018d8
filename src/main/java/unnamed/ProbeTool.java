package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Probes the ways to the media servers of a portal session (the a=probe lines) and tells which
 * of them answer, in the order of their answers.
 */
public class ProbeTool {

    /** How long the answers are awaited. */
    public static final int WAIT_MS = 1500;

    private Vector requests = new Vector();
    private Vector handlers = new Vector();
    private ProgressListener listener;

    public ProbeTool(SessionDescription sdp, ProgressListener listener) {
        this(SessionDescription.filterAttributes(sdp.attributes, "probe:"));
        this.listener = listener;
    }

    public ProbeTool(String[] lines) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            try {
                requests.addElement(new ProbeRequest(lines[i], 0));
            } catch (RuntimeException e) {
                System.err.println("ProbeTool: bad probe line " + lines[i]);
            }
        }
    }

    /**
     * Sends the probes and waits for the answers. The listener's progress dialog may cancel.
     */
    public Vector getPreferredHosts() {
        for (int i = 0; i < requests.size(); i++) {
            ProbeRequest request = (ProbeRequest) requests.elementAt(i);
            ProbeHandler handler = null;
            for (int j = 0; j < handlers.size() && handler == null; j++) {
                if (((ProbeHandler) handlers.elementAt(j)).isCompatible(request)) {
                    handler = (ProbeHandler) handlers.elementAt(j);
                }
            }
            try {
                if (handler == null) {
                    handler = new ProbeHandler(request);
                    handlers.addElement(handler);
                }
                handler.probe(request);
            } catch (IOException e) {
                System.err.println("ProbeTool: " + e);
            }
        }
        Vector hosts = new Vector();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end && hosts.size() < requests.size()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (listener != null && listener.handleEvent(1, 1) < 0) {
                break;
            }
            for (int j = 0; j < handlers.size(); j++) {
                Vector received = ((ProbeHandler) handlers.elementAt(j)).getReceived();
                for (int k = 0; k < received.size(); k++) {
                    int id = ((ProbeRequest) received.elementAt(k)).getSessionId();
                    for (int i = 0; i < requests.size(); i++) {
                        ProbeRequest request = (ProbeRequest) requests.elementAt(i);
                        if (request.getSessionId() == id && !hosts.contains(request)) {
                            hosts.addElement(request);
                        }
                    }
                }
            }
        }
        cancel();
        return hosts;
    }

    public void cancel() {
        for (int j = 0; j < handlers.size(); j++) {
            ((ProbeHandler) handlers.elementAt(j)).stop();
        }
        handlers.removeAllElements();
    }
}
