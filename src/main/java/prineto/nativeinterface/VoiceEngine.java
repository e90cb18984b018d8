package prineto.nativeinterface;

import prineto.agent.audio.device.AudioDevice;

/**
 * Java binding to the native voice engine; a single shared instance is obtained through getVoiceEngine().
 */
public final class VoiceEngine {

    /**
     * Creating a Codec sizes its name array from CODEC_INST_PLNAME_LEN. This first initializes
     * VoiceEngine, which loads the native library, so no Codec can exist before the library is
     * loaded.
     */
    public static final class Codec {
        /**
         * Name of the codec
         */
        public final byte[] name = new byte[VoiceEngine.CODEC_INST_PLNAME_LEN];
        /**
         * Number of valid bytes at the start of name. toString decodes only name[0..len), so len
         * must stay between 0 and name.length or toString throws.
         */
        public int len = 0; // name len

        /**
         * Payload type
         */
        public int pt = 0;
        /**
         * Sampling frequency
         */
        public int freq = 0;
        /**
         * Packet size
         */
        public int size = 0;

        /**
         * Number of channels
         */
        public int ch = 0;

        /**
         * Rate
         */
        public int rate = 0;

      @Override
        public final String toString() {
            // 128 is only the starting capacity. The buffer grows if the name and numbers need
            // more.
            StringBuffer sb = new StringBuffer(128);
            sb.append("Codec[nm='");
            // Decodes with the platform default charset. Bytes past len, such as leftovers from a
            // longer earlier name, are ignored.
            sb.append(new String(name, 0, len));
            sb.append("', pt:");
            sb.append(pt);
            sb.append(", fq:");
            sb.append(freq);
            sb.append(", sz:");
            sb.append(size);
            sb.append(", ch:");
            sb.append(ch);
            sb.append(", rt:");
            sb.append(rate);
            sb.append(']');
            return sb.toString();
        }
    }

    // Statistics for calls
    public static final class NetworkStatistics {
        /**
         * Filled by getRTCPStats. All counters start at 0 until a call fills them.
         */
        public int fracLost = 0; // fraction lost
        public int cumLost = 0; // cumulative lost
        public int extMax = 0; // extended max
        public int jitter = 0;
        public int rtt = 0;
        public int bytesSent = 0;
        public int bytesRecv = 0;
        public int pktsSent = 0;
        public int pktsRecv = 0;

      @Override
        public final String toString() {
            // 256 is only the starting capacity. The buffer grows as needed.
            StringBuffer sb = new StringBuffer(256);
            sb.append("CallStatistics[fraction lost: ");
            sb.append(fracLost);
            sb.append(", cumulative loss: ");
            sb.append(cumLost);
            sb.append(", ext max (?): ");
            sb.append(extMax);
            sb.append(", jitter: ");
            sb.append(jitter);
            // jitter and rtt are both labelled in milliseconds in this text.
            sb.append(" ms, round-trip-time: ");
            sb.append(rtt);
            sb.append(" ms, bytes sent: ");
            sb.append(bytesSent);
            sb.append(", bytes recv: ");
            sb.append(bytesRecv);
            sb.append(", packets sent: ");
            sb.append(pktsSent);
            sb.append(", packets recv: ");
            sb.append(pktsRecv);
            sb.append(']');
            return sb.toString();
        }
    }

    // the native library must be loaded before the length constants below are queried
    static {
        System.loadLibrary("mAudio");
    }

    /**
     * Length of the codec name buffer, as reported by the native library.
     */
    public static final int CODEC_INST_PLNAME_LEN = getCodecInstPlNameLen();

    /**
     * Length of the PTT state address buffer, as reported by the native library.
     */
    public static final int PTT_STATE_ADDRESS_LEN = getPTTStateAddressLen();

    /**
     * Like Codec, creating a PTTState initializes VoiceEngine first, because address is sized from
     * PTT_STATE_ADDRESS_LEN.
     */
    public static final class PTTState {
        public int port = 0;
        public final byte[] address = new byte[VoiceEngine.PTT_STATE_ADDRESS_LEN];
        /**
         * Number of valid bytes at the start of address. It must stay between 0 and
         * address.length, because toString decodes only that range.
         */
        public int len = 0;
        public long ssrc = 0;


