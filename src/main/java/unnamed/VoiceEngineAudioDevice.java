package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.BandwidthManager;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.VolumeListenerHandler;
import prineto.nativeinterface.VoiceEngine;
import prineto.util.ErrorMessage;

/**
 * Defines a top level interface for the audio device.
 *
 * <p>The AudioDevice represents the part of the audio system which
 * is accessable independently of the audio sources.</p>
 *
 * <p>The audio device provides functionality for sending and receiving
 * audio in addition to utilities for playing audio clips.</p>
 */
public final class VoiceEngineAudioDevice implements
    AudioDevice, 
    AudioEventListener,
    ExtendedValueProvider {

  /** The key for the loopback test property */
  private static final String LOOPBACK_KEY = "mstar.audio.loopback".intern();

  private static final String ERROR_MESSAGE;
  private static final String ERROR_HEADER;
  static{
    // A missing bundle or key throws at class load, leaving the class unusable.
    ResourceBundle bundle = Messages.getBundle();
    ERROR_MESSAGE = bundle.getString("audioDeviceErrorMessage");
    ERROR_HEADER  = bundle.getString("audioDeviceErrorHeader");
  };


  /** The default local audio delay for tight synchronization */
  private static final int DEFAULT_DELAY = 20;
  /**
   * Upper bound in milliseconds for the minimum playout delay set through setValue.
   */
  private static final int MAX_DELAY = 500;

  /** Debugging of synchronization in AudioDevice */
  private static final boolean SYNC_DEBUG = System.getProperty("mstar.sync_debug") != null;

  /** The audio agent */
  private AudioAgent audioAgent = null;

  /** The default event dispatcher */
  private AudioEventDispatcher eventDispatcher = null;

  /** The volume listener handler */
  private VolumeListenerHandler volumeHandler = null;

  /** The VoiceEngine that handles the audio */
  private VoiceEngine voiceEngine = null;

  /** The recording and encoding channel (the one and only) */
  private int channel = -1;

  /** The payload types that may not be selected for sending */
  private int[] restrictedPayloadTypes = new int[0];

  /** The bandwidth manager for this device. */
  private BandwidthManager bandwidthManager = null;

  /** Checks if this device is open */
  private boolean deviceOpen = false;

  /** True if audio send is enabled */
  private boolean sendActive = false;

  /** True if audio receive is enabled */
  private boolean receiveActive = false;

  /** Automatic gain control. <p>Boolean</p> **/
  private static final String AGC_KEY;
  
  /** Enables Voise Activity Detector (Silence Suppression). <p>Integer</p> **/
  private static final String VAD_KEY;
  
  /** Noise Reduction. <p>Integer</p> **/
  private static final String NR_KEY;
  
  /** Echo Cancellation Mode. <p>Integer</p> **/
  private static final String EC_MODE_KEY;
  
  /** Echo Cancellation Type. <p>Integer</p> **/
  private static final String EC_TYPE_KEY;
 
  /** Codec restrictions key. Must be a string of valid codec payload types 
   * separated by a comma. <p>String</p> **/
  private static final String CODEC_RESTRICTIONS_KEY;
  
  /** Payload Type restriction key. Must be a string of valid payload types 
   * separated by a comma. Codecs with these payload types are not selected
   * for sending. <p>String</p> **/
  private static final String PT_RESTRICTIONS_KEY;

  /** Maximum send bitrate, by default no limit. <p>Integer</p> **/
  private static final String MAX_BITRATE_KEY;

  /** The key to the CName property for RTCP */
  private static final String CNAME_KEY = "mstar.audio.cname";

  /** The key to the SSRC property for RTCP */
  private static final String SSRC_KEY = "mstar.audio.ssrc";

  /** The key to enable/disable RTCP report mechanisms */
  private static final String RTCP_ENABLE_KEY = "mstar.audio.enablertcp";

  /** The key to enable/disable push-to-talk playout */
  private static final String PTT_ENABLE_KEY = "mstar.audio.enableptt";

  /** The bandwidth manager enabled key */
  private static final String BW_MANAGER_ENABLE_KEY = "mstar.audio.enablebwmanager";

  /** The send codec property key */
  private static final String SEND_CODEC_KEY = "mstar.audio.sendcodec";

  /** The device properties */
  private final Hashtable properties = new Hashtable();

  /**
   * The media hash maps use SourceEntries instead of of the source objects 
   * themselves. The entries are hashed and compared by the source id.
   */
  private static final class SourceEntry {

    /**
     * channel mirrors the source's channel and is kept in step by startSourcePlayout and
     * stopSourcePlayout.
     */
    public int id;
    public int channel;
    public AudioDevice.Source source;

    private SourceEntry() {
    }

    
    /**
     * Entries hash and compare by id alone, so a probe key with the same id finds the stored
     * entry. equals casts without checking, so comparing with any other type throws
     * ClassCastException.
     */
    public final int hashCode() {return id;}
    public final boolean equals(Object o) {return id == ((SourceEntry)o).id;}
    public final String toString() {return String.valueOf(id)+':'+String.valueOf(channel);}

  }

  /**
   * The lookup key is used for looking up media sources using temporary
   * lookup keys in the media hash maps. Without this, a new class object
   * would have to be allocated for every lookup.
   */
  private final SourceEntry lookupKey = new SourceEntry();

  /**
   * Temporary lookup key used by the methods that lock the source map itself.
   */
  private final SourceEntry probeKey = new SourceEntry();

  /**
   * Holds all open sources.
   * This is the primary map for media sources.
   */
  private final HashMap sourcesById = new HashMap();

  /** Toggled on every call to the dump method */
  private boolean dumping = false;
  
  private int targetBitrate = 0; 

  /**
   * -1 means nothing has been selected yet, so the first selectCodec always reaches the engine.
   */
  private int sendPayloadType = -1;
  
  /** The transport wrapper here to support sequencing of outgoing RTP packets */
  private SequencedSendTransport sendTransport;

  /** Keeps a reference of the audio clips by associating a channel */
  private Hashtable clipChannels = new Hashtable();

  /** Recording audio clips */
  private Vector recordingClips = new Vector();

  /** Lock for playing or recording clips */
  private final Object clipLock = new Object();

  /** Payload type for comfort noice */
  private static final int PT_CN = 13;

  /** Payload type for iPCM-wb */
  private static final int PT_IPCMWB = 97;

  /** Send payload type for iLBC */
  private static final int PT_ILBC_SEND = 100;

  /** Send payload type for iSAC */
  private static final int PT_ISAC_SEND = 101;

  /** Codec payload type for iLBC */
  private static final int PT_ILBC_CODEC = 102;

  /** Codec payload type for iSAC */
  private static final int PT_ISAC_CODEC = 103;

  /** Payload type that is received as DVI4 */
  private static final int PT_DVI4_SRC = 121;

  /** Minimum target bitrate for selecting iPCM-wb */
  private static final int MAX_IPCMWB_BITRATE = 120 * 1000;

  /** Minimum target bitrate for selecting iSAC */
  private static final int ISAC_BITRATE = 32 * 1000;

  /** Send bitrate reported for iLBC */
  private static final int ILBC_BITRATE = 16 * 1000;

  /** The codecs registered for receiving and available for sending */
  private static VoiceEngine.Codec[] codecs;
  static {
    AGC_KEY = "mstar.audio.agc".intern();
    VAD_KEY = "mstar.audio.vad".intern();
    NR_KEY = "mstar.audio.nr".intern();
    EC_MODE_KEY = "mstar.audio.ecmode".intern();
    EC_TYPE_KEY = "mstar.audio.ectype".intern();
    CODEC_RESTRICTIONS_KEY = "mstar.audio.codecrestrictions".intern();
    PT_RESTRICTIONS_KEY = "mstar.audio.ptrestrictions".intern();
    MAX_BITRATE_KEY = "mstar.audio.maxbitrate".intern();

    VoiceEngine.Codec iPCM = new VoiceEngine.Codec();
    String name = "IPCMWB";
    // The name is copied byte for byte with length name.length(), which matches the byte count
    // only for these single-byte names. The name buffer must hold at least that many bytes.
    System.arraycopy(name.getBytes(),
                     0,
                     iPCM.name,
                     0,
                     name.length());
    iPCM.len = name.length();
    // Stored as 98, the value findCodec(98) looks for.
    iPCM.pt = toRecPayloadType(PT_IPCMWB);
    iPCM.freq = 16000;
    iPCM.size = 320;
    iPCM.ch = 1;
    iPCM.rate = 80000;

    VoiceEngine.Codec iSAC = new VoiceEngine.Codec();
    name = "ISAC";
    System.arraycopy(name.getBytes(),
                     0,
                     iSAC.name,
                     0,
                     name.length());
    iSAC.len = name.length();
    // Stored as PT_ISAC_SEND (101), the value selectCodec asks findCodec for.
    iSAC.pt = toRecPayloadType(PT_ISAC_CODEC);
    iSAC.freq = 16000;
    iSAC.size = 480;
    iSAC.ch = 1;
    iSAC.rate = ISAC_BITRATE;

    VoiceEngine.Codec iLBC = new VoiceEngine.Codec();
    name = "iLBC";
    System.arraycopy(name.getBytes(),
                     0,
                     iLBC.name,
                     0,
                     name.length());
    iLBC.len = name.length();
    // Stored as PT_ILBC_SEND (100), the value selectCodec asks findCodec for.
    iLBC.pt = toRecPayloadType(PT_ILBC_CODEC);
    iLBC.freq = 8000;
    iLBC.size = 240;
    iLBC.ch = 1;
    iLBC.rate = 13300;

    VoiceEngine.Codec PCMU = new VoiceEngine.Codec();
    name = "PCMU";
    System.arraycopy(name.getBytes(),
                     0,
                     PCMU.name,
                     0,
                     name.length());
    PCMU.len = name.length();
    PCMU.pt = 0;
    PCMU.freq = 8000;
    PCMU.size = 160;
    PCMU.ch = 1;
    PCMU.rate = 64000;

    VoiceEngine.Codec GSM = new VoiceEngine.Codec();
    name = "GSM";
    System.arraycopy(name.getBytes(),
                     0,
                     GSM.name,
                     0,
                     name.length());
    GSM.len = name.length();
    GSM.pt = 3;
    GSM.freq = 8000;
    GSM.size = 160;
    GSM.ch = 1;
    GSM.rate = 13000;

    VoiceEngine.Codec DVI4 = new VoiceEngine.Codec();
    name = "DVI4";
    System.arraycopy(name.getBytes(),
                     0,
                     DVI4.name,
                     0,
                     name.length());
    DVI4.len = name.length();
    DVI4.pt = 5;
    DVI4.freq = 8000;
    DVI4.size = 160;
    DVI4.ch = 1;
    DVI4.rate = 8000;

    VoiceEngine.Codec CN = new VoiceEngine.Codec();
    name = "CN";
    System.arraycopy(name.getBytes(),
                     0,
                     CN.name,
                     0,
                     name.length());
    CN.len = name.length();
    // Stored as 99, the same value stampRtpHeader writes into outgoing CN packets.
    CN.pt = toRecPayloadType(PT_CN);
    CN.freq = 8000;
    CN.size = 1;
    CN.ch = 1;
    CN.rate = 0;

    // The system property is read once, at class load. Only with it set are PCMU, GSM and DVI4
    // registered for receiving and findable by findCodec. Without it, a send codec of 0, 3 or 5
    // cannot be found.
    if(System.getProperty("mstar.audio.codec") == null) {
      codecs = new VoiceEngine.Codec[] {iPCM, iSAC, iLBC, CN};
    } else {
      codecs = new VoiceEngine.Codec[] {iPCM, iSAC, iLBC, PCMU, GSM, DVI4, CN};
    }

  }

  /**
   * Creates a new VoiceEngineAudioDevice.
   *
   * @param audioAgent A reference to the audio agent.
   * @param volumeHandler The volume listener handler.
   */
  public VoiceEngineAudioDevice(AudioAgent audioAgent, VolumeListenerHandler volumeHandler) {

    this.audioAgent = audioAgent;
    this.volumeHandler = volumeHandler;
    // Everything else in the constructor uses this channel. A negative result makes checkError
    // throw, and then no device object is created.
    voiceEngine = VoiceEngine.getVoiceEngine();
    channel = voiceEngine.createChannel();
    checkError(channel);
    sendTransport = new SequencedSendTransport();
    checkError(voiceEngine.setSendTransport(channel, sendTransport));

    // Set the defaults before we register the payload types
    setProperty(AGC_KEY, Boolean.TRUE);
    // Each default goes through setProperty so that the engine is configured, not just the map.
    // These calls need the channel, which is why they come after it is created.
    setProperty(VAD_KEY, new Integer(1));
    setProperty(NR_KEY, new Integer(1));
    setProperty(EC_MODE_KEY, new Integer(1));
    setProperty(EC_TYPE_KEY, new Integer(1));
    setProperty(SSRC_KEY, new Integer(0));
    setProperty(RTCP_ENABLE_KEY, Boolean.FALSE);
    setProperty(PTT_ENABLE_KEY, Boolean.TRUE);

    // Set the CName
    String cname = System.getProperty("user.name", "user") + '@';

    try {
      cname += InetAddress.getLocalHost().getHostAddress();
    } catch (Exception e) { // -> just use zeroes
      cname += "0.0.0.0";
    }

    setProperty(CNAME_KEY, cname);

    // Allow the local user to change the default codec
    String newCodec = System.getProperty("mstar.audio.codec");

    if(newCodec == null) { // Set iPCM as default
      // Fist lets set the send codec to default
      checkError(voiceEngine.setSendCodec(channel, findCodec(98)));
    } else {

      // A non-numeric codec property makes new Integer throw NumberFormatException. An engine
      // error makes checkError throw RuntimeException. Both land in the fallback below.
      try {

        setProperty(SEND_CODEC_KEY, new Integer(newCodec));

        VoiceEngine.Codec codec = new VoiceEngine.Codec();
        checkError(voiceEngine.getCurrentSendCodec(channel, codec));
        // sendPayloadType takes the number the user gave, so a later selectCodec sees it as
        // different from 98, 100 and 101 and switches away. That happens only if something calls
        // selectCodec; with the codec property set, open() creates no bandwidth manager.
        sendPayloadType = Integer.parseInt(newCodec);
        targetBitrate = codec.rate;

      } catch(Exception e) { // -> use default
        // The fallback codec is 98, the iPCM-wb entry, and the list printed below shows the
        // accepted numbers.
        checkError(voiceEngine.setSendCodec(channel, findCodec(98)));

        System.err.println(
          "\n" +
          "  0 - PCM u-law, 8kHz\n" +
          "  3 - GSM, 8kHz\n" +
          "  5 - DVI4, 8kHz\n" +
          " 98 - GIPS iPCM-wb, 16kHz\n" +
          "100 - iLBC, 8kHz\n" +
          "101 - GIPS iSAC, 16kHz\n");
      }
    }

    eventDispatcher = new QueuedEventDispatcher();

  }

  /**
   * Opens the device for playback and/or recording of sound.
   *
   * @exception IOException is thrown if any connectivity errors occur.
   */
  public final void open() throws IOException {

    // Allow other threads to enter the method and leave
    synchronized(this) {

      // A second open() returns at once. deviceOpen is set inside the lock, but the mixer setup
      // below runs outside it.
      if(deviceOpen) return;

      // Open the source
      openSource(getIntProperty(SSRC_KEY));

      // Allocate and start the bandwidth manager (disabled if the codec
      // property is set)
      if(System.getProperty("mstar.audio.codec") == null) {
        // Without a bandwidth manager the send codec is not adapted automatically, so a codec
        // chosen through the system property stays in use.
        bandwidthManager = new BandwidthAdjuster(this);
      }

      // Make sure only one thread opens the device
      deviceOpen = true;
    }

    // Reset the mixer state
    hasVolumeControl = false;
    // These flags gate everything else. Without mic control setSendEnabled never starts sending.
    // Without volume control no clip plays and no source gets a playout channel.
    hasMicControl = false;
    MixerControl mixer;

    if((mixer = audioAgent.getMixerControl()) != null) {

      hasVolumeControl = mixer.getOutputDeviceCount() > 0;
      hasMicControl = mixer.getInputDeviceCount() > 0;

      // Register with the mixer as volume listeners
      audioAgent.getMixerControl().addEventListener(this);

      // Re-apply the current sound settings of the mixer
      if(hasVolumeControl) {
        // Each value is set to itself so that the current mixer settings are applied again to the
        // newly opened device.
        mixer.setCurrentOutputGain(this, mixer.getCurrentOutputGain());
      }

      // Re-apply the current recording settings of the mixer
      if(hasMicControl) {
        mixer.setCurrentInputGain(this, mixer.getCurrentInputGain());
      }
    }
  }

  /**
   * Closes the device if it is open.
   *
   * @exception IOException is thrown if any connectivity errors occur.
   */
  public final synchronized void close() throws IOException {

    if(!deviceOpen) return;

    // Sending must be stopped before the mic flag is cleared further down. setSendEnabled does
    // nothing without mic control and would otherwise leave the engine sending.
    if(audioAgent.getMixerControl() != null)
      audioAgent.getMixerControl().removeEventListener(this);

    // Stop sending
    setSendEnabled(false);

    // Terminate all background threads and services
    stopServices();

    // Stop and de-allocate the bandwidth manager
    if(bandwidthManager != null) {
      // close() has already stopped the services through stopServices; dispose also drops the
      // reference, so a later open() can create a new manager.
      bandwidthManager.release();
      bandwidthManager = null;
    }

    // Drop the events not yet delivered
    eventDispatcher.reset();

    // Stop and de-allocate the sources
    Source[] source = getSources();

    // removeSource stops playout and deletes the channel of every source, including the local one
    // opened with the SSRC id.
    for(int i=0; i<source.length; i++)
      removeSource(source[i].id);

    // Clear the list of restricted payload types
    restrictedPayloadTypes = new int[0];

    // Reset mixer settings
    hasVolumeControl = false;
    hasMicControl = false;

    // Only the parsed restrictions are cleared; the restriction string is still in the property
    // map after close.
    deviceOpen = false;
  }

  /**
   * Checks if this device is open or not.
   *
   * @return True if open.
   */
  public final synchronized boolean isOpen() {
    return deviceOpen;
  }

  /** True while volume control is available */
  private boolean hasVolumeControl = false;

  /** True while mic control is available */
  private boolean hasMicControl = false;

  /**
   * Enables/disables the devices sending functionality.
   *
   * <p>Note that to be able to send audio, the devices output
   * transport should also be set.
   *
   * @param enable Set to true if send enabled is desired.
   * @return True if the state changed.
   */
  public final boolean setSendEnabled(boolean enable) {

    // Without mic control this returns false for both enable and disable, leaving sendActive
    // unchanged.
    if(!hasMicControl) return false;

    synchronized(voiceEngine) {

      // The marker request comes before startSend so that the first packet of the new talk spurt
      // carries it.
      if(!sendActive && enable) {

        // The next packet has to have the marker bit set
        sendTransport.requestMarker();

        // Start sending now
        checkError(voiceEngine.startSend(channel));
        sendActive = true;

        // Notify the bandwidth manager that sending started
        if(bandwidthManager != null)
          bandwidthManager.setActive(true);

        return true;

      } else if(sendActive && !enable) {
        checkError(voiceEngine.stopSend(channel));
        sendActive = false;

        // Notify the bandwidth manager that sending stopped
        if(bandwidthManager != null)
          bandwidthManager.setActive(false);

        return true;

      } else return false;
    }
  }

  /**
   * Checks if the device is send enabled or not.
   *
   * @return True if the device is send enabled.
   */
  public final synchronized boolean isSendEnabled() {
    return sendActive;
  }
  
  /**
   * Enables/disables the devices receiving functionality.
   *
   * @param enable Set to true if send/receive is desired.
   * @return True if the state changed.
   */
  public final synchronized boolean setReceiveEnabled(boolean enable) {

    // Enabling creates no playout channels; each source gets one lazily when its first RTP packet
    // arrives.
    if(!receiveActive && enable) {
      receiveActive = true;
      return true;

    } else if(receiveActive && !enable) {

      // Stop all sources
      Source[] source = getSources();

      // Disabling keeps the sources and their enabled flags but deletes their playout channels.
      for(int i=0; i<source.length; i++)
        stopSourcePlayout(source[i]);

      receiveActive = false;
      return true;

    } else return false;
  }

  /**
   * Checks if the device is receive enabled or not.
   *
   * @return True if the device is receive enabled.
   */
  public final synchronized boolean isReceiveEnabled() {
    return receiveActive;
  }
  
  /**
   * Returns a list of the device properties.
   *
   * @return An array of string values containing the keys.
   */
  public final synchronized String[] getPropertyNames() {
    synchronized(properties) {
      return (String[])properties.keySet().toArray(new String[properties.size()]);
    }
  }

  /**
   * Checks if the property is found.
   *
   * @param key The key of the property.
   * @return True if found.
   */
  public final synchronized boolean hasProperty(String key) {
    synchronized(properties) {

      return properties.containsKey(key);
    }
  }

  /**
   * Sets a property of the media device.
   *
   * @param key The key of the property.
   * @param value The new property object.
   * @return The previous object (null if none).
   */
  public final synchronized Object setProperty(String key, Object value) {
    // Keys are interned so that the branches below can compare by identity with the interned
    // constants. The lock order is this, then properties, then voiceEngine. Other methods take
    // this before voiceEngine too, and a new branch should keep that order.
    String label = key.intern();
    synchronized(properties) {

      // The loopback property is ignored
      if(label == LOOPBACK_KEY) {
        return null;

      // Apply AGC change to voice engine
      } else if (label == AGC_KEY) {

        Object oldValue = getProperty(key);

        synchronized(voiceEngine) {
          checkError(voiceEngine.setAGCStatus(((Boolean)value).booleanValue() ? 1 : 0));
        }

        properties.put(key, value);
        return oldValue;

      // Apply VAD change to voice engine
      } else if (label == VAD_KEY) {

        Object oldValue = getProperty(key);

        int mode = ((Integer)value).intValue();

        synchronized(voiceEngine) {
          // A negative mode disables VAD; zero or more enables it, and the mode is passed through
          // as well.
          checkError(voiceEngine.setVADStatus(channel,
                                              mode < 0 ? 0 : 1,
                                              mode,
                                              false));
        }

        properties.put(key, value);
        return oldValue;

      // Apply NR change to voice engine
      } else if (label == NR_KEY) {

        Object oldValue = getProperty(key);

        int mode = ((Integer)value).intValue();
          	
        synchronized(voiceEngine) {
        	
            // A negative mode switches noise reduction off. Otherwise it is switched on and the
            // mode is used as the policy.
            if (mode >= 0) {
            	checkError(voiceEngine.setNRStatus(1));
            	checkError(voiceEngine.setNRPolicy(mode));
            } else {
              checkError(voiceEngine.setNRStatus(0));
            }
          }

        properties.put(key, value);
        return oldValue;

      // Apply EC change to voice engine
      } else if (label == EC_MODE_KEY) {

        Object oldValue = getProperty(key);

        int mode = ((Integer)value).intValue();

        synchronized(voiceEngine) {
          // A negative mode turns echo cancellation off. Any other mode m is passed to the engine
          // as m + 1, so the default mode 1 is sent as 2.
          checkError(voiceEngine.setECStatus(mode < 0 ? 0 : mode + 1));
        }

        properties.put(key, value);
        return oldValue;

      // Apply EC change to voice engine
      } else if (label == EC_TYPE_KEY) {

        Object oldValue = getProperty(key);

        synchronized(voiceEngine) {
          checkError(voiceEngine.setECType(((Integer)value).intValue()));
        }

        properties.put(key, value);
        return oldValue;

      // Keep local reference
      } else if(label == MAX_BITRATE_KEY) {

        // The codec is reselected only when the current send bitrate exceeds the new maximum.
        // Raising or removing the limit never upgrades the codec here. The value must be an
        // Integer, otherwise the cast throws ClassCastException after the old value has been read.
        Object oldValue = getProperty(key);

        // Set the max bitrate
        properties.put(key, (Integer)value);

        // Re-evaluate the payload type
        if(getSendBitrate() > ((Integer)value).intValue()) {
          selectCodec(((Integer)value).intValue());
        }

        return oldValue;

      // Keep local reference to the payload types that may not be
      // used for sending
      } else if(label == PT_RESTRICTIONS_KEY) {

        // A comma-separated list such as "97, 103" becomes {97, 103}; entries are trimmed before
        // parsing. An empty string clears the list. A non-numeric entry throws
        // NumberFormatException before the array is replaced, and the property is not stored.
        String[] types = ((String)value).trim().length() == 0 ? new String[0] : ((String)value).split(",");
        int[] parsed = new int[types.length];

        for(int i=0; i<parsed.length; i++)
          parsed[i] = Integer.parseInt(types[i].trim());
        restrictedPayloadTypes = parsed;

        // Update the payload type
        selectCodec(getSendBitrate());

        // Set the payload types property
        Object oldValue = getProperty(key);
        properties.put(key, value);
        return oldValue;

      // Keep local reference to the set codecs available for
      // other resources to use
      } else if(label == CODEC_RESTRICTIONS_KEY) {

        Object oldValue = getProperty(key);
        properties.put(key, value);
        return oldValue;

      // Reset source SSRC value
      } else if(label == SSRC_KEY) {

        // Sending is paused while the SSRC changes and then restored to its earlier state. Without
        // mic control setSendEnabled does nothing, so the SSRC is then changed while the send
        // state is left as it is.
        boolean enabled = isSendEnabled();
        setSendEnabled(false);

        synchronized(voiceEngine) {
          checkError(voiceEngine.setSendSSRC(channel, ((Integer)value).intValue()));
        }

        Object oldValue = getProperty(key);
        properties.put(key, value);

        // An open device keeps its local source under the new SSRC
        if(deviceOpen && oldValue != null) {
          removeSource(((Integer)oldValue).intValue());
          openSource(((Integer)value).intValue());
        }

        setSendEnabled(enabled);
        return oldValue;

      // Reset audio CName value
      } else if(label == CNAME_KEY) {

        Object oldValue = getProperty(key);

        synchronized(voiceEngine) {
          checkError(voiceEngine.setRTCPCName(channel, (String)value));
        }

        properties.put(key, value);
        return oldValue;

      // Store the push-to-talk playout setting
      } else if(label == PTT_ENABLE_KEY) {

        Object oldValue = getProperty(key);
        properties.put(key, value);
        return oldValue;

      // Enable or disable RTCP
      } else if(label == RTCP_ENABLE_KEY) {

        Object oldValue = getProperty(key);

        synchronized(voiceEngine) {
          checkError(voiceEngine.enableRTCP(channel, ((Boolean)value).booleanValue()));
        }

        properties.put(key, value);
        return oldValue;

      // Never reset the manager once it is up and running
      } else if(label == BW_MANAGER_ENABLE_KEY) {

        // This key is read-only once the device exists. The stored value is returned unchanged,
        // and nothing in this class ever stores one.
        return getProperty(key);

      // Reset audio send codec
      } else if(label == SEND_CODEC_KEY) {

        int newCodec = ((Integer)value).intValue();

        synchronized(voiceEngine) {
          checkError(voiceEngine.setSendCodec(channel, findCodec(newCodec)));
        }

        Object oldValue = getProperty(key);
        properties.put(key, value);
        return oldValue;
      }
    }

    // Only the keys handled above are accepted. Any other key, including one never set, throws
    // NumberFormatException rather than being stored.
    throw new NumberFormatException("Property " + key + " not found.");
  }

  /**
   * Sets an integer property of the media device.
   *
   * <p>The media object will first be translated to an integer value.</p>
   *
   * <p>If the value is not a valid integer, an exception will be thrown.</p>
   *
   * @param key The key of the property.
   * @param value The new value.
   * @return The previous value.
   */
  public final synchronized int setIntProperty(String key, int value) {
    // The old value is read first, so a key that is unset or not an Integer throws before anything
    // is changed.
    int oldInt = getIntProperty(key);
    setProperty(key, new Integer(value));
    return oldInt;
  }

  /**
   * Sets a boolean property of the media device.
   *
   * <p>The media object will first be translated to a boolean value.</p>
   *
   * <p>If the value is not a valid boolean, an exception will be thrown.</p>
   *
   * @param key The key of the property.
   * @param value The new value.
   * @return The previous value.
   */
  public final synchronized boolean setBooleanProperty(String key, boolean value) {
    boolean oldBoolean = getBooleanProperty(key);
    setProperty(key, (value ? Boolean.TRUE : Boolean.FALSE));
    return oldBoolean;
  }

  /**
   * Returns a property of the source.
   *
   * @param key The key of the property.
   * @return The property asociated with the key.
   */
  public final synchronized Object getProperty(String key) {
    synchronized(properties) {

      String label = key.intern();

      if(label == LOOPBACK_KEY) {
        // Not readable, falls through to the exception

      // Return AGC status
      } else if (label == AGC_KEY) {

        int status;

        checkError(status = voiceEngine.getAGCStatus());

        // The engine status is autoboxed to a Boolean: any positive status reads as true.
        return status > 0;

      // Return VAD status
      } else if (label == VAD_KEY) {

        int status;

        checkError(status = voiceEngine.getVADStatus(channel));
        
        // When the engine reports the feature off, 0 is returned whatever mode is stored.
        // Otherwise the stored mode is returned, which may differ from what the engine actually
        // uses.
        if(status == 0) {
        	return new Integer(0);
        } else {
        	return (Integer)properties.get(key);
        }
      // Return NR status
      } else if (label == NR_KEY) {

        int status;

        checkError(status = voiceEngine.getNRStatus());
          
        if(status == 0) {
        	return new Integer(status);
        } else {
        	return (Integer)properties.get(key);
        }  
        
      // Return EC status
      } else if (label == EC_TYPE_KEY) { 

        int status;

        checkError(status = voiceEngine.getECStatus());
         
        if(status == 0) {
        	return new Integer(status);
        } else {
        	return (Integer)properties.get(key);
        }
      // Return EC status
      } else if (label == EC_MODE_KEY) { 

        int status;

        checkError(status = voiceEngine.getECStatus());
         
        // This returns the engine status as it is, not the stored mode. After setting mode 1, the
        // value read back is the engine's value, 2 when the engine reports what it was given.
        return new Integer(status);

      // Return the max send bitrate
      } else if(label == MAX_BITRATE_KEY) {

        Integer i = (Integer)properties.get(key);

        if(i == null) return new Integer(0);
        return i;

      // Return codec restrictions and rtp packet format config
      } else if(
        label == PT_RESTRICTIONS_KEY ||
        label == CODEC_RESTRICTIONS_KEY ||
        label == SSRC_KEY ||
        label == CNAME_KEY ||
        label == RTCP_ENABLE_KEY ||
        label == PTT_ENABLE_KEY ||
        label == BW_MANAGER_ENABLE_KEY ||
        label == SEND_CODEC_KEY) {

        return properties.get(key);
      }
    }

    throw new NumberFormatException("Property " + key + " not found.");
  }

  /**
   * Returns an integer property of the source.
   *
   * <p>If the media object can't be translated to an integer value, an
   * exception will be thrown. If the object was not set, an exception will
   * also be thrown.</p>
   *
   * @param key The key of the property.
   * @return The property asociated with the key.
   */
  public final synchronized int getIntProperty(String key) {
    Object intObj = getProperty(key);

    if(intObj == null || !(intObj instanceof Integer))
      throw new NumberFormatException("Property not found or value not an integer.");

    return ((Integer)intObj).intValue();
  }

  /**
   * Returns a boolean property of the source.
   *
   * <p>If the media object can't be translated to an boolean value, an
   * exception will be thrown. If the object was not set, an exception will
   * also be thrown.</p>
   *
   * @param key The key of the property.
   * @return The property asociated with the key.
   */
  public final synchronized boolean getBooleanProperty(String key) {
    Object boolObj = getProperty(key);

    if(boolObj == null || !(boolObj instanceof Boolean))
      throw new NumberFormatException("Property not found or value not a boolean.");

    return ((Boolean)boolObj).booleanValue();
  }
  
  /**
   * Opens a source to be associated with this device.
   *
   * @param id The identification number of the source.
   * @return The source with the given id.
   */
  public final Source openSource(int id) {

    synchronized(sourcesById) {

      // probeKey is shared and mutated, so it is only touched while holding the sourcesById lock.
      probeKey.id = id;
      Source source;

      // Do nothing of the source already exist
      if((source = (Source)sourcesById.get(probeKey)) != null) {
        return source;
      }

      // A new source starts enabled, with no packets sent. Its playout channel is created later by
      // startSourcePlayout.
      source = new SourceState();

      // Register the new source with its map entry
      SourceEntry entry = new SourceEntry();
      entry.id = probeKey.id;
      entry.source = source;
      source.id = probeKey.id;
      source.entry = entry;
      source.packetsSent = 0;
      source.enabled = true;
      sourcesById.put(entry, source);
      return source;
    }
  }
  
  /**
   * Removes a given source with a specified ID.
   *
   * <p>If the source is found, the device releases the associated object
   * and returns it.
   *
   * @param id The identification number of the source.
   * @return The source with SSRC or null if not found.
   */
  public final Source removeSource(int id) {

    // Initialize variables
    Source source;

    synchronized(sourcesById) {
      // Try to find the source
      probeKey.id = id;

      source = (Source)sourcesById.remove(probeKey);
    }

    // If found, stop playout from this source
    if(source != null) {
      // Playout is stopped outside the map lock; the source is already unreachable through the map
      // by then.
      stopSourcePlayout(source);
    }

    return source;
  }

  /**
   * Finds a given source with a specified ID.
   *
   * @param id The identification number of the source.
   * @return The source with ID or null if not found.
   */
  public final Source findSource(int id) {

    // probeKey is shared and mutated, so it is only touched while holding the sourcesById lock.
    synchronized(sourcesById) {

      // Try to find the source
      probeKey.id = id;
      Source found = (Source)sourcesById.get(probeKey);

      return found;
    }
  }

  /**
   * Returns all interface sources associated with this device.
   *
   * @return The sources available.
   */
  public final Source[] getSources() {
    synchronized(sourcesById) {
      return (Source[])sourcesById.values().toArray(new Source[sourcesById.size()]);
    }
  }

  /**
   * Checks if a given source is related to this device.
   *
   * @param id The identification number of the source.
   * @return True if found.
   */
  public final boolean hasSource(int id) {

    synchronized(lookupKey) {

      // Try to find the source
      lookupKey.id = id;
      return sourcesById.containsKey(lookupKey);
    }
  }

  /**
   * Stops any existing playout from a specified source.
   *
   * <p>This does not disable the source, but just stops any active
   * playout from it.</p>
   *
   * @param id The identification number of the source.
   */
  public final void stopSource(int id) {

    Source source;

    synchronized(sourcesById) {

      // Try to find the source
      probeKey.id = id;
      source = (Source)sourcesById.get(probeKey);
    }

    // If found, stop playout from this source
    if(source != null)
      stopSourcePlayout(source);
  }

  /**
   * Enables or disables a source of the receiving device.
   *
   * @param enabled If the source is to be enabled or not.
   * @param id The identification number of the source.
   */
  public final void setSourceEnabled(boolean enabled, int id) {

    Source source;

    synchronized(sourcesById) {

      // Try to find the source
      probeKey.id = id;
      source = (Source)sourcesById.get(probeKey);

      // If found mark as enabled or not
      if(source == null) return;
      // A disabled source keeps its entry, and it is skipped when playouts restart after a device
      // change.
      source.enabled = enabled;
    }

    // If disabled, also stop playout from this source
    if(!enabled) {
      stopSourcePlayout(source);
    }
  }

  /**
   * Checks if a given source with a specific ID is enabled.
   *
   * @param id The identification number of the source.
   * @return True is enabled.
   */
  public final boolean isSourceEnabled(int id) {

    synchronized(sourcesById) {

      // Try to find the source
      probeKey.id = id;
      Source player = (Source)sourcesById.get(probeKey);

      return player != null && player.enabled;
    }
  }
  
  /**
   * Selects an appropirate codec depending on the specified max bitrate property
   * for this device.
   *
   * @param bitrate The bit rate target to select codec for.
   */
  public final void selectCodec(int bitrate) {

    // Extract the bitrate limit if given
    Integer maxBitrateProp = (Integer)getProperty(MAX_BITRATE_KEY);
    // getProperty never returns null for MAX_BITRATE_KEY (an unset value reads as 0), so unboxing
    // here does not fail. With a maximum of 64000, a request of 200000 becomes 64000 and selects
    // iSAC. With no maximum, a request of 0 or less becomes MAX_IPCMWB_BITRATE and selects iPCM-wb
    // unless it is restricted.
    if(maxBitrateProp > 0 && bitrate > maxBitrateProp) bitrate = maxBitrateProp;
    else if(bitrate <= 0) bitrate = MAX_IPCMWB_BITRATE;

    // The restriction list is checked against PT_IPCMWB (97) for iPCM-wb and PT_ISAC_CODEC (103)
    // for iSAC. Those are the values a restriction string must contain to exclude them. The iLBC
    // fallback is never subject to restrictions, so some codec is always chosen.
    if(bitrate >= MAX_IPCMWB_BITRATE && !containsPayloadType(restrictedPayloadTypes, PT_IPCMWB)) {

      // The engine is called only when the payload type actually changes. Repeated selections of
      // the same codec leave targetBitrate at the value from the first switch. sendPayloadType
      // starts at -1, so the first selection always reaches the engine.
      synchronized(voiceEngine) {

        // Select a new codec atomically
        if(sendPayloadType != 98) {

          // Use the selected send codec instead
          checkError(voiceEngine.setSendCodec(channel, findCodec(98)));
          targetBitrate = bitrate;

          sendPayloadType = 98;
        }
      }

    } else
    if(bitrate >= ISAC_BITRATE && !containsPayloadType(restrictedPayloadTypes, PT_ISAC_CODEC)) {

      synchronized(voiceEngine) {

        // Select a new codec atomically
        if(sendPayloadType != PT_ISAC_SEND) {

          // Use the selected send codec instead
          checkError(voiceEngine.setSendCodec(channel, findCodec(PT_ISAC_SEND)));
          targetBitrate = bitrate;

          sendPayloadType = PT_ISAC_SEND;
        }
      }

    } else {

      synchronized(voiceEngine) {

        // Select a new codec atomically
        if(sendPayloadType != PT_ILBC_SEND) {

          // Use the selected send codec instead
          checkError(voiceEngine.setSendCodec(channel, findCodec(PT_ILBC_SEND)));
          targetBitrate = bitrate;

          sendPayloadType = PT_ILBC_SEND;
        }
      }
    }

  }

  /**
   * Returns the send bitrate for this source.
   *
   * @return The send bitrate for this source.
   */
  public final int getSendBitrate() {

    VoiceEngine.Codec codec = new VoiceEngine.Codec();

    synchronized(voiceEngine) {
      checkError(voiceEngine.getCurrentSendCodec(channel, codec));
    }

    // The rate reported for the three wideband and low-rate codecs is a fixed constant, not
    // codec.rate. For iPCM-wb it is 120000 even though the table holds 80000, and for iLBC it is
    // 16000 against 13300. Callers that compare against a limit see these constants: setting a
    // maximum of 100000 while iPCM-wb is active gives 120000 > 100000 and triggers a reselection.
    switch(codec.pt) {

      case 98:
        return MAX_IPCMWB_BITRATE;

      case PT_ISAC_SEND:
        return ISAC_BITRATE;

      case PT_ILBC_SEND:
        return ILBC_BITRATE;

      default:
        return codec.rate;
    }
  }

  /**
   * Returns the names of the input and the output device of the mixer in use.
   *
   * @return The device names, none without a mixer.
   */
  public final String[] getDeviceNames() {

    MixerControl mixer = audioAgent.getMixerControl();
    if(mixer == null) return new String[0];
    return new String[] {mixer.getInputDeviceName(mixer.getCurrentInputDevice()),
                         mixer.getOutputDeviceName(mixer.getCurrentOutputDevice())};
  }

  /**
   * The send codec follows the bitrate given to selectCodec.
   *
   * @return Always true.
   */
  public final boolean supportsBitrateControl() {
    return true;
  }

  /**
   * Sets the transport for all outgoing media from this device.
   *
   * @param transport The SendTransport implementation.
   */
  public final void setSendTransport(SendTransport transport) {
    sendTransport.setNextTransport(transport);
  }

  /**
   * Delivers media data from a given source.
   *
   * <p>Notice that the offset has to be passed to this method.</p>
   *
   * @param id The sender identification number.
   * @param data The incoming data.
   * @param offset The byte offset of the incoming data.
   * @param length The length of the incoming data.
   */
  public final void receiveRtp(int id, byte[] data, int offset, int length) {

    if(receiveActive) {

      // Make sure the source is started, get and update its state atomically
      SourceState readState = (SourceState)findSource(id);
      if(readState == null) return;
      // A source without volume control, or one whose channel creation failed, keeps channel -1
      // and is retried on every packet.
      startSourcePlayout(readState);

      // Send the packet to voice engine
      // The engine reads the packet from the start of the array
      byte[] packet = data;
      if(offset != 0) {
        packet = new byte[length];
        System.arraycopy(data, offset, packet, 0, length);
      }

      synchronized(voiceEngine) {
        voiceEngine.receivedRTPPacket(readState.channel, packet, length, 0);
      }

      // Extract the RTP timestamp and last received time
      synchronized(readState) {
        // Bytes 4 to 7 of the RTP header, counted from offset, hold the 32-bit timestamp, which is
        // stored in sequence. The packet must therefore be at least eight bytes long from offset.
        readState.sequence = ((data[offset+4] & 0xff) << 24) |
                             ((data[offset+5] & 0xff) << 16) |
                             ((data[offset+6] & 0xff) << 8) |
                             ((data[offset+7] & 0xff));

        readState.lastReceived = System.currentTimeMillis();
      }
    }
  }

  /**
   * Delivers control data from a given source.
   *
   * <p>Notice that the offset has to be passed to this method.</p>
   *
   * @param id The sender identification number.
   * @param data The incoming data.
   * @param offset The byte offset of the incoming data.
   * @param length The length of the incoming data.
   */
  public final void receiveRtcp(int id, byte[] data, int offset, int length) {

    if(receiveActive) {
      Source readState = findSource(id);

      // Unlike RTP, control packets never start playout; they are dropped for unknown sources and
      // for sources without a channel.
      if(readState != null && readState.channel >= 0) {

        synchronized(voiceEngine) {

          // Send the packet to voice engine
          voiceEngine.receivedRTCPPacket(readState.channel, data, length, 0);
        }
      }
    }
  }
  
  /**
   * Plays a given audio clip to the user.
   *
   * <p>If a playout of the given audio clip is already in progress, or the
   * clip is being recorded, this method does nothing.</p>
   *
   * @param clip The audio clip to be played.
   */
  public final void playClip(final AudioClip clip) {

    if(!hasVolumeControl) return;

    // This local channel is the clip's own playback channel and shadows the device's recording
    // channel.
    int channel;

    synchronized(clipLock) {

      // A clip already playing, or being recorded, is ignored. Because the check and the start
      // share clipLock, the same clip cannot be started twice.
      if(isClipPlaying(clip) || isRecording(clip)) return;

      // Create a VoiceEngine input stream reading from the clip
      VoiceEngine.InStream dataIntputStream = new VoiceEngine.InStream() {

        public int read(byte[] buf, int off, int len) {
          int bytesRead = clip.read(buf, off, len);
          // At the end of a non-looping clip, reading returns 0 or less. That stops the clip,
          // deletes its channel and closes it. A looping clip keeps being read.
          if(bytesRead <= 0 && !clip.isLooping()) {
            stopClip(clip);
            close();
          }

          return bytesRead;
        }

        public void close() {
          clip.close();
        }
      };

      // Open the clip for playback
      clip.rewind();

      // Create play back channel
      synchronized(voiceEngine) {
        // The playback channel is created, started and registered under the engine lock. If a step
        // fails, checkError throws, and the clip is not entered in clipChannels.
        channel = voiceEngine.createChannel();
        checkError(channel);
        try {
          checkError(voiceEngine.startPlayout(channel));

          // played once; a looping clip keeps the stream going itself
          checkError(voiceEngine.playPCM(channel,
                                                            dataIntputStream,
                                                            1,
                                                            1.0f));
        } catch(RuntimeException re) {
          voiceEngine.deleteChannel(channel);
          throw re;
        }

        // Put channel in list of current clips
        clipChannels.put(clip, new Integer(channel));
      }

      volumeHandler.setPlaying(true, channel);
    }

    // Notify event listeners after playback started
    AudioEvent evt = new AudioEvent(this, 524289);
    evt.setAttribute(AudioEvent.AUDIO_CLIP, clip);
    eventDispatcher.dispatch(evt);

    return;
  }

  /**
   * Stops playout of a given audio clip.
   *
   * @param clip The clip that should no longer be played.
   */
  public final void stopClip(AudioClip clip) {


    int channel = -1;

    synchronized(clipLock) {

      if(!isClipPlaying(clip)) return;

      // Remember this channel and remove from list of current clips
      channel = ((Integer)clipChannels.get(clip)).intValue();
      // The entry is removed before the engine calls. If stopping or deleting fails, the clip
      // already counts as not playing.
      clipChannels.remove(clip);

      // Stop and close playout and the channel
      synchronized(voiceEngine) {
        checkError(voiceEngine.stopPlayingFile(channel));
        checkError(voiceEngine.deleteChannel(channel));
      }

      volumeHandler.setPlaying(false, channel);
    }

    // Notify event listeners once playback finished and the channel deleted
    AudioEvent evt = new AudioEvent(this, 524290);
    evt.setAttribute(AudioEvent.AUDIO_CLIP, clip);
    eventDispatcher.dispatch(evt);

    return;
  }

  /**
   * Checks if a given audio clip is currently being played.
   *
   * @param clip The clip in question.
   * @return True if the clip is being played.
   */
  public final boolean isClipPlaying(AudioClip clip) {

    return clipChannels.containsKey(clip);
  }

  /**
   * Records the audio on the microphone into the audio clip.
   *
   * @param clip The clip that should be used for this playout.
   */
  public final void recordClip(final AudioClip clip) {

    // Only one recording runs at a time: isRecording(null) refuses while any clip records. The
    // same clip also cannot be recorded while it plays.
    synchronized(clipLock) {

      // Abort while already playing or recording
      if(isClipPlaying(clip) ||
         isRecording(null)) return;

      // Create a VoiceEngine output stream writing into the clip
      final VoiceEngine.OutStream dataOutputStream = new VoiceEngine.OutStream() {
         
         public boolean write(byte[] buf, int off, int len) {
           return clip.write(buf, off, len);
         }

         public void close() {
           clip.close();
         }
       };

      // Open clip for writing
      clip.clear();

      // Start recording from the microphone
      synchronized(voiceEngine) {
        checkError(voiceEngine.startRecordingMicrophone(dataOutputStream, null));
      }

      volumeHandler.setRecording(true);
      recordingClips.add(clip);
    }

    // Notify event listeners when recording is started
    AudioEvent evt = new AudioEvent(this, 524292);
    evt.setAttribute(AudioEvent.AUDIO_CLIP, clip);
    eventDispatcher.dispatch(evt);

    return;
  }

  /**
   * Stops recording of the first recording audio clip.
   */
  public final void stopRecording() {

    AudioClip clip;

    synchronized(clipLock) {

      if(recordingClips.size() <= 0) return;

      // The list holds at most one clip, because recordClip refuses while another is recording.
      clip = (AudioClip)recordingClips.remove(0);

      // Stop recording from the microphone
      synchronized(voiceEngine) {
        checkError(voiceEngine.stopRecordingMicrophone());
      }

      volumeHandler.setRecording(false);
    }

    // Notify event listeners when recording finished
    AudioEvent evt = new AudioEvent(this, 524296);
    evt.setAttribute(AudioEvent.AUDIO_CLIP, clip);
    eventDispatcher.dispatch(evt);

    return;
  }

  /**
   * Checks if a given audio clip is currently being recorded.
   *
   * @param clip The clip in question or null to report on any (boolean).
   * @return True if the clip is being recorded.
   */
  public final boolean isRecording(AudioClip clip) {

    synchronized(clipLock) {
      // A null clip asks whether any clip is recording.
      if(clip == null)
        return recordingClips.size() > 0;

      else
        return recordingClips.contains(clip);
    }
  }

  /**
   * Adds an audio event listener to the device.
   *
   * @param listener The listener.
   */
  public final void addEventListener(AudioEventListener listener) {

    if(eventDispatcher != null)
      eventDispatcher.addListener(listener);
  }

  /**
   * Removes an event listener from the device.
   *
   * @param listener The listener.
   */
  public final void removeEventListener(AudioEventListener listener) {

    if(eventDispatcher != null)
      eventDispatcher.removeListener(listener);
  }

  /**
   * Returns the version number of this object's implementation.
   *
   * @return The version number of this object's implementation.
   */
  public final double getVersion() {

    String revision = "$Revision: 1.64 $";
    // The substring between index 10 and the last character of "$Revision: 1.64 $" is " 1.64 ".
    // Double parsing trims the spaces, giving 1.64.
    return (new Double(revision.substring(10, revision.length()-1))).doubleValue();
  }

  /**
   * Returns the name of the provider of this object's implementation.
   *
   * @return The name of this media interface.
   */
  public final String getName() {

    return "Acme Audio Device";
  }

  /**
   * Returns a short description of the MediaInterface.
   *
   * @param prefix The indentation prefix.
   * @return A short description of the MediaInterface.
   */
  public final String getDescription(final String prefix) {

    // A null prefix gives no indentation; otherwise the continuation lines are indented two spaces
    // deeper than the prefix.
    String indent = prefix == null ? "" : (prefix+"  ");
    return "The Audio Device is a high level abstraction\n" +
           indent + "provding functionality for interfacing the\n" +
           indent + "Acme client to any installed audio devices.";
  }

  /**
   * Dumps the state of this device to the specified output stream
   *
   * @param out The output stream to hold the dump string.
   * @param prefix The indentation prefix.
   */
   public final void dump(StringBuffer out, String prefix) {

    // The flag toggles on every call, including calls with a null buffer.
    dumping = !dumping;

    if(out == null) return;
    prefix += "  ";
    out.append(prefix);
    out.append(getName());
    out.append(' ');
    out.append(getVersion());
    out.append('\n');
    prefix += "  ";
    out.append(prefix);
    out.append("+ ");
    out.append(getClass().getName());
    out.append('@');
    out.append(hashCode());
    out.append('\n');
    out.append(prefix);
    out.append("+ ");
    out.append(getDescription(prefix));
    out.append('\n');
    out.append(prefix);
    out.append("+ device open: ");
    out.append(deviceOpen);
    out.append('\n');
    out.append(prefix);
    out.append("+ send enabled: ");
    out.append(sendActive);
    out.append('\n');
    out.append(prefix);
    out.append("+ recv enabled: ");
    out.append(receiveActive);
    out.append('\n');
    out.append(prefix);
    out.append("+ send bitrate: ");
    out.append(getSendBitrate());
    out.append('\n');
    out.append(prefix);
    out.append("+ target bitrate: ");
    out.append(targetBitrate);
    out.append('\n');
    out.append(prefix);
    out.append("+ send codec: ");
    final VoiceEngine.Codec codec = new VoiceEngine.Codec();

    synchronized(voiceEngine) {
      checkError(voiceEngine.getCurrentSendCodec(channel, codec));
    }

    out.append(codec);
    out.append('\n');
    out.append(prefix);
    out.append("+ payload type: ");
    out.append(sendPayloadType);
    out.append('\n');
    out.append(prefix);
    out.append("+ recording channel: ");
    out.append(channel);
    out.append('\n');
    out.append(prefix);
    out.append("+ restricted payload types: ");

    // Add a valid payload type string
    if(restrictedPayloadTypes != null && restrictedPayloadTypes.length > 0) {
      for(int i=0;i<restrictedPayloadTypes.length;i++) {
        out.append(restrictedPayloadTypes[i]);
        if(i < restrictedPayloadTypes.length-1)
          out.append(", ");
      }
      out.append('\n');
    } else
      out.append("none\n");

    out.append(prefix);
    out.append("+ input device id/index: ");
    out.append(inputDeviceId);
    out.append('\n');
    out.append(prefix);
    out.append("+ output device id/index: ");
    out.append(outputDeviceId);
    out.append('\n');
    out.append(prefix);
    out.append("+ properties:");

    // Add properties for the sources
    if(properties != null) {
      out.append('\n');

      synchronized(properties) {
        for(Enumeration e = properties.keys(); e.hasMoreElements();) {
          String key = (String)e.nextElement();
          out.append(prefix);
          out.append("    ");
          out.append(key);
          out.append(" = ");
          out.append(properties.get(key));
          out.append('\n');
        }
      }
    } else
      out.append(" null\n");

    out.append(prefix);
    out.append("+ audio clips (play): ");

    // Add list of maintained available clips playing
    Enumeration clips = clipChannels.keys();

    if(clips.hasMoreElements()) {

      for(;clips.hasMoreElements();) {
        out.append(prefix);
        out.append("  ");
        out.append(clips.nextElement());
        out.append('\n');
      }

      out.append('\n');
    } else
      out.append("none\n");

    out.append(prefix);
    out.append("+ audio clips (rec): ");

    // Add list of clips being recorded
    clips = recordingClips.elements();

    if(clips.hasMoreElements()) {

      for(;clips.hasMoreElements();) {
        out.append(prefix);
        out.append("  ");
        out.append(clips.nextElement());
        out.append('\n');
      }

      out.append('\n');
    } else
      out.append("none\n");

    out.append(prefix);
    out.append("+ audio agent: ");
    out.append(audioAgent != null ? audioAgent.getClass().getName()+"@"+audioAgent.hashCode() : "null");
    out.append('\n');
    out.append(prefix);
    out.append("+ send transport: ");
    out.append(sendTransport);
    out.append('\n');
    out.append(prefix);
    out.append("+ bandwidth manager:");

    // Add the content of the bandwidth manager
    if(bandwidthManager == null) {
      out.append(" null\n");

    } else {
      out.append('\n');
      bandwidthManager.dumpState(out, prefix+"  ");
    }

    out.append(prefix);
    out.append("+ event dispatcher:");

    // Add the content of the event dispatcher
    if(eventDispatcher != null) {
      out.append('\n');
      eventDispatcher.appendDebugInfo(out, prefix+"  ");

    } else
      out.append(" null\n");

    out.append(prefix);
    out.append("+ volume handler:");

    // Add the content of the volume handler
    if(volumeHandler != null) {
      out.append('\n');
      volumeHandler.dump(out, prefix+"  ");

    } else
      out.append(" null\n");

    out.append(prefix);
    out.append("+ sources:");

    // Add the content of the source states
    Source[] sources = getSources();

    for (int i=0; i< sources.length; i++) {

      out.append('\n');
      out.append(prefix);
      out.append("    ");
      out.append("id: ");
      out.append(sources[i].id);
      out.append('\n');
      out.append(prefix);
      out.append("    ");
      out.append("channel: ");
      out.append(sources[i].channel);
      out.append('\n');
      out.append(prefix);
      out.append("    ");
      out.append("packets sent: ");
      out.append(sources[i].packetsSent);
      out.append('\n');
      out.append(prefix);
      out.append("    ");
      out.append("enabled: ");
      out.append(sources[i].enabled);
      out.append('\n');
    }
  }

  /**
   * Stops the background services of the event dispatcher and the
   * bandwidth manager.
   */
  public final void stopServices() {

    if(eventDispatcher != null) {
      eventDispatcher.reset();
    }

    if(bandwidthManager != null)
      bandwidthManager.setActive(false);
  }

  /**
   * Makes sure the audio device is disposed.
   */
  public final synchronized void dispose() {

    synchronized(voiceEngine) {

      // Errors from close are printed and swallowed so that the send transport and the channel are
      // still released.
      try {
        // Disable sending and receiving and make sure all background threads ended
        this.close();

      } catch (Throwable t) {
        t.printStackTrace();
      }

      // Remove send transport
      checkError(voiceEngine.setSendTransport(channel, null));

      // Close all channels and dispose voice engine
      checkError(voiceEngine.deleteChannel(channel));
      // After this, voiceEngine is null and the channel is -1, so the device cannot be opened
      // again.
      channel = -1;
      voiceEngine.dispose();
      voiceEngine = null;
    }
  }

  /** 
   * Keeps the receive state of a source. 
   */
  class SourceState extends AudioDevice.Source {

    public int sequence;
    public long lastReceived;
    public long minDelay;
    public int delayEstimate = -1;

    public String toString() {

      StringBuffer buf = new StringBuffer();
      buf.append(this.getClass().getName());
      buf.append('@');
      buf.append(hashCode());
      buf.append('[');
      buf.append("id=");
      buf.append(id);
      buf.append(", ch=");
      buf.append(channel);
      buf.append(", enable=");
      buf.append(enabled);
      buf.append(']');
      return buf.toString();
    }
  }

  /**
   * Starts playout of an existing source. 
   *
   * @param source The source to be used to choose channel for playout. 
   */
  private final synchronized void startSourcePlayout(Source source) {

    // Nothing to do without volume control
    if(!hasVolumeControl) return;

    // Does the stream already exist?
    if(source.channel < 0) {

      // The whole setup runs under the engine lock, and the source gets its channel only after all
      // steps succeed. On failure it keeps -1 and is retried with the next packet.
      synchronized(voiceEngine) {

        int channel = -1;
        try {
          // Setup voiceengine for the new stream, by creating a channel, set incomming payloads
          channel = voiceEngine.createChannel();
          checkError(channel);

          // Register all codecs as receive payload types
          registerRecPayloads(voiceEngine, channel);

          // Choose playout mode to use
          if(getBooleanProperty(PTT_ENABLE_KEY)) {
            checkError(voiceEngine.startPTTPlayout(channel));
          } else {
            checkError(voiceEngine.startPlayout(channel));
          }

          // Associate channel with this source
          source.channel = channel;
          ((SourceEntry)source.entry).channel = channel;

        } catch(Exception ex) {
          if(channel >= 0) voiceEngine.deleteChannel(channel);
          ex.printStackTrace();
          ErrorMessage.showErrorMessage(null,
                                        ERROR_HEADER,
                                        ERROR_MESSAGE,
                                        "");
          // The error is reported to the user and the controller is disabled. No exception reaches
          // receiveRtp.
          if (audioAgent != null && audioAgent.getController()!=null)
            audioAgent.getController().setEnabled(false);
        }
      }
    }
  }

  /**
   * Stops playout of an existing source. 
   *
   * @param source The source to be used to choose channel for playout. 
   */
  private final void stopSourcePlayout(Source source) {

    // The check makes stopping idempotent: a source without a channel is left as it is. Both the
    // source and its map entry are reset to -1.
    synchronized(voiceEngine) {

      // Does the stream already exist?
      if(source.channel >= 0) {

        // Close playout
        checkError(voiceEngine.stopPlayout(source.channel));
        checkError(voiceEngine.deleteChannel(source.channel));

        // Disassociate channel with this source
        source.channel = -1;
        ((SourceEntry)source.entry).channel = -1;
      }
    }
  }

  
  /**
   * Registers all known codecs as receive types on the specified channel.
   */
  private static final void registerRecPayloads(VoiceEngine voiceEngine, int channel) {

    for(int i=0; i<codecs.length; i++) {
      voiceEngine.setRecPayloadType(channel, codecs[i]);
    }
  }
  
  
  /**
   * Converts the specified send payload type to a receive codec type. 
   *
   * @param payloadType The payload type to convert (send codec).
   * @return The converted receive payload type or 'payloadType'.
   */
  private static final int toRecPayloadType(int payloadType) {

    // This mapping fixes the pt values in the codec table and so the numbers findCodec,
    // setSendCodec and getSendBitrate work with. PT_IPCMWB gives 98, PT_ISAC_CODEC gives 101,
    // PT_ILBC_CODEC gives 100 and PT_CN gives 99. So findCodec(98), findCodec(PT_ISAC_SEND) and
    // findCodec(PT_ILBC_SEND) find the iPCM-wb, iSAC and iLBC entries. Values without a case, such
    // as 0, 3 and 5, are returned unchanged.
    switch(payloadType) {

      case PT_CN: return 99;

      case PT_IPCMWB: return 98;

      case PT_ILBC_SEND:
      case PT_ISAC_SEND:
        return PT_IPCMWB;

      case PT_ILBC_CODEC: return PT_ILBC_SEND;

      case PT_ISAC_CODEC: return PT_ISAC_SEND;

      case PT_DVI4_SRC: return 5;
    }

    // Most other codecs have equal send and recv codec PT values
    return payloadType;
  }

  /** 
   * Helper method to check if one of the values in an integer array is equal to a 
   * specified input value. 
   *
   * @param buffer A buffer containing a list of integer values.
   * @param item The value to check for.
   * @return True if the buffer contains the item, false otherwise.
   */
  private static final boolean containsPayloadType(int[] buffer, int item) {

    for(int i=0; i<buffer.length; i++) {
      if(buffer[i] == item) return true;
    }

    return false;
  }

  /**
   * Helper method to find a codec given the payload type value. 
   *
   * @param payloadType The payload type value.
   * @return The codec found or null if not found.
   */
  private static final VoiceEngine.Codec findCodec(int payloadType) {

    for(int i=0; i<codecs.length; i++) {
      if(codecs[i].pt == payloadType) return codecs[i];
    }

    return null;
  }

  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  //                          Ve audio in/audio out                   //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////

  /** Recording device id & play back device id values. */
  private int outputDeviceId = -1;
  private int inputDeviceId = -1;

  /**
   * Returns the input level reported by the voice engine.
   * 
   * @return The input level.
   */
  public final synchronized int getInputLevel() {

    return voiceEngine.getInputLevel();
  }

  /**
   * Returns the output level of the specified channel.
   * 
   * @param outputDeviceId The channel to be read.
   * @return The output level.
   */
  public final synchronized int getOutputLevel(int outputDeviceId) {

    return voiceEngine.getOutputLevel(outputDeviceId);
  }

  /**
   * Handles events for this object.
   *
   * @param event The Audio Event object.
   */
  public final synchronized void handleEvent(AudioEvent event) {

    int ret = 0;
    boolean oldSendValue = false;

    switch(event.getType()) {

      // Changes the input device while sending
      case 131073:

        synchronized(voiceEngine) {

          // Playout is stopped and sending paused before the device switch, but channels are kept,
          // so restartPlayouts can start the same channels again.
          stopPlayouts();

          // Disable sending while changing device
          oldSendValue = isSendEnabled();

          try {
            setSendEnabled(false);

          } catch(RuntimeException re) {
            // If disabling fails, sending is considered stopped anyway.
            sendActive = false;
            re.printStackTrace();
          }

          final Integer newInputDeviceId = (Integer)event.getAttribute(AudioEvent.INDEX);
          // Sends and receives are stopped so this can be done safely.
          ret = voiceEngine.setSoundDevices(newInputDeviceId.intValue(),
                                            outputDeviceId,
                                            false);
          // Playout and the send state are restored before the result is checked, so a failed
          // switch still resumes audio. The new device id is saved only if checkError does not
          // throw.
          restartPlayouts();

          // Restore the previous send state
          try {
            setSendEnabled(oldSendValue);

          } catch(RuntimeException re) {
            sendActive = false;
            re.printStackTrace();
          }

          // Check for error
          checkError(ret);

          // Save the new input device id/index
          inputDeviceId = newInputDeviceId.intValue();
        }
        break;

      // Changes the output device while sending
      case 131076:

        synchronized(voiceEngine) {

          stopPlayouts();

          oldSendValue = isSendEnabled();

          // Disable sending while changing device
          try {
            setSendEnabled(false);

          } catch(RuntimeException re) {
            re.printStackTrace();
          }

          final Integer newOutputDeviceId = (Integer)event.getAttribute(AudioEvent.INDEX);
          // Sends and receives are stopped so this can be done safely.
          ret = voiceEngine.setSoundDevices(inputDeviceId,
                                            newOutputDeviceId.intValue(),
                                            false);
          restartPlayouts();

          try {

            // Restore the previous send state
            setSendEnabled(oldSendValue);

          } catch(RuntimeException re) {
            // If restoring fails, sending is considered stopped.
            sendActive = false;

            re.printStackTrace();
          }

          // Check for error
          checkError(ret);

          // Save the new output device id/index
          outputDeviceId = newOutputDeviceId.intValue();
        }
        break;

      default:
    }

    return;
  }

  /** Stops playouts on sources */
  private final void stopPlayouts() {

    Source[] sources = getSources();
    int ret = 0;

    // Receives are stopped so this can be done safely.
    for(int j=0; j<sources.length; j++) {

      if(sources[j].channel >= 0) {
        // Each failure is printed and the loop goes on with the next source.
        ret = voiceEngine.stopPlayout(sources[j].channel);

        try {

          checkError(ret);

        } catch(RuntimeException re) {
          System.err.println("*** ERROR: Start playout failed for source " +
                             sources[j] +
                             " .");

          re.printStackTrace();
        }
      }
    }
  }

  /** Restarts playouts on sources */
  private final void restartPlayouts() {

    // Return if there is no volume control
    if(!hasVolumeControl) return;

    Source[] sources = getSources();
    int ret = 0;

    // Choose playout mode to use
    if(getBooleanProperty(PTT_ENABLE_KEY)) {

      // Sends and receives are stopped so this can be done safely.
      for(int i=0; i<sources.length; i++) {

        // Disabled sources stay silent after a device change; the playout mode follows the current
        // push-to-talk property.
        if(!sources[i].enabled) continue;
        if(sources[i].channel >= 0) {
          ret = voiceEngine.startPTTPlayout(sources[i].channel);

          try {

            checkError(ret);

          } catch(RuntimeException re) {
            System.err.println("*** ERROR: Start playout failed for source " +
                               sources[i] +
                               " .");

            re.printStackTrace();
          }
        }
      }

    } else {

      // Sends and receives are stopped so this can be done safely.
      for(int i=0; i<sources.length; i++) {

        if(!sources[i].enabled) continue;

        if(sources[i].channel >= 0) {
          ret = voiceEngine.startPlayout(sources[i].channel);

          try {

            checkError(ret);

          } catch(RuntimeException re) {
            System.err.println("*** ERROR: Start playout failed for source " +
                               sources[i] +
                               " .");

            re.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Gets the label. The label is a constant defined in
   * <code>RtpConstants</code>.
   *
   * @return <code>MEDIA_AUDIO</code>.
   */
  public String getLabel() {

    return RtpConstants.MEDIA_AUDIO;
  }

  /**
   * Checks if a source with the specified id is playing on a channel.
   *
   * @param id The identification number of the source.
   * @return True if and only if there is such a source with a channel.
   */
  public boolean hasOption(int id) {

    // True only while the source has a playout channel.
    Source as = findSource(id);
    return as != null && as.channel >= 0;
  }

  /**
   * Gets the last rtp format for this audio reicever source.
   *
   * @param id The identification number of the source.
   * @return The last rtp format or Integer.MIN_VALUE if unknown.
   */
  public int getOptionValue(int id) {

    // Integer.MIN_VALUE signals that no RTP source is registered for this id.
    RtpSource rtpSource = ChannelRegistry.getSource(new Integer(id), getLabel());

    if(rtpSource != null) return rtpSource.lastRtpFormat;

    return Integer.MIN_VALUE;
  }

  /**
   * Passes the last received RTP timestamp and the arrival time, adjusted
   * by the local delay, to the given time object.
   *
   * @param id The identification number of the source.
   * @param rtpSourceTime The object receiving the values.
   */
  public void setOption(int id, RtpSourceTime rtpSourceTime) {

    SourceState audioSource = (SourceState)findSource(id);

    if(audioSource != null && audioSource.channel >= 0) {

      // Set the values directly
      int seq;
      long lastReceived;

      synchronized(audioSource) {
        seq = audioSource.sequence;
        lastReceived = audioSource.lastReceived;
      }
 
      // Until an estimate is known, DEFAULT_DELAY is added: a packet received at time T is
      // reported as T + 20. With an estimate of 60, it is T + 60.
      int localDelay = DEFAULT_DELAY;
 
      if(audioSource.delayEstimate != -1)
        localDelay = audioSource.delayEstimate;
 
      rtpSourceTime.setValues(seq, lastReceived + localDelay);
 
      // Only when sync debugging is enabled
      if(SYNC_DEBUG) {
 
        // Update sync debug state object if it exists
        SyncState syncState;
 
        String realName;
 
        if((realName = ChannelRegistry.lookupChannelName(new Integer(id), getLabel())) != null) {
          syncState = SyncState.getInstance(realName);
 
          syncState.setField(12, audioSource.delayEstimate);
          syncState.setField(13, voiceEngine.getDelayEstimate(audioSource.channel));
        }
      }
    }
  }

  /**
   * Returns the ids of all enabled sources that have a channel.
   *
   * @return An array of source ids.
   */
  public int[] getValues() {

    synchronized(sourcesById) {
      Source[] sources = getSources();

      int[] vals = new int[sources.length];
      int added = 0;

      for(int i=0; i<sources.length; i++) {

        // If the source exists and is enabled
        if(sources[i] != null && sources[i].channel != -1 && sources[i].enabled)
          vals[added++] = sources[i].id;
      }

      // The array is trimmed to the sources that qualify. With three sources, one of them without
      // a channel, this returns two ids.
      if(added < vals.length) {
        int[] copy = new int[added];
        System.arraycopy(vals, 0, copy, 0, added);
        return copy;
      }

      return vals;
    }
  }

  /**
   * Sets the minimum playout delay of a source.
   *
   * @param id The identification number of the source.
   * @param delay The requested delay in milliseconds.
   */
  public void setValue(int id, long delay) {

    SourceState audioSource = (SourceState)findSource(id);

    if(audioSource != null && audioSource.channel >= 0) {

      // The engine's delay estimate is taken once per source. Estimates of 0 or less, or exactly
      // 1000, are ignored, and the call returns without applying the delay, so the next call tries
      // again. The requested delay is capped at MAX_DELAY. The engine is updated only if it
      // differs by 20 ms or more from the last value: from 100, a request of 115 is ignored, 125
      // is applied. minDelay starts at 0, so a first request under 20 ms is ignored.
      if(audioSource.delayEstimate == -1) {

        // Get the actual delay
        int delayEstimate = voiceEngine.getDelayEstimate(audioSource.channel);

        // Ignore estimates that are not positive or equal to 1000ms
        if(delayEstimate > 0 && delayEstimate != 1000) {

          // Update the delay estimate
          audioSource.delayEstimate = delayEstimate;
        } else return;
      }

      // Limit delays exceeding the max
      if(delay > MAX_DELAY) delay = MAX_DELAY;

      // Only update the voice engine if the delay changes at least 20ms
      if(Math.abs(audioSource.minDelay - delay) >= 20) {

        // Update min delay
        try {
          checkError(voiceEngine.setMinDelay(audioSource.channel, (int)delay));
          audioSource.minDelay = delay;

        } catch (Exception e) {

          System.err.println("AudioDeviceVe.setSyncDelay, " +
                             "ERROR calling setMinDelay("+delay+")");
        }
      }
    }
  }

  /**
   * Throws a RuntimeException describing the last voice engine error
   * if the given result is negative.
   *
   * @param error The result of a voice engine call.
   */
  private final void checkError(int error) {

    // Check for error
    if(error >= 0) return;

    String errorDescription = null;
    // A negative return only signals failure; the actual code comes from getLastError. Every
    // engine failure passed here surfaces as an unchecked RuntimeException.
    error = voiceEngine.getLastError();

    switch(error) {

      case 8001: errorDescription = "8001 - No port has been set for " +
                                    "listening/sending.";
                 break;

      case 8002: errorDescription = "8002 - Invalid channel number as " +
                                    "function input.";
                 break;

      case 8003: errorDescription = "8003 - This functionality is not included " +
                                    "in this version.";
                 break;

      case 8004: errorDescription = "8004 - The input list number is larger/smaller " +
                                    "than list size.";
                 break;

      case 8005: errorDescription = "8005 - The input variable is outside of " +
                                    "the allowed range.";
                 break;

      case 8006: errorDescription = "8006 - The input port number is outside " +
                                    "of the allowed range.";
                 break;

      case 8007: errorDescription = "8007 - The input payload name is not correct.";
                 break;

      case 8008: errorDescription = "8008 - The input frequency is not allowed.";
                 break;

      case 8009: errorDescription = "8009 - GThe input payload type is outside " +
                                    "of the allowed range or belongs to a codec " +
                                    "not supported";
                 break;

      case 8010: errorDescription = "8010 - The input packet size is not supported.";
                 break;

      case 8011: errorDescription = "8011 - Change of packet size during call is " +
                                    "not supported.";
                 break;

      case 8012: errorDescription = "8012 - VoiceEngine is already listening.";
                 break;

      case 8013: errorDescription = "8013 - The channel is not created yet.";
                 break;

      case 8014: errorDescription = "8014 - Conferencing is not supported in this " +
                                    "version.";
                 break;

      case 8015: errorDescription = "8015 - Failed to prepare header for recording " +
                                    "buffer.";
                 break;

      case 8016: errorDescription = "8016 - Failed to add buffer for recording.";
                 break;

      case 8017: errorDescription = "8017 - Failed to prepare header for playback " +
                                    "buffer.";
                 break;

      case 8018: errorDescription = "8018 - VoiceEngine is already sending.";
                 break;

      case 8019: errorDescription = "8019 - The input IP address is invalid.";
                 break;

      case 8020: errorDescription = "8020 - VoiceEngine is already playing.";
                 break;

      case 8021: errorDescription = "8021 - The input buffer is to small to hold " +
                                    "all version info.";
                 break;

      case 8022: errorDescription = "8022 - The input DTMF tone number is invalid.";
                 break;

      case 8023: errorDescription = "8023 - The input channels is not correct " +
                                    "(codec parameter).";
                 break;

      case 8024: errorDescription = "8024 - Setting a new payload type for " +
                                    "receiving failed.";
                 break;

      case 8025: errorDescription = "8025 - Encryption has not been initialized.";
                 break;

      case 8026: errorDescription = "8026 - VoiceEngine has not been initialized yet.";
                 break;

      case 8027: errorDescription = "8027 - DTMF tones cannot be sent until the " +
                                    "VoiceEngine has started sending media.";
                 break;

      case 8028: errorDescription = "8028 - VoiceEngine is not compiled to support " +
                                    "external transport protocol.";
                 break;

      case 8029: errorDescription = "8029 - VoiceEngine is compiled to support " +
                                    "external transport protocol and these calls have " +
                                    "no meaning.";
                 break;

      case 8030: errorDescription = "8030 - Sound card failure.";
                 break;

      case 8031: errorDescription = "8031 - Rate is not valid.";
                 break;

      case 8032: errorDescription = "8032 - RTP packet seems to be corrupt.";
                 break;

      case 8033: errorDescription = "8034 - Incoming timestamp parameter is out of " +
                                    "sequence.";
                 break;

      case 8034: errorDescription = "8036 - DTMF tone is still ongoing. " +
                                    "Wait 100ms and try again.";
                 break;

      case 9001: errorDescription = "9001 - Cannot bind the socket for receiving " +
                                    "RTCP packets.";
                 break;

      case 9002: errorDescription = "9002 - Cannot set microphone level. " +
                                    "Sound card problem.";
                 break;

      case 9003: errorDescription = "9003 - Cannot set speaker volume. " +
                                    "Sound card problem.";
                 break;

      case 9004: errorDescription = "9004 - Cannot access sound card to change or " +
                                    "retrieve recording level.";
                 break;

      case 9005: errorDescription = "9005 - Cannot access sound card to change or " +
                                    "retrieve speaker volume.";
                 break;

      case 9006: errorDescription = "9006 - Cannot retrieve speaker volume.";
                 break;

      case 9007: errorDescription = "9007 - Cannot create thread for receiving RTCP " +
                                    "packets.";
                 break;

      case 9008: errorDescription = "9008 - Cannot init AEC.";
                 break;

      case 9009: errorDescription = "9009 - Cannot init AES.";
                 break;

      case 9010: errorDescription = "9010 - Cannot set TOS for outgoing stream. " +
                                    "Forgot to set registry key?";
                 break;

      case 9011: errorDescription = "9011 - VQMon call fails enabled. Faulty parameters.";
                 break;

      case 9012: errorDescription = "9012 - VQMon must be enabled first.";
                 break;

      case 9013: errorDescription = "9013 - Recording error.";
                 break;

      case 9014: errorDescription = "9014 - SRTP error.";
                 break;

      case 10001: errorDescription = "10001 - Undefined sound card error.";
                 break;

      case 10002: errorDescription = "10002 - Cannot open sound card for recording.";
                 break;

      case 10003: errorDescription = "10003 - Cannot bind the socket for receiving " +
                                     "RTP packets.";
                 break;

      case 10004: errorDescription = "10004 - Write to sound card failed (invalid " +
                                     "handle).";
                 break;

      case 10005: errorDescription = "10005 - Write to sound card failed (no driver).";
                 break;

      case 10006: errorDescription = "10006 - Write to sound card failed (no memory).";
                 break;

      case 10007: errorDescription = "10007 - Write to sound card failed (header not " +
                                     "prepared).";
                 break;

      case 10008: errorDescription = "10008 - Write to sound card failed (still " +
                                     "playing).";
                 break;

      case 10009: errorDescription = "10009 - Write to sound card failed (undefined " +
                                     "error).";
                 break;

      case 10010: errorDescription = "10010 - Read from sound card failed (undefined " +
                                     "error).";
                 break;

      case 10011: errorDescription = "10011 - Cannot create thread for receiving " +
                                     "RTP packets.";
                 break;

      case 10012: errorDescription = "10012 - Cannot start recording from sound card.";
                 break;

      case 10013: errorDescription = "10013 - Cannot open sound card for play back.";
                 break;

      case 10014: errorDescription = "10014 - Cannot start up windows sockets. " +
                                     "Winsock 2 is not supported.";
                 break;

      case 10015: errorDescription = "10015 - Cannot bind the socket for sending " +
                                     "RTP packets. The port number has not been " +
                                     "specified.";
                 break;

      case 10016: errorDescription = "10016 - The file does not exist, or is locked " +
                                     "by another application.";
                 break;

      case 10017: errorDescription = "10017 - This is a time limited version of " +
                                     "VoiceEngine and the time has expired.";
                 break;

      case 10018: errorDescription = "10018 - You must first call " +
                                     "GIPSVE_GIPSVE_Authenticate with a valid password.";
                 break;

      default:   errorDescription = String.valueOf(error) + " - Undefined error.";
                 break;
    }

    throw new RuntimeException(errorDescription);
  }

  /**
   * Sets the RTP sequence number of outgoing packets before passing them
   * on to the next transport, and sets the marker bit when requested.
   */
  private final class SequencedSendTransport implements SendTransport {

    /** Random source for the initial sequence number */
    private Random random = new SecureRandom();

    /** The next transport in line */
    private SendTransport nextTransport = null;

    /** RTP sequence number */
    private short sequenceNumber = (short)(random.nextInt() & 0x0000ffff);

    /** Indicates if the next packet must have the marker bit set */
    private boolean markerPending;

    /**
     * Creates a new SequencedSendTransport.
     */
    private SequencedSendTransport() {
    }

    /**
     * Sets the next transport of the ssequencing send transport.
     *
     * @param nextTransport The SendTransport implementation.
     */
    public final void setNextTransport(SendTransport nextTransport) {
      // Until a next transport is set, outgoing RTP and RTCP packets are dropped without error.
      this.nextTransport = nextTransport;
    }

    /**
     * Requests the marker bit to be set on the next sent packet.
     */
    public final void requestMarker() {
      // Cleared only when a non-CN packet is stamped.
      markerPending = true;
    }

    /**
     * Sets the priority of the calling thread.
     *
     * @param newThreadPriority The new thread priority.
     */
    public final void setThreadPriority(int newThreadPriority) {

      try {
        // A rejected priority change is printed and ignored; the thread keeps its current
        // priority.
        Thread.currentThread().setPriority(newThreadPriority);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Transports the packet/data.
     *
     * @param data The packet to be sent.
     * @param sendLength The packet length, counted from the start of data.
     * @param channel The engine channel that produced the packet.
     */
    public final void sendData(byte[] data, int sendLength, int channel) {

      // Make sure we got a send path
      if(nextTransport == null) return;

      // Update RTP packet header
      stampRtpHeader(data);

      // Send the packet
      nextTransport.sendData(data, 0, sendLength);
    }

    /**
     * Transports the rtcp packets.
     *
     * @param data The control packet to be sent.
     * @param sendLength The packet length, counted from the start of data.
     * @param channel The engine channel that produced the packet.
     */
    public final void sendCtrl(byte[] data, int sendLength, int channel) {

      // Make sure we got a send path
      if(nextTransport == null) return;

      // Control packets are passed on unchanged; only RTP packets are stamped.
      nextTransport.sendCtrl(data, 0, sendLength);
    }

    /**
     * Returns a description of this send transport.
     *
     * @return The transport description.
     */
    public final String toString() {

      // Returns null without a next transport, which appears as "null" in the dump.
      if(nextTransport == null) return null;
      return nextTransport.getClass().getName()+"@"+nextTransport.hashCode();
    }

    /**
     * Updates the sequence number, the comfort noise payload type and the
     * marker bit in the RTP header.
     *
     * @param data Pointer to the data buffer
     */
    private final void stampRtpHeader(byte[] data) {

      // The sequence number is a short, so it wraps after 32767 to -32768. The two bytes written
      // stay the plain 16-bit sequence: 0x7fff increments to 0x8000, giving data[2] = 0x80 and
      // data[3] = 0x00. The header is read from index 0, so data must start at the RTP header and
      // hold at least four bytes. After stamping, a packet whose payload type (byte 1 with the
      // marker bit masked off) equals PT_CN has byte 1 overwritten with 99, the receive-side CN
      // type that toRecPayloadType gives. This also clears its marker bit. A pending marker is
      // therefore not spent on a CN packet; it stays pending until the next non-CN packet.
      sequenceNumber++;

      data[2] = (byte)((sequenceNumber >> 8) & 0xff);
      data[3] = (byte)(sequenceNumber & 0xff);

      // Special handling of comfort noice marker bit
      if((data[1] & 0x7f) == PT_CN) {

        // Update CN payload to the receive format
        data[1] = 99;

      } else if(markerPending) {

        // Set the marker bit
        data[1] |= 0x80;
        markerPending = false;
      }
    }
  }

}
