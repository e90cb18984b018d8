package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.util.OS;

/**
 * Owns the data and control sockets of one RTP group, sends on them, and passes received packets
 * through the RtpSession before dispatching them to listeners. Every send and receive path drops
 * packets unless running is true and closed is false.
 */
public class RtpSession2 implements PacketHandler {

  /**
   * Evaluated once when the class loads; it picks the older Vector methods in addListener and
   * removeListener.
   */
  public static final boolean POCKET_PC = OS.isPocketPC();
  
  /**
   * Static, so it applies to every group; configure turns it off for all groups when a proxy URL
   * is given.
   */
  public static boolean separateSendRecvSockets = false;
  /**
   * The one send socket shared by all groups while separate send and receive sockets are enabled.
   */
  public static DatagramSocketApi sharedSocket;

  /** Port used for RTCP packets. */
  public int rtcpPort;

  /** Port used for this group. */
  public int groupPort;
  /** Port used for data packets. */
  public int dataPort;
  /** The data socket for this group and data packets. */
  public DatagramSocketApi dataSocket;
  /** The socket for this group and rtcp packets. */
  public DatagramSocketApi rtcpSocket;

  /** The multicast host name. */
  public String groupHost;
  /** The multicast group address. */
  public InetAddress groupAddress;

  /** Processes the packets sent and received in this group. */
  public RtpSession sourceTable;

  /** The owner of this group. */
  public RtpComposer owner;

  public Hashtable sessionTable;

  /** Listeners that receive the dispatched packets. */
  private Vector listeners;

  /** Indicates that this group is currently joined. */
  public boolean groupJoined = false;

  public int mode;

  public int payloadType;

  private EventDispatcher scheduler;

  private KeyedTable packetCache;

  private UdpSocketHandler dataReceiver;
  private UdpSocketHandler rtcpReceiver;
  private DatagramSocketApi rtpSendSocket;
  private DatagramSocketApi rtcpSendSocket;

  public boolean networkDown;
  public int failureCount;
  public boolean receiveOnly;
  public boolean rtcpEnabled;

  public boolean unusedFlag;
  public boolean closed;

  public String transportType;
  public boolean multicastOnly;
  public boolean sendRtcpDirect;

  private Object lock = new Object();

  public HashSet statusListeners;
  public boolean noRispFlag;

  public boolean running;

  public static void setSeparateSendRecv(boolean enable) {
	  separateSendRecvSockets = enable;
  }
  
  public RtpSession2(Hashtable sessionTable,
		  	int mode,
		  	boolean receiveOnly,
		  	boolean rtcpEnabled) throws UnknownHostException, SocketException, IOException {
    this.mode = mode;
    this.receiveOnly = receiveOnly;
    this.rtcpEnabled = rtcpEnabled;
    this.sessionTable = sessionTable;
    listeners = new Vector();
    // The jitter buffer table exists only in mode 2, and every method that touches packetCache
    // checks the mode first.
    if(mode == 2)
    	packetCache = new KeyedTable();

    sourceTable = new RtpSession(this, sessionTable);
    scheduler = EventDispatcher.getInstance();
  }

