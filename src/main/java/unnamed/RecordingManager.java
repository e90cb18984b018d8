/*
 * Records a multicast session to disk, one recorder per media stream, and keeps the clock of how
 * long it has actually recorded. The constructor writes the session's SDP file into a recording
 * folder, opens a network session and recorder for each media, links the whiteboard and frame
 * recorders together, then starts a control server that drives this object through pause, resume
 * and stop. The recorder vector is shared by every method and locked while it is walked. Pause and
 * resume share paused_, pauseTime and spentPaused under this object's lock, so getElapsedTime
 * counts only the time spent recording.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RecordingManager implements Observer
{
    /**
     * Holds one Recorder per media description, in the order the media appear in the session
     * description.
     */
    private Vector recorders_;

    private SessionConfig conf_;
    private ControlServer cserv_;

    /**
     * Starts true so that the first resume starts the clock instead of adding paused time.
     */
    private boolean paused_ = true;
    private int count_ = 0;

    /**
     * Holds the id from NetControl.generateId; it is the default session id and is passed to every
     * logger and network session.
     */
    private int ttl;

    /**
     * Zero means recording has not started; resume sets it once.
     */
    private long startTime;
    private long pauseTime;
    /**
     * Total milliseconds spent paused after the first start; getElapsedTime subtracts it.
     */
    private long spentPaused;

    private long lastTime = -1;

    /**
     * Initiate a recorder for each media of the given session, and
     * write the session's SDP file into the recording directory.
     */
    public RecordingManager(SessionDescription desc,SessionConfig fconf)
    {
        conf_=fconf;

        recorders_=new Vector();

        BandwidthManager2.getInstance().setSession(desc);

        ttl=NetControl.generateId();

        // The generated id may be negative, so its absolute value is used as the session id.
        if (conf_.sessionId==null)
            conf_.sessionId=String.valueOf(Math.abs(ttl));

        // writeSdp returns the recording folder, which replaces the configured location so that
        // each recorder's file goes inside that folder.
        conf_.name = writeSdp(desc,conf_);

	String session = null;
	String host = null;
	int port1 = -1, port2 = -1;

	int rPort=conf_.port;

	try {
	    for(int i=0; i < desc.mediaDescriptions.length ; i++) {

		session = desc.mediaDescriptions[i].getProtocol().intern();

		host = desc.mediaDescriptions[i].getAddress();
		port1 = Integer.parseInt(desc.mediaDescriptions[i].getPortString());
		port2 = Integer.parseInt(desc.mediaDescriptions[i].getSendPort());
		// Integer.MIN_VALUE means no port was configured, and the media's own TTL value is used
		// instead.
		if(conf_.port==Integer.MIN_VALUE)
		    rPort=desc.mediaDescriptions[i].getTtl();

		// A send port of -1 means the media uses one port for both ends.
		if(port2 == -1)
		    port2 = port1;

		startRecorder(host,port1,port2,rPort,session,conf_);

	    }
	} catch(Exception e) {
	    System.err.println("Error starting recorder " + e);
	    // Returning here leaves cserv_ null, so getLength returns -1 and getInput and getOutput
	    // return null.
	    return;
	}

	// Linking needs every recorder to exist, so it runs after the loop.
	linkRecorders();

	if(!conf_.connected)
	    resume();

	initRecorders();

	cserv_ = new ControlServer(this, this.conf_);
	conf_.vcrId.name = cserv_.localId;
    }

    private void startRecorder(String clientAddr,
			       int firstPort,
			       int lastPort,
			       int fTtl,
			       String session,
			       SessionConfig info)
    {

	Recorder r = null;

	if(info.ready)
	    System.out.println("Starting recorder: " + session +
			       ", " + clientAddr + "/" +
			       firstPort + "/" + lastPort);

	SessionConfig fs=null;
        try {

            // Each media gets its own file named by its protocol inside the recording folder, and
            // a cloned config so that the name and port changes stay per media.
            File tmpFile = new File(info.name, session);
	    fs=(SessionConfig)info.clone();
            fs.name = tmpFile.getPath();
	    fs.port=fTtl;

	    RtpSource logger=VcrUtil.createMessage(ttl,fs);

            DatagramSession connection;
	    // For an encrypted session the network session reads from the local host with ports 0 and
	    // 0 instead of the announced address and ports.
	    if(fs.encrypted){
		connection = NetControl.getInstance().openSession(
		    new Mailbox(),
		    new Mailbox(),
		    "127.0.0.1", 0,0, // the source for the player is local host
		    fTtl,
		    RtpConstants.getMediaIndex(session),
		    90,
		    session, false, false, true,
		    new Integer(ttl), null, logger
		    );
	    } else {
			connection = NetControl.getInstance().openSession(
				new Mailbox(),
				new Mailbox(),
				clientAddr, firstPort, lastPort,
				fTtl,
				RtpConstants.getMediaIndex(session),
				90,
				session,
				false, false, true,
				new Integer(ttl),
				null, logger
			);
		}//else

	    // The media protocol picks the recorder class; any protocol not listed here gets a plain
	    // Recorder.
	    if(RtpConstants.MEDIA_WEB.equals(session)) {

		r = new FrameDataChannel(this, connection, fs, session);

	    } else if(RtpConstants.MEDIA_MSTAR_CONTROL.equals(session)) {

		logger.mediaMember=RtpConstants.MEDIA_CHAT+" ";
		r = new DisplayChannel(this, connection, fs, session);

	    } else if(RtpConstants.MEDIA_WB_RELIABLE.equals(session)) {

		r = new FileDistProtocol(this, connection, fs, session);

	    } else if(RtpConstants.MEDIA_WB_BEST_EFFORT.equals(session)) {
		r = new FileDistRelay(this, connection, fs, session);
	    } else {
		r = new Recorder(this, connection, fs, session);
	    }//else

            addRecorder(r);

        } catch(Exception e) {
	    System.err.println("Error starting recorder, "+e);
	}
    }


    private void linkRecorders() {

	FileDistProtocol fdp = null;
	FileDistRelay fdr = null;
	FrameDataChannel player = null;
	DisplayChannel dch = null;
	Recorder recorder;

	// If several recorders share a type, the last one in the vector is kept.
	for(int i=0; i < recorders_.size(); i++) {
	    recorder = (Recorder) recorders_.elementAt(i);

	     if (recorder instanceof FileDistProtocol) {
            		 fdp = (FileDistProtocol) recorder;
	     } else if (recorder instanceof FileDistRelay) {
            		 fdr = (FileDistRelay) recorder;
	   } else if (recorder instanceof FrameDataChannel) {
	    		 player = (FrameDataChannel) recorder;
	     } else if (recorder instanceof  DisplayChannel) {
            		 dch = (DisplayChannel) recorder;
            }
	}


	// The reliable and best-effort whiteboard recorders share one WhiteboardManager, and only when
	// both exist.
	if(fdp != null && fdr != null) {
	    WhiteboardManager receiver = new WhiteboardManager(fdp, fdr);
	    fdp.setListener(receiver);
	    fdr.setListener(receiver);
	}

	if(player != null && dch != null) {
	    player.setDisplayChannel(dch);
	}

    }



    private String safeName(String oldName) {
	return oldName.replace(' ','_');
    }

    private String sdpFileName(String oldName) {
	String newName = oldName.replace(' ','_');
	newName += ".sdp";

	return newName;
    }

    /**
     * Converts an SDP file name back into a session name.
     */
    private String fromSdpFileName(String oldName) {
	// For example "My_Talk.sdp " becomes "My Talk".
	String newName = oldName.replace('_', ' ');
	newName = newName.trim();

	if(newName.endsWith(".sdp")) {
	    newName = newName.substring(0, newName.indexOf(".sdp"));
	}
	return newName;
    }



    private String writeSdp(SessionDescription desc,SessionConfig fconf)
    {
        String loc;
	loc = fconf.name;

	if(loc == null)
	    loc = "."+File.separator;

	File recFile = new File(loc);

	// The session is named after the last part of the location, for example "/rec/My_Talk" gives
	// "My Talk".
	desc.sessionName = fromSdpFileName(recFile.getName());

	String user=System.getProperty("user.name","anonymous");
        user=user.replace(' ','_');

	// The user name in the o-line cannot have spaces in it.
        StringBuffer tmp=new StringBuffer();
        tmp.append(user);
        tmp.append(' ');
        // The two time values, taken with a 60 ms pause between them, are masked to stay
        // non-negative; the resulting owner line is what SapAnnouncement compares to tell sessions
        // apart.
        tmp.append(NetUtil.nextTimeInt() & 0x7fffffff);
        tmp.append(' ');

        try { Thread.sleep(60); }
        catch(InterruptedException ie) { }

        tmp.append(NetUtil.nextTimeInt() & 0x7fffffff);
        tmp.append(' ');
        tmp.append("IN IP4 ");
        tmp.append(NetUtil.getLocalHostName());

        desc.owner = tmp.toString();

	// Earlier recorder attributes are dropped before the playback ones are added, so they are not
	// duplicated.
	desc.removeAttribute("mvcr:");
	desc.removeAttribute("mvcr_");
	desc.addAttribute("mvcr:autoplayback");
	desc.addAttribute("mvcr_dist:local");

	// Keys...
	desc.encryptionKey=null;
	desc.removeAttribute("cipher");
	for(int i=0; i<desc.mediaDescriptions.length; i++) {
	    desc.mediaDescriptions[i].encryptionKey=null;
	    desc.removeMediaAttribute("cipher",i);
	}

	if(fconf.sender!=null){
	    desc.addAttribute("mvcr_cipherkey:prompt");
	    desc.addAttribute("mvcr_cipherparams:"+fconf.sender.toString());
	}

	desc.prinetoAttributes=null;

	File sdpFile = null, dirFolder = null;

	// If the location names an existing SDP file, its containing
	// folder is used. Otherwise a session folder is created.
	if(recFile.exists() && recFile.isFile()) {
	    dirFolder = recFile.getParentFile();
	    sdpFile = recFile;
	} else {
	    // For "/rec/My_Talk" this creates "/rec/My_Talk" and writes "/rec/My_Talk/My_Talk.sdp".
	    dirFolder = new File(new File(loc).getParentFile(), safeName(desc.sessionName));
	    dirFolder.mkdirs();
	    sdpFile = new File(dirFolder, sdpFileName(desc.sessionName));

	    // The new folder takes its title, creator and notes from its parent folder, or from the
	    // defaults if the parent has none.
	    FileInfoHelper parentFrom = FileInfoHelper.load(dirFolder.getParentFile());
	    if( parentFrom != null) {
		FileInfoHelper.store(dirFolder, parentFrom.title,
				   parentFrom.creator, parentFrom.notes);
	    } else {
		FileInfoHelper reference = FileInfoHelper.defaults();
		FileInfoHelper.store(dirFolder, reference.title,
				   reference.creator, reference.notes);
	    }
	}
	try {

	    FileWriter sdpWriter=new FileWriter(sdpFile);
	    try {
	    sdpWriter.write(desc.toString());
	    sdpWriter.flush();
	    } finally {
	    sdpWriter.close();
	    }

	} catch(IOException ioe) {
	    // A write failure is only printed, and the folder path is still returned.
	    System.err.println("RecordMgr: Error when writing SDP file for recording <"+ioe+">");
	}

        return dirFolder.getPath();
    }

    /**
     * Get the port where the recorder server listens to control
     * connection.
     */
    public int getLength()
    {
        // Returns the port the control server listens on, or -1 when the constructor ended before
        // creating the server.
        if(cserv_!=null)
            return cserv_.getPort();
        return -1;
    }

    /**
     * Get the inputstream connected to the control session.
     */
    public InputStream getInput()
    {
        if(cserv_!=null)
            return cserv_.getInputStream();
        return null;
    }

    /**
     * Get the outputstream connected to the control session.
     */
    public OutputStream getOutput()
    {
        if(cserv_!=null)
            return cserv_.getOutputStream();
        return null;
    }

    public String getFileName()
    {
        return conf_.name;
    }

    public void addRecorder(Recorder r) {
	recorders_.addElement(r);
    }

    public void removeRecorder(Recorder r) {
	recorders_.removeElement(r);
    }

    public int count()
    {
        return recorders_.size();
    }

    private void initRecorders()
    {
        int i;
        synchronized(recorders_) {
            // Each recorder gets pause(), not pauseWriting(), under the vector lock; this runs
            // after the optional resume in the constructor.
            for(i=0; i<recorders_.size(); i++)
                ((Recorder)recorders_.elementAt(i)).pause();
        }
    }

    /**
     * Disables all stored recorders.
     */
    public void pause()
    {
	synchronized(this) {
	    // pauseTime is taken only on the move from recording to paused, so a repeated pause does
	    // not move it.
	    if(!paused_) {
		pauseTime = System.currentTimeMillis();
	    }
	    paused_ = true;
	}

        synchronized(recorders_) {
            for(int i=0; i<recorders_.size(); i++)
		((Recorder)recorders_.elementAt(i)).pauseWriting();

        }
    }

    /**
     * Enables all stored recorders.
     */
    public void resume()
    {
        long currentTime = System.currentTimeMillis();
        boolean startIt = false;
        synchronized(this) {
            // The first call starts the clock; startIt then keeps that interval from being counted
            // as paused time.
            if (startTime == 0) {
                startIt = true;
                startTime = currentTime;
            }

        }

        synchronized(recorders_) {

            for(int i=0; i<recorders_.size(); i++)
		((Recorder)recorders_.elementAt(i)).resumeWriting();


            // Recorders are flushed only after all of them resume writing.
            for(int i=0; i<recorders_.size(); i++)
		((Recorder)recorders_.elementAt(i)).flush();


        }


        synchronized(this) {
            if (paused_) {
                // Example: start at 1000, pause at 5000, resume at 8000 adds 3000 to spentPaused.
                if(!startIt)spentPaused += currentTime - pauseTime;
            }
            paused_ = false;
        }
    }

    public void stop()
    {
	synchronized(this) {
	    if(!paused_) {
		pauseTime = System.currentTimeMillis();
	    }
	    paused_ = true;
	}
        synchronized(recorders_) {
            for(int i=0; i<recorders_.size(); i++)
		((Recorder)recorders_.elementAt(i)).stop();
        }
        // Stopping also closes the control server, and when the config is marked paused the whole
        // process exits.
        if(cserv_!=null)
            cserv_.shutDown();
	if(conf_.paused) {
	    System.exit(0);
	}
    }


    /**
     * Returns the number of milliseconds elapsed since the start of
     * the recording. The return value is the number of milliseconds
     * <it>actually recorded</it>.
     */
    public long getElapsedTime() {
	// With the numbers above, at time 10000 this returns 10000 - 3000 - 1000 = 6000; while paused
	// it counts up to pauseTime.
	if (startTime == 0)
	    return 0;
	else if (paused_)
	    return pauseTime - spentPaused - startTime;
	else
	    return System.currentTimeMillis() - spentPaused - startTime;
    }

    /**
     * Returns the time stamp, in System time, of when the recording started
     */
    public long getStartTime(){
	return startTime;
    }

    /**
     * Returns the number of milliseconds the recording has been paused
     */

    public long getPausedTime(){
	return spentPaused;
    }

    public synchronized boolean isPaused() {
        return paused_;
    }

}
