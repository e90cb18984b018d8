package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

/**
 * One SIP call as SipSession runs it: the remote party, both SDPs and the state. Every change of
 * state goes to the call's listeners as a FrameIndexEvent (old state, new state).
 */
public class SipCall {

    public static final int READY = 0;
    public static final int DIALING = 1;
    public static final int ALERTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTED = 4;
    public static final int FAILED = 5;

    private static final String[] STATE_TEXT = {
        "Ready", "Dialing", "Alerting", "Connected", "Disconnected", "Failed"
    };

    // Set by SipSession
    CallId callId;
    String sipCallId;
    String localTag;
    boolean incoming;
    boolean mainCall;
    String uri;
    String displayName;
    String remoteAddress;
    String localSdp;
    String remoteSdp;
    Dialog dialog;
    ClientTransaction clientTransaction;
    ServerTransaction serverTransaction;

    private int state = READY;
    private SessionDescription sdp;
    private boolean terminated = false;
    private boolean pending = true;
    private Object proxySession;
    private Vector listeners = new Vector();

    public static boolean isTerminalState(int state) {
        return state >= DISCONNECTED;
    }

    public void addCallListener(CallEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * A terminal state is final; a state equal to the current one is not reported again.
     */
    void setState(int newState) {
        int oldState = state;
        if (oldState == newState || isTerminalState(oldState)) {
            return;
        }
        state = newState;
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((CallEventListener) e.nextElement()).onCallEvent(
                    new FrameIndexEvent(this, oldState, newState));
        }
    }

    public int getState() {
        return state;
    }

    public String getStateText() {
        return STATE_TEXT[state];
    }

    public CallId getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUri() {
        return uri;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getLocalSdp() {
        return localSdp;
    }

    public String getRemoteSdp() {
        return remoteSdp;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    public void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    /** The handler of the one agent, which the program hands its session callbacks. */
    public SipSessionHandler getSessionHandler() {
        return SipAgent.getInstance().listener;
    }

    public boolean isActive() {
        return !isTerminalState(state);
    }

    public boolean isIncoming() {
        return incoming;
    }

    /** The call that came while no other call was live. */
    public boolean isMainCall() {
        return mainCall;
    }

    public boolean isSessionJoined() {
        return !pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated() {
        terminated = true;
    }

    public Object getProxySession() {
        return proxySession;
    }

    public void setProxySession(Object proxySession) {
        this.proxySession = proxySession;
    }
}
