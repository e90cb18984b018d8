package unnamed;

/**
 * <p>This class implements the callback of the CB-endpoint which exposes the
 * Control Bus to the outer world. It looks at an incoming or outgoing
 * Message to see if it needs to modify it, and if so does it and forwards it.
 *
 * <p>There is one hostCommon connection shared between all CB instances
 * running on the host. If static shutUp() is called before the instantiation
 * of the second and consequent proxies, then no warning is printed.
 */

public class ControlBusProxy
    implements Combiner
{
    // Input channel(s)

    public DatagramSession connection;
    public QueueWorker fromNetChannel;
    public QueueWorker commonChannel;

    // Name of Proxy Object

    public String proxyName;

    // Values used for verification purposes

    public String hostId;
    public String globalId;
    public String appId;

    public ControlBus endpoint;

    public boolean closed = false;

    private static final Object LOCK = new Object();
    /**
     * These static flags are shared by all proxies and are not guarded by LOCK. close() resets
     * them.
     */
    public static boolean firstInstance = true;
    public static boolean shutUpCalled = false;
    public static ControlBusProxy INSTANCE;

    /**
     * There is one hostlevel groupconnection for all ControlBus endpoints
     * with the same proxy.
     */

    public static DatagramSession hostCommonConnection = null;
    private MediaBandwidthManager flowControl;

    // ////////////////////////////////////////
    // /////////////CONSTRUCTORS //////////////
    // ////////////////////////////////////////
    public static ControlBusProxy getInstance()
    {
        // Lazily creates the singleton. The constructor also claims INSTANCE if it is unset or
        // closed, so the first proxy built by either path becomes the one returned here.
        synchronized (LOCK) {
            if (INSTANCE == null || INSTANCE.closed) {
                INSTANCE = new ControlBusProxy();
            }
        }
        return INSTANCE;
    }

    public ControlBusProxy()
    {
        // Warns when a second proxy is built, unless shutUp was called first.
        if (!firstInstance && !shutUpCalled) {
            System.err.println(
                "*****\n" +
                getClass().getName() + ": Do you know what you are" +
                " doing?\n" +
                "Did you intend to start two separate instances" +
                "if this class?\n" +
                "If yes, then call static CB.shutUp() before " +
                "creating the second Proxy.\n*****\n"
            );
        }
        firstInstance = false;
        // For getInstance() purposes

        synchronized (LOCK) {
            if (INSTANCE == null || INSTANCE.closed) {
                INSTANCE = this;
            }

            // The host-common session is static and opened by the first proxy only. If opening
            // fails, it stays null and combine refuses HostCommon sends.
            if (hostCommonConnection == null) {
                try {
                    hostCommonConnection =
                    NetControl.getInstance().openSession(
                        new Mailbox(), new Mailbox(),
                        "224.0.1.166",
                        7780,
                        7780,
                        0, null, 1,
                        93,
                        RtpConstants.MEDIA_CB, false, false, false,
                        null, null, null);

                    hostCommonConnection.config.updateField(
                        6,
                        "Sample Common Control Bus");

                    hostCommonConnection.setBlocking(false);
                    // Only the proxy that opened the shared session gets a commonChannel.
                    commonChannel =
                    new QueueWorker(
                        this, "fromNetHostCommon",
                        hostCommonConnection.eventSink
                    );
                }
                catch (Exception e) {
                    System.err.println(
                        "CB: HostCommonGroup instantiation failed!");
                    e.printStackTrace();
                }
            }
        }

        // instantiation of (client) part of the local endpoint
        endpoint = new ControlBus(
            this, "fromApp", "cb", hashCode(),
            "This is the Control Bus Proxy which proxies messages " +
            "from the internal CB-level to the outer levels and vice" +
            " versa.");

        // The ids are copied once. combine compares every message against these values.
        appId = endpoint.appId;
        hostId = endpoint.hostId;
        globalId = endpoint.localHost; 
    }

    /**
     * Attach appl supplied connection to the proxy, replacing the channel
     * of a previously attached one.
     */

    public void setConnection(DatagramSession connection)
    {
        // Re-setting the same session keeps the existing channel running. Passing null detaches
        // the session but leaves fromNetChannel and flowControl as they were.
        if (this.connection == connection) {
            return;
        }

        this.connection = connection;
        if (connection != null) {
            if (fromNetChannel != null) {
                // The old channel is stopped so that only one channel feeds "fromNet" callbacks.
                fromNetChannel.stop();
            }

            fromNetChannel =
                new QueueWorker(
                this, "fromNet", connection.eventSink);

            // flowControl is set only here, and combine uses it only when sending on this
            // connection.
            flowControl =
                BandwidthManager2.getInstance().
                getOrCreateManager(connection.getSessionName());
        }
    }

    /**
     * Returns the attached connection.
     */

    public DatagramSession getConnection()
    {
        return connection;
    }

    /**
     * Closes down Proxy Object
     */

    public void close()
    {
        // The endpoint is shut down first so that no further "fromApp" callbacks arrive. The
        // static host-common session is closed even if other proxies still use it. An exception
        // skips the remaining steps and leaves closed false.
        try {
            // Deattaches itself from endpoint
            endpoint.shutdown();

            // Closes input channel(s) but leaves the connection itself open
            if (fromNetChannel != null) {
                fromNetChannel.stop();
                fromNetChannel = null;
            }
            connection = null;

            if (commonChannel != null) {
                commonChannel.stop();
                commonChannel = null;
            }

            if (hostCommonConnection != null) {
                hostCommonConnection.close();
                hostCommonConnection = null;
            }
            // Initialize
            firstInstance = true;
            closed = true;
            shutUpCalled = false;

        }
        catch (Exception e) {
        }
    }

    public static void shutUp()
    {
        shutUpCalled = true;
    }

    // ////////////////////////////////////////
    // //////CALLBACK IMPLEMENTATION ////////
    // ////////////////////////////////////////
    /**
     * Forwards messages from the application ("fromApp") to the network and
     * delivers messages from the network ("fromNet...") to the endpoint.
     *
     * @param message the Message or the received packet
     * @param callback the callback name
     *
     * @return always null
     */
    public Object combine(Object message, Object callback)
    {
        // After close every callback is dropped.
        if (closed) {
            return null;
        }

        // callback must be a String; any other type throws ClassCastException here.
        if ( ( (String) callback).equals("fromApp")) {
            Message M = (Message) message;
            int how = -1;

            // Select send target

            DatagramSession targetSession = connection;
            // Host-common messages are rewritten to carry this hostId and then recomposed, so
            // toBytes reflects the change. The receiving side accepts HostCommon only when
            // destHost equals hostId.
            if (M.destApp.equalsIgnoreCase("HostCommon")) {
                if (hostCommonConnection == null) {
                    System.err.println(
                        "CB-proxy: Agent sending hostcommon message " +
                        "without hostcommon CB initiated." +
                        " Message not sent.\n" + M);
                    return null;
                }

                targetSession = hostCommonConnection;
                M.destHost = hostId; // override in order to pass-through
                M.sourceApp = "HostCommon";
                M.recompose();

            }
            else if (M.destHost.equalsIgnoreCase(hostId) ||
                M.destHost.equalsIgnoreCase(globalId)) {
                // Messages for this host addressed to this app, or to "App", never go onto the
                // network.
                if (M.destApp.equalsIgnoreCase(appId)) {
                    // the local app will not get a copy
                    return null;
                }
                else if (
                M.destApp.equalsIgnoreCase("App")) {
                    return null;
                }
            }
            else if (M.destHost.equals("*")) {
                // Broadcasts to "App" or "Host" are not sent either.
                if (M.destApp.equalsIgnoreCase(
                        "App")) {
                    return null;
                }
                else if (
                M.destApp.equalsIgnoreCase("Host")) {
                    return null;
                }
            }

            // Send message

            if (targetSession == null) {
                // With no connection attached, messages are dropped silently.
                return null;
            }
            byte[] msgData = M.toBytes();
            try {
                BufferOutputStream msgPacket =
                    targetSession.allocateMessage(msgData.length);

                msgPacket.write(msgData);

                if (targetSession == connection) {
                    // Only traffic on the application connection is reported to flow control, not
                    // traffic on the host-common session.
                    flowControl.setActive(true);
                }
                targetSession.sendWithTimeouts(msgPacket, -1, Integer.MIN_VALUE);
            }
            catch (Exception ie) {
                System.err.println("cb.Proxy: Error writing to stream, " + ie);
            }
            return null;
        } // end of from app input
        else if ( ( (String) callback).startsWith("fromNet")) {

            RtpPacket ep = null;
            Message M = null;

            // Parse incoming data into a Message object
            try {
                // The payload runs from position up to mark. For example, position 12 and mark 112
                // give a 100-byte message.
                ep = (RtpPacket) message;
                // octet start offset and length
                M = new Message(
                    ep.payloadStream.getBuffer(),
                    ep.payloadStream.getPosition(),
                    ep.payloadStream.getCount() - ep.payloadStream.getPosition(),
                    ep.timestamp,
                    new Integer(ep.ssrc));

            }
            catch (Exception e) {
                // Unparsable packets are dropped and only logged when checkEnabled is set.
                if (TimeBomb.checkEnabled) {
                    System.err.println("Invalid message from " +
                        ( (RtpPacket) message).ssrc);
                    System.out.println("  <" + e + ">");
                }
                return null;
            }

            // Host common broadcast

            if (M.destApp.equalsIgnoreCase("HostCommon") &&
                M.destHost.equalsIgnoreCase(hostId)) {
                endpoint.post(M);
                return null;
            }

            // Considered for this host?

            if (M.destHost.equalsIgnoreCase(hostId) ||
                M.destHost.equalsIgnoreCase("*") ||
                M.destHost.equalsIgnoreCase(globalId)) {

                // Host specific local message?

                if (M.destApp.equalsIgnoreCase(appId) || M.destApp.equals("*")) {

                    // Deliver directly
                    endpoint.post(M);

                }
                else if (M.destApp.equalsIgnoreCase("Host") ||
                    M.destApp.equalsIgnoreCase("Global")) {

                    // Generic message, deliver it
                    endpoint.post(M);

                }
                else {
                    // Specific remote message, don't deliver
                    return null;
                }

            }
            else {
                // the message was not for us!
                return null;
            }
            return null;

        }
        else {
            // Unknown callback names are logged and ignored.
            System.err.println("Proxy: Callback fell through");
            return null;
        }
    }
}