  /**
     Create socket chain and start receiving packets.
     @param reconnect True if we were already configured to join a session once.
   */
  private void configure(boolean reconnect, String host, int port, int sendPort,
			 int ttl, int payloadType, String transport, CipherParameters spec, URL proxyUrl)
    throws java.net.UnknownHostException, java.net.SocketException, java.io.IOException {
    this.groupHost = host;
    groupPort = port;
    // The sendPort argument becomes the destination of RTP sends, and RTCP is sent to that value
    // plus one.
    this.dataPort = sendPort;
    this.payloadType = payloadType;
    transportType = transport;

    if(proxyUrl != null && separateSendRecvSockets){
      separateSendRecvSockets = false;
      System.err.println("Group warning: separatesendrecvsockets set with HTTP.");
    }
    boolean multicastAddress=false;
    boolean loopbackAddress=false;
    // With a proxy, host and port are replaced by the proxy's, and groupAddress keeps whatever it
    // held before.
    if (proxyUrl == null) {
      groupAddress = InetAddress.getByName(host);
      multicastAddress=groupAddress.isMulticastAddress();
    }
    else {
      UrlParts parts = new UrlParts(proxyUrl);
      host = parts.getHost();
      port = parts.getPort();
    }
    loopbackAddress="127.0.0.1".equals(host) && port==0;
    // Only in mode 0 does a multicast group skip the own-packet filter in handlePacket.
    multicastOnly=multicastAddress && mode==0;
    noRispFlag=RtpConstants.MEDIA_MULTISENDER_VIDEO.equals(transport);
    sendRtcpDirect = (!multicastAddress) || (mode==0);

    sourceTable.configure(host, port, ttl, transport, mode, loopbackAddress);

    // The RTCP destination and the local control port are the data ports plus one, so 5004 gives
    // 5005, while -1 (a port still to be chosen) stays -1.
    this.rtcpPort = sendPort == -1 ? -1 : sendPort + 1;
    int controlPort=port+1;
    if(port==-1) controlPort=-1;

    /* Create socket chain and start receiving packets. */
    if (reconnect){
      NetControl.replaceSocketChain(dataSocket, spec, port, ttl, multicastAddress,
				    proxyUrl, loopbackAddress, 1, null,
				    transport, groupAddress, sendPort);
    }
    else {
      DatagramSocketApi newSock = NetControl.createSocketChain(spec, port, ttl,
					multicastAddress, proxyUrl, loopbackAddress, 1,
					null,
					transport,groupAddress, sendPort);
      // The outer socket object is kept and only its implementation swapped, so receivers created
      // earlier with dataSocket keep reading from it.
      if (dataSocket == null)
        dataSocket = newSock;
      else
        dataSocket.setImpl(newSock.getImpl());
    }
    if (proxyUrl==null && separateSendRecvSockets) {
      // One send socket is shared by all groups; multicast and unicast
      // need different socket types.
      if(sharedSocket == null){
        if(multicastAddress)
      	  sharedSocket = new LoopbackMulticastSocket();
        else
          sharedSocket = new UdpUnicastSocket();
      } else {
        // Replacing the shared socket only affects groups configured from now on; earlier groups
        // keep their reference to the old one.
        if(multicastAddress) {
          if(sharedSocket instanceof UdpUnicastSocket)
            sharedSocket = new LoopbackMulticastSocket();
        } else {
          if(sharedSocket instanceof LoopbackMulticastSocket)
            sharedSocket = new UdpUnicastSocket(); 
        }
      }
    	rtpSendSocket= sharedSocket;
    }
    // With port -1 the locally bound port is recorded as the group port.
    if(port==-1) groupPort = dataSocket.getLocalPort();

    URL controlProxyUrl=null;
    if( proxyUrl != null) {
      // The proxy path must have at least three segments, "/scheme/port/file", or nextToken
      // throws. The control URL gets port plus one, so "/udp/6000/x" becomes "/udp/6001/x". A
      // non-numeric port gives 0, and segments after the third are dropped.
      StringTokenizer tk=new StringTokenizer(proxyUrl.getFile(),"/");
      String scheme=tk.nextToken();
      String portString=tk.nextToken();
      try {
        int proxyPort=Integer.parseInt(portString);
        controlPort = proxyPort + 1;
      }
      catch(NumberFormatException e) {
        controlPort = 0;
      }
      String file=tk.nextToken();
      file="/"+scheme+"/"+controlPort+"/"+file;
      controlProxyUrl=new URL(proxyUrl.getProtocol(), proxyUrl.getHost(),
                       proxyUrl.getPort(), file);
    }

    // The control socket is built only when RTCP is enabled or the group sends; otherwise
    // rtcpSocket stays as it was.
    if ( rtcpEnabled || !receiveOnly) {
    if (reconnect) {
      NetControl.replaceSocketChain(rtcpSocket, spec, controlPort, ttl, multicastAddress,
				    controlProxyUrl, loopbackAddress, 2,
				    null, transport, groupAddress, this.rtcpPort);
    }
    else {
      DatagramSocketApi newSock = NetControl.createSocketChain(spec, controlPort, ttl,
					multicastAddress, controlProxyUrl, loopbackAddress,
					2, null,
					transport, groupAddress, this.rtcpPort);
      if (rtcpSocket == null){
        rtcpSocket = newSock;
      }
      else
        rtcpSocket.setImpl(newSock.getImpl());
    }
    if (separateSendRecvSockets)
    	rtcpSendSocket = sharedSocket; 
    }

    if(!RtpConstants.MEDIA_MULTISENDER_VIDEO.equals(transport))
    	notifyRisp(groupAddress, dataPort, this.rtcpPort, transport);

    // A receive-only group neither joins nor creates receivers.
    if (!receiveOnly) {
      // If this is a multicast address, we have to join the group.
      if (multicastAddress) {
        // Set before joining, so rejoinGroup still retries after a failed join.
        groupJoined = true;
        boolean dataJoined = NetControl.joinMulticastGroup(dataSocket, groupAddress);
        boolean rtcpJoined = NetControl.joinMulticastGroup(rtcpSocket, groupAddress);
        if (!dataJoined || !rtcpJoined) {
          throw new SocketException("Cannot find any network interface that supports IP-multicast.");
        }
      }

      /* Start receiving packets. */
      if (dataReceiver == null) {
	// MEDIA_WEB and MEDIA_WB_RELIABLE accept packets up to 262144 bytes; every other transport
	// accepts 65536.
	int bufSize = 65536;
	int maxPacket = 65536;
	if(RtpConstants.MEDIA_WEB.equals(transport)) {
	  maxPacket = 256*1024;
	} else  if(RtpConstants.MEDIA_WB_RELIABLE.equals(transport)) {
	  maxPacket = 256*1024;
	}
	// Handler id 0 marks the data channel and 1 the control channel, matching the id checked in
	// handlePacket.
	dataReceiver = new UdpSocketHandler(this, 0, dataSocket, bufSize, maxPacket, false);
      }
      if (rtcpReceiver == null) rtcpReceiver = new UdpSocketHandler(this, 1, rtcpSocket, 8192, 8192, false);

      // Only plain unicast without proxy binds the receivers to the group address.
      if(multicastAddress || loopbackAddress || proxyUrl != null) {
        dataReceiver.setRemoteAddress((InetAddress) null);
        rtcpReceiver.setRemoteAddress((InetAddress) null);
      }
      else {
        dataReceiver.setRemoteAddress(groupAddress);
        rtcpReceiver.setRemoteAddress(groupAddress);
      }
    }
  }

