package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Allocates UDP port pairs (even port and the next odd one) for SDP media. Ranges are per
 * instance, but the port, socket and session tables are static and shared by every instance.
 */
public class PortNegotiator {

	/*----------------------------------------------------------------
	 Port defaults for excluded and inclusive port ranges. 
	-----------------------------------------------------------------*/
	
	public static final int DEFAULT_LOWER = 50000;
	public static final int DEFAULT_UPPER = 51000;
	public static final int EXCLUDED_LOW  = 50500;
	public static final int EXCLUDED_HIGH = 50511;
	/**
	 * Range arrays are flat lo, hi pairs, bounds inclusive; a trailing unpaired lo means lo up to
	 * MAX_PORT. Null means no restriction.
	 */
	public static final int[] DEFAULT_EXCLUDED  = { EXCLUDED_LOW, EXCLUDED_HIGH };	 
	public static final int[] DEFAULT_INCLUSIVE = { DEFAULT_LOWER, DEFAULT_UPPER }; 
	public static final int MIN_PORT = 1;
	public static final int MAX_PORT = 65535;

	// max attempts to find a free port number
	private static final int MAX_ATTEMPTS = 25;
	
	// generic debug flag, true is normal debugging flag
	private static final boolean DEBUG = false;
	
	// flag to obey range settings, true is normal behaviour
	private static final boolean ENFORCE_RANGES = true;
	
	// allow negotiation of pairs of ports (even/next odd).
	private static final boolean ALLOW_PAIRS = true;

	/*--------------------------------------------------------------------------------
	 * Instance variables
	 *--------------------------------------------------------------------------------
	 */

	private int inclusiveRanges[];
	private int exclusiveRanges[];
	private int lowerLimit, upperLimit, span;
    
	/** allocated ports mapped to the owner.port id of the port's owner */
	private static Hashtable allocatedPorts; 

	/** allocated sockets mapped to their owner/port pair ids */
	private static Hashtable sockets;

	/** SDP packets mapped to their session id */
	private static Hashtable sessions; 

	/*--------------------------------------------------------------------------------
	 * Constructors
	 *--------------------------------------------------------------------------------
	 */
	
	public PortNegotiator() throws CloneNotSupportedException {
		
		this (DEFAULT_INCLUSIVE, DEFAULT_EXCLUDED);
	}
	
	// --------------------------------------------------------------------------------

	public PortNegotiator (int[] inclusive, int[] exclusive) throws CloneNotSupportedException {

		// Each pair must lie within MIN_PORT..MAX_PORT with lo <= hi; pairs need not be sorted or
		// disjoint.
		if (!isValidRangeList(inclusive) || !isValidRangeList(exclusive))
			throw new IndexOutOfBoundsException();
		
		// clone ranges
		if (inclusive != null) inclusiveRanges = inclusive.clone();
		if (exclusive != null) exclusiveRanges = exclusive.clone();

		// Only the first instance creates the shared tables; later instances reuse them.
		if (allocatedPorts == null) allocatedPorts = new Hashtable();
		if (sessions == null) sessions = new Hashtable();
		if (sockets == null) sockets = new Hashtable();
		
		computeLimits (inclusive);
	}
	
	// --------------------------------------------------------------------------------

	// check contents of range array: ports within limits and each range ordered

	private boolean isValidRangeList (int[] r) {

		if (r==null) return true;
		
		int i = 0;
		int val = -1;

		while (i < r.length) {
			val = r[i];
			if (val < MIN_PORT || val > MAX_PORT) return false;
			i++;
			if (i >= r.length) return true;

			val = r[i];
			if (val < r[i-1] || val < MIN_PORT || val > MAX_PORT) return false;
			i++;
		}
		return true;
	}

	// --------------------------------------------------------------------------------
	
