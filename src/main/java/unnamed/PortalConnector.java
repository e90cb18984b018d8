/*
 * Joins a portal session described by a session description and keeps it alive over HTTP. setSdx
 * validates the description and flattens its attributes into sessionParams, which every later
 * request reads for command URLs, request id, verification and cipher settings. Because setSdx
 * clears that table, setClientInfo must come after it. connect posts a join payload chosen by the
 * portal version, decrypts and parses the returned session and collects network parameters.
 * onConnected then starts a timer whose RECONNECT_EVENT reaches combine, which runs run on a new
 * thread to post an alive and hand the reply to the member, info-request or killed handlers.
 * disconnect stops alive, optionally sends leave and clears the session state.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Portal protocol handling
 * 
 * PROTOCOL
 *      Connection URL                BODY
 *  join      joincmd             base64(enc( (v=0200)(a=verification:%s)(a=...user.name:%s)... ))
 *                                or url encoded parameters for newer servers
 *  alive     alivecmd            base64(enc( (v=0200)(a=verification:%s) ))
 *                                or an empty body for newer servers
 */

public class PortalConnector implements Combiner,Runnable, UiStrings2 {

    public static final boolean DEBUG = false;
    
    // PORTAL ALIVE 
    public static final int DEFAULT_ALIVE_INTERVAL = 1000 * 20; // def 20 sec
    /**
     * Alive replies may be missing for up to this many intervals before the session is dropped.
     * With the default 20000 ms interval, run treats 200000 ms without a 200 or 299 reply as a
     * timeout.
     */
    public static final int ALIVE_TIMEOUT_FACTOR = 10;          // missed alives are tolerated.
    /**
     * Default for aliveRetryDelay in milliseconds. connect falls back to it when the portal gives
     * no value, when a system property overrides the portal, or when the value cannot be parsed.
     */
    public static final int DEFAULT_RETRY_DELAY = 1000 * 5;
    public static final int VERSION_SHIFT = 8;
    /**
     * Written as the v= line of every encrypted payload composed below, whatever version the
     * portal reported.
     */
    public static final String PROTOCOL_VERSION = "0200";

    /**
     * Timer tag registered in onConnected and removed in stopAlive. combine starts an alive round
     * only when the event data equals this tag.
     */
    public static final String RECONNECT_EVENT = "reconnect";

    // KEYS FROM ATTRIBUTES IN THE SESSION DESCRIPTION
    public final static String SERVER_KEY = "server:";
    /**
     * Keys ending in a colon serve both as attribute prefixes in the description and as keys of
     * sessionParams. parseSdxInto strips the prefix and stores the trimmed remainder under the
     * same key, so sdx_host: and sdx_port: hold the media address and port.
     */
    public final static String SDX_HOST_KEY = "sdx_host:";
    public final static String SDX_PORT_KEY = "sdx_port:";
    public final static String SDX_KEY_KEY = "sdx_key:";
    public final static String SDX_CIPHER_PARAMS_KEY = "sdx_cipherparams:";
    public final static String VERIFICATION_KEY = "verification:";
    public final static String REQUEST_ID_KEY = "requestid:";
    public final static String REQUEST_KEY = "request:";
    public final static String LEAVE_VERIFICATION_KEY = "leaveverification:";
    public final static String PORTAL_VERSION_KEY = "portalversion:";
    public final static String ALIVE_CMD_KEY = "alivecmd:";
    public final static String RECONNECT_CMD_KEY = "reconnectcmd:";
    public final static String JOIN_CMD_KEY = "joincmd:";
    public final static String LEAVE_CMD_KEY = "leavecmd:";
    public final static String LOCK_CMD_KEY = "lockcmd:";
    public final static String UNLOCK_CMD_KEY = "unlockcmd:";
    public final static String QUERY_LOCK_CMD_KEY = "querylockcmd:";
    public final static String KICK_CMD_KEY = "kickcmd:";
    public final static String SESSION_CMD_KEY = "sessioncmd:";
    /**
     * When present, each plural cmds variant overwrites its singular command once all session
     * attributes have been read. Code that reads commands therefore only ever looks up the
     * singular keys.
     */
    public final static String RECONNECT_CMDS_KEY = "reconnectcmds:";
    public final static String JOIN_CMDS_KEY = "joincmds:";
    public final static String ALIVE_CMDS_KEY = "alivecmds:";
    public final static String LEAVE_CMDS_KEY = "leavecmds:";
    public final static String LOCK_CMDS_KEY = "lockcmds:";
    public final static String UNLOCK_CMDS_KEY = "unlockcmds:";
    public final static String QUERY_LOCK_CMDS_KEY = "querylockcmds:";
    public final static String KICK_CMDS_KEY = "kickcmds:";
    public final static String SESSION_CMDS_KEY = "sessioncmds:";
    /**
     * Has no colon, so any attribute that merely begins with this text switches on the copying of
     * stored user details into sessionParams.
     */
    public final static String SEND_USER_INFO_KEY = "senduserinfo";
    /**
     * The user keys are filled from preferences in parseSdxInto and read by the join payload
     * builders. composeJoinUrlEncoded rebuilds the same keys from the bare names by appending a
     * colon.
     */
    public final static String USER_NAME_KEY = "prineto.user.name" + ":";
    public final static String USER_NICKNAME_KEY = "prineto.user.nickname" + ":";
    public final static String USER_EMAIL_KEY = "prineto.user.email" + ":";
    public final static String USER_PHONE_KEY = "prineto.user.phone" + ":";
    public final static String USER_LOCATION_KEY = "prineto.user.location" + ":";
    /**
     * Both values are read in connect as millisecond integers. A zero or negative value keeps the
     * previous setting, and unparsable text resets to the default.
     */
    public final static String ALIVE_INTERVAL_KEY = "aliveinterval:";
    public final static String ALIVE_RETRY_DELAY_KEY = "aliveretrydelay:";
    public final static String SUPPORT_URL_KEY = "supporturl:";
    public final static String UPDATE_URL_KEY = "updateurl:";
    public final static String LOGO_URL_KEY = "logourl:";
    public final static String WELCOME_URL_KEY = "welcomeurl:";

    // RANDOM
    private static final Random random = new Random();

    // for debug
    private int retryCount = 0;    
    // the parameters given to RISP
    private String[] rispParams;
    // the joined session is multicast
    private boolean rejoinPending = false;
    // set once the session is being torn down
    private boolean disconnecting = false;
    // the handling is based on portal version 0102 / 0000
    private boolean isJoinV2 = false;
    // the handling is based on portal version 0103
    private boolean isJoinV3 = false;
    // server version, major * 100 + minor
    private int protocolVersion = 67;
    // ALIVE INTERVAl
    private int aliveInterval = DEFAULT_ALIVE_INTERVAL;
    // last alive time
    private long lastAliveTime;
    
    // the state of the object that also tells if alive is running
    private String connectionState = null;
    /**
     * Set in connect from the portal value when usable, otherwise from DEFAULT_RETRY_DELAY.
     */
    private int aliveRetryDelay = DEFAULT_RETRY_DELAY;
    // the instance for callback
    private ControlBus connectionCallback;   
    
    
    // the session description broken down into String parts
    private Hashtable sessionParams = new Hashtable();
    
    /**
     * Rejoin handling, meaning the probe-driven reconnects and the network-event reconnect in
     * combine, is on only when this system property exists, whatever its value. It is read once
     * when the class loads.
     */
    private static boolean rejoinEnabled = System.getProperty("mstar.rejoin.enable") != null;
    /**
     * Probe lines collected by handleMembers from the last member reply. chooseEmseid shortens
     * them in place and clears them once it has run a probe.
     */
    private String[] probeAddresses;
    
    /** 
     * empty constructor 
     */
    public PortalConnector() {
        // need to initiate to current time
        lastAliveTime = System.currentTimeMillis();
    }

    /**
     * Lock control needs both directions. A description with only one of the two commands reports
     * false.
     */
    public boolean hasLockCommands() {
        return sessionParams.containsKey(LOCK_CMD_KEY) && sessionParams.containsKey(UNLOCK_CMD_KEY);
    }
    
    /**
     * True only when the description carried a kick command in either its singular or plural form.
     */
    public boolean hasKickCommand() {
        return sessionParams.containsKey(KICK_CMD_KEY);
        
    }

    /**
     * Asks the portal to remove the named member and returns the HTTP status, with 500 standing
     * for any local failure. Nothing is sent, and 500 is returned, for a name without '@', a
     * missing kick command or a stopped alive loop (connectionState null).
     */
    public int kickUser(String username) {
        String command = (String)sessionParams.get(KICK_CMD_KEY);
        byte[] buffer = null;
        if (username == null || username.indexOf('@') == -1 || command == null || connectionState == null) {
            return 500;
        }
        try {
            // Version 0103 portals get an encrypted payload and servers of version 200 or later a
            // form field. Portals that are neither leave buffer null and get 500.
            if (isJoinV3) {
                buffer = composeKickPayload(username);
            } else if (protocolVersion >= 200) {
                buffer = composeKickPlain(username);
            }
            if (buffer == null) {
                return 500;
            }
            // If postRequest returns null, the status lookup below throws, and the catch turns
            // that into 500.
            TcpConnection httpReq = postRequest(command, buffer, (String)sessionParams.get(REQUEST_ID_KEY));
            return httpReq.getResponseCode();
        } catch (Exception e) {
            if (TimeBomb.checkEnabled)
                e.printStackTrace();
            return 500;
        }
    }
    