  /**
   * For each chain, control first and then data, this walks below the outer socket to the first
   * layer with flag 11 and connects it if it is a RispSocket. An IOException is logged and
   * rethrown, so a control failure skips the data chain. A layer without getFlags ends the search
   * silently.
   */
  private void notifyRisp(InetAddress host, int dataPort, int controlPort,String name)
		  throws IOException {
    try {
      // locate risp sockets and establish connection to server
      if(rtcpSocket != null) {
        DatagramSocketApi datagramSocket = rtcpSocket.getImpl();
        try {
          while(datagramSocket != null && datagramSocket.getFlags() != 11) {
            datagramSocket = datagramSocket.getImpl();
          }
          if(datagramSocket instanceof RispSocket) {
            ((RispSocket) datagramSocket).connectToServer(host, controlPort);
          }
        }
        catch(UnsupportedOperationException e) {}
      }
    }
    catch(IOException e) {
      System.err.println("Risp Error for "+name+"@"+host+":"+controlPort);
      throw e;
    }

    try {
      if(dataSocket != null) {
        DatagramSocketApi datagramSocket = dataSocket.getImpl();
        try {
          while(datagramSocket != null && datagramSocket.getFlags() != 11) {
            datagramSocket = datagramSocket.getImpl();
          }
          if(datagramSocket instanceof RispSocket) {
            ((RispSocket) datagramSocket).connectToServer(host, dataPort);
          }
        }
        catch(UnsupportedOperationException e) {}
      }
    }
    catch(IOException e) {
      System.err.println("Risp Error for "+name+"@"+host+":"+dataPort);
      throw e;
    }

  }

  /**
     Try to locate a socket of tpye CryptoSocket in the
     socket chain.
     @return The CipherParameters of this socket, or <code>null</code> when
             this is no encrypted group.
   */
  public CipherParameters getSourceDescription() {
    if (dataSocket == null) return null;
    try {
      DatagramSocketApi sock = dataSocket.getImpl();
      while (sock != null) {
        switch (sock.getFlags()) {
        case 5:
          return ((CryptoSocket)sock).getCipherSpec();
        }
        sock = sock.getImpl();
      }
      return null;
    }
    catch (UnsupportedOperationException exc) {
      return null;
    }
  }

  /**
     Add a listener that will be notified of received packets.
   */
  public boolean addListener(DatagramSession listener) {
    // Duplicates are rejected and reported as false.
    if (listeners.contains(listener)) return false;
    if ( POCKET_PC ) {
      listeners.addElement(listener);
    }
    else {
      listeners.add(listener);
    }
    return true;
  }