      @Override
        public final String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append("PTTState[port: ");
            sb.append(port);
            sb.append(", address: ");
            sb.append(new String(address, 0, len));
            sb.append(", ssrc: ");
            sb.append(ssrc);
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Filled by getRemoteSSRC for one channel.
     */
    public static final class Source {
        public long ssrc = 0;
        /**
         * Starts as an empty array with csrcLen 0, so a Source that was never filled has no CSRC
         * bytes.
         */
        public byte[] csrc = new byte[0];
        public int csrcLen = 0;
    }

    /**
     * RTCPTime is an inner class, not a static nested one, so it can only be created through an
     * existing engine instance (engine.new RTCPTime()) before it is passed to getRemoteRTCPData.
     */
    public final class RTCPTime {
        public long highNTP = 0; /* Most significant part */
        public long lowNTP = 0;  /* least significant part */
        public long timeStamp = 0;
        public long playoutTimeStamp = 0;
        public long jitter = 0;
        public int fracLost = 0;
    }

    /**
     * Registered through setObserver. The arguments are the channel and the error code.
     */
    public interface ErrorCallback {
        public void handleError(int channel, int error);
    }

    public static final int NET_TYPE_T1_LAN = 0;
    public static final int NET_TYPE_ADSL_CABLE = 1;
    public static final int NET_TYPE_ADSL_CABLE_ISDN = 2;
    public static final int NET_TYPE_DIAL_UP = 3;

    /**
     * Registered through setTraceCallback. Only the first len bytes of b are trace text.
     */
    public interface TraceCallback {
        public void traceCallback(byte[] b, int len);
    }

    /**
     * Passed to enableExternalMediaProcessing. Only the first len bytes of b belong to the current
     * frame.
     */
    public interface MediaProcessor {
        public void process(int channel, byte[] b, int len, int frameSz);
    }

    /**
     * Passed to playPCMStream. read fills b starting at offset with at most len bytes and returns
     * an int.
     */
    public interface InStream {
        public int read(byte[] b, int offset, int len);
        public void close();
    }

    /**
     * Passed to startRecordingMicrophoneStream. write receives len bytes from b starting at offset
     * and returns a boolean.
     */
    public interface OutStream {
        public boolean write(byte[] b, int offset, int len);
        public void close();
    }

    private static final native int getCodecInstPlNameLen();
    private static final native int getPTTStateAddressLen();

    /**
     * Only the presence of the system property matters, not its value. It is read once, when the
     * class is initialized, so setting it later has no effect.
     */
    public static final boolean ENABLE_MT = null != System.getProperty("mstar.audio.mt");
    /**
     * Read once at class initialization, like ENABLE_MT. Tracing and the version and codec dump
     * run only when the instance is first created.
     */
    public static final boolean ENABLE_TRACE = null != System.getProperty("mstar.audio.vetrace");

    private static VoiceEngine voiceEngine = null;

    /**
     * Set once the native engine behind this object has been terminated or never came up, so
     * finalize() leaves the native engine alone.
     */
    private volatile boolean disposed = false;

    /**
     * The constructor is private, so getVoiceEngine() is the only way to get an instance.
     */
    private VoiceEngine() {
    }

    /**
     * Creates a single reference to the voice engine, also calls init() on the native voice engine code.
     */
  public static final synchronized VoiceEngine getVoiceEngine() {
        if (null == voiceEngine) {
            System.err.println(">>> Creating VoiceEngine instance.");
            voiceEngine = new VoiceEngine();

            System.err.println(">>> Calling init of VoiceEngine. MT = " + ENABLE_MT);
            // Any nonzero status from init counts as failure, and getLastError supplies the code
            // for the message. The shared field was assigned just above, before init ran.
            if (0 != voiceEngine.init(ENABLE_MT)) {
                final VoiceEngine failed = voiceEngine;
                voiceEngine = null;
                failed.disposed = true;
                throw new RuntimeException("Voice engine init error: " + failed.getLastError());
            }

            if (ENABLE_TRACE) {
                voiceEngine.setTrace(2); // enable native tracing

                // write some debug info
                byte[] buff = new byte[1024];
                int len = voiceEngine.getVersion(buff, buff.length);
                // A return of 0 counts as success here. trim() strips the unused zero bytes at the
                // end of the 1024-byte buffer before printing.
                if (0 == len)
                    System.err.println(new String(buff).trim());

                // Writes one line per codec that the native library reports.
                final StringBuffer sb = new StringBuffer();
                voiceEngine.getDebugInfo(sb);
                System.err.println(sb);
            }
        }
        return voiceEngine;
    }

    /**
     * Returns 0 on success. getVoiceEngine treats any other value as failure.
     */
    private final native int init(boolean enableMT);

