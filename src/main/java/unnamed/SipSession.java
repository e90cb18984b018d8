package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;

/**
 * The SIP stack of the agent, on JAIN SIP: one UDP listening point, REGISTER, INVITE and its
 * answer, BYE, CANCEL, reject and MESSAGE. It keeps the calls and reports to its
 * SipEventListeners.
 */
public class SipSession implements SipListener {

    public static final int DEFAULT_PORT = 5060;

    private static Random random = new Random();

    private String bindAddress;
    private boolean natEnabled = false;
    private int publicPort;
    private String publicAddress;
    private String outboundProxy;
    private String userName;
    private String identity;
    private String registrar;
    private ChallengeHandler challengeHandler;
    private Vector listeners = new Vector();

    private SipStack sipStack;
    private SipProvider sipProvider;
    private ListeningPoint listeningPoint;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private boolean running = false;

    private CallIdHeader registerCallId;
    private long registerSeq = 0;
    private int callCount = 0;
    /** Calls by CallId, and by the Call-ID header of their messages. */
    private Hashtable calls = new Hashtable();
    private Hashtable callsBySipId = new Hashtable();

    public void setBindAddress(String address) {
        bindAddress = address;
    }

    public void setNatEnabled(boolean enabled) {
        natEnabled = enabled;
    }

    public void setPublicPort(int port) {
        publicPort = port;
    }

    public void setPublicAddress(String address) {
        publicAddress = address;
    }

    /** "host:port/transport", as javax.sip.OUTBOUND_PROXY takes it. */
    public void setOutboundProxy(String proxy) {
        outboundProxy = proxy;
    }

    public void setUserName(String name) {
        userName = name;
    }

    /** user@host, without "sip:". */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setChallengeHandler(ChallengeHandler handler) {
        challengeHandler = handler;
    }

    public void addSipListener(SipEventListener listener) {
        listeners.addElement(listener);
    }