  /**
     Remove a listener from the list of listeners.
   */
  public boolean removeListener(DatagramSession listener) {
    if (POCKET_PC) return listeners.removeElement(listener);
    else return listeners.remove(listener);
  }

  /**
     Tell if any users exist for this Group.
     @return <code>true</code> when there are no users.
   */
  public boolean hasNoListeners() {
    return listeners.isEmpty();
  }

  /**
     Send a DatagramPacket to the destination socket address and the mcast-ttl
     specified for this Group.
     @return <code>true</code> when the packet was sent,
             <code>false</code> otherwise.
   */
  public boolean sendRtp(DatagramPacket pkt, int ttl) {
    // drop the packet when closed/paused
    if(closed || (!running)) return false;

    boolean result=false;
    try {
      pkt.setAddress(groupAddress);
      pkt.setPort(dataPort);
      if (ttl == -1){
        result=true;
      }
      else {
        if (ttl==Integer.MIN_VALUE) {
          if(rtpSendSocket!= null)
            rtpSendSocket.send(pkt);
	  else
            dataSocket.send(pkt);
        }
        else {
          if(rtpSendSocket!= null)
            rtpSendSocket.send(pkt, (byte)ttl);
	  else
            dataSocket.send(pkt, (byte)ttl);
        }
        result=true;
        // Reports the network as up after a send; while it is already up this is a no-op.
        flush(false);
      }
    }
    catch (IOException exc) {
      // Only IOExceptions count towards the network-down state; other exceptions are only logged
      // and return false.
      onNetworkError(true,exc);
    }
    catch (Exception e) {
      System.err.println("Error sending RTP <"+e+">");
    }
    return result;
  }

  /**
   * Sends like sendRtp, then loops the packet back locally: it is counted in the source table
   * unless ttl is -1, and it is dispatched to every listener except the sender. The loop-back
   * happens even when packet.packet is null or the send failed.
   */
  public boolean sendRtpWithListener(RtpPacket packet, int ttl,
		  DatagramSession listener) {
    // drop the packet when closed/paused
    if(closed || (!running)) return false;

    boolean result=false;
    DatagramPacket pkt = packet.packet;
    if(pkt!=null) {
      try {
	pkt.setAddress(groupAddress);
	pkt.setPort(dataPort);
	if (ttl == -1){
	  result=true;
	}
	else {
	  if (ttl==Integer.MIN_VALUE) {              
            if(rtpSendSocket!= null)
	      rtpSendSocket.send(pkt);
            else
	      dataSocket.send(pkt);
          } else {
            if(rtpSendSocket!= null)
	      rtpSendSocket.send(pkt, (byte)ttl);
            else
	      dataSocket.send(pkt, (byte)ttl);
          }
	  result=true;
	  flush(false);
	}
      }
      catch (IOException exc) {
	onNetworkError(true,exc);
      }
      catch (Exception e) {
	System.err.println("Error sending RTP <"+e+">");
      }
    }
    if (ttl != -1){
      sourceTable.processDataPacket(packet);
    }
    dispatchToListeners(packet, listener);
    return result;
  }

  public boolean sendRtcp(DatagramPacket pkt, int ttl) {
    // drop the packet when closed/paused
    if(closed || (!running)) return false;

    boolean result=false;
    try {
      pkt.setAddress(groupAddress);
      pkt.setPort(rtcpPort);
      if (ttl == -1){
        result=true;
      }
      else {
        if (ttl==Integer.MIN_VALUE){
          if(rtcpSendSocket != null)
            rtcpSendSocket.send(pkt);
	  else
            rtcpSocket.send(pkt);
        }
        else {
          if(rtcpSendSocket != null)
            rtcpSendSocket.send(pkt, (byte)ttl);
	  else
            rtcpSocket.send(pkt, (byte)ttl);
        }
        result=true;
        flush(false);
      }
    }
    catch (IOException exc) {
      onNetworkError(true,exc);
    }
    catch (Exception e) {
      System.err.println("Error sending RTCP <"+e+">");
    }
    return result;
  }

