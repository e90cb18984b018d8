package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Session address configuration with multicast scope selection.
 */

public class ScopeConfig {

    public final static String[] scopeNames = { "Site-local scope: 239.255.0.0-239.255.255.255",
            "Organization-local scope: 239.192.0.0-239.195.255.255" };
    public static final int SITE_SCOPE = 0;
    public static final int ORG_SCOPE = 1;

    public final static int[][] scopeRanges = {
            // Site
            { 0xefff0000, 0xeffffffe },
            // Organization
            { 0xefc00000, 0xefc3fffe } };
    public final static int[] disabledRanges = { 0xe0028000, 0xe002ffff };
    public final static int[] portRange = { 1024, 60999 };
    private String name;
    private JitterBufferConfig owner;
    private boolean enabled;
    private int scopeIndex;
    private int basePort;
    private String address;
    private String mask;
    private String prefix;
    private String gateway;
    private String broadcast;
    private String hostName;
    private String domain;
    private String scopeLabel;
    private String scopeAddress;
    private String groupName;
    private String interfaceName;
    private String sourceName;
    private String targetName;
    private String dataDir;
    private String cacheDir;
    private String logFile;
    private String configPath;
    private String userName;
    private String password;
    private String email;
    private String website;
    private String language;
    private String country;
    private String timeZone;
    private String encoding;
    private String locale;
    private int retryCount;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String authToken;
    private String sessionId;
    private String region;
    private String serverName;
    private String serverPath;
    private String serverKey;
    private String proxyPassword;
    private String clientId;
    private String deviceId;
    private String serverUrl;
    private String serverHost;
    private String serverRealm;
    private String serverSecret;
    public static String playerKey = "mPlayer";
    public static String starProKey = "mStarPro";
    private String fallbackHost;
    private Origin callback;
    private boolean debug;

    /** Get name */
    public String getName() {
        return this.name;
    }

    /** Set name */
    public void setName(String name) {
        this.name = name;
    }

    /** Get scopeIndex */
    public int getScopeIndex() {
        return this.scopeIndex;
    }

    /** Select a scope by its name. */
    public void selectScopeByName(String scopeName) {
        if (scopeName == null) {
            return;
        }
        // Try to find matching name
        for (int i = ScopeConfig.scopeNames.length - 1; i >= 0; i--) {
            if (ScopeConfig.scopeNames[i].intern() == scopeName.intern()) {
                setScopeIndex(i);
                break;
            }
        }
    }

    /** Set scopeIndex and scope range, then regenerate defaults */
    public void setScopeIndex(int scopeIndex) {
        if (this.scopeIndex != scopeIndex) {
            this.scopeIndex = scopeIndex;
            NetworkUtil.setAudioRangeFromArray(ScopeConfig.scopeRanges[this.scopeIndex]);
            this.enabled = true;
            fillAllDefaults(true);
        }
    }

    /** Get enabled */
    public boolean isEnabled() {
        return this.enabled;
    }