	private void printRanges (int[] inclusive, int[] exclusive) {

		System.err.println("Inclusive ranges are:");
		if (inclusive == null) {
			System.err.println("\tNone set. (ports in range "+MIN_PORT+" - "+MAX_PORT+" are valid)");
		} else {
			for (int i=0;i<inclusive.length;i++) {
				System.err.print("\t"+inclusive[i++]+" - ");
				if (i < inclusive.length)
					System.err.println(inclusive[i]);
				else
					System.err.println(MAX_PORT);
			}
		}
		System.err.println("Exclusive ranges are:");
		if (exclusive == null) {
			System.err.println("\tNone set. (no ports in inclusive range are excluded)");
		} else {
			for (int i=0;i<exclusive.length;i++) {
				System.err.print("\t"+exclusive[i++]+" - ");
				if (i < exclusive.length)
					System.err.println(exclusive[i]);
				else
					System.err.println(MAX_PORT);
			}
		}
		System.err.println("Lower limit is "+lowerLimit);System.err.println("Upper limit is "+upperLimit);
	}

	// --------------------------------------------------------------------------------

	/**
	 * computes the upper limit and lower limit of allocatable port numbers. this
	 * allows for efficient computation of a random port. the individual and
	 * not-allocatable ranges in the following methods are obeyed.
	 */

	private void computeLimits (int[] ranges) {

		if (ranges == null) { 
			lowerLimit = MIN_PORT;
			upperLimit = MAX_PORT;
			span = upperLimit - lowerLimit;
			return;
		}

		// Worked example: {50000, 51000} gives lowerLimit 50000, upperLimit 51000 and span 1000. A
		// trailing unpaired lo can lower lowerLimit and sets upperLimit to MAX_PORT.
		lowerLimit = MAX_PORT;
		upperLimit = 0;
		
		for (int i=0;i<ranges.length;i++) {
			if (lowerLimit > ranges[i]) lowerLimit = ranges[i];
			++i;
			if (i < ranges.length) {
				if (upperLimit < ranges[i]) upperLimit = ranges[i];
			} else upperLimit = MAX_PORT;
		}
		span = upperLimit - lowerLimit;
	}
	
	// --------------------------------------------------------------------------------
		
	public boolean assignPorts (SessionDescription packet, boolean duplicate) {

		// Port strings are parsed with Integer.parseInt, so a non-numeric port throws
		// NumberFormatException out of this method.
		if (packet == null) return false;
		MediaDescription[] md = packet.mediaDescriptions;
		if (md == null) return false;

		// check previous packet for this session
		SessionDescription old = (SessionDescription)sessions.get (packet.originObject.sessionId);

		// Ports held under this session's previous packet that no longer appear in the new one are
		// released first, so they can be allocated again below.
		if (old != null) { 
			// release ports this session is no longer using
			MediaDescription[] oldmd = old.mediaDescriptions;
			for (int i=0;i<oldmd.length;i++) {
				boolean found = false;
				int oldPort = Integer.parseInt (oldmd[i].getPortString());
				for (int j=0; j < md.length && !found; j++) {
					if (Integer.parseInt(md[j].getPortString()) == oldPort) {
						found = true;
					}
				}
				if (!found) {
					DatagramSocket s = release (packet.originObject.sessionId, oldPort);
					if (s != null) s.close();
				}
			}
		}
		
		// A negative entry (-1) marks sendonly or multicast media; allocatePorts skips these
		// entries.
		int[] newPort = new int[md.length];
		int[] oldPort = null;
		
		// check if we should pick a port
		for (int i=0;i<md.length;i++) {
			int thePort = Integer.parseInt (md[i].getPortString());
			if (md[i].getAttribute ("sendonly") != null || md[i].isMulticast()) {
				// flag for new port allocated, no need to release port
				DatagramSocket s = release (packet.originObject.sessionId, thePort);
				if (s != null) s.close();
				thePort = -1;
			}
			newPort[i] = thePort;
		}

		if (duplicate) {
			// keep original port number list.
			oldPort = new int[md.length];
			for (int i=0;i<md.length;i++) 
				oldPort[i] = Integer.parseInt (md[i].getPortString());
		}

		// allocatePorts reports whether any port was replaced. When none was, the version is not
		// bumped, the packet is not stored and false is returned.
		if (!allocatePorts (packet.originObject.sessionId, newPort)) {
			return false;
		}

		// bump the session version and remember the packet for this session
		long version = Long.parseLong (packet.originObject.sessionVersion);
		// Worked example: version "7" becomes "8"; the origin line is regenerated so the text
		// matches.
		packet.originObject.sessionVersion = String.valueOf (version + 1L);
		packet.owner = packet.originObject.toString();
		sessions.put (packet.originObject.sessionId, packet);

		if (duplicate) {
			// consider each originally negotiated port
			for (int i=0;i<md.length;i++) {
				// did we select a new port?
				if (newPort[i] != oldPort[i] && newPort[i] >= 0) {
					// create new media object to be returned in offer to others
					// yet keep intact media object for reference 
					SessionDescription newpacket = new SessionDescription();
					// The clone carries the newly chosen port and the local address. The original
					// media is kept and marked sendonly, and the clone is appended to the same
					// packet.
					MediaDescription newmd = (MediaDescription)packet.mediaDescriptions[i].clone();
					newpacket.addMediaDescription (newmd);

					newmd.setPort (String.valueOf(newPort[i]));
					newpacket.addMediaAttribute ("recvonly", 0);

					// assign own address to remaining sockets
					try {
						newmd.setAddress (NetworkAddressFacade.getDefaultAddress()); // remote addr # only
					} catch (RuntimeException xp) {
						System.err.println("Unable to fetch localhost address.");
						xp.printStackTrace();
					}

					packet.addMediaAttribute ("sendonly", i);
					packet.addMediaDescription (newmd);
				}
			}
		} else {
			// only one copy is being returned, set new ports
			for (int i=0;i<md.length;i++) {
				if (newPort[i] >= 0) md[i].setPort (String.valueOf (newPort[i]));
			}
		}
		
		return true;
	}