  public boolean sendRtcpWithListener(DatagramPacket pkt, int ttl,
		  DatagramSession listener) {
    // drop the packet when closed/paused
    if(closed || (!running)) return false;

    boolean result=false;
    try {
      pkt.setAddress(groupAddress);
      pkt.setPort(rtcpPort);
      if (ttl == -1){
        result=true;
      }
      else {
        if (ttl==Integer.MIN_VALUE){
          if(rtcpSendSocket != null)
            rtcpSendSocket.send(pkt);
	  else
            rtcpSocket.send(pkt);
        }
        else {
          if(rtcpSendSocket != null)
            rtcpSendSocket.send(pkt, (byte)ttl);
	  else
            rtcpSocket.send(pkt, (byte)ttl);
        }
        result=true;
        flush(false);
      }
    }
    catch (IOException exc) {
      onNetworkError(true,exc);
    }
    catch (Exception e) {
      System.err.println("Error sending RTCP <"+e+">");
    }
    // process locally
    RtcpPacket event = sourceTable.processRtcpPacket(pkt.getData(), pkt.getLength(), POCKET_PC ? 0 : pkt.getOffset(), pkt, true);
    dispatchEvent(event, listener);

    return result;
  }

  /**
     Dispatch packet to all listeners.
   */
  public void dispatchPacket(RtpPacket packet) {
    dispatchToListeners(packet, null);
  }

  /**
     Dispatch packet to all listeners accept the provided one.
   */
  public void dispatchToListeners(RtpPacket packet, DatagramSession exception) {
    Enumeration en;
    boolean firstPropagate = exception != null;
    for (en = listeners.elements(); en.hasMoreElements(); ) {
      DatagramSession callback = (DatagramSession)en.nextElement();
      if (callback != exception) {
	if (firstPropagate) {
	  DatagramPacket original = packet.packet;
	  byte []data = original.getData();
	  int offset = original.getOffset();
	  int length = original.getLength();
	  InetAddress address = original.getAddress();
	  int port = original.getPort();
          byte[] newData = new byte[length];
	  System.arraycopy(data, offset, newData, 0, length);
          DatagramPacket newPacket = new DatagramPacket(newData, 0, length);
	  if(port > 0) newPacket.setPort(port);
	  if(address != null) newPacket.setAddress(address);
          RtpPacket p = new RtpPacket(); 
	  p.parsePacket(newPacket);
          callback.dispatch(p);
	} else {
	  callback.dispatch(packet);
          firstPropagate = true;
	}
      }
    }
  }

  /**
     Dispatch events to all listeners accept the provided one.
   */
  public void dispatchEvent(RtcpPacket event, DatagramSession exception) {
    // All listeners receive the same RtcpPacket instance.
    Enumeration en;
    for (en = listeners.elements(); en.hasMoreElements(); ) {
      DatagramSession callback = (DatagramSession)en.nextElement();
      if (callback != exception) {
        callback.handleEvent(event);
      }
    }
  }

  /**
     Receive DatagramPacket from a socket in the socket chain
     and modifies the packet itself.
     @param id 0 for the data channel, otherwise the control channel.
     @param packet The packet received from underlying socket. In most
                   cases only the Datagrampacket.data field will be modified
     @return always <code>null</code>.
   */
  public Object handlePacket(int id, DatagramPacket packet) {
    // drop the packet when closed/paused
    if(closed || (!running)) return null;

    if (mode!=0) {
      // Each packet now has it's own array, because several Packets are
      // processed in parallel.
      int size=packet.getLength(); //sessions arrays may be big!
      byte[] copy=new byte[size];
      System.arraycopy(packet.getData(), packet.getOffset(), copy,  0, size);
      packet.setData(copy);
      packet.setLength(size);
    }

    if (id==0) {
      RtpPacket event = new RtpPacket();
      // This parse routine associates the data of the packet to
      // the packet data structure using getters and setters.
      event.parsePacket(packet);            
      // This will take into account the data packet.
      if (sourceTable.processDataPacket(event)) {
	// Packets whose SSRC matches a listener's configId are echoes of our own sending and are
	// dropped, unless that listener is in packet mode.
	if (!multicastOnly && !noRispFlag) {
	  // drop the packet if it comes from one of our own listeners
	  Enumeration en;
          for (en = listeners.elements(); en.hasMoreElements(); ) {
            DatagramSession callback = (DatagramSession)en.nextElement();
            if((event.ssrc == callback.configId) && !callback.packetMode) {
              return null;
            }
          }
        }
      } else {
        // Packets rejected by the source table are never dispatched.
        return null;
      }
      JitterBuffer buf = null;
      // In mode 2 packets are reordered through a per-SSRC jitter buffer. Nothing is dispatched
      // until the buffer has packets ready, and then all ready packets go out at once.
      if (mode == 2) {
        buf = (JitterBuffer)packetCache.get(event.ssrc);
	if( buf == null ) {
	  // buffer the packets
	  buf = new JitterBuffer();
	  packetCache.put(event.ssrc, buf);
	}
        buf.push(event);
	if(buf.isEmptyNow()) return null;
      }
      do {
        if (mode == 2) {
	  event = (RtpPacket)buf.take();
	}
	dispatchToListeners(event, null);
      } while((mode == 2) && (!buf.isEmptyNow()));
    } else {
      // control channel
      RtcpPacket event = sourceTable.processRtcpPacket(packet.getData(),
	 packet.getLength(), POCKET_PC ? 0 : packet.getOffset(), packet, true);
      dispatchEvent(event, null);
    }
    return null;
  }

