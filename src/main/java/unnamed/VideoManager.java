/*
 * Shared video agent that owns the video network session, the capture device handler and the video
 * preferences panel, and hands received packets to the video frame. agentJoin() opens the session
 * on first use and reconnects it afterwards, then attaches the device handler to it as a sink.
 * Incoming packets reach combine() through a QueueWorker named VIDEO_QUEUE_NAME. setAgentMode()
 * and applyModerations() switch the public encoding flag in AvControl, and setAudioSync() switches
 * transmission on the device handler. setVideoListener() must be called before agentLeave,
 * setAgentMode, prefsChanged or combine, because they use videoFrame.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;

public class VideoManager
    implements AudioAgentControl, PrefsChangeListener, Combiner {

    /**
     * Flag bits passed unchanged to openSession.
     */
    private static final int DEFAULT_FLAGS = 31;

    private static final String VIDEO_QUEUE_NAME = "videoQueue";

    /**
     * Localized texts loaded once from the Messages bundle. A missing key makes getString throw,
     * which fails class initialization.
     */
    private static final String PREF_TITLE;
    private static final String CONNECTION_ERROR_HEADER;
    private static final String CONNECTION_ERROR_MESSAGE;

    static {
        ResourceBundle resources = Messages.getBundle();
        PREF_TITLE = resources.getString("videoPrefTitle");
        CONNECTION_ERROR_HEADER = resources.getString("networkConnectionErrorHeader");
        CONNECTION_ERROR_MESSAGE = resources.getString("networkConnectionErrorMessage");
    }

    /**
     * Created on demand by getInstance().
     */
    private static VideoManager instance;

    private DatagramSession videoConnection;
    private QueueWorker videoQueue;

    private VideoDeviceHandler deviceManager;
    private VideoSourcePanel prefPanel;
    private Properties properties;
    private ChatWindowControl videoFrame;
    private boolean videoEnabled;
    /**
     * Last mode passed to setAgentMode. A value of 4 makes applyModerations ignore permission
     * changes.
     */
    private int state = 0;

    /**
     * Builds the device handler, registers the preferences panel under PREF_TITLE and listens to
     * it, then prints the device list with the panel's selected index marked.
     */
    public VideoManager() {
        deviceManager = new VideoDeviceHandler(null);
        prefPanel = VideoDeviceHandler.getStatsHandler();
        PrinetoMainFrame.addPrefPanel(PREF_TITLE, prefPanel);
        prefPanel.addVideoListener(this);

        StringBuffer b = new StringBuffer();
        int i, nr = deviceManager.getNrOfDevices();
        b.append("\nVideo devices: " + nr + " \n");
        for (i=0; i < nr; i++) {
            b.append("   " + i + ". ");
            b.append(deviceManager.getDeviceNameAt(i));
            if (prefPanel.getVideoDeviceIndex() == i)
                b.append(" [selected] ");
            b.append('\n');
        }
        System.out.println(b.toString());
    }

    public static VideoManager getInstance() {
        // Created on the first call, so that call also registers the panel and prints the device
        // list.
        if (instance == null)
            instance = new VideoManager();
        return instance;
    }

    /** Sets the video frame that receives packets and settings.
     */
    public void setVideoListener(ChatWindowControl videoFrame) {
        this.videoFrame = videoFrame;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** Stops video grabbing and the video connection.
     */
    public void agentStop() {
        // A RuntimeException from turning transmission off is printed only when
        // TimeBomb.checkEnabled is set. It never prevents the connection from stopping.
        try { setAudioSync(false); } catch (RuntimeException e) {
            if (TimeBomb.checkEnabled) {
                System.err.println("Exception when stopping video agent grabbing.");
                e.printStackTrace();
            }
        }
        if (videoConnection != null)
            videoConnection.stop();
    }

    /** Flushes the connection and clears the video frame.
     */
    public void agentLeave() {
        if (videoConnection != null)
            videoConnection.flush();

        // Requires a frame set through setVideoListener.
        videoFrame.clear();
    }

    /** Resets device and connection.
     */
    public void agentReset(boolean conferenceOnly) {
        if (videoConnection != null)
            videoConnection.reset();

        if (deviceManager != null)
            deviceManager.reset();
    }

    /**
     * Opens the session on the first call and reconnects the existing one on later calls, then
     * applies the codec preference and attaches the device handler to the session.
     */
    public void agentJoin(String address, int port, int sendPort, int ttl, URL url,
        CipherParameters cipher, String name, String transportType, String codec) throws IOException {

        try{
            if (videoConnection == null) {
                NetControl netControl = NetControl.getInstance();
                try {
                    // A non-positive send port falls back to the port number.
                    if (sendPort <= 0)
                        sendPort = port;

                    videoConnection = netControl.openSession(
                        new Mailbox(),
                        new Mailbox(),
                        address,
                        port,
                        sendPort,
                        ttl,
                        url,
                        0,
                        DEFAULT_FLAGS,
                        transportType,
                        false,
                        false,
                        true,
                        null,
                        cipher,
                        null);

                    videoConnection.setRelay(true);
                    videoConnection.config.updateField(6, "mVideo" + TimeBomb.VERSION, null);

                    // The worker delivers items to combine() tagged with VIDEO_QUEUE_NAME, and
                    // combine casts them to RtpPacket.
                    videoQueue = new QueueWorker(this, VIDEO_QUEUE_NAME, videoConnection.eventSink);
                } catch(Exception e) {
                    // A failed open is shown in a dialog and swallowed, so videoConnection stays
                    // null and the next call tries to open again. The message names the send port
                    // after the fallback above.
                    String[] parameters = new String[]{address, String.valueOf(sendPort)};
                    String errorMessage = Messages.format(CONNECTION_ERROR_MESSAGE, parameters);
                    ErrorMessage.showErrorMessage(null, CONNECTION_ERROR_HEADER, errorMessage, "");
                    e.printStackTrace();
                }
            }
            else{
                videoConnection.connect(address, port, sendPort, ttl, videoConnection.getPayloadType(), transportType, cipher, url);
            }

            updateCodecPreference(codec);

        } catch(RispException e){
            // RispException passes through unchanged. Any other exception, including one from
            // connect or from the codec update, is logged and wrapped in an IOException.
            throw e;
        } catch(Exception e) {
            System.err.println("mCorridor got an error rejoining. <" + e + ">");
            e.printStackTrace();
            throw new IOException(e.toString(), e);
        }

        // Runs even when opening failed, in which case the handler receives a null sink.
        if (deviceManager != null) {
            deviceManager.setVideoSink(videoConnection);
            deviceManager.notifyHandler();
        }
    }

    /** If connected, reconnects the video connection using new connection parameters.
     */
    public void agentRejoin(String address, int port, int sendPort, int ttl, URL url,
        CipherParameters cipher, String name, String transportType, String codec) throws IOException {

        try{
            // Without a session this only logs: nothing is thrown and the codec preference is left
            // unchanged.
            if (videoConnection == null) {
                System.out.println("Rejoining Video but no connection found!");
            }
            else{
                videoConnection.reconnect(address, port, sendPort, ttl, videoConnection.getPayloadType(), transportType, cipher, url);
                updateCodecPreference(codec);
            }

        } catch(RispException e){
            throw e;
        } catch(Exception e) {
            System.err.println("mCorridor got an error rejoining. <" + e + ">");
            e.printStackTrace();
            throw new IOException(e.toString(), e);
        }
    }

    private void updateCodecPreference (String codec) {
        // A null or unknown codec name falls back to the H.261 entry. The chosen entry is then
        // passed to setCodecEnabled with false.
        String videoDeviceName = "H.261 software encoder";
        if ("H261".equals(codec)) {
            videoDeviceName = "H.261 software encoder";
        } else if ("H264".equals(codec)) {
            videoDeviceName = "H.264 software encoder";
        }

        prefPanel.setCodecEnabled(videoDeviceName, false);
    }

    private void refreshPreferences() {
        // Locks the panel when the restrictions forbid codec changes, then pushes the panel's
        // window settings to the video frame.
        prefPanel.setReadOnly(isCodecChangeRestricted());
        prefPanel.reloadValues();
        videoFrame.setResizable(prefPanel.isResizeVideoWindow());
        videoFrame.setVideoFollowsAudio(prefPanel.isVideoFollowsAudio());
        videoFrame.setLipsync(prefPanel.isLipsync());
    }

    /** Applies a new moderation mode.
     */
    public void setAgentMode(int mode) {
        // Preferences are refreshed before the mode is applied. Modes 0, 2 and 3 show the panel
        // and enable encoding; 1 shows it but disables encoding; 4 removes it and disables
        // encoding. Any other value only updates state and the frame.
        refreshPreferences();
        this.state = mode;

        switch(mode){
        case 0:
        case 3:
            PrinetoMainFrame.addPrefPanel(PREF_TITLE, prefPanel);
            applyVideoEnabled(true);
            break;

        case 1:
            PrinetoMainFrame.addPrefPanel(PREF_TITLE, prefPanel);
            applyVideoEnabled(false);
            break;

        case 2:
            PrinetoMainFrame.addPrefPanel(PREF_TITLE, prefPanel);
            applyVideoEnabled(true);
            break;

        case 4:
            PrinetoMainFrame.removePrefPanel(PREF_TITLE);
            applyVideoEnabled(false);
            break;
        }

        videoFrame.setAgentMode(mode);
    }

    /** Starts the video connection and resumes grabbing if enabled.
     */
    public void agentStart() {
        if (videoConnection != null) {
            videoConnection.start();
        }

        // Transmission resumes only when video was enabled through setVideoEnabled and AvControl's
        // public flag is on.
        if (videoEnabled && isEncodingActive())
            setAudioSync(true);
    }

    public void setAgentRestrictions(Properties properties) {
        this.properties = properties;
    }

    /** Queries the property hashtable to see if local user is allowed to change codec.
     */
    public boolean isCodecChangeRestricted() {
        // Null properties, as before setAgentRestrictions is called, mean no restriction.
        return (properties != null &&
            properties.containsKey("restrict.video.no-codec-change"));
    }

    public void applyModerations(int permissions) {
        // In mode 4 the panel is removed and moderation changes are ignored.
        if (state == 4)
            return;
        
        switch(permissions){
        case 0:
        case 1:
        case 2:
            // Permissions 0 to 2 enable encoding only if it is currently off. Permission 3 stops
            // transmission before disabling, and any other value changes nothing.
            if (!isEncodingActive()) {
                applyVideoEnabled(true);
            }
            break;
        case 3:
            setAudioSync(false);
            applyVideoEnabled(false);
            break;
        }
    }

    public ValueProvider getInputDevice() {
        // Both getters return the video frame only when it implements the requested interface, and
        // null otherwise. SyncPair uses them as its sync input and output.
        if (videoFrame instanceof ValueProvider)
            return (ValueProvider) videoFrame;

        return null;
    }

    public ExtendedValueProvider getOutputDevice() {
        if (videoFrame instanceof ExtendedValueProvider)
            return (ExtendedValueProvider) videoFrame;

        return null;
    }

    public void setAudioSync(boolean mode) {
        // Must not run after release(), which sets deviceManager to null.
        deviceManager.setTransmitting(mode);
    }

    /** Enables or disables the video grabber.
     */
    private void applyVideoEnabled(boolean enabled) {
        if (enabled) {
            // Enabling rebinds the handler to the current session and turns public encoding on
            // only when at least one capture device exists.
            deviceManager.setVideoSink(videoConnection);
            AvControl.setPublicEnabled( deviceManager.getNrOfDevices() > 0 );
        }
        else {
            AvControl.setPublicEnabled(false);
        }
        prefPanel.setEnabledMode(enabled);
    }

    private boolean isEncodingActive() {
        return AvControl.isPublicEnabled();
    }

    public void prefsChanged(PrefsChangeEvent event) {
        // Each known key passes its new boolean to the matching setter on the video frame; other
        // keys are ignored.
        if (event.getKey()=="prineto.video.video_follows_audio") {
            videoFrame.setVideoFollowsAudio(event.getNewBooleanValue());
        } else if (event.getKey()=="prineto.video.resize_video_window") {
            videoFrame.setResizeVideoWindow(event.getNewBooleanValue());
        } else if (event.getKey()=="prineto.video.lipsync") {
            videoFrame.setLipsync(event.getNewBooleanValue());
        } else if (event.getKey()=="prineto.video.frame_limit") {
            videoFrame.setFrameLimit(event.getNewBooleanValue());
        }
    }

    public Object combine(Object a, Object b){
        // Items tagged with the queue name are RTP packets handed to the video frame. The method
        // always returns null.
        if (b==VIDEO_QUEUE_NAME) {
            RtpPacket p = (RtpPacket) a;
            videoFrame.receivePacket(p);
        }
        return null;
    }

    public void release() {
        // After shutdown the handler is dropped, so setAudioSync and applyVideoEnabled must not be
        // called afterwards.
        if (deviceManager != null) {
            deviceManager.shutdown();
            deviceManager = null;
        }
    }
}