	//----------------------------------------------------------------------------------------------------

	public boolean assignPortsInPlace (SessionDescription packet) {

		if (packet == null) return false;

		MediaDescription[] md = packet.mediaDescriptions;
		if (md == null) return false;

		// check previous packet for this session
		SessionDescription old = (SessionDescription)sessions.get (packet.originObject.sessionId);

		if (old != null) { 
			// release ports this session is no longer using
			MediaDescription[] oldmd = old.mediaDescriptions;
			for (int i=0;i<oldmd.length;i++) {
				boolean found = false;
				int oldPort = Integer.parseInt (oldmd[i].getPortString());
				for (int j=0; j < md.length && !found; j++) {
					if (Integer.parseInt(md[j].getPortString()) == oldPort) {
						found = true;
					}
				}
				if (!found) {
					DatagramSocket s = release (packet.originObject.sessionId, oldPort);
					if (s != null) s.close();
				}
			}
		}
		
		int[] newPort = new int[md.length];
		int[] oldPort = null;
		
		// check if we should pick a new port
		for (int i=0;i<md.length;i++) {
			int thePort = Integer.parseInt (md[i].getPortString());
			if (md[i].getAttribute ("sendonly") != null || md[i].isMulticast()) {
				// flag for a new port allocation; a new port implies we must 
				// release the port we currently own.
				DatagramSocket s = release (packet.originObject.sessionId, thePort);
				if (s != null) s.close();
				thePort = -1;
			}
			newPort[i] = thePort;
		}

		// keep original port number list.
		oldPort = new int[md.length];
		// Captured from the media strings, which stay unchanged until the loop below, while
		// newPort is rewritten by allocatePorts.
		for (int i=0;i<md.length;i++) 
			oldPort[i] = Integer.parseInt (md[i].getPortString());

		if (allocatePorts (packet.originObject.sessionId, newPort)) {
			// bump the session version and remember the packet for this session
			long version = Long.parseLong (packet.originObject.sessionVersion);
			packet.originObject.sessionVersion = String.valueOf (version + 1L);
			packet.owner = packet.originObject.toString();
			sessions.put (packet.originObject.sessionId, packet);
			// add partner's old port as an attribute and set current (assigned) port
			for (int i=0;i<md.length;i++) {
				if (newPort[i] != oldPort[i] && newPort[i] >= 0) {
					// Worked example: 49170 replaced by 50456 adds "sendport:49170" to that media
					// and sets its port to 50456.
					packet.addMediaAttribute ("sendport:"+String.valueOf(oldPort[i]), i);
					md[i].setPort (String.valueOf (newPort[i]));
				}
			}
			return true;
		} 
		return false;
	}

	// --------------------------------------------------------------------------------

	private boolean assignPortsWithoutReceive (SessionDescription packet) {
		
		return assignPorts (packet, false);
	}
	
	// --------------------------------------------------------------------------------