  /**
     Notify the Group of any error which occured on this group.
   */
  public Object handleException(int id, Exception exc){
    // Only ConnectionExceptions are reported. The listener set is copied under the lock and
    // dispatched outside it, so listeners may add or remove themselves during dispatch.
    if (exc != null && exc instanceof ConnectionException) {
      ServerConnectionEvent event;
      NetworkEventListener[] cb;
      synchronized(lock) {
        if (statusListeners == null) return null;
        cb=(NetworkEventListener[])statusListeners.toArray(
          new NetworkEventListener[statusListeners.size()]);
      }
      event= new ServerConnectionEvent(this, 0, exc);
      scheduler.dispatch(event, cb);                 
    }
    return null;
  }
 
  //-- polled API
  /**
     Update reception quality info on a given source and maintain 
     listening state.
     @return True if code should maintain listening to given source.
   */
  public boolean updateSourceStats(int seqno, int count, int expect, int ssrc) {
    // With more than one listener nothing is updated and false is returned.
    if(listeners.size() > 1) return false;
    JitterBuffer buf = null;
    if(mode == 2) {
      buf = (JitterBuffer)packetCache.get(ssrc);
      if( buf == null) {
        buf = new JitterBuffer();
        packetCache.put(ssrc, buf);
      }
      buf.markMissing(seqno, count);
    }
    RtpSource src = (RtpSource)sessionTable.get(new Integer(ssrc));
    if(src != null) {
      src.received += count-expect;
      // For seqno 65530 and count 10 the last number is 65539, so cycles grows by 65536 and maxSeq
      // becomes 3.
      if (((seqno&0xFFFF)+count)-1 > 65535) { // handle 16 bit overflow
        src.cycles += (1<<16); // cycles += 65536
      }
      src.maxSeq = ByteUtils.unsignedShort((short)(seqno+count-1));
    }
    return true;
  }
  
  /**
     Reset packet loss counter for specified source.
   */
  public void resetPacketLoss(int ssrc, short seqno) {
    if(mode == 2) {
      JitterBuffer buf = (JitterBuffer)packetCache.get(ssrc);
      if( buf != null)
        buf.markMissing(seqno,1);
    }
  }

  /**
     Set current sequence-number for given source.
   */
  public void markSequence(int ssrc, short seqno) {
    if(mode == 2) {
      JitterBuffer buf = (JitterBuffer)packetCache.get(ssrc);
      if( buf == null) {
        buf = new JitterBuffer();
        packetCache.put(ssrc, buf);
      }
      buf.reset(seqno);
    }
  }

  /**
     Remove RTP packet cache associated with given source.
   */
  public void removeSource(int ssrc) {
    if(mode == 2) {
      packetCache.remove(ssrc);
    }
  }


  //##### RTP group maintainance #####

