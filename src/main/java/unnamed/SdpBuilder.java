package unnamed;

/**
 * Builds, rewrites and merges SDPs and sets or checks the session flag attributes used by the call
 * setup.
 */
public class SdpBuilder {
   //receives an sdp as a string, and rewrites the origin and connection fields,
   //as well as ports. Will return null if there is no valid media left
   public static SessionDescription rewriteSdpFromString(String sdpString, String contact, String sessionContact) throws java.net.ProtocolException {
        return rewriteSdp(new SessionDescription(sdpString),contact,sessionContact);
    }
    
    //receives an sdp, and rewrites the origin and connection fields,
    //as well as ports. Will return null if there is no valid media left
    public static SessionDescription rewriteSdp(SessionDescription sdp, String contact, String sessionContact) {
        SessionDescription retval=(SessionDescription)sdp.clone();
        //first remove the invalid media streams
        if (!retval.removeInvalidMedia()) return null;

        retval.originObject.username=contact;
        // The mask clears the sign bit so the id is never negative, e.g. -5 becomes 2147483643. Id
        // and version come from two separate nextTimeInt calls, so they may differ.
        retval.originObject.sessionId=String.valueOf(NetUtil.nextTimeInt()&Integer.MAX_VALUE);
        retval.originObject.sessionVersion=String.valueOf(NetUtil.nextTimeInt()&Integer.MAX_VALUE);
        retval.originObject.address=sessionContact;
        // The owner string is rebuilt from originObject so the o= line carries the fields just
        // set.
        retval.owner=retval.originObject.toString();
        // The session c= line is only replaced if one was present, so connectionData can still be
        // null below.
        if (retval.connectionData!=null)
            retval.connectionData = "IN IP4 "+sessionContact;
        if (retval.mediaDescriptions!=null) {
            for (int i=0;i<retval.mediaDescriptions.length;i++) {
                // Every media connection is set to the session connection, which is null when the
                // sdp had no session c= line.
                retval.mediaDescriptions[i].connection = retval.connectionData;
                //set the port to a random even port
                retval.mediaDescriptions[i].setPort(String.valueOf(NetworkUtil.randomVideoPort()));
            }
        }
        return retval;
    }
    
    // Merges the info in the second SDP into the first
    // i.e. the "receive address" from the second is
    // used as one "send address" int the first.
    // Media that have no match in the second SDP are removed.
    public static SessionDescription mergeSdp(SessionDescription sdp1, SessionDescription sdp2) {
        return mergeSdpAllocatingPorts(sdp1,sdp2,null);
    }
    
    /**
     * Keeps each media of sdp1 only if sdp2 has media of the same type (case-insensitive) with a
     * non-zero port. APPLICATION media must also share the format name. Kept media take their
     * connection and a sendport attribute from the match. Both SDPs must have non-null
     * mediaDescriptions.
     */
    public static SessionDescription mergeSdpAllocatingPorts(SessionDescription sdp1, SessionDescription sdp2, PortManager ports) {
        if (SipAgent.isDebug()) System.err.println("MergeSDP merging:\n-----------------------------\n"+sdp1+"-----------------------------\n"+sdp2+"-----------------------------");
        SessionDescription retval=(SessionDescription)sdp1.clone();
        int numToRemove=0;
        
        // The counters are one-based, so the index is always mi-1.
        for (int mi1=sdp1.mediaDescriptions.length;mi1>0;mi1--) {
            String mt1=SessionDescription.getMediaType(sdp1,mi1-1).toUpperCase();
            boolean foundIt=false;
            int mi2=sdp2.mediaDescriptions.length;
            for (;mi2>0;mi2--) {
                // sdp2 is searched from the end, so the last matching media wins.
                if (SessionDescription.getMediaType(sdp2,mi2-1).toUpperCase().compareTo(mt1)==0) {
                    //media with port 0 are treated as if not found
                    if (sdp2.mediaDescriptions[mi2-1].getPortString().compareTo("0")==0) continue;
                    if (mt1.compareTo("APPLICATION")!=0) {
                        foundIt=true;
                        break;
                    } else if (sdp1.mediaDescriptions[mi1-1].getFormatName().compareTo(sdp2.mediaDescriptions[mi2-1].getFormatName())==0) {
                        foundIt=true;
                        break;
                    }
                }
            }
            // mi2 only points at the match when foundIt is set; otherwise it has run down to 0.
            if (foundIt) {
                // A media-level c= in sdp2 takes precedence over its session c=.
                if (sdp2.mediaDescriptions[mi2-1].connection!=null && sdp2.mediaDescriptions[mi2-1].connection.length()!=0)
                    retval.mediaDescriptions[mi1-1].connection = sdp2.mediaDescriptions[mi2-1].connection;
                else
                    retval.mediaDescriptions[mi1-1].connection = sdp2.connectionData;

                if(sdp2.mediaDescriptions[mi2-1].getPortString().compareTo("0")!=0)
                    retval.addMediaAttribute("sendport:"+sdp2.mediaDescriptions[mi2-1].getPortString(),mi1-1);
            } else {
                retval.mediaDescriptions[mi1-1]=null;
                numToRemove++;
            }
        }
        // Survivors are copied in their original order, e.g. [A, null, C] becomes
        // [A, C]. Order is kept when nothing is removed.
        if (numToRemove>0) {
            MediaDescription[] newMds=new MediaDescription[retval.mediaDescriptions.length-numToRemove];
            int j=0;
            for (int i=1;i<=retval.mediaDescriptions.length;i++) {
                if (retval.mediaDescriptions[i-1]!=null) {
                    newMds[j++]=(MediaDescription)retval.mediaDescriptions[i-1].clone();
                }
            }
            retval.mediaDescriptions=newMds;
        }
        return retval;
    }
    