	public DatagramSocket release (String id, int n) {
		
		// The port is removed only if id owns it. The socket is returned unclosed, so the caller must
		// close it; null is returned if id.port has no socket.
		if ((id+"."+n).equals (getOwner (n))) allocatedPorts.remove (new Integer(n));
		return (DatagramSocket)sockets.remove (String.valueOf(id+"."+n));
	}
	
	// --------------------------------------------------------------------------------
	// frees, i.e. removes from allocatedPorts and sockets, all ports owned by
	// the specified id and returns the released sockets, or null if there were none.
	//--------------------------------------------------------------------------------
	
	public DatagramSocket[] releaseAll (String id) {

		// which allocated sockets belong to id?
		Vector v = new Vector();
		for (Enumeration e=sockets.keys(); e.hasMoreElements();) {
			String owner_port = (String)e.nextElement();
			// Ownership is an exact match on the id part of the "id.port" key; matching sockets are
			// returned unclosed.
			if (owner_port.substring(0, owner_port.lastIndexOf(".")).equals(id)) {
				// owner.port id's are described by id + "." + port#.. check port
				v.add (sockets.remove (owner_port));
				int sep = owner_port.lastIndexOf(".");
				int n = Integer.parseInt (owner_port.substring(sep + 1));
				allocatedPorts.remove (new Integer(n));
			}
		}

		int sz = v.size();
		if (sz <= 0) return null;
		
		DatagramSocket[] ds = new DatagramSocket[sz];
		v.copyInto (ds);

		return ds;
	}

	// --------------------------------------------------------------------------------
	// close and release all sockets.
	// --------------------------------------------------------------------------------

	public void closeAll() {
		
		Enumeration e = sockets.elements();
		DatagramSocket xp = null;
		while (e.hasMoreElements()) {
			DatagramSocket s = (DatagramSocket)e.nextElement();
			try {
				s.close();
			} catch (Exception x) {
				System.err.println ("Portnegotiator closeAllSockets " + x);
			}
		}
		// These tables are static, so this empties them for every instance, not just this one.
		sockets.clear();
		allocatedPorts.clear();
		sessions.clear();
	}

	// --------------------------------------------------------------------------------

	public int[] getInclusiveRanges () throws CloneNotSupportedException {

		// clone ranges
		if (inclusiveRanges != null) return inclusiveRanges.clone();
		return null;
	}

	// --------------------------------------------------------------------------------

	public int[] getExclusiveRanges () throws CloneNotSupportedException {

		// clone ranges
		if (exclusiveRanges != null) return exclusiveRanges.clone();
		return null;
	}

	// --------------------------------------------------------------------------------

	public int[] getAllocatedPorts() {

		// Returns null when no port is allocated.
		Enumeration keys;
		int sz;
		synchronized (allocatedPorts) {
			keys = allocatedPorts.keys();
			sz = allocatedPorts.size();
		}	
		
		int[] ports = null;
		if (sz<=0) return null;
		
		ports = new int[sz];
		for (int i=0;i<sz;i++) {
			ports[i] = ((Integer)keys.nextElement()).intValue();
		}

		return ports;
	}

	// --------------------------------------------------------------------------------

	public void dump() {
		
		System.err.println ("******************************");
		System.err.println ("*** ALLOCATED PORT NUMBERS ***");
		for (Enumeration e=allocatedPorts.keys();e.hasMoreElements();) {
			Integer i = (Integer)e.nextElement();
			String owner = (String)allocatedPorts.get(i);
			System.err.println (i+"\t"+owner);
		}
		System.err.println ("******************************");
		System.err.println ("*** ALLOCATED SOCKETS ********");
		for (Enumeration e=sockets.keys();e.hasMoreElements();) {
			String owner_port = (String)e.nextElement();
			DatagramSocket s = (DatagramSocket)sockets.get(owner_port);
			System.err.println (owner_port+"\t"+s.getLocalAddress().getHostAddress()+":"+s.getLocalPort());
		}
		System.err.println ("******************************");
		System.err.println ("*** SDP PACKET TABLE *********");
		for (Enumeration e=sessions.keys();e.hasMoreElements();) {
			String sessionId=(String)e.nextElement();
			SessionDescription s=(SessionDescription)sessions.get(sessionId);
			System.err.println (sessionId+"\t"+s.sessionName);
		}
		System.err.println ("******************************");
	}

