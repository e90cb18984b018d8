/*
 * Shares one local video device among several sessions through control-bus messages, acting either
 * as a client of another process's sender or as a server to others. As a client, requestSendVideo
 * opens a loopback session and broadcasts a request. The StartedSending reply makes the replier
 * the sender, and a 15 s timer then sends ContinueSending and checks for lost data. As a server,
 * startServingClient opens a loopback session per client, attaches it as a sink on
 * VideoDeviceHandler and records it in activeClients and clientSessions under the client's source
 * address; a 10 s timer drops clients not refreshed for 45 s. All timers call back into combine,
 * which dispatches on the identity of the key object each was scheduled with.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class MultiVideoSender implements Combiner
{
	public ControlBus agent;	
	/**
	 * Set by the first constructor call only; getInstance relies on it being non-null after
	 * construction.
	 */
	public static MultiVideoSender instance = null;
	public Object senderTask = null;
	/**
	 * The key objects carry no data; combine tells timer callbacks apart by comparing the tag
	 * against these by reference.
	 */
	public final Object continueKey = new Object();
	public Object staleTask = null;
	public final Object staleCheckKey = new Object();
	public Object requestTask = null;
	public final Object shutdownKey = new Object();
	public RtpSource senderUserInfo;
	/**
	 * onSenderLost reads this to choose between restarting transmission and just reporting, then
	 * clears it.
	 */
	public boolean intentionalStop = false; // set when stopping explicitly, so we won't restart
						// transmitting when our sender stops serving us
	public long lastFoundTime;
	/**
	 * Loopback session on which this node, as a client, receives the sender's video; replaced on
	 * each requestSendVideo.
	 */
	public DatagramSession senderSession;
	public MediaBandwidthManager bitrateController;
	/**
	 * Maps a client's source address to a QueueEntry: payload holds the client's request message,
	 * deadline its last refresh time, previous its session, and next an optional extra session
	 * that is closed along with it.
	 */
	public Hashtable activeClients;		// our clients
	public Hashtable clientSessions;
	/**
	 * Non-null only while this node is a client of another sender; startServingClient refuses to
	 * serve anyone while it is set.
	 */
	public Message sender;			// our sender
	
	public MultiVideoSender()
	{
		// A second construction returns early, leaving that object's maps, agent and controller
		// null, so only the instance from getInstance is usable.
		if(instance != null) return;
		activeClients = new Hashtable();
		clientSessions = new Hashtable();
		instance = this;
		bitrateController = BandwidthManager2.getInstance().getOrCreateManager(RtpConstants.MEDIA_VIDEO);
		registerCommands();
	}
	
	/** Singleton accessor
	*/
	public static MultiVideoSender getInstance()
	{
		if(instance == null)
			new MultiVideoSender();
		return instance;
	}

	/** Register SNMP commands.
	*/
	public void registerCommands()
	{
		// Every command registered below maps a message name to a handler here; the number passed
		// to configure is how many entries the message carries.
		agent = new ControlBus(null, null, "MultiVideoSender", this.hashCode(), 
				"This is agent that handles communication for sending video into "+
				"several sessions transparently.");
				
		// Set up SNMP commands
		SnmpRequestTable snmp = new SnmpRequestTable();


		// **************  notification commands ************** 
		// Client messages
		PropertyBinding sendVideoIntoOtherSession = new PropertyBinding();
		class SendVideoIntoOtherSessionInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				// The entry order matches the array requestSendVideo builds: address, port, ttl,
				// SSRC, device name.
				startServingClient(snmpMessage, entries[0], entries[1], entries[2], entries[3], entries[4]);
			}
		}
		sendVideoIntoOtherSession.configure("SendVideoIntoOtherSession", "Request to start sending video into other session.", 
					new SendVideoIntoOtherSessionInvoker(), 5, "{address, port, ttl, SSRC, devicename }");
		snmp.register(sendVideoIntoOtherSession);

		// Sender reply messages
		PropertyBinding startedSending = new PropertyBinding();
		class StartedSendingInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				onSenderFound(snmpMessage);
			}
		}
		startedSending.configure("StartedSendingVideoIntoOtherSession", "Ack that we started sending video into other session.", 
					new StartedSendingInvoker(), 0, null);
		snmp.register(startedSending);

		PropertyBinding continueVideo = new PropertyBinding();
		class ContinueSendingInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				refreshClient(snmpMessage);
			}
		}
		continueVideo.configure("ContinueSendingVideoIntoOtherSession", "Request to continue sending video into other session.", 
				new ContinueSendingInvoker(), 0, null);
		snmp.register(continueVideo);
		
		// Client messages
		PropertyBinding stopVideo = new PropertyBinding();
		class StopSendingInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				stopServingClient(snmpMessage, true);
			}
		}
		stopVideo.configure("StopSendingVideoIntoOtherSession", "Request to stop sending video into other session.", 
				   new StopSendingInvoker(), 0, null);
		snmp.register(stopVideo);
		
		// Sender messages
		PropertyBinding stoppedSending = new PropertyBinding();
		class StoppedSendingInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				onSenderLost(snmpMessage);
			}
		}
		stoppedSending.configure("StoppedSendingVideoIntoOtherSession", "Message that we stopped sending video into other session.", 
					new StoppedSendingInvoker(), 0, null);
		snmp.register(stoppedSending);
		
		PropertyBinding videoSending = new PropertyBinding();
		class VideoSendingInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				// entries[0] is "0" or "1"; onDeviceSendingChanged acts only on values not
				// starting with "1".
				onDeviceSendingChanged(entries[0]);
			}
		}
		videoSending.configure("VideoSending", "Message from the DeviceHandler that its sending state changed.", 
					  new VideoSendingInvoker(), 1, "0/1");
		snmp.register(videoSending);
		
		PropertyBinding bpsInformation = new PropertyBinding();
		class BpsInformationInvoker implements PropertyInvoker
		{
			public String invokeGetter(Message snmpMessage) {return null;}
			public void invokeSetter(Message snmpMessage, String[] entries)
			{
				setClientBitrate(snmpMessage, entries[0]);
			}
		}
		bpsInformation.configure("BPSInformation", "Inform a mvs server about bw limitations", 
					  new BpsInformationInvoker(), 1, "bw");
		snmp.register(bpsInformation);
		agent.setVariables(snmp);
	}

	
	/** Start sending the available MultiVideo device
	 */
	public DatagramSession requestSendVideo(DatagramSession localSession, String deviceName)
	{
		if(requestTask == null)
		{
			// Gives a sender 5000 ms to answer; onSenderFound cancels this task, otherwise combine
			// calls shutdown when it fires.
			requestTask = TimerService.getInstance().schedule(this, shutdownKey, 5000, true);
		}
		SnmpRequestTable.sendSetRequest(	agent, "*", 
											"App", "StatusAgent", 
											"*", 
											"StatusText", 
											"Sending MultiVideo send request.");

		// Cleanup from last session.
		if(senderSession != null)
		{
			// A session left from an earlier request is closed before a new one is opened, so at
			// most one client session is held.
			senderSession.close();
			senderSession = null;
		}

		// open session
		try
		{
			senderSession = NetControl.getInstance().openSession(	null, new Mailbox(),
									"127.0.0.1", -1, -1, 0, 0, localSession.payloadType, RtpConstants.MEDIA_MULTISENDER_VIDEO,
									false, false, false, null, null);
			int newPort = senderSession.port;
			// The server opens its sending session to this loopback address, port and ttl; the
			// fourth entry is a freshly generated id passed as the SSRC.
			String[] ports = new String[]{
				"127.0.0.1",
				String.valueOf(senderSession.port),
				String.valueOf(senderSession.timeToLive),
				String.valueOf(NetControl.generateId()),
				deviceName
			};
					
			// Sent to host "*" so any process with a MultiVideoSender agent may answer.
			SnmpRequestTable.sendSetRequestList(	agent, "*", 
													"HostCommon", "MultiVideoSender", 
													"*", "SendVideoIntoOtherSession", 
													ports);
			return senderSession;
		}
		catch(Exception e)
		{
			System.err.println("MultiVideoSender: something went wrong in sendStartRequest:");
			e.printStackTrace();
			// On failure the half-opened session is closed and null is returned; the shutdown
			// timer stays scheduled.
			if(senderSession != null)
			{
				senderSession.close();
				senderSession = null;
			}
			return null;
		}
	}

	/** Ask our sender to stop sending video to us
	 *
	 */	
	public void stopSending()
	{
		if(sender == null) return;
		
		// Addressed back to the sender using the host, app, group and node taken from its
		// StartedSending message.
		SnmpRequestTable.sendSetRequestList(	agent, sender.sourceHost, 
												sender.sourceApp, sender.sourceGroup, 
												sender.sourceNode, "StopSendingVideoIntoOtherSession", 
												new String[0]);
		// Marks the stop as intentional, so the StoppedSending reply reaching onSenderLost does
		// not restart transmission.
		intentionalStop = true;
		if(senderSession != null)
		{
			senderSession.close();
			senderSession = null;
		}
	}

	/** Start serving other clients with our videostream
	 *
	 *
	 */	
	public void startServingClient(Message source, String address, String destPort, 
									String ttl, String ssrc, String deviceName)
	{
		VideoDeviceHandler dh = VideoDeviceHandler.getInstance();
		// Serves only when this node is not itself a client, the device is transmitting, and the
		// requested device name matches ignoring case.
		if(sender != null || !dh.isTransmitting() || !dh.getDeviceName().equalsIgnoreCase(deviceName))
		{
			return;
		}
		// A repeat request from the same address replaces the old service without sending
		// StoppedSending to the client.
		if(activeClients.get(source.sourceAddress) != null)
			stopServingClient(source, false);

		// Only loopback targets are served; because this check comes after the replacement step, a
		// non-loopback repeat request still ends existing service.
		if( !("127.0.0.1".equals(address)) )
			return;

		try
		{
			// Port and ttl are parsed here, so a non-numeric entry ends in the catch below with
			// nothing recorded.
			DatagramSession s = NetControl.getInstance().openSession(	new Mailbox(), null, address, -1, 
														new Integer(destPort).intValue(), 
														new Integer(ttl).intValue(), 0,
														dh.getSinkLevel(),
														RtpConstants.MEDIA_MULTISENDER_VIDEO,
														false, true, false, null, null);
			dh.attachSink(s);
			// deadline starts at now, so a new client has the full 45 s before checkClientTimeouts
			// may drop it.
			QueueEntry qe = new QueueEntry();
			qe.payload = source;
			qe.deadline = System.currentTimeMillis();
			qe.previous = s;
			activeClients.put(source.sourceAddress, qe);
			clientSessions.put(source.sourceAddress, s);
			
			// The acknowledgement goes to the requester, whose onSenderFound stores this node as
			// its sender.
			SnmpRequestTable.sendSetRequestList(	agent, source.sourceHost, 
													source.destApp, source.sourceGroup, 
													source.sourceNode, 
													"StartedSendingVideoIntoOtherSession", 
													new String[0]);
													
			SnmpRequestTable.sendSetRequest(	agent, "*", 
												"App", "StatusAgent", 
												"*", 
												"StatusText", 
												"Serving Additional MultiVideo client.");
			
			// Scheduled once while any client exists; stopServingClient cancels it when the last
			// client goes.
			if(staleTask == null)
			{
				staleTask = TimerService.getInstance().schedule(this, staleCheckKey, 10000, true);
			}

		}
		catch(Exception e)
		{
			System.err.println("MultiVideoSender: Error starting another connection on sendVideoIntoOtherSession request.");
			e.printStackTrace();
		}

	}
	
	/** We found a sender
	 *
	 */	
	public void onSenderFound(Message source)
	{
		// Cancels the pending shutdown, since a sender has answered.
		if(requestTask != null)
		{
			TimerService.getInstance().cancel(requestTask);
			requestTask = null;
		}
		SnmpRequestTable.sendSetRequest(	agent, "*", 
											"App", "StatusAgent", 
											"*", "StatusText", 
											"Found MultiVideo sender.");

		VideoDeviceHandler.getInstance().setRunningState(true);
		
		try
		{
			// Keeps the sink's config for checkSenderTimeout; if it is unavailable, null is stored
			// and checkSenderTimeout tries again later.
			senderUserInfo = VideoDeviceHandler.getInstance().getSink().config;
		}
		catch(Exception e)
		{
			senderUserInfo = null;
		}

		sender = source;		
		lastFoundTime = System.currentTimeMillis();
		// A newly found sender starts with no pending intentional stop.
		intentionalStop = false;
		// Started once per sender; onSenderLost and reset cancel it.
		if(senderTask == null)
			senderTask = TimerService.getInstance().schedule(this, continueKey, 15000, true);
	}
	
	/** Refresh client timeout
	 *
	 */
	public void refreshClient(Message source)
	{
		QueueEntry qe = (QueueEntry)activeClients.get(source.sourceAddress);
		if(qe == null) return;
		// Pushes back this client's 45 s timeout; addresses not being served are ignored.
		qe.deadline = System.currentTimeMillis();
	}
	
	/** Stop serving a client, called on StopClient or Timeout.
	 *
	 */	
	public void stopServingClient(Message source, boolean notify)
	{
		// Unknown addresses return at once, so duplicate stop requests or timeouts are harmless.
		if(activeClients.get(source.sourceAddress) == null) return;
		
		// Each session is detached from the device before it is closed, so the device stops
		// writing to it first.
		DatagramSession session = (DatagramSession)clientSessions.get(source.sourceAddress);
		VideoDeviceHandler dh = VideoDeviceHandler.getInstance();
		dh.detachSink(session);
		session.close();
		
		QueueEntry qe = (QueueEntry)activeClients.get(source.sourceAddress);
		if(qe.next != null)
		{
			dh.detachSink(qe.next);
			qe.next.close();
		}
		activeClients.remove(source.sourceAddress);
		clientSessions.remove(source.sourceAddress);
		// Drops any bitrate priority setClientBitrate registered for this client.
		bitrateController.removePriority(source.sourceAddress);
		
		// tell client we stopped serving it
		if(notify)
		{
			SnmpRequestTable.sendSetRequestList(	agent, source.sourceHost, 
													source.destApp, source.sourceGroup, 
													source.sourceNode, "StoppedSendingVideoIntoOtherSession", 
													new String[0]);
			SnmpRequestTable.sendSetRequest(	agent, "*", 
											"App", "StatusAgent", 
											"*", 
											"StatusText", 
											"Stopped serving MultiVideo client.");
		}
		
		// if serving no clients anymore, don't check for stale state
		if(activeClients.size() == 0 && staleTask != null)
		{
			TimerService.getInstance().cancel(staleTask);
			staleTask = null;
		}
		
	}
	
	/** Our sender stopped serving us.
	 *
	 */	
	public void onSenderLost(Message source)
	{
		VideoDeviceHandler dh = VideoDeviceHandler.getInstance();
		// Leaves the client role: closes the receiving session, marks the device as not running,
		// and cancels the continue timer.
		if(dh == null) return;
		if(senderSession != null)
		{
			senderSession.close();
			senderSession = null;
		}
			
		dh.setRunningState(false);
		sender = null;
		if(senderTask != null)
		{
			TimerService.getInstance().cancel(senderTask);
			senderTask = null;
		}

		// Only an unexpected loss restarts transmission, after a random wait on the calling thread
		// of 500 to 1499 ms; for example, a random value of 0.73 gives 730 + 500 = 1230 ms.
		if(!intentionalStop)
		{
			SnmpRequestTable.sendSetRequest(	agent, "*", 
												"App", "StatusAgent", 
												"*", 
												"StatusText", 
												"MultiVideo sender stopped serving us, restarting.");
			// wait a random delay before transmitting again
			int t = (int)(Math.random()*1000);
			t += 500;
			try{ Thread.sleep(t); } catch(Exception e){}
			dh.setTransmitting(true);
		}
		else
		{
			SnmpRequestTable.sendSetRequest(	agent, "*", 
												"App", "StatusAgent", 
												"*", 
												"StatusText", 
												"MultiVideo sender stopped serving us.");
		}
		// Cleared in both cases, so the next loss is treated as unexpected unless a caller sets
		// the flag again afterwards.
		intentionalStop = false;
	}


	/** Send bitrate statistics to other clients.
	 *
	 *
	 */
    public void sendBpsInformation(int bw)
    {
		String[] data = new String[1];
		data[0] = bw + "";
		// Broadcast to every MultiVideoSender; a server that is serving this node applies it in
		// setClientBitrate.
		SnmpRequestTable.sendSetRequestList(agent, "*", 
		  									"HostCommon", "MultiVideoSender", 
		  									"*", "BPSInformation", 
		  									data);
	}
		  
	 
     public void setClientBitrate(Message source, String bps)
     {
		// Ignored unless the message comes from an address this node is serving; a non-numeric
		// value is logged and dropped.
		if(activeClients.get(source.sourceAddress) == null) return;
		int bitrate = -1;
		try
		{
			bitrate = (new Integer(bps)).intValue();
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			return;
		}
		
		QueueEntry qe = (QueueEntry)activeClients.get(source.sourceAddress);
		// Stores the raw value and registers it times 1000 as the client's priority; for example,
		// "256" becomes 256000.
		qe.index = bitrate;
		
		bitrateController.setPriority(source.sourceAddress, bitrate*1000);
     }
     
     public void onDeviceSendingChanged(String bit)
     {
     	// Acts only when the device stopped sending: every client is told StoppedSending, its
     	// sessions are detached and closed, and its entries are removed.
     	if(activeClients == null || activeClients.size() == 0 || bit == null || bit.startsWith("1")) return;
     	VideoDeviceHandler dh = VideoDeviceHandler.getInstance();
     	Enumeration en = activeClients.elements();
     	while(en.hasMoreElements())
     	{
     		QueueEntry qe = (QueueEntry)en.nextElement();
			SnmpRequestTable.sendSetRequestList(	agent, qe.payload.sourceHost, 
													qe.payload.destApp, qe.payload.sourceGroup, 
													qe.payload.sourceNode, "StoppedSendingVideoIntoOtherSession", 
													new String[0]);
     		DatagramSession s = (DatagramSession)clientSessions.get(qe.payload.sourceAddress);
     		if(dh != null)
     		{
     			dh.detachSink(s);
     		}
     		s.close();
     		if(qe.next != null)
     		{
     			if(dh != null)
     			{
     				dh.detachSink(qe.next);
     			}
     			qe.next.close();
     		}
     		activeClients.remove(qe.payload.sourceAddress);
     		clientSessions.remove(qe.payload.sourceAddress);
			bitrateController.removePriority(qe.payload.sourceAddress);
     	}
     	
     }
	
	/** Check and stop stale clients.
	 *
	 */	
	public void checkClientTimeouts()
	{
		if(activeClients == null || activeClients.size() == 0) return;
		
		long now = System.currentTimeMillis();
		
		Enumeration en = activeClients.elements();
		while(en.hasMoreElements())
		{
			QueueEntry qe = (QueueEntry)en.nextElement();
			// A client is dropped once its last refresh is more than 45000 ms old, which is three
			// of the client's 15000 ms continue intervals; refreshed at t, it is dropped by the
			// first check after t + 45000.
			if(now - qe.deadline > 45000)
			{
				stopServingClient(qe.payload, true);
			}
		}
	}

	/** Check existence of video data and see if treshold is exceeded.
	 *
	 *
	 */	
	public void checkSenderTimeout()
	{
		if(sender == null) return;
		
		// Retries fetching the sink config that onSenderFound may have failed to get.
		if(senderUserInfo == null)
		{
			try
			{
				senderUserInfo = VideoDeviceHandler.getInstance().getSink().config;
			}
			catch(Exception e)
			{
				senderUserInfo = null;
			}
	
		}

		if(senderUserInfo == null)
		{
			System.err.println("MultiVideoSender: Cannot check sender timeout as Devicehandler doesn't have any user info.");
			return;
		}
		
		long diff = System.currentTimeMillis() - senderUserInfo.lastHeardFromData;
		// More than 15000 ms without data ends the session: stopSending asks the sender to stop,
		// and onSenderLost then runs with the flag set, so it does not restart.
		if(diff > 15000)
		{
      			stopSending();
			onSenderLost(sender);
			// Keep the stop intentional for the sender's later StoppedSending reply.
			intentionalStop = true;
			// Resumes this node's own transmission immediately, without the random delay used in
			// onSenderLost.
			VideoDeviceHandler.getInstance().setTransmitting(true);
		}
	}


	/** Call me when we give up finding a sender, or an error occurs
	*/
	public void shutdown()
	{
		if(requestTask != null)
		{
			TimerService.getInstance().cancel(requestTask);
			requestTask = null;
		}

		// Reached when no sender answered within 5000 ms, or when called directly on error.
		VideoDeviceHandler.getInstance().showDeviceBusyError();

		// mark the stop as intentional so onSenderLost doesn't start transmitting again
		intentionalStop = true;
		// onSenderLost never reads its argument, so null is passed.
		onSenderLost(null);
	}
	
	/** Handle requests triggered by the TimerService.
	 *
	 */	
	public Object combine(Object lastBuffer, Object tag)
	{
		//consume continue
		if(tag == continueKey){
			if(sender != null)
			{
				// Keeps this node's entry fresh on the sender's side and checks for lost data on
				// the same 15 s tick.
				SnmpRequestTable.sendSetRequestList(	agent, sender.sourceHost, 
														sender.sourceApp, sender.sourceGroup, 
														sender.sourceNode, "ContinueSendingVideoIntoOtherSession", 
														new String[0]);
				checkSenderTimeout();
			}
		}
		else if(tag == staleCheckKey){
			checkClientTimeouts();
		}
		else if(tag == shutdownKey){
			shutdown();
		}
		return null;
	}
	
	/** Reset state
	*/
	public void reset()
	{
		// Passing "0" drops and notifies all clients through onDeviceSendingChanged, which does
		// not cancel the stale timer; that is done explicitly below.
		onDeviceSendingChanged("0");
		if(senderTask != null)
		{
			TimerService.getInstance().cancel(senderTask);
			senderTask = null;
		}
		if(staleTask != null)
		{
			TimerService.getInstance().cancel(staleTask);
			staleTask = null;
		}
		if(requestTask != null)
		{
			TimerService.getInstance().cancel(requestTask);
			requestTask = null;
		}
		if(activeClients != null) activeClients.clear();
		if(clientSessions != null) clientSessions.clear();
		sender = null;
		if(senderSession != null)
		{
			senderSession.close();
			senderSession = null;
		}
		intentionalStop = false;
		lastFoundTime = 0;
	}
}
