package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
* Announcement listener that listens for SAP packets on a set of multicast
* groups and notifies its listeners of new and deleted sessions.
* 
*/
public class SapMonitor implements PacketHandler {

	// Multicast addresses to listen to unless anything else is specified
	public static final String[] DEFAULT_GROUPS = { "224.2.127.254",// standard
																	// SAP
																	// group
			"239.255.255.255",
			"238.255.255.255",
			"239.195.255.255"
	};

	// Default port number to listen on
	public static final int PORT = 9875;

	// A list of SAPMonitor instances
	public static Vector instances = null;
	public static int userCount = 0;

	public String groups[] = null;

	// Multicast socket for this network segment
	public DatagramSocketApi socket;

	// UDP socket that receives packets
	public UdpSocketHandler receiver;

	public int interval = 50000;

	public boolean strict = false;

	public boolean receiveOnly;

	public String sourceHost = "relay-host.example";
	
	public boolean verbose = false;
	
	/**
	 * Create a new SapMonitor on the default groups and port.
	 */
	public SapMonitor() {
		this( DEFAULT_GROUPS, null, PORT, false, false, false);
	}

	/**
	 * Create a new SapMonitor on the default groups and the given port. The
	 * group argument is not used.
	 */
	public SapMonitor(String g, int port) {
		this(DEFAULT_GROUPS, null, port, false, false, false);
	}

	/**
	 * Create a new SapMonitor on the default groups and port, with
	 * debug-messages enabled.
	 * 
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 */
	public SapMonitor(boolean r, boolean str) {
		this(DEFAULT_GROUPS, null, PORT, r, str, true);
	}

	/**
	 * Create a new SapMonitor on the default groups and the given port. The
	 * group argument is not used.
	 * 
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 */
	public SapMonitor(String g, int port, boolean r, boolean str) {
		this(DEFAULT_GROUPS, null, port, r, str, false);
	}

	/**
	 * Create a new SapMonitor on the default groups and port.
	 * 
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 * @param verb Set to true if debug-messages should be written to stdout
	 */
	public SapMonitor(boolean r, boolean str, boolean verb) {
		this( DEFAULT_GROUPS, null, PORT, r, str, verb);
	}

	/**
	 * Create a new SapMonitor on the specified group and port.
	 * 
	 * @param g The multicast address on which to listen.
	 * @param port port number to use on the multicast group.
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 * @param verb Set to true if debug-messages should be written to stdout
	 */
	public SapMonitor(String g, int port, boolean r, boolean str, boolean verb) {
		String[] groups = { g };
		open(groups, null, port, r, str, verb);
	}

	/**
	 * Create a new SapMonitor on the specified groups & port.
	 *
	 * @param g Array of multicast addresses to monitor.
	 * @param port port number to use on the multicast group.
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 * @param verb Set to true if debug-messages should be written to stdout
	 */
	public SapMonitor(String[] g, int port, boolean r, boolean str, boolean verb) {
		open(g, null, port, r, str, verb);
	}


	/**
	 * Create a new SapMonitor on the specified groups & port.
	 *
	 * @param g Array of multicast addresses to monitor.
	 * @param interf Interface address passed on to the socket, or null
	 * @param port port number to use on the multicast group.
	 * @param r Value for receiveOnly
	 * @param str Value for strict
	 * @param verb Set to true if debug-messages should be written to stdout
	 */
	public SapMonitor(String[] g, InetAddress interf, int port, boolean r, boolean str, boolean verb) {
		open(g, interf, port, r, str, verb);
	}

	
	public void open(String[] g, InetAddress interf, int port, boolean r, boolean str, boolean verb) {
		receiveOnly = r;
		strict = str;
		verbose = verb;
		groups = g;

		/* Open the socket and join the multicast groups */
		try {
			socket = NetControl.createSocketChain(null, port, 0, true, null, false, 3, interf, null, null,-1);

			for (int i = groups.length - 1; i >= 0; i--) {
				if (verbose)
					System.out.println("SAPControl joining " + groups[i]);
				NetControl.joinMulticastGroup(socket, InetAddress.getByName(groups[i]));
			}
			
		} catch (Exception e) {
			System.err.println("Warning: Couldn't create SAPControl socket");
			System.err.println(e);
			e.printStackTrace();
			if (socket != null)
				socket.close();
			return;
		}

		receiver = new UdpSocketHandler(this, 0, socket, 8 * 1024, 8 * 1024, false);
		receiver.start();

		register(this);
		if (verbose)
			System.out.println("SAPControl Ready.");
	}