  /**
     Close this group once it has no listeners, leave it and
     close the associated sockets.
   */
  public void close() {
    // Does nothing while listeners remain, and runs at most once. Setting closed first makes
    // concurrent sends and receives drop their packets.
    if (!hasNoListeners()) {
      return;
    }
    if (closed) return;
    closed = true;

    if (sourceTable!=null){
      sourceTable.releaseResources();
    }
    if (dataSocket != null) {
      if (dataReceiver != null) {
	dataReceiver.stop();
      }
      if (!receiveOnly && groupAddress != null && groupAddress.isMulticastAddress()) {
	try {
	  dataSocket.leaveGroup(groupAddress);
	}
	catch (Exception exc) {}
      }
      try {
	dataSocket.close();
	// Only this group's reference is cleared; a shared send socket is not closed here.
	if(rtpSendSocket!= null) rtpSendSocket = null;
      }
      catch (Exception exc) {
        System.err.println("Group["+groupHost+":"+groupPort+"].close() "+exc);
      }
    }
    if (rtcpSocket != null) {
      if (rtcpReceiver != null) {
	rtcpReceiver.stop();
      }
      if (!receiveOnly && groupAddress != null && groupAddress.isMulticastAddress()) {
	try {
	  rtcpSocket.leaveGroup(groupAddress);
	}
	catch (Exception exc) {}
      }
      try {
	rtcpSocket.close();
	if(rtcpSendSocket != null) rtcpSendSocket = null;
      }
      catch (Exception exc) {
        System.err.println("Group["+groupHost+":"+groupPort+"].close() "+exc);
      }
    }
    if(packetCache != null){
      Object[] bufs = packetCache.values();
      for (int i=0; i<bufs.length; i++) {
        JitterBuffer jitterBuffer = (JitterBuffer)bufs[i];
        if(jitterBuffer != null)
      	  jitterBuffer.clear(); // clear the packet cache.
      }
      packetCache.clear();
    }
  }

  /**
  Set the owner of this group.
  */
  public void setListener(RtpComposer listener) {
    owner = listener;
  }

  public void flush(boolean downFlag) {
    onNetworkError(downFlag,null);
  }
  
  /**
   * Receive-only groups, PortUnreachableException and "Connection refused" messages never change
   * the state. Down is declared on the third failure. Successful sends do not reset failureCount
   * while the network is up, so the failures need not be consecutive. The transition back to up
   * resets the count and rebuilds the sockets.
   */
  public void onNetworkError(boolean downFlag,IOException exception) {
    if(receiveOnly) return;
    if(exception instanceof PortUnreachableException)
      return;
    if(networkDown != downFlag) {
      if(downFlag) {
        if(exception != null) {
          if(exception.getMessage() != null) {
	    if(exception.getMessage().endsWith("Connection refused")){
              return;
	    }
	  }
	}
        failureCount++;
        if(failureCount<3) return;
        System.err.println("Lost network ("+(exception==null?"":exception.getMessage())+")");
	// Paired with the releaseUser call at the end of reinitialize.
	SapMonitor.addUser();
      } else {
        synchronized(lock) {
          if(!networkDown) return;
          networkDown = false;
        }
        System.err.println("Got back network.");
        failureCount = 0;
        reinitialize();
        return;
      }
      networkDown=downFlag;
    }
  }
  public boolean isNetworkUp() {
    return !networkDown;
  }
  
  /**
    Restart the UdpSocketHandlers, recreate the socket chain 
    and rejoin group.
  */
  public synchronized void reinitialize() {
    try {
      if (!receiveOnly) {
        // Both receivers are told to stop before either is awaited, so they wind down in parallel.
        // The sockets are then replaced while no thread reads them.
        dataReceiver.stop();
	rtcpReceiver.stop();
        dataReceiver.stopAndWait();
        rtcpReceiver.stopAndWait();
        NetControl.replaceSocket(dataSocket);
        NetControl.replaceSocket(rtcpSocket);
        dataReceiver.start();
	rtcpReceiver.start();
        if (groupAddress.isMulticastAddress()) {
	  groupJoined = true;
          boolean dataJoined = NetControl.joinMulticastGroup(dataSocket, groupAddress);
          boolean rtcpJoined = NetControl.joinMulticastGroup(rtcpSocket, groupAddress);
          if (!dataJoined || !rtcpJoined) {
            System.err.println("join failed");
          }
        }
      }
    }
    catch (Exception exc) {
      System.err.println("Reinitialization of the network data sockets failed, ignoring: "+exc);
      exc.printStackTrace();
    }
    // Runs even if the rebuild failed or the group is receive-only.
    SapMonitor.releaseUser();
  }

  /**
     Pass the bandwidth on to the data receiver.
   */
  public void setBandwidth(int bps) {
    if(dataReceiver != null) {
      dataReceiver.setPriority(bps);
    }
  }