	// --------------------------------------------------------------------------------

	// allocates the requested non-negative ports for the specified id; ports that are
	// not allowed, owned by others or can't be bound are replaced by random free ports.
	// returns true if any port was replaced.
	
	private boolean allocatePorts (String id, int[] ports) {
		
		boolean changed = false;
		for (int i=0;i<ports.length;i++) {
			
			// Existing sockets under id.port are kept as they are. Ports that are disallowed,
			// owned by another id, or fail to bind are rewritten in place in the array.
			if (ports[i] >= 0) { 
				//--- non-negative port requested
				// has this id been specified before, then use that port set
				if (sockets.get(id+"."+ports[i]) != null) { 
					continue; 
				} else 

				//--- port selection acceptable? 
				if (!isPortAllowed (ports[i]) || getOwner(ports[i]) != null) { 
					// allocate a random set of free ports
					ports[i] = allocateFreePort (id); 
					changed = true;
				} else 

				//--- create socket! 
				if (!tryAllocate (id, ports[i])) { 
					// I/O exception, state already cleaned up.
					ports[i] = allocateFreePort (id); 
					changed = true;
				}
			}
		}
		return changed;
	}

	// --------------------------------------------------------------------------------


	private String getOwner (int i) {
		return (String)allocatedPorts.get (new Integer(i));
	}

	// --------------------------------------------------------------------------------

	private boolean isAllocated (int i) {
		return allocatedPorts.get (new Integer(i)) != null;
	}
	
	// --------------------------------------------------------------------------------
	
	private int allocateFreePort (String id) {

		int portTries = 0;
		int port = 0;
		
		// Retries up to MAX_ATTEMPTS random pairs; randomPort itself may also throw
		// IndexOutOfBoundsException.
		do {
			portTries += 1;
			port = randomPort();

		} while (portTries < MAX_ATTEMPTS && (isAllocated(port) || !tryAllocate (id, port)));

		if (portTries == MAX_ATTEMPTS) 
			throw new IndexOutOfBoundsException();

		return port;
	}

	// --------------------------------------------------------------------------------

	// allocate a port pair for user id and create a datagram socket for each port.
	// If an exception is raised, the created sockets are closed and false is returned.
	// also mark the allocated free port numbers.

	private boolean tryAllocate (String id, int port) {

		DatagramSocket socket = null, pairSocket = null;
		
		try {
			// 1. have we negotiated port before?
			Object o = null;
			String owner = getOwner (port);
			if (owner != null && !owner.startsWith (id)) return false; // allocated to someone else
			// If port+1 is already held, nothing is bound; success depends only on whether the
			// holder's key starts with id.
			owner = getOwner (port + 1); // check also if port+1 is allocated
			if (owner != null)
				return owner.startsWith (id);
			// Both sockets are bound before anything is registered, so a failed second bind leaves
			// the tables unchanged.
			socket = new DatagramSocket (port);
			if (ALLOW_PAIRS) 
				pairSocket = new DatagramSocket (port+1);
			
			// 2. register sockets
			allocatedPorts.put (new Integer(port), id+"."+port);
			sockets.put (id+"."+port, socket);
			if (ALLOW_PAIRS) {
				allocatedPorts.put (new Integer(port+1), id+"."+(port+1));
				sockets.put (id+"."+(port+1), pairSocket);
			}
			
			return true;
		} catch (IOException xp) {
			// Closes whichever of the pair was bound before the failure.
			if (socket != null) { 
				socket.close(); socket = null; 
			} 
			if (pairSocket != null) { 
				pairSocket.close(); pairSocket = null; 
			}
			return false;
		}
	}

	// --------------------------------------------------------------------------------

	private int randomPort() {

		int num = 0;
		int k;

		// pick random even ports until both the port and the next one are allowed
		for (k = 0; k < MAX_ATTEMPTS && (!isPortAllowed(num) || !isPortAllowed(num+1)); k++) {
			// Worked example: lowerLimit 50000, span 1000, random 0.4567 gives 456, so num is
			// 50456. num starts at 0, which is never allowed, so at least one draw is made.
			num = lowerLimit + (int)(Math.random()*span) / 2 * 2;

			// ports are allocated as even numbers
			if (num%2 != 0) num--;
		}

		// Throws IndexOutOfBoundsException when no allowed pair is found within MAX_ATTEMPTS
		// draws.
		if (k==MAX_ATTEMPTS) 
			throw new IndexOutOfBoundsException();
		
		return num;
	}


