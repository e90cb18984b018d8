/*
 * Keeps an in-memory table of session entries keyed by their origin's unique id, mirrored on disk
 * as one numbered .sdp file per session in a cache directory. Session events such as those
 * SapMonitor sends arrive in onSessionEvent, which picks file names and calls storeSession to
 * update the table and files under a lock file and then re-notify this cache's own listeners. A
 * timer task calls combine, which drops entries not seen for longer than a lifetime derived from
 * their TTL bucket and size. With a null directory nothing touches the disk and no purge task is
 * scheduled.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import prineto.util.OS;

/**
* A persistent store for SessionDescriptions
* 
*/

public class SdpCache implements SessionListener, Combiner {

	/**
	 * Both directory names are relative and are appended to the user directory path, after a
	 * separator is added if it is missing.
	 */
	private static final String CACHE_DIR_NAME = "sessions/cache";
	private static final String PRIVATE_DIR_NAME = "sessions/private";
	
	
	// Per-bucket weights used when computing how long a session is kept
	public static final int BUCKET_WEIGHTS[] = { 2000, 1000, 1000, 200 };

	// Shortest amount of time we can expire SDPFile's (30 minutes)
	public static final int MIN_EXPIRY_MS = 1800 * 1000;

	// Suffix for lock-files
	public static final String LOCK_SUFFIX = "_lock";

	// Enable/disable debug-messages in this class
	private final static boolean DEBUG = false;

	/** The directory where cached SDPFile's are stored */
	public File directory;

	public File backupDirectory;

	/** A list of the currently active sessions */
	public Hashtable sessions;

	/** The periodic cleaning task that removes stale SDPFile's */
	public Object purgeTask;

	/**
	 * Number of cached sessions in each of four TTL ranges (index 0: up to 15, 1: 16 to 63, 2: 64
	 * to 127, 3: above 127), rebuilt by updateBucketCounts and read by combine.
	 */
	public int bucketCounts[];

	/** If true, no SDPFile's are removed */
	public boolean paused;

	/** A list of the event-listeners */
	private transient Vector listeners;

	/**
	 * When true, onSessionEvent prints one line for each session it adds or removes.
	 */
	private boolean verbose;

	public SdpCache(File dir) {
		this(dir, false);
	}

	public SdpCache(File dir, boolean verbose) {
		initialize(dir, verbose);
	}
	
	public SdpCache() {
		this(false);
	}
	
	public SdpCache(boolean verbose) {
		
		String dir = NetUtil.getUserDirPath();
		if(!dir.endsWith(File.separator))
			dir += (File.separator);
		dir = dir + CACHE_DIR_NAME;
		
		initialize(new File(dir), verbose);
	}
	
	/**
	 * Order matters: loadFromDisk fills the table before the bucket counts are computed from it,
	 * and the purge task is scheduled last at 60000 ms, only when a directory exists.
	 */
	public void initialize(File dir, boolean verbose) {
		this.verbose = verbose;
		directory = dir;
		sessions = new Hashtable();
		bucketCounts = new int[4];
		loadFromDisk();
		updateBucketCounts();
		if (dir != null)
			purgeTask = TimerService.getInstance().schedule(this, null, 60000, true);
	}

	public int size() {
		return sessions.size();
	}

	/**
	 * Requires s.session.originObject to be set, since its uniqueId is the table key.
	 */
	public boolean containsSession(SessionEntry s) {
		String key = s.session.originObject.uniqueId;
		return sessions.containsKey(key);
	}

	public Enumeration elements() {
		return sessions.elements();
	}

	/**
	 * Returns an enumeration of the sessions in this cache, sorted by session
	 * title
	 */
	public synchronized Enumeration sortedSessions() {
		// Both branches copy the table into a new list before sorting, so the returned enumeration
		// is a snapshot that later adds or removes do not change.
		if (OS.isPocketPC()) {
			ArrayList r = new ArrayList( size());
			Enumeration elements = elements();
			while ( elements.hasMoreElements())
				r.add( elements.nextElement());
			Collections.sort( r, new SdpSessionComparator());
			Vector v = new Vector( size());
			for ( Iterator iter = r.iterator(); iter.hasNext(); )
				v.addElement( iter.next());
			return v.elements();
		}
		
		Vector v = new Vector();
		Enumeration elems = elements();
		while (elems.hasMoreElements()) {
			v.addElement(elems.nextElement());
		}
		Collections.sort(v, new SdpSessionComparator());
		return v.elements();
	}

	public SessionEntry getSession(String key) {
		return (SessionEntry) sessions.get(key);
	}