    /**
     * Get error state of the last method called.
     */
    public final native int getLastError();

    /**
     * Set timeout for incoming packets.
     * 
     * @param channel - channel number
     * @param enabled - enable timeout feature
     * @param timeoutSeconds - timeout
     */
    public final native int setPacketTimeout(int channel, boolean enabled, int timeoutSeconds);

    public final native int setNetworkStatus(int netStatus);

    public final native int getNetworkStatus();

    public final native int createChannel();

    public final native int deleteChannel(int channel);

    public final native int getNrOfChannels();

    public final native int getCodec(int id, Codec codec);

    public final native int getNrOfCodecs();

    public final native int setSendCodec(int channel, Codec codec);

    public final native int setSendCodecAuto(int channel, boolean enabled, int minRate, int maxRate);

    public final native int getCurrentSendCodec(int channel, Codec codec);

    public final native int setRecPayloadType(int channel, Codec codec);

    public final native int getRecCodec(int channel, Codec codec);

    public final native int setRecPort(int channel, int port, byte[] recIP, byte[] rtcpIP);

    public final native int getRecPort(int channel);

    public final native int setSendPort(int channel, int port);

    /**
     * Get the currently set port number for outgoing packets.
     */
    public final native int getSendPort(int channel);

    public final native int setSendIP(int channel, byte[] destIP);

    /**
     * len is passed separately from destIP.
     */
    public final native int getSendIP(int channel, byte[] destIP, int len);
    
    /**
     * Set the source port number for one channel.
     *
     * @param channel
     *            Channel number
     * @param port
     *            Port number
     */
    public final native int setSrcPort(int channel, int port);
    /**
     * Setup a filter to only receive media packets from the given port.
     *
     * @param channel
     *            Channel number to associate with the port filter
     * @param port
     *            Port number
     */
    public final native int setFilterPort(int channel, int port);

    /**
     * Get current filter port.
     *
     * @param channel
     *            Channel number
     */
    public final native int getFilterPort(int channel);

    /**
     * Set filter ip.
     *
     * @param channel
     *            Channel number
     */
    public final native int setFilterIP(int channel, byte[] nwInterface);

    /**
     * Get from port for last received packet.
     *
     * @param channel
     *            Channel number
     */
    public final native int getFromPort(int channel);

    public final native int setSendTOS(int channel, int dscp);

    public final native int getSendTOS(int channel);

    public final native int setSendQoS(int channel, boolean useQos, int serviceType);

    public final native int getSendQoS(int channel);

    // Listen + Playout + Send
    public final native int startListen(int channel);

    public final native int startPlayout(int channel);

    public final native int startSend(int channel);

    public final native int stopListen(int channel);

    public final native int stopPlayout(int channel);

    public final native int stopSend(int channel);

    public final native int putOnHold(int channel, boolean enableHold);

    /**
     * Registers an observer for receiving error callbacks from the voice engine.
     * 
     * @param observer
     *            Observer instance.
     */
    public final native int setObserver(ErrorCallback observer);

    public final native int getCPULoad();

    public final native int getVersion(byte[] buff, int len);

    public final native int setSpeakerVolume(int volume);

    public final native int getSpeakerVolume();

    public final native int setMicVolume(int volume);

    public final native int getMicVolume();

    public final native int setChannelOutputVolumeScale(int channel, float scale);

    public final native float getChannelOutputVolumeScale(int channel);

    public final native int setSoundDevices(int speaker, int microphone, boolean playout);

    public final native int muteMic(int channel, int onOff);

    public final native int checkIfAudioIsAvailable(int channel, int type);

    public final native int setAGCStatus(int mode);

    public final native int getAGCStatus();

    public final native int setNRStatus(int bitMask);

    public final native int getNRStatus();

    public final native int setNRPolicy(int policy);

    // get current playout timestamp
    public final native int getPlayoutTimeStamp(int channel);

    // set minimum delay on jitter buffer
    public final native int setMinDelay(int channel, int minDelay);

    public final native int getRemoteRTCPData(int channel, RTCPTime time);

    // get latest delay on jitter buffer
    public final native int getDelayEstimate(int channel);

    // sets the initial timestamp
    public final native int initTimeStamp(int channel, boolean useDefault, int timeStamp);

    public final native int setDTMFPayloadType(int channel, int type);

    public final native int sendDTMF(int channel, int code, int duration);

    public final native int setDTMFFeedbackStatus(int enable);

    public final native int getDTMFFeedbackStatus();

    public final native int playDTMFTone(int tone);

    // from file