    /** Set enabled and scope range */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            NetworkUtil.setAudioRangeFromArray(ScopeConfig.scopeRanges[this.scopeIndex]);
        } else {
            NetworkUtil.setAudioRangeFromArray(ScopeConfig.disabledRanges);
        }
    }

    /** Get owner */
    public JitterBufferConfig getOwner() {
        return this.owner;
    }

    /** Set owner */
    public void setOwner(JitterBufferConfig owner) {
        this.owner = owner;
    }

    /** Set basePort */
    public void setBasePort(int port) {
        this.basePort = port;
    }

    /** Get basePort */
    public int getBasePort() {
        return this.basePort;
    }

    /** Set address */
    public void setAddress(String address) {
        this.address = address;
    }

    /** Get address */
    public String getAddress() {
        return this.address;
    }

    /** Set mask */
    public void setMask(String mask) {
        this.mask = mask;
    }

    /** Get mask */
    public String getMask() {
        return this.mask;
    }

    /** Set prefix */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** Get prefix */
    public String getPrefix() {
        return this.prefix;
    }

    /** Set gateway */
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /** Get gateway */
    public String getGateway() {
        return this.gateway;
    }

    /** Set broadcast */
    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    /** Get broadcast */
    public String getBroadcast() {
        return this.broadcast;
    }

    /** Set hostName */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /** Get hostName */
    public String getHostName() {
        return this.hostName;
    }

    /** Set domain */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Get domain */
    public String getDomain() {
        return this.domain;
    }

    /** Set scopeLabel */
    public void setScopeLabel(String scopeLabel) {
        this.scopeLabel = scopeLabel;
    }

    /** Get scopeLabel */
    public String getScopeLabel() {
        return this.scopeLabel;
    }

    /** Set scopeAddress */
    public void setScopeAddress(String scopeAddress) {
        this.scopeAddress = scopeAddress;
    }

    /** Get scopeAddress */
    public String getScopeAddress() {
        return this.scopeAddress;
    }

    /** Set groupName */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Get groupName */
    public String getGroupName() {
        return this.groupName;
    }

    /** Set interfaceName */
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /** Get interfaceName */
    public String getInterfaceName() {
        return this.interfaceName;
    }

    /** Set sourceName */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /** Get sourceName */
    public String getSourceName() {
        return this.sourceName;
    }

    /** Set targetName */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /** Get targetName */
    public String getTargetName() {
        return this.targetName;
    }

    /** Set dataDir */
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    /** Get dataDir */
    public String getDataDir() {
        return this.dataDir;
    }

    /** Set cacheDir */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** Get cacheDir */
    public String getCacheDir() {
        return this.cacheDir;
    }

    /** Set logFile */
    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    /** Get logFile */
    public String getLogFile() {
        return this.logFile;
    }

    /** Set configPath */
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    /** Get configPath */
    public String getConfigPath() {
        return this.configPath;
    }

    /** Set userName */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Get userName */
    public String getUserName() {
        return this.userName;
    }

    /** Set password */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Get password */
    public String getPassword() {
        return this.password;
    }

    /** Set email */
    public void setEmail(String email) {
        this.email = email;
    }

    /** Get email */
    public String getEmail() {
        return this.email;
    }

    /** Set website */
    public void setWebsite(String website) {
        this.website = website;
    }

    /** Get website */
    public String getWebsite() {
        return this.website;
    }

    /** Set language */
    public void setLanguage(String language) {
        this.language = language;
    }

    /** Get language */
    public String getLanguage() {
        return this.language;
    }

    /** Set country */
    public void setCountry(String country) {
        this.country = country;
    }

    /** Get country */
    public String getCountry() {
        return this.country;
    }

    /** Set timeZone */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /** Get timeZone */
    public String getTimeZone() {
        return this.timeZone;
    }

    /** Set encoding */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Get encoding */
    public String getEncoding() {
        return this.encoding;
    }

    /** Set locale */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /** Get locale */
    public String getLocale() {
        return this.locale;
    }

    /** Set retryCount */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** Get retryCount */
    public int getRetryCount() {
        return this.retryCount;
    }

    /** Set proxyHost */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /** Get proxyHost */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /** Set fallbackHost */
    public void setFallbackHost(String fallbackHost) {
        this.fallbackHost = fallbackHost;
    }

    /** Get fallbackHost */
    public String getFallbackHost() {
        return this.fallbackHost;
    }

    /** Set callback */
    public void setCallback(Origin callback) {
        this.callback = callback;
    }

    /** Get callback */
    public Origin getCallback() {
        return this.callback;
    }

    /** Set debug */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Get debug */
    public boolean isDebug() {
        return this.debug;
    }

    /** Set proxyPort */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /** Get proxyPort */
    public int getProxyPort() {
        return this.proxyPort;
    }

    /** Set proxyUser */
    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    /** Set proxyPassword */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /** Set authToken */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /** Set clientId */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /** Set sessionId */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Set deviceId */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Set region */
    public void setRegion(String region) {
        this.region = region;
    }

    /** Set serverUrl */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Set serverName */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /** Set serverHost */
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /** Set serverPath */
    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    /** Set serverRealm */
    public void setServerRealm(String serverRealm) {
        this.serverRealm = serverRealm;
    }

    /** Set serverKey */
    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    /** Set serverSecret */
    public void setServerSecret(String serverSecret) {
        this.serverSecret = serverSecret;
    }

    /** Get proxyUser */
    public String getProxyUser() {
        return this.proxyUser;
    }

    /** Get proxyPassword */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /** Get authToken */
    public String getAuthToken() {
        return this.authToken;
    }

    /** Get clientId */
    public String getClientId() {
        return this.clientId;
    }

    /** Get sessionId */
    public String getSessionId() {
        return this.sessionId;
    }

    /** Get deviceId */
    public String getDeviceId() {
        return this.deviceId;
    }

    /** Get region */
    public String getRegion() {
        return this.region;
    }

    /** Get serverUrl */
    public String getServerUrl() {
        return this.serverUrl;
    }

    /** Get serverName */
    public String getServerName() {
        return this.serverName;
    }

    /** Get serverHost */
    public String getServerHost() {
        return this.serverHost;
    }

    /** Get serverPath */
    public String getServerPath() {
        return this.serverPath;
    }

    /** Get serverRealm */
    public String getServerRealm() {
        return this.serverRealm;
    }

    /** Get serverKey */
    public String getServerKey() {
        return this.serverKey;
    }

    /** Get serverSecret */
    public String getServerSecret() {
        return this.serverSecret;
    }

    /**
     * Fill missing parameters with generated defaults, or override existing
     * ones.
     */
    public void fillAllDefaults(boolean override) {
        fillFirstDefaults(override);
        fillSecondDefaults(override);
        fillThirdDefaults(override);
        fillFourthDefaults(override);
        fillFifthDefaults(override);
        fillSixthDefaults(override);
    }

    public void fillFirstDefaults(boolean override) {
        if ((getAddress() == null) || override) {
            setAddress(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getMask() == null) || override) {
            setMask(NetworkUtil.randomVideoPort() + "");
        }
    }

    public void fillSecondDefaults(boolean override) {
        if ((getLocale() == null) || override) {
            setLocale(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getPrefix() == null) || override) {
            setPrefix(NetworkUtil.randomVideoPort() + "");
        }
    }

    public void fillThirdDefaults(boolean override) {
        if ((getGateway() == null) || override) {
            setGateway(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getBroadcast() == null) || override) {
            setBroadcast(NetworkUtil.randomVideoPort() + "");
        }
    }

    public void fillFourthDefaults(boolean override) {
        if ((getHostName() == null) || override) {
            setHostName(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getDomain() == null) || override) {
            setDomain(NetworkUtil.randomVideoPort() + "");
        }
    }

    public void fillFifthDefaults(boolean override) {
        if ((getScopeLabel() == null) || override) {
            setScopeLabel(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getScopeAddress() == null) || override) {
            setScopeAddress(NetworkUtil.randomVideoPort() + "");
        }
    }

    public void fillSixthDefaults(boolean override) {
        if ((getGroupName() == null) || override) {
            setGroupName(ByteUtils.intToIpAddress(NetworkUtil.randomAudioPort()));
        }

        if ((getInterfaceName() == null) || override) {
            setInterfaceName(NetworkUtil.randomVideoPort() + "");
        }
    }

    /** Names of the scopes that contain every address set on the config. */
    public static Enumeration enumerateNames(ScopeConfig config) {
        String cAddress = config.getAddress();
        String oAddress = config.getLocale();
        String sAddress = config.getGateway();
        String sessionName = config.getHostName();
        String sessionInfo = config.getGroupName();
        String uri = config.getScopeLabel();
        Vector addresses = new Vector();

        // Add addresses that aren't null
        if (cAddress != null) {
            addresses.add(cAddress);
        }

        if (oAddress != null) {
            addresses.add(oAddress);
        }

        if (sAddress != null) {
            addresses.add(sAddress);
        }

        if (sessionName != null) {
            addresses.add(sessionName);
        }

        if (sessionInfo != null) {
            addresses.add(sessionInfo);
        }

        if (uri != null) {
            addresses.add(uri);
        }

        return ScopeConfig.enumerateScopes(addresses);
    }

    /** Names of the scopes that contain every media address of the session. */
    public static Enumeration enumerateProfileNames(SessionDescription sessionDesc) {
        String[] mAddresses = new String[sessionDesc.mediaDescriptions.length];

        // Build address array
        for (int i = 0; i < mAddresses.length; i++) {
            mAddresses[i] = sessionDesc.mediaDescriptions[i].getAddress();
        }

        return ScopeConfig.enumerateScopes(mAddresses);
    }

    /**
     * Whether the address lies in any of the local scope ranges.
     */
    public static boolean isLocalScopeAddress(String address) {
        if (address != null) {
            long ip = ByteUtils.ipAddressToLong(address);

            // For each range
            for (int i = 0; i < ScopeConfig.scopeNames.length; i++) {
                // Match range start and end, in integer mode..
                if (((int) ip >= ScopeConfig.scopeRanges[i][0]) && ((int) ip <= ScopeConfig.scopeRanges[i][1])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Whether the address lies in the range of the named scope.
     */
    public static boolean matchesScope(String address, String scopeName) {
        if ((address == null) || (scopeName == null)) {
            return false;
        }

        long ip = ByteUtils.ipAddressToLong(address);

        // For each range
        for (int i = 0; i < ScopeConfig.scopeNames.length; i++) {
            // Match range start and end, in integer mode..
            if (scopeName.equals(ScopeConfig.scopeNames[i])
                    && (((int) ip >= ScopeConfig.scopeRanges[i][0]) && ((int) ip <= ScopeConfig.scopeRanges[i][1]))) {
                return true;
            }
        }

        return false;
    }

    public static Enumeration enumerateScopes(Vector addresses) {
        //
        // Match a vector of address-strings against any of the local scope
        // ranges, and build a list of compatible scope-names.
        //
        // count match
        int[] matchCount = new int[ScopeConfig.scopeNames.length];

        // For each range
        for (int j = 0; j < ScopeConfig.scopeNames.length; j++) {
            // For each address
            Enumeration e = addresses.elements();

            while (e.hasMoreElements()) {
                long ip = ByteUtils.ipAddressToLong((String) e.nextElement());

                // Match range start and end, in integer mode..
                if (((int) ip >= ScopeConfig.scopeRanges[j][0]) && ((int) ip <= ScopeConfig.scopeRanges[j][1])) {
                    matchCount[j]++;
                }
            }
        }

        // Collect the scopes that matched every address.
        Vector matchingNames = new Vector();

        for (int j = 0; j < matchCount.length; j++) {
            // Match - add names
            if (matchCount[j] == addresses.size()) {
                matchingNames.add(new String(ScopeConfig.scopeNames[j]));
            }
        }

        return matchingNames.elements();
    }

    public static Enumeration enumerateScopes(String[] addresses) {
        //
        // Match an array of address-strings against any of the local scope
        // ranges, and build a list of compatible scope-names.
        //

        // count match
        int[] matchCount = new int[ScopeConfig.scopeNames.length];

        // For each range
        for (int m = 0; m < ScopeConfig.scopeNames.length; m++) {
            // For each address
            for (int i = 0; i < addresses.length; i++) {
                long ip_addr = ByteUtils.ipAddressToLong(addresses[i]);

                // Match range start and end, in integer mode..
                if (((int) ip_addr >= ScopeConfig.scopeRanges[m][0])
                        && ((int) ip_addr <= ScopeConfig.scopeRanges[m][1])) {
                    matchCount[m]++;
                }
            }
        }

        // Collect the scopes that matched every address.
        Vector matchingNames = new Vector();

        for (int m = 0; m < matchCount.length; m++) {
            // Match - add names
            if (matchCount[m] == addresses.length) {
                matchingNames.add(new String(ScopeConfig.scopeNames[m]));
            }
        }

        return matchingNames.elements();
    }
}
