/*
 * Keeps one shared registry of RTP sessions and the channels they share, and builds the layered
 * sockets those channels use. Every openSession overload leads to the full form, which prepares a
 * source, reuses or creates an RtpSession2 channel matched by host/port/transport keys, registers
 * a new DatagramSession as that channel's listener, connects it and starts it. The static socket
 * helpers link DatagramSocketApi layers through setImpl: optional filter, crypto, RISP, loss,
 * rate-limit, log and delay layers sit above a base socket from createBaseSocket, and the replace
 * methods rewire that chain in place. The static sessions and channels vectors are created when
 * getInstance first builds the instance and are emptied and nulled by shutdown, so most static
 * methods need an instance that has not been shut down. User description fields come from the
 * preference store or a defaults file and are copied into each new source.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Apart from config, the user fields and the RISP server list, all state is static, so every
 * instance made after a shutdown shares the same registry fields.
 */
public class NetControl {
	/** Current instance id for this run, used to generate session ids */
	public static int instanceId;

	/** The default properties file to use */
	public static final String defaultsFileName = "RTPdefaults.txt";

	/** Default network interface to use when joining multicast sessions */
	private static InetAddress interfaceAddress = null;

	/** Primary session associated with this instance of the NetControl */
	private static DatagramSession primarySession = null;

	/** This is a singleton */
	private static NetControl instance = null;
	/**
	 * Guards creation of the instance in getInstance and shutdown's reset of the instance, the
	 * vectors and the primary session.
	 */
	private static final Object instanceLock = new Object();

	/** Closing is in progress */
	private static boolean closing = false;

	/** Allow rejoin-hack */
	private static boolean rejoinEnabled =
		System.getProperty("mstar.rejoin.enable") != null;

	/**
	 * Read by loadUserInfo and checked by loadDefaults; initialize sets it before it calls
	 * loadDefaults.
	 */
	private PreferenceStore config;

	/** List of active sessions */
	private static Vector sessions;

	/** List of active RtpSession2 instances */
	private static Vector channels;

	/** User information fields for RTP session */
	public String userName = null;
	/**
	 * When null, populateUserInfo uses the user.name property, an '@' and the default host address
	 * as the email field.
	 */
	public String userEmail = null;
	/**
	 * When null, populateUserInfo leaves the nickname field (type 9) untouched; the phone and
	 * location fields below work the same way.
	 */
	public String userNickname = null;
	public String userPhone = null;
	public String userLocation = null;

	/** RISP server urls, if configured */
	private String [] rispServers = null;
	/**
	 * Static, unlike rispServers; the setRispServers overloads always set both together, and
	 * createRispSocket passes it to each RispSocket.
	 */
	private static int rispMode = 0;


	/**
	 * Private, so the only way in is getInstance, which calls this while holding instanceLock.
	 */
	private NetControl() {
		initialize();
	}


	private void initialize() {
		synchronized (instanceLock) {
			if (instance != null) {
				System.err.println("Error: net.NetControl reinitialized!");
			}

			this.config = PreferenceStore.getInstance();

			// A new random id each time an instance is built; openSession uses it as the default
			// source id, and the filter and RISP sockets receive it too.
			instanceId = generateId();

			sessions = new Vector();
			channels = new Vector();
			// Must run after config is assigned, because loadDefaults asks the preference store
			// whether its file exists.
			loadDefaults();

			// Set last, so getInstance hands out an instance whose vectors and user fields are
			// already filled.
			instance = this;
		}
	}


