/*
 * Wraps a SIP session stack so the rest of the program can place, accept and end calls. The
 * constructor reads properties (bind address, NAT public address and ports, outbound proxy,
 * server, identity), configures and starts the SipSession with this agent as its listener, and can
 * register with the server, blocking until onRegistered notifies registerLock or the wait runs
 * out. makeCall and onCallReceived both attach this agent as the call's listener, so onCallEvent
 * later either joins the media session or hands terminal states to onCallDisconnected, which
 * records history, frees RTP ports and leaves the session. INSTANCE holds the most recently
 * constructed agent and is what the static shutdown helpers act on.
 */
package unnamed;

import java.awt.Component;
import java.io.FileInputStream;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.swing.JOptionPane;

/**
 * Wraps the SIP communication stack and handles calls, registration and SIP
 * events.
 */
public class SipAgent
        implements SipAgentApi, SipEventListener, CallEventListener,
        Combiner, SipCallRegistry {

    // ////////////////////////////////////////////////////////////// Constants

    public static final int DEFAULT_SIP_PORT = 5060;

    public static final boolean ENABLED = true;

    public static final String APP_NAME = "Conference Manager 3.5";
    public static final String CALL_VIA_RTPPROXY_PROP = "sip_call_via_rtpproxy";
    public static final String CALL_FROM_PORTAL_PROP = "sip_call_from_portal";
    public static final String PORTAL_SID_PROP = "sip_portal_sid";
    public static final String RING_SOUND_FILE = "ring.wav";
    public static final boolean VERBOSE = false;

    // ///////////////////////////////////////////// Class and instance members

    public static SipAgent INSTANCE;

    private static Hashtable cache;
    public static Properties defaultProperties;
    private static SipProvider sipProvider;
    private static SipStack sipStack;
    private static long timestamp;
    private static long counter;

    private static int stateIdle = 0;
    private static int stateActive = 1;
    private static boolean callTraceEnabled = false;
    private static boolean debugChecked = false;
    private static boolean debugEnabled;
    
    private AddressFactory addressFactory = null;
    private boolean stopping;
    /**
     * Set to true by onRegistered and to false by onUnregistered, both under registerLock; the
     * constructor reads it after its registration wait, and unregister and showStatus read it as
     * well.
     */
    public boolean registered = false;
    /**
     * Monitor the constructor waits on during automatic registration; onRegistered notifies it to
     * end that wait early.
     */
    public Object registerLock;
    public FileInputStream configStream;
    private HeaderFactory headerFactory = null;
    private MessageFactory messageFactory = null;
    public SipSessionHandler listener;
    public String localHost;
    /**
     * Handle returned by TimerService.schedule; it is non-null only while the idle check is
     * scheduled and is changed only inside the synchronized startIdleTimer and stopIdleTimer.
     */
    private Object idleTimer;
    public String serverHost;
    private String bindAddress;     // Inbound IP
    public String registrarHost;
    public String contact;
    public String identity = null;
    public String userName;
    private ChallengeHandler stackListener;
    private String sipTag = null;
    private SipCall currentCall = null;
    /**
     * May stay null; when it is null, canUsePort accepts every port and releaseRtpPorts returns
     * without doing anything.
     */
    private PortManager rtpPortRange;
    public SipSession stack;
    /**
     * Only unicast calls joined in onCallEvent are added here; entries are removed by
     * onCallDisconnected and endAllCalls.
     */
    private Vector activeCalls;

    private boolean natEnabled = false;
    /**
     * Read from the stack's listening point after the stack has started.
     */
    public int port; // Incoming port
    private int natDataPort;
    private String natPublicIp;
    private int pendingCount;
    private int callCount;


    // ///////////////////////////////////////////////////////// Class methods

    public static void shutdown() {
        if (isDebug()) {
            System.out.println("Jainsipagent terminating");
        }
        if (INSTANCE != null) {
            INSTANCE.unregister();
            INSTANCE.endAllCalls();
        }
    }

    public static void terminateAllCalls() {
        if (isDebug()) {
            System.out.println("Jainsipagent terminating all calls");
        }
        if (INSTANCE != null) {
            INSTANCE.endAllCalls();
        }
    }

    public static SipAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the system property only on the first call and caches the result; any value, including
     * an empty one, turns debugging on.
     */
    public static boolean isDebug() {
        if (!debugChecked) {
            debugChecked = true;
            if (System.getProperty("mstar.sipagent.debug") != null) {
                debugEnabled = true;
                System.err.println("JainSipAgent debug enabled");
            } else {
                debugEnabled = false;
            }
        }
        return debugEnabled;
    }

    /**
     * Marks the flag as checked, so the system property is never consulted once this has been
     * called.
     */
    public static void setDebug(boolean useDebug) {
        debugChecked = true;
        debugEnabled = useDebug;
    }

    // //////////////////////////////////////////////////////////// Constructor
    

    /**
     * Constructs a SIP agent.
     */
    public SipAgent(Properties properties)
    throws CommunicationsException {
        this(null, properties);
    }

    public SipAgent(SipSessionHandler listener)
    throws CommunicationsException {
        this(listener, loadDefaultProperties());
    }

    public SipAgent(
            SipSessionHandler sipFacade,
            Properties properties)
    throws CommunicationsException {
        this(sipFacade, properties, null);
    }

    public SipAgent(
            SipSessionHandler sipFacade,
            Properties properties,
            PortManager portManager) throws CommunicationsException {
        // When the global flag is false the constructor returns at once, leaving stack,
        // activeCalls and registerLock null, so the other instance methods must not be used on
        // such an agent.
        if (!GlobalFlag.getValue()) {
            return;
        }
        this.rtpPortRange = portManager;
        stack = new SipSession();
        listener = sipFacade;
        // INSTANCE is assigned before the stack starts, so it still points at this agent if start
        // or registration later throws.
        INSTANCE = this;
        activeCalls = new Vector();
        registerLock = new Object();
        String s = properties.getProperty("prineto.sip.bindaddress");
        if (s != null && !"0.0.0.0".equals(s)) {
            bindAddress = s;
        } else {
            bindAddress = NetworkAddresses.getDefaultAddress();
        }
        stack.setBindAddress(bindAddress);

        String enableNAT = properties.getProperty("prineto.sip.nat");
        // Uses a prefix test, so any value that begins with "true" turns NAT handling on.
        if (enableNAT != null && enableNAT.startsWith("true")) {
            String publicIP = properties.getProperty("prineto.sip.publicnatip");
            if (publicIP == null) {
                System.err.println(
                        "NAT enabled but no public IP information.");
                System.err.println("Please set prineto.sip.publicnatip=");
            }
            String tmp = properties.getProperty("prineto.sip.publicnatport");
            int signallingPort = -1;
            if (tmp != null) {
                try {
                    // A value that does not parse leaves -1 after the stack trace is printed, and
                    // that keeps NAT off below.
                    signallingPort = (new Integer(tmp)).intValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                System.err.println(
                        "NAT enabled but no public port information");
                System.err.println("Please set prineto.sip.publicnatport=");
            }
            tmp = properties.getProperty("prineto.sip.publicnatdataport");
            int dataPort = -1;
            if (tmp != null) {
                try {
                    dataPort = (new Integer(tmp)).intValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                System.err.println(
                        "NAT enabled but no public port information");
                System.err.println(
                        "Please set prineto.sip.publicnatdataport=");
            }
            tmp = properties.getProperty("prineto.sip.publicnatdataportlast");
            int dataPortLast = -1;
            if (tmp != null) {
                try {
                    dataPortLast = (new Integer(tmp)).intValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Without an explicit last data port the range covers just the next port: a data port
            // of 40000 gives 40000 to 40001.
            if (dataPortLast == -1) {
                dataPortLast = dataPort + 1;
            }
            // NAT is configured only when the public IP, signalling port and data port were all
            // found and parsed; otherwise the messages above are printed and the NAT settings are
            // ignored.
            if (publicIP != null && dataPort != -1 && signallingPort != -1) {
                stack.setNatEnabled(true);
                stack.setPublicPort(signallingPort);
                stack.setPublicAddress(publicIP);
                natEnabled = true;
                natPublicIp = publicIP;
                natDataPort = dataPort;
                // A port manager passed in by the caller takes precedence over the range built
                // from the NAT data ports.
                if (portManager == null) {
                    rtpPortRange = new PortManager(dataPort, dataPortLast);
                }
                if (isDebug()) {
                    System.err.println(
                            "NAT enabled: " + publicIP + " " + signallingPort
                            + " " + dataPort + ":" + dataPortLast);
                }
            }
        }
        // Proxy strings are normalised to host:port/transport. For example
        // "SIP:Proxy.host:5070/TCP" is lowercased, loses its "sip:" prefix, splits off "tcp" and
        // then "5070", giving "proxy.host:5070/tcp"; a bare "proxy.host" becomes
        // "proxy.host:5060/UDP".
        String tmp = properties.getProperty("prineto.sip.proxy");
        String proxyPort = "5060";
        String transport = "UDP";
        if (tmp != null && tmp.length() > 0) {
            tmp = tmp.toLowerCase();
            if (tmp.startsWith("sip:")) {
                tmp = tmp.substring(4);
            }
            // The transport is split off first so the colon search below sees only host and port;
            // a slash or colon in the first position is not treated as a separator.
            int i = tmp.indexOf("/");
            if (i > 0) {
                transport = tmp.substring(i + 1);
                tmp = tmp.substring(0, i);
            }
            i = tmp.indexOf(":");
            if (i > 0) {
                proxyPort = tmp.substring(i + 1);
                tmp = tmp.substring(0, i);
            }
            stack.setOutboundProxy(tmp + ":" + proxyPort + "/" + transport);
        }
        // The listener is added before start so that no event raised once the stack is running is
        // missed.
        stack.addSipListener(this);
        try {
            stack.start();
        } catch (CommunicationsException e) {
            System.err.println(
                    "An exception occurred while initializing communication stack!\n"
                    + "You won't be able to send or receive calls.\n"
                    + e);
            // The failure is logged and rethrown, so construction fails with the stack not
            // started.
            throw e;
        }
        boolean autoRegister = false;
        tmp = properties.getProperty("prineto.sip.register");
        if (tmp != null && tmp.equals("true")) {
            autoRegister = true;
        }
        // Read only after start, once the listening point has been created.
        port = stack.getListeningPoint().getPort();
        // The user.name system property wins; the configured user name is used only when that
        // property is empty, and only that fallback is cut at its first space, so "Ann Lee"
        // becomes "Ann".
        userName = System.getProperty("user.name");
        if (userName == null || userName.length() == 0) {
            userName = properties.getProperty("prineto.user.name");
            if (userName == null || userName.length() == 0) {
                userName = "unknown";
            } else {
                int i = userName.indexOf(" ");
                if (i > -1) {
                    userName = userName.substring(0, i);
                }
            }
        }
        stack.setUserName(userName);
        localHost = bindAddress;
        if (isDebug()) {
            if (port != SipSession.DEFAULT_PORT) {
                System.err.println(
                        ">>>>> Direct SIPURL: " + userName + "@" + localHost + ":" + port + " <<<<<");
            } else {
                System.err.println(
                        ">>>>> Direct SIPURL: " + userName + "@" + localHost + " <<<<<");
            }
        }
        stackListener = new ChallengeHandler(this, properties);
        stack.setChallengeHandler(stackListener);
        serverHost = properties.getProperty("prineto.sip.server");
        // Only a lowercase "sip:" prefix is removed here, whereas the identity below is checked
        // without regard to case.
        if (serverHost != null && serverHost.startsWith("sip:")) {
            serverHost = serverHost.substring(4);
        }
        if (isDebug()) {
            System.err.println("sipserver: " + serverHost);
        }

        // Identity defaults to user@localHost, loses any "sip:" prefix, and gains "@" plus the
        // server host when it has no "@"; for example "sip:bob" becomes "bob" and then "bob@"
        // followed by the server.
        identity = properties.getProperty("prineto.sip.identity");
        if (identity == null || identity.length() < 1) {
            identity = userName + "@" + localHost;
        }
        if (identity.toLowerCase().startsWith("sip:")) {
            identity = identity.substring(4);
        }
        if (identity.indexOf("@") < 0) {
            identity = identity + "@" + serverHost;
        }
        // makeCall also uses registrarHost to complete call targets that have no host part.
        registrarHost = serverHost;
        stack.setIdentity(identity);
        if (isDebug()) {
            System.out.println("registername: " + identity);
        }
        if (autoRegister) {
            // The REGISTER request goes out before the lock is taken; onRegistered sets registered
            // and notifies registerLock when the server confirms.
            stack.register(serverHost);
            /*
             * Block until the registration is complete or the wait times out.
             */
            synchronized (registerLock) {
                if (isDebug()) {
                    System.out.println("synchronous register enabled.");
                }
                try {
                    // Waits at most 10000 ms; the notify in onRegistered ends the wait sooner.
                    registerLock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isDebug()) {
                    System.out.println(
                            "synchronous register completed: " + registered);
                }
            }
            try {
                // A further 2.5 s pause follows the wait whether or not registration has already
                // succeeded.
                Thread.sleep(2500);
            } catch (Exception e) {
            }
            // If registration never succeeded, the stack is stopped and construction fails.
            if (!registered) {
                stop();
                throw new CommunicationsException(
                        "Failed to register.");
            }
        }
    }

    /**
     * Loads the default values used by the sip stack.
     * 
     * @return the default properties, read once from the settings
     */
    public static Properties loadDefaultProperties() {
        // Built once and then cached, so later changes to the settings are not seen. Only the
        // listed keys are copied, so proxy, last data port and user name always take their
        // built-in defaults on this path.
        if (defaultProperties == null) {
            Properties prop = new Properties();
            String[] param = {
                "prineto.sip.bindaddress",
                "prineto.sip.nat",
                "prineto.sip.publicnatip",
                "prineto.sip.publicnatport",
                "prineto.sip.publicnatdataport",
                "prineto.sip.register",
                "prineto.sip.server",
                "prineto.sip.identity",
                "prineto.sip.credentials"
            };
            // Only keys the preference store actually holds are copied, so the constructor's own
            // fallbacks apply to every key that is missing.
            PreferenceStore prefs = PreferenceStore.getInstance();
            for (int i = 0; i < param.length; i++) {
                if (prefs.hasValue(param[i])) {
                    prop.setProperty(param[i], prefs.getValue(param[i]));
                }
            }
            defaultProperties = prop;
        }
        return defaultProperties;
    }

    /**
     * Unregister the user at the SIP proxy.
     */
    public boolean unregister() {
        if (isDebug()) {
            System.out.println("Unregister called");
        }
        if (registered) {
            try {
                return stack.unregister();
            } catch (CommunicationsException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds the SDP for an invitation; the UI based invite itself is disabled.
     */
    public void invite(Component parent, SessionDescription current, boolean twoWay) {
        boolean audioEnabled = true;
        boolean videoEnabled = false;
        SessionDescription sdp = null;
        // The NAT public address is passed only when the constructor fully configured NAT;
        // otherwise null is passed along with the same port range and bind address.
        if (natEnabled) {
            sdp = SdpBuilder.buildSdp(
                    current,
                    twoWay,
                    audioEnabled,
                    videoEnabled,
                    natPublicIp,
                    rtpPortRange,
                    bindAddress);
        } else {
            sdp = SdpBuilder.buildSdp(
                    current,
                    twoWay,
                    audioEnabled,
                    videoEnabled,
                    null,
                    rtpPortRange,
                    bindAddress);
        }
        if (twoWay) {
            SessionDescription[] sdps = new SessionDescription[1];
            sdps[0] = sdp;
        } else {
            SessionDescription[] sdps = new SessionDescription[current != null ? 2 : 1];
            sdps[0] = sdp;
            if (current != null) {
                sdps[1] = current;
            }
        }
        System.err.println("UI based invite disabled for now");
    }

    /**
     * Builds the SDP to send from the given SDP and flags, then delegates; note that this overload
     * takes uri before displayname, while the one it calls takes the display name first.
     */
    public SipCall makeCall(SessionDescription sdp, boolean query,
                                            boolean isAccepting,
                                            boolean discContext,
                                            String uri, String displayname) {

        SessionDescription sdpToSend = null;
        if (natEnabled) {
            sdpToSend = SdpBuilder.buildSdp(sdp, query, isAccepting, discContext, natPublicIp, rtpPortRange, bindAddress);
        } else {
            sdpToSend = SdpBuilder.buildSdp(sdp, query, isAccepting, discContext, null, rtpPortRange, bindAddress);
        }
        return makeCall(displayname, uri, sdpToSend);
    }

    /**
     * This method is called when a NEW call is made.
     */
    public SipCall makeCall(
            String displayName,
            String url,
            SessionDescription sdp) {
            
        return makeCall(displayName, url, sdp, false);
    }

    /**
     * This method is called when a NEW call is made.
     */
    public SipCall makeCall(
            String displayName,
            String url,
            SessionDescription sdp,
            boolean called) {
        try {
            // A target with no host part gets the registrar host appended, so "1000" becomes
            // "1000@" followed by the server host; sdp must not be null, because only
            // CommunicationsException is caught here.
            if (url.indexOf("@") < 0) {
                url = url + "@" + registrarHost;
            }
            if (isDebug()) {
                System.err.println("Making call to: " + url);
            }
            // User attributes are added only when the SDP refers to an RTP proxy.
            if (SdpBuilder.hasRtpProxy(sdp)) {
                sdp = SdpBuilder.addUserAttributes(url, sdp);
            }
            SipCall call = null;
            call = stack.createCall(url, sdp.toString());
            // Attaching this agent as listener is what lets onCallEvent later join or tear down
            // the call.
            call.addCallListener(this);
            return call;
        } catch (CommunicationsException e) {
            // A stack failure reaches the caller only as a null return value.
            e.printStackTrace();
            return null;
        }
    }

    public void showStatus(Component parent) {
        StringBuffer status = new StringBuffer();
        status.append("Identity: <sip:" + userName + "@" + localHost);
        // A port of -1 is reported as not accepting calls; the default SIP port is left out of the
        // displayed identity.
        if (port == -1) {
            status.append(">\n");
            status.append("Not accepting calls.\n");
        } else {
            if (port != SipSession.DEFAULT_PORT) {
                status.append(":" + port);
            }
            status.append(">\n");
            status.append("Accepting calls on port: " + port + "\n");
        }
        if (registered) {
            status.append("Registered as <sip:" + identity + ">\n");
        } else {
            status.append("Not registered.\n");
        }
        // Lists only the calls in activeCalls, that is, joined unicast calls, not every call the
        // stack knows about.
        if (activeCalls.size() > 0) {
            status.append("In call with: ");
            if (activeCalls.size() > 1) {
                status.append("\n");
            }
            Enumeration e = activeCalls.elements();
            while (e.hasMoreElements()) {
                SipCall call = (SipCall) e.nextElement();
                status.append(call.getDisplayName() + " <" + call.getRemoteAddress() + ">\n");
            }
        } else {
            status.append("Not in call.\n");
        }
        JOptionPane.showMessageDialog(
                parent, status.toString(), "SIP Status",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Join the audio and/or videostream.
     */
    public void joinSession(SipCall call) {
        // Relies on the SDP that onCallEvent stored on the call; it clears the pending flag and
        // then passes that SDP to the call's session handler.
        SessionDescription sdp = call.getSdp();
        boolean error = false;
        boolean daddPresentation = false;
        if (error) {
            return;
        }

        call.setPending(false);
        if (daddPresentation) {
            return;
        }
        call.getSessionHandler().joinSIPSession(sdp, call);

    }

    public void endAllCalls() {
        // Enumerate a copy, since calls are removed from the vector in the loop
        Enumeration e = ((Vector) activeCalls.clone()).elements();
        while (e.hasMoreElements()) {
            SipCall call = (SipCall) e.nextElement();
            try {
                // A failed hang-up is only logged; the call is still removed from activeCalls.
                stack.hangUp(call.getCallId());
            } catch (CommunicationsException e1) {
                e1.printStackTrace();
            }
            activeCalls.remove(call);
        }
        // After the calls are ended, every RTP proxy session is stopped as well, if a proxy
        // manager exists.
        if (RtpProxyManager.getInstance() != null) {
            RtpProxyManager.getInstance().stopAll();
        }
    }

    public String getLocalAddress() {
        return identity + ":" + port;
    }

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public void hangUp(SipCall call) {
        try {
            stack.hangUp(call.getCallId());
        } catch (CommunicationsException e) {
            e.printStackTrace();
        }
    }

    public void acceptCall(final SipCall call, boolean isAccepting) {
        // 2 is the alerting state
        if (call.getState() != 2) {
            if (isDebug()) {
                System.err.println("Call not in ALERTING state!!");
            }
            // Prints the current stack trace even when debugging is off, which shows where the
            // out-of-state accept came from.
            new Exception().printStackTrace();
            return;
        }

        SessionDescription sdp = null;
        try {
            // The remote offer is rewritten for this user and host; null means no offered media
            // type is supported, and in that case the call is hung up after the dialog is shown.
            sdp = SdpBuilder.rewriteSdpFromString(call.getRemoteSdp(), userName, localHost);
            if (sdp == null) {
                JOptionPane.showMessageDialog(call.getSessionHandler().getSIPParentComponent(),
                        "We don't support any of the types in the invitation.\n"
                                + "Terminating call.",
                        "Call Status", JOptionPane.ERROR_MESSAGE);
                try {
                    stack.hangUp(call.getCallId());
                } catch (CommunicationsException e) {
                    e.printStackTrace();
                }
                return;
            }
        } catch (ProtocolException t) {
            t.printStackTrace();
            try {
                stack.hangUp(call.getCallId());
            } catch (CommunicationsException ce) {
                ce.printStackTrace();
            }
            return;
        }
        try {
            stack.answer(call.getCallId(), sdp.toString());
        } catch (CommunicationsException e) {
            e.printStackTrace();
        }
    }

    public String getCallState(CallId callId) {
        // Calls the stack no longer knows are looked up in CallHistory, which onCallDisconnected
        // fills with the final state text.
        SipCall call = stack.getCall(callId);
        if (call != null) {
            return call.getStateText();
        } else {
            return CallHistory.getInstance().lookup(callId);
        }
    }


    /** @return the call associated with the given id. */
    public SipCall getCall(CallId callId) {
        return this.stack.getCall(callId);
    }

    public SipCall[] getCalls() {
        return stack.getCalls();
    }

    public void endCall(CallId callId) {
        SipCall call = getCall(callId);
        try {
            // An unknown id, or a call already marked terminated, is ignored; marking it
            // terminated before the hang-up makes a repeated endCall return early.
            if (call == null || call.isTerminated()) {
                return;
            }
            call.setTerminated();
            this.stack.hangUp(callId);
        } catch (CommunicationsException e) {
            e.printStackTrace();
        }
    }

    public void stopIfIdle() {
        boolean keepAlive = false;
        if (isDebug()) {
            System.err.println("JainSipAgent.stopIfIdle: "
                    + getCalls().length);
        }
        SipCall[] calls = getCalls();
        // With no calls left, the agent unregisters; a true result keeps it alive on the idle
        // timer, while false stops the stack at once.
        if (calls.length == 0) {
            keepAlive = unregister();
            if (!keepAlive) {
                stop();
            }
        } else if (calls.length == 1 && SipCall.isTerminalState(calls[0].getState())) {
            keepAlive = true;
        }
        if (keepAlive) {
            startIdleTimer();
        } else {
            stopIdleTimer();
        }
    }

    public void stop() {
        if (isDebug()) {
            System.err.println("JainSipAgent.stop");
        }
        try {
            this.stack.stop();
        } catch (CommunicationsException ce) {
            if (isDebug()) {
                ce.printStackTrace();
            }
        }
        // The agent is removed from the service registry only if the stack really stopped; a
        // failed stop is logged when debugging and the agent stays registered.
        if (!isStackRunning()) {
            ServiceRegistry.getInstance().removeService(this);
        }
    }

    /**
     * Checks whether the communication stack is running at the moment.
     * @return <code>true</code>, if the communication stack is running;
     * <code>false</code>, otherwise
     */
    public boolean isStackRunning() {
        return this.stack.isRunning();
    }

    private synchronized void startIdleTimer() {
        if (idleTimer == null) {
            // This agent is handed to TimerService as the scheduled object; its combine method
            // re-runs stopIfIdle, and the null check keeps at most one handle alive.
            idleTimer = TimerService.getInstance().schedule(
                    this, null, 500, true);
        }
    }

    private synchronized void stopIdleTimer() {
        if (idleTimer != null) {
            TimerService.getInstance().cancel(idleTimer);
            idleTimer = null;
        }
    }

    public Object combine(Object lastObject, Object newObject) {
        // Both arguments are ignored; each call re-runs the idle check and returns null.
        stopIfIdle();
        return null;
    }

    public void onCallReceived(TypedSourceEvent event) {
        if (isDebug()) {
            System.err.println("CallReceived");
        }
        SipCall call = event.getTypedSource();
        // The dialog receives the call, the handler's parent component and this agent, and no
        // reference to it is kept here.
        final IncomingCallDialog dialog = new IncomingCallDialog(
                call, call.getSessionHandler().getSIPParentComponent(),
                SipAgent.this);
        // set this as a CallEventListener
        call.addCallListener(this);
    }

    public void onCallRejected(CallRejectedEvent event) {
        event.getMessageText();
        event.getToken();
        if (isDebug()) {
            System.err.println("An incoming call was rejected!\n" + event.getMessageText() + "\n" + event.getToken());
        }
    }

    public void onCallRejectedByPeer(CallRejectedEvent event) {
        event.getMessageText();
        event.getToken();
        if (isDebug()) {
            System.err.println("The calling party rejected your call!\n" + event.getMessageText() + "\n" + event.getToken());
        }
    }

    /**
     * Logs an incoming SIP MESSAGE when debugging is enabled.
     *
     * @param event the received message
     */
    public void onMessage(MessageEvent event) {
        String address = event.getFromUri();
        String sender = event.getFromDisplayName();
        String content = event.getBody();
        if (isDebug()) {
            System.err.println("Incoming MESSAGE\nYou received a MESSAGE\nFrom:    " + sender + "\n" +
                    "Address: " + address + "\n" +
                    "Message: " + content + "\n");
        }
    }

    public void onRegistered(ValueEvent event) {
        if (isDebug()) {
            System.err.println("We are registered. " + event.getValue());
        }
        // The flag is set under the same lock the constructor waits on, and notify wakes that
        // waiter.
        synchronized (registerLock) {
            registered = true;
            registerLock.notify();
        }
    }

    public void onRegistering(ValueEvent event) {
        if (isDebug()) {
            System.err.println("We are registering. " + event.getValue());
        }
    }

    public void onUnregistered(ValueEvent event) {
        if (isDebug()) {
            System.err.println("We are unregistered. " + event.getValue());
        }
        // Only the flag is cleared; there is no notify, because nothing waits on unregistration.
        synchronized (registerLock) {
            registered = false;
        }
    }

    /**
     * Logs a message the stack could not handle when debugging is enabled.
     *
     * @param event the unhandled message
     */
    public void onUnknownMessage(UnknownMessageEvent event) {
        if (isDebug()) {
            System.err.println(
                    "*********************************\n"
                    + "Unknown Communications Message\n"
                    + "SipManager didn't know how to handle the message " + event.getStartLine() + "\n"
                    + "in the current context!\n"
                    + event.getMessageText());
        }
    }

    public void onError(ErrorEvent event) {
        if (isDebug()) {
            System.err.println("SipManager encountered the following error\n"
                    + event.getThrowable().getMessage() + "\n"
                    + event.getThrowable());
        }
    }

    public void onCallEvent(FrameIndexEvent event) {
        SipCall call = event.getOwner();

        // Terminal states go to onCallDisconnected; a second index of 3 triggers joining, and all
        // other values are ignored.
        if (SipCall.isTerminalState(event.getSecondIndex())) {
            onCallDisconnected(call);
        } else if (event.getSecondIndex() == 3) {
            if (isDebug()) {
                System.err.println("Joining call.\n" + call.getRemoteSdp());
            }
            try {
                // The call's local SDP is treated as the offer and its remote SDP, if any, as the
                // answer.
                String offer = call.getLocalSdp();
                String answer = call.getRemoteSdp();
                boolean caller = !call.isIncoming();
                SessionDescription offerSdp = new SessionDescription(offer);
                SessionDescription answerSdp = null;
                if (answer != null) {
                    answerSdp = new SessionDescription(answer);
                }
                if (offerSdp.isMulticast()) {
                    // For multicast the caller, or any side with no remote SDP, joins with the
                    // local offer, while the called side joins with the remote SDP; multicast
                    // calls are not added to activeCalls.
                    if (caller || answerSdp == null) {
                        call.setSdp(offerSdp);
                        joinSession(call);
                    } else {
                        call.setSdp(answerSdp);
                        joinSession(call);
                    }
                } else {
                    SessionDescription sdp;
                    if (answerSdp == null) {
                        sdp = offerSdp;
                    } else {
                        // For unicast the two SDPs are merged when both exist, and the joined call
                        // is then tracked in activeCalls.
                        sdp = SdpBuilder.mergeSdp(offerSdp, answerSdp);
                    }
                    if (isDebug()) {
                        System.err.println("Merged: " + sdp);
                    }
                    call.setSdp(sdp);
                    joinSession(call);
                    activeCalls.add(call);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onCallDisconnected(SipCall call) {
        if (isDebug()) {
            System.err.println("CallDisconnected");
        }
        call.setTerminated();
        // A history entry is added only if none exists yet, so a later disconnect of the same call
        // keeps the first recorded state.
        if (CallHistory.getInstance().lookup(call.getCallId())
                == null) {
            CallHistory.getInstance().addEntry(
                    call.getCallId(), call.getStateText());
        }
        activeCalls.remove(call);
        releaseRtpPorts(call);
        // A joined session is left through its handler; otherwise only the call's RTP proxy
        // session, if any, is stopped.
        if (call.isSessionJoined()) {
            call.getSessionHandler().leaveSIPSession(call);
        } else {
            Object o = call.getProxySession();
            if (o != null && RtpProxyManager.getInstance() != null) {
                RtpProxyManager.getInstance().stopSession(o);
            }
        }
        // The proxy session reference is cleared in both branches, after any proxy session has
        // been stopped.
        call.setProxySession((Object) null);
        // Ending the main call also ends the session at its handler when it was never joined, and
        // then hangs up every other active call.
        if (call.isMainCall()) {
            if (!call.isSessionJoined()) {
                call.getSessionHandler().endCall(call);
            }
            endAllCalls();
        }
    }

    /**
     * Returns the media ports of the call to the port manager.
     */
    public void releaseRtpPorts(SipCall call) {
        if (rtpPortRange == null || call == null) {
            return;
        }
        // Falls back to parsing the raw SDP (the remote one for incoming calls, the local one
        // otherwise) when no SDP was stored on the call; if parsing fails, no port is returned.
        SessionDescription sdp = call.getSdp();
        if (sdp == null) {
            try {
                if (call.isIncoming()) {
                    sdp = new SessionDescription(call.getRemoteSdp());
                } else {
                    sdp = new SessionDescription(call.getLocalSdp());
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
                return;
            }
        }
        // Returns the port pair of each media description to the port manager.
        for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
            MediaDescription mediaDesc = sdp.mediaDescriptions[i];
            rtpPortRange.returnPortPair(mediaDesc.getPort());
        }
    }

    public boolean canUsePort(int port) {
        if (rtpPortRange == null) {
            return true;
        } else {
            // With a port manager, a port is usable only if the manager still holds its pair as
            // available.
            return rtpPortRange.hasAvailablePortPair(port);
        }
    }

    public boolean isAvailable() {
        return true;
    }

    public static void main(String[] args) {
        // Setting the global flag stops the constructor from returning early; with only a server
        // set, there is no automatic registration and NAT stays off.
        GlobalFlag.setValue(true);
        Properties props = new Properties();
        props.setProperty("prineto.sip.server", "public.example:9000");

        try {
            SipAgent agent = new SipAgent(null, props);
            for (int i = 0; i < 10; i++) {
                System.out.println();
            }
            System.err.println("Hej");
            // Any command-line argument selects the first call target; otherwise the second target
            // is called, with a different last flag.
            if (args.length > 0) {
                agent.makeCall(null, false, true, true, "1000@host.example", "Hej");
            } else {
                agent.makeCall(null, false, true, false, "5550100000", "Hej");
            }
            Thread.sleep(10000);
            System.err.println("bye");
            // Shuts down the current agent, then runs the idle check so the stack is stopped once
            // no calls remain.
            SipAgent.shutdown();
            agent.stopIfIdle();
            Thread.sleep(10000);
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