    public static SessionDescription createSdp() {
        // With no settings source the result has no media lines and uses the default address.
        return buildSdp(null,false,true,true,null,null,null);
    }
    
    /**@param toCopySettingsFrom if null, an sdp without media is returned. If non-null, settings like participants (o line, etc) and media settings are copied.
     *@param fromProxy if true, creates an sdp suitable for an inviteOk, if false, an sdp suitable for an invite.
     */
    public static SessionDescription createProxySdp(SessionDescription toCopySettingsFrom, boolean fromProxy) {
        return buildSdp(toCopySettingsFrom,fromProxy,true,true,null,null,null);
    }
    
    /**
     * Address priority is myHost, then inviteAddress, then the default address. A non-null myHost
     * takes ports from proxyPorts, which must then be non-null. Returns null if a port pair cannot
     * be allocated.
     */
    public static SessionDescription buildSdp(SessionDescription toCopySettingsFrom, boolean fromProxy, boolean hasAudio, boolean hasVideo, String myHost, PortManager proxyPorts, String inviteAddress) {
        SessionDescription retval = new SessionDescription();
        
        /*
         Session description
         v=0
         o=- 0 0 IN IP4 <addr>
         s=A UserAgent
         i=
         u=
         c=IN IP4 <host>
         b=<bandwidth>
         t=<start-time> <stop-time>
         r=<repeat> <interval> <duration> <offsets from start-time>
         z=<adjustment time> <offset> <adjustment time> <offset> ....
         k=<method>:<encryption key>
         k=<method>
         a=<attribute> a=<attribute>:<value>
         */
        
        String addr;
        // When true, every port comes from proxyPorts and is recorded in portPairs so it can be
        // given back.
        boolean portTaken = false;
        if(myHost != null) {
          addr=myHost;
          portTaken = true;
        }        
        else if(inviteAddress != null)
        addr=inviteAddress;
        else
        addr= NetworkAddresses.getDefaultAddress();
        retval.version=0;
        retval.owner="- 0 0 IN IP4 "+addr;
        retval.sessionName="SIP Call";
        retval.connectionData="IN IP4 "+addr;        
        retval.times=new String[] {"0 0"};

        int audioPort=-1;
        
        java.util.Vector portPairs=new java.util.Vector ();
        
        try {
            // A null toCopySettingsFrom skips the loop, so no media are added.
            for (int i=0;toCopySettingsFrom!=null && i<toCopySettingsFrom.mediaDescriptions.length;i++) {
                String mt=SessionDescription.getMediaType(toCopySettingsFrom,i);
                if (mt==null) continue;
                if ((RtpConstants.MEDIA_AUDIO.equals(mt)) && hasAudio) {
                    MediaDescription m2 = new MediaDescription();
                    if(portTaken) {
                      audioPort = proxyPorts.getPortPair();
                      portPairs.add(new Integer(audioPort));
                    }
                    else
                      audioPort=NetworkUtil.randomVideoPort();
                    // Payload type 0 is PCM u-law in the RTP/AVP profile.
                    m2.mediaLine = "audio "+audioPort+" RTP/AVP 0";
                    retval.addMediaDescription(m2);
                } else
                if ((RtpConstants.MEDIA_VIDEO.equals(mt)) && hasVideo) {
                    MediaDescription m2 = new MediaDescription();
                    int port=-1;
                    if(portTaken) {
                     port = proxyPorts.getPortPair();
                     portPairs.add(new Integer(port));
                    }
                    else
                     port = NetworkUtil.randomVideoPort();
                    m2.mediaLine = "video "+port+" RTP/AVP 31";
                    retval.addMediaDescription(m2);
                    // The rtpmap goes on the media just added, which is always the last one.
                    retval.addMediaAttribute("rtpmap:31 H261/90000", retval.mediaDescriptions.length-1);
                }
            }
        } catch (SdpBuildException sbe) {
            // Only pairs taken from proxyPorts are in portPairs; random ports need no release.
            sbe.printStackTrace();
            // If a port pair cannot be allocated, give back the ones already taken
            java.util.Enumeration test = portPairs.elements();
            java.lang.Integer temp;
            
            while(test.hasMoreElements()) {
              temp = (java.lang.Integer)test.nextElement();
              proxyPorts.returnPortPair(temp);
            }
            return null;
        }
        SessionDescription tempSdp = new SessionDescription();
        try {
          // Round-trips through text so tempSdp is a parsed object. A parse error is only printed,
          // and tempSdp may be partly filled.
          tempSdp.parse(retval.toString());
        }
        catch(java.net.ProtocolException pe) {
          pe.printStackTrace();
        }
        // Only session-level fields are copied; media and connection lines stay as built here.
        if (fromProxy) {
            if (toCopySettingsFrom!=null) {
                try {
                    tempSdp.version=toCopySettingsFrom.version;
                    tempSdp.owner=toCopySettingsFrom.owner;
                    tempSdp.originObject = (Origin)toCopySettingsFrom.originObject.clone();
                    tempSdp.sessionName=toCopySettingsFrom.sessionName;
                    tempSdp.information = toCopySettingsFrom.information;
                    tempSdp.uri = toCopySettingsFrom.uri;
                    tempSdp.email=toCopySettingsFrom.email;
                    tempSdp.phone=toCopySettingsFrom.phone;
                } catch (Exception e) {
                    // Fields copied before the failure stay set, e.g. when originObject is null.
                    System.err.println("Error copying session info for proxy SDP.");
                }
            }
        }
        SessionDescription retSDP = new SessionDescription();
        String ascii = tempSdp.toString();
        try {
          // If the encoding fails, the unconverted text is parsed instead.
          ascii = NetUtil.toAscii(ascii);
        }
        catch(java.io.UnsupportedEncodingException uee) {
          uee.printStackTrace();
          System.err.println("continuing anyhow...");
        }
        try {
          retSDP.parse(ascii);
        }
        catch(java.net.ProtocolException pe) {
          pe.printStackTrace();
        }
        // Never null here, but it may be partly parsed if parsing failed.
        return retSDP;
    }
    
