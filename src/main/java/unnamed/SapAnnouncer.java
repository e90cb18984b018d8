package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the SAP announcer side of the SAP protocol. Keeps track of announced
 * sessions, and sends out announcements at intervals depending on the number
 * and size of the announcements.
 *
 */
public class SapAnnouncer implements Combiner, Runnable {

	public static final int DEFAULT_TTL = 1;

	/**
	 * TTL_LIMITS and INTERVALS are parallel arrays. Index i is the scope for TTLs up to
	 * TTL_LIMITS[i], and sessionTables and announcerHandles use the same index.
	 */
	public static final int[] TTL_LIMITS = {15, 63, 127, 255};
	/**
	 * Each value is the divisor computeInterval applies to that scope's traffic.
	 */
	public static final int[] INTERVALS  = { 2000, 1000, 1000,  200};

	// Time between burst packets.
	public static final int ANNOUNCE_GAP_MS = 200;

	public Hashtable[] sessionTables;
	public Object[] announcerHandles = new Object[TTL_LIMITS.length];
	public TimerService resourceManager;

	public MulticastSocket socket;
	public InetAddress group;
	public int port;

	private Thread thread;
	private Mailbox queue;
	private boolean running;

	// Defaults for SAP, 224.2.127.254:9875.
	public SapAnnouncer() throws SocketException, UnknownHostException, IOException {
		this("224.2.127.254", 9875);
	}

	public SapAnnouncer(String address, int port) throws SocketException, UnknownHostException, IOException {
		sessionTables = new Hashtable[TTL_LIMITS.length];
		for(int i = 0; i < sessionTables.length; i++)
			sessionTables[i] = new Hashtable();

		queue = new Mailbox();
		socket = new MulticastSocket();
		group = InetAddress.getByName(address);
		this.port = port;
		resourceManager = TimerService.getInstance();
		running = false;
	}

	public void announce(SessionDescription session) {
		sendAnnouncement(new SapAnnouncement(session));
	}

	public void announce(SessionDescription session, String desc) {
		sendAnnouncement(new SapAnnouncement(session, desc));
	}

	public void announce(SessionDescription session, String desc, boolean immediate) {
		addAnnouncement(new SapAnnouncement(session, desc), immediate);
	}

	/**
	 * Sends a deletion that carries only the owner line. sendPacket does not check running, so the
	 * deletion goes out even after stop().
	 */
	public void remove(SessionDescription session) {
		SapAnnouncement ann = new SapAnnouncement(session, false);
		int index = ttlToScope(session.getMaxTtl());

		// All sessions within the same scope/ttl are removed if this one is removed.
		Hashtable table = sessionTables[index];

		for(Enumeration keys = table.keys(); keys.hasMoreElements(); )
			table.remove(keys.nextElement());

		sendPacket(ann);
	}

	// Starts the sending thread and makes an initial burst
	// with the announced packets.
	public void start() {
		if(!running) {
			running = true;
			thread = ThreadUtil.createThread( this, "mStar - SAPAnnouncer" );
			thread.start();
		}

		// Initial burst: every stored announcement is sent once, whatever its scope's schedule.
		for(Enumeration a = getAnnouncements(); a.hasMoreElements(); ) {
			sendPacket((SapAnnouncement) a.nextElement());
		}

	}

	public void stop() {
		running = false;
		queue.clear();
	}

	/**
	 * Pairs with purgeStale. Mark everything unseen, let addAnnouncement set seen on each one
	 * announced again, then purge the rest.
	 */
	public void markStale() {
		for(int i = 0; i < sessionTables.length; i++) {
			for(Enumeration a = sessionTables[i].elements(); a.hasMoreElements(); )
				((SapAnnouncement) a.nextElement()).seen = false;
		}
	}

	public void purgeStale() {
		for(int i = 0; i < sessionTables.length; i++) {
			for(Enumeration keys = sessionTables[i].keys(); keys.hasMoreElements(); ) {
				Object key = keys.nextElement();
				if(!((SapAnnouncement) sessionTables[i].get(key)).seen) {
					sessionTables[i].remove(key);
				}
			}
		}
	}

	private void sendAnnouncement(SapAnnouncement newAnn) {
		addAnnouncement(newAnn, true);
	}

	// Adds an announcement, takes care of storing and sending.
	private void addAnnouncement(SapAnnouncement newAnn, boolean send) {

		// ttlToScope throws for a TTL outside 1..255, so such an announcement is never stored.
		int index = ttlToScope(newAnn.session.getMaxTtl());

		int interval;
		Hashtable table = sessionTables[index];
		String oAddr = newAnn.session.originObject.uniqueId;

		// Announcements are keyed by origin id. The same origin with the same version only
		// refreshes seen. A different version replaces the stored entry and is sent again.
		if (table.containsKey(oAddr)) {

			SapAnnouncement prev = (SapAnnouncement) table.get(oAddr);
			if (newAnn.session.version == prev.session.version) {
				// Already have that one.
				prev.seen = true;
				return;
			}

		}

		newAnn.seen = true;
		table.put(oAddr, newAnn);

		int totalSize = 0;
		for(Enumeration e = table.elements(); e.hasMoreElements(); )
			 totalSize += ((SapAnnouncement) e.nextElement()).length;

		// Every stored announcement reschedules its scope's timer, using an interval recomputed
		// from the new table size.
		interval = computeInterval(INTERVALS[index], table.size(), totalSize);
		announcerHandles[index] = replaceHandle(announcerHandles[index], new Integer(index), interval);

		if(running && send) {
			// If new announcement in table, send it right away.
			sendPacket(newAnn);
		}
	}