	// --------------------------------------------------------------------------------

	// determine if port is explicitly excluded (e.g. for internal use), or
	// explicitly included (e.g. office firewall). All ranges are inclusive--
	
	private boolean isPortAllowed (int num) {

		// Allowed means inside some inclusive range (or 1..65535 when none is set) and inside no
		// excluded range. With the defaults, 50499 and 50512 are allowed; 50500 to 50511 are not.
		boolean allowed = false;

		// don't enforce range limitations..
		if (inclusiveRanges == null) {
			if (num >= MIN_PORT && num <= MAX_PORT) allowed = true;
		} else {
			for (int i=0;i<inclusiveRanges.length;i++) {
				int lo = inclusiveRanges[i];
				i++;
				int hi = MAX_PORT;
				if (i<inclusiveRanges.length) hi = inclusiveRanges[i];
				if (num >= lo && num <= hi) allowed = true;
			}
		}
	
		if (!allowed) return false;

		//----------------------------------------------

		// don't enforce non-allocatable range limitations
		if (exclusiveRanges == null) {
			return true;
		}

		// check if the port is/is in an excluded range
		for (int i=0;i<exclusiveRanges.length;i++) {
			int lo = exclusiveRanges[i];
			i++;
			int hi = MAX_PORT;
			if (i<exclusiveRanges.length) hi = exclusiveRanges[i];
			if (num >= lo && num <= hi) {
				return false;
			}
		}
		
		return true;
	}
	
	/****************************************************************************************		
	 *
	 * T E S T   M A I N
	 * 
	 ****************************************************************************************/
	
	// --------------------------------------------------------------------------------
	
	public static void main (String args[]) throws CloneNotSupportedException {

		int[] inclusive = { 20112, 32767, 42199, 49984, 50000, 60000, 64000 }; 
		int[] exclusive = { 22000, 23000, 24000, 25000, 30000, 30100, 44442, 46442, 55000, 55011 }; 

		// Uses the default inclusive range and no exclusions.
		PortNegotiator pn = new PortNegotiator (DEFAULT_INCLUSIVE, null);
		
		if (args.length > 0) { // sdp packet in file?
			try {
				FileInputStream f = new FileInputStream (args[0]);
				byte[] buf = new byte[f.available()];
				f.read (buf);
				String sdpPacket = new String(buf);
				SessionDescription packet = new SessionDescription(sdpPacket);
				System.err.println(packet.toString());
				if (pn.assignPorts (packet, true)) {
					System.err.println (" *** NEW PORTS SET ***");
					System.err.println (packet.toString());
				} 
				pn.dump(); 
				// The second pass finds this session's stored packet, which exercises the release
				// of stale ports.
				if (pn.assignPorts (packet, true)) {
					System.err.println (" *** NEW PORTS SET ***");
					System.err.println (packet.toString());
				}
				pn.dump();
				pn.closeAll();
			} catch (Exception xp) {
				xp.printStackTrace();
			}
		} else {
			int[] ports = { 20112, 20111, 42000, 43000, 44000, 100000 };
			String id = new String("testid");
			if (pn.allocatePorts(id, ports)) {
				pn.dump();
				int[] allocated = pn.getAllocatedPorts();
				System.err.println ("allocated port numbers are ");
				for (int i=0;i<allocated.length;i++) 
					System.err.println(allocated[i]);
				for (int i=0;i<ports.length;i++) {
					DatagramSocket s=pn.release(id,ports[i]);
					DatagramSocket s1=pn.release(id,ports[i]+1);
					if (s!=null) {
						System.err.println("allocated socket bound to port "+s.getLocalPort());
					} else {
						System.err.println("ERROR! No socket for port "+ports[i]);
					}
					if (s1!=null) {
						System.err.println("allocated socket bound to port "+s1.getLocalPort());
					} else {
						System.err.println("ERROR! No socket for port "+ports[i]);
					}
				}
			}
		}
	}
}