    public final native int playPCM(int channel, String path, boolean loop, int startSec, float scale);

    public final native int playPCMStream(int channel, InStream stream, int loops, float scale);
    /**
     * Gives the stream form the same name as the file form. It passes every argument straight
     * through to playPCMStream.
     */
    public final int playPCM(int channel, InStream stream, int loops, float scale) {
      return playPCMStream(channel, stream, loops, scale);
    }

    public final native int isPlayingFile(int channel);

    public final native int stopPlayingFile(int channel);

    public final native int playPCMAsMicrophone(int channel, String path, boolean loop, boolean isAmr, int startSec, float scale);

    public final native int isPlayingFileAsMicrophone(int channel);

    public final native int stopPlayingFileAsMicrophone(int channel);

    public final native int setFilePlayoutScaling(int channel, float scale);

    public final native int setFilePlayoutScalingMic(int channel, float scale);

    public final native int startRecording(int channel, String path, Codec codec);

    public final native int stopRecording(int channel);

    public final native int startRecordingMicrophone(String path, Codec codec);

    public final native int stopRecordingMicrophone();

    public final native int startRecordingCall(String path, Codec codec);

    public final native int startRecordingMicrophoneStream(OutStream stream, Codec codec);
    /**
     * Gives the stream form the same name as the file form. It passes every argument straight
     * through to startRecordingMicrophoneStream.
     */
    public final int startRecordingMicrophone(OutStream stream, Codec codec) {
      return startRecordingMicrophoneStream(stream, codec);
    }

    public final native int stopRecordingCall();

    public final native int pauseRecordingCall(boolean pause);

    public final native int convertWavToPCM(String wavPath, String pcmPath);

    public final native int convertPCMToCompressed(String pcmPath, String cmpPath, Codec codec);

    public final native int convertCompressedToPCM(String cmpPath, String pcmPath);

    // from call
    public final native int setSendSSRC(int channel, int ssrc);

    public final native int getSendSSRC(int channel);

    public final native int getRTCPStats(int channel, NetworkStatistics stats);

    public final native int enableRTCP(int channel, boolean enable);

    public final native int setRTCPCName(int channel, String name);

    public final native int getRemoteRTCPCName(int channel, byte[] name);


    public final native int getRemoteSSRC(int channel, Source source);

    // from ptt

    /**
     * Start receiver based on ptt.
     * 
     * @param channel - channel number
     */
    public final native int startPTTPlayout(int channel);

    /**
     * Check if talking is allowed.
     * 
     * @param channel - channel number
     */
    public final native int getPTTActivity(int channel);

    /**
     * Get the state of the current session
     * 
     * @param channel - channel number
     * @param pttState The structure where the state will be saved
     */
    public final native int getPTTSession(int channel, VoiceEngine.PTTState pttState);

    public final native int getInputLevel();

    public final native int getOutputLevel(int channel);

    public final native int enableExternalMediaProcessing(boolean enable, int type, int channelType, MediaProcessor mediaProcessor);

    public final native int enableFEC(int channel, boolean enable, int payloadType);

    /**
     * Sets the native trace level.
     * 
     * @param enable trace level
     */
    public final native int setTrace(int enable);

    public final native int setTraceFileName(String fileName);

    public final native int setTraceCallback(TraceCallback callback);

    public final native int enableExternalRecording(boolean enable);

    public final native int externalRecordingSendData(byte[] input, int length, int sampleRate);

    public final native int enableExternalPlayout(boolean enable);

    public final native int getPlayData(byte[] output, int length, int samplingRate);
    
    /**
     * Init to convert rtp payload to pcm.
     * 
     * @param listeningWav Saved wav path
     * @param channel Channel id
     * @param codec used codec on this channel id
     */
    public final native int initRTPToPCMConversion(String listeningWav, int channel, Codec codec);
    
    public final native int startRTPToPCMConversion(int channel);

    public final native int stopRTPToPCMConversion(int channel);
    /**
     * receiverTimeInMs is a long, which holds a millisecond timestamp without overflow.
     */
    public final native int convertRTPtoPCM(int channel, byte[] rtpPacket, int length, long receiverTimeInMs);

    // vad / cn
    // configure vad
    public final native int setVADStatus(int channel, int vadMode, int frameSizeMs, boolean disableDTX);

    // get vad
    public final native int getVADStatus(int channel);

    public final native int getVoiceActivityIndicator(int channel);

    public final native int setSendCNPayloadType(int channel, int pl_type);