	// Finds the ttl scope of a given ttl.
	public static int ttlToScope(int ttl) {
		// Returns the smallest scope whose limit covers ttl. For example, ttl 64 gives index 2,
		// whose limit is 127.
		for(int i = 0; i < TTL_LIMITS.length; i++)
			if(ttl >= DEFAULT_TTL && ttl <= TTL_LIMITS[i])
				return i;

		throw new IllegalArgumentException("TTL out of bounds: "+ttl);
	}


	// The Runnable's run-method, sends out announcements.
	public void run() {

		while(running && Thread.currentThread() == thread) {

			try {

				// The queue is polled once a second while empty.
				if(queue.isEmpty()) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ie) {}
					continue;
				}

				Hashtable aTable = (Hashtable) queue.take();

				if(aTable == null)
					continue;

				// Send out any number of announcements.
				for(Enumeration a = aTable.elements(); a.hasMoreElements(); ) {
					sendPacket((SapAnnouncement) a.nextElement());
					try { Thread.sleep(ANNOUNCE_GAP_MS); } catch(InterruptedException ie) {}
				}
			} catch(Exception e) {
				System.err.println("Announcer exception: "+e);
			}
		}
	}


	/**
	 * The old schedule is cancelled first, so each scope has at most one pending timer.
	 */
	private Object replaceHandle(Object oldHandle, Object thisObject, int wakeMillis) {
		if(oldHandle != null)
			resourceManager.cancel(oldHandle);

		return resourceManager.schedule(this, thisObject, wakeMillis);
	}


	// Called from resource-manager's Thread at regular intervals.
	public Object combine(Object oldHandle, Object arg) {
		int index = ((Integer) arg).intValue();
		Hashtable table = sessionTables[index];
		boolean expired;

		long time = NetUtil.currentNtpTime();

		// Check if old sessions have expired and send deletes if so.
		for(Enumeration e = table.elements(); e.hasMoreElements(); ) {
			SapAnnouncement ann = (SapAnnouncement) e.nextElement();
			expired = true;
			for(int i = 0; i < ann.session.times.length; i++) {
				String time_ = ann.session.times[i];
				// The part after the first space is parsed as the end time and compared in NTP
				// time. An end of 0 means no end. A session expires only when all of its entries
				// have ended.
				time_ = time_.substring(time_.indexOf(' ') + 1).trim();
				long endTime = Long.parseLong( time_ );

				if(endTime > time || endTime == 0)
					expired = false;
			}

			if(expired)
				remove(ann.session);
		}

		// An empty scope stops its timer; the next addAnnouncement schedules a new one.
		if(table.isEmpty()) {
			resourceManager.cancel(announcerHandles[index]);
			return null;
		}

		// Queue the table for sending; the scheduler calls again
		// after the returned interval.
		if(running)
			queue.push(table);

		int totalSize = 0;
		for(Enumeration e = table.elements(); e.hasMoreElements(); )
			 totalSize += ((SapAnnouncement) e.nextElement()).length;

		int interval = computeInterval(INTERVALS[index], table.size(), totalSize);

		return new Integer(interval);
	}

	// Calculates an interval for generating messages, based on the
	// number and size of the announcements seen in that TTL-scope.
	private int computeInterval(int interval, int nAnns, int totalSize) {
		int i;

		// Example: scope 0 with 2 announcements totalling 500 bytes gives 8*2*500/2000 = 4, so the
		// floor of 300 applies. mid is 100, the jitter falls in -100..100, and the result is
		// 200000 to 400000 ms.
		interval = Math.max(300, (8 * nAnns * totalSize) / interval);

		// Converted to milliseconds for the scheduler only at the very end.

		double mid = interval / 3.0;
		i = (int) Math.round(Math.random() * 2.0 * mid - mid);

		return (interval + i) * 1000;
	}

	public void clear() {

		for(int i = 0; i < sessionTables.length; i++) {
			sessionTables[i].clear();
			if(announcerHandles[i] != null) {
				resourceManager.cancel(announcerHandles[i]);
				announcerHandles[i] = null;
			}
		}
	}

	// Gets the SapAnnouncements as an Enumeration.
	public Enumeration getAnnouncements() {
		return getAllAnnouncements().elements();
	}

	// Gets all the SapAnnouncements, as a Vector.
	public Vector getAllAnnouncements() {
		Vector all = new Vector();
		for(int i = 0; i < sessionTables.length; i++)
			all.addAll(sessionTables[i].values());
		return all;
	}

	// Gets a vector of the session names only.
	public Vector getSessionIds() {
		Vector keys = new Vector(20);
		Vector anns = getAllAnnouncements();
		for(int i = 0; i < anns.size(); i++) {
			SapAnnouncement thisAnn = (SapAnnouncement) anns.elementAt(i);
			keys.addElement(thisAnn.session.sessionName);
		}
		return keys;
	}

	public void sendPacket(SapAnnouncement ann) {
		DatagramPacket packet = new DatagramPacket(ann.data, ann.length, group, port);

		// The TTL is set per packet, so one socket serves every scope.
		try { socket.send(packet, (byte) ann.ttl); }
		catch(Exception e) {
			System.err.println("SAPAnnouncer: Error sending announcement, "+e);
		}
	}

}