	public void reopen (){
		try {
			receiver.stop();
			receiver.stopAndWait();
			NetControl.replaceSocket( socket);
			for (int i = groups.length - 1; i >= 0; i--) {
				if (verbose)
					System.out.println("SAPControl joining " + groups[i]);
				NetControl.joinMulticastGroup( socket, InetAddress.getByName( groups[ i]));
			}
			receiver.start();
		} catch (Exception e){
			System.err.println("Warning: Couldn't reinitialize SAPControl socket");
			System.err.println(e);
		}
	}

	/**
	 * Send a message to notify all clients that a session has been found.
	 * 
	 * @param s The session that was found
	 */
	public void notifyFound(SessionEntry s) {
		// new session
		notifyListeners(new TransitionEvent(this, 0, s));
	}

	/**
	 * Send a message to notify all clients that a session has ended.
	 * 
	 * @param s The session that ends
	 */
	public void notifyDeleted(SessionEntry s) {
		// deleted session
		notifyListeners(new TransitionEvent(this, 1, s));
	}

	public Object handlePacket(int size, DatagramPacket p) {
		SessionEntry sd;
		SapHeader sap;

		try {
			sap = new SapHeader(p.getData(), p.getLength());
			if (sap.messageType == 0) { // announcement
				if (verbose){
					System.out.println("SAPControl: Received announcement packet.");
				}
				SessionDescription sd2 = null;
				try {
					 sd2 = new SessionDescription(sap.payload);
				} catch (Exception e){
					if (verbose)
						System.out.println("SAPControl: Threw away bad packet <" + e + ">");
					return null;
				}
				sd = new SessionEntry();
				sd.session = sd2;
				sd.size = p.getLength();
				sd.bucket = sd.session.getMinTtl();
				sd.lastSeen = System.currentTimeMillis();
				sd.address = p.getAddress();
				sd.persistent = false;
				sd.host = sd.address.getHostAddress();
				notifyFound(sd);
			} else if (sap.messageType == 1) { // deletion
				if (verbose)
					System.out.println("SAPControl: Received deletion packet.");
				sd = new SessionEntry();
				sd.session = new SessionDescription();
				String s = "o=";
				int index = sap.payload.indexOf(s);
				if (index != -1) {
					index += 2;
				} else {
					if (verbose)
						System.err.println("SAPControl: No origin found in deletion packet!");
					return null;
				}
				int index2 = sap.payload.indexOf('=', index);
				if (index2 != -1) {
					sd.session.owner = sap.payload.substring(index, index2 - 1).trim();
				} else {
					sd.session.owner = sap.payload.substring(index).trim();
				}
				sd.session.originObject = new Origin(sd.session.owner);
				sd.size = p.getLength();
				sd.address = p.getAddress();
				sd.host = sd.address.getHostAddress();
				notifyDeleted(sd);
			}
		} catch (Exception e) {
			if (verbose)
				System.err.println("SAPControl: Exception when handling incoming packet. <" + e + ">");
		}
		return null;
	}

	/**
	 * Error callback from the packet handler; errors are ignored.
	 */
	public Object handleException(int size, Exception e) {
		return null;
	}

	/**
	 * Remove a sessionlistener from the list
	 * 
	 * @param l The listener to remove
	 */
	public synchronized void removeListener(SessionListener l) {
		if (listeners != null)
			if (listeners.contains(l))
				listeners.removeElement(l);
	}

	/**
	 * Add a sessionlistener to the list
	 * 
	 * @param l The listener to add
	 */
	public synchronized void addListener(SessionListener l) {
		if (listeners == null)
			listeners = new Vector();
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	/**
	 * Notifies all current listeners that a transition has occured
	 * 
	 * @param t The event to signal
	 */
	public synchronized void notifyListeners(TransitionEvent t) {
		if (listeners != null) {
			Vector targets;
			targets = (Vector) listeners.clone();
			int i, cnt = targets.size();
			for (i = 0; i < cnt; i++) {
				try {
					((SessionListener) targets.elementAt(i)).onSessionEvent(t);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private transient Vector listeners;

	public static synchronized void register(SapMonitor s) {
		if (instances == null)
			instances = new Vector();
		instances.addElement(s);
	}
	
	public static synchronized void addUser() {
		userCount++;
	}
	
	public static synchronized void releaseUser() {
		userCount--;
		if (userCount > 0)
			return;
		
		if (instances == null)
			return;
		Enumeration e = instances.elements();
		while (e.hasMoreElements()) {
			((SapMonitor) e.nextElement()).reopen();
		}
	}
	
}