    /**
     * Posts the lock or unlock command and returns the HTTP status. It returns 500 when the
     * command is missing, alive is stopped, no payload fits the portal version, or sending fails.
     */
    public int setLock(boolean newLock) {    
        String command = null;
        if (newLock) {
            command = (String)sessionParams.get(LOCK_CMD_KEY);
        } else {
            command = (String)sessionParams.get(UNLOCK_CMD_KEY);
        } 
        if (command == null || connectionState == null) {
            return 500;
        }
        
        try {
            byte[] buffer = null;
            // Same version split as kickUser, except that servers of version 200 or later get an
            // empty body and the command URL alone selects the action.
            if (isJoinV3) {
                buffer = composeLockPayload();
            } else if (protocolVersion >= 200) {
                buffer = emptyLockPayload();
            }
            if (buffer == null) {
                return 500;
            }
            TcpConnection httpReq = postRequest(command, buffer, (String)sessionParams.get(REQUEST_ID_KEY));
            return httpReq.getResponseCode();
        } catch (Exception e) {
            if (TimeBomb.checkEnabled)
                e.printStackTrace();
            return 500;
        }
    }
    
    /**
     * Returns 1 for locked, 0 for unlocked and -1 for anything else. The result is judged by the
     * response message of a 200 reply, compared without regard to case.
     */
    public int queryLockStatus() {
        String command = (String)sessionParams.get(QUERY_LOCK_CMD_KEY);
        if (command == null || connectionState == null) {
            return -1;
        }
        try {
            byte[] buffer = null;
            if (isJoinV3) {
                buffer = composeQueryLockPayload();
            } else if (protocolVersion >= 200) {
                buffer = emptyQueryLockPayload();
            }
            if (buffer == null) {
                return -1;
            }
            TcpConnection httpReq = postRequest(command, buffer, (String)sessionParams.get(REQUEST_ID_KEY));
            int code = httpReq.getResponseCode();
            String result = httpReq.getResponseMessage();
            // Any status other than 200, or a message other than the two words, falls through to
            // -1. So does a null connection, through the catch.
            if (code == 200 && "LOCKED".equalsIgnoreCase(result)) {
                return 1;
            } else if (code == 200 && "UNLOCKED".equalsIgnoreCase(result)) {
                return 0;
            } else {
                System.out.println("Unable to determine lockstatus");
                return -1;
            }
        } catch (Exception e) {
            if (TimeBomb.checkEnabled)
                e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns the session page command from the description, or null when there is none. connect
     * uses it to set the current page.
     */
    public String getSessionCommand() {
        String cmd = null;
        if (sessionParams.containsKey(SESSION_CMD_KEY)) {
            cmd = (String)sessionParams.get(SESSION_CMD_KEY);
        }
        return cmd;
    }
    
    /**
     * disconnect from PORTAL. Stop alive, optionally send leave,
     * cancel timers, clean session
     * @param isAliveInitiated send a leave to the portal
     */
    public void disconnect(boolean isAliveInitiated) {
        
        // Stopping alive first removes the timer and sets connectionState to null, so no alive
        // round starts and any round in flight drops its reply while leave is sent.
        stopAlive();
        if (isAliveInitiated) {
            // sendLeave reads the leave command and request id from sessionParams, so it must run
            // before the table is cleared below.
            sendLeave();
        }
        RtcpTimer.removeTimer(this, null);
        // Clearing drops the command URLs, keys and client info, so a later connect needs a new
        // setSdx and setClientInfo first.
        sessionParams.clear();
    }

    /**
     * Get info.
     * Set all info about this end, -emseid / disttype
     * @param emseid      emseid or null
     * @param disttype    disttype or null
     * @param address     host / ip address or null
     */
    public void setClientInfo(String emseid, String disttype, String address) {
        // preset lowercase name
        sessionParams.put("cname:", NetUtil.getCname().toLowerCase());
        // These entries feed composeJoinUrlEncoded for servers of version 200 or later. A null
        // emseid or disttype keeps any value already stored, for example one recorded by
        // getRejoinSDX.
        if (emseid != null) {
            sessionParams.put("emseid:", emseid);
        }
        if (disttype != null) {
            sessionParams.put("disttype:", disttype);
        }
        if (address != null) {
            sessionParams.put("address:", address);
        } else {
            // A null address removes any earlier one, so a stale address is not sent on the next
            // join.
            sessionParams.remove("address:");
        }
    }
    
    /**
     * describe the SDX endpoint
     * @return host:port and version
     */
    public String getSdxDescription() {
        // Builds text such as host:port v0103. For servers of version 200 or later the numeric
        // version replaces the portal version, so version 203 shows as v203. Missing entries print
        // as null.
        String host = (String)sessionParams.get(SDX_HOST_KEY);
        String port = (String)sessionParams.get(SDX_PORT_KEY);
        String pv = (String)sessionParams.get(PORTAL_VERSION_KEY);
        
        if (protocolVersion >= 200) {
            pv = String.valueOf(protocolVersion);
        }
        return host + ":" + port + " v" + pv;
    }

    /**
     * set SDX 
     * @param sdx
     */
   
    public void setSdx(SessionDescription sdx) {
        // Rejects the description before touching any state, so a failed call leaves the previous
        // session parameters intact.
        if (!isValidSdx(sdx)) {
            throw new IllegalArgumentException("Invalid SDX");
        }
        // Clearing first ensures no command or key of an earlier session survives. parseSdxInto
        // then also resets the version flags and protocolVersion.
        sessionParams.clear();
        parseSdxInto(sdx, sessionParams);
    }
    
    /**
     * check if the sdx can be used to join a portal
     * @return true if valid
     */
    public static boolean isValidSdx(SessionDescription sdx) {
        
        // Mirrors the version detection of parseSdxInto but only uses locals, so validation
        // changes no field. A server attribute wins and yields a numeric version. Otherwise the
        // portal version selects join variant 2 (0102 or 0000) or 3 (0103).
        try {
            String[] pvs = SessionDescription.filterAttributes(sdx.attributes, PORTAL_VERSION_KEY);
            String[] servers = SessionDescription.filterAttributes(sdx.attributes, SERVER_KEY);
            int version = -1;
            boolean isJoinV2 = false;
            boolean isJoinV3 = false;
            // check if Portal supports us
            
            if (servers != null && servers.length > 0) {
                version = parseVersion(servers[0]);
            } else if (pvs != null && pvs.length > 0) {
                String pvString = pvs[0].substring(PORTAL_VERSION_KEY.length()); 
                // A portal version other than these three values sets no flag and leaves version
                // at -1, so the later check rejects the description.
                if ("0102".equals(pvString) || "0000".equals(pvString)) {
                    isJoinV2 = true;
                } else if ("0103".equals(pvString)) {
                    isJoinV3 = true;
                }
            } else {
                System.out.println("No version info present or too old portal.");
                return false;
            }
            
            // validate only the first mediagroup
            if (sdx.mediaDescriptions == null || sdx.mediaDescriptions.length != 1 || !"connectionrequest".equals(sdx.mediaDescriptions[0].getProtocol())) {
                // Only a description with exactly one media description whose protocol is
                // connectionrequest is accepted. None, two, or a different protocol all fail.
                return false;
            }
            MediaDescription mediagroup = sdx.mediaDescriptions[0];
            SessionDescription filedesc = sdx;
            // Variants 2 and 3 need an address, a port and a verification value. The verification
            // may sit at session or media level, matching where parseSdxInto looks for it.
            if (isJoinV2 || isJoinV3) {
                if (mediagroup.getAddress() == null) {
                    return false;
                }
                if (mediagroup.getPortString() == null) {
                    return false;
                }
                
                String[] vers = SessionDescription.filterAttributes(filedesc.attributes, VERIFICATION_KEY); 
                if (vers == null || vers.length <= 0) {
                    vers = SessionDescription.filterAttributes(sdx.mediaDescriptions[0].attributes, VERIFICATION_KEY);
                    if (vers == null || vers.length <= 0) {
                        return false;
                    }
                }
            } else {
                // Server-versioned portals need a parseable version and a join command, in
                // singular or plural form, at session level.
                if (version == -1) {
                    return false;
                }
                String[] joincmds = SessionDescription.filterAttributes(filedesc.attributes, JOIN_CMD_KEY);
                
                if (joincmds == null || joincmds.length <= 0) {
                    joincmds = SessionDescription.filterAttributes(filedesc.attributes, JOIN_CMDS_KEY);
                    if (joincmds == null || joincmds.length <= 0) {
                        return false;
                    }
                }
            }

            // Every variant needs a request id at session or media level, because postRequest
            // refuses to send without one.
            String[] reqids = SessionDescription.filterAttributes(filedesc.attributes, REQUEST_ID_KEY);
            if (reqids == null || reqids.length <= 0) {
                reqids = SessionDescription.filterAttributes(sdx.mediaDescriptions[0].attributes, REQUEST_ID_KEY);
                if (reqids == null || reqids.length <= 0) {
                    return false;
                }
            }
            // looks ok.
            return true;
        } catch (Exception e) {
            // Any exception raised during the checks is logged, and the description is treated as
            // invalid instead of the exception propagating.
            System.err.println("SDX validity error <" + e + ">");
            if (TimeBomb.checkEnabled) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Parses the sdx into a hashtable.
     * @param sdx
     * @param params
     */
    private void parseSdxInto(SessionDescription sdx, Hashtable params) {
        // The flags and protocolVersion are reset to false, false and 67 before reading. A
        // description without version data therefore leaves both join flags false and the version
        // below 200.
        try {
            String[] pvs = SessionDescription.filterAttributes(sdx.attributes, PORTAL_VERSION_KEY);
            String[] servers = SessionDescription.filterAttributes(sdx.attributes, SERVER_KEY);
            isJoinV2 = false;
            isJoinV3 = false;
            protocolVersion = 67;
            if (servers != null && servers.length > 0) {
                protocolVersion = parseVersion(servers[0]);
                // The whole attribute, prefix included, is stored. parseVersion searches inside
                // the text for its product token, so the prefix does no harm.
                params.put(SERVER_KEY, servers[0]);
            } else if (pvs != null && pvs.length > 0) {
                // Strips the prefix, so an attribute portalversion:0103 yields 0103.
                String pvString = pvs[0].substring(PORTAL_VERSION_KEY.length()); 
                params.put(PORTAL_VERSION_KEY, pvString);

                if ("0102".equals(pvString) || "0000".equals(pvString)) {
                    isJoinV2 = true;
                } else if ("0103".equals(pvString)) {
                    isJoinV3 = true;
                }
            }
            
            // only the first mediagroup is used
            MediaDescription mediagroup = sdx.mediaDescriptions[0];
            SessionDescription filedesc = sdx;
            
            // The media-level address and port become the fallback host and port that postRequest
            // uses for command URLs without a host.
            String host = mediagroup.getAddress();
            params.put(SDX_HOST_KEY, host);
            String port = mediagroup.getPortString();
            params.put(SDX_PORT_KEY, port);
            // Session-level key and cipher parameters are stored first so that the media-level
            // values read further down can override them.
            if (sdx.encryptionKey != null) {
                params.put(SDX_KEY_KEY, sdx.encryptionKey);
            }
            if (sdx.getCipherParams() != null) {
                params.put(SDX_CIPHER_PARAMS_KEY, sdx.getCipherParams());
            }
                    
            
            if (filedesc.attributes != null) {
                // parse attributes one by one
                for (int j = 0; j < filedesc.attributes.length; j++) {
                    // The prefixes differ at or before their colon, so joincmds: never matches
                    // joincmd:. An attribute that appears twice overwrites the earlier value, and
                    // unknown attributes are ignored.
                    if (filedesc.attributes[j].startsWith(VERIFICATION_KEY)) {
                        params.put(VERIFICATION_KEY, filedesc.attributes[j].substring(VERIFICATION_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(REQUEST_ID_KEY)) {
                        params.put(REQUEST_ID_KEY, filedesc.attributes[j].substring(REQUEST_ID_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LEAVE_VERIFICATION_KEY)) {
                        params.put(LEAVE_VERIFICATION_KEY, filedesc.attributes[j].substring(LEAVE_VERIFICATION_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(JOIN_CMD_KEY)) {
                        params.put(JOIN_CMD_KEY, filedesc.attributes[j].substring(JOIN_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(RECONNECT_CMD_KEY)) {
                        params.put(RECONNECT_CMD_KEY, filedesc.attributes[j].substring(RECONNECT_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(ALIVE_CMD_KEY)) {
                        params.put(ALIVE_CMD_KEY, filedesc.attributes[j].substring(ALIVE_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LEAVE_CMD_KEY)) {
                        params.put(LEAVE_CMD_KEY, filedesc.attributes[j].substring(LEAVE_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LOCK_CMD_KEY)) {
                        params.put(LOCK_CMD_KEY, filedesc.attributes[j].substring(LOCK_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(UNLOCK_CMD_KEY)) {
                        params.put(UNLOCK_CMD_KEY, filedesc.attributes[j].substring(UNLOCK_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(QUERY_LOCK_CMD_KEY)) {
                        params.put(QUERY_LOCK_CMD_KEY, filedesc.attributes[j].substring(QUERY_LOCK_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(KICK_CMD_KEY)) {
                        params.put(KICK_CMD_KEY, filedesc.attributes[j].substring(KICK_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(SESSION_CMD_KEY)) {
                        params.put(SESSION_CMD_KEY, filedesc.attributes[j].substring(SESSION_CMD_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(JOIN_CMDS_KEY)) {
                        params.put(JOIN_CMDS_KEY, filedesc.attributes[j].substring(JOIN_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(RECONNECT_CMDS_KEY)) {
                        params.put(RECONNECT_CMDS_KEY, filedesc.attributes[j].substring(RECONNECT_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(ALIVE_CMDS_KEY)) {
                        params.put(ALIVE_CMDS_KEY, filedesc.attributes[j].substring(ALIVE_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LEAVE_CMDS_KEY)) {
                        params.put(LEAVE_CMDS_KEY, filedesc.attributes[j].substring(LEAVE_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LOCK_CMDS_KEY)) {
                        params.put(LOCK_CMDS_KEY, filedesc.attributes[j].substring(LOCK_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(UNLOCK_CMDS_KEY)) {
                        params.put(UNLOCK_CMDS_KEY, filedesc.attributes[j].substring(UNLOCK_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(QUERY_LOCK_CMDS_KEY)) {
                        params.put(QUERY_LOCK_CMDS_KEY, filedesc.attributes[j].substring(QUERY_LOCK_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(KICK_CMDS_KEY)) {
                        params.put(KICK_CMDS_KEY, filedesc.attributes[j].substring(KICK_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(SESSION_CMDS_KEY)) {
                        params.put(SESSION_CMDS_KEY, filedesc.attributes[j].substring(SESSION_CMDS_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(SEND_USER_INFO_KEY)){
                        // Only the presence of this key is checked later, with containsKey. The
                        // stored value is never read in this class.
                        params.put(SEND_USER_INFO_KEY, "dummy");
                    } else if (filedesc.attributes[j].startsWith(ALIVE_INTERVAL_KEY)) {
                        params.put(ALIVE_INTERVAL_KEY, filedesc.attributes[j].substring(ALIVE_INTERVAL_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(ALIVE_RETRY_DELAY_KEY)) {
                        params.put(ALIVE_RETRY_DELAY_KEY, filedesc.attributes[j].substring(ALIVE_RETRY_DELAY_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(SUPPORT_URL_KEY)) {
                        params.put(SUPPORT_URL_KEY, filedesc.attributes[j].substring(SUPPORT_URL_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(UPDATE_URL_KEY)) {
                        params.put(UPDATE_URL_KEY, filedesc.attributes[j].substring(UPDATE_URL_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(LOGO_URL_KEY)) {
                        params.put(LOGO_URL_KEY, filedesc.attributes[j].substring(LOGO_URL_KEY.length()).trim());
                    } else if (filedesc.attributes[j].startsWith(WELCOME_URL_KEY)) {
                        params.put(WELCOME_URL_KEY, filedesc.attributes[j].substring(WELCOME_URL_KEY.length()).trim());
                    }
                            
                }
            }
            
            // The plural command forms take precedence. After the loop each one overwrites its
            // singular form, whatever order the attributes arrived in.
            if (params.containsKey(JOIN_CMDS_KEY)) {
                params.put(JOIN_CMD_KEY, params.get(JOIN_CMDS_KEY));
            }
            if (params.containsKey(RECONNECT_CMDS_KEY)) {
                params.put(RECONNECT_CMD_KEY, params.get(RECONNECT_CMDS_KEY));
            }
            if (params.containsKey(ALIVE_CMDS_KEY)) {
                params.put(ALIVE_CMD_KEY, params.get(ALIVE_CMDS_KEY));
            }
            if (params.containsKey(LEAVE_CMDS_KEY)) {
                params.put(LEAVE_CMD_KEY, params.get(LEAVE_CMDS_KEY));
            }
            if (params.containsKey(LOCK_CMDS_KEY)) {
                params.put(LOCK_CMD_KEY, params.get(LOCK_CMDS_KEY));
            }
            if (params.containsKey(UNLOCK_CMDS_KEY)) {
                params.put(UNLOCK_CMD_KEY, params.get(UNLOCK_CMDS_KEY));
            }
            if (params.containsKey(QUERY_LOCK_CMDS_KEY)) {
                params.put(QUERY_LOCK_CMD_KEY, params.get(QUERY_LOCK_CMDS_KEY));
            }
            if (params.containsKey(KICK_CMDS_KEY)) {
                params.put(KICK_CMD_KEY, params.get(KICK_CMDS_KEY));
            }
            if (params.containsKey(SESSION_CMDS_KEY)) {
                params.put(SESSION_CMD_KEY, params.get(SESSION_CMDS_KEY));
            }

            // Reset the stuff if available on a mediagroup level.
            if (mediagroup.encryptionKey != null) {
                // Media-level encryption settings replace the session-level ones stored above.
                params.put(SDX_KEY_KEY, mediagroup.encryptionKey);
            }
        
            String cipher = mediagroup.getCipherParams();
            if (cipher != null) {
                params.put(SDX_CIPHER_PARAMS_KEY, cipher);
            }
            if (mediagroup.attributes != null) {
                // parse attributes one by one
                for (int j = 0; j < mediagroup.attributes.length; j++) {
                    // Media-level verification, leave verification and request id override session
                    // values. The request value is stored only from this level.
                    if (mediagroup.attributes[j].startsWith(VERIFICATION_KEY)) {
                        params.put(VERIFICATION_KEY, mediagroup.attributes[j].substring(VERIFICATION_KEY.length()).trim());
                    } else if (mediagroup.attributes[j].startsWith(LEAVE_VERIFICATION_KEY)) {
                        params.put(LEAVE_VERIFICATION_KEY, mediagroup.attributes[j].substring(LEAVE_VERIFICATION_KEY.length()).trim());
                    } else if (mediagroup.attributes[j].startsWith(REQUEST_ID_KEY)) {
                        params.put(REQUEST_ID_KEY, mediagroup.attributes[j].substring(REQUEST_ID_KEY.length()).trim());
                    } else if (mediagroup.attributes[j].startsWith(REQUEST_KEY)) {
                        params.put(REQUEST_KEY, mediagroup.attributes[j].substring(REQUEST_KEY.length()).trim());
                    }
                }
            }

            if (params.containsKey(SDX_KEY_KEY)) {
                String key = (String)params.get(SDX_KEY_KEY);
                // Drops the first seven characters as the base64: prefix when the key is longer
                // than that, so base64:k1 becomes k1. A key of seven characters or fewer is kept
                // as it is.
                if (key != null && key.length() > "base64:".length()) {
                    params.put(SDX_KEY_KEY,  key.substring("base64:".length()));
                }
            }
            if (params.containsKey(SDX_CIPHER_PARAMS_KEY)) {
                String cpar = (String)params.get(SDX_CIPHER_PARAMS_KEY);
                // When the value is longer than the 13 characters of CipherParams:, everything
                // through the first colon is dropped, so CipherParams:X becomes X.
                if (cpar != null && cpar.length() > "CipherParams:".length()) {
                    params.put(SDX_CIPHER_PARAMS_KEY,  cpar.substring(cpar.indexOf(':')+1));
                }
            }
            
            if (params.containsKey(SEND_USER_INFO_KEY)) {
                // Copies the stored user details, trimmed and empty when unset. The join builders
                // skip empty values, so unset details are never sent.
                PreferenceStore prefs = PreferenceStore.getInstance();
                params.put(USER_NAME_KEY, prefs.getStoredValue("prineto.user.name", "").trim());
                params.put(USER_NICKNAME_KEY, prefs.getStoredValue("prineto.user.nickname", "").trim());
                params.put(USER_EMAIL_KEY, prefs.getStoredValue("prineto.user.email", "").trim());
                params.put(USER_PHONE_KEY, prefs.getStoredValue("prineto.user.phone", "").trim());
                params.put(USER_LOCATION_KEY, prefs.getStoredValue("prineto.user.location", "").trim());
            }
        } catch (Exception e) {
            // Parse errors are only logged. Entries stored before the failure stay, so a partial
            // table can remain.
            System.err.println("Error parsing SDX <" + e + ">");
            if (TimeBomb.checkEnabled) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Timer callback. Each RECONNECT_EVENT starts run on a fresh thread unless a disconnect is in
     * progress. With rejoin enabled, a recent network event and a known reconnect command, it also
     * asks the launcher to reconnect the portal session without extra parameters. It always
     * returns null.
     */
    public Object combine(Object sender, Object data){
        if (RECONNECT_EVENT.equals(data) && disconnecting == false) {
            ThreadUtil.createThread(this, "mStar - PortalConnector").start();
            if (rejoinEnabled && SessionLauncher.isRecentNetworkEvent() && 
                    sessionParams.get(RECONNECT_CMD_KEY) != null) {
                System.out.println("PortalConnector reallyBadNetwork reconnecting");              
                SessionLauncher.getInstance().reconnectPortalSession((String) null);
            }
        }
        return null;
    }
    
    /**
     * encrypt data, prefixed with 8 random bytes.
     * @param data
     * @return
     */
    private byte[] encryptData(String cipherParams, String keyBase64, byte[] data) {
        // Places the data after 8 random bytes, so a 10 byte input becomes an 18 byte block. It
        // then runs the cipher, set to encrypt mode, over that block into an output the cipher
        // sizes. Any failure returns null, which every payload builder treats as a reason not to
        // send.
        try {
            Cipher cipher = CipherFactory.createCipher(cipherParams);
            // The key arrives as base64 text with its prefix already stripped in parseSdxInto, and
            // is decoded to raw bytes here.
            cipher.setKey(new CipherKey(new KeyParameters(cipher.getAlgorithm(), Base64.decode(keyBase64.getBytes()))));
            // encryption mode
            cipher.setOperationMode(CipherConstants.ENCRYPT);
            
            byte[] buff1 = new byte[data.length+8];
            random.nextBytes(buff1);
            System.arraycopy(data, 0, buff1, 8, data.length);                
            byte[] buff2 = new byte[cipher.getOutputSize(buff1.length)];        
            cipher.decrypt(buff1, 0, buff2, 0, buff1.length);
            return buff2;
        } catch (Exception e) {
            System.err.println("encryptData Error" + e);
        }
        return null;
    }
    
    /**
     * Counterpart of encryptData: runs the cipher in decrypt mode and removes the 8 byte prefix.
     * It returns null when the cipher produces nothing. When fewer than 8 bytes come out, the
     * negative array size throws and the catch also returns null.
     */
    private byte[] decryptData(String cipherParams, String keyBase64, byte[] data) {
        try {
            Cipher cipher = CipherFactory.createCipher(cipherParams);
            cipher.setKey(new CipherKey(new KeyParameters(cipher.getAlgorithm(), Base64.decode(keyBase64.getBytes()))));
            // decryption mode
            cipher.setOperationMode(CipherConstants.DECRYPT);
            
            byte[] buff2 = new byte[cipher.getOutputSize(data.length)];        
            int len = cipher.decrypt(data, 0, buff2, 0, data.length);
            if (len <= 0) {
                return null;
            }
            
            // drop the 8 byte random prefix
            byte[] finalBuf = new byte[len-8];
            System.arraycopy(buff2, 8, finalBuf, 0, len -8);
            return finalBuf;
        } catch (Exception e) {
            System.err.println("decryptData Error" + e);
            e.printStackTrace();            
        }
        return null;
    }

    /**
     * Call the Portal to join and get a session description
     * 
     * @return sdx if any, null if join failed wait a second before
     *         calling this call again
     */
    public SessionDescription connect() throws Exception {
        // Chooses the join payload by variant: encrypted verification and user details for variant
        // 2, the same plus cname for variant 3, and form fields for servers of version 200 or
        // later. Any other case, or a payload that could not be composed or sent, leaves
        // reqConnection null and throws.
        byte[] toSend = null;
        byte[] reply = null;
        TcpConnection reqConnection = null;
        // Cleared at the start so that timer events and killed messages are honoured again for the
        // new session.
        disconnecting = false;
        if (isJoinV2) {            
            toSend = composeJoinPayload();
            if (toSend != null) {
                reqConnection = postRequest((String)sessionParams.get(JOIN_CMD_KEY),  toSend, (String)sessionParams.get(REQUEST_ID_KEY));
            }
        } else if (isJoinV3){
            toSend = composeJoinPayloadWithCname();
            if (toSend != null) {
                reqConnection = postRequest((String)sessionParams.get(JOIN_CMD_KEY),  toSend, (String)sessionParams.get(REQUEST_ID_KEY));
            }
        } else if (protocolVersion >= 200) {
            toSend = composeJoinUrlEncoded();
            if (toSend != null) {
                reqConnection = postRequest((String)sessionParams.get(JOIN_CMD_KEY),  toSend, (String)sessionParams.get(REQUEST_ID_KEY));
            }
        }
                
        if (reqConnection == null) {
            throw new PortalException("Connect recevied null as reply");
        }
        int code = reqConnection.getResponseCode();
        String contentType = reqConnection.getHeader("Content-Type");
        // Status 409 yields null, with a stack dump, so the caller can wait and retry. No
        // connection state is set.
        if (code == 409) {
            System.out.println("ConnectToPortal: error " + code );
            Thread.dumpStack();
            return null;
        } else if (contentType != null && contentType.startsWith("text/html")) {
            try {
                byte[] body = reqConnection.getResponseBody();
                String bodyString = new String(body, "UTF-8");
                URL url = new URL (((String)sessionParams.get(JOIN_CMD_KEY)));
                ClientFrame.getInstance().openUrlWithError(url, bodyString, "_top");
            } catch (Exception e) {
                System.err.println("PortalConnector show HTMLContent failed " + e);
            }
            return null;
        } else if (code != 200) {
            System.out.println("ConnectToPortal: got join response " + code );
            throw new PortalException("ConnectToPortal: got join response " + code );
        }
        
        // The reply body is base64 text. It is decrypted with the description's cipher only when
        // both cipher parameters and key are present; otherwise it is only decoded.
        if (sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY) && sessionParams.containsKey(SDX_KEY_KEY)) {
            
            if (isJoinV2 || isJoinV3) {
                byte[] sdpdata = Base64.decode(reqConnection.getResponseBody());                            
                reply = decryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), sdpdata);
            } else if (protocolVersion >= 200) {
                byte[] sdpdata = Base64.decode(reqConnection.getResponseBody());                            
                reply = decryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), sdpdata);
            }
        } else {
            // not encrypted
            reply = Base64.decode(reqConnection.getResponseBody());
        }
        // Null here means decryption failed, for example because the key or cipher parameters did
        // not fit the reply.
        if (reply == null) {
            System.err.println("connectToPortal: error decrypting sdp data." );
            throw new PortalException("error decrypting sdp data.");
        }
        
        String tmp = decodeUtf8(reply);
        SessionDescription session;
        try {
            session = new SessionDescription(tmp);
        } catch (Exception e) {
            System.err.println("Error creating sdp-packet" + e );
            throw new PortalException("Error reconstructing sdp data");
        }
        
        // Ports are assigned into the parsed session in place before its attributes are read, and
        // the negotiator's resources are then released.
        PortNegotiator sdp = new PortNegotiator();
        sdp.assignPortsInPlace(session);
        // clean up
        sdp.closeAll();
       
        // Fixed slots for the network layer: 0 and 1 rispcipherparams and rispkey, 2 and 3
        // crcipherparams and crkey, 4 userid, 5 risphellointerval, 6 rispretrydelay, 7
        // rispretries. A missing attribute leaves its slot null.
        rispParams = new String[8];

        // Each value is the part after the first colon of the first matching attribute, trimmed.
        // The attribute is then removed so the returned session no longer carries it.
        String[] rispcipherparams = SessionDescription.filterAttributes(session.attributes, "rispcipherparams");
        if (rispcipherparams != null) {                      
            rispParams[0] = rispcipherparams[0].substring(rispcipherparams[0].indexOf(':') + 1).trim();
            session.removeAttribute("rispcipherparams");
        }
        String[] rispKey = SessionDescription.filterAttributes(session.attributes, "rispkey");
        if (rispKey != null) {                       
            rispParams[1] = rispKey[0].substring(rispKey[0].indexOf(':') + 1).trim();
            session.removeAttribute("rispkey");
        }
        
        String[] crcipherparams = SessionDescription.filterAttributes(session.attributes, "crcipherparams");
        if (crcipherparams != null) {                      
            rispParams[2] = crcipherparams[0].substring(crcipherparams[0].indexOf(':') + 1).trim();
            session.removeAttribute("crcipherparams");
        }
        String[] crKey = SessionDescription.filterAttributes(session.attributes, "crkey");
        if (crKey != null) {                       
            rispParams[3] = crKey[0].substring(crKey[0].indexOf(':') + 1).trim();
            session.removeAttribute("crkey");
        }
        
        String[] userIdString = SessionDescription.filterAttributes(session.attributes, "userid");
        if (userIdString != null) {                       
            rispParams[4] = userIdString[0].substring(userIdString[0].indexOf(':') + 1).trim();
            session.removeAttribute("userid");
        }

        String[] rispHelloInterval = SessionDescription.filterAttributes(session.attributes, "risphellointerval");
        if (rispHelloInterval != null) {                       
            rispParams[5] = rispHelloInterval[0].substring(rispHelloInterval[0].indexOf(':') + 1).trim();
            session.removeAttribute("risphellointerval");
        }
        
        String[] rispRetryDelay = SessionDescription.filterAttributes(session.attributes, "rispretrydelay");
        if (rispRetryDelay != null) {                       
            rispParams[6] = rispRetryDelay[0].substring(rispRetryDelay[0].indexOf(':') + 1).trim();
            session.removeAttribute("rispretrydelay");
        }
        
        String[] rispRetries = SessionDescription.filterAttributes(session.attributes, "rispretries");
        if (rispRetries != null) {                       
            rispParams[7] = rispRetries[0].substring(rispRetries[0].indexOf(':') + 1).trim();
            session.removeAttribute("rispretries");
        }
  
        // Update aliveinterval completly if it is provided
        String tmpAliveInterval = (String)sessionParams.get(ALIVE_INTERVAL_KEY);
        // A portal value applies only when the system property is absent. With the property set,
        // or without a portal value, the default of 20000 ms is used.
        if (tmpAliveInterval != null && System.getProperty("mstar.interval.alive") == null) {
            try {
                int interval = Integer.parseInt(tmpAliveInterval);
                aliveInterval = (interval > 0) ? interval:aliveInterval;
            } catch (NumberFormatException e) {
                aliveInterval = DEFAULT_ALIVE_INTERVAL;
            }
        } else {
            aliveInterval = DEFAULT_ALIVE_INTERVAL;
        }
        
        // Update aliveRetryDelay completly if it is provided
        String tmpAliveRetryDelay = (String)sessionParams.get(ALIVE_RETRY_DELAY_KEY);
        // Same rule for the retry delay, which defaults to 5000 ms.
        if (tmpAliveRetryDelay != null && System.getProperty("mstar.interval.retry") == null) {
            try {
                int delay = Integer.parseInt(tmpAliveRetryDelay);
                aliveRetryDelay = (delay > 0) ? delay:aliveRetryDelay;
            } catch (NumberFormatException e) {
                aliveRetryDelay = DEFAULT_RETRY_DELAY;
            }
        } else {
            aliveRetryDelay = DEFAULT_RETRY_DELAY;
        }
        
        // Update web page for session
        String sessionCmd = getSessionCommand();
        // The welcome page is set after the session page, so when both exist the welcome page ends
        // up current.
        if (sessionCmd != null) {
            ClientFrame.getInstance().setCurrentUrl(sessionCmd);
        }
        
        // Update web page to starting welcome page
        String welcomeUrl = (String)sessionParams.get(WELCOME_URL_KEY);
        if (welcomeUrl != null) {
            ClientFrame.getInstance().setCurrentUrl(welcomeUrl);
        }

        // Launch support page
        String tmpSupportURL = (String)sessionParams.get(SUPPORT_URL_KEY);
        if (tmpSupportURL != null) {
            ClientFrame.getInstance().openSupportUrl(tmpSupportURL);
        }

        // Launch update page
        String tmpUpdateURL = (String)sessionParams.get(UPDATE_URL_KEY);
        if (tmpUpdateURL != null) {
            ClientFrame.getInstance().openUpdateUrl(tmpUpdateURL);
        }

        // Called even without a logo entry, in which case a null URL is passed on.
        PortalPages.setLogoUrl((String)sessionParams.get(LOGO_URL_KEY));
        // check if we are multicast
        rejoinPending = session.isMulticast();
        disconnecting = false;
        return session;
    }
    
    /**
     * Create a callback to the app and start rispConnecting
     */
    public void onConnected() {
        // create a controlbus here!
        connectionCallback = new ControlBus(null, null, "net", this.hashCode(), "PortalConnector CB");
        // rispParams is null until a connect has succeeded. After that, a multicast session on a
        // version below 202 passes null, and any other session passes the eight collected values.
        if (rispParams != null) {
            if (rejoinPending && protocolVersion < 202) {
                NetControl.setRispServers(null, protocolVersion);
            }
            else {
                NetControl.setRispServers(rispParams, protocolVersion);
            }
        }
        // The timer of a running loop is removed first, so calling this twice does not register
        // two alive timers.
        if (connectionState != null) {
            RtcpTimer.removeTimer(this, RECONNECT_EVENT);
        }
        // The first alive round is due one aliveInterval from now. Setting connectionState to a
        // non-null value marks the loop as running, which kickUser, setLock, queryLockStatus and
        // run check.
        RtcpTimer.addTimer(this, RECONNECT_EVENT, aliveInterval);
        connectionState = "";
        // we are on...
    }
    
    /** 
     * Stop checking alive
     */
    public void stopAlive() {
        // Only a running loop has a timer to remove. Setting the state to null also tells a run
        // already in flight to ignore its reply.
        if (connectionState != null) {
            RtcpTimer.removeTimer(this, RECONNECT_EVENT);
            connectionState = null;
        }
        // The callback is shut down even when alive was not running.
        if (connectionCallback != null) {
            connectionCallback.shutdown();
        }
    }
    
    /**
     * Build the request with required params
     * @param host
     * @param port
     * @param file
     * @param params
     * @param requestId
     * @param protocol
     * @return the connection
     */
    private TcpConnection buildRequest(String host, String port, String file, byte[] params, String requestId, String protocol) {
        // Every request is sent as a form post that carries the request id header. The body is
        // passed on as given and may be empty or null.
        String[] requestProperties = new String[] {"Content-Type: application/x-www-form-urlencoded; charset=UTF-8", 
                "Request-Id: " + requestId, 
                "Prineto-PortalConnector: "};
        TcpConnection con = new TcpConnection(protocol, host, port);
        con.send(file, requestProperties, params);
        return con;
    }

    /**
     * Send a request to the given command URL
     * @param uri
     * @param params
     * @param requestId
     * @return the connection or null on failure
     */    
    private TcpConnection postRequest(String uri, byte[] params, String requestId) {
        // Without a command URL or request id nothing is sent and null is returned. Every caller
        // treats null as a failed send.
        if (uri == null || requestId == null) {
            System.err.println("Invalid request " + uri + ", request-id=" + requestId);
            return null;
        }
        try {
            URL used = new URL(uri.trim());
            String host = used.getHost();
            int p = used.getPort();
            String file = used.getFile();
            String protocol = used.getProtocol();
            if (host != null && host.length() > 0) {
                if (p < 0) {                    
                    if ("https".equalsIgnoreCase(protocol)) {
                        p = 443;
                    } else {
                        p = 80;
                    }
                }
                return buildRequest(host, String.valueOf(p), file, params, requestId, protocol);
            }
            // no host in the command, use the one of the session description
            return buildRequest((String)sessionParams.get(SDX_HOST_KEY), (String)sessionParams.get(SDX_PORT_KEY),
                    file, params, requestId, protocol);
        } catch (Exception e) {
            // Malformed URLs and send failures are logged and also return null.
            System.err.println("Failed connecting to " + uri + " <" + e + ">");
            if (TimeBomb.checkEnabled) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Send leave to the portal.
     */
    private void sendLeave() {
        byte[] buffer = null;        
        try {
            // Leave is sent only when both a leave command and a request id exist. Variants 2 and
            // 3 send the encrypted leave verification, servers of version 200 or later send an
            // empty body, and other portals send nothing. The reply is not inspected.
            if (sessionParams.containsKey(LEAVE_CMD_KEY) && sessionParams.containsKey(REQUEST_ID_KEY)) {
                if (isJoinV2 || isJoinV3) {
                    buffer = composeLeavePayload();
                    if (buffer != null) {
                        postRequest((String)sessionParams.get(LEAVE_CMD_KEY), buffer, 
                                (String)sessionParams.get(REQUEST_ID_KEY));
                    }
                } else if (protocolVersion >= 200) {
                    buffer = emptyLeavePayload();
                    if (buffer != null) {
                        postRequest((String)sessionParams.get(LEAVE_CMD_KEY), buffer, 
                                (String)sessionParams.get(REQUEST_ID_KEY));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** 
     * Handle MEMBERS in body.
     */
    public void handleMembers(TcpConnection con) {
        // The body is split into parts at each repeat of its first v= line, and each part may
        // carry cname: and message: lines.
        String body = decodeUtf8(con.getResponseBody());
        String[] bodyParts = splitMembers(body);
        if (bodyParts.length > 0 && connectionCallback != null) {
            // With the message hi from bob and the message yo without a cname, the app receives
            // member_ message <instanceId> hi /bob, a blank line, then yo. A part without a
            // message contributes only the separator.
            StringBuffer messageData = new StringBuffer();
            messageData.append("member_ message ");
            messageData.append(String.valueOf(NetControl.instanceId));
            messageData.append(' ');

            // loop over parts, add stuff, continue!
            for (int k = 0; k < bodyParts.length; k++) {
                
                String cname = valueAfter(bodyParts[k], "cname:"); 
                String message = valueAfter(bodyParts[k], "message:");
                if (message != null) {
                    messageData.append(message);
                    if (cname != null && cname.length() > 0) {
                        messageData.append(" /").append(cname);
                    }
                }
                if (bodyParts.length > (k + 1)) {
                    messageData.append('\n').append('\n');
                }                        
            }
            // send message to the connection cb (our callback)
            connectionCallback.sendToApp(messageData.toString());
        }
        // With rejoin enabled, probe lines in the reply start a background thread that may switch
        // distribution point through chooseEmseid.
        if (rejoinEnabled) {
            probeAddresses = linesStartingWith(body, "a=probe:");
            if (probeAddresses != null && probeAddresses.length > 0) {
                ThreadUtil.createThread(new Runnable() {
                    public void run() {
                        runProbe(PortalConnector.this);
                    }
                }, "mStar - PortalConnector ReProbe").start();
            }
        }
    }  
    
    /** 
     * Handle LEAVE in body.
     */
    public void handleKilled(TcpConnection con) {
        
        // Builds member_ killed <instanceId> followed by each part's message. The terminated text
        // is used when a part has no message or the body has no parts, and by <cname> is appended
        // when known.
        String[] bodyParts = splitMembers(decodeUtf8(con.getResponseBody()));
        StringBuffer messageData = new StringBuffer();
            
        messageData.append("member_ killed ");
        messageData.append(String.valueOf(NetControl.instanceId));
        messageData.append(' ');        

        if (bodyParts.length == 0) {
            messageData.append(UiStrings2.sessionTerminatedMessage);
        }
        // loop over parts, add stuff, continue!
        for (int k = 0; k < bodyParts.length; k++) {
            
            String cname = valueAfter(bodyParts[k], "cname:"); 
            String message = valueAfter(bodyParts[k], "message:");
            if (message != null) {
                messageData.append(message);
            } else {
                messageData.append(UiStrings2.sessionTerminatedMessage);
            }
            if (cname != null && cname.length() > 0) {
                messageData.append(" by ").append(cname);
            }
            if (bodyParts.length > (k + 1)) {
                messageData.append('\n').append('\n');
            }  
        }
        // send message to the connection cb (our callback)
        if (connectionCallback != null && disconnecting == false) {
            // The disconnecting flag ensures the app gets only one killed message per session,
            // whether it comes from here or from onAliveTimeout.
            disconnecting = true;
            connectionCallback.sendToApp(messageData.toString());                
        }
        // The launcher is switched to the netless state even when no message was sent.
        SessionLauncher.getInstance().joinNetless();
        
    }
        
    /**
     * Answer an info request of the portal.
     * @param con
     */
    public void handleInfoRequest(TcpConnection con) {
        
        // Answers replies with status 299, whose body is the request. Its first two
        // whitespace-separated tokens are echoed back and used as the reply command URL, so a body
        // with fewer tokens makes nextToken throw.
        byte[] body = con.getResponseBody(); 
        if (body == null) {
            return;
        }
        String req = decodeUtf8(body);
        // fetch info from ClientFrame
        String sysinfo = ClientFrame.getInstance().getInfo(req);
        
        StringTokenizer st = new StringTokenizer(req);
        // first token is sent back with the reply
        String p1 = st.nextToken();
        // second token is the command to send the reply to
        String command = st.nextToken();
        // The reply is the first token, a blank line, then the info text. It is encrypted and
        // base64 encoded like the other payloads, and nothing is sent if encryption fails.
        String reply = p1 + "\n\n" + sysinfo;
      
        byte[] replybody = Utf8Util.toUtf8Bytes(reply);
        byte[] toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), replybody);
        if (toSend == null) {
            System.err.println("compose info request Data error." );
            return;
        }
        byte[] encodedToSend = Base64.encode(toSend, true);
        if (TimeBomb.checkEnabled) {
            System.out.println("handleInfoRequest => " + command + ":" + p1 + ":" + sysinfo);
        }
        postRequest(command, encodedToSend, (String)sessionParams.get(REQUEST_ID_KEY));
    }
    
    /**
     * split out members from 'multipart'
     * @param body
     * @ return array of parts
     */
    private String[] splitMembers(String body) {
        
        // Returns an empty array for null input, when there is no v= line, or when that line has
        // no newline after it.
        Vector parts = new Vector();
        int k = 0;
        int n = 0;
        // get line
        String delim = null;
        if (body == null) {
            return new String[0];
        }
        // the version line is the delimiter
        n = body.indexOf("v=");
        if (n != -1) {
            // linefeed
            k = body.indexOf('\n', n);
            if (k != -1) {
                delim = body.substring(n, k);
            }
        }        
        // loop
        if (delim != null) {
            
            // Each part runs from one occurrence of the delimiter up to the next, searching one
            // character on so the current occurrence is not found again. Text before the first v=
            // is dropped. For v=0200, A, v=0200, B on separate lines, the two parts start at each
            // v=0200.
            while (n != -1) {
                k = body.indexOf(delim, n+1);
                if (k != -1) {
                    // subsequent parts
                    parts.addElement(body.substring(n, k));
                } else {
                // last part
                    parts.addElement(body.substring(n));
                }
                // get next
                n = k;
            }
        }        
        String[] partArray = new String[parts.size()];
        parts.copyInto(partArray);
        return partArray;
    }
    
    
    /**
     * Returns the lines that begin with the prefix, in order and trimmed, which also removes a
     * trailing carriage return. An empty or null text yields an empty array.
     */
    public String[] linesStartingWith(String data, String start) {
        if (data == null || data.length() == 0) {
            return new String[0];
        }

        int n = 0;
        String[] rest;
        String[] tmp;
        rest = data.split("\n");
        tmp = new String[rest.length];
        for (int i = 0; i < rest.length; i++) {
            if (rest[i].startsWith(start)) {
                tmp[n++] = new String(rest[i].trim());
            }
        }

        String[] retval = new String[n];
        System.arraycopy(tmp, 0, retval, 0, n);
        return retval;
    }

    /**
     * Returns the text after the first occurrence of key up to the next newline or the end,
     * untrimmed. For cname:bob, a newline, then message:hi, the key message: gives hi. The result
     * is null when either argument is null or the key is absent.
     */
    private String valueAfter(String message, String key) {
        int start;
        if (message == null || key == null || (start = message.indexOf(key)) == -1) {
            return null;
        }
        int end = message.indexOf('\n', (start + key.length()));
        if (end == -1) {
            end = message.length();
        }
        return message.substring(start + key.length(), end);
    }
    
    /**
     * Called by timer after retry delay.
     * Send alive
     */
    public void run() {
        // Runs on its own thread for each timer event. The age check comes first, so after ten
        // intervals without a good reply the session is dropped before another alive is tried.
        TcpConnection con = null;
        byte[] buffer = null;

        // check oldness
        if ((System.currentTimeMillis() - lastAliveTime) >= (ALIVE_TIMEOUT_FACTOR * 
                                    aliveInterval)) {
            // onAliveTimeout ends with disconnect, which clears sessionParams. The command lookup
            // below then yields null, postRequest returns null and this round ends.
            onAliveTimeout();
        }

        try {
            // Variants 2 and 3 send the encrypted verification. Other portals of version 128 or
            // more send an empty body, and lower versions send nothing.
            if (isJoinV2 || isJoinV3) {
                buffer = composeAlivePayload();
                if (buffer != null) {
                    con = postRequest((String)sessionParams.get(ALIVE_CMD_KEY), buffer, 
                            (String)sessionParams.get(REQUEST_ID_KEY));
                }
            } else if (protocolVersion >= 128) {
                buffer = emptyAlivePayload();
                if (buffer != null) {
                    con = postRequest((String)sessionParams.get(ALIVE_CMD_KEY),  buffer,
                            (String)sessionParams.get(REQUEST_ID_KEY));
                }
            }
        } catch (Exception e) {
            System.err.println("run sendAlive <" + e + ">");
            if (TimeBomb.checkEnabled) {
                e.printStackTrace();
            }
        }
        // No connection -> try again!
        if (con == null) {
            // A failed send leaves lastAliveTime unchanged, so repeated failures move toward the
            // timeout.
            return;
        }
        // stopped?
        if (connectionState == null) {
            // disconnect may have run while the request was in flight, in which case its reply is
            // ignored.
            return;
        }
        // if still running, check returnedcode
        int code = con.getResponseCode();
              
        // Status 200 carries the member list and 299 an info request, and both refresh
        // lastAliveTime. Statuses 403 and 499 end the session; any other code changes nothing
        // here.
        if (code == 200) {
            // OK
            // remember last keepAlive here
            lastAliveTime = System.currentTimeMillis();
            // got a meber list
            handleMembers(con);
        } else if (code == 299) {
            handleInfoRequest(con);
            // OK
            // remember last keepAlive here
            lastAliveTime = System.currentTimeMillis();
        } else if (code == 403 || code == 499) {
            // then leave please.
            handleKilled(con);
        }
    }
        
    /**
     * Timeout of alive detected.
     */
    private void onAliveTimeout() {
            // Tells the app once, switches the launcher to netless, then disconnects and sends a
            // leave to the portal.
            if (connectionCallback != null && disconnecting == false) {
                disconnecting = true;
                connectionCallback.sendToApp("member_ killed " + NetControl.instanceId + " " + 
                        UiStrings2.sessionTerminatedMessage);                
            }
            SessionLauncher.getInstance().joinNetless();
            disconnect(true);
    }
    
    
    // ---------------------- PAYLOAD COMPOSE ---------------------------
    private byte[] composeLeavePayload() throws Exception {
        // The body is v=0200, a newline, then a=verification: followed by the leave verification
        // value. A missing value is appended by StringBuffer as the text null.
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null; 
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=verification:");
        buffer.append(sessionParams.get(LEAVE_VERIFICATION_KEY));

        // Encryption needs both the key and the cipher parameters. Without them toSend stays null
        // and the caller sends nothing.
        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose leave Data error." );
            return null;
        }
        return Base64.encode(toSend, true);
    }
    
    /**
     * Servers of version 200 or later take an empty leave body.
     */
    private byte[] emptyLeavePayload() throws Exception {
        return new byte[0];
    }
    
    /**
     * Same layout as the leave payload, but with the join verification value. A null result makes
     * run skip the send.
     */
    private byte[] composeAlivePayload() throws Exception {
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));

        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose alive Data error." );
            System.err.println("sdx_key: " + sessionParams.containsKey(SDX_KEY_KEY));
            System.err.println("sdx_cipherparams: " + sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY));
            return null;
        }
        return Base64.encode(toSend, true);
    }
    
    private byte[] emptyAlivePayload() throws Exception {
        return new byte[0];
    }

    /**
     * Compose join payload
     * @return
     */
    private byte[] composeJoinPayload() {       
        // Appends each non-empty user detail as an a= line after the verification. The details are
        // present only when the description asked for user info.
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));
        
        String name = (String)sessionParams.get(USER_NAME_KEY);
        if (name != null && name.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_NAME_KEY);
            // encodeUtf8 turns the value into UTF-8 bytes and reads them back with the default
            // charset before appending.
            buffer.append(encodeUtf8(name));
        }
        
        String nickname = (String)sessionParams.get(USER_NICKNAME_KEY);
        if (nickname != null && nickname.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_NICKNAME_KEY);
            buffer.append(encodeUtf8(nickname));
        }
        
        String phone = (String)sessionParams.get(USER_PHONE_KEY);
        if (phone != null && phone.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_PHONE_KEY);
            buffer.append(encodeUtf8(phone));
        }
        String email = (String)sessionParams.get(USER_EMAIL_KEY);
        if (email != null && email.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_EMAIL_KEY);
            buffer.append(encodeUtf8(email));
        }
        String location = (String)sessionParams.get(USER_LOCATION_KEY);
        if (location != null && location.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_LOCATION_KEY);
            buffer.append(encodeUtf8(location));
        }
        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            // The text is turned into bytes with the platform default charset before encryption.
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose join Data error." );
            return null;
        }
        return Base64.encode(toSend, true);        
    }
    
    /**
     * Variant 3 join: the same as composeJoinPayload, with a lowercased cname line right after the
     * verification.
     */
    private byte[] composeJoinPayloadWithCname() {       
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));

        // now add cname
        buffer.append("\na=cname:");
        buffer.append(NetUtil.getCname().toLowerCase());
        
        String name = (String)sessionParams.get(USER_NAME_KEY);
        if (name != null && name.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_NAME_KEY);
            buffer.append(encodeUtf8(name));
        }
        
        String nickname = (String)sessionParams.get(USER_NICKNAME_KEY);
        if (nickname != null && nickname.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_NICKNAME_KEY);
            buffer.append(encodeUtf8(nickname));
        }
        
        String phone = (String)sessionParams.get(USER_PHONE_KEY);
        if (phone != null && phone.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_PHONE_KEY);
            buffer.append(encodeUtf8(phone));
        }
        String email = (String)sessionParams.get(USER_EMAIL_KEY);
        if (email != null && email.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_EMAIL_KEY);
            buffer.append(encodeUtf8(email));
        }
        String location = (String)sessionParams.get(USER_LOCATION_KEY);
        if (location != null && location.length() > 0) {
            buffer.append("\na=");
            buffer.append(USER_LOCATION_KEY);
            buffer.append(encodeUtf8(location));
        }
        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose join Data error." );
            return null;
        }
        return Base64.encode(toSend, true);        
    }
    
    /**
     * Builds name=value pairs from the user details and the client info stored by setClientInfo,
     * URL-encoding each value. Empty or missing values are skipped.
     */
    private byte[] composeJoinUrlEncoded() {
        StringBuffer buffer = new StringBuffer();
        String[] keys = {"prineto.user.name", "prineto.user.nickname", "prineto.user.phone", "prineto.user.email",
                "prineto.user.location", "cname", "emseid", "disttype", "address"};
        for (int i = 0; i < keys.length; i++) {
            String value = (String)sessionParams.get(keys[i] + ":");
            if (value != null && value.length() > 0) {
                try {
                    StringBuffer item = new StringBuffer();
                    item.append(keys[i]);
                    item.append('=');
                    item.append(URLEncoder.encode(value, "UTF-8"));
                    buffer.append(item.toString());
                    // An & follows every included pair unless its key is the last in the list.
                    // With only the user name and cname present, the body therefore ends in
                    // cname=<value>&.
                    if (i < keys.length -1) {
                        buffer.append('&');
                    }
                } catch (UnsupportedEncodingException e) {
                    System.err.println("URL encoding of join parameter failed.");
                }
            }
        }
        
        byte[] toSend = null;
        
        try {
            toSend = buffer.toString().getBytes("UTF-8");
        } catch (Exception e) {
            System.err.println(" " + e);
            toSend = buffer.toString().getBytes();
        }
        return toSend;
    }

    /**
     * Variant 3 kick: the verification plus a=cname: with the target name, encrypted and base64
     * encoded.
     */
    private byte[] composeKickPayload(String cname) throws Exception {
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));
        buffer.append("\na=cname:");
        buffer.append(cname);
        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose kick Data error." );
            return null;
        }
        return Base64.encode(toSend, true);        
    }

    /**
     * Form body for servers of version 200 or later, for example a@b gives cname=a%40b.
     */
    private byte[] composeKickPlain(String cname) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("cname=");
        buffer.append(URLEncoder.encode(cname, "UTF-8"));
        byte[] toSend = null;
        
        try {
            toSend = buffer.toString().getBytes("UTF-8");
        } catch (Exception e) {
            System.err.println(" " + e);
            toSend = buffer.toString().getBytes();
        }
        return toSend;
    }

    /**
     * Lock, unlock and query all use an empty body for servers of version 200 or later.
     */
    private byte[] emptyLockPayload() throws Exception {
        return new byte[0];
    }
    
    /**
     * Lock and unlock share this payload, and the command URL tells the two apart.
     */
    private byte[] composeLockPayload() throws Exception {
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));

        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose lock/unlock payload error." );
            return null;
        }
        return Base64.encode(toSend, true);

    }

    private byte[] emptyQueryLockPayload() throws Exception {
        return new byte[0];
    }
    
    /**
     * Same content as the lock payload, but sent to the query command.
     */
    private byte[] composeQueryLockPayload() throws Exception {
        StringBuffer buffer = new StringBuffer();
        byte[] toSend = null;
        buffer.append("v=");
        buffer.append(PROTOCOL_VERSION);
        buffer.append("\na=");
        buffer.append(VERIFICATION_KEY);
        buffer.append(sessionParams.get(VERIFICATION_KEY));
        if (sessionParams.containsKey(SDX_KEY_KEY) && sessionParams.containsKey(SDX_CIPHER_PARAMS_KEY)) {
            toSend = encryptData((String)sessionParams.get(SDX_CIPHER_PARAMS_KEY), (String)sessionParams.get(SDX_KEY_KEY), buffer.toString().getBytes());
        }
        if (toSend == null) {
            System.err.println("compose querylock payload error." );
            return null;
        }
        return Base64.encode(toSend, true);

    }
    /**
     * Decodes data from Portal - always UTF8
     * @param body
     * @return
     */
    private String decodeUtf8(byte[] body) {
        // Returns null for null input. If UTF-8 decoding fails, the bytes are read with the
        // default charset instead.
        String tmp = null;
        if (body == null) {
            return null;
        }
        
        try {
            tmp = Utf8Util.fromUtf8(body);
        } catch (Exception e) {
            if (TimeBomb.checkEnabled) {
                System.err.println("Error utf8 decoding ");
            }
            // convert to default, at least we get something.
            tmp = new String(body);
        }
        
        return tmp;
    }
    
    /**
     * Encodes string to UTF-8 to transfer to Portals.
     * @param data
     * @return
     */
    private String encodeUtf8(String data) {
        // Returns a string built from the UTF-8 bytes read back with the default charset, which
        // equals the input when that charset is UTF-8. On failure the input is returned unchanged.
        if (data == null) {
            return null;
        }
       String tmp = data;

        try {
            tmp = new String(data.getBytes("UTF-8"));
        } catch (Exception e) {
            if (TimeBomb.checkEnabled) {
                System.err.println("Error utf8 encoding");
            }
        }
        
        return tmp;
    }

    /**
     * parse the server string and return the version as major * 100 + minor
     * @param vstring
     * @return version or -1
     */
    private static int parseVersion(String vstring) {

        // expected form: <product>/<major>.<minor>[.<rev>] (...)
        String tmp = vstring.trim();
        // Finds the product token searched for below, then the first '/', ' ' and '.' after it.
        // Major lies between the slash and the first dot. Minor ends at a second dot before the
        // space, or else at the space.
        int major = 0;
        int minor = 0;
        int idx = -1;
        if ((idx = tmp.indexOf("Prineto")) >= 0) {
            int slashIdx = tmp.indexOf('/', idx);
            int spaceIdx = tmp.indexOf(' ', idx);
            int dotIdx = tmp.indexOf('.', idx);
            int secondDotIdx = -1;
            if (dotIdx > 0) {
                secondDotIdx = tmp.indexOf('.', dotIdx+1);
            }
            // A value such as <token>/2.3.1 (x) gives 203 and <token>/2.5 (x) gives 205. A missing
            // space, slash or dot, or a non-number, gives -1.
            if (slashIdx > 0 && spaceIdx > 0 && dotIdx > 0) {
                try {
                    // maybe here also has rev number
                    if (secondDotIdx >= 0 && secondDotIdx < spaceIdx) {
                        major = Integer.parseInt(tmp.substring(slashIdx+1, dotIdx));
                        minor = Integer.parseInt(tmp.substring(dotIdx+1, secondDotIdx));
                    } else {

                        major = Integer.parseInt(tmp.substring(slashIdx+1, dotIdx));
                        minor = Integer.parseInt(tmp.substring(dotIdx+1, spaceIdx));
                    }
                    return major * 100 + minor;

                } catch (Exception e) {
                    System.err.println(" " + e);
                }
            }
        }
        return -1;
    }
    
    /**
     * Fetch a new sdx from the reconnect command
     */
    public SessionDescription getRejoinSDX(String deliverables){
        // Posts the reconnect command with optional extra parameters and returns the new
        // description. Any failure returns null.
        String reconnectCmd = (String)sessionParams.get(RECONNECT_CMD_KEY);
        String requestId = (String)sessionParams.get(REQUEST_ID_KEY);
        if(reconnectCmd == null){
            System.out.println("Portalconnector.getRejoinSDX reconnectcmd==NULL");
            return null;
        }
        // Only text starting with & is appended, as query parameters on the command URL.
        // chooseEmseid builds text of this form.
        if (deliverables != null && deliverables.startsWith("&")) {
            reconnectCmd += deliverables;
        }
        TcpConnection con = postRequest( reconnectCmd, (byte[])null, requestId);
        if (con == null) {
            return null;
        }
        int code = con.getResponseCode();
        String contentType = con.getHeader("Content-Type");
        // Only a 200 reply with content type application/x-sdx is parsed.
        if(code == 200 && contentType != null && contentType.startsWith("application/x-sdx")){
            // remember emseid and disttype
            int emseidIndex = reconnectCmd.indexOf("&emseid=");
            int disttypeIndex = reconnectCmd.indexOf("&disttype=");
            // Records the values sent. emseid is read up to &disttype= and disttype to the end, so
            // ...&emseid=e.1&disttype=unicast gives e.1 and unicast.
            if(emseidIndex != -1 && disttypeIndex != -1){
                sessionParams.put("emseid:", reconnectCmd.substring(emseidIndex+"&emseid=".length(),disttypeIndex));
                sessionParams.put("disttype:", reconnectCmd.substring(disttypeIndex+"&disttype=".length()));
            }
            try{                
                return new SessionDescription(new String(con.getResponseBody(), "UTF-8"));
            } catch (Exception e) {
                System.err.println("getRejoinSDX <" + e + ">");
                e.printStackTrace();
            }
        }else {
            System.err.println("Error: Portalconnector.getRejoinSDX => null code=" + code);
        }
        return null;
    }
    
    private void chooseEmseid() {
        // Works from the probe lines of the last member reply and does nothing when there are
        // none.
        if (probeAddresses == null || probeAddresses.length == 0) {
            return;
        }
        String emseid = (String) sessionParams.get("emseid:");
        String disttype;
        // Each line such as a=probe:e1/... is shortened in place to probe:e1/..., and the text
        // between probe: and the first slash is its emseid. If any of these equals the current
        // emseid, no switch is made.
        for (int i = 0; i < probeAddresses.length; i++) {
            // drop the leading "a="
            probeAddresses[i] = probeAddresses[i].substring(2,
                    probeAddresses[i].length());
            // the emseid follows "probe:" up to the first '/'
            String newEmseid = probeAddresses[i].substring(6, 
                    probeAddresses[i].indexOf('/')); 
            if (emseid != null && emseid .equals(newEmseid)) {
                // this emseid is already chosen
                return;
            }
        }
        // Otherwise the probe tool ranks the hosts. The first result gives the new emseid, as
        // prefix and suffix joined by a dot, and its distribution type.
        Vector probeResultVector = new ProbeTool(probeAddresses)
                .getPreferredHosts();
        // Cleared so the same probe lines are not probed twice.
        probeAddresses = null;
        if (probeResultVector != null && probeResultVector.size() > 0) {
            ProbeRequest probeResult = (ProbeRequest) probeResultVector
                    .elementAt(0);
            disttype = (String) sessionParams.get("disttype:");
            String newEmseid = probeResult.getEmseidPrefix() + "." + probeResult.getEmseidSuffix();
            String newDisttype = probeResult.isMulticast() ? "multicast" : "unicast";
            // No reconnect is made when both values match the ones already in use.
            if (newEmseid.equals(emseid) && newDisttype.equals(disttype)) {
                return;
            }
            StringBuffer deliverables = new StringBuffer("&emseid=");
            deliverables.append(newEmseid);
            deliverables.append("&disttype=");
            deliverables.append(newDisttype);
            // Hands the new values to the launcher in the &-prefixed form that getRejoinSDX
            // appends to the reconnect command.
            SessionLauncher.getInstance().reconnectPortalSession(
                    deliverables.toString());
        }
    }
    
    
    
    /**
     * Static entry point used by the probe thread that handleMembers starts.
     */
    public static void runProbe(PortalConnector thisObj) {
        thisObj.chooseEmseid();
    }
}