	/**
	 * Pause the timer task that removes aged cache entries.
	 */
	public void setPaused(boolean pause) {
		// Acts only on a real change; resuming reschedules the purge task only if a directory
		// exists and no task is already held, and combine also returns at once while paused.
		if (pause != paused) {
			paused = pause;
			if (pause && purgeTask != null) {
				TimerService.getInstance().cancel(purgeTask);
				purgeTask = null;
			} else if (directory != null && purgeTask == null) {
				purgeTask = TimerService.getInstance().schedule(this, null, 60000, true);
			}
		}
	}

	/**
	 * Add or remove a session in the cache, and write the relevant file to disk.
	 * Listeners are notified afterwards.
	 * 
	 * @param add If true, the session is added or replaced, else it is removed
	 * @param notify When adding: if true, listeners are told of a new session,
	 *            else of a changed session
	 */
	public void storeSession(boolean add, boolean notify, SessionEntry s) {
		// Counts are rebuilt before the change, so they reflect the table as it was before this
		// add or remove.
		updateBucketCounts();
		TransitionEvent t = null;
		synchronized (sessions) {
			
			File lockFile = null;
			String lockID = null;
			if (directory != null){
				// A file named by LOCK_SUFFIX inside the cache directory guards the file writes;
				// if locking fails the work goes on unlocked, and release happens only when an id
				// was obtained.
				lockFile = new File(directory, LOCK_SUFFIX);
				try {
					lockID = FileLocker.acquire( lockFile);
				} catch (IOException e) {
					System.err.println("SDPCache: Error when locking lockfile '" + lockFile + "', ignoring it. <" + e + ">");
				}
			}
			
			if (add) {
				if (DEBUG)
					System.out.print("Added session '" + s.session.sessionName + "' to cache: ");
				// The previous entry is read before put so a change event can carry both new and
				// old entries; it is null when the key was absent.
				SessionEntry old = (SessionEntry) sessions.get(s.session.originObject.uniqueId);
				sessions.put(s.session.originObject.uniqueId, s);
				writeFile(s);
				if (DEBUG)
					System.out.println("sessions: " + sessions.size()+ " file " + s.fileName + " size " + s.size);
				if (notify) {
					if (DEBUG)
						System.out.println("notify of new session");
					// new session
					t = new TransitionEvent(this, 0, s);
				} else {
					if (DEBUG)
						System.out.println("notify of changed session");
					// changed session
					t = new TransitionEvent(this, 2, s, old);
				}
			} else {
				if (DEBUG)
					System.out.print("Removed session '" + s.session.sessionName + "' from cache: ");
				sessions.remove(s.session.originObject.uniqueId);
				deleteFile(s);
				if (DEBUG)
					System.out.println("sessions: " + sessions.size() + " file " + s.fileName + " size " + s.size);
				if (DEBUG)
					System.out.println("notify of deleted session");
				// deleted session
				t = new TransitionEvent(this, 1, s);
			}
			if (lockID != null){
				try {
					FileLocker.release( lockFile, lockID);
				} catch (IOException e) {
					System.err.println("SDPCache: Error when unlocking lockfile '" + lockFile + "'.");
				}
			}
		}
		// The event is sent after the file lock is released; a null t cannot occur here since
		// every branch sets it.
		if (t != null)
			notifyListeners(t);
	}

