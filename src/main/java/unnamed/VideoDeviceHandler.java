/*
 * Captures video from a local device through the native calls inherited from DeviceHandlerNative
 * and queues the frames on a VideoSender. setTransmitting starts or stops a low-priority thread;
 * its run method opens the device, re-applies cached settings, and then loops: it grabs frames
 * into pooled buffers, wraps them as NativeBuffers and paces itself with a RateLimiter and a
 * bandwidth manager. The stateLocked flag under stateLock stops two start or stop requests from
 * overlapping, and waitUnlocked blocks until a transition has finished. Device index, quality
 * mode, codec, label and the statistics panel are static, so they outlive any one instance. For
 * some Linux devices, names and port lists come from peer handlers through a ControlBus request
 * and are cached.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import prineto.nativeinterface.Buffer;
import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.VideoFormatException;
import prineto.util.BufferHandler;
import prineto.util.ErrorMessage;
import prineto.util.OS;

public class VideoDeviceHandler extends DeviceHandlerNative implements Runnable, Combiner {
   
    /**
     * These dialog texts are loaded once from the Messages bundle in the static block below;
     * ResourceBundle.getString throws for a missing key, which would make class initialisation
     * fail.
     */
    private static final String busyMessage;
    private static final String busyHeader;
    private static final String transmitFailureMessage;
    private static final String transmitFailureHeader;
    private static final String transmittingFailureMessage;
    private static final String transmittingFailureHeader;
    private static final String invalidDeviceMessage;
    private static final String invalidDeviceHeader;
    private static final String unsupportedFormatMessage;
    private static final String unsupportedFormatHeader;

    static  {
        ResourceBundle messages = Messages.getBundle();
        busyMessage = messages.getString("videoDeviceBusyMessage");
        busyHeader = messages.getString("videoDeviceBusyHeader");
        transmitFailureMessage = messages.getString("videoTransmitFailureMessage");
        transmitFailureHeader = messages.getString("videoTransmitFailureHeader");
        transmittingFailureMessage = messages.getString("videoTransmittingFailureMessage");
        transmittingFailureHeader = messages.getString("videoTransmittingFailureHeader");
        invalidDeviceMessage = messages.getString("invalidVideoDeviceMessage");
        invalidDeviceHeader = messages.getString("invalidVideoDeviceHeader");
        unsupportedFormatMessage = messages.getString("unsupportedVideoFormatMessage");
        unsupportedFormatHeader = messages.getString("unsupportedVideoFormatHeader");
    }
    /**
     * The standard video width
     */
    public static final int WIDTH = 352;
    /**
     * The standard video height
     */
    public static final int HEIGHT = 288;
    
    public static final int DEFAULT_PORT = 0;
    /**
     * The current statistics handler
     */
    private static VideoSourcePanel sessionHandler;
    /**
     * Currently selected device index.
     */
    private static int deviceIndex = -1;
    /**
     * Currently selected quality mode.
     */
    private static int qualityMode = -1;
    /**
     * Currently selected codec
     */
    private static int codecType = -1;
    /**
     * The label to be set. This label is set at start time.
     */
    private static byte [] label = null;
    /**
     * Running state set through setRunningState.
     */
    private boolean running = false;
    /**
     * Whether to run at a reduced frame rate.
     */
    private boolean lowFrameRate;
    /**
     * The number of zero frames after which we may want to restart
     */
    private static final int MAX_ZERO_FRAMES = 50;
    /**
     * Message source of this handler.
     */
    private ControlBus messageSource;
    
    /**
     * True while a start or stop is in progress; read and written only under stateLock, whose
     * notifyAll in unlockState releases the callers of waitUnlocked.
     */
    private boolean stateLocked;
    
    private final Object stateLock = new Object();
    
    /**
     * Session returned by MultiVideoSender when the local device could not be started;
     * setTransmitting(false) closes it.
     */
    private DatagramSession pendingSink = null;
    
    /**
     * Feeds the pending session's event sink; stopped together with pendingSink.
     */
    private QueueWorker grabber = null;
    /** Timestamp from last frame in last frame series. */
    private long lastTimestamp;
    
    /**
     * Started in the constructor; run enqueues every grabbed NativeBuffer on it, and it holds the
     * extra sinks added by attachSink.
     */
    private VideoSender sender = null;
    
    /**
     * Bandwidth manager for the video media type. Its bandwidth divided by 1000 is handed to
     * applyBitrate at start and then every 10000 units of SloppyClock time.
     */
    private MediaBandwidthManager frameTimer;
    
    /**
     * SloppyClock time of the last statistics refresh, shared by run and combine so that either
     * one triggers a refresh only after 10000 have passed.
     */
    private long lastStatsTime;
    
    /**
     * Debug flag for this class.
     */
    public final static boolean DEBUG = false;
    
    /**
     * Helper method for debugging.
     */
    public final static void log(String message) {
    }
    
    /**
     * Passed as the fourth argument to open; the constructor sets it to 0.
     */
    public int videoMode;
    
    /**
     * Same value as MODE_TWO_ALT; setQuality uses this one as its case label.
     */
    public final static int MODE_TWO = 2;

    /**
     * Number of buffers in bufferPool; grab fills buffers taken from this pool.
     */
    public final static int BUFFER_COUNT = 32;

    /**
     * Buffer size for DeviceHandler frame queue.
     */
    public final static int BUFFER_SIZE = BandwidthManager2.getMtu(RtpConstants.MEDIA_VIDEO) + 12 + 4 + 500;
    /** Default compression quality. */
    public final static int DEFAULT_QUALITY = 13;
    /** Capture mode 1. */
    public final static int MODE_ONE = 1;
    /** Capture mode 2. */
    public final static int MODE_TWO_ALT = 2;
    /**
     * Flag in the second header byte that marks the end of a frame.
     */
    public final static int FLAG_KEYFRAME = 0x80;
    /** The maximum frames per second. */
    public final static int MAX_FPS = 25;
    /** The maximum frames per second at reduced frame rate. */
    public final static int MAX_FPS_LOW = 15;
    /** Whether the frame pacing follows the rate limiter only. */
    private boolean adaptiveRate = true;
    /** Frame reduction factor. */
    public int decimate = 2;
    /** Shared buffer pool for device hander frame queue. */
    public BufferHandler bufferPool;
    /**
     * Simple rate limiter. Set rate in frames per seconds.
     */
    public RateLimiter rateLimiter;
    /**
     * Current device name.
     */
    public String deviceName;

    /**
     * May be null, as main shows; the constructor only calls disposeSendWorker when it is set.
     */
    public DatagramSession videoSink;
    /**
     * Set by setTransmitting before the thread starts and cleared by run on each of its exit
     * paths; setRunningState also sets it for relayed video.
     */
    public boolean transmitting = false;
    public Thread transmitThread;
    public RateSmoother bitrateMeter, frameMeter;
    public int bytesSent = 0;
    public int keyFrames = 0;
    public int qualityLevel = DEFAULT_QUALITY;
    public boolean restartFlag = false;
    public Combiner callback;
    public Object callbackArg;
    /**
     * When set, run calls setTransmitting(true) after its loop ends. Too many zero frames,
     * setDecimate and showSourceDialog on Windows all set it.
     */
    public boolean restartPending = false;
    /**
     * When set, run opens the device, shows the source dialog and then stops again without
     * entering the frame loop.
     */
    public boolean showSourceDialog = false;
    /**
     * Set by showSourceDialog on Windows when a running stream is stopped; the restarted run shows
     * the dialog once and clears the flag.
     */
    public boolean sourceDialogAfterStop = false;
    public boolean initialized = false;
    public boolean dirty = false;
    public PreferenceStore settings = PreferenceStore.getInstance();

    /**
     * Input port. Will be used to cache the input
     * capture port selected for the local video device.
     */
    public int inputPort = -1, invert = -1;
    /**
     * Indicates the current capture's device video standard, i.e. PAL, NTSV.
     */
    public int colorStandard = 0;
    
    /**
     * Published by the constructor and cleared by shutdown; getStatsHandler builds the panel with
     * it.
     */
    private static VideoDeviceHandler instance;
    /**
     * Stored by setCursorsToRestore and consumed, then cleared, by restoreCursors.
     */
    private Hashtable cursorWindows;
    private Cursor savedCursor;
    /**
     * getDeviceNameAt and getInputPortNames wait on this for peer answers; setDeviceInfo wakes
     * them.
     */
    public final Object waitLock = new Object();
    /**
     * Maps an Integer device index to the DeviceInfo received from a peer handler.
     */
    public Hashtable deviceInfoCache = new Hashtable(4);

    /**
     * Constructor
     */
    public VideoDeviceHandler(DatagramSession videoSink) {
        // Order matters: the state is unlocked before anything can call setTransmitting, the
        // sender is started before frames can be queued, and messaging is set up before
        // setDeviceIndex and updateDeviceName, because getDeviceNameAt may send a GetDeviceInfo
        // request through messageSource.
        log("constructor start");
        this.videoSink = videoSink;
        instance=this;
        videoMode = 0;
        unlockState();
        initialized=true;
        frameTimer = BandwidthManager2.getInstance().getOrCreateManager(RtpConstants.MEDIA_VIDEO);        
        sender = new VideoSender(videoSink);
        sender.start();
        initMessaging();
        // deviceIndex is static, so only the first handler loads the stored preference, with 0 as
        // the default.
        if (deviceIndex == -1) {
            setDeviceIndex(settings.getInt("prineto.video.video_device_index", 0));
        }
        
        updateDeviceName();
        if (videoSink != null) {
            videoSink.disposeSendWorker();
        }
        rateLimiter = new RateLimiter(MAX_FPS);
        bitrateMeter = new RateSmoother(0.75);
        frameMeter = new RateSmoother();
        bufferPool = new BufferHandler(BUFFER_COUNT, BUFFER_SIZE);
        //init the multisender
        new MultiVideoSender();
        log("constructor end");
    }
    
    /**
     * Returns the counters, flags and quality to their defaults and clears initialized. The static
     * device index, quality mode, codec and label are left untouched, and no running thread is
     * stopped.
     */
    public void reset(){
        running = false;
        lowFrameRate = false;
    
        decimate = 2;    
        bytesSent = 0;
        keyFrames = 0;
        qualityLevel = DEFAULT_QUALITY;
        restartFlag = false;

        initialized = false;
        dirty = false;
        
        MultiVideoSender mvs = MultiVideoSender.getInstance();
        if (mvs != null)
           mvs.reset();
    }
    
    /**
     * Writes the device's native settings to a file in the user directory. The file name keeps
     * only the letters and digits of the device name, so "Cam-1 (USB)" becomes "Cam1USB.dat". Any
     * exception, including one from a null device name, is only printed.
     */
    public void saveVideoSettings() {
        System.err.println("writeVideoSettings called");
        try {
            byte [] settings = getVideoSettings();
            // null means the device has nothing to save, so no file is created or overwritten.
            if (settings == null) {
                System.out.println("No settings.");
                return;
            }
            String userName = getDeviceName();
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < userName.length(); i++) {
                char c = userName.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    name.append(c);
                }
            }
            name.append(".dat");
            System.err.println("Homepath: " + NetUtil.getUserDirPath()+ " ,filename: " + name);
            File f = new File(NetUtil.getUserDirPath(), name.toString());
            FileOutputStream fs = new FileOutputStream(f);
            try {
                System.err.println("settings.length: " + settings.length);
                fs.write(settings);
                fs.flush();
            } finally {
                fs.close();
            }
        }
        catch (Exception e) {
            System.err.println("Error writing videosetings: "+e);
        }
        System.err.println("writeVideoSettings DONE");
    }
    
    /**
     * Reads the file that saveVideoSettings wrote for the current device name and passes its bytes
     * and length to setVideoSettings; if no such file exists, the device settings are left as they
     * are.
     */
    public void loadVideoSettings() {
        try {
            String userName = getDeviceName();
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < userName.length(); i++) {
                char c = userName.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    name.append(c);
                }
            }
            name.append(".dat");
            File f = new File(NetUtil.getUserDirPath(), name.toString());
            if (f.exists()) {
                FileInputStream fs = new FileInputStream(f);
                byte [] temp;
                try {
                    // For a FileInputStream, available() gives the remaining file length, so the
                    // whole file is read with a single call.
                    temp = new byte[fs.available()];
                    fs.read(temp,0,temp.length);
                } finally {
                    fs.close();
                }
                setVideoSettings(temp, temp.length);
            }
        }
        catch (Exception e) {
            System.err.println("Error reading videosettings: "+e);
        }
    }

    /**
     * Passes this handler to the statistics panel, if one exists.
     */
    public void notifyHandler() {
        if (sessionHandler != null) {
            sessionHandler.setSettings(this);
        }
    }
    
    /**
     * Registers one variable, GetDeviceInfo, with two parameters. Its getter answers a peer's
     * question about a device index, and its setter receives the answers to this handler's own
     * questions.
     */
    public void initMessaging() {
        messageSource = new ControlBus(null, null, "VideoDeviceHandler", hashCode(),
                "This is the video device handler which is the main interface" +
                " the local video grabbers.");
        SnmpRequestTable variables = new SnmpRequestTable();
        PropertyBinding binding = new PropertyBinding();
        
        class DeviceInfoInvoker implements PropertyInvoker {
            public String invokeGetter(Message message) {
                int deviceIndex = -1;
                try {
                    // The parameter is decoded with NetUtil.decodeLengthPrefix and then parsed as
                    // an integer; if parsing fails, the index stays -1 and the request is dropped.
                    if (message.parameter != null) {
                        deviceIndex = new Integer(NetUtil.decodeLengthPrefix(message.parameter)).intValue();
                    }
                } catch (NumberFormatException e) { }

                if (deviceIndex == -1) {
                    System.err.println("DeviceHandler: CBAccessInterfaceObjectGetDeviceInfo called but index cannot be parsed.");
                    System.err.println(message);
                    return null;
                }
                
                // localOnly is true, so a device that is itself remote-only yields null here and
                // never triggers a further query.
                String spec = queryDeviceInfo(deviceIndex, true);
                if (spec == null) return null;
                // The reply carries the index and the DeviceInfo string, the same pair that
                // invokeSetter hands to setDeviceInfo on the asking side.
                String [] data = new String[] {(deviceIndex) + "", spec,};
                SnmpRequestTable.sendSetRequestList(getMessageSource(VideoDeviceHandler.this),
                        message.sourceHost, message.destApp, message.sourceGroup, message.sourceNode, "GetDeviceInfo", data);
                return null;
            }
            
            public void invokeSetter(Message message, String[] parameters) {
                try {
                    // A missing index ends the call; any exception thrown while storing the answer
                    // is printed and swallowed.
                    if (parameters.length < 1 || parameters[0] == null) {
                        return;
                    }
                    setDeviceInfo(parameters[0], parameters[1]);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        };
        binding.configure("GetDeviceInfo",
                "Query about device info from other DeviceHandler.",
                new DeviceInfoInvoker(), 2, "deviceinfo");

        variables.register(binding);
        messageSource.setVariables(variables);
    }
    
    /**
     * Returns the global DeviceHandler instance.
     */
    public static VideoDeviceHandler getInstance(){
        return instance;
    }
    
    /**
     * Adds a video sink to the list of receivers.
     */
    public void attachSink(DatagramSession videoSink) {
        // A null sink is ignored. Otherwise the sink is added to the sender, and the statistics
        // panel, created here if it does not exist yet, is put into server mode.
        if (videoSink == null) {
            return;
        }
        if (sender != null){
            sender.addSink(videoSink);
        }
        getStatsHandler().setServerMode(true);
    }
    
    /**
     * Removes the specified <code>VideoSink</code> from the list of receivers.
     * Does NOT close the <code>VideoSink</code>.
     */
    public void detachSink(DatagramSession videoSink) {
        if (videoSink == null) {
            return;
        }
        if (sender != null){
            sender.removeSink(videoSink);
        }
    }
    
    /**
     * Shows an error dialog saying that the device is busy.
     */
    public void showDeviceBusyError() {
        ErrorMessage.showErrorMessage(null, busyHeader, busyMessage, "");
    }
    
    /**
     * Returns the shared <code>VideoSourcePanel</code> instance.
     */
    public static VideoSourcePanel getStatsHandler() {
        // Built lazily with the current instance; if no handler has been constructed yet, the
        // panel receives null.
        if (sessionHandler == null) {
            sessionHandler = new VideoSourcePanel(instance);
        }
        return sessionHandler;
    }
    
    public boolean isTransmitting() {
        return transmitting;
    }
    
    /**
     * Stores the components whose cursor is reset by restoreCursors, unless the state is locked.
     */
    public void setCursorsToRestore(Hashtable components, Cursor cursor) {
        // While a start or stop is in progress, a new request is dropped, so restoreCursors resets
        // the set stored by the caller that began the transition.
        synchronized (stateLock) {
            if (stateLocked) {
                return;
            }
            cursorWindows = components;
            savedCursor = cursor;
            return;
        }
    }
    
    /**
     * Both fields are cleared whether or not anything was restored, so each stored set is reset at
     * most once.
     */
    public void restoreCursors() {
        if (cursorWindows != null && savedCursor != null) {
            Enumeration components = cursorWindows.elements();
            while (components.hasMoreElements()) {
                ((Component) components.nextElement()).setCursor(savedCursor);
            }
        }
        cursorWindows = null;
        savedCursor = null;
    }
    
    /**
     * setTransmitting(false) leaves the state locked until the transmit thread has finished its
     * teardown; waitUnlocked blocks until then, so instance and videoSink are cleared only after
     * the device has been closed.
     */
    public void shutdown() {
        log("shutdown start");
        setTransmitting(false);
        waitUnlocked();
        instance = null;
        log("shutdown end");
        videoSink = null;
    }
    
    public void setCallback(Combiner callback, Object callbackArg) {
        this.callback = callback;
        this.callbackArg = callbackArg;
    }
    
    /**
     * With no device selected, the name of device 0 is used. The lookup is not local-only, so on
     * Linux it can block for up to 500 ms.
     */
    private void updateDeviceName() {
        if (deviceIndex > -1) {
            deviceName = getDeviceNameAt(deviceIndex, false);
        } else {
            deviceName = getDeviceNameAt(0, false);
        }
    }
    
    public String getDeviceName() {
        // The name is resolved again when it is null or, on Linux, when it is still the raw
        // "magic" name, so that a peer's later answer can replace it.
        if (deviceName == null || OS.isLinux() && deviceName != null && deviceName.endsWith("magic")) {
            updateDeviceName();
        }
        return deviceName;
    }
    
    public String getDeviceNameAt(int index) {
        return getDeviceNameAt(index, false);
    }
    
    /**
     * On Linux, devices whose name ends with "magic" are asked for at the other
     * device handlers; the answer is awaited for up to half a second.
     */
    public String getDeviceNameAt(int index, boolean localOnly) {
        // The cache is checked first. On a miss, the request is broadcast with "*" to every host's
        // VideoDeviceHandler, and the call waits on waitLock. If no answer has arrived, the raw
        // device name is returned; with localOnly set, such a device gives null.
        String name = getDeviceAt(index);
        if (OS.isLinux() && name != null && name.endsWith("magic")) {
            if (localOnly) {
                return null;
            }
            Object cached = deviceInfoCache.get(new Integer(index));
            if (cached != null) {
                return ((DeviceInfo) cached).deviceName;
            }
            SnmpRequestTable.sendSetRequest(messageSource, "*", "HostCommon", "VideoDeviceHandler", "*", "GetDeviceInfo", index + "");
            try {
                synchronized (waitLock) {
                    // Any notifyAll ends the wait early, including one for an answer about another
                    // index, so the cache is checked again after waking.
                    waitLock.wait(500);
                }
            } catch (InterruptedException e) {}
            Object received = deviceInfoCache.get(new Integer(index));
            if (received != null) {
                return ((DeviceInfo) received).deviceName;
            }
        }
        return name;
    }
    
    /**
     * A non-numeric index stays -1 and counts as garbled data, just like a spec that
     * DeviceInfo.fromString rejects.
     */
    public void setDeviceInfo(String index, String spec) {
        int i = -1;
        try {
            i = new Integer(index).intValue();
        } catch (NumberFormatException e) {}
        DeviceInfo info = new DeviceInfo();
        if (i != -1 && info.fromString(spec)) {
            deviceInfoCache.put(new Integer(i), info);
        } else {
            System.err.println("DeviceHandler setAllDeviceInfo: Got garbled data.");
            System.err.println(i + " " + spec);
        }
        // Waiters are woken even when the data was garbled, so they do not have to sit out the
        // full 500 ms.
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
    
    /**
     * Returns null when the name is unknown, when the device is remote-only, or when the native
     * port count is negative. Otherwise the native call fills an array sized to the port count,
     * and the info is returned as DeviceInfo's string form.
     */
    public String queryDeviceInfo(int index, boolean localOnly) {
        String name = getDeviceNameAt(index, localOnly);
        if (name == null || OS.isLinux() && name.endsWith("magic")) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.deviceName = name;
        info.portCount = getnumberinputportsfordevice(index);
        if (info.portCount < 0) {
            return null;
        }
        info.portNames = new String[info.portCount];
        getinputportnamesfordevice(index, info.portNames);
        return info.toString();
    }
    
    /**
     * Sets the flag without notifying anyone; only unlockState wakes the callers of waitUnlocked.
     */
    private void lockState() {
        log("lock start");
        synchronized (stateLock) {
            stateLocked = true;
        }
        log("lock end");
    }
    
    private void unlockState() {
        log("unlock start");
        synchronized (stateLock) {
            stateLocked = false;
            stateLock.notifyAll();
        }
        log("unlock end");
    }
    
    /**
     * The flag is tested and set inside one synchronized block, so of two concurrent calls only
     * one proceeds and the other returns without effect. The state then stays locked until the
     * transition has finished: this method unlocks it when the state is unchanged or when it stops
     * the relay path, and run unlocks it in the other cases.
     */
    public void setTransmitting(boolean transmit) {
        synchronized (stateLock) {
           if (stateLocked) {
               log("already in startstop state. returning from transmit");
               return;
           }
           lockState();
        }
        // The callback and keyboard are told about the requested state before it is compared, even
        // when nothing changes.
        notifyRunning(transmit, false);
        if (transmit == transmitting) {
            restoreCursors();
           unlockState();
           return;
        }
        transmitting = transmit;
        if (transmit) {
            frameTimer.setActive(true);
            if (!showSourceDialog) {
                notifyRunning(transmit, false);
            }
            if (transmitThread == null) {
                log("transmit new thread");
                // A new thread is created only when none exists. run clears transmitThread on
                // every exit path, and clearing it in the stop branch is what ends the frame loop.
                transmitThread = ThreadUtil.createThread(this, "mStar - video.DeviceHandler");
                transmitThread.setPriority(Thread.MIN_PRIORITY);
                transmitThread.start();
            }
        } else {
            if (transmitThread != null) {
                log("transmit thread->null");
                // The interrupt ends the loop's sleep early; it is skipped when the stop is
                // requested from the transmit thread itself.
                if (Thread.currentThread() != transmitThread) {
                    transmitThread.interrupt();
                }
                transmitThread = null;
            }
            else if (running) {
                MultiVideoSender.getInstance().stopSending();
                if (grabber != null){
                    grabber.stop();
                    grabber = null;
                }
                if (pendingSink != null){
                    pendingSink.close();
                    pendingSink = null;
                }
                unlockState();
            }
            // The meters are reset so that the next session's rates start from zero.
            frameMeter.reset();
            bitrateMeter.reset();
            frameTimer.setActive(false);
        }
        log("transmit end");
    }
    
    /**
     * The callback receives a Boolean, and its exceptions are printed so that a failing listener
     * cannot abort a start or stop. With doLock set, the VideoSending state "1" or "0" is also
     * broadcast to every App, and on stop the bandwidth label is cleared with -1.
     */
    private void notifyRunning(boolean transmit, boolean doLock) {
        log("setRunning start "+transmit+" "+doLock);
        if (callback != null) {
            try {
                callback.combine(new Boolean(transmit), callbackArg);
            } catch (Exception e) {
                System.err.println("Something went wrong in callback from video.DeviceHandler to "+callback+".");
                e.printStackTrace();
            }
        }
        try {
            if ( !OS.isPocketPC()){
               AvControl.setKeyboardEnabled(transmit);
            }
        } catch (IllegalMonitorStateException e) {
           e.printStackTrace();
        }
        if (doLock) {
            String[] parameters = new String[] {transmit ? "1" : "0",};
            SnmpRequestTable.sendSetRequestList(messageSource, "*", "App", "*", "*", "VideoSending", parameters);
            if (!transmit) {
                getStatsHandler().setBandwidthLabel(-1);
            }
        }
        log("setRunning end");
    }
    
    /**
     * Main thread loop.
     */
    public void run() {
        log("run start");
        // The device name is resolved lazily. If it is still null there is no device, so the start
        // is undone: listeners are told false, and the thread, cursors, transmitting flag and lock
        // are all cleared.
        if (deviceName == null) {
            updateDeviceName();
        }
        if (deviceName == null) {
            log("Cannot find device");
            notifyRunning(false, false);
            transmitThread = null;
            restoreCursors();
            transmitting = false;
            unlockState();
            return;
        }
        if (!showSourceDialog) {
            notifyRunning(true, false);
        }

        try {
            // Cached label, input port, colour standard and invert are pushed again after each
            // open, so that they survive restarts.
            open(deviceIndex, "cif", qualityMode, videoMode,
                    lowFrameRate);
            //Set the label if it exists
            if (label != null) {
                setlabel(label);
            }
            if (inputPort > 0) {
                setInputPort(inputPort);
            }
            if (colorStandard > 0) {
                setColorStandard(colorStandard);
            }
            if (invert > -1) {
                setinvert(invert);
            }
        } catch (Exception e2) {
            try {
                log("error transmitting video");
                ErrorMessage.showErrorMessage(null, transmitFailureHeader, transmitFailureMessage, "");
                e2.printStackTrace();
            } catch (Exception e) {}
            notifyRunning(false, false);
            stop();
            close();
            transmitThread = null;
            restoreCursors();
            transmitting = false;
            unlockState();
            return;
        }
        // The decimation factor is applied between open and start.
        setdecimate(decimate);
        if (showSourceDialog) {
            showvideosourcedialog();
        }
        // Set when showSourceDialog on Windows stopped a running stream; the restart triggered by
        // restartPending shows the dialog here once.
        if (sourceDialogAfterStop) {
            showvideosourcedialog();
            sourceDialogAfterStop = false;
        }
        if (OS.isMacintosh()) {
        }
        try {
            start();
        } catch (VideoFormatException exc){
            if (JOptionPane.showOptionDialog(null, unsupportedFormatMessage,
                    unsupportedFormatHeader, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, DialogButtons.YES_NO_BUTTON_NAMES,
                    DialogButtons.YES_NO_BUTTON_NAMES[0])==JOptionPane.YES_OPTION){
                showvideoformatdialog();
            }
            
            notifyRunning(false, false);
            stop();
            close();
            transmitThread = null;
            restoreCursors();
            transmitting = false;
            unlockState();
            
        } catch (Exception exc) {
            log("video device busy error");
            notifyRunning(false, false);
            stop();
            close();
            transmitThread = null;
            restoreCursors();
            transmitting = false;
            unlockState();
            if ( showSourceDialog) {
               showSourceDialog = false;
               return;
            }
            if ( getStatsHandler().isReadOnly()) {
                ErrorMessage.showErrorMessage(null, busyHeader, busyMessage, "");
            } else {
                pendingSink = MultiVideoSender.getInstance().requestSendVideo(videoSink, getDeviceName());
                if (pendingSink != null) {
                    grabber = new QueueWorker(this, null, pendingSink.eventSink);
                }
            }
           return;
        }
        // On Linux the colour settings are saved only after the device has started successfully.
        if (isLinux()) {
            getStatsHandler().saveColourSettings();
        }
        // A source-dialog run ends here, after open, dialog and start, without sending any frames.
        if (showSourceDialog) {
            showSourceDialog = false;
            stop();
            close();
            notifyRunning(false, false);
            transmitThread = null;
            restoreCursors();
            transmitting = false;
            unlockState();
            return;
        }
        // With the default qualityLevel of 13, setQuality clamps the value to 2.
        setQuality(qualityLevel);
        applyBitrate(frameTimer.getBandwidth() / 1000);
        int frameInLoop = 0;
        long sleepTime = 10;
        long startTime = 0;
        long grabberTime =0;
        int delayFrames = 0;
        // The first free buffer is taken before the loop, and each grab fills the buffer list that
        // starts there.
        Buffer used, freeBuffer = bufferPool.getFree();
        int zeroFrames = 0, grabbed = 0;
        keyFrames = 0;
        // With decimate 2 this is 352x288, the same as WIDTH and HEIGHT; with decimate 1 it is
        // 704x576.
        int xres = 704 / decimate, yres = 576 / decimate;
        BlockHeader blockHeader = null;
        // Quality mode 5 writes a BlockHeader at offset 12 of every buffer and sets payload type
        // 96 on the sink.
        boolean sendBlockHeader = qualityMode == 5;
        if (sendBlockHeader) {
            blockHeader = new BlockHeader();
            blockHeader.setType(0);
            blockHeader.setWidth(xres);
            blockHeader.setHeight(yres);
            videoSink.setPayloadType(96);
        }
        restoreCursors();
        // VideoSending "1" is broadcast only once the device is really running, and only then is
        // the lock released for waiting callers.
        notifyRunning(true, true);
        unlockState();
        log("entering mainloop");
        // Ideal schedule time; it advances by one target interval per successful grab, and the
        // sleep is the amount by which it is ahead of the wall clock.
        long simTime = System.currentTimeMillis();
        // The loop ends when setTransmitting(false) clears transmitThread, or on the zero-frame
        // break below.
        while (transmitThread != null) {
            startTime = System.currentTimeMillis();
            // Despite its name, timeLeft is the time elapsed since the last refresh. After more
            // than 10000, the bitrate is derived again from frameTimer and the panel's bandwidth
            // label is updated.
            long timeLeft = SloppyClock.now() - lastStatsTime;
            if (timeLeft > 10000) {
               applyBitrate(frameTimer.getBandwidth() / 1000);
               int bandwidth = (int) (getBitrate()/1000);
               getStatsHandler().setBandwidthLabel(bandwidth);
               lastStatsTime = SloppyClock.now();
            }
            
            // A negative result is an error and 0 means no data; a positive result is a byte
            // count, which is added to bytesSent.
            grabbed = grab(freeBuffer);  //The buffer list that we grab to may also be a one buffer list.
            // On a grab error the device is stopped and closed, and every buffer in the chain is
            // returned to the pool by following getNext. Stop is broadcast, and the thread exits
            // without a restart.
            if (grabbed < 0) {
                ErrorMessage.showErrorMessage(null, transmittingFailureHeader, transmittingFailureMessage, "");
                lockState();
                stop();
                close();
                Buffer tb = freeBuffer;
                while (tb != null) {
                    Buffer tmp = tb;
                    tb = tb.getNext();
                    tmp.returnToPool();
                }
                
                notifyRunning(false, true);
                transmitThread = null;
                transmitting = false;
                unlockState();
                return;
            }
            
            grabberTime = System.currentTimeMillis() - startTime;
            long waitFor = 0;
            if ((long) rateLimiter.getFrameInterval() - grabberTime < 0) {
                waitFor = 0;
            }
            if (grabbed > 0) {
                zeroFrames = 0;
                // Each buffer in the chain is wrapped as a NativeBuffer whose data starts at
                // offset 12 and whose position equals the buffer length. The timestamp and
                // duration are taken from the head buffer for every packet of the grab.
                Buffer buffer = freeBuffer;
                used = bufferPool.getUsed(); //Get used header
                try {
                    while (buffer != null) {
                        NativeBuffer nb = new NativeBuffer(buffer.getBuffer(), 12);
                        nb.setNativeBuffer(buffer);
                        nb.setReady(true);
                        try {
                        nb.setPosition(buffer.getLength());
                        }catch (Exception e) {
                           System.out.println("\n"+buffer.getLength() + " " + buffer.getBuffer().length);
                        }
                        if (sendBlockHeader) {
                            blockHeader.writeTo(buffer.getBuffer(), 12);
                        }
                        nb.setKeyFrame(true);
                        nb.setTimestamp(freeBuffer.getTimeStamp());
                        nb.setDuration(freeBuffer.getSampleTime());
                        // The flag in byte 1 marks the end of a frame: the packet is marked
                        // end-of-stream, and keyFrames counts completed frames.
                        if ((buffer.getBuffer()[1] & VideoDeviceHandler.FLAG_KEYFRAME) != 0){
                            nb.setEos(true);
                            keyFrames++;
                        }
                        else
                            nb.setEos(false);
                        
                        buffer = buffer.getNext();
                        sender.enqueue(nb);
                    }
                }catch (Exception e ){
                    log("something went wrong in the main grabb loop");
                    e.printStackTrace();
                }
                bytesSent += grabbed;
                
                freeBuffer = bufferPool.getFree(); //Find free buffer or wait on a free buffer
                //**** sleep part begin*****
                double rate = rateLimiter.getFrameInterval();
                
                double targetRate;
                // Without adaptive rate, the interval is the time frameTimer allots to the grabbed
                // bytes, but never less than the frame interval. For example, with a frame
                // interval of 40 and an allotment of 60, the schedule advances by 60.
                if (adaptiveRate) {
                    targetRate = rate;
                } else {
                    targetRate = frameTimer.toMillisAllocated(grabbed);
                    if (targetRate < rate) targetRate = rate;
                }
                
                long newSimTime = System.currentTimeMillis();
                simTime = (long) (simTime + targetRate);
                waitFor = simTime - newSimTime;
                
                //drop if too bad throughput
                if (waitFor >= -200 && delayFrames <= 10) {
                    if (waitFor < 0) {
                        waitFor = 0;
                        delayFrames++;
                    }
                    else {
                        delayFrames = 0;
                    }
                }
                else {
                // Clear buffer to avoid further backlog.
                    waitFor = 0;
                    simTime = newSimTime;
                    delayFrames = 0;
                }

            }
            else { // zeroFrames > 0
                // After an empty grab the loop backs off by 10 per consecutive miss; the fifth
                // miss in a row sleeps 50.
                if (++zeroFrames > 20){
                    log("zeroframes: "+zeroFrames);
                }
                if (zeroFrames > MAX_ZERO_FRAMES) {
                    if (!OS.isMacintosh()) {
                        System.err.println("To many zero frames in the video grabber, restarting!\n");
                        restartPending = true;
                        break;
                    }
                    else {
                        System.err.println("Failed to get frames from the video capture device!");
                        zeroFrames = 0;
                    }
                }
                //**** sleep zero frames ****
                waitFor = 10 * zeroFrames;
            }
            try {
                // Sleeps of 10 or less are skipped. An interrupt from setTransmitting or
                // setFrameRate ends a sleep early, and its exception is ignored.
                if (waitFor > 10) {
                    Thread.sleep(waitFor);
                }
            } catch (Exception e) {}
        }
        // On leaving the loop, the device is stopped and closed and stop is broadcast. unlockState
        // then wakes shutdown and any waitUnlocked callers. If restartPending is set,
        // setTransmitting(true) starts a fresh thread, because transmitThread is already null.
        lockState();
        transmitThread = null;
        transmitting = false;
        stop();
        close();
        notifyRunning(false, true);
        unlockState();
        restoreCursors();
        if (restartPending) {
            log("pendingnative flag true... calling transmit");
            restartPending = false;
            setTransmitting(true);
        }
        log("run end");
    }
    
    /**
     * Used when video is produced through the relay path: it sets running and transmitting without
     * any local thread, broadcasts the state and switches the panel's client mode.
     */
    public void setRunningState(boolean running) {
        this.running = running;
        notifyRunning(running, true);
        restoreCursors();
        transmitting = running;
        getStatsHandler().setClientMode(running);
    }
    
    public double getKeyFrameRate() {
        // keyFrames is a running total that is passed unchanged to the smoother.
        return frameMeter.update(keyFrames);
    }
    
    public double getBitrate() {
        // bytesSent is a running total in bytes; it is converted to bits before it is passed to
        // the smoother.
        return bitrateMeter.update(bytesSent * 8);
    }
    
    /**
     * Set target frame rate in frames per seconds.
     */
    public void setFrameRate(int fps) {
        // At low frame rate a request is capped: 25 becomes 15. An unchanged rate returns before
        // the device is touched, and the interrupt wakes the loop so that the new pace takes
        // effect at once.
        if (lowFrameRate && fps > MAX_FPS_LOW) {
            fps = MAX_FPS_LOW;
        }
        if (fps == rateLimiter.getFrameRate()) {
            return;
        }
        rateLimiter.setFrameRate(fps);
        setframerate(fps);
        if (transmitThread != null) {
            transmitThread.interrupt();
        }
    }

    /**
     * Set the target bitrate. This involves changing both the device and
     * setting the rate limiter accordingly.
     */
    public void applyBitrate(int bitrate) {
        // With adaptive rate, a bitrate below 200 gives fps = bitrate / 10 with a minimum of 1:
        // 150 gives 15 and 5 gives 1. Higher bitrates use MAX_FPS, and setFrameRate may still cap
        // that at 15.
        if (adaptiveRate) {
            if (bitrate < 200) {
                int fps = bitrate / 10;
                if (fps < 1) fps = 1;
                setFrameRate(fps);
                setbitrate(bitrate);
            } else {
                setbitrate(bitrate);
                setFrameRate(MAX_FPS);
            }
        } else {
            setbitrate(bitrate);
        }
    }
    
    public int getSinkLevel() {
        return videoSink.getPayloadType();
    }

    /**
     * Change video sink.
     */
    public void setVideoSink(DatagramSession videoSink) {
        // The sender follows the new session, and setCodec applies the payload type to it; if
        // video was running, this also restarts transmission.
        this.videoSink = videoSink;
        // Update sender.
        if (sender != null){
            sender.setSession(videoSink); 
        }
        // Update encoding.
        setCodec(qualityMode, codecType);
    }

    /**
     * Retrieve current video sink.
     */
    public DatagramSession getSink() {
        return videoSink;
    }

    /**
     * Return the value used for dealing with the maximum video quality.
     */
    public int getQualityScale() {
        // The result is the top of the range that setQuality maps levels onto.
        int scale = 27;
        if (codecType == 4) {
            scale = 3;
        }
        return scale;
    }
    
    /**
     * @param level in range [0, 2]
     */
    public void setQuality(int level) {
        // Example with scale 27: level 1 gives mappedQ = (2/3)*27 = 18. MODE_ONE sends |18-30|+1 =
        // 13, MODE_TWO sends floor(18*3.15) = 56, mode 6 sends 17, and other modes send 18. In
        // MODE_ONE a higher level gives a lower value; level 2 gives 4. The stored level is the
        // clamped one.
        int maxLevel = 2;
        level = Math.min(maxLevel, Math.max(0, level));
        int mappedQ = (int)(((level+1)/(maxLevel+1.0F))*getQualityScale());
        switch (qualityMode) {
        case MODE_ONE:
            setquality(Math.abs(mappedQ-30)+1);
            break;
        case MODE_TWO:
            setquality((int)Math.floor(mappedQ*3.15));
            break;
        case 6:
            setquality(mappedQ-1);
            break;
        default:
            setquality(mappedQ);
            break;
        }
        qualityLevel = level;
    }
    
    /**
     * @param on whether the statistics panel is updated too
     */
    public void setQualityAndNotify(int level, boolean on) {
        // The panel is updated only when it already exists, so this call never creates it.
        setQuality(level);
        if (on && sessionHandler != null) {
            getStatsHandler().setQuality(level);
        }
    }

    /** Return immediately set quality leve. */
    public int getQualityLevel() {
        return qualityLevel;
    }
    
    public int getMaxFps() {
        // The native maximum is capped at 25; the native query may run twice.
        if(getmaxfps() > 25) return 25;
        else return getmaxfps();
    }
    
    public int getFrameTime() {
        // Returns frameTimer's bandwidth value, the same figure that run divides by 1000 before
        // calling applyBitrate.
        return frameTimer.getBandwidth();
    }

    public int getFrameRate() {
        return rateLimiter.getFrameRate();
    }
    
    @Override
    public DeviceHandlerNative.GrabberInfo getGrabberInfo(int delay) {
        //Retrieve a new GrabberInfo
        return super.getGrabberInfo(delay);
    }
    
    /**
     * Shows the video source dialog.
     */
    public void showSourceDialog() {
       // On Windows the dialog is shown at once, and restartPending then makes run show it again
       // on a reopen. On Macintosh the stream is stopped, the call waits for the thread to finish,
       // and the settings are saved to file before the stream is restarted. On other systems
       // nothing happens.
       if (OS.isWindows()) {
          showvideosourcedialog();
          restartPending = true;
          if (transmitting) {
             sourceDialogAfterStop = true;
             setTransmitting(false);
          } else {
             showSourceDialog = true;
             setTransmitting(true);
          }
      } else if (OS.isMacintosh()) {
          boolean wasTransmitting = transmitting;
          if (wasTransmitting) {
              setTransmitting(false);
              waitUnlocked();
          }
          showvideosourcedialog();
          saveVideoSettings();
          if (wasTransmitting) {
              setTransmitting(true);
          }
       } 
    }
    
    public byte [] grabThumbnail() {
        // A small 80x60 JPEG at quality 30.
        return grabJpeg(80, 60, 30);
    }
    
    /**
     * Grabs a jpeg image
     */
    public byte [] grabJpeg(int width, int height, int quality) {
        //Retrieve a new Image
        byte [] image = grabjpeg(width, height, quality);
        return image;
    }
    
    /**
     * Set the decimate factor used for reducing large frames.
     */
    public void setDecimate(int value) {
        // The new factor takes effect only at the next open, so a running stream is stopped and
        // restartPending brings it back. When nothing is running, the flag stays set until a later
        // frame loop ends.
        if (value == decimate) return;
        decimate = value;
        restartPending = true;
        if (transmitting) {
            setTransmitting(false);
        }
    }
    
    public String[] getInputPortNames() {
        // Available only on Solaris and Linux. If the current device reports no ports, the
        // selected device (or device 0) is queried by index. On Linux, a peer's cached answer is
        // used, or requested and awaited. Three fixed names are the last resort.
        if (!isDriverPlatform()) {
            System.err.println("Error: "+getClass().getName()+":getInputPortNames() is "+
            "not supported under Windows!");
            return null;
        }
        int nrRet = getnumberinputports();
        if (nrRet < 1) {
            int testDev = 0;
            if (VideoDeviceHandler.deviceIndex > -1) {
                testDev = VideoDeviceHandler.deviceIndex;
            }
            nrRet = getnumberinputportsfordevice(testDev);
            if (nrRet > 0) {
                String[] names;
                names = new String[nrRet];
                if (getinputportnamesfordevice(testDev, names) > -1) {
                    return names;
                } 
            } else if (OS.isLinux()){
                Object obj = deviceInfoCache.get(new Integer(testDev));
                if (obj != null) {
                    return ((DeviceInfo)obj).portNames;
                } else {
                    // Called only for its side effect of sending a GetDeviceInfo request; together
                    // with this wait, the call can block for about one second.
                    getDeviceNameAt(testDev, false);
                    synchronized(waitLock){
                        try{
                            waitLock.wait(500);
                        }
                        catch (InterruptedException e) {}
                    }
                    Object ret = deviceInfoCache.get(new Integer(testDev));
                    if (ret != null) {
                        return ((DeviceInfo)ret).portNames;
                    }
                }
            }
        } else if (nrRet > 0) {
            String[] names;
            names = new String[nrRet];
            if (getinputportnames(names) > -1) {
                return names;
            }
        }
        // Used whenever no native or peer port list was obtained.
        String[] names = new String[3];
        if (OS.isSolaris()) {
            names[0] = "S-Video";
            names[1] = "Composite 1";
            names[2] = "Composite 2";
        } else {
            names[0] = "Port 0";
            names[1] = "Port 1";
            names[2] = "Port 2";
        }
        return names;
    }
    
    public int getInputPort() {
        if (!isDriverPlatform()) {
            System.err.println("Error: "+getClass().getName()+":getInputPort() is "+
            "not supported under Windows!");
            return -1;
        }
        // A negative native result falls back to the cached port when it is positive, and to 1
        // otherwise.
        int ret = getinputport();
        if (ret < 0) {
            if (inputPort > 0) {
                return inputPort;
            }
            return 1;
        } else {
            return ret;
        }
    }
    
    /**
     * Set the input port of the video capture device
     * @param p The input port
     */
    public void setInputPort(int p) {
        if (!isDriverPlatform()) {
            System.err.println("Error: "+getClass().getName()+":setInputPort() is "+
            "not supported under Windows!");
            return;
        }
        // Cached so that run re-applies the port after each open.
        this.inputPort = p; //Cache value
        setinputport(p);
    }
    
    /**
     * Stored as 1 or 0, so that run re-applies it after each open.
     */
    public void setInvert(boolean invert) {
        if (invert) {
            this.invert = 1;
        } else {
            this.invert = 0;
        }
        setinvert(this.invert);
    }
    
    public boolean isInverted() {
        return getinvert() != 0 ? true : false;
    }
    
    public int getNumberInputPorts() {
        if (!isDriverPlatform()) {
            System.err.println("Error: "+getClass().getName()+":getNumberInputPorts() is "+
            "not supported under Windows!");
            return -1;
        }
        return getnumberinputports();
    }
    
    /**
     * Returns at once when no transition is in progress; otherwise it waits once, until
     * unlockState's notifyAll. Callers use it between a stop and the following start.
     */
    public void waitUnlocked() {
        synchronized (stateLock) {
           if( !stateLocked) {
              return;
           }
           try {
              stateLock.wait();
           } catch( Exception exc) {
              exc.printStackTrace();
           }
        }
    }
    
    /**
     * An index outside the device count falls back to 0 when any device exists; the fallback is
     * persisted and an error naming device 0 is shown. For example, with 3 devices a request for 5
     * selects 0. With no devices the index is unchanged. A running stream is restarted on the new
     * device.
     */
    public void setDeviceIndex(int i) {
        if (i == deviceIndex) return;
        int nrDevices = getNrOfDevices();
        if (nrDevices > 0 && i >= 0 && i < nrDevices) {
            deviceIndex = i;
        } else if (nrDevices > 0) {  //Check if not 0, if so, resetting the device index is not desired.
            deviceIndex = 0;  //Set device index to 0, the default;
            
            //Store the index for persistance
            settings.setUserValue("prineto.video.video_device_index", Integer.toString(deviceIndex));
            
            String deviceName = getDeviceNameAt(deviceIndex);
            deviceName = Messages.format(invalidDeviceMessage, deviceName);
            ErrorMessage.showErrorMessage(null, invalidDeviceHeader, deviceName, "");

        }

        if (transmitting) {
            setTransmitting(false);
            waitUnlocked();
            setTransmitting(true);
        }
        updateDeviceName();
    }
    
    /**
     * A running stream is stopped and awaited first. An unknown codec maps to 0, which leaves the
     * sink's and sender's payload type unchanged. The statics are stored, adaptiveRate is set, and
     * the stream is restarted.
     */
    public void setCodec(int qualityMode, int codecType) {
        boolean transmitting = false;
        if (this.transmitting) {
            transmitting = true;
            setTransmitting(false);
            waitUnlocked();
        }
        
        if (videoSink != null) {
            int codec = getPayloadType(codecType);
            if(codec != 0){
                videoSink.setPayloadType(codec);
                if (sender != null){
                    //Update sender.
                    sender.setPayloadType(codec);
                }
            }
        }

        VideoDeviceHandler.qualityMode = qualityMode;
        VideoDeviceHandler.codecType = codecType;
        adaptiveRate = codecType == 4;
        if (transmitting) {
            setTransmitting(true);
        }
    }
    
    /**
     * Maps codec 1 to 31, 2 to 26 and 4 to 36; any other codec gives 0.
     */
    public int getPayloadType(int codecType){
        int ret = 0; //0 means no assignment
        switch (codecType){
            case 1:
                ret = 31;
                break;
            case 2:
                ret = 26;
                break;
            case 4:
                ret = 36;
                break;
            default:
                log("DeviceHandler.getCodecPayloadType, Unknown codec type: "+codecType);
        }
        return ret;
    }
    
    /**
     * The rate is changed first; the stream is then restarted, because open receives the flag only
     * when the device is opened.
     */
    public void setLowFrameRate(boolean value) {
        if (value != lowFrameRate) {
            lowFrameRate = value;
            if (lowFrameRate) {
                setFrameRate(MAX_FPS_LOW);
            } else {
                setFrameRate(MAX_FPS);
            }
            if (transmitting) {
                setTransmitting(false);
                waitUnlocked();
                setTransmitting(true);
            }
        }
    }
    
    public void setLabel(byte [] label) {
        // Labels shorter than 64*99 = 6336 bytes are rejected before the native call and are not
        // cached.
        if (label.length < 64*99) {
            throw new IllegalArgumentException("Label to short. Should be at least "+(64*99)+" bytes long.");
        }
        setlabel(label);
        VideoDeviceHandler.label = label;
    }

    public static boolean isDriverPlatform(){
        return (OS.isSolaris() || OS.isLinux());
    }

    public static boolean isSupportedOs(){
        return OS.isLinux() || OS.isSolaris();
    }

    public static boolean isLinux(){
        return OS.isLinux();
    }

    /**
     * Applied only on Linux and ignored elsewhere; unlike the colour standard, these values are
     * not cached for the next open.
     */
    public void setHue(int value) {
        if (isLinux()) {
            sethue(value);
        }
    }

    public void setBrightness(int value) {
        if (isLinux()) {
            setbrightness(value);
        }
    }

    public void setContrast(int value) {
        if (isLinux()) {
            setcontrast(value);
        }
    }

    public void setSaturation(int value) {
        if (isLinux()) {
            setsaturation(value);
        }
    }

    public void setColorStandard(int value) {
        // Applied on Linux or Solaris and cached, so that run sets it again after open when it is
        // positive.
        if (isSupportedOs()) {
            setcolorstandard(value);
            colorStandard = value;
        }
    }

    /**
     * Implements the combine method in the Combiner interface. Sends a frame
     * to the video sink.
     */
    public Object combine(Object o1, Object o2) {
        // Relays a ready-made RtpPacket: its payload is wrapped at offset 12, its packet timestamp
        // is kept, and the duration field carries the time of the frame's first packet. A marker
        // packet ends the frame and counts it in keyFrames. Every 10000 of SloppyClock time, the
        // rate is reported to MultiVideoSender and the panel label is refreshed.
        RtpPacket frame = (RtpPacket)o1;
        NativeBuffer nb = new NativeBuffer(frame.payloadStream.getBuffer(), 12);
        nb.setReady(true);
        try {
           nb.setPosition(frame.payloadStream.getCount());
        }catch (Exception e) {e.printStackTrace();}
        nb.setKeyFrame(true);
        nb.setTimestamp((long) frame.timestamp);
        if(lastTimestamp == 0){
            lastTimestamp = System.currentTimeMillis();
        }
        nb.setDuration(lastTimestamp);
        nb.setEos(frame.marker);
        if (frame.marker) {
            lastTimestamp = 0;
            keyFrames++;
        }
        
        if((SloppyClock.now() - lastStatsTime) > 10000){
            int rate = frameTimer.getBandwidth() / 1000;
            MultiVideoSender.getInstance().sendBpsInformation(rate);
            int bandwidth = (int) (getBitrate()/1000);
            getStatsHandler().setBandwidthLabel(bandwidth);
            
            lastStatsTime = SloppyClock.now();
        }
        // The byte count is added only after the send, and it covers the payload alone.
        videoSink.sendWithTimeouts(nb, frame.payloadType, Integer.MIN_VALUE);
        bytesSent += frame.payloadStream.getCount();
        return null;
    }

    
    public static void main(String [] args) {
        try {
            // Manual check: a handler without a sink opens device 0, prints the port count, names
            // and current port, then switches to port 2.
            VideoDeviceHandler dh = new VideoDeviceHandler(null);
            dh.open(0, "cif", 1, 0, false);
            System.out.println(dh.getNumberInputPorts());
            String [] names = dh.getInputPortNames();
            for (int i = 0; i < names.length; i++) {
                System.out.println(names[i]);
            }
            System.out.println(dh.getInputPort());
            dh.setInputPort(2);
            System.out.println(dh.getInputPort());
            
        } catch (Exception e) {e.printStackTrace();}
    }

    
    /**
     * Returns the ControlBus of this session.
     */
    public static ControlBus getMessageSource(VideoDeviceHandler dh) {
        // Static accessor that the inner DeviceInfoInvoker uses to answer through this handler's
        // ControlBus.
        return dh.messageSource;
    }

}
