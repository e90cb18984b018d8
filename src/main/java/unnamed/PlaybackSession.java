package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* 
 * Class used for playing recorded MBone Sessions. 
 *
 */
public class PlaybackSession
	implements Combiner, PlaybackConstants {


	//////////////////////////////////////////////////////////////
	// Variables
	//////////////////////////////////////////////////////////////
    /** Announces the recorded session on the MBone. */
    private SapAnnouncer announcer;
    /** Description of the recorded session. */
	private SessionDescription sessionDescription;
	/** Players. */
    private Vector players;
	/** Index file. */
	private File indexFile;
	/** Last modified date for the index file. */
	private long indexModified;
	/** Contents of the index file (empty if no index file found). */
	private String indexText;
	/** Pathname for the index file, or <b>null</b> if no index. */
	private String indexPath;
    /** Semaphore for pending Index load. */
	private boolean indexPending = false;
	/** Semaphore for pending Seek requests. */
	private int seekDoneCount = 0;
	/** Paused when true. */
	private boolean paused = true;
	/** Pending pause flag (is a pause request on hold ?). */
	private boolean pendingPause = true;
	/** Stream (mode) manager. */
	private ControlChannel streamManager;
    /** Initial configuration. */
    private SessionConfig config;
	/** Player's session identifier. */
	private int sessionId;
	/** Playback startTime. */
	private long startTime;
	/** Used to support pause/resume. */
	private long pauseTime;
	/** Used to support pause/resume. */
	private long pausedDuration;
    /** Duration. This is computed only once, on the first request. */
	private long duration = -1;
	/** Current position. For playback control. */
	private long position = -1;
	/** 
	 *  Scheduler from the Timer service. Used for scheduling the announcement, index file checks, etc.
	 */
	private TimerService scheduler;
	/** Reference to EOF Task. Used for cancelling of task. */
	private Object eofTask;
	/** Reference to refresh index Task. Used for cancelling of task. */
	private Object indexTask;
    /** Reference to AloneTimer Task. Used for cancelling of task. */
	private Object aloneTask;
    /** Reference to re-announce task. Used for cancelling of task. */
	private Object announceTask;
    /**
     * Pool for running tasks.
     */
    private Ticker2 pool;

    /**
     * Per-call PeerStats keyed by Integer call id; getSession fills it lazily and stop clears it.
     */
    private Hashtable sessions;

    public long bytesSent = 0;

    /**
     * Wall-clock creation time in milliseconds, taken once when the session object is built.
     */
    public long createdMillis = System.currentTimeMillis();


    /**
     * Returns the stats for a call id, creating and storing one on first use; later calls with the
     * same id return that same object.
     */
    public PeerStats getSession(int callId)
    {
	Integer key = new Integer(callId);
	PeerStats session;
	session = (PeerStats)sessions.get(key);
	if (session == null)
	{
	    synchronized (sessions)
	    {
		session = (PeerStats)sessions.get(key);
		if (session == null)
		{
		// Hashtable.contains compares values, so a new id is drawn until the new PeerStats equals
		// none already stored.
		do
		{
		    session = new PeerStats(callId, NetControl.generateId());
		}
		while (sessions.contains(session));
		sessions.put(key, session);
		}
	    }
	}
	return session;
    }

    /**
     * Copies the current values into an array under the table's lock; the order follows Hashtable
     * enumeration and is unspecified. An empty table gives a zero-length array.
     */
    public PeerStats[] getSessions()
    {
	PeerStats[] sess = null;
	synchronized (sessions)
	{
	    sess = new PeerStats[sessions.size()];
	    Enumeration e = sessions.elements();
	    int i = 0;
	    while(e.hasMoreElements())
	    {
		sess[i] = (PeerStats)e.nextElement();
		i++;
	    }
	}
	return sess;
    }


	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	/**
	 *  Main constructor. 
	 *  Processes sessionDescription and starts a player 
	 *  for each media of the VCR session to be played. 
	 */
    public PlaybackSession( SessionDescription sd, SessionConfig config )
		throws VcrException {
		// Order matters here: every player must be added before getDuration first runs, because
		// the duration is cached on the first call and would stay 0 if computed on an empty player
		// list.
		this.config = config;
		String protocol = null, destAddr = null;
		int basePort = -1, sendPort = -1;
		int port = config.port;
		// scheduling services
		scheduler = TimerService.getInstance();
		// players
        players = new Vector();
		sessions = new Hashtable();
		BandwidthManager2 mgr = BandwidthManager2.getInstance();
		mgr.setSession(sd);

		sessionId = NetControl.generateId();
		if (config.sessionId == null)
		    config.sessionId = String.valueOf(Math.abs(sessionId));

		try
		{
		    for (int i = 0; i < sd.mediaDescriptions.length; i++) {
			protocol = sd.mediaDescriptions[i].getProtocol().intern();
			destAddr = sd.mediaDescriptions[i].getAddress();
			basePort = Integer.parseInt( sd.mediaDescriptions[i].getPortString() );
			sendPort = Integer.parseInt( sd.mediaDescriptions[i].getSendPort() );
			// Integer.MIN_VALUE in config.port means the TTL is taken from each media description
			// instead of one fixed value.
			if (config.port == Integer.MIN_VALUE)
			    port = Integer.parseInt( sd.mediaDescriptions[i].getTtlString() );
			// If not specified 
			if (sendPort == -1) sendPort = basePort;
			// A VcrException aborts construction. Any other exception is printed and ends the
			// loop, so later media get no player while those already added remain.
			startPlayer( destAddr, basePort, sendPort, port, protocol, config );
		    }
		} catch (VcrException vcre) {
		    throw vcre;
		} catch (Exception e) {
		    System.err.println("Error starting playback "+e);
		    e.printStackTrace();
		}

		RtpFilePlayer ctrl1Player = null;
		RtpControlPlayer ctrl2Player = null;
		// Pairs a file player with a control player; if several of a kind exist, the last one in
		// the list is used.
		for (int i = 0; i < players.size(); i++) {
			VcrPlayer p = (VcrPlayer)players.elementAt(i);
			if (p instanceof RtpFilePlayer)
				ctrl1Player = (RtpFilePlayer)p;
			else if (p instanceof RtpControlPlayer)
				ctrl2Player = (RtpControlPlayer)p;
		}
		if (ctrl2Player != null && ctrl1Player != null)
		{
		    ctrl1Player.setControlPlayer(ctrl2Player);
		}

		if (config.secure)
			announce(sd);

		pool = new Ticker2(POOL_SIZE);

		// Start controller 
		streamManager = new ControlChannel(this, config);
		// update the VcrId with the control channel's session id
		config.vcrId.name = streamManager.sessionId;

		getDuration();

		// auto-start when not connected
		if (!config.connected)
			resume();
		// Without a controller connection the session has already resumed before the players
		// start; otherwise it stays paused until a resume request.
		for (int i = 0; i < players.size(); i++)
		{
			((VcrPlayer)players.elementAt(i)).start();
		}
		if (!config.encrypted)
			scheduleTask(ALONE_TASK_NAME);
    }


	//////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////
	/**
	 *  Called by constructor to announce the recorded session.
	 */
	private void announce( SessionDescription sd ) {
		// Works on a copy parsed from the text form so the caller's description is left as is; if
		// parsing fails, the original object is changed in place.
		try {
			sessionDescription = new SessionDescription( sd.toString() );	
		} catch ( ProtocolException pe ) {
			sessionDescription = sd;
		}
		// The "[R]" tag is added only once, so a description that already carries it is not tagged
		// twice.
		if (!sessionDescription.sessionName.startsWith("[R]"))
			sessionDescription.sessionName = "[R] " + sessionDescription.sessionName; 
		sessionDescription.information = "Recorded playback of : " + sessionDescription.information;
		sessionDescription.owner = "mvcr " + NetUtil.nextTimeInt() + " 0 IN IP4 " + NetUtil.getLocalHostName();
		sessionDescription.originObject = new Origin( sessionDescription.owner );
		long startTime = NetUtil.currentNtpTime();
		// Start and end are in NTP seconds while the duration is in milliseconds; for a 90500 ms
		// recording, end is start plus 90.
		long endTime = startTime + getDuration()/1000;
		String[] times = { startTime + " " + endTime };
		sessionDescription.times = times;

		try {
			announcer = new SapAnnouncer();
			announcer.start();
			announcer.announce(sessionDescription);
		} catch (Exception e) {
			System.err.println("PlayerMgr: Error when announcing playback session. <" + e + ">");
		}
		scheduleTask(ANNOUNCE_TASK_NAME);
	}


	/**
	 * Bumps the origin version so the new announcement supersedes the old one, and backdates the
	 * start by the playback position: 30000 ms into playback gives now minus 30 seconds. Does
	 * nothing if no announcer was created.
	 */
	private void reannounce()
	{
		if (sessionDescription != null && announcer != null)
		{
			long sessionId = Long.parseLong(sessionDescription.originObject.sessionVersion);
			sessionId++;
			sessionDescription.originObject.sessionVersion = String.valueOf(sessionId);
			sessionDescription.owner = sessionDescription.originObject.toString();
			long startTime = NetUtil.currentNtpTime()-getCurrentTime()/1000;
			long endTime = startTime + getDuration()/1000;
			String[] times = { startTime + " " + endTime };
			sessionDescription.times = times;
			announcer.clear();
			announcer.announce(sessionDescription);
		}
	}


	/**
	 *  Creates instances of player classes.
	 *  Specifies the type of player used according to RTPProtocol.
	 *  Examines whether the configuration supports encryption.
	 */	
	private void startPlayer
		( String destAddr, int basePort, int sendPort, int ttl, 
			String protocol, SessionConfig config ) 
			throws VcrException {
		// A media without a data file under config.name is skipped without error and gets no
		// player.
		if (config.ready)
			System.out.println("Starting player: "+protocol+", "+destAddr+"/"+basePort+"/"+sendPort);
		try {
			File indexFile = null;
			File dataFile = new File( config.name, protocol + DATA_EXTENSION );
			if ( !dataFile.exists() ) {
				if (config.ready)
					System.out.println("Can't find data for media: "+protocol+" (Filename: "+dataFile.getPath()+")");
				return;
			}
			File logFile = new File( config.name, protocol );
			// Each player gets its own copy of the configuration; its port field carries the TTL
			// and its name the per-media path without extension.
			SessionConfig pConfig = (SessionConfig)config.clone();
			pConfig.name = logFile.getPath();
			pConfig.port = ttl;
			// Throws a VcrException on a damaged or undecryptable file, which aborts the whole
			// construction.
			validateRecording(pConfig);
			RtpSource ss = VcrUtil.createMessage(sessionId, pConfig);
			DatagramSession session = null;
			if ( pConfig.encrypted )
				session = NetControl.getInstance().openSession( new Mailbox(), new Mailbox(), "127.0.0.1", 0, 0, 
								ttl, RtpConstants.getMediaIndex(protocol), 90, 
								protocol, false, false, true, new Integer(sessionId), null, ss );
			else
				session = NetControl.getInstance().openSession( new Mailbox(), new Mailbox(), destAddr, basePort, sendPort, 
								ttl, RtpConstants.getMediaIndex(protocol), 90, 
								protocol, false, false, true, new Integer(sessionId), null, ss );
			// The protocol name picks the player class; anything not listed gets a plain
			// VcrPlayer.
			if ( RtpConstants.MEDIA_WEB.equals( protocol ) )
				addPlayer( new RtpFilePlayer( this, session, pConfig, protocol ) );
			else if ( RtpConstants.MEDIA_MSTAR_CONTROL.equals( protocol ) ) {
				ss.mediaMember = RtpConstants.MEDIA_CHAT + " ";
				addPlayer( new RtpControlPlayer( this, session, pConfig, protocol ) );
			}
			else if ( RtpConstants.MEDIA_WB_RELIABLE.equals( protocol ) )
			{
			    addPlayer( new FilePlayback( this, session, pConfig, protocol ));
			}
			else
			    addPlayer( new VcrPlayer( this, session, pConfig, protocol ) );
		} catch (VcrException vcre) {
		    throw vcre;
		} catch (Exception fnfe) {
		    System.err.println("Error starting player, " + fnfe);
		    fnfe.printStackTrace();
		}
	}		


	public int getMode() { return streamManager != null ? streamManager.getControlPort() : -1; }


	public InputStream getInputStream()
	{
	    return streamManager != null ? streamManager.getPipeInput() : null;
	}


	public OutputStream getOutputStream()
	{
	    return streamManager != null ? streamManager.getPipeOutput() : null;
	}


	/**
	 *  Returns the current contents of the index file.
	 */
	public String getIndex() {
		// Never returns null; with no index text the result is "".
		if (indexText == null) return "";
		return indexText;
	}


	/**
	 *  Returns the temporary index position (used to support Seek).
	 */
	public long getPosition() {
		return position;
	}


	/**
	 *  Sets the current contents of the index file.
	 */
	public synchronized void setIndex(String text) {
		indexText = text;
	}

	/**
	 *  Look for file changes for index file and reload it.
	 */
	public synchronized void refreshIndex() {
		// Reloads only when the file's modification time differs from the one recorded at the last
		// load; with no index path it does nothing.
		if (indexPath == null) return;
		File f = new File(indexPath);
		if (indexModified != f.lastModified()) {
			loadIndex(indexFile.getPath());
		}
	}


	/**
	 *  Reload index file.
	 */
	public synchronized void reloadIndex() {
		if (indexPath == null) return;
		loadIndex(indexPath);
	}


	/**
	 *  Load contents of index file into index text.
	 */
	public synchronized void loadIndex(String filename) {
		// The path is kept and the text cleared before the existence check, so a missing file
		// leaves an empty index and does not update indexModified.
		indexPath = filename;
		indexText = "";
		try {
			indexFile = new File( filename );
			if ( !indexFile.exists() ) return;
			RandomAccessFile is = new RandomAccessFile( indexFile, "r" );
			indexModified = indexFile.lastModified();
			try {
				String indexLine = null;
				// Lines are trimmed and blank ones dropped; each kept line ends in "\n".
				// RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not
				// decoded.
				while((indexLine = is.readLine()) != null)
				{
					indexLine = indexLine.trim();
					if (indexLine.length() != 0)
						indexText += indexLine + "\n";
				}
				is.close();
			} catch (IOException ioe) {
				is.close();
			}
		} catch (Exception fnfe) {
			System.err.println("Error reading user_index, " + fnfe);
		}
	}



	/**
	 *  Add a player to the list of players.
	 */
	public void addPlayer( VcrPlayer player ) {
		players.addElement(player);
	}


	/**
	 *  Remove a player from the list of players.
	 */
	public void removePlayer( VcrPlayer player ) {
		players.removeElement(player);
	}


	/**
	 *  Retrieve the number of players.
	 */
	public int getPlayerCount() {
		return players.size();
	}


	/**
	 *  Pause all players.  Sets the pause and pendingPause flags.
	 */
	public void pause()
	{
		// Players are paused before the flags change. pauseTime is taken only on the
		// running-to-paused transition, so a repeated pause does not move the frozen position.
		synchronized( players )
		{
			for ( int i = 0; i < players.size(); i++ )
				((VcrPlayer)players.elementAt(i)).pause();
		}
		synchronized ( this )
		{
			if (!paused) pauseTime = System.currentTimeMillis();
			paused = true;
			pendingPause = true;
		}
	}


	public void reset()
	{
		// Zeroing startTime makes getCurrentTime report 0 and lets the next resume restart the
		// clock from scratch.
		synchronized ( this )
		{
			paused = true;
			pendingPause = true;
			startTime = 0;
			pauseTime = 0;
			pausedDuration = 0;
		}
		synchronized ( players )
		{
			for ( int i = 0; i < players.size(); i++ )
				((VcrPlayer)players.elementAt(i)).rewind();
		}
	}


	/**
	 *  Play all players.
	 */
	public void resume()
	{
		synchronized ( this )
		{
			// The first resume starts the clock; later ones add the length of the pause to
			// pausedDuration: paused at 10000, resumed at 13000 adds 3000.
			if ( paused ) {
				if ( startTime == 0 )
					startTime = System.currentTimeMillis();
				else {
					pausedDuration += System.currentTimeMillis();
					pausedDuration -= pauseTime;
				}
			}
			paused = false;
			pendingPause = false;
		}
		synchronized ( players )
		{
			for ( int i = 0; i < players.size(); i++ )
				((VcrPlayer)players.elementAt(i)).resume();
		}
	}


	/**
	 * Skip forward or backward a specified number of milliseconds.
	 */
	public void skip( long millis )
	{
		// Relative to the displayed position; seekTo clamps the result.
		long now = getCurrentTime();
		now += millis;
		seekTo(now, true);
	}


	/**
	 * Seek forward or backward to a specified time.
	 */
	public void seek( long millis )
	{
		seekTo(millis, true);
	}

	
	/**
	 * Seek forward or backward to a specified time.
	 * The blocked flag is passed on to every player.
	 */
	public void seekTo(long now, boolean blocked)
	{
		// Targets are clamped to 0..duration. A request equal to the still-pending target returns
		// early; position is -1 when no seek is pending.
		if (now < 0)
			now = 0;
		else if (now > duration)
			now = duration;
		synchronized (this)
		{
			if (now == position)
			{
				return;
			}
			pausedDuration = 0;
			// The clock is rebased so getCurrentTime yields the target: seeking to 5000 at clock
			// 100000 sets startTime to 95000, and while paused pauseTime becomes 100000.
			startTime = System.currentTimeMillis()-now;
			if (paused) pauseTime = startTime+now;
			seekDoneCount = 0;
			position = now;
		}
		synchronized ( players )
		{
			for ( int i = 0; i < players.size(); i++ )
				((VcrPlayer)players.elementAt(i)).seek(now, blocked);
		}
	}


	/**
	 * Seek Done callback.
	 */
	public void onSeekDone(long time)
	{
		synchronized (this)
		{
			// Completions for any time other than the pending target are ignored. Once every
			// player has reported, playback resumes unless a pause is pending, and position
			// returns to -1 so a later seek to the same time is not dropped.
			if (time != position) return;
			seekDoneCount++;
			if (seekDoneCount >= players.size())
			{
				seekDoneCount = 0;
				if (config.ready)
					System.out.println("SEEK DONE! @ " + System.currentTimeMillis());
				if (!pendingPause) resume();
				position = -1;
			}
		}
	}


	/**
	 *  Retrieve the duration of the vcr session.  The duration is
	 *  denoted by the largest timestamp in the data files.
	 */
	public long getDuration() {
		// Computed once as the largest last timestamp among the players at the first call; the
		// cached value holds even if it was 0 or players change later.
		if (duration != -1) return duration;
		long result = 0, dura = 0;
		synchronized ( players ) {
			for ( int i = 0; i < players.size(); i++ ) {
				dura = ((VcrPlayer)players.elementAt(i)).getLastTimestamp();
                result = Math.max( result, dura );
			}
		}
		duration = result;
		return result;
	}


	/**
	 *  Retrieve the current time of the vcr session.  Used for
	 *  displaying the current state in the controller window.
	 */
	public long getCurrentTime() {
		// Playback time in ms excluding pauses, frozen at pauseTime while paused; 0 before the
		// first resume or after reset.
		if ( startTime == 0 ) return 0;
		if ( paused ) return pauseTime-pausedDuration-startTime;
		return System.currentTimeMillis()-pausedDuration-startTime;
	}


	/**
	 *  Returns true if the player manager is in pause mode, otherwise
	 *  returns false.
	 */ 
	public synchronized boolean isPaused() {
		return paused;
	}


	/**
	 *  Returns a reference to the player of type "type" (if it exists).
	 */
	public VcrPlayer getPlayer(String type) {
		synchronized ( players ) {
			for (int i = 0; i < players.size(); i++) {
				VcrPlayer p = (VcrPlayer)players.elementAt(i);
				if (p.label != null && p.label.equals(type))
					return p;
			}
		}
		return null;
	}	


	/**
	 *  Invoked periodically to check the current position of the
	 *  player and to start the eofTimer if the end of the stream is reached.
	 */
	public synchronized void checkEnd() {
		// Treats anything within 10 ms of the duration as the end. pausedDuration is then set so
		// getCurrentTime reports exactly duration + 1 while paused, and the EOF task stops the
		// session after EOF_DELAY_MS unless cancelled.
		if ( !paused && getCurrentTime() >= duration-10 ) {
			pause(); 
			scheduleTask( EOF_TASK_NAME );
			pausedDuration = pauseTime - startTime - duration - 1;
		}
	}


	/**
	 *  Schedules a task. Currently, supported tasks are :
	 *  <lu>
	 *  <li> "eof" : When the EOF is reached, a timer is started (expires after 1 hr.)
	 *               that shuts down the PlayerMgr.
	 *  <li> "index" : Timer to refresh the "user_index" file
	 *  <li> "alone" : Timer that expires after 30 min.
	 *  <li> "announce" : Timer that re-announces playback session after 5 min.
	 *  </lu>
	 */
	public synchronized void scheduleTask( String type ) {
		// Task names are matched by prefix and only one timer per name is scheduled. This session
		// is passed as the Combiner, so the name comes back to combine when the timer fires.
		if (type == null) return;
		if (type.startsWith(EOF_TASK_NAME))
		{
			if (!scheduler.isScheduled(EOF_TASK_NAME))
				eofTask = scheduler.schedule(this, EOF_TASK_NAME, EOF_DELAY_MS);
		}
		else if (type.startsWith(INDEX_TASK_NAME))
		{
			if (!scheduler.isScheduled(INDEX_TASK_NAME))
				indexTask = scheduler.schedule(this, INDEX_TASK_NAME, INDEX_DELAY_MS);
		}
		else if (type.startsWith(ALONE_TASK_NAME))			
		{
			if (!scheduler.isScheduled(ALONE_TASK_NAME))
				aloneTask = scheduler.schedule(this, ALONE_TASK_NAME, ALONE_DELAY_MS);
		}
		else if (type.startsWith(ANNOUNCE_TASK_NAME))
		{
			if (!scheduler.isScheduled(ANNOUNCE_TASK_NAME))
				announceTask = scheduler.schedule(this, ANNOUNCE_TASK_NAME, ANNOUNCE_DELAY_MS);
		}
	}	


	/**
	 *  Cancels a task specified by 'type'. Currently, supported tasks are :
	 *  <lu>
	 *  <li> "eof" : When the EOF is reached, a timer is started (expires after 1 hr.)
	 *               that shuts down the PlayerMgr.
	 *  <li> "index" : Timer to refresh the "user_index" file
	 *  <li> "alone" : Timer that expires after 30 min.
	 *  <li> "announce" : Timer that re-announces playback session after 5 min.
	 *  </lu>
	 */
	public synchronized void cancelTask(String type)
	{
		if (type == null) return;
		// Only the handle stored by scheduleTask is cancelled; with no handle held the call does
		// nothing.
		if (type.startsWith(EOF_TASK_NAME) && eofTask != null)
		{
			scheduler.cancel( eofTask );
			eofTask = null;
		}
		else if (type.startsWith(INDEX_TASK_NAME) && indexTask != null)
		{
			scheduler.cancel( indexTask );
			indexTask = null;
		}
		else if (type.startsWith(ALONE_TASK_NAME) && aloneTask != null)
		{
			scheduler.cancel( aloneTask );
			aloneTask = null;
		}
		else if (type.startsWith(ANNOUNCE_TASK_NAME) && announceTask != null)
		{
			scheduler.cancel( announceTask );
			announceTask = null;
		}
	}


	/**
	 *  Cancels the EOF timer.
	 */
	public synchronized void cancelEofTask() {
		cancelTask( EOF_TASK_NAME );
	}


	/**
	 *  Called by timer task to stop VCR and free resources.
	 */
	public void stop() {
		// Stops and drops every player, cancels all four timers, shuts the control channel and
		// withdraws the announcement. With config.paused set, the whole JVM exits afterwards.
		synchronized ( players ) {
			for ( int i = 0; i < players.size(); i++ ) {
				VcrPlayer player = 
					(VcrPlayer)players.elementAt(i);
				if ( player != null )
					player.stop();
			}
			players.removeAllElements();
		}
		cancelTask( EOF_TASK_NAME );
		cancelTask( INDEX_TASK_NAME );
		cancelTask( ALONE_TASK_NAME );
		cancelTask( ANNOUNCE_TASK_NAME );
		// Kill controller if still running 
		streamManager.shutDown();
		sessions.clear();
		if (announcer != null)
		{
			if (sessionDescription != null)
				announcer.remove(sessionDescription);
			announcer.stop();
		}
        if (config.paused)
			System.exit(0);
	}


	//////////////////////////////////////////////////////////////
	// API Methods 
	//////////////////////////////////////////////////////////////
	public Object combine( Object o1, Object o2 ) {
		// dispatch the expired timer task by its name
		if ( o2 == null ) return null;
		// o2 is the task name given to scheduleTask; each name is checked separately by prefix.
		String type = (String)o2;
		if ( type.startsWith(PlaybackConstants.EOF_TASK_NAME) )
		{
			stop();
		}
		if ( type.startsWith(PlaybackConstants.ALONE_TASK_NAME) )
		{

		}
		if ( type.startsWith(PlaybackConstants.INDEX_TASK_NAME) )
		{
			refreshIndex();
		}
		if ( type.startsWith(PlaybackConstants.ANNOUNCE_TASK_NAME) )
		{
		    reannounce();
		}
		return null;
	}

	/**
	 * Sets both timeout flags of each player's transport to the same value.
	 */
	public void setTransmitting(boolean flag)
	{
	    for ( int i = 0; i < players.size(); i++ )
	    {
		VcrPlayer player = (VcrPlayer)players.elementAt(i);
		player.transport.setInfiniteTimeout(flag);
		player.transport.setForceInfinite(flag);
	    }
	}

	/**
	 * Validates the recording for integrity.
	 */	
	public boolean validateRecording(SessionConfig config)
	    throws VcrException
	{
	    // File used to store data
	    RandomAccessFile raf = null;
	    // Reads the VcrHeader, then up to the first five records, each a fixed-size PacketHeader
	    // followed by pheader.length payload bytes. Returns true or throws, never false; any
	    // failure other than a VcrException is reported as a VcrException naming the file.
	    Cipher cipher = null;
	    try
	    {
		// Check for encrypted recording, and setup decryption properly
		if (config.sender != null) {
		    try {
			// Create symmetric algorithm object.
			cipher = CipherFactory.createCipher(config.sender);
			// Set the cipher operation mode
			cipher.setOperationMode(CipherConstants.DECRYPT);
		    } catch (Exception cex) {
			throw new VcrParseException(
							"Error setting up decryption! <" + cex + ">");
		    }
		}
		PacketValidator pval = new PacketValidator();
		PacketHeader pheader = new PacketHeader();
		int headerSize = PacketHeader.size();
		byte[] buffer = new byte[
			BUFFER_SIZE + headerSize];

		try
		{
		    raf = new RandomAccessFile(config.name+DATA_EXTENSION,"r");
		    VcrHeader vcrHeader = new VcrHeader();
		    if (vcrHeader.readFrom(raf) == -1)
			throw new Exception();
		    int main = 0;
		    long position = raf.getFilePointer();

		    // Validate the first five packets
		    for (int i = 0; (i < 5 && raf.length() > position); i++)
		    {
			if (raf.read(buffer, 0, headerSize) == -1)
			    throw new Exception();
			position += headerSize;
			pheader.readFrom(buffer, 0);
			int s = 0;
			// A payload of BUFFER_SIZE bytes or more is rejected, so it always fits in the buffer
			// behind the header.
			if ((s = raf.read(buffer, headerSize, pheader.length)) == -1
				|| s >= BUFFER_SIZE)
			    throw new Exception();
			position += pheader.length;
			// Decrypt into a new buffer
			main = 0;
			int rtpLen = pheader.length;
			byte[] packet = new byte[rtpLen];
			if (cipher != null) {
			    rtpLen = cipher.decrypt(buffer,
				    headerSize, packet, main, rtpLen);
			    // Channel 1 in the low seven bits marks RTCP; its first four decrypted bytes are
			    // skipped, so the packet data starts at offset 4.
			    if ((pheader.channel & 0x7f) == 1) {
				main = 4;
				rtpLen -= 4;
				if (rtpLen <= 0)
				    throw new VcrParseException(
					    "Error decrypting VCR RTCP data" +
					    " in packet #"+i+".\nWrong key supplied ?");
			    } else
			    if (rtpLen <= 0)
				throw new VcrParseException(
					"Error decrypting VCR RTP data" +
					" in packet #"+i+".\nWrong key supplied ?");
			} else {
			    System.arraycopy(buffer, headerSize, packet, main, rtpLen);
			}
			DatagramPacket dataPacket = new DatagramPacket(packet,
				main, rtpLen);

			// RTCP records are checked as type 2, all others as type 1.
			if ((pheader.channel & 0x7f) == 1)
			{
			    if (!pval.isValid(dataPacket, 2))
				throw new VcrException("Invalid VCR RTCP data in packet #"+i+".");
			}
			else
			{
			    if (!pval.isValid(dataPacket, 1))
				throw new VcrException("Invalid VCR RTP data in packet #"+i+".");
			}
		    }
		    raf.close();
		}
		catch (VcrException ve)
		{
		    System.err.println("Error for file: "+config.name+DATA_EXTENSION+" <"+ve+">");
		    throw ve;
		}
		catch (Exception e)
		{
		    throw new VcrException("Error reading '"+config.name+DATA_EXTENSION+"'");
		}
	    }
	    finally
	    {
		if (raf != null)
		{
		    try { raf.close(); } catch (Exception ex) {}
		    raf = null;
		}
		if (cipher != null)
		    cipher = null;
	    }
	    return true;
	}


}