    /**Creates an SDP, think twice before you use it.
     */
    public static SessionDescription createSdpFromAddresses(String videoIP, int videoPort, String audioIP, int audioPort) {
        //use the audioAddr
        String addr;
        // -1 marks an inactive stream. The session address prefers audio, and null is returned
        // when both are inactive.
        if (audioPort!=-1)
            addr=audioIP;
        else if (videoPort!=-1)
            addr=videoIP;
        else {
            System.err.println("createSDPFileFromAddressInfo: neither audio nor video active!!");
            return null;
        }
        SessionDescription sdpSession = new SessionDescription();
        sdpSession.version=0;
        sdpSession.owner="- 0 0 IN IP4 "+addr;
        sdpSession.sessionName="SIP Call";
        sdpSession.connectionData="IN IP4 "+addr;
        sdpSession.times = new String[] {"0 0"};
        if (audioPort!=-1) {
            // PCM u-law
            MediaDescription m2 = new MediaDescription();
            m2.mediaLine = "audio "+audioPort+" RTP/AVP 0";
            // Each media carries its own c= line, so audio and video may use different addresses.
            m2.connection = "IN IP4 "+audioIP;
            sdpSession.addMediaDescription(m2);

        }
        if (videoPort!=-1) {
            // H.261
            MediaDescription m2 = new MediaDescription();
            m2.mediaLine = "video "+videoPort+" RTP/AVP 31";
            m2.connection = "IN IP4 "+videoIP;
            sdpSession.addMediaDescription(m2);
            
        }
        return sdpSession;
    }
    
    /**Marks the session as being routed via an RTP proxy.
     */
    public static SessionDescription enableRtpProxy(SessionDescription sess) {
        // Added without a value, so it acts as a flag only.
        sess.addAttribute("sip_call_via_rtpproxy");
        return sess;
    }
    
    /**Tells whether the session is marked as being routed via an RTP proxy.
     */
    public static boolean hasRtpProxy(SessionDescription mediaSess) {
        if (mediaSess==null || mediaSess.attributes==null) return false;
        for (int i=0; i<mediaSess.attributes.length;i++) {
            // startsWith also matches the attribute when a value follows it.
            if (mediaSess.attributes[i].startsWith("sip_call_via_rtpproxy")) return true;
        }
        return false;
    }
    
    /**Marks the session as a call coming from the portal.
     */
    public static SessionDescription enablePortalMode(SessionDescription sess) {
        sess.addAttribute("sip_call_from_portal");
        return sess;
    }
    
    /**Tells whether the session is marked as a call coming from the portal.
     */
    public static boolean hasPortalMode(SessionDescription mediaSess) {
        if (mediaSess==null || mediaSess.attributes==null) return false;
        for (int i=0; i<mediaSess.attributes.length;i++) {
            if (mediaSess.attributes[i].startsWith("sip_call_from_portal")) return true;
        }
        return false;
    }

    public static SessionDescription addUserAttributes(String fromUserWithPhone, SessionDescription sess) {
        // The same string is used for name, nickname and phone.
        sess.addAttribute("prineto.user.name:"+fromUserWithPhone);
        sess.addAttribute("prineto.user.nickname:"+fromUserWithPhone);
        sess.addAttribute("prineto.user.phone:"+fromUserWithPhone);
        return sess;
    }
}