  /**
   * Rejoin multicast group on all interfaces.
   */
  public void rejoinGroup(){
    boolean dataJoined=false;
    boolean rtcpJoined=false;
    // Only a group joined at least once is rejoined. A missing socket leaves its flag false and
    // the failure is logged.
    if(!groupJoined) return;
    if (groupAddress!=null) {
      if (dataSocket != null) {
        try {
          dataSocket.leaveGroup(groupAddress);
        }
        catch (IOException exc) {}
      }
      if (rtcpSocket != null) {
        try {
          rtcpSocket.leaveGroup(groupAddress);
        }
        catch (IOException exc) {}
      }
 
      if (dataSocket!=null) dataJoined = NetControl.joinMulticastGroup(dataSocket, groupAddress);
      if (rtcpSocket!=null) rtcpJoined = NetControl.joinMulticastGroup(rtcpSocket, groupAddress);
    }
    if (!dataJoined || !rtcpJoined) System.err.println("join failed, "+dataJoined+" "+rtcpJoined);
  }
  
  /**
   * Receivers are stopped without waiting, and a later resume restarts them.
   */
  public void pause() {
    running = false;
    if(dataReceiver != null) {
      dataReceiver.stop();
    }
    if (rtcpReceiver != null) {
      rtcpReceiver.stop();
    }

    if (sourceTable != null){
      sourceTable.releaseResources();
    }
  }

  /**
   * Unlike close, this waits for the receivers to stop and ignores listeners and the closed flag.
   */
  public void leaveGroups() {
    if(dataReceiver != null) {
      dataReceiver.stopAndWait();
    }
    if(rtcpReceiver != null) {
      rtcpReceiver.stopAndWait();
    }
    if (dataSocket != null) {
      if ( groupAddress != null && groupAddress.isMulticastAddress() ) {
        try {
          dataSocket.leaveGroup(groupAddress);
        }
        catch (Exception exc) {}
      }
      try {
        dataSocket.close();
      }
      catch(Exception exc) {
        System.err.println("Group["+groupHost+":"+groupPort+"].leave() "+exc);
      }
    }
    if (rtcpSocket != null) {
      if ( groupAddress != null && groupAddress.isMulticastAddress() ) {
        try {
          rtcpSocket.leaveGroup(groupAddress);
        }
        catch (Exception exc) {}
      }
      
      try {
        rtcpSocket.close();
      }
      catch(Exception exc) {
        System.err.println("Group["+groupHost+":"+groupPort+"].leave() "+exc);
      }
    }
		                                                                
  }

  /**
   * clear all session data
   */
  public void clearSessions(){
    // This is the table passed to the constructor, which the RtpSession also holds.
    sessionTable.clear();
    if (sourceTable != null){
      sourceTable.reset();
    }
  }

  public synchronized void connect(String host, int port, int sendPort,
		  		int ttl, URL url, int payloadType,
		  		String transportType, CipherParameters spec)
    throws java.net.UnknownHostException, java.net.SocketException, java.io.IOException {
    // A null transport reuses the one from the previous configuration.
    if(transportType==null) transportType = this.transportType;
    configure(false, host, port, sendPort, ttl, payloadType, transportType, spec, url);
  }

  /**
   * Rebuilds the chains of an earlier connect in place instead of creating new sockets.
   */
  public synchronized void connectSeparate(String host, int port, int sendPort,
		  		int ttl, URL url, int payloadType,
		  		String transportType, CipherParameters spec)
    throws java.net.UnknownHostException, java.net.SocketException, java.io.IOException {
    if(transportType==null) transportType = this.transportType;
    configure(true, host, port, sendPort, ttl, payloadType, transportType, spec, url);
  }

  public void resume() {
    // The running flag guards against starting the receivers twice; the source table starts before
    // them.
    if(running) return;
    if(sourceTable != null) {
      sourceTable.start();
    }
    running = true;
    if(dataReceiver != null) {
      dataReceiver.start();
    }
    if(rtcpReceiver != null) {
      rtcpReceiver.start();
    }
  }

  public void addStatusListener(NetworkEventListener listener){
    synchronized(lock){
      if (statusListeners==null){
	statusListeners = new HashSet();
      }
      statusListeners.add(listener);
    }
  }
  
  public void removeStatusListener(NetworkEventListener listener){
    synchronized(lock){
      if (statusListeners!=null){
        statusListeners.remove(listener);
        if (statusListeners.size()<=0){
	  // An empty set is dropped so that handleException returns early.
	  statusListeners = null;
        }
      }
    }
  }
}