	  /**
	   * Turn on/off the echo canceler
	   * @param enable - on/off
	   */
  public final native int setECStatus(int enable);

  public final native int getECStatus();

    public final native int setECType(int type);

    public final native int getECType();

    public final native int getECActivity();

    public final native int addToConference(int channel, boolean enable, boolean mix);

    public final native int grabPlayout(boolean enable);

    public final native int grabRecording(boolean enable);

    /**
     * enableSRTPReceive below takes the same parameter list for the receive direction.
     */
    public final native int enableSRTPSend(int channel, int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int level, byte[] key);
  
    public final native int disableSRTPSend(int channel);
    
    public final native int enableSRTPReceive(int channel, int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int level, byte[] key);
  
    public final native int disableSRTPReceive(int channel);

    /**
     * Installed with initEncryption and switched per channel with enableEncryption and
     * disableEncryption. Each method gets the input buffer and its length and an output buffer and
     * its length.
     */
    public interface ExternalCipher {
      public void encrypt(int channelNumber,
                          byte[] in_data,
                          int in_len,
                          byte[] out_data,
                          int out_len);
      public void decrypt(int channelNumber,
                          byte[] in_data,
                          int in_len,
                          byte[] out_data,
                          int out_len);
      public void encryptRTCP(int channelNumber,
                              byte[] in_data,
                              int in_len,
                              byte[] out_data,
                              int out_len);
      public void decryptRTCP(int channelNumber,
                              byte[] in_data,
                              int in_len,
                              byte[] out_data,
                              int out_len);
    }

    public final native int initEncryption(ExternalCipher cipher);
    public final native int enableEncryption(int channel);
    public final native int disableEncryption(int channel);
    
    /**
     * Goes with receivedRTPPacket and receivedRTCPPacket below, which pass incoming packets to a
     * channel.
     */
    public final native int setSendTransport(int channel, AudioDevice.SendTransport transport);
    public final native int receivedRTPPacket(int channel, byte[] data, int length, int flags);
    public final native int receivedRTCPPacket(int channel, byte[] data, int length, int flags);
    public final native int sendExtraPacketRTP(int channel, byte[] data, int length);
    public final native int sendExtraPacketRTCP(int channel, byte[] data, int length);

    /**
     * Destroys native instance of the VoiceEngine.
     * <p>
     * Called from dispose() and finalize().
     */
    private final native int terminate();

    /**
     * Destroys native instance of the VoiceEngine and clears the shared reference.
     */
    public final synchronized void dispose() {
        // This always acts on the shared static instance, whatever object it is called on. Because
        // the field is cleared, the next getVoiceEngine() call creates and initializes a new
        // engine.
        synchronized (VoiceEngine.class) {
            if (null != voiceEngine) {
                System.err.println("\n\n\t$$$ VoiceEngine.dispose(): terminated called");
                voiceEngine.terminate();
                voiceEngine.disposed = true;
                voiceEngine = null;
            }
        }
    }

    /**
     * Frees all channels and destroys the native instance of the VoiceEngine when garbage collected.
     */
  @Override
    protected void finalize() throws Throwable {
        // Any Throwable from the native calls is swallowed, so super.finalize() is always reached.
        try {
            // Channels are treated as numbered 0 to getNrOfChannels()-1. The count is read once,
            // before any channel is deleted.
            final int nrOfChannels = disposed ? 0 : getNrOfChannels();
            for (int i = 0; i < nrOfChannels; i++) {
                stopPlayout(i);
                stopSend(i);
                deleteChannel(i);
            }

            if (!disposed) {
                System.err.println("\n\n\t$$$ VoiceEngine.finalize(): terminated called");
                terminate();
            }
        } catch (Throwable e) {
            // ignored
        }
        // Runs even when stopping channels or terminate failed.
        super.finalize();
    }

    public final void getDebugInfo(StringBuffer out) {
        // One Codec is reused for every index. append(Object) turns it into text at once, so later
        // getCodec calls do not change lines already written.
        final Codec codec = new Codec();
        final int nmbCodecs = getNrOfCodecs();
        for (int i = 0; i < nmbCodecs; ++i) {
            // The status returned here is not checked. With 0 codecs the loop does nothing and out
            // is left unchanged.
            getCodec(i, codec);
            out.append(codec);
            out.append('\n');
        }
    }

  @Override
    public final String toString() {
        // Calls into the native library on every call, so printing the engine lists all codecs.
        final StringBuffer sb = new StringBuffer();
        getDebugInfo(sb);
        return sb.toString();
    }
}