	/**
	 * Example: bucket 128 goes to counts[3], 100 to counts[2], 16 to counts[1] and 15 to
	 * counts[0]; same ranges as combine.
	 */
	public void updateBucketCounts() {
		int counts[] = new int[4];
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			SessionEntry s = (SessionEntry) e.nextElement();
			if (s.bucket > 127)
				counts[3]++;
			else if (s.bucket > 63)
				counts[2]++;
			else if (s.bucket > 15)
				counts[1]++;
			else
				counts[0]++;
		}
		bucketCounts[0] = counts[0];
		bucketCounts[1] = counts[1];
		bucketCounts[2] = counts[2];
		bucketCounts[3] = counts[3];
	}

	public void clear() {
		deleteAllFiles();
		sessions.clear();
	}

	/**
	 * Creates the directory if it is missing; otherwise deletes every file in it, not only .sdp
	 * files, including the lock file.
	 */
	public void deleteAllFiles() {
		if (directory == null)
			return;
		if (!directory.exists()) {
			directory.mkdirs();
		} else {
			File files[];
			
			if (OS.isPocketPC()){
				List f0 = Arrays.asList( directory.list());
				files = new File[ f0.size()];
				for (int i = f0.size()-1; i >= 0; i--) {
					files[ i] = new File( directory.getPath(), (String) f0.get( i));
				}
			} else
				files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	public void deleteFile(SessionEntry s) {
		if (directory == null)
			return;
		File f = new File(directory, s.fileName);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Any existing file is removed first, then the session text is written as UTF-8; IO errors are
	 * printed and swallowed, so the table can hold an entry whose file was not written.
	 */
	public void writeFile(SessionEntry s) {
		if (directory == null)
			return;
		deleteFile(s);
		File f = new File(directory, s.fileName);
		if (DEBUG) {
			System.out.println("Writing to " + s.fileName);
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			try {
				BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
				DataOutputStream file = new DataOutputStream(bos);
				file.write(s.session.toString().getBytes("UTF-8"));
				file.flush();
				file.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			System.err.println("SDPCache: Error writing cache-file " + e);
		}
	}

	/**
	 * The table is cleared first; only names ending in .sdp (any case) are read, each becomes a
	 * persistent entry with lastSeen set to now, and files that fail to parse or lack a uniqueId
	 * are skipped; with duplicate ids the later file in the listing wins.
	 */
	public void loadFromDisk() {
		sessions.clear();
		if (directory == null)
			return;
		File files[];
		if (!directory.exists()) {
			directory.mkdirs();
		} else {
			if (OS.isPocketPC()){
				List f0 = Arrays.asList( directory.list());
				files = new File[ f0.size()];
				for (int i = f0.size()-1; i >= 0; i--) {
					files[ i] = new File( directory.getPath(), (String) f0.get( i));
				}
			} else
				files = directory.listFiles();
			if (DEBUG) {
				System.out.print("Reading cache ... sessions: " + files.length + " = " );
			}
			for (int i = 0; i < files.length; i++) {
				if (!files[i].getPath().toLowerCase().endsWith(".sdp"))
					continue;
				String data = "";
				try {
					FileInputStream fis = new FileInputStream(files[i]);
					try {
						DataInputStream f = new DataInputStream(fis);
						// The whole file is read in one array sized by available().
						byte b[] = new byte[fis.available()];
						f.readFully(b);
						data = new String(b, "UTF-8");
						f.close();
					} finally {
						fis.close();
					}
				} catch (IOException e) {
					System.err.println("SDPCache: Error reading cache-file " + e);
					continue;
				}
				SessionDescription x;
				try {
					x = new SessionDescription(data);
					SessionEntry s = new SessionEntry();
					s.fileName = files[i].getName();
					s.session = x;
					// Size is the character count of the decoded text, which can be smaller than
					// the byte count for non-ASCII content.
					s.size = data.length();
					s.bucket = x.getMinTtl();
					s.lastSeen = System.currentTimeMillis();
					s.persistent = true;
					s.dirty = false;
					if (x != null && x.originObject != null && x.originObject.uniqueId != null)
						sessions.put(x.originObject.uniqueId, s);
				} catch (ProtocolException e) {
					if (DEBUG)
						System.out.println("Bad file (" + e + ").");
				}
			}
			if (DEBUG)
				System.out.println(sessions.size() + "\n");
		}
	}

	/**
	 * Returns the first free name in the sequence 0.sdp, 1.sdp, ...; for example with 0.sdp and
	 * 1.sdp present it returns "2.sdp". A table entry still claiming that name without a file is
	 * dropped so two entries never share one file.
	 */
	public String nextFileName() {
		if (directory == null)
			return null;
		File f;
		String filename;
		int count = 0;
		if (!directory.exists()) {
			directory.mkdirs();
		}
		for (;;) {
			f = new File(directory, count + ".sdp");
			if (!f.exists()) {
				// Remove the current entry for this filename
				Enumeration e = elements();
				SessionEntry s;
				while (e.hasMoreElements()) {
					s = (SessionEntry) e.nextElement();
					if (s.fileName.equals(f.getName())) {
						sessions.remove(s.session.originObject.uniqueId);
						break;
					}
				}
				return count + ".sdp";
			} else
				count++;
		}
	}

	/**
	 * Combine "method" for the TimerService that removes files from the cache
	 * that haven't been heard from for a while
	 */
	public Object combine(Object firstInput, Object lastInput) {
		// Always returns null; its only effect is removing expired entries through storeSession,
		// which also deletes their files and notifies listeners.
		if (paused)
			return null;
		long lifetime;
		int b;

		long now = System.currentTimeMillis();
		Enumeration e = elements();
		SessionEntry s;
		while (e.hasMoreElements()) {
			s = (SessionEntry) e.nextElement();
			b = 0;
			if (s.bucket > 127)
				b = 3;
			else if (s.bucket > 63)
				b = 2;
			else if (s.bucket > 15)
				b = 1;
			// The 80L keeps the product in long arithmetic. Example: bucket 3 with 10 sessions and
			// size 500 gives 80*10*500*1000/200 = 2,000,000 ms, doubled to 4,000,000 ms; bucket 0
			// with 1 session and size 500 gives 20,000, doubled to 40,000, which is raised to
			// MIN_EXPIRY_MS.
			lifetime = (80L * bucketCounts[b] * s.size * 1000) / BUCKET_WEIGHTS[b];
			lifetime = lifetime * 2; // Expire after 2x
			if (lifetime < MIN_EXPIRY_MS)
				lifetime = MIN_EXPIRY_MS;
			if (DEBUG) {
				System.out.println("DEBUG: SDPCache.combine: " + b + ", " + bucketCounts[b] + ", "
						+ now + " - " + s.lastSeen + " = " + (now - s.lastSeen) + ", " + s.size
						+ ", " + lifetime + ", expire = " + (now - s.lastSeen > lifetime));
			}

			if (now - s.lastSeen > lifetime)
				storeSession(false, false, s);
		}
		return null;
	}

	/**
	 * The SessionListener-interface, from SAPControl and itself
	 */
	public void onSessionEvent(TransitionEvent s) {
		// For a known key, an announcement from a different origin address replaces the entry,
		// rewrites its file and fires a change event; from the same address the entry is only
		// swapped in memory, refreshing lastSeen without a write or event. An unknown key gets a
		// fresh file name and a new-session event.
		if (s.getKind() == 0) { // new session
			SessionEntry announced = s.getFrom();
			String key = announced.session.originObject.uniqueId;
			synchronized (sessions) {
				if (sessions.containsKey(key)) {
					// Already have a session with this key
					SessionEntry known = (SessionEntry) sessions.get(key);
					// Is this a different sender-host?
					if (!known.session.originObject.address.equals(announced.session.originObject.address)) {
						if (DEBUG)
							System.out.println("*** DUPLICATE KEY FROM DIFFERENT HOST");

						announced.fileName = known.fileName; // Overwrite the old file
						storeSession(true, false, announced);
					} else {
						announced.fileName = known.fileName;
						sessions.put(key, announced);
					}
				} else {
					// New session & key
					announced.fileName = nextFileName();
					storeSession(true, true, announced);
					if (verbose ) {
						System.out.println(
								"New session: " + announced.session.sessionName + " " + announced.session.originObject.uniqueId + " " + ByteUtils.formatTimeOnly(new Date()) );
					}
				}
			}
		} else if (s.getKind() == 1) { // deleted session
			// The cached entry, not the incoming one, is removed so its stored fileName is the
			// file deleted; deletions for unknown keys are ignored.
			SessionEntry removed = s.getFrom();
			String key = removed.session.originObject.uniqueId;
			synchronized (sessions) {
				SessionEntry known = (SessionEntry) sessions.get(key);
				if (known != null) {
					storeSession(false, false, known);
					if (verbose ) {
						System.out.println(
								"Removed session: " + known.session.originObject.uniqueId + " " + ByteUtils.formatTimeOnly(new Date()) );
					}
				}
			}			
		}
	}

	/**
	 * Remove a sessionlistener from the list
	 * 
	 * @param l The listener to remove
	 */
	public synchronized void removeListener(SessionListener l) {
		// Removing a listener that is absent, or before any was added, does nothing.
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
		// A listener already present is not added twice.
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
			// Callbacks run over a copy, so listeners may add or remove listeners during
			// notification; an exception from one is printed and the rest are still called.
			targets = (Vector) listeners.clone();
			int i, cnt = targets.size();
			for (i = 0; i < cnt; i++) {
				try {
					((SessionListener) targets.elementAt(i)).onSessionEvent(t);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void createPrivateDir(){
		File f = new File( getPrivateDir());
		if (!f.exists())
			f.mkdirs();
	}

	/**
	 * The returned path always ends with a separator, so file names can be appended directly.
	 */
	public static String getPrivateDir() {
		String dir = NetUtil.getUserDirPath();
		if (!dir.endsWith(File.separator))
			dir += (File.separator);
		dir = dir + PRIVATE_DIR_NAME;
		if(!dir.endsWith(File.separator))
			dir += (File.separator);
		return dir;
	}

	/**
	 * @return Returns the directory.
	 */
	public File getDirectory() {
		return directory;
	}
}
