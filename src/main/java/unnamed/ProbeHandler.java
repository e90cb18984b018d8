package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

/***********************************************************************

 * ProbeHandler sends probe packets on a datagram socket and collects
 * the probe packets of the same session received on it.
 * 
 ***********************************************************************/

public class ProbeHandler implements Runnable {

	public static final boolean DEBUG = false;
	public static final long PROBE_DELAY_MS = 20L; // delay between packets in probe sequence
	private int sessionId;
	private DatagramSocket socket;
	private Vector received;
	private Thread thread;
	
	// -------------------------------------------------------------------------------------------
	
	public ProbeHandler (ProbeRequest probe) throws IOException {
		super();
		
		sessionId = probe.getSessionId();  
		// bindSocket returns null when the multicast socket cannot be bound (one attempt) or when
		// all unicast attempts fail; either case is raised here as a BindException.
		socket = bindSocket(probe.isMulticast(), probe.getPort());
		if (socket == null) {
			throw new BindException ("Address already in use " + probe.getPort());
		}
		if (probe.isMulticast() && socket instanceof MulticastSocket) {
			MulticastSocket multicast_socket = (MulticastSocket)socket;
			// group is set only for multicast handlers; close() calls leaveGroup only when it is
			// non-null.
			try {
				group = Ipv4Utils.parseInetAddress(probe.getAddress());
				multicast_socket.joinGroup (group);
				// disable local loopback of sent multicast packets
				if (!multicast_socket.getLoopbackMode()) multicast_socket.setLoopbackMode(true);
			} catch (IOException e) {
				socket.close();
				throw e;
			} catch (RuntimeException e) {
				socket.close();
				throw e;
			}
		}
		received = new Vector();
		// start receive thread
		thread = ThreadUtil.createThread (this, "mStar - Network probe @" + socket.getLocalPort());
		// Started last, so the receive loop never sees a null socket or received vector.
		thread.start();
	}

	// -------------------------------------------------------------------------------------------
	
	public boolean isCompatible (ProbeRequest probe) {
		
		// After the receive loop has ended and close() has run, socket is null and the handler
		// accepts no further requests.
		if (socket == null) { 
			return false;
		}
		
		if (probe.isMulticast()) {
			// can only handle probe requests for one port
			return socket.getLocalPort() == probe.getPort();
		} else {
			// multicast sockets can receive unicast requests but can't use socket to send them
			return !(socket instanceof MulticastSocket);
		}
	}
	
	// -------------------------------------------------------------------------------------------

	public boolean probe (ProbeRequest probe) {
		DatagramPacket packet = null;

		if (socket == null) {
			return false;
		}
		
		if (probe.isMulticast() && socket instanceof MulticastSocket) { 
			MulticastSocket multicast_socket = (MulticastSocket)socket;
			int max_ttl = probe.getTtl();
			// TTL grows from 1 so near receivers answer first; a null thread (after stop()) ends
			// the sweep early.
			for (int ttl = 1; thread != null && ttl <= max_ttl; ttl++) {
				try {
					multicast_socket.setTimeToLive(ttl); //throws IOException;
					probe.setTtl(ttl);  // update packet TTL
					multicast_socket.send(probe.getPacket());
					Thread.sleep (PROBE_DELAY_MS); // give some destinations a chance to reply
					
					//--- more than two hops away?
					if (ttl > 2 && ttl < max_ttl-1) {
						// Worked example: max_ttl 10 sends with TTL 1, 2, 3, 5, 7, 9, 10, so the
						// first hops and max_ttl itself are always probed.
						ttl ++; // skip every 2nd hop once out of scope
					}
					
				} catch (Exception e) {
					System.err.println("ProbeHandler.probe: " + e);
					e.printStackTrace();
				}
			}
		} else {
			packet = probe.getPacket();
			try {
				socket.send(packet);
				Thread.sleep (PROBE_DELAY_MS); // give destination a chance to reply
				
			} catch (Exception e) {
				System.err.println("ProbeHandler.probe: " + e);
				e.printStackTrace();
			}
		}
		// Returns false only when the socket is already closed; send or sleep failures are logged,
		// not reported.
		return true;
	}
	
	// -------------------------------------------------------------------------------------------

	public Vector getReceived() {
	
		// Returns a copy because the receive thread keeps appending to received while callers
		// iterate.
		Vector v = new Vector();
		synchronized (received) {
			for (int i=0;i<received.size();i++) {
				v.addElement ((ProbeRequest)received.elementAt(i));
			}
		}
		return v;
	}

