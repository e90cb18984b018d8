package prineto.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import javax.swing.PopupFactory;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import prineto.util.OS;

import unnamed.FileLocker;
import unnamed.LocalStrings;
import unnamed.LockRegistry;
import unnamed.LogPrintStream;
import unnamed.NetUtil;
import unnamed.RtpConstants;
import unnamed.SessionDescription;
import unnamed.SplashScreen;
import unnamed.TimeBomb;
import unnamed.TooltipPopupFactory;

/**
 * Static helpers for startup: look and feel, splash progress, log redirection, and SDP files for
 * peer-to-peer and net-less sessions.
 */
public class ClientUtils implements LocalStrings
{

    /**
     * Ports used for peer-to-peer (mstar protocol is used).
     */
    public static final int PEER_TO_PEER_MSTARCONTROL_PORT = 50500;

    /**
     * The ports are even and two apart, so each odd neighbour stays free, since RTP pairs an even
     * data port with the next odd port for RTCP.
     */
    public static final int PEER_TO_PEER_AUDIO_PORT = 50502;

    public static final int PEER_TO_PEER_VIDEO_PORT = 50504;

    public static final int PEER_TO_PEER_WEB_PORT = 50506;

    public static final int PEER_TO_PEER_WB_PORT = 50508;

    public static final int PEER_TO_PEER_WBBE_PORT = 50510;

    /**
     * This media SDP attribute is used by mstar to indicate that the associated
     * file has been automatically generated and its life-time is limited for
     * the duration of the session.
     */
    public static final String SDP_ATTRIBUTE_TEMPFILE = "temporary_file";

    /** File suffix for locked log files. */
    private static final String LOGFILE_LOCK_SUFFIX = ".lock";

    /** Log file lock-file. See FileLocker for locking mechanism. */
    private static final String LOG_LOCKFILE = "log.lock";

    /** Interval for updating the log lock files (milliseconds). */
    private static final int LOG_LOCKFILE_UPDATE_INTERVAL = 10000;

    private static String errLogfilePath;

    private static String outLogfilePath;

    private static SessionDescription netlessSDP = null;

    private static SplashScreen start;