	/**
	 * Builds lazily; after shutdown nulls instance, the next call makes a fresh instance with a
	 * new instanceId and empty vectors.
	 */
	public static NetControl getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new NetControl();
			}
			return instance;
		}
	}


	/**
	 * Generate an id by digesting a random value
	 */
	public static int generateId() {
		// MD5 produces a 128-bit digest, so 16 bytes hold the whole result.
		byte [] digest = new byte[16];
		byte [] data = new byte[8];
		DigestBase calculator = new MD5(digest);

		// The random double's 64-bit pattern fills the 8 input bytes that are digested.
		ByteUtils.writeLong(Double.doubleToLongBits(Math.random()), data, 0);
		calculator.computeDigest(data);

		// Only the first four digest bytes become the id, so any 32-bit value, negative ones
		// included, can come out.
		return ByteUtils.readInt(digest, 0);
	}


	/* ================================================================
	 *                   Session creation
	 * ================================================================ */

	public DatagramSession openSession(Mailbox		mbox,
									   Mailbox		RTCPmbox,
									   String		host,
									   int			port,
									   int			ttl,
									   int			mode,
									   int			payloadType,
									   String		transportType)
		throws UnknownHostException, SocketException, IOException {

		// The shorter overloads send to the port they listen on, and they set packetMode to
		// true.
		return openSession(mbox, RTCPmbox, host, port, port, ttl, mode,
						   payloadType, transportType,
						   false, false, true, null, null);
	}


	/**
	 * Like the shortest overload, but passes shared through, so this session can become the
	 * primary session.
	 */
	public DatagramSession openSession(Mailbox		mbox,
									   Mailbox		RTCPmbox,
									   String		host,
									   int			port,
									   int			ttl,
									   int			mode,
									   int			payloadType,
									   String		transportType,
									   boolean		shared)
		throws UnknownHostException, SocketException, IOException {

		return openSession(mbox, RTCPmbox, host, port, port, ttl, mode,
						   payloadType, transportType,
						   shared, false, true, null, null);
	}


	/**
	 * Adds recvonly, which goes to a newly created channel; the send port still equals the listen
	 * port.
	 */
	public DatagramSession openSession(Mailbox		mbox,
									   Mailbox		RTCPmbox,
									   String		host,
									   int			port,
									   int			ttl,
									   int			mode,
									   int			payloadType,
									   String		transportType,
									   boolean		shared,
									   boolean		recvonly)
		throws UnknownHostException, SocketException, IOException {

		return openSession(mbox, RTCPmbox, host, port, port, ttl, mode,
						   payloadType, transportType,
						   shared, recvonly, true, null, null);
	}


	/**
	 * Adds a cipher spec; createSocketChain turns a non-null spec into a CryptoSocket layer.
	 */
	public DatagramSession openSession(Mailbox			mbox,
									   Mailbox			RTCPmbox,
									   String			host,
									   int				port,
									   int				ttl,
									   int				mode,
									   int				payloadType,
									   String			transportType,
									   boolean			shared,
									   boolean			recvonly,
									   CipherParameters cipherSpec)
		throws UnknownHostException, SocketException, IOException {

		return openSession(mbox, RTCPmbox, host, port, port, ttl, mode,
						   payloadType, transportType,
						   shared, recvonly, true, null, cipherSpec);
	}


	/**
	 * The first form with a separate send port, packetMode and an explicit source id; it passes no
	 * existing channel, tcp URL or receiver report.
	 */
	public DatagramSession openSession(Mailbox			mbox,
									   Mailbox			RTCPmbox,
									   String			host,
									   int				port,
									   int				sendPort,
									   int				ttl,
									   int				mode,
									   int				payloadType,
									   String			transportType,
									   boolean			shared,
									   boolean			recvonly,
									   boolean			packetMode,
									   Integer			sourceId,
									   CipherParameters cipherSpec)
		throws UnknownHostException, SocketException, IOException {

		return openSession(null, mbox, RTCPmbox, host, port, sendPort,
						   ttl, null, mode, payloadType, transportType, shared,
						   recvonly, packetMode, sourceId, cipherSpec, null);
	}


	/**
	 * Like the previous overload, but a caller-supplied source replaces the generated one.
	 */
	public DatagramSession openSession(Mailbox			mbox,
									   Mailbox			RTCPmbox,
									   String			host,
									   int				port,
									   int				sendPort,
									   int				ttl,
									   int				mode,
									   int				payloadType,
									   String			transportType,
									   boolean			shared,
									   boolean			recvonly,
									   boolean			packetMode,
									   Integer			sourceId,
									   CipherParameters	cipherSpec,
									   RtpSource		receiverReport)
		throws UnknownHostException, SocketException, IOException {

		return openSession(null, mbox, RTCPmbox, host, port, sendPort,
						   ttl, null, mode, payloadType, transportType, shared,
						   recvonly, packetMode, sourceId, cipherSpec, receiverReport);
	}


	/**
	 * Passes a tcp URL, which the full form uses to override host, ports and ttl.
	 */
	public DatagramSession openSession(Mailbox			mbox,
									   Mailbox			RTCPmbox,
									   String			host,
									   int				port,
									   int				sendPort,
									   int				ttl,
									   URL				tcpUcastUrl,
									   int				mode,
									   int				payloadType,
									   String			transportType,
									   boolean			shared,
									   boolean			recvonly,
									   boolean			packetMode,
									   Integer			sourceId,
									   CipherParameters	cipherSpec,
									   RtpSource		receiverReport)
		throws UnknownHostException, SocketException, IOException {

		return openSession(null, mbox, RTCPmbox, host, port, sendPort,
						   ttl, tcpUcastUrl, mode,
						   payloadType, transportType, shared, recvonly,
						   packetMode, sourceId, cipherSpec, receiverReport);
	}


	public DatagramSession openSession(RtpSession2		existingChannel,
									   Mailbox			mbox,
									   Mailbox			RTCPmbox,
									   String			mcastHost,
									   int				mcastPort,
									   int				sendPort,
									   int				ttl,
									   URL				tcpUcastUrl,
									   int				mode,
									   int				payloadType,
									   String			transportType,
									   boolean			shared,
									   boolean			recvonly,
									   boolean			packetMode,
									   Integer			sourceId,
									   CipherParameters	cipherSpec,
									   RtpSource		receiverReport)
		throws UnknownHostException, SocketException, IOException {

		// Keeps only the low 8 bits, so ttl stays in 0..255: 256 becomes 0 and -1 becomes 255.
		ttl = ttl & 0xff;

		/* Use the given source id, or the instance id if none is given */
		int		id			= instanceId;
		// Ends up holding existingChannel.hasNoListeners() as it was before this session
		// registers, so it is true for a new or idle channel; connectWithOptions gets it as its
		// last argument.
		boolean hasListeners = false;

		if (sourceId != null) {
			id = sourceId.intValue();
		}

		RtpSource source = null;
		// A supplied source is used as it is, without populateUserInfo; only a source built here
		// gets the user description fields.
		if (receiverReport != null) {
			source = receiverReport;
		} else {
			source = new RtpSource(id, true);
			populateUserInfo(source);
		}

		// Runs for either kind of source, so a reused receiverReport source gets its sequence
		// state reset as well.
		source.initSequence(id, 0);
		source.inetAddress = NetworkAddressFacade.getDefaultInetAddress();

		// A tcp URL overrides host, port and ttl, and the send port is set equal to the listen
		// port.
		if (tcpUcastUrl != null) {
			UrlParts urlParts = new UrlParts(tcpUcastUrl);
			mcastHost = urlParts.getHost();
			mcastPort = urlParts.getPort();
			// The URL's stream index becomes the ttl after the 0..255 mask above has already run,
			// so this value is not masked.
			ttl       = urlParts.getStreamIndex();

			/*
			 * NOTE: What about the control connection local
			 *       port in tcp mode??
			 */
			sendPort = mcastPort;
		}

		String connectionInfo_1 = mcastHost + "/" + mcastPort + "/" + transportType;
		String connectionInfo_2 = mcastHost + "/" + sendPort + "/" + transportType;

		/*
		 * Reuse a registered channel with the same host, port and
		 * transport type, if there is one.
		 */
		if (existingChannel == null) {
			// Searched only when the caller gave no channel; a channel passed in is used even if
			// its addresses differ.
			Enumeration sessEnum = channels.elements();

			while (sessEnum.hasMoreElements()) {
				RtpSession2 instance = (RtpSession2)sessEnum.nextElement();

				/* Match the channel by looking at ip, port and transport type. */
				String instance_1 = instance.groupHost + "/" +
									instance.groupPort + "/" +
									instance.transportType;
				String instance_2 = instance.groupHost + "/" +
									instance.dataPort + "/" +
									instance.transportType;

				// Either key can match: a channel whose group port equals mcastPort, or whose data
				// port equals sendPort, on the same host and transport, is shared; the break keeps
				// the first such channel.
				if (instance_1.equals(connectionInfo_1) ||
					instance_2.equals(connectionInfo_2)) {

					existingChannel = instance;
					break;
				}
			}
		}

		DatagramSession result;
		Hashtable		sessionTable;

		if (existingChannel == null) {
			// A new channel gets its own session table; a reused channel's table is shared by
			// every DatagramSession attached to it.
			sessionTable = new Hashtable();

			existingChannel = new RtpSession2(sessionTable, mode, recvonly, packetMode);

		} else {
			sessionTable = existingChannel.sessionTable;
		}

		// Read before addListener below, so it shows whether the channel had listeners before this
		// session joined.
		hasListeners = existingChannel.hasNoListeners();

		// Listed once: removeSession drops the channel with its last listener.
		if (!channels.contains(existingChannel)) {
			// The contains check stops a channel, found or passed in, from being listed twice.
			channels.addElement(existingChannel);
		}

		result = new DatagramSession(mbox, RTCPmbox, mode, source, sessionTable,
									 existingChannel, this, packetMode);
		// The session is listed and registered before connecting, so it is already in sessions and
		// on the channel when connectWithOptions runs.
		sessions.addElement(result);

		/*
		 * Register the new session as a listener of the channel
		 */
		existingChannel.addListener(result);

		result.connectWithOptions(mcastHost, mcastPort, sendPort, ttl,
								  payloadType, transportType, cipherSpec,
								  tcpUcastUrl, hasListeners);

		// A port of -1 lets the channel choose; after connecting, the port the channel actually
		// uses is copied back into the session, e.g. sendPort -1 becomes existingChannel.dataPort.
		if (mcastPort == -1) {
			mcastPort = existingChannel.groupPort;
			result.port = existingChannel.groupPort;
		}

		if (sendPort == -1) {
			sendPort = existingChannel.dataPort;
			result.sendPort    = existingChannel.dataPort;
		}

		// Starts only after both ports are final.
		result.start();

		/*
		 * Make this guy the most-important-session
		 */
		if (shared) {
			// Each shared session replaces the earlier primary one; a non-shared session leaves it
			// as it was.
			primarySession = result;
		}

		return result;
	}

	/**
	 * Create a chain of sockets to have all supported features.
	 * A type of 1 adds an RTP filter, a type of 2 an RTCP filter.
	 */
	public static DatagramSocketApi createSocketChain(CipherParameters	cipherSpec,
													  int				localPort,
													  int				ttl,
													  boolean			advancedMulticast,
													  URL				tcpUcastUrl,
													  boolean			localOnly,
													  int				type,
													  InetAddress		localAddress,
													  String			transportType,
													  InetAddress		groupAddr,
													  int				groupPort)
		throws IOException {

		// Layers are appended top to bottom in a fixed order: RTP or RTCP filter, crypto, RISP,
		// loss, rate limit, packet log, input delay, then the base socket. Each is attached with
		// setImpl to the layer above it, and previous moves down to it.
		DelayedDatagramSocket	inputdelaySocket = null;
		LossySocket				lossySocket      = null;
		RateLimitedSocket		rateLimitedSocket = null;
		PacketLogSocket			logSocket = null;
		RtpFilterSocket			rtpFilter = null;
		RtcpFilterSocket		rtcpFilter = null;
		CryptoSocket			crypto = null;

		DatagramSocketApi sock;

		/*
		 * If user has asked for local packet logging.
		 */
		String s = null;

		// Defaults used when the matching property is set but cannot be parsed: 2000 msec of input
		// delay and 10 log files.
		int delay = 2000;
		int cycle = 10;

		// The caller keeps this head socket, so the replace methods can rewire everything below it
		// without changing the caller's reference.
		DatagramSocketApi socket = new DelegatingDatagramSocket();
		DatagramSocketApi previous = socket;

		// Any type other than 1 or 2 adds no filter layer.
		if (type == 1) {
			rtpFilter = new RtpFilterSocket(instanceId);
			previous.setImpl(rtpFilter);
			previous = rtpFilter;

		} else if (type == 2) {
			rtcpFilter = new RtcpFilterSocket(instanceId);
			previous.setImpl(rtcpFilter);
			previous = rtcpFilter;
		}

		/*
		 * The procedure for wrapping plain UDP socket with an
		 * encryption socket.
		 */
		if (cipherSpec != null) {
			// A crypto failure stops the whole chain with an IOException that wraps the cause; no
			// base socket has been created by then.
			try {
				crypto = new CryptoSocket(cipherSpec, type);
				previous.setImpl(crypto);
				previous = crypto;
			} catch (Exception e) {
				System.err.println("Error creating encryption part of the " +
								   "socket. <" + e + ">");

				IOException ioe = new IOException("Error setting up encryption: " +
												  e.getMessage());
				ioe.initCause(e);

				throw ioe;
			}
		}

		// The two listed transport types never get a RISP layer; getRispServers also creates the
		// instance if none exists.
		if (!(RtpConstants.MEDIA_MULTISENDER_VIDEO.equals(transportType) ||
			  RtpConstants.MEDIA_CB.equals(transportType)) &&
			getRispServers() != null) {

			// advancedMulticast is passed as the keep-alive flag, so true builds a KeepAliveSocket
			// instead of a RispSocket.
			DatagramSocketApi risp = createRispSocket(getRispServers(), advancedMulticast);
			// No RISP layer when the servers give no user id (createRispSocket returns null)
			if (risp != null) {
				previous.setImpl(risp);
				previous = risp;
			}
		}

		double outdrop = 0.0d;
		double indrop = 0.0d;
		int outbw = -1;
		int inbw = -1;

		/*
		 * If the properties are defined, then the
		 * datagram socket is wrapped under a lossy socket.
		 */
		String strvalue = System.getProperty("mstar.netoutdrop");

		if (strvalue != null) {
			try {
				// An unparsable value is reported and leaves the probability at 0.0; the indrop
				// property below is read the same way.
				outdrop = (new Double(strvalue)).doubleValue();
				System.err.println("Setting outdrop probability to " + outdrop +
								   " on " + localPort);
			} catch (Exception exception) {
				System.err.println("Error setting outdrop probability '" +
								   strvalue + "': " + exception);
			}
		}

		strvalue = System.getProperty("mstar.netindrop");

		if (strvalue != null) {
			try {
				indrop = (new Double(strvalue)).doubleValue();
				System.err.println("Setting indrop probability to " + indrop +
								   " on " + localPort);
			} catch (Exception exception) {
				System.err.println("Error setting indrop probability '" +
								   strvalue + "': " + exception);
			}
		}

		// One non-zero direction is enough; the other keeps 0.0 inside the LossySocket.
		if (outdrop != 0.0d || indrop != 0.0d) {
			lossySocket = new LossySocket(indrop, outdrop);
			previous.setImpl(lossySocket);
			previous = lossySocket;
		}

		strvalue = System.getProperty("mstar.netoutbw");

		if (strvalue != null) {
			try {
				outbw = Integer.parseInt(strvalue);
				System.err.println("Setting outgoing bw limit to " + outbw +
								   " bps on " + localPort);
			} catch (Exception e) {
				System.err.println("Error setting outgoing bw limit '" +
								   strvalue + "': " + e);
			}
		}

		strvalue = System.getProperty("mstar.netinbw");

		if (strvalue != null) {
			try {
				inbw = Integer.parseInt(strvalue);
				System.err.println("Setting incoming bw limit to " + inbw +
								   " bps on " + localPort);
			} catch (Exception e) {
				System.err.println("Error setting incoming bw limit '" +
								   strvalue + "': " + e);
			}
		}

		// -1 means unset, so a value of 0 still counts as set and installs a limiter; the other
		// direction stays -1.
		if (outbw > -1 || inbw > -1) {
			rateLimitedSocket = new RateLimitedSocket(inbw, outbw);
			previous.setImpl(rateLimitedSocket);
			previous = rateLimitedSocket;
		}

		s = System.getProperty("mstar.netinlog");

		// The general property wins; the per-transport property mstar.netinlog.<transportType> is
		// consulted only when the general one is absent.
		if (s == null) {
			s = System.getProperty("mstar.netinlog." + transportType);
		}

		if (s != null) {
			StringBuffer buf = new StringBuffer(s);

			// Builds the file prefix from value.transport.port., e.g. "/tmp/pk" with transport
			// "video" and port 5004 gives "/tmp/pk.video.5004.".
			buf.append('.');
			buf.append(transportType);
			buf.append('.');
			buf.append(localPort);
			buf.append('.');

			s = buf.toString();

			strvalue = System.getProperty("mstar.netinlog.cycle");

			if (strvalue != null) {
				try {
					cycle = Integer.parseInt(strvalue);
				} catch (Exception e) {
					// keep the default cycle
				}
			}

			// The buffer is reused for the log message, which shows the file names with a suffix
			// range [0-(cycle-1)], e.g. [0-9] for the default cycle of 10.
			buf.setLength(0);
			buf.append("Logging incoming packets on ");
			buf.append(localPort);
			buf.append(" to '");
			buf.append(s);
			buf.append("[0-");
			buf.append(cycle - 1);
			buf.append("]'");

			System.err.println(buf.toString());

			logSocket = new PacketLogSocket(s, cycle);
			previous.setImpl(logSocket);
			previous = logSocket;
		}

		strvalue = System.getProperty("mstar.inputdelay");

		// Same precedence as the log property: the general key first, then the per-transport key.
		if (strvalue == null) {
			strvalue = System.getProperty("mstar.inputdelay." + transportType);
		}
		/*
		 * Wrap the datagram socket with delaying implementation.
		 */
		if (strvalue != null) {
			try {
				delay = Integer.parseInt(strvalue);
			} catch (Exception exception) {
				// keep the default delay
			}

			System.out.println("Using inputdelay " + delay + " msec for " +
							   transportType);

			inputdelaySocket = new DelayedDatagramSocket(delay, 0);
			previous.setImpl(inputdelaySocket);
			previous = inputdelaySocket;
		}

		// The base socket is opened only after every wrapper exists, so an earlier failure leaves
		// no socket open.
		sock = createBaseSocket(localPort, ttl, advancedMulticast,
								tcpUcastUrl, localOnly, localAddress, groupAddr, groupPort);

		/*
		 * Turn off multicast loopback for this transport type
		 */
		if (RtpConstants.MEDIA_CB.equals(transportType) &&
			sock instanceof LoopbackMulticastSocket) {

			((MulticastSocket)sock).setLoopbackMode(false);
		}

		// The base socket sits at the bottom of the chain, below the last layer added.
		previous.setImpl(sock);

		return socket;
	}


	/*
	 * Creates a RISP socket without keep-alive.
	 */
	private static DatagramSocketApi createDefaultRispSocket(String [] rispUrls) {
		// Uses false as the keep-alive flag, so it yields a RispSocket or null.
		return createRispSocket(rispUrls, false);
	}

	/*
	 * Creates a RISP socket from the given parameters, or a keep-alive
	 * socket. Returns null if no server is given or creation fails.
	 */
	private static DatagramSocketApi createRispSocket(String [] rispUrls,
													  boolean keepAlive) {
		// Array layout as read here: 0 and 1 are the receive cipher spec and its base64 key, 2 and
		// 3 the send pair, 4 is required, and 5 to 7 go to RispSocket. Any exception, such as a
		// short array, is logged and gives null.
		try {
			KeyParameters	keyParameters = null;
			CipherParameters recvCipher = null;
			CipherParameters sendCipher = null;
			byte []			key = null;

			// Both entries are needed; otherwise the receive cipher stays null and is passed on as
			// null.
			if (rispUrls[0] != null && rispUrls[1] != null) {
				/*
				 * Create the receiving decryption parameters
				 */
				recvCipher = new CipherParameters(rispUrls[0]);
				// The key is the base64 decoding of the string's bytes, attached with the
				// algorithm named by the parsed spec.
				key = Base64.decode(rispUrls[1].getBytes());
				keyParameters = new KeyParameters(recvCipher.getAlgorithm(), key);

				recvCipher.setKeyParameters(keyParameters);
			}

			if (rispUrls[2] != null && rispUrls[3] != null) {
				/*
				 * Create the sending encryption parameters
				 */
				sendCipher = new CipherParameters(rispUrls[2]);
				key = Base64.decode(rispUrls[3].getBytes());
				keyParameters = new KeyParameters(sendCipher.getAlgorithm(), key);

				sendCipher.setKeyParameters(keyParameters);
			}

			// Without entry 4 no layer is built, even if ciphers were prepared, and callers then
			// skip RISP.
			if (rispUrls[4] == null) {
				return null;
			}

			if (keepAlive) {
				// The keep-alive form uses only the receive cipher and entry 4, so indices 5 to 7
				// are never read on this path.
				return new KeepAliveSocket(recvCipher, instanceId,
										   rispUrls[4].getBytes());

			} else {
				return new RispSocket(recvCipher, sendCipher,
									  rispUrls[4], rispUrls[5],
									  rispUrls[6], rispUrls[7],
									  instanceId,
									  rispMode);
			}

		} catch (Exception ex) {
			System.err.println("createRISPSocket " + ex);
		}

		return null;
	}


	/**
	 * Swaps only the bottom socket of a chain for a new one with the same local port, local
	 * address and peer; every layer above stays in place. oldSocket must already wrap something,
	 * because the getImpl call before the loop is outside the try.
	 */
	public static void replaceSocket(DatagramSocketApi oldSocket)
		throws IOException {

		DatagramSocketApi wrapper = oldSocket;
		DatagramSocketApi rawsock = wrapper.getImpl();
		DatagramSocketApi baseSock = null;

		/*
		 * Trace until the bottom socket.
		 */
		for (;;) {
			// A layer whose getImpl throws UnsupportedOperationException is the bottom; after the
			// loop rawsock is the base and wrapper is the layer above it.
			try {
				baseSock = rawsock.getImpl();
			} catch (UnsupportedOperationException e) {
				break;
			}

			wrapper = rawsock;
			rawsock = baseSock;
		}

		boolean localOnly = false;
		boolean uplink    = false;
		// Read through the head before the swap so they can be reapplied to the rebuilt chain.
		int		timeout   = oldSocket.getSoTimeout();
		int		rcvbuf    = oldSocket.getReceiveBufferSize();
		int		ttl       = -1;
		URL		tcpUcastUrl = null;

		/*
		 * If rawsock is not DelegatingDatagramSocket, it might be
		 * UdpUnicastSocket or mcast or tcp socket.
		 * Flag 4 is multicast, flag 13 is tcp.
		 */
		if (rawsock.getFlags() == 4) {
			uplink = true;
			ttl    = rawsock.getTimeToLive();

		} else if (rawsock.getFlags() == 13) {
			tcpUcastUrl = ((TcpUcastSocket)rawsock).getUrl();
		}

		int localport = rawsock.getLocalPort();
		InetAddress localaddr = rawsock.getLocalAddress();
		InetAddress destaddr = rawsock.getInetAddress();
		int port = rawsock.getPort();

		// The old destination and port are passed as group address and port, so a unicast
		// replacement connects to the same peer.
		wrapper.setImpl(createBaseSocket(localport, ttl, uplink, tcpUcastUrl, localOnly,
										 localaddr, destaddr, port));

		/*
		 * Try setting some of the most valuable socket options
		 */
		oldSocket.setSoTimeout(timeout);
		oldSocket.setReceiveBufferSize(rcvbuf);

		try {
			// The old base is closed only once the new one is in place; a failure to close is only
			// logged.
			rawsock.close();
		} catch (Exception e) {
			System.err.println("Error closing the disposed socket. <" + e + ">");
		}
	}

	/**
	 * Rebuild the socket chain: add, replace or remove the RISP layer
	 * and replace the bottom socket with a new one.
	 */
	public static void replaceSocketChain(DatagramSocketApi	chain,
										  CipherParameters	cipherSpec,
										  int				localPort,
										  int				ttl,
										  boolean			advancedMulticast,
										  URL				tcpUcastUrl,
										  boolean			localOnly,
										  int				type,
										  InetAddress		localAddress,
										  String			transportType,
										  InetAddress		groupAddr,
										  int				groupPort)
		throws IOException {

		// Like replaceSocket, but also adds, replaces or removes the RISP layer according to the
		// current server list and transport type.
		DatagramSocketApi wrapper = chain;
		DatagramSocketApi rawsock = wrapper.getImpl();
		DatagramSocketApi baseSock = null;

		int timeout = chain.getSoTimeout();
		chain.getReceiveBufferSize();

		boolean riped  = false;
		boolean installed = false;

		DatagramSocketApi insertPoint = null;

		if (!(RtpConstants.MEDIA_MULTISENDER_VIDEO.equals(transportType) ||
			  RtpConstants.MEDIA_CB.equals(transportType)) &&
			getRispServers() != null) {
			// RISP is wanted only for other transport types and only while servers are configured;
			// this matches the test in createSocketChain.
			riped = true;
		}

		/*
		 * Trace until the bottom socket.
		 */
		for (;;) {
			try {
				baseSock = rawsock.getImpl();

			} catch (UnsupportedOperationException e) {
				break;
			}

			if (baseSock instanceof RispSocket ||
				baseSock instanceof KeepAliveSocket) {

				// When RISP is wanted and a new layer can be built, an existing RISP or keep-alive
				// layer is replaced by the new one over the same lower socket. Otherwise the layer
				// is cut out, and the walk continues from the socket that was below it.
				DatagramSocketApi risp = riped ? createRispSocket(getRispServers(),
																  advancedMulticast) : null;
				// A fresh layer takes over the old layer's lower socket, so the old RISP or
				// keep-alive object drops out of the chain.
				if (risp != null) {
					risp.setImpl(baseSock.getImpl());
					rawsock.setImpl(risp);

					baseSock = risp;
					installed = true;

				} else {
					// The layer is cut out: for H→R→L→B the chain becomes H→L→B, and baseSock
					// becomes L so the walk goes on from there.
					rawsock.setImpl(baseSock.getImpl());
					baseSock = rawsock.getImpl();
				}

			} else if (riped && insertPoint == null &&
					   (baseSock instanceof LossySocket ||
						baseSock instanceof RateLimitedSocket ||
						baseSock instanceof PacketLogSocket ||
						baseSock instanceof DelayedDatagramSocket)) {

				// Remembers the socket above the first loss, rate-limit, log or delay layer, so a
				// new RISP layer goes directly above those layers, the same place
				// createSocketChain gives it.
				insertPoint = rawsock;
			}

			wrapper = rawsock;
			rawsock = baseSock;
		}

		/*
		 * Insert a RISP socket if none was found in the chain.
		 */
		if (riped && !installed) {
			DatagramSocketApi risp =
				createRispSocket(getRispServers(), advancedMulticast);
			if (risp != null) {
				// With no such layer, RISP goes right above the base: for H→F→B it becomes
				// H→F→RISP→B, and wrapper becomes the RISP layer so the new base below replaces B
				// under it.
				if (insertPoint == null) {
					insertPoint = wrapper;
					wrapper = risp;
				}

				risp.setImpl(insertPoint.getImpl());
				insertPoint.setImpl(risp);
			}
		}

		// A new base socket is always created, even when the RISP layer was left as it was.
		DatagramSocketApi theCipher = createBaseSocket(localPort,
														  ttl,
														  advancedMulticast,
														  tcpUcastUrl,
														  localOnly,
														  localAddress,
														  groupAddr,
														  groupPort);

		wrapper.setImpl(theCipher);
		wrapper = theCipher;


		/*
		 * Try setting some of the most valuable socket options
		 */
		chain.setSoTimeout(timeout);
		// Receive buffer is set to a fixed 64*4096 = 262144 bytes, not the value read from the
		// chain before.
		chain.setReceiveBufferSize(64*4096);

		try {
			// rawsock is still the old base here, and it is closed only after the new base is
			// attached.
			rawsock.close();
		} catch (Exception e) {
			System.err.println("Error closing the disposed socket. <" + e + ">");
		}
	}


	/*
	 * Creates the bottom socket of a chain: tcp, multicast, stub or
	 * udp unicast.
	 */
	public static DatagramSocketApi createBaseSocket(int				localPort,
													 int				ttl,
													 boolean			uplink,
													 URL				tcpUcastUrl,
													 boolean			localOnly,
													 InetAddress		localAddress,
													 InetAddress		groupAddr,
													 int				groupPort)
		throws IOException {

		// Precedence: a tcp URL wins over uplink, uplink over localOnly, and otherwise a UDP
		// unicast socket is made.
		DatagramSocketApi multisock = null;

		if (tcpUcastUrl != null) {
			multisock = new TcpUcastSocket(tcpUcastUrl);

		} else if (uplink) {
			// A local port of -1 means no specific port is requested; the unicast branch below
			// treats it the same way.
			if (localPort != -1) {
				multisock = new LoopbackMulticastSocket(localPort);
			} else {
				multisock = new LoopbackMulticastSocket();
			}

			if (localAddress != null) {
				multisock.setInterface(localAddress);
			}

			// The TTL is set on every multicast base socket, whether or not an interface was
			// given.
			multisock.setTimeToLive(ttl);

		} else if (localOnly) {
			multisock = new StubSocket();

		} else {
			if (localPort != -1) {
				multisock = new UdpUnicastSocket(localPort, localAddress);
			} else {
				multisock = new UdpUnicastSocket();
			}

			// Connects only when both group address and port are given; a socket that does not
			// support connect stays unconnected.
			if (groupAddr != null && groupPort != -1) {
				try {
					multisock.connect(groupAddr, groupPort);
				} catch (UnsupportedOperationException e) {
					// Never mind and don't connect this socket
				}
			}
		}

		return multisock;
	}


	/**
	 * Fills the cname, name and email fields on every call, sets the tool field only when it is
	 * empty, and sets nickname, phone and location only when configured.
	 */
	public void populateUserInfo(RtpSource source) {
		String userName = System.getProperty("user.name");
		String hostName = NetworkAddressFacade.getDefaultAddress();

		String username = userName;
		// The fallback email is the user.name value, an '@' and the default host address.
		String email    = userName + '@' + hostName;

		if (this.userName != null) {
			username = this.userName;
		}

		// The cname always comes from NetUtil, whatever user fields are configured.
		String cname = NetUtil.getCname();

		/* Field types: 1 cname, 2 name, 3 email, 4 phone, 5 location, 6 tool, 9 nick */
		source.updateField(1, cname);
		source.updateField(2, username);

		if (userEmail != null) {
			source.updateField(3, userEmail);

		} else {
			source.updateField(3, email);
		}

		if (source.tool == null || source.tool.length() <= 0) {
			source.updateField(6, "ExampleLibrary");
		}

		if (userNickname != null) {
			source.updateField(9, userNickname);
		}

		if (userPhone != null) {
			source.updateField(4, userPhone);
		}

		if (userLocation != null) {
			source.updateField(5, userLocation);
		}
	}


	/**
	 * Writes the field into every registered session's config; it needs the sessions vector, so it
	 * requires an instance that has not been shut down.
	 */
	public void broadcastMessage(int fieldType, String txt) {
		Enumeration e = getSessions().elements();
		DatagramSession session;

		while (e.hasMoreElements()) {
			session = (DatagramSession)e.nextElement();
			session.config.updateField(fieldType, txt);
		}
	}


	/**
	 * Removes the session from the list and closes its channel
	 * when the channel has no more listeners.
	 */
	public synchronized  void removeSession(DatagramSession session) {
		// The listener is removed first, so hasNoListeners below counts only the sessions that
		// remain.
		RtpSession2 engine = session.engine;
		engine.removeListener(session);

		// While shutdown is closing, the vector is left alone, since shutdown is enumerating it
		// and clears it afterwards.
		if (sessions != null && closing != true) {
			sessions.removeElement(session);
		}

		// The last session to leave closes the channel and unregisters it, so a later openSession
		// with the same keys builds a new channel.
		if (engine.hasNoListeners()) {
			engine.close();
			channels.removeElement(engine);
		}
	}


	public void loadUserInfo() {
		// Each field is overwritten even when the store returns null, which clears an earlier
		// value.
		userName     = config.getValue("prineto.user.name");
		userEmail    = config.getValue("prineto.user.email");
		userNickname = config.getValue("prineto.user.nickname");
		userPhone    = config.getValue("prineto.user.phone");
		userLocation = config.getValue("prineto.user.location");
	}


	/**
	 * Reload the user information and refresh all the
	 * non-muted DatagramSession instances.
	 */
	public void refreshSessions() {
		// Fields are reloaded first so that applyConfig sees the new values; muted sessions are
		// skipped and keep their old fields.
		loadUserInfo();
		Vector v = getSessions();
		DatagramSession ds;

		for (int i = 0; i < v.size(); i++) {
			ds = (DatagramSession)v.elementAt(i);

			if (!ds.muted) {
				ds.applyConfig(true);
			}
		}
	}


	/*
	 * If the preference store has no file, the user information is read
	 * from RTPdefaults.txt in mstar.home or else in user.home.
	 * Otherwise it is taken from the preference store.
	 */
	public void loadDefaults() {
		// The defaults file holds "key: value" lines. A key matches when it contains rtpname,
		// rtpemail, rtpnick or rtpphone, in any case; no location is read from the file.
		if (!config.fileExists()) {
			System.out.println("Reading the properties through rtpDefaults.txt");

			// If mstar.home is unset, string concatenation gives "null/RTPdefaults.txt", which
			// normally does not exist, so the user.home copy is tried.
			String p = System.getProperty("mstar.home") +
						File.separator + NetControl.defaultsFileName;

			try {
				File f = new File(p);

				if (!f.exists()) {
					p = System.getProperty("user.home") +
						File.separator + NetControl.defaultsFileName;
					f = new File(p);

					if (!f.exists()) {
						return;
					}
				}

				BufferedReader br = new BufferedReader(new FileReader(f));
				String line = null;
				StringTokenizer st;

				while (true) {
					try {
						// A read error counts as end of file.
						line = br.readLine();
					} catch (Exception e) {
						line = null;
					}

					if (line == null) {
						break;
					}

					try {
						st = new StringTokenizer(line, ":");

						// Lines without text after the first colon, such as "rtpname:", give one
						// token and are skipped.
						if (st.countTokens() < 2) {
							continue;
						}

						/* get the key in lower case */
						line = st.nextToken().toLowerCase();

						/* match to know vars */
						if (line.indexOf("rtpname") != -1) {
							// Switching the delimiter to newline returns the rest of the line,
							// leading colon included; substring(1) drops it, so "RtpName: A B"
							// gives "A B" and later colons stay in the value.
							userName	   = st.nextToken("\n").substring(1).trim();

						} else if (line.indexOf("rtpemail") != -1) {
							userEmail	   = st.nextToken("\n").substring(1).trim();

						} else if (line.indexOf("rtpnick") != -1) {
							userNickname = st.nextToken("\n").substring(1).trim();

						} else if (line.indexOf("rtpphone") != -1) {
							userPhone    = st.nextToken("\n").substring(1).trim();
						}

					} catch (Exception e) {
						// skip malformed lines
					}
				}

				// Reached only after the loop ends normally; an IOException from opening the file
				// skips it.
				br.close();
			} catch (IOException ioe) {
				// give up reading the defaults
			}

		} else {
			loadUserInfo();
		}
	}


	/**
	 * Terminate all the active sessions, unregister from primary session
	 * and call the RTP engine's close method.
	 */
	public static void shutdown() {
		/*
		 * Close sessions first and then the channels.
		 */
		if (sessions == null) {
			// Returns at once if no instance was ever built or shutdown has already run.
			return;
		}

		// While this flag is set, removeSession leaves the sessions vector alone, so the
		// enumeration below is not disturbed.
		closing=true;
		DatagramSession session;
		Enumeration e = sessions.elements();

		while (e.hasMoreElements()) {
			session = (DatagramSession)e.nextElement();
			// The session leaves its channel before it closes; the channels are closed only after
			// all sessions.
			session.engine.removeListener(session);
			session.close();
		}

		e = channels.elements();

		while (e.hasMoreElements()) {
			((RtpSession2)e.nextElement()).close();
		}

		// Reset under the same lock as getInstance, so the next getInstance builds a fresh
		// instance.
		synchronized (instanceLock) {
			instance = null;
			sessions.removeAllElements();
			sessions = null;
			channels.removeAllElements();
			channels = null;
			primarySession = null;
		}

		closing = false;
	}


	/**
	 * Null until a shared session is opened, and again after shutdown.
	 */
	public static DatagramSession getPrimarySession() {
		return primarySession;
	}


	/**
	 * Returns the live vector, not a copy; it is null after shutdown.
	 */
	public static Vector getSessions() {
		return sessions;
	}


	/**
	 * Writes one block per session with its channel's transport type and the RTP and RTCP socket
	 * chains; a channel shared by several sessions appears once for each of them.
	 */
	public static String describeSessions() {
		StringBuffer buf = new StringBuffer();

		RtpSession2	session;

		for (int i = 0; i < sessions.size(); i++) {
			DatagramSession ds = (DatagramSession)sessions.elementAt(i);
			session = ds.engine;

			if (i > 0) {
				buf.append('\n');
			}

			buf.append(session.transportType);

			if (session.dataSocket != null) {
				buf.append("\n\tRTP to ");
				buf.append(session.groupHost);
				buf.append(':');
				buf.append(session.dataPort);
				buf.append('\n');
				buf.append('\t');

				buf.append(describeSocketChain(session.dataSocket));
			}

			if (session.rtcpSocket != null) {
				if (session.dataSocket != null) {
					buf.append('\n');
				}

				buf.append("\n\tRTCP to ");
				buf.append(session.groupHost);
				buf.append(':');
				buf.append(session.rtcpPort);
				buf.append('\n');
				buf.append('\t');

				buf.append(describeSocketChain(session.rtcpSocket));
				buf.append('\n');
			}
		}

		return buf.toString();
	}

	/**
	 * A header with local address and port, then one line per layer from the head down, showing
	 * its flag number and the name this switch gives it, with '?' for unknown flags.
	 */
	public static String describeSocketChain(DatagramSocketApi chain) {
		StringBuffer result = new StringBuffer();

		result.append("Socket chain [");
		result.append(chain.getLocalAddress());
		result.append(':');
		result.append(chain.getLocalPort());
		result.append(']');

		do {
			result.append('\n');
			result.append('\t');
			result.append(chain.getFlags());
			result.append(' ');

			switch (chain.getFlags()) {
				case 2: {
					result.append("base");
					break;
				}
				case 12: {
					result.append("bwlimit");
					break;
				}
				case 5: {
					result.append("crypto");
					break;
				}
				case 14: {
					result.append("delay");
					break;
				}
				case 10: {
					result.append("drop");
					break;
				}
				case 0: {
					result.append("dummy");
					break;
				}
				case 4: {
					result.append("multicast");
					break;
				}
				case 15: {
					result.append("log");
					break;
				}
				case 1: {
					result.append("netless");
					break;
				}
				case 7: {
					result.append("q-socket");
					break;
				}
				case 11: {
					result.append("risp");
					break;
				}
				case 8: {
					result.append("rtp");
					break;
				}
				case 9: {
					result.append("rtcp");
					break;
				}
				case 16: {
					result.append("tcast");
					break;
				}
				case 13: {
					result.append("tcp");
					break;
				}
				case 6: {
					result.append("t-socket");
					break;
				}
				case 3: {
					result.append("unicast");
					break;
				}
				default: {
					result.append('?');
					break;
				}
			}

			// The walk stops at the layer whose getImpl throws, or when getImpl returns null.
			try {
				chain = chain.getImpl();

			} catch (Exception e) {
				chain = null;
			}

		} while (chain != null);

		return result.toString();
	}


	/**
	 * Returns the sessions whose name equals the given one.
	 *
	 * @param sessionId session name
	 */
	public static Vector findSessions(String sessionId) {
		// Always returns a new vector, empty for a null or empty name or when no sessions are
		// registered; names must match exactly.
		Vector result = new Vector();

		if (sessionId == null || "".equals(sessionId)) {
			return result;
		}

		if (sessions == null) {
			return result;
		}

		DatagramSession session;

		for (int i = 0; i < sessions.size(); i++) {
			session = (DatagramSession)sessions.elementAt(i);

			if (session != null && sessionId.equals(session.getSessionName())) {
				result.addElement(session);
			}
		}

		return result;
	}


	public static synchronized boolean joinMulticastGroup(DatagramSocketApi aSocket,
														  InetAddress aGroupAddr) {
		// Tries the cached interface first; if it fails, falls back to the default join and then
		// to each local address.
		if (interfaceAddress != null) {
			try {
				aSocket.setInterface(interfaceAddress);
				aSocket.joinGroup(aGroupAddr);
				return true;

			} catch (Exception e) {
				System.err.println("Network interface failed, exception: " + e + "\n" +
								   "Trying to find another network interface.");
			}
		}

		try {
			aSocket.joinGroup(aGroupAddr);
			// Remembers the interface that worked, so later joins by any socket try it first.
			interfaceAddress = aSocket.getInterface();
			return true;

		} catch (Exception e) {
			System.err.println("Normal join gave exception: " + e + "\n" +
							   "Trying to find another network interface.");
		}

		/* Locate any local ip address to use with multicast stuff */
		InetAddress [] localAddrs = NetworkAddressFacade.getAddresses();

		if (localAddrs == null || localAddrs.length == 0) {
			System.err.println("Cannot retrieve host network information.");
			return false;
		}

		// Addresses are tried from last to first, and the first one that joins becomes the cached
		// interface.
		for (int i = localAddrs.length-1; i >= 0; i--) {
			try {
				aSocket.setInterface(localAddrs[i]);
				aSocket.joinGroup(aGroupAddr);
				interfaceAddress = aSocket.getInterface();
				return true;

			} catch (Exception e) {
				continue;
			}
		}

		System.err.println("Cannot find any network interface that " +
						   "supports multicast. Giving up.");

		return false;
	}


	public static void setRispServers(String [] urls) {
		// Creates the instance if needed; the mode goes back to 0. Only chains built or rebuilt
		// after this see the new servers.
		NetControl.getInstance().rispServers = urls;
		rispMode = 0;
	}


	public static void setRispServers(String [] urls, int mode) {
		NetControl.getInstance().rispServers = urls;
		rispMode = mode;
	}


	public static String[] getRispServers() {
		return NetControl.getInstance().rispServers;
	}


	/**
	 * Prints both match keys that openSession compares for each registered channel.
	 */
	private void dumpChannels() {
		Enumeration e = channels.elements();
		RtpSession2 channel;
		String ci1, ci2;

		while (e.hasMoreElements()) {
			channel = (RtpSession2)e.nextElement();
			ci1 = channel.groupHost + "/" + channel.groupPort + "/" + channel.transportType;
			ci2 = channel.groupHost + "/" + channel.dataPort + "/" + channel.transportType;

			System.out.println("  " + ci1 + " / " + ci2 + " || " + channel);
		}
	}


	/**
	 * Calls rejoinGroup on each registered channel; no channel is closed or removed here.
	 */
	public static void closeChannels() {
		Enumeration e = channels.elements();
		RtpSession2 channel;

		while (e.hasMoreElements()) {
			channel = (RtpSession2)e.nextElement();
			channel.rejoinGroup();
		}
	}


	/**
	 * Reaches only the channels registered now; a channel created later does not get this
	 * listener.
	 */
	public void addListener(NetworkEventListener l) {
		for (int i = 0; i < channels.size(); i++) {
			((RtpSession2)channels.elementAt(i)).addStatusListener(l);
		}
	}


	public void removeListener(NetworkEventListener l) {
		for (int i = 0; i < channels.size(); i++) {
			((RtpSession2)channels.elementAt(i)).removeStatusListener(l);
		}
	}

}