	// -------------------------------------------------------------------------------------------

	public void stop() {
	
		// Only clears the flag; the receive loop notices within one 100 ms socket timeout, then
		// closes the socket on its own thread.
		thread = null;
	}

	// -------------------------------------------------------------------------------------------

	public void run() {
	
		// Larger than the 36-byte probe, so longer datagrams arrive with a length of at least 37
		// and are ignored.
		byte buffer[] = new byte[255];
		DatagramPacket packet = new DatagramPacket (buffer, 0, buffer.length);
		ProbeRequest probe = null;
		int[] addresses = null;
		int port = socket.getLocalPort();
		boolean own = false;
		int INTEREST = 36; // expected probe packet length
		
		// get broadcast addresses in numerical format for comparisons
		addresses = NetworkAddresses.getAddressesAsInts();

		// wait for incoming probe packet(s)
		while (thread != null) {
			try {
				socket.receive (packet); //throws SocketTimeoutException;
				
				// Re-checked after the blocking receive so that a packet arriving after stop() is
				// not recorded.
				if (thread == null) break;
				
				// get sender's address
				int host = packet.getAddress().hashCode();
				// InetAddress.hashCode() of an IPv4 address is its 32-bit value, which is the form
				// the local address list uses.
				int hort = packet.getPort();

				// check if current host broadcast our probe
				own = false;
				// A packet counts as our own only if it comes from a local address and from this
				// socket's port.
				for (int i = 0; i < addresses.length; i++) {
					if (host == addresses[i] && hort == port) { own = true; break; }
				}
				// Only packets of exactly 36 bytes are parsed; any other size is skipped without
				// error.
				if (!own && packet.getLength() == INTEREST) {
					// make ProbeRequest out of UDP packet contents
					probe = new ProbeRequest (packet.getData());
					// check if this is our session
					if (probe.getSessionId() == sessionId) {
						received.addElement (probe);
					}
				}

			} catch (SocketTimeoutException e) {
				
			} catch (SocketException e) {
				// Socket timeouts reach the empty handler above: that is the normal path back to
				// the stop check.
				System.out.println("ProbeHandler:run SocketException "+e);e.printStackTrace();
			} catch (Exception e) {
				System.err.println("ProbeHandler.run: " + e);
				e.printStackTrace();
			}
		}
		// The socket is closed by the receive thread itself once the loop exits.
		close();
	}

	// -------------------------------------------------------------------------------------------

	private void close() {
	
		if (socket == null) return;

		// leave group if a member: multicast socket
		if (group != null && socket instanceof MulticastSocket) {
			try {
				((MulticastSocket)socket).leaveGroup (group);
			} catch (SocketException e) {
				System.out.println("ProbeHandler:close SocketException "+e);e.printStackTrace();
		   	} catch (Exception e) {
				System.out.println("leaving group <" + e + ">");
		   	}
		}

		// Cleared before closing, so getReceived() returns an empty vector after shutdown.
		received.clear();
		// finally close socket and get rid of reference to it.
		try {
			socket.close();
			socket = null;
		} catch (Exception xp) {
			System.err.println("ProbeHandler.close: " + xp);
			xp.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------

	// multicast sockets bind to the requested port, unicast sockets to a random port in 50000-51000
	private DatagramSocket bindSocket (boolean multicast, int dflt) {
	
		int lo = 50000;
		int hi = 51000;
		int span = hi-lo;
		int oops = 20;
		DatagramSocket socket = null;
		int port = dflt;

		// Pre-decrement gives 20 attempts (oops 19 down to 0).
		while (--oops >= 0) {
			// Yields 50000..50999, e.g. random 0.4321 gives 50432.
			port = (int)(Math.random()*span+lo);
			try {
				if (multicast) { 
					socket = new MulticastSocket (dflt);
					// The 100 ms timeout lets run() re-check the stop flag periodically.
					socket.setSoTimeout (100); // set socket timeout
					break; 
				} else { 
					socket = new DatagramSocket (port);
					socket.setSoTimeout (100); // set socket timeout
					break; 
				}
			} catch (Exception e) {
				// A multicast socket binds to the requested port only, so it is tried once and
				// never retried.
				if (multicast) break;
			}
		}
		return socket;
	}

	
	// -------------------------------------------------------------------------------------------

	public InetAddress group;
}
