package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import prineto.app.basic.BasicFrame;
import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;

/**
 * Launches sessions/media based on session description files.
 */
public class SessionLauncher 
	implements LauncherStrings, NetworkEventListener 
{
	private static SessionLauncher instance;
	private RejoinListener rejoinHandler;
	private Hashtable agents;
	private SessionDescription currentSDP;
	private ProgressDialog2 portalProbe;
	private PortalConnector portalSession;
	private ProgressDialog2 progressWindow;
	private boolean inSession;
	private boolean rejoinable;
	private CorridorFrame mediaController;
	private boolean reconnecting = false;	
	private boolean reconnectEnabled = false;
	private long lastReconnectAttempt = 0;
	private Object reconnectLock = new Object();
	private static long lastNetworkEvent = 0;	
	
	/**
	 * Creates a new instance of the session launcher.
	 */
	private SessionLauncher() 
	{
		agents = new Hashtable();
	}
	
	/**
	 * Returns the (singleton) session launcher instance.
	 *
	 * @return session launcher
	 */
	public static SessionLauncher getInstance() 
	{
		if (instance == null) {
			instance = new SessionLauncher();
		}
		return instance;
	}
	
	/**
	 * Checks if the client is currently joined in a session.
	 *
	 * @return true for joined sessions, false otherwise
	 */
	public static boolean isInSession() 
	{
		return getInstance().inSession;
	}

	/**
	 * Checks if the joined session may be rejoined.
	 *
	 * @return true if the joined session is not net-less, false otherwise
	 */
	public static boolean isRejoinable() 
	{
		return getInstance().rejoinable;
	}
	
	/**
	 * Sets the media controller that is told to dispose its tools
	 * when a session is left.
	 *
	 * @param mediaController media controller
	 */
	public void setMediaController(CorridorFrame mediaController) 
	{
		this.mediaController = mediaController;
	}
	
	/**
	 * Sets the rejoin listener object. This listener will receive
	 * notifications about session que/join events.
	 *
	 * @param rejoinHandler rejoin listener
	 */
	public void setRejoinHandler(RejoinListener rejoinHandler) 
	{
		this.rejoinHandler = rejoinHandler;
	}

	/**
	 * Sets the current portal session.
	 *
	 * @param session portal connector
	 */
	public void setPortalSession(PortalConnector session) 
	{
		this.portalSession = session;
	}
	
	/**
	 * Returns the current portal session, if any.
	 *
	 * @return portal session, null if none active
	 */
	public PortalConnector getPortalSession() 
	{
		return portalSession;
	}
	
	/**
	 * Adds a media agent. This method must be used at startup to
	 * register the different supported media types.
	 *
	 * @param name name of media type
	 * @param agent audio agent control
	 */
	public void registerAgent(String name, AudioAgentControl agent) 
	{
		agents.put(name, agent);
	}
	
	/**
	 * Returns the currently joined session, if any.
	 *
	 * @return current session description
	 */
	public SessionDescription getSDP()
	{
		return currentSDP;
	} 
	
	/**
	 * Returns an enumeration of all registered audio agents.
	 *
	 * @return enumeration of agents
	 */
	public Enumeration getAgents() 
	{
		return agents.elements();
	}
	
	/**
	 * Join a peer-to-peer session.
	 *
	 * @param host address of the peer
	 * @throws SessionException in case of errors
	 */
	public synchronized void joinPeerToPeer(String host) 
	throws SessionException, UnknownHostException 
	{
		joinPeerToPeerSession(host, null, null);
	}
	

	/**
	 * Join a peer-to-peer session.
	 *
	 * @param host address of the peer
	 * @throws SessionException in case of errors
	 */
	public synchronized void joinPeerToPeerSession(String host,
		String algorithm, String key) throws SessionException, 
		UnknownHostException 
	{
		SessionDescription sdp = 
			ClientUtils.getPeerToPeerSDP(host, algorithm, key);
		try {
			activateSession(sdp, 0, false, true);
		} catch(InvalidKeyException e) {
			System.err.println("Error joining peer-to-peer session. <"
					+ e + ">");
			if (TimeBomb.checkEnabled) {
				e.printStackTrace();
			}
			throw new SessionException("Invalid encryption key.");
		} catch(MalformedURLException e) {
			System.err.println("Error joining peer-to-peer session. <"
					+ e + ">");
			if (TimeBomb.checkEnabled) {
				e.printStackTrace();
			}
			throw new SessionException("Invalid URL.");
		}
	}

	/**
	 * Join a portal session described by the given sdx.
	 *
	 * @param sdp portal session description
	 * @throws SessionException in case of errors
	 */
	public synchronized void joinPortalSession(SessionDescription sdp) 
	throws SessionException, InvalidKeyException, MalformedURLException 
	{
		PortalConnector portal = new PortalConnector();

		try{
			portal.setSdx(sdp);
		} catch(Exception e) {
			System.err.println("Launcher.joinPortalSession: "
						+ "Not a valid sdx file. <" + e + ">");
			portal.disconnect(false);
			throw new SessionException("Not a valid sdx file.");
		}
		
		boolean rejoin = (sdp.getAttribute("reconnect_sdx") != null);
		reconnectEnabled = ((sdp.getAttribute("reconnectcmd") != null) && 
			(System.getProperty("mstar.rejoin.enable") != null)); 
		
		if (rejoinable && !rejoin) {
			if (rejoinHandler != null) {
				// Notify the rejoin listener about the session que event.
				if (rejoinHandler.handleRejoin(sdp)) {
					return;
				}
			}
		}
		
		if (portalProbe != null) {
			portalProbe.close();
		}
		if (sdp.getAttribute("nodepreselected") == null &&
		   (sdp.getAttribute("probe") != null)) {
			portalProbe = new ProgressDialog2(ClientFrame.getInstance(),
				LauncherStrings.probeProblemMessage,
				LauncherStrings.joinProblemHeader, 100, 2000);
			portalProbe.setMessage(LauncherStrings.probeStartingMessage, false);
			ProbeTool prober = new ProbeTool(sdp, portalProbe);
			Vector hosts = prober.getPreferredHosts();
			prober.cancel();
			if ((hosts == null) || (hosts.size() <= 0)) {
				portalProbe.setMessage(LauncherStrings.probeFailedMessage, false);
				throw new SessionException("Probing portal failed.");
			}
			portalProbe.close();
			ProbeRequest probeResult = new ProbeRequest(
				hosts.elementAt(0).toString(), 0);
			String connectionType = (probeResult.isMulticast() ? "multicast" : "unicast");
			String unicastHost = (probeResult.isMulticast() ? 
				null : probeResult.getUnicastHost());
			portal.setClientInfo(probeResult.getAddress(), 
				connectionType, unicastHost);
			System.out.println("*** Probed result " + probeResult);
		}

		// register portal in session manager
		String host = sdp.mediaDescriptions[0].getAddress();
		String port = sdp.mediaDescriptions[0].getPortString();
		String sessionCookie = sdp.getAttribute("session_cookie");
		String serverCertificate = sdp.getAttribute("server_certificate");
		WebSessionManager.getInstance().registerPortal(host, port,
			sessionCookie, serverCertificate);
		
		String portalDescription = portal.getSdxDescription();
		System.out.println("*** Connecting via portal " + portalDescription + " ***");
		
		SessionDescription portalSdp = null;
		try {
			portalSdp = portal.connect();
		} catch (PortalException e) {
			portal.disconnect(false);
			e.printStackTrace();
			throw new SessionException("Connection to portal failed.");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SessionException("Connection to portal failed <" + e + ">");
		}
		if (portalSdp == null) return;

	    portalSdp.addAttribute("portalinfo:" + portalDescription);
	    
		if (rejoin) {
			if (portalSession != null) {
				portalSession.stopAlive();
			}
		} else {
			leaveCurrentSession(false);
		}

		portalSession = portal;
		portalSession.onConnected();
		activateSession(portalSdp, 0, rejoin, false);
	}

	/**
	 * Join a session. This method should be used if the client has 
	 * access to a sdp file.
	 *
	 * @param sdp session description
	 * @throws SessionException in case of errors
	 */
	public synchronized void joinSession(SessionDescription sdp) 
	throws SessionException, InvalidKeyException, MalformedURLException 
	{
		int mode = 0;
		if (sdp == ClientUtils.getNetlessSDP()) { 
			mode = 2;
		} else if (!ClientUtils.isPeerToPeerSDP(sdp)) { 
			mode = 1;
		} 
		activateSession(sdp, mode, false, false);
	}
		
	/**
	 * Initializes the client activation procedure for a session.
	 * <p>
	 * If the session uses encryption, the key is taken from the session
	 * description, fetched from a URL or requested from the user.
	 *
	 * @param sdp session description
	 * @param joinMode mode code to apply
	 * @throws SessionException in case of errors
	 */
	public synchronized void activateSession(SessionDescription sdp, 
		int joinMode, boolean rejoin, boolean keyAsString)
	throws SessionException, InvalidKeyException, MalformedURLException 
	{
		if (sdp == null) {
			throw new SessionException("sdp file is null");
		}

   		if (progressWindow != null) {
			progressWindow.close();
		}
		if (portalProbe != null) {
			portalProbe.close();
		}
		boolean netless = (sdp == ClientUtils.getNetlessSDP());
		
		if (!netless && !rejoin) {
			if (rejoinable) {
				if (rejoinHandler != null) {
					if (rejoinHandler.handleRejoin(sdp)) {
						// The event was handled by a rejoin listener.
						return;
					}
				}
			}
		}
		
		if (inSession && !rejoin) {
			leaveCurrentSession(netless);
		} else if (netless) {
			joinMode = 3;
		} 
		
		String connectionType = "multicast/unicast mixed";
		if (sdp.isMulticast()) {
			connectionType = "multicast";
		} else if (sdp.isUnicast()) {
			connectionType = "unicast";
		}
		System.out.println("*** Joining " + connectionType + " session: " + 
			sdp.sessionName + " ***");
		
		// store reference to current session
		currentSDP = sdp;
		inSession = true;
		rejoinable = !netless;

		// provide latest session to bandwidth manager
		BandwidthManager2.getInstance().setSession(sdp);
		
		// store the session id and name for further use
		PrinetoMainFrame.setSessionId(sdp.originObject.sessionId);
		PrinetoMainFrame.setSessionTitle(sdp.sessionName);
		
		// set the portal menu items for portal sessions
		if (portalSession != null) {
			PrinetoMainFrame.setLockRoomMenuItemEnabled(portalSession.hasLockCommands());
			PrinetoMainFrame.setKickUserMenuItemEnabled(portalSession.hasKickCommand());
		}

		// prepare session encryption
		CipherParameters sessionCrypto = null;
		String cipherSpec = SessionDescription.getCipherSpec(sdp);
		if (cipherSpec != null) {
			sessionCrypto = new CipherParameters(cipherSpec);
		}
		KeyParameters sessionKey = null;
		String keyUri = SessionDescription.getEncryptionKey(sdp);
		if (keyUri != null) {
			if (sessionCrypto == null) {
				sessionCrypto = new CipherParameters(
					"alg=des,blm=cbc,pad=pkcs5padding");
			}
			if (keyAsString) {
				sessionKey = createSessionKeyString(keyUri, 
					sessionCrypto.getAlgorithm(), sdp.sessionName);					
			} else {
				sessionKey = createSessionKey(keyUri, 
					sessionCrypto.getAlgorithm(), sdp.sessionName);
			}
			sessionCrypto.setKeyParameters(sessionKey);
		}
		boolean sessionEncrypted = (sessionKey != null);
		if (!sessionEncrypted) {
			for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
				sessionEncrypted = (sessionEncrypted ||
				  (SessionDescription.getMediaEncryptionKey(sdp, i) != null));
			}
		}

		// If encryption is requested,...
		if (sessionKey == null && sessionCrypto != null) {
			// ..check if user still wants to proceed without key (option 1 is proceed)
			if (askProceed() != 1) {
				throw new SessionException("Session launch aborted by user!");
			}
		}
		PrinetoMainFrame.setEnabledSecureSession(sessionEncrypted);
		
		// start all media
		Vector mediaList = new Vector();
		Vector launchList = new Vector();
		SessionException aborted = null;
		int moderationLevel = -1;
        if (sdp.mediaDescriptions != null) {
            Properties sessionRestrictions = new Properties();
            String[] attrs = SessionDescription.filterAttributes(sdp.attributes,
                    "restrict.");
            for (int i = 0; attrs != null && i < attrs.length; i++) {
				int sep = (attrs[i] != null ? attrs[i].indexOf(':') : -1); 
                if (sep > 0) {
                    // restrict attribute has a "value" that has been set
                    sessionRestrictions.setProperty(attrs[i].substring(0, sep),
                    		attrs[i].substring(sep + 1));
                } else {
                    // valueless restrict attributes are stored as present
                    sessionRestrictions.setProperty(attrs[i].trim(), "");
                }
            }
			// Apply server forced moderation to audio agents.
			if (sdp.getAttribute("moderation") != null) {
				try {
					moderationLevel = Integer.parseInt(sdp.getAttribute("moderation"));
				} catch(Exception e) {
					moderationLevel = -1;
				}
				// Without a control channel, moderation level 3 is used.
				boolean foundCtrl = false;
				for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
					if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(
						sdp.mediaDescriptions[i].getProtocol())) {
						foundCtrl = true;
						break;
					}
				}
				if (foundCtrl == false) {
					moderationLevel = 3;
				}
			}
            PrinetoMainFrame.setRestrictions(sessionRestrictions);
			PrinetoMainFrame.applyModerationRole(moderationLevel);
			
			boolean localMode = "local".equals(sdp.getAttribute("mvcr_dist"));
			if (!netless && !localMode) {
				progressWindow = new ProgressDialog2(
					ClientFrame.getInstance(),
	                LauncherStrings.joinProblemMessage,
	                LauncherStrings.joinProblemHeader,
	                100, 7000);
				progressWindow.setMessage(LauncherStrings.joinStartingMessage, false);
			}
            for (int i = 0; i < sdp.mediaDescriptions.length; i++) {
                MediaDescription md = null;
				try {
                    md = (MediaDescription) sdp.mediaDescriptions[i].clone();
				} catch (Exception e) {
					System.out.println("Error cloning SDPMedia"+e);
					continue;
				}
				String type = md.getProtocol();
                if (type != null) {
                    Properties restrictions = new Properties();
					// Clone the inherited session restrictions.
					Enumeration sessKeys = sessionRestrictions.keys();
					while(sessKeys.hasMoreElements()) {
						String key = new String((String)sessKeys.nextElement());
						restrictions.setProperty(key, new String((String)
							sessionRestrictions.get(key)));
					} 
                    String[] mediaAttrs = SessionDescription.filterAttributes(
                        	md.attributes, "restrict.");
                    for (int j = 0; mediaAttrs != null && j < mediaAttrs.length; j++) {
    					int mediaSep = (mediaAttrs[j] != null ? mediaAttrs[j].indexOf(':') : -1);
                        if (mediaSep > 0) {
                            restrictions.setProperty(
                                mediaAttrs[j].substring(0, mediaSep).trim(),
                                mediaAttrs[j].substring(mediaSep + 1).trim());
                        } else {
                            restrictions.setProperty(mediaAttrs[j].trim(), "");
                        }
                    }
					boolean mstarCtrl = false;
					if (type.equals(RtpConstants.MEDIA_WEB)) {
						for (int kk = 0; kk < sdp.mediaDescriptions.length; kk++) {
							if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(
								sdp.mediaDescriptions[kk].getProtocol())) {
								mstarCtrl = true;
							}
						}
					 	if (mstarCtrl == false) {
					 		System.out.println("missing mstarcontrol media ...");
							continue;
						} 
					} 

                    CipherParameters mediaCrypto = null;
					if (sessionEncrypted) {
						try { 
	    	 		      mediaCrypto = createMediaCrypto(sdp, i, sessionCrypto, type, keyAsString);
						} catch (SessionException k) {
							// The user aborted: no further media is launched.
							aborted = k;
							break;
						} catch (Exception k) {
						    System.err.println("Launcher "+k);
						}
					}

					AudioAgentControl agent = (AudioAgentControl) agents.get(type);
					if (agent != null) {
						if (!RtpConstants.MEDIA_WB_BEST_EFFORT.equals(type)) {
							// Best-effort agents get no restrictions or moderation.
							agent.setAgentRestrictions(restrictions);
							// Apply server forced moderation to agent queue.
							agent.applyModerations(moderationLevel);
						}
						// create and setup a media launcher
						String group = new String(sdp.sessionName);
						launchList.addElement(new MediaLauncher(agent, md,
	                    	mediaCrypto, joinMode, group, progressWindow,
	                    	rejoin));
                    } else {
						// We do not have a media agent for this media type.
						System.err.println("No media agent available for '" + type + "'");
					}
				}
			}
		}
		/***********************************************************
		 * Wait for pending thread(s)
		 ***********************************************************/
		int firstLaunch = 1;
        int mediaStartsPending = launchList.size();
        while (!launchList.isEmpty()) {
			MediaLauncher launcher = (MediaLauncher) launchList.remove(0);
			if (launcher.joinAndGetResult()) {

				// Launch completed successfully.
				if (firstLaunch != 0 && progressWindow != null) {
					progressWindow.setMessage(LauncherStrings.joinMediaMessage + " ", false);
					firstLaunch = 0;
				}

				mediaStartsPending--;
				if (progressWindow != null) {
					progressWindow.setMessage(launcher.getMediaName() + ", ", true);
				}
				mediaList.addElement(launcher.getMediaName());
            }
        }
		if (mediaStartsPending > 0 || aborted != null) {
			/*********************************************************
			 * Abandon session!
			 *********************************************************/
			if (progressWindow != null) {
				progressWindow.setMessage(LauncherStrings.joinFailedMessage, false);
			}

			// Stop all started agents.
			for (int j = 0; j < mediaList.size(); j++) {
				String mediaName = (String) mediaList.elementAt(j);
				try {
					AudioAgentControl agent = (AudioAgentControl) agents.get(mediaName);
					agent.agentStop();
					agent.agentLeave();
					agent.setAgentMode(2);
				} catch (Exception e) {
					// Ignore :-)
				}
			}
			if (aborted != null) {
				if (progressWindow != null) {
					progressWindow.close();
				}
				throw aborted;
			}
			
            // Add net-less session in recovery mode.
            ClientFrame.getInstance().openAbortPage();
			joinSession(ClientUtils.getNetlessSDP());
			return;
		}

		if (rejoin) {

			if ((mediaStartsPending == 0) && (progressWindow != null)) {
				progressWindow.close();
			}
			ClientFrame.getInstance().setSession(sdp);
			System.out.println("*** Rejoined session: "
				+ sdp.sessionName + " ***");
			NetControl.getInstance().addListener(this);
            return;
        }

        if ((sdp.prinetoAttributes != null) && (sdp.prinetoAttributes.length > 0)) {
            // Parse prineto settings from sdp.
            Properties p = new Properties();
            for (int i = 0; i < sdp.prinetoAttributes.length; i++) {
                String tmp = sdp.prinetoAttributes[i];
                int index = tmp.indexOf(":");
                if (index > 0) {
                    String name = tmp.substring(0, index);
                    if (!name.startsWith("default.hard.") && !name.startsWith("default.soft.")) {
                        // Names without a default prefix are treated as hard defaults.
                        name = "default.hard." + name;
                    }
                    String value = tmp.substring(index + 1, tmp.length());
                    p.setProperty(name, value);
                }
            }
            // Batch apply overrides.
            PreferenceStore.getInstance().applyOverrides(p);
        }
        /***********************************************************
		 * Set status of all agents
		 * participating or not participating
		 ***********************************************************/
        Enumeration keys = agents.keys();
		while (keys.hasMoreElements()) {
			String mediaName = (String) keys.nextElement();
			AudioAgentControl thisAgent = (AudioAgentControl) agents.get(mediaName);
			if (!mediaList.contains(mediaName)) {
				// Did not participate
				thisAgent.setAgentMode(4);
			} else {
				// This agent was used 
				thisAgent.setAgentMode(joinMode);
			}
		}
        
		/***********************************************************
		 * Activate all joined media
		 ***********************************************************/
		for (int i = 0; i < mediaList.size(); i++) {
			String mediaName = (String) mediaList.elementAt(i);
			AudioAgentControl thisAgent = null;
			try {
				thisAgent = (AudioAgentControl) agents.get(mediaName);
				thisAgent.agentStart();
			} catch (Exception e) {
				try {
					System.err.println("Error starting agent for "
							+ mediaName + " <" + e + ">");
					e.printStackTrace();
                    if (thisAgent != null) {
                        thisAgent.setAgentMode(4);
                        thisAgent.agentStop();
						thisAgent.agentLeave();
                    }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
        CorridorFrame.setModerationLevel(moderationLevel == -1 ? 0 : moderationLevel);
		if (mediaStartsPending == 0 && progressWindow != null) {
			progressWindow.close();                
		}
		BandwidthManager2.getInstance().refreshAll();
		rejoinHandler.joinedSession(joinMode);
		
		NetControl.getInstance().addListener(this);
		
		System.out.println("*** Joined session: "
			+ sdp.sessionName + " ***");
		
		String infoText = sdp.getAttribute("restrict.global.info.text");
		if(infoText == null || infoText.length() <= 0) {
			return;
		}
		String infoHeader = sdp.getAttribute("restrict.global.info.title");
		int infoTimeout = 0;
		try {
			infoTimeout = Integer.parseInt(
				sdp.getAttribute("restrict.global.info.timeout"));
		} catch(Exception e) {
		}
		MessageDialog.showTimedDialog((TimeBomb.verbose ? 
			BasicFrame.getInstance() : null), infoHeader, infoText, infoTimeout);
    }
    
	/**
	 * Creates use specific cipher and algorithm objects
	 * for encryption of a media.
	 *
	 * @param sdp session description
	 * @param i media index
	 * @param sessionCrypto session cryptography settings
	 */
	private CipherParameters createMediaCrypto(SessionDescription sdp, int i, 
		CipherParameters sessionCrypto, String type, boolean keyAsString)
    throws Exception 
	{
		CipherParameters mediaCrypto = null;
		String cipherSpec = SessionDescription.getMediaRepeat(sdp, i);
		if (cipherSpec != null) {
			try {
				mediaCrypto = new CipherParameters(cipherSpec);
			} catch (Exception e) {
				JOptionPane.showOptionDialog(
						new IconFrame(),
						LauncherStrings.securityErrorMessage,
						LauncherStrings.securityErrorHeader,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE, null,
						LauncherStrings.okButtons,
						LauncherStrings.okButtons[0]);
				throw new SessionException();
            }
        }
		// Determine encryption key.
		KeyParameters mediaKey = null;
		String keyUri = SessionDescription.getMediaEncryptionKey(sdp, i);
		if (keyUri != null) {
			if (mediaCrypto == null) {
				mediaCrypto = new CipherParameters(
					"alg=des,blm=cbc,pad=pkcs5padding");
            }
			if (keyAsString) {
				mediaKey = createSessionKeyString(keyUri,
					mediaCrypto.getAlgorithm(), type);
			} else {
				mediaKey = createSessionKey(keyUri,
					mediaCrypto.getAlgorithm(), type);
			}
			mediaCrypto.setKeyParameters(mediaKey);
        } else {
			if ((mediaCrypto != null) && (mediaKey == null)) {
				int verify = askProceed();
				// option 1 is proceed
				if (verify != 1) {
					throw new SessionException(
							"Session launch aborted by user!");
                }
            }
			mediaCrypto = sessionCrypto;
		}
		return mediaCrypto;
	}
    
    /**
	 * Leaves the current session.
	 */
	public void leaveSession() 
    {
		leaveCurrentSession(false);
		if (GlobalFlag.getValue()) 
			SipAgent.shutdown();
	}

	/**
	 * Join a net-less session.
	 */
	public void joinNetless() 
    {
		SessionDescription sdp = ClientUtils.getNetlessSDP();

        // Try to join the net-less session.
		try {
			activateSession(sdp, 2, false, false);
		} catch (Exception e) {
			System.err.println("Error joining net-less session. <" + e + ">");
			if (TimeBomb.checkEnabled) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Leave current session, stop all active media and reset
	 * the stored session state.
	 */
	private void leaveCurrentSession(boolean rejoin) 
    {
		if (!inSession) return;

		if (GlobalFlag.getValue()) {
			SipAgent.terminateAllCalls();
		}
		
		// remove network listener
		NetControl.getInstance().removeListener(this);
		
		// Stop all proxies
		RtpProxyManager.getInstance().stopAll();
				
		
        // Synchronize stopping of media.
		AudioAgentControl[] ag = new AudioAgentControl[agents.size()];
        Object[] tag = new Object[ag.length];
		Enumeration keys = agents.keys();
		int index = 0;
        while (keys.hasMoreElements()) {
            tag[index] = keys.nextElement();
            ag[index] = ((AudioAgentControl) agents.get(tag[index]));
        	ag[index].agentStop();
            index++;
        }
		
		// New session instance.
		NetControl.instanceId = NetControl.generateId();
        
        // Now cleanup
		for (int i = 0; i < ag.length; i++) {
			ag[i].agentLeave();
			ag[i].agentReset(rejoin);		
		}
		
		// delete tools.
		if (mediaController != null) {
			mediaController.disposeTools();
		}
		
		// save user perferences
		PreferenceStore.getInstance().save();
		
		// remove temporary settings
		PreferenceStore.getInstance().clearSessions();
		
		if (rejoinable) {
			NetControl.setRispServers((String[]) null); 
			
			if (portalSession != null) {
				portalSession.disconnect(true);
			}
		}
		
		// reset bandwidth manager
		BandwidthManager2.getInstance().reset();

		// reset rejoin state
		ChannelRegistry.setRejoin((! rejoin));
		
		String sessionName = ((currentSDP != null) ? currentSDP.sessionName : LocalStrings.netlessSessionName);
		
		inSession  = false;
		rejoinable = false;
		currentSDP = null;
		
		System.out.println("*** Left session: " + sessionName + " ***");
	}

	/**
	 * Creates a binary session key based on the provided key URI,
	 * cipher algorithm and session name.
	 * <p>
	 * If the key URI is set to "prompt", the method will prompt
	 * the user for the key. In case of URL keys, the key will be
	 * fetched from the refered location.
	 *
	 * @param uri key uri
	 * @param name session name
	 * @return key parameter object
	 */
	private KeyParameters createSessionKey (String uri, int algorithm, 
		String name) throws SessionException, InvalidKeyException,
		MalformedURLException 
    {
		if (uri == null || name == null) return null;

		byte[] key = null;

		// prompt user for key?
		if (uri.equalsIgnoreCase("prompt")) {
			key = promptForKey(name, algorithm);
        } else {
			// key string, URL or base64 encoded clear key?	
			if (uri.length() > 4 &&
                uri.substring(0, 4).equalsIgnoreCase("uri:")) {
				key = fetchKey(uri.substring(4));
			} else if(uri.length() > 6 &&
                uri.substring(0, 6).equalsIgnoreCase("clear:")) {
				key = uri.substring(6).getBytes();
			} else if (uri.length() > 7 &&
                uri.substring(0, 7).equalsIgnoreCase("base64:")) {
				key = Base64.decode(uri.substring(7).getBytes());
			}
		}

		return new KeyParameters(algorithm, key);
    }

	/**
	 * Creates a text session key based on the provided key URI,
	 * cipher algorithm and session name.
	 * <p>
	 * If the key URI is set to "prompt", the method will prompt
	 * the user for the key. In case of URL keys, the key will be
	 * fetched from the refered location.
	 *
	 * @param uri key uri
	 * @param name session name
	 * @return key parameter object
	 */
	private KeyParameters createSessionKeyString (String uri, int algorithm, 
		String name) throws SessionException, InvalidKeyException,
		MalformedURLException 
    {
		if (uri == null || name == null) return null;

		String alg = CipherConstants.nameForConstant(algorithm);
		byte[] key = null;

		// prompt user for key?
		if (uri.equalsIgnoreCase("prompt")) {
			key = Base64.encode(promptForKey(name, algorithm), false);
		} else {
			// key string, URL or base64 encoded clear key?	
			if (uri.length() > 4 &&
                uri.substring(0, 4).equalsIgnoreCase("uri:")) {
				key = Base64.encode(fetchKey(uri.substring(4)), false);
			} else if(uri.length() > 6 &&
                uri.substring(0, 6).equalsIgnoreCase("clear:")) {
				key = Base64.encode(uri.substring(6).getBytes(), false);
			} else if (uri.length() > 7 &&
                uri.substring(0, 7).equalsIgnoreCase("base64:")) {
				key = uri.substring(7).getBytes();
			}
		}

		return new KeyParameters("ALG=" + alg + ",KEY=" + new String(key)
			+ ",VRF=FALSE");
    }

	/**
	 * Requests user to enter media key, should provide included cipher algorithm.
	 *
	 * @param name session name
	 * @return byte[] containing key value
	 */
	private byte[] promptForKey(String name, int algorithm) 
	throws SessionException, InvalidKeyException 
    {
		String message = Messages.format(
			LauncherStrings.mediaEncryptionMessage,name);
		int max = 6;
		if (algorithm == 306) {
			max = 16;
		}

        boolean ok = true;
        PasswordDialog pw = new PasswordDialog(
            new IconFrame(),
            LauncherStrings.securityAlertHeader, message, true,
            false, max);
		byte[] key = {};

		while (ok) {
			pw.setKeyDocument(new AsciiOnlyDocument());
			pw.setConfirmDocument(new AsciiOnlyDocument());
			pw.setVisible(true);
			ok = pw.isConfirmed();
			if (ok == false) {
			    throw new SessionException("Authorization cancelled by user!");
            }

			char[] pwChar = pw.getPassword();
			if (pwChar.length > 0) {
				key = (new String(pwChar)).getBytes();

				// Truncate key.
				if (algorithm == 306 && key.length > 16) {
					int newlen = 16;
					if (key.length >= 24) {
						if (key.length >= 32) {
							newlen = 32;
					    } else {
						    newlen = 24;
						}
					} else {
						newlen = 16;	// Default AES128
					}
					if (newlen != 0) {
						byte[] trunc = new byte[newlen];
						System.arraycopy(key, 0, trunc, 0, newlen);
						key = trunc;
					}
				}
				return key;
			}
			continue;
		}
		throw new InvalidKeyException("Invalid null key provided by user!");
	}

	/**
	 * Fetches the binary key located at the provided URL.
	 *
	 * @param uri key uri
	 * @return downloaded media key
	 */
	private byte[] fetchKey(String uri) throws InvalidKeyException,
		MalformedURLException 
	{
		byte[] key = null;
		int size = 0;
		DataInputStream in = null;
		
		try {
			URL url = new URL(uri);			
			URLConnection conn = url.openConnection();
						
			if (!(conn instanceof HttpURLConnection)) {
				throw new MalformedURLException(
					"The given url cannot to used to retreive the key!");
			}

			int rc = ((HttpURLConnection) conn).getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new InvalidKeyException("Key request failed, response code "+rc);
			}
			
			in = new DataInputStream(conn.getInputStream());
			size = conn.getContentLength();			

			if (size <= 0) {
				throw new InvalidKeyException(
					"Invalid null key provided by server!");
			}
			
			key = new byte[size];
			in.readFully(key);
			
			in.close();
		} catch (IOException e) {
			System.err.println("Error while fetching key: " + e.toString());
			e.printStackTrace();
			throw new InvalidKeyException("Key could not be fetched <" + e + ">");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return key;
	}
    
	/**
	 * Prompts the user whether to proceed with the session launch
	 * without keying the media or to abort.
	 */
	private int askProceed()
    {
    	   Object options[] = new Object[2];
    	   options[0] = LauncherStrings.abortButtonName;
    	   options[1] = LauncherStrings.proceedButtonName;

    	   // Popup a dialog to inform user about the problem(s).
		return JOptionPane.showOptionDialog(
			new IconFrame(),
			LauncherStrings.missingKeyMessage,
			LauncherStrings.securityAlertHeader,
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null, options, options[0]);
	}

	/**
	 * Prompts the user whether to proceed or to abort when media
	 * encryption is disabled.
	 */
	private int askRetry()
	{
		Object options[] = new Object[2];
		options[0] = LauncherStrings.abortButtonName;
		options[1] = LauncherStrings.proceedButtonName;

		 // Popup a dialog to inform user about the problem(s).
		String message = Messages.format(
			LauncherStrings.disabledEncryptionMessage, "Prineto");
		return JOptionPane.showOptionDialog(
			new IconFrame(),
			message,
			LauncherStrings.securityAlertHeader,
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE, 
			null, options, options[0]);
    }

	/**
	 * Rerun the portal connection without reconnect sdx. 
	 *
	 * @param attr last reconnect attribut
	 */
	public synchronized void reconnectPortalSession(String attr) 
	{
		SessionDescription newSdp;		
		if (portalSession == null || (!reconnectEnabled)) {
			return;
		}
		synchronized (reconnectLock) {
			if (reconnecting) {
				return;
			}
			reconnecting = true;
		}
		NetControl.getInstance().removeListener(this);
		portalSession.stopAlive();
		newSdp = portalSession.getRejoinSDX(attr);
		if (newSdp != null) {
			try {
				joinPortalSession(newSdp);
				System.out.println("reconnectPortalSession joinPortalSession OK");
			} catch (Exception e) {
				System.err.println("Launcher.reconnectPortalSession Failed <" + e + ">");
				NetControl.getInstance().addListener(this);
			}	
		} else {
			portalSession.onConnected();
			if (attr == null) {
				System.err.println("Launcher.reconnectPortalSession Giving UP!");
				NetControl.getInstance().removeListener(this);
			}
		}	
		synchronized (reconnectLock) {
			lastReconnectAttempt = System.currentTimeMillis();
			reconnecting = false;
		}			
	}

	/**
	 * Handles a network event by trying to reconnect the portal session,
	 * unless a reconnect is running or was tried within the last 20 seconds.
	 *
	 * @param event network event
	 */
	public void networkEvent(ServerConnectionEvent event) 
	{
		System.out.println("--- Launcher NetworkEvent " + event.toString());
		synchronized (reconnectLock) {
			lastNetworkEvent = System.currentTimeMillis();
			if (reconnecting || System.currentTimeMillis() < (lastReconnectAttempt + 20000)) {
				return;
			}
		}
		reconnectPortalSession((String) null);

	}	

	/**
	 * Checks whether a network event was received within the last
	 * ten seconds.
	 *
	 * @return boolean
	 */
	public static boolean isRecentNetworkEvent() 
	{
		return (System.currentTimeMillis() < (lastNetworkEvent + 10000)); 
	}
}
