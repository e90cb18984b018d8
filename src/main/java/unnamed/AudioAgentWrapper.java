package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.Provider;
import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.VolumeSource;
import prineto.agent.audio.net.AudioConnection;
import prineto.gfx.PrinetoMainFrame;

/**
 * Implementation of the audio agent.
 * The agent provides control and management of the audio function.
 *
 * <p>
 * AudioAgentWrapper is used as a singleton and is obtained by
 * a call to {@link AudioAgentWrapper#getInstance()}.
 *
 * @see AudioAgentControl
 */

public final class AudioAgentWrapper implements AudioAgentControl, AudioEventListener2
{
  /**
   * Read once when the class loads. Adding and removing the preference panel both use this title
   * as the key, so both calls must pass this value.
   */
  private static final String prefTitle = Messages.getBundle().getString("audioPrefTitle");
  
  /**
   * Created lazily by getInstance and set back to null by dispose, so a later getInstance builds a
   * fresh wrapper.
   */
  private static AudioAgentWrapper instance = null;

  private AudioAgent agent = null;
  private AudioSettingsPanel settingsPanel = null;
  private GainSliderPanel mixerPanel = null;
  private Thread shutdownHook = null;

  /**
   * -1 means no moderation has been applied yet. canSendAudio needs a value below 3 and
   * canSendPrivateAudio one below 2, so -1 allows both.
   */
  private int moderation = -1;
  private Properties restrictions = null;
  
  // pending conference join parameters
  private String host = null;
  /**
   * Filled by agentJoin or agentRejoin and cleared at the end of agentStart. -1 and null mark that
   * no join is pending.
   */
  private int port = -1;
  private int sendPort = -1;
  private int ttl = -1;
  private CipherParameters joinInfo = null;
  /**
   * -1 matches none of the MODE constants, so neither send check passes until setAgentMode is
   * called. Only MODE_FOUR blocks receiving, so -1 does not.
   */
  private int mode = -1;
  /**
   * Only setAutoSendAudio sets this to true, and dispose resets it.
   */
  private boolean autoSend = false;

  private static final boolean DEBUG = false;

  // *** Cleanup calls must be added to method AudioAgentWrapper#dispose()
  
  /**
   * Returns the singleton instance of this class.
   */

  public final synchronized static AudioAgentWrapper
  getInstance()
  {
    // The method is synchronized on the class, so concurrent first calls still create a single
    // instance.
    if (instance == null)
      instance = new AudioAgentWrapper();
    return instance;
  }
  
  /**
   * Constructs a new AudioAgentWrapper.
   */