    /**
     * Setup look and feel according to our default criterias.
     */
    public static void setupLookAndFeel()
    {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // Use heavyweight tooltip popups
            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
            ToolTipManager.sharedInstance().setReshowDelay(100);
            ToolTipManager.sharedInstance().setDismissDelay(10000);

            // Install our own popup factory for tooltips
            PopupFactory.setSharedInstance(new TooltipPopupFactory());
        } catch (Exception e) {
            // It's ok, but the Java standard look and feel will be used.
            e.printStackTrace();
        }
    }

    /**
     * Show or hide the splash screen window.
     * 
     * @param visible
     *            true for showing the screen intros.
     */
    public static void setProgressVisible(boolean visible)
    {
        // Valid only while a splash screen exists. After progress reaches 100 the screen is gone
        // until reportStartupProgress creates a new one.
        start.setWindowVisible(visible);
    }

    /**
     * Indicate the startup progress via the splash screen. This may result in
     * first showing a splash screen if not already visible.
     * 
     * @param percent
     *            the indicated progress, from 0-100 inclusive.
     */
    public static void reportStartupProgress(int percent)
    {
        ClientUtils.reportStartupProgress(percent, null);
    }


    /**
     * Set percentage complete and describe current activity.
     *
     * @param percentage int The new percentage complete, (0-100 inclusive)
     * @param description String (Optional) description of activity
     */
    public static void reportStartupProgress(int percentage, String description)
    {
        // Modify progress indicator in the splash screen. Create it if
        // not visible.

        if (start == null) {

            // Show the splash message progress window
            start = new SplashScreen();

            // The default description is built only when the splash screen is created. Later calls
            // with a null description pass null on.
            if (description == null) {
                StringBuffer buffer = new StringBuffer(20);
                buffer.append("Prineto")
                    .append(' ')
                    .append(TimeBomb.VERSION);
                if ("build 956" != null) {
                    buffer.append(' ')
                        .append("build 956");
                }
                description = buffer.toString();
            }
        }

        // At 100 or more the window is closed and cleared, so the next report opens a new splash
        // screen.
        if (start.advanceProgress(percentage, description) >= 100) {
            start.closeWindow();
            start = null;
        }

    }

    /**
     * Setup redirection of system streams to log files.
     * 
     * @param logdir
     *            Path of directory for log files.
     */
    public static void redirectSystemStreamsForLogging(String logdir)
    {
        // Default system output streams
        OutputStream out = System.out;
        OutputStream err = System.err;

        try {
            File lockfile;
            String name;
            String lockLogError;

            // Make sure log dir exists
            File logfile = new File(logdir);
            if (!logfile.exists()) logfile.mkdir();

            // Check for streams that should be redirected to files
            String redirectOut = System.getProperty("mstar.stdout.redirect");
            String redirectErr = System.getProperty("mstar.stderr.redirect");
            boolean distributeStreams = true;
            // When both properties name the same file, only one file is opened and stderr shares
            // stdout's stream.
            if (redirectErr != null && redirectErr.equals(redirectOut)) {
                // This means that stderr and stdout will go to the same file
                // (only set stdout)
                distributeStreams = false;
            }

            if (redirectOut != null) {
                lockfile = new File(logfile, LOG_LOCKFILE);
                lockLogError = null;
                try {
                    try {
                        lockLogError = FileLocker.acquire(lockfile);
                    } catch (IOException ioe) {
                    }

                    // Create a unique lock log file
                    name =
                        NetUtil.pickLeastRecentFile(logdir, redirectOut
                                                            + LOGFILE_LOCK_SUFFIX,
                            10);

                    File outfile = new File(name);
                    outfile.createNewFile();
                    // The lock file is stamped with the current time, which marks it as in use.
                    outfile.setLastModified(System.currentTimeMillis());

                    // Remove trailing suffix to get actual log file name
                    outLogfilePath =
                        name.substring(0, name.indexOf(LOGFILE_LOCK_SUFFIX));
                    out = new FileOutputStream(outLogfilePath);
                } finally {
                    try {
                        FileLocker.release(lockfile, lockLogError);
                    } catch (IOException ioe) {
                    }
                }
            }
            if (redirectErr != null) {
                if (distributeStreams) {
                    lockfile = new File(logfile, LOG_LOCKFILE);
                    lockLogError = null;
                    try {
                        try {
                            lockLogError = FileLocker.acquire(lockfile);
                        } catch (IOException ioe) {
                        }

                        name =
                            NetUtil.pickLeastRecentFile(logdir, redirectErr
                                                                + LOGFILE_LOCK_SUFFIX,
                                10);

                        // Create a unique lock log file
                        File errfile = new File(name);
                        errfile.createNewFile();
                        errfile.setLastModified(System.currentTimeMillis());

                        // Remove trailing suffix to get actual log file name
                        errLogfilePath =
                            name.substring(0, name
                                .indexOf(LOGFILE_LOCK_SUFFIX));
                        err = new FileOutputStream(errLogfilePath);
                    } finally {
                        try {
                            FileLocker.release(lockfile, lockLogError);
                        } catch (IOException ioe) {
                        }
                    }
                } else {
                    // Stderr and stdout goes to the same file/log
                    err = out;
                }
            }
            if (errLogfilePath != null || outLogfilePath != null) {

                LockRegistry lockReg = LockRegistry.getInstance();

                if (errLogfilePath != null) {
                    // Lock the error log for the entire session
                    lockReg.lockFile(new File(errLogfilePath
                                              + LOGFILE_LOCK_SUFFIX),
                        LOG_LOCKFILE_UPDATE_INTERVAL);
                }

                // When stdout and stderr share a file, its lock is registered only once.
                if ((outLogfilePath != null)
                    && (!outLogfilePath.equals(errLogfilePath))) {
                    // Lock the output log for the entire session
                    lockReg.lockFile(new File(outLogfilePath
                                              + LOGFILE_LOCK_SUFFIX),
                        LOG_LOCKFILE_UPDATE_INTERVAL);
                }

                lockReg.releaseAll();
            }
        } catch (Exception e) {
            // Just go with system streams
            System.err.println("Error setting up log files. <" + e + ">");
            e.printStackTrace();

        }

        // Wrap output streams
        System.setOut(new LogPrintStream(out));
        System.setErr(new LogPrintStream(err));

    }

    public static String getOutLogfilePath()
    {
        return outLogfilePath;
    }

    public static String getErrLogfilePath()
    {
        return errLogfilePath;
    }

    /**
     * Write welcome messsage to log.
     */
    public static void printStartMessage()
    {
        try {
            // Print a nice build identification message
            System.out.println("Prineto " + TimeBomb.VERSION + " "
                               + System.getProperty("mstar.build", ""));
            System.out.println(System.getProperty("os.name") + " "
                               + System.getProperty("os.arch") + " "
                               + System.getProperty("os.version"));
            System.out.println(System.getProperty("java.vm.name") + " "
                               + System.getProperty("java.vm.version") + " "
                               + System.getProperty("java.vm.vendor"));
            System.out.println(System.getProperty("java.version") + " "
                               + System.getProperty("java.vendor"));
        } catch (SecurityException e) {
        }
    }

    /**
     * Joins the arguments from startIndex onward with single spaces, so an unquoted path with
     * spaces is rebuilt. For example, {"-f", "My", "Meeting"} with startIndex 1 gives "My
     * Meeting". startIndex must be a valid index.
     */
    public static File getFileFromArgs(String[] args, int startIndex)
        throws IOException
    {
        StringBuffer temp = new StringBuffer(40);
        temp.append(args[startIndex]);

        for (int i = startIndex + 1; i < args.length; i++) {
            temp.append(' ').append(args[i]);
        }

        File file = new File(temp.toString());
        // Tries .sdp, .sdx and .mwb in that order and keeps the first that exists. If none exists,
        // the file without an extension is returned even though it does not exist.
        if (!file.exists() && OS.isWindows()) {
            // On windows, we add a filetype check as well for good measure
            File withExt = new File(temp.toString() + ".sdp");
            if (!withExt.exists()) withExt = new File(temp.toString() + ".sdx");
            if (!withExt.exists()) withExt = new File(temp.toString() + ".mwb");

            if (withExt.exists()) file = withExt;
        }

        return file;
    }

    public static SessionDescription getSDPPacketFromFile(File file)
        throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        StringBuffer sbTemp = new StringBuffer(1024);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        // Read SDP packet from file
        try {
            for (String line = reader.readLine(); line != null; line =
                reader.readLine()) {
                sbTemp.append(line).append('\n');
            }
        } finally {
            reader.close();
        }

        return new SessionDescription(sbTemp.toString());
    }

    /**
     * Get SDP packet representing a peer-to-peer session (to be used locally).
     * 
     * @throws UnknownHostException
     *             if the destination is not a host address
     */
    public static SessionDescription getPeerToPeerSDP(String destinationAddress, String alg, String k)
        throws UnknownHostException
    {
        InetAddress externalAddress = InetAddress.getByName(destinationAddress);

        // Build permanent local SDP file from template
        String extAddress = externalAddress.getHostAddress();
        // The peer-to-peer SDP should to some extent emulate a conference SDP.
        // Multicast addresses are not supported here.
        if (NetUtil.isMulticastAddress(extAddress)) {
            throw new UnknownHostException("Not a host address: " + extAddress);
        }

        long originID = externalAddress.hashCode() & 0xFFFFFFFFL;
        StringBuffer sbTemp = new StringBuffer(1024);
        // The IP address 192.168.0.42 in the o-tag is just a filler.

        sbTemp.append("v=0\n"); // Version 0
        sbTemp.append("o=xx ").append(originID); // The rest of o-tag

        // This fills in a fake sender address (IPv4).
        sbTemp.append(" 1802945096 IN IP4 192.168.0.42\n");

        sbTemp.append("s=")
            .append(extAddress) // IP address is used as session name
            .append("\nt=0 0\n"); // Permanent

        // Optional encryption key and cipher specification
        if (k != null) {
            sbTemp.append("k=").append(k).append("\n");

            if (alg !=null) {
                sbTemp.append("a=cipherspec:alg=");
                sbTemp.append(alg);
                sbTemp.append(",blm=cbc,pad=pkcs5padding\n");
            }
        }

        String mediaDescription =
            new StringBuilder().append("\nc=IN IP4 ").append(extAddress)
                .append("/").append(64).append("\n").toString();

        sbTemp.append("m=application ").append(PEER_TO_PEER_MSTARCONTROL_PORT);
        sbTemp.append(" SRRTP mstarcontrol");
        sbTemp.append(mediaDescription);
        sbTemp.append("m=audio ").append(PEER_TO_PEER_AUDIO_PORT);
        sbTemp.append(" RTP/AVP 0");
        sbTemp.append(mediaDescription);
        sbTemp.append("m=video ").append(PEER_TO_PEER_VIDEO_PORT);
        sbTemp.append(" RTP/AVP 31");
        sbTemp.append(mediaDescription);
        sbTemp.append("m=application ").append(PEER_TO_PEER_WEB_PORT);
        sbTemp.append(" SRRTP web");
        sbTemp.append(mediaDescription);
        sbTemp.append("m=application ").append(PEER_TO_PEER_WB_PORT);
        sbTemp.append(" SRRTP wbreliable");
        sbTemp.append(mediaDescription);
        sbTemp.append("m=application ").append(PEER_TO_PEER_WBBE_PORT);
        sbTemp.append(" RTP wbbesteffort");
        sbTemp.append(mediaDescription);

        try {
            return new SessionDescription(sbTemp.toString());
        } catch (ProtocolException e) {
            System.err
                .println("Error creating peer-to-peer SDP. <" + e + ">");
            // Returns null when the generated text does not parse.
            if (TimeBomb.checkEnabled) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static SessionDescription getNetlessSDP()
    {
        // Built once and cached. If parsing fails it stays null and is tried again on the next
        // call.
        if (netlessSDP == null) {

            String destinationAddress = "127.0.0.1";
            // All six streams share port 0 and TTL 0 on the loopback address.
            int portBase = 0; // fake base port
            int ttl = 0; // fake ttl

            StringBuffer sdpStuff = new StringBuffer(1024);
            sdpStuff
                .append("v=0\n") // Version 0
                .append("o=xx ") // The rest of o-tag
                .append("982759097")
                .append(" 1802945096 IN IP4 192.168.0.42\n")
                .append("s=")
                .append(netlessSessionName).append("\nt=0 0\n"); // Permanent

            String mediaDescription =
                new StringBuilder().append("\nc=IN IP4 ").append(
                        destinationAddress).append("/")
                    .append(ttl).append("\n").toString();

            sdpStuff.append("m=application ")
                .append(portBase)
                .append(" SRRTP mstarcontrol")
                .append(mediaDescription)
                .append("m=audio ")
                .append(portBase)
                .append(" RTP/AVP 0")
                .append(mediaDescription)
                .append("m=video ")
                .append(portBase)
                .append(" RTP/AVP 31")
                .append(mediaDescription)
                .append("m=application ")
                .append(portBase)
                .append(" SRRTP web")
                .append(mediaDescription)
                .append("m=application ")
                .append(portBase)
                .append(" SRRTP wbreliable")
                .append(mediaDescription)
                .append("m=application ")
                .append(portBase)
                .append(" RTP wbbesteffort")
                .append(mediaDescription);

            // Create net-less SDP object from string buffer
            try {
                netlessSDP = new SessionDescription(sdpStuff.toString());
            } catch (ProtocolException e) {
                System.err.println("Error creating net-less SDP. <" + e + ">");
                if (TimeBomb.checkEnabled) {
                    e.printStackTrace();
                }
            }
        }

        return netlessSDP;
    }

    /**
     * True only if every stream has the same non-null connection address and each media type is
     * one of the six defaults on its fixed port. An SDP with no media streams returns true. A port
     * that is not numeric throws NumberFormatException.
     */
    public static boolean isPeerToPeerSDP(SessionDescription aSDP)
    {
        String previousAddress = null;

        // Go through all the media of the SDP and check that they all have
        // the same address and use the peer-to-peer ports.
        SessionDescription sdp = aSDP;
        for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
            // Check that host IP is the same for all streams
            String address =
                sdp.mediaDescriptions[i].getAddress();
            if (previousAddress == null) {
                previousAddress = address;
            }

            // A null first address is kept as null, so this check rejects it.
            if ((previousAddress == null) || !previousAddress.equals(address)) {
                return false;
            }

            // Now check for our default media ports.
            String mediaName = sdp.mediaDescriptions[i].getProtocol();
            int port = Integer.parseInt(sdp.mediaDescriptions[i].getPortString());

            if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(mediaName)) {
                if (port != PEER_TO_PEER_MSTARCONTROL_PORT) {
                    return false;
                }
            } else if (RtpConstants.MEDIA_AUDIO.equals(mediaName)) {
                if (port != PEER_TO_PEER_AUDIO_PORT) {
                    return false;
                }
            } else if (RtpConstants.MEDIA_VIDEO.equals(mediaName)) {
                if (port != PEER_TO_PEER_VIDEO_PORT) {
                    return false;
                }
            } else if (RtpConstants.MEDIA_WEB.equals(mediaName)) {
                if (port != PEER_TO_PEER_WEB_PORT) {
                    return false;
                }
            } else if (RtpConstants.MEDIA_WB_RELIABLE.equals(mediaName)) {
                if (port != PEER_TO_PEER_WB_PORT) {
                    return false;
                }
            } else if (RtpConstants.MEDIA_WB_BEST_EFFORT.equals(mediaName)) {
                if (port != PEER_TO_PEER_WBBE_PORT) {
                    return false;
                }
            } else
                // Not one of the default mstar medias
                return false;
        }

        // Was not rejected, assume that it is a peer-to-peer SDP
        return true;
    }

}