    public ListeningPoint getListeningPoint() {
        return listeningPoint;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the stack on the bind address, on the first free port from DEFAULT_PORT on.
     */
    public void start() throws CommunicationsException {
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties p = new Properties();
            // A stopped stack cannot start again, so each start gets a stack of its own.
            p.setProperty("javax.sip.STACK_NAME",
                    "prineto-" + bindAddress + "-" + System.currentTimeMillis());
            if (outboundProxy != null) {
                p.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy);
            }
            sipStack = factory.createSipStack(p);
            addressFactory = factory.createAddressFactory();
            headerFactory = factory.createHeaderFactory();
            messageFactory = factory.createMessageFactory();
            for (int port = DEFAULT_PORT; listeningPoint == null; port++) {
                try {
                    listeningPoint = sipStack.createListeningPoint(bindAddress, port, "udp");
                } catch (InvalidArgumentException e) {
                    if (port >= DEFAULT_PORT + 10) {
                        throw e;
                    }
                }
            }
            sipProvider = sipStack.createSipProvider(listeningPoint);
            sipProvider.addSipListener(this);
            sipStack.start();
            running = true;
        } catch (Exception e) {
            throw new CommunicationsException("SIP stack: " + e);
        }
    }

    public void stop() throws CommunicationsException {
        if (sipStack != null) {
            sipStack.stop();
        }
        running = false;
    }

    // ///////////////////////////////////////////////////////////// Registration

    /** Registers the identity with the registrar at host[:port]. */
    public void register(String host) throws CommunicationsException {
        registrar = host;
        fireRegistration(0);
        sendRegister(3600);
    }

    /** @return true once the REGISTER that ends the registration is sent */
    public boolean unregister() throws CommunicationsException {
        sendRegister(0);
        return true;
    }

    private void sendRegister(int expires) throws CommunicationsException {
        try {
            Address me = addressFactory.createAddress("sip:" + identity);
            if (registerCallId == null) {
                registerCallId = sipProvider.getNewCallId();
            }
            Request request = createRequest(Request.REGISTER,
                    addressFactory.createURI("sip:" + registrar), me, me,
                    registerCallId, ++registerSeq);
            request.addHeader(headerFactory.createExpiresHeader(expires));
            sipProvider.getNewClientTransaction(request).sendRequest();
        } catch (Exception e) {
            throw new CommunicationsException("REGISTER: " + e);
        }
    }

    /** 0 registering, 1 registered, 2 unregistered. */
    private void fireRegistration(int what) {
        ValueEvent event = new ValueEvent(this, ValueEvent.TYPE_DEFAULT, "sip:" + identity, true);
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            SipEventListener l = (SipEventListener) e.nextElement();
            if (what == 0) {
                l.onRegistering(event);
            } else if (what == 1) {
                l.onRegistered(event);
            } else {
                l.onUnregistered(event);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////// Calls

    /** Sends an INVITE with the SDP to uri ("user@host[:port]", with or without "sip:"). */
    public SipCall createCall(String uri, String sdp) throws CommunicationsException {
        try {
            if (!uri.toLowerCase().startsWith("sip:")) {
                uri = "sip:" + uri;
            }
            Address to = addressFactory.createAddress(uri);
            Request request = createRequest(Request.INVITE, to.getURI(),
                    addressFactory.createAddress("sip:" + identity), to,
                    sipProvider.getNewCallId(), 1);
            request.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            ClientTransaction tx = sipProvider.getNewClientTransaction(request);
            SipCall call = addCall(request, false);
            call.localSdp = sdp;
            call.clientTransaction = tx;
            call.dialog = tx.getDialog();
            call.setState(SipCall.DIALING);
            tx.sendRequest();
            return call;
        } catch (Exception e) {
            throw new CommunicationsException("INVITE: " + e);
        }
    }

    /** Answers an alerting incoming call with 200 and the SDP. */
    public void answer(CallId callId, String sdp) throws CommunicationsException {
        SipCall call = getCall(callId);
        try {
            Response response = createResponse(Response.OK, call);
            response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
            call.localSdp = sdp;
            call.serverTransaction.sendResponse(response);
        } catch (Exception e) {
            throw new CommunicationsException("answer: " + e);
        }
    }

    /**
     * Ends the call as its state requires: BYE when connected, a refusal (603) of an incoming
     * call that is not answered, CANCEL of an outgoing call that is not answered.
     */
    public void hangUp(CallId callId) throws CommunicationsException {
        SipCall call = getCall(callId);
        if (call == null || !call.isActive()) {
            return;
        }
        try {
            if (call.getState() == SipCall.CONNECTED) {
                Request bye = call.dialog.createRequest(Request.BYE);
                call.dialog.sendRequest(sipProvider.getNewClientTransaction(bye));
            } else if (call.isIncoming()) {
                Response response = createResponse(Response.DECLINE, call);
                call.serverTransaction.sendResponse(response);
                CallRejectedEvent event = new CallRejectedEvent(response.getReasonPhrase(), response);
                Enumeration e = ((Vector) listeners.clone()).elements();
                while (e.hasMoreElements()) {
                    ((SipEventListener) e.nextElement()).onCallRejected(event);
                }
            } else {
                Request cancel = call.clientTransaction.createCancel();
                sipProvider.getNewClientTransaction(cancel).sendRequest();
            }
        } catch (Exception e) {
            throw new CommunicationsException("hang up: " + e);
        } finally {
            call.setState(SipCall.DISCONNECTED);
        }
    }

    public SipCall getCall(CallId callId) {
        return (SipCall) calls.get(callId);
    }

    public SipCall[] getCalls() {
        synchronized (calls) {
            SipCall[] result = new SipCall[calls.size()];
            Enumeration e = calls.elements();
            for (int i = 0; i < result.length; i++) {
                result[i] = (SipCall) e.nextElement();
            }
            return result;
        }
    }

    /**
     * A new call follows the listeners that also listen to calls from its start, so no change of
     * state comes before they do.
     */
    private SipCall addCall(Request request, boolean incoming) {
        SipCall call = new SipCall();
        Address remote = incoming
                ? ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress()
                : ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
        synchronized (calls) {
            call.callId = new CallId(++callCount);
            call.sipCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            call.localTag = incoming ? newTag()
                    : ((FromHeader) request.getHeader(FromHeader.NAME)).getTag();
            call.incoming = incoming;
            call.uri = remote.getURI().toString();
            call.displayName = remote.getDisplayName() != null ? remote.getDisplayName()
                    : remote.getURI().toString();
            call.remoteAddress = call.uri;
            call.mainCall = true;
            SipCall[] others = getCalls();
            for (int i = 0; i < others.length; i++) {
                if (others[i].isActive()) {
                    call.mainCall = false;
                }
            }
            calls.put(call.callId, call);
            callsBySipId.put(call.sipCallId, call);
        }
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            Object l = e.nextElement();
            if (l instanceof CallEventListener) {
                call.addCallListener((CallEventListener) l);
            }
        }
        return call;
    }

    private SipCall findCall(Message message) {
        return (SipCall) callsBySipId.get(
                ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId());
    }

    private static String newTag() {
        return Integer.toHexString(random.nextInt());
    }

    // ////////////////////////////////////////////////////////////// Messages

    private ContactHeader createContact() throws Exception {
        String host = natEnabled ? publicAddress : bindAddress;
        int port = natEnabled ? publicPort : listeningPoint.getPort();
        return headerFactory.createContactHeader(
                addressFactory.createAddress("sip:" + userName + "@" + host + ":" + port));
    }

    private Request createRequest(String method, URI requestUri, Address from, Address to,
                                  CallIdHeader callId, long seq) throws Exception {
        Vector via = new Vector();
        via.addElement(headerFactory.createViaHeader(
                natEnabled ? publicAddress : bindAddress,
                natEnabled ? publicPort : listeningPoint.getPort(), "udp", null));
        Request request = messageFactory.createRequest(requestUri, method, callId,
                headerFactory.createCSeqHeader(seq, method),
                headerFactory.createFromHeader(from, newTag()),
                headerFactory.createToHeader(to, null),
                via, headerFactory.createMaxForwardsHeader(70));
        request.addHeader(createContact());
        return request;
    }

    /** A response to the INVITE of an incoming call, with the call's tag. */
    private Response createResponse(int code, SipCall call) throws Exception {
        Response response = messageFactory.createResponse(code, call.serverTransaction.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.localTag);
        response.addHeader(createContact());
        return response;
    }

    private void respond(RequestEvent event, int code) throws Exception {
        ServerTransaction tx = event.getServerTransaction();
        if (tx == null) {
            tx = sipProvider.getNewServerTransaction(event.getRequest());
        }
        tx.sendResponse(messageFactory.createResponse(code, event.getRequest()));
    }

    private void fireError(Throwable t) {
        ErrorEvent event = new ErrorEvent(t);
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SipEventListener) e.nextElement()).onError(event);
        }
    }

    // //////////////////////////////////////////////////////////// SipListener

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        SipCall call = findCall(request);
        try {
            if (method.equals(Request.INVITE) && call == null) {
                ServerTransaction tx = event.getServerTransaction();
                if (tx == null) {
                    tx = sipProvider.getNewServerTransaction(request);
                }
                call = addCall(request, true);
                call.serverTransaction = tx;
                ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
                if (contact != null) {
                    call.remoteAddress = contact.getAddress().getURI().toString();
                }
                if (request.getRawContent() != null) {
                    call.remoteSdp = new String(request.getRawContent());
                }
                tx.sendResponse(createResponse(Response.RINGING, call));
                call.dialog = tx.getDialog();
                call.setState(SipCall.ALERTING);
                TypedSourceEvent received = new TypedSourceEvent(call);
                Enumeration e = ((Vector) listeners.clone()).elements();
                while (e.hasMoreElements()) {
                    ((SipEventListener) e.nextElement()).onCallReceived(received);
                }
            } else if (method.equals(Request.ACK)) {
                if (call != null && call.getState() == SipCall.ALERTING) {
                    call.setState(SipCall.CONNECTED);
                }
            } else if (method.equals(Request.BYE) && call != null) {
                respond(event, Response.OK);
                call.setState(SipCall.DISCONNECTED);
            } else if (method.equals(Request.CANCEL) && call != null) {
                respond(event, Response.OK);
                if (call.isIncoming() && call.isActive()) {
                    call.serverTransaction.sendResponse(
                            createResponse(Response.REQUEST_TERMINATED, call));
                }
                call.setState(SipCall.DISCONNECTED);
            } else if (method.equals(Request.MESSAGE)) {
                respond(event, Response.OK);
                MessageEvent message = new MessageEvent(request);
                Enumeration e = ((Vector) listeners.clone()).elements();
                while (e.hasMoreElements()) {
                    ((SipEventListener) e.nextElement()).onMessage(message);
                }
            } else {
                respond(event, Response.METHOD_NOT_ALLOWED);
                fireUnknown(request);
            }
        } catch (Exception e) {
            fireError(e);
        }
    }

    private void fireUnknown(Message message) {
        UnknownMessageEvent unknown = new UnknownMessageEvent(message);
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SipEventListener) e.nextElement()).onUnknownMessage(unknown);
        }
    }

    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction tx = event.getClientTransaction();
        int code = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        SipCall call = findCall(response);
        // A retransmitted answer has no transaction; the stack has already acknowledged it.
        if (tx == null) {
            return;
        }
        try {
            // A request that already carried credentials and is challenged again has failed.
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && tx.getRequest().getHeader(AuthorizationHeader.NAME) == null
                    && tx.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
                ClientTransaction retry = ((SipStackExt) sipStack)
                        .getAuthenticationHelper(challengeHandler, headerFactory)
                        .handleChallenge(response, tx, sipProvider, 5);
                if (call != null) {
                    call.clientTransaction = retry;
                }
                retry.sendRequest();
            } else if (method.equals(Request.REGISTER)) {
                if (code >= 300) {
                    fireError(new CommunicationsException(
                            "REGISTER: " + code + " " + response.getReasonPhrase()));
                } else if (code >= 200) {
                    ExpiresHeader expires = (ExpiresHeader) tx.getRequest().getHeader(ExpiresHeader.NAME);
                    fireRegistration(expires.getExpires() == 0 ? 2 : 1);
                }
            } else if (method.equals(Request.INVITE) && call != null) {
                if (code > 100 && code < 200) {
                    call.setState(SipCall.ALERTING);
                } else if (code >= 200 && code < 300) {
                    Dialog dialog = event.getDialog();
                    dialog.sendAck(dialog.createAck(
                            ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                    call.dialog = dialog;
                    ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
                    if (contact != null) {
                        call.remoteAddress = contact.getAddress().getURI().toString();
                    }
                    if (response.getRawContent() != null) {
                        call.remoteSdp = new String(response.getRawContent());
                    }
                    call.setState(SipCall.CONNECTED);
                } else if (code >= 300) {
                    boolean wasActive = call.isActive();
                    call.setState(SipCall.FAILED);
                    if (wasActive) {
                        CallRejectedEvent rejected = new CallRejectedEvent(response.getReasonPhrase(), response);
                        Enumeration e = ((Vector) listeners.clone()).elements();
                        while (e.hasMoreElements()) {
                            ((SipEventListener) e.nextElement()).onCallRejectedByPeer(rejected);
                        }
                    }
                }
            } else if (code >= 300) {
                fireUnknown(response);
            }
        } catch (Exception e) {
            fireError(e);
        }
    }

    public void processTimeout(TimeoutEvent event) {
        Request request = event.isServerTransaction()
                ? event.getServerTransaction().getRequest()
                : event.getClientTransaction().getRequest();
        SipCall call = findCall(request);
        if (call != null && request.getMethod().equals(Request.INVITE)) {
            call.setState(SipCall.FAILED);
        }
        fireError(new CommunicationsException("Timeout: " + request.getMethod()));
    }

    public void processIOException(IOExceptionEvent event) {
        fireError(new CommunicationsException(
                "I/O error with " + event.getHost() + ":" + event.getPort()));
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    /** The stack forgets a call once its dialog is over. */
    public void processDialogTerminated(DialogTerminatedEvent event) {
        SipCall call = (SipCall) callsBySipId.remove(event.getDialog().getCallId().getCallId());
        if (call != null) {
            calls.remove(call.callId);
        }
    }
}