  public
  AudioAgentWrapper()
  {
    printDebug(">>> AudioAgentWrapper.<init>");
    printDebug(">>> Type 'debug:' in location field of viewer to print audio debug information.");
    
    // dispose undoes this registration.
    ChannelRegistry.getInstance().addListener(this, false);
    
    // agent is always null in a new object, so the lookup and the shutdown hook registration run
    // for every construction.
    if (agent == null) {
      this.agent = (AudioAgent) Provider.getInstance().create("prineto.agent.audio.AudioAgent");
      
      // register shutdown hook to ensure cleanup
      shutdownHook = new ShutdownHook(this);
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }
  
  /**
   * Releases this agent and all system-wide resources dedicated
   * to it.
   */
  
  public final synchronized void
  dispose()
  {
    printDebug(">>> AudioAgentWrapper.dispose()");

    // *** unregister from event broker
    ChannelRegistry.getInstance().removeListener(this);
    
    // Cleared before the resources are released, so getInstance from here on returns a new wrapper
    // instead of this disposed one.
    if (instance == this)
      instance = null;
    
    if (shutdownHook != null)
    {
      try {
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      } catch (IllegalStateException ise) {}
      shutdownHook = null;
    }
    
    if (agent != null)
    {
      agent.dispose();
      agent = null;
    }
    
		if (settingsPanel != null)
		{
			settingsPanel.dispose();
			settingsPanel = null;
		}
		
		// The mixer panel has no dispose step. Dropping the reference lets getMixerPanel build a
		// new one.
		mixerPanel = null;
    restrictions = null;

    autoSend = false;
  }
  
  /**
   * Checks if at least one audio input device (e.g. microphone) is available.
   * 
   * @return	<code>true</code> if audio input is supported.
   */

  public final boolean
  isInputAvailable()
  {
  	// Null when there is no agent, as after dispose. Both availability checks then report false.
  	MixerControl mixer = getMixerControl();
  	if (mixer != null)
      return mixer.getInputDeviceCount() > 0;
    else /* if mixer == null */
      return false;
  }

  /**
   * Checks if the current conditions allow for sending public audio.
   *
   * @return	<code>true</code>, if public audio may be sent.
   */
  
  public final boolean
  canSendAudio()
  {
    // Sending needs input present, moderation below 3, no moderation flag, and mode 0, 2 or 3.
    // isModerated always returns false, so that term never blocks.
    return isInputAvailable() && moderation < 3 && !isModerated() &&
           (mode == MODE_DEFAULT || mode == MODE_TWO || mode == MODE_THREE);
  }

  /**
   * Checks if the current conditions allow for sending private audio.
   * This function has the same restrictions as {@link #canSendAudio},
   * plus it checks for the restriction of private audio on global level.
   *
   * @return	<code>true</code>, if private audio may be sent.
   */
  
  public final boolean
  canSendPrivateAudio()
  {
    // The moderation bound is stricter than for public audio: moderation 2 still permits public
    // sending but blocks private sending. A no-private restriction also blocks here.
    return isInputAvailable() && moderation < 2  &&
          !isPrivateRestricted() &&
           (mode == MODE_DEFAULT || mode == MODE_TWO || mode == MODE_THREE);
  }
  
  /**
   * Indicates if an output device has been configured.
   *
   * @return
   *  <code>true</code>, if a device is available and hence
   * 	received audio can be played.
   */

  public final boolean
  isOutputAvailable()
  {
  	MixerControl mixer = getMixerControl();
  	if (mixer != null)
      return mixer.getOutputDeviceCount() > 0;
    else
      return false;
  }

  /**
   * Checks if the current conditions allow for receiving audio.
   * The agent must be in a receive-enabled mode and output
   * be available.
   *
   * @return	<code>true</code>, if audio may be played.
   */

  public final boolean canReceiveAudio()
  {
    // Any mode other than MODE_FOUR, including the initial -1, allows receiving.
    return isOutputAvailable() && mode != MODE_FOUR;
  }

  /**
   * Enables automatic sending of audio when the agent is started.
   * Only takes effect if audio input is available.
   */
  
  public final void
  setAutoSendAudio( boolean autoSend )
  {
    printDebug(">>> AudioAgentWrapper.setAutoSendAudio( "+autoSend+" )");

    // A false argument is ignored. true is kept only when input is available at the time of the
    // call.
    if (autoSend)
      if (isInputAvailable())
        this.autoSend = autoSend;
  }

  /*
   * ******************** AudioAgentControl ********************
   */

  /**
   * Starts the audio agent.
   * Depending on the agents current restrictions sending and receiving
   * capabilities are enabled.
   */

  public final synchronized void
  agentStart()
  {
    printDebug(">>> AudioAgentWrapper.agentStart()");
    
    // The ssrc and cname are set on the device before it is opened further down.
    AudioDevice audioDevice = getAgent().getAudioDevice();
    audioDevice.setProperty( "mstar.audio.ssrc", new Integer(NetControl.instanceId) );
    audioDevice.setProperty( "mstar.audio.cname", NetUtil.getCname() );
    
    printDebug(">>> AudioAgentWrapper.agentStart(): applying restrictions "+restrictions);
    
    // Restrictions stored by setAgentRestrictions are applied only here, and a null or empty set
    // skips this block. A non-numeric moderation value makes Integer.parseInt throw
    // NumberFormatException, which aborts the start before the device is opened.
    if (restrictions != null && restrictions.size() > 0)
    {
      // handle moderations
      if (restrictions.containsKey("restrict.global.moderation"))
        applyModerations(Integer.parseInt(restrictions.getProperty("restrict.global.moderation")));
      
      // handle private audio restriction
      if (restrictions.containsKey("restrict.global.no-private"))
      {
        AudioControl audioControl = getAgent().getAudioControl();
        audioControl.setProperty("mstar.audio.privateaudioenabled", Boolean.FALSE);
      }
  
      // set encoder to use
      if (restrictions.containsKey("restrict.audio.max-encoding"))
      {
        String audioType = restrictions.getProperty("restrict.audio.max-encoding");

        if (audioType != null)
          audioDevice.setProperty( "mstar.audio.ptrestrictions", audioType );
      }
    } // end applying restrictions

    // show settings panel only in the four first modes
    printDebug(">>> AudioAgentWrapper.agentStart(): applying agent mode "+mode);
    
    // Modes 0 to 3 add the settings panel and mode 4 removes it. Any other mode, including the
    // initial -1, leaves the panels as they are.
    switch( mode )
    {
      case 0: case 2: case 3:
        getSettingsPanel();
        PrinetoMainFrame.addPrefPanel(prefTitle, settingsPanel);
        break;
        
      case 1:
        getSettingsPanel();
        PrinetoMainFrame.addPrefPanel(prefTitle, settingsPanel);
        break;
        
      case 4:
        PrinetoMainFrame.removePrefPanel(prefTitle);
        break;
    }
    
    // *** update all AV control panels now as
    // *** to reflect the just set configuration
    AvControl.updatePrivateAvailability();
    // Refreshed before the device is opened, so the controls reflect the restrictions and mode
    // applied above.
    AvControl.updateAvailability();
    
    // agentStart declares no checked exception, so an IOException from opening or joining is
    // rethrown unchecked with the original as its cause. The control states and pending join
    // fields below are then left untouched.
    try
    {
      // *** open the audio device
      audioDevice.open();
      
      // *** join the conference
      AudioConnection ac = getAgent().getConnection();
      // The last argument is the negation of the device's enablertcp property.
      ac.open(NetControl.instanceId, host, port, sendPort, ttl, joinInfo, !audioDevice.getBooleanProperty("mstar.audio.enablertcp"));
    }
    catch ( IOException ioe )
    {
      RuntimeException rte = new RuntimeException( ioe.getMessage() );
      rte.initCause(ioe);
      throw rte;
    }

    // *** set state of controls now
    printDebug(">>> AudioAgentWrapper.agentStart(): setting state of send and receive controls");
    
	  // Runs after the join, so the send state uses autoSend together with the input availability
	  // at this moment.
	  AudioControl audioControl = agent.getAudioControl();
	  if (audioControl != null)
    {
      // *** set correct output state
      audioControl.setReceiving(isOutputAvailable());
      
      AvControl.setPhoneActive(audioControl.isReceiving());
      
      // *** enable sending if requested and input is available
      audioControl.setSending(autoSend && isInputAvailable());
      
      AvControl.setPrivateMuted(audioControl.isSending());
    }
    
    // *** on agent start, reset pending join parameters
    host = null;
    port = -1;
    sendPort = -1;
    ttl = -1;
    joinInfo = null;
  }

  /**
   * Updates the availability of the AV controls.
   */
  
  public final synchronized void
  refreshPanelsOn(boolean privateRestored)
  {
    // The privateRestored argument is not read.
    AvControl.updateAvailability();
  }

  /**
   * Updates the private availability of the AV controls.
   */
  
  public final synchronized void
  refreshPanelsOff(boolean privateRestored)
  {
    AvControl.updatePrivateAvailability();
  }
  
  /**
   * Terminates all audio operations and releases the network
   * and device resources.
   */

  public final synchronized void
  agentStop()
  {
    printDebug(">>> AudioAgentWrapper.agentStop()");

    // Null once the agent is gone. The UI resets and panel removal are then skipped, but the
    // network and device shutdown below is still attempted.
    AudioControl audioControl = getAudioControl();
	  if (audioControl != null)
    {
      // *** set all transmit and receive disabled
      audioControl.setReceiving(false);
      audioControl.setSending(false);
      
      AvControl.setPhoneActive(false);
      
      AvControl.setPrivateMuted(false);
      
      // *** remove settings panel
      PrinetoMainFrame.removePrefPanel(prefTitle);
    } // end if
    
    // Any exception here, including a NullPointerException when there is no agent, is printed and
    // swallowed, so agentStop returns normally.
    try {
      // *** release network resources
      getAgent().getConnection().close();

      // *** shutdown audio devices
      getAgent().getAudioDevice().close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called when the conference is left; only logged.
   */

  public final synchronized void
  agentLeave()
  {
    printDebug(">>> AudioAgentWrapper.agentLeave()");
  }

  /**
   * Reset the transport.
   *
   */

  public final synchronized void
  agentReset(boolean onviewer)
  {
    printDebug(">>> AudioAgentWrapper.agentReset( "+onviewer+" )");
    
    // This local shadows the field. A null agent makes the reset a no-op.
    AudioAgent agent = getAgent();

    if (agent != null)
      agent.reset();
  }

  /**
   * Connect the agent to a conference.
   * Parameters are kept locally for use when the agent is started later.
   *
   * @param host 		the host address of the conference server
   * @param port 		the port of the conference server
   * @param sendPort	the port to send to
   * @param ttl		the multicast TTL
   * @param serverHome 	the URL to the conferencing server
   */

  public final synchronized void
  agentJoin( String host, int port, int sendPort, int ttl, URL serverHome, CipherParameters cp, String roomName, String user, String abbrev )
    throws IOException
  {
    // Only host, port, sendPort, ttl and cp are stored. The other parameters are only logged.
    printDebug(">>> AudioAgentWrapper.agentJoin( "+host+", "+port+", "+sendPort+", "+ttl+", "+serverHome+", "+cp+", "+roomName+", "+user+", "+abbrev+" )");
    
  	// enter current conference data
  	this.host = host;
  	this.port = port;
  	this.sendPort = sendPort;
  	this.ttl = ttl;
    this.joinInfo = cp;
	}
  
  /**
   * Reconnect to a conference.
   * Parameters are kept locally for use when the agent is started later.
   */

  public final synchronized void
  agentRejoin( String host, int port, int sendPort, int ttl, URL serverHome, CipherParameters cp, String roomName, String user, String abbrev )
    throws IOException
  {
    printDebug(">>> AudioAgentWrapper.agentRejoin( "+host+", "+port+", "+sendPort+", "+ttl+", "+serverHome+", "+cp+", "+roomName+", "+user+", "+abbrev+" )");
    
    // Same storage as agentJoin. These values replace any pending join that agentStart has not yet
    // consumed.
    this.host = host;
    this.port = port;
    this.sendPort = sendPort;
    this.ttl = ttl;
    this.joinInfo = cp;
  }

  /**
   * Sets the agents mode.
   *
   */
  
  public final synchronized void
  setAgentMode(int mode)
  {
    printDebug(">>> AudioAgentWrapper.agentMode( "+mode+" )");
  	// The send and receive checks read the new mode at once. The settings panel follows it only on
  	// the next agentStart.
  	this.mode = mode;
    AvControl.updatePrivateAvailability();
    AvControl.updateAvailability();
  }
  
  /**
   * Sets the restrictions to apply when the agent is started.
   *
   * @param restrictions properties containing restrictions
   */
  
  public final synchronized void
  setAgentRestrictions( Properties restrictions )
  {
    printDebug( ">>> AudioAgentWrapper.agentRestrict(" + restrictions + ")" );

  	// The availability checks see this immediately through isPrivateRestricted. The device
  	// receives these restrictions only on the next agentStart.
  	this.restrictions = restrictions;
    
    AvControl.updatePrivateAvailability();
    AvControl.updateAvailability();
  }
  
  /**
   * Applies the specified moderations in run-time.
   */
  
  public final synchronized void
  applyModerations( int moderations )
  {
    printDebug(">>> AudioAgentWrapper.applyModerations( "+moderations+" )");

    // Stored before the controls are refreshed, so the availability checks see the new value.
    // Value 3 additionally disables the mic at once.
    moderation = moderations;
    
    switch (moderations)
    {
      case 3:
        // disable mic immediately
        AvControl.setMicEnabled(false);
        break;
    }

    AvControl.updatePrivateAvailability();
    AvControl.updateAvailability();
  }

  /*
   * ******************** AudioAgentControl ********************
   */

  public ValueProvider
  getInputDevice()
  {
    AudioDevice audioDevice = getAgent().getAudioDevice();
    // Null when the device object does not implement ValueProvider.
    if (audioDevice instanceof ValueProvider)
      return( (ValueProvider)audioDevice );
    else
      return null;
  }
  
  public ExtendedValueProvider
  getOutputDevice()
  {
    AudioDevice audioDevice = getAgent().getAudioDevice();
    if (audioDevice instanceof ExtendedValueProvider)
      return( (ExtendedValueProvider)audioDevice );
    else
      return null;
  }
  
  // --- Utility methods ---
  
  /**
   * @return Always false.
   */
  
  private final boolean isModerated()
  {    
	  return false;
  }
  
  private final boolean isPrivateRestricted()
  {
    // Only the presence of the key counts and its value is ignored, so any value restricts private
    // audio.
    if (restrictions != null && restrictions.containsKey("restrict.global.no-private"))
      return true;
    else
      return false;
  }

  /**
   * Forwards the start of an audio member event to the connection.
   */

  public void
  onAudioStarted( MemberEvent evt )
  {
    // Only audio events are forwarded. Once there is no agent, getConnection returns null and the
    // event is dropped.
    if (evt.getName() == RtpConstants.MEDIA_AUDIO)
    {
			AudioConnection connection = getConnection();
			if (connection != null)
	      connection.touchSource( evt.getType() );
		}
  }

  /**
   * @see unnamed.AudioEventListener2#onAudioStopped(unnamed.MemberEvent)
   */

  public void
  onAudioStopped( MemberEvent evt )
  {
    if (evt.getName() == RtpConstants.MEDIA_AUDIO)
    {
			AudioConnection connection = getConnection();
			if (connection != null)
	      connection.resetSource( evt.getType() );
		}
	}

  /**
   * @see unnamed.AudioEventListener2#onAudioChanged(unnamed.MemberEvent)
   */

  public void
  onAudioChanged( MemberEvent evt )
  {
    if (evt.getName() == RtpConstants.MEDIA_AUDIO)
    {
			AudioConnection connection = getConnection();
			if (connection != null)
	      connection.resetSource( evt.getType() );
		}
  }
  
  // -- Events not handled --
  
  public void
	onEventStarted( MemberEvent evt )
	{}

  public void
  onEventEnded( MemberEvent evt )
  {}

  public void
  onEventJoined( MemberEvent evt )
  {}

  public void
  onEventLeft( MemberEvent evt )
  {}

  public void
  onEventMuted( MemberEvent evt )
  {}

  public void
  onEventUnmuted( MemberEvent evt )
  {}

  public void
  onEventFailed( MemberEvent evt )
  {}
  
  public void
  onEventClosed( MemberEvent evt )
  {}

  
  // --- Accessor methods ---

  public final synchronized AudioAgent
  getAgent()
  {
    return this.agent;
  }
  
  public final synchronized AudioConnection
  getConnection()
  {
  	AudioAgent agent = getAgent();
  	if (agent != null)
			return agent.getConnection();
		else
			return null;
  }
  
  public final synchronized AudioControl
  getAudioControl()
  {
  	AudioAgent agent = getAgent();
  	if (agent != null)
			return agent.getAudioControl();
		else
			return null;
  }
  
	public final synchronized MixerControl
  getMixerControl()
  {
  	AudioAgent agent = getAgent();
  	if (agent != null)
			return agent.getMixerControl();
		else
			return null;
  }

  public final synchronized VolumeSource
  getVolumeSource()
  {
  	AudioAgent agent = getAgent();
  	if (agent != null)
			return agent.getVolumeSource();
		else
			return null;
  }

  public final synchronized GainSliderPanel
  getMixerPanel()
  {
  	// Built once and cached. When there is no mixer, null is returned without caching, so a later
  	// call builds the panel.
  	if (mixerPanel == null)
  	{
      MixerControl mixerControl = getMixerControl();
      if (mixerControl == null)
        return null;

  		mixerPanel = new GainSliderPanel(mixerControl);
  	}
  	return mixerPanel;
  }

	public final synchronized AudioPanelConfig
	getSettingsPanel()
	{
    // Cached like the mixer panel. dispose disposes it and clears the cache.
    if (settingsPanel == null)
		{
	    AudioAgent agent = getAgent();
	    if (agent == null)
	    	return null;

	  	settingsPanel = new AudioSettingsPanel(agent);
		}
		
		return settingsPanel;
	}

  /*
   * ******************** Private methods ********************
   */
  
  private static final void
	printDebug(Object msg)
	{
		if (DEBUG)
			System.out.println(msg.toString());
	}

  private final static void
  debugLog(Object msg)
  {
    // *** no debug output
  }
  
  /**
   * Prints debug information of the audio agent.
   */
  
  public final static void
  dumpDebugInfo()
  {
    // Reads the field directly so that dumping information never creates a wrapper.
    if (instance != null)
    {
      StringBuffer buffer = new StringBuffer(10);
      AudioAgent agent = AudioAgentWrapper.getInstance().getAgent();
      if (agent != null)
        agent.appendDebugInfo(buffer, "");
      System.out.println(buffer.toString());
    }
  }
  
  /**
   * Shutdown hook for clean-up. Calls this class's
   * <code>dispose()</code> method to free all resources.
   */
  
  private final class ShutdownHook extends Thread {
    private AudioAgentWrapper owner;
    
    /**
     * Constructs a new shutdown hook.
     *
     * @param me reference to this class
     */
    
    public ShutdownHook(AudioAgentWrapper me) {
      // run calls dispose on this wrapper.
      owner = me;
    }
    
    /**
     * Runs this shutdown hook. Returns only
     * after release of audio resources.
     */
    
    @Override
    public final void
    run() {
      // Throwables from dispose are swallowed so the shutdown sequence continues.
      try {
        // call class's dispose() method
        owner.dispose();
      } catch (Throwable thr) {}
    }    
  }

}
