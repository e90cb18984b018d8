/*
 * Static networking, timing, filesystem and string helpers in a class that cannot be instantiated.
 * Several results are computed once and cached in static fields: the OS description, the cname and
 * its hash, the per-user directory path with its status, and the reflective native-library lookup.
 * getCname builds its value from system properties and the local host name, and getCnameHash
 * passes that value through computeCnameHash. setCnameSuffix only changes the cname if it is
 * called before the first getCname call. getUserDirPath probes candidate roots and directory
 * names, and getUserDirStatus reports how that path was obtained once before resetting the status
 * to found.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;

import prineto.util.OS;

public class NetUtil {
	   
    /**
     * Values stored in userDirStatus by getUserDirPath and handed out by getUserDirStatus.
     */
    public static final int
		STATUS_CREATED     = 1,
		STATUS_TEMP        = 2,
		STATUS_FOUND       = 3,
		STATUS_UNAVAILABLE = 4;


    /**
     * Seconds between the NTP era start in 1900 and the Unix epoch in 1970; adding it turns Unix
     * seconds into NTP seconds.
     */
    public static final long NTP_EPOCH_OFFSET = 2208988800L;

    /**
     * Filled lazily by getCname and never reset, so later property changes are not seen.
     */
    private static String cachedCname = null;
    /**
     * Set at most once by setCnameSuffix, then appended after ':' when getCname first builds the
     * cname.
     */
    private static String cnameSuffix;
    /**
     * Boxed so that null can mark "not yet computed".
     */
    private static Integer cachedCnameHash = null;
    private static String osDescription = null;
    /**
     * Stays null until getUserDirPath runs, then holds the chosen path, or an empty string when no
     * root is usable.
     */
    private static String userDirPath;
    private static int userDirStatus;
    /**
     * Both cached by findNativeLibrary so the reflective lookup runs once.
     */
    private static ClassLoader webStartClassLoader;
    private static Method findLibraryMethod;

    private NetUtil() {
    }


    /**
     * Forward distance on a 16-bit wraparound counter, always in 0..65535. Example: from 65530 to
     * 4 gives 4-65530 = -65526, and adding 65536 gives 10.
     */
    public static long unsignedShortDiff(short from, short to) {
        long diff = (to&0xffff)-(from&0xffff);
        if(diff<0) {
            diff+=65536;
        }

        return diff;
    }


    /**
     * Same as the 16-bit version but on 32 bits. Example: from 4294967295 (all ones) to 1 gives
     * -4294967294, and adding 2^32 gives 2.
     */
    public static long unsignedIntDiff(int from, int to) {
        long diff = (to&0xffffffffL)-(from&0xffffffffL);
        if(diff<0) {
            diff+=(((long)1<<32));
        }

        return diff;
    }

    /**
     * True only when to is strictly ahead of from, by 1 to 2999 steps on the 16-bit circle. Equal
     * values give 0 and fail, and a value just behind from wraps to near 65535 and also fails.
     */
    public static boolean isWithinWindow(short from, short to) {
        long diff = unsignedShortDiff(from, to);
        return ((diff > 0) && (diff < 3000));
    }


    /**
     * The only input is the current millisecond clock, written into 8 bytes and handed to MD5
     * together with a 16-byte block. The result is read from the first four bytes of that block.
     */
    public static int nextTimeInt() {
        byte[] dummyBlock = new byte[16];
        byte[] temp = new byte[8];

        ByteUtils.writeLong(System.currentTimeMillis(), temp, 0);
        new MD5(dummyBlock)
                .computeDigest(temp);
        return ByteUtils.readInt(dummyBlock, 0);
    }

    /**
     * Same derivation as nextTimeInt, but only the first two bytes of the block are read.
     */
    public static short nextTimeShort() {
        byte[] dummyBlock = new byte[16];
        byte[] temp = new byte[8];

        ByteUtils.writeLong(System.currentTimeMillis(), temp, 0);
        new MD5(dummyBlock)
                .computeDigest(temp);
        return ByteUtils.readShort(dummyBlock, 0);
    }

    public static boolean isLoopback(String host) {
        return host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost");
    }

    /**
     * Compares every pair and returns on the first equal one. Returns false if either array is
     * empty.
     */
    public static boolean hasCommonAddress(InetAddress[] a, InetAddress[] b) {
        for(int i = 0; i < a.length; i++) {
            for(int j = 0; j < b.length; j++) {
                if(a[i].equals(b[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First looks for any address that both resolved lists share. Failing that, a loopback name on
     * one side is compared with the machine's default address on the other, so localhost can match
     * the machine's own name. Resolution failures propagate as UnknownHostException.
     */
    public static boolean isSameHost(String s, String t) throws UnknownHostException {
        
        InetAddress[] sl = InetAddress.getAllByName(s);
        InetAddress[] tl = InetAddress.getAllByName(t);

        if(hasCommonAddress(sl, tl)) {
            return true;
        }


        if(isLoopback(s)) {
            return isLoopback(t) || hasCommonAddress(new InetAddress[] { NetworkAddressFacade.getDefaultInetAddress() }, tl);
        } else if(isLoopback(t)) {
            return hasCommonAddress(sl, new InetAddress[] { NetworkAddressFacade.getDefaultInetAddress() });
        }

        return false;
    }

    /**
     * Returns NetworkAddressFacade's default address string. getCname also uses it as the host
     * part.
     */
    public static String getLocalHostName() {
        return NetworkAddressFacade.getDefaultAddress();
    }

    
    /**
     * If the default address cannot be obtained, falls back to four zero bytes, so callers always
     * get an array. The array is 16 bytes long when the address is IPv6.
     */
    public static byte[] getLocalAddressBytes() {
        byte[] bytes = null;

        try {
            bytes = NetworkAddressFacade.getDefaultInetAddress().getAddress();
        } catch(Exception e) {
            bytes = new byte[4];
        }

        return bytes;
    }

    
    /**
     * Joins OS name, version, architecture and Java version with no separator between name and
     * version. Example: name N, version V, arch A and Java J give "NV-A/JavaJ".
     */
    public static String getOsDescription() {
        if(osDescription == null) {
            Properties props = System.getProperties();

            osDescription = props.getProperty("os.name")
                    +props.getProperty("os.version")+"-"+
                    props.getProperty("os.arch")+"/Java"+
                    props.getProperty("java.version");
        }

        return(osDescription);
    }

    // Hashes the user part of the cname together with the numeric form of its IPv4 address.
    public static int computeCnameHash(String cname) {
        long ret = 0;

        try {
            String s;

            // A null cname is replaced by a fixed placeholder whose address part is 0.0.0.0.
            if(cname == null) {
                s = "unknown@0.0.0.0";
            } else {
                s = cname;
            }

            // Without '@', l is -1 and substring throws. Fewer than four numeric tokens also
            // throw. Both cases end in the fallback value. Tokens split on '.' and ':', and only
            // four are read, so a ":suffix" after the address is ignored.
            int l = s.lastIndexOf('@');
            StringBuffer sb = new StringBuffer(s.substring(0, l));
            StringTokenizer st = new StringTokenizer(s.substring(l+1), ".:");

            // Packs the four parts big-endian as A*2^24+B*2^16+C*2^8+D, because + binds tighter
            // than <<. The decimal digits of that number are what get hashed.
            sb.append((((((long)Integer.parseInt(st.nextToken())<<8)+
                    Integer.parseInt(st.nextToken())<<8)+
                    Integer.parseInt(st.nextToken())<<8)+
                    Integer.parseInt(st.nextToken())));

            ret = 0;

            for(int i = 0; i < sb.length(); i++) {
                long g;

                ret = (ret<<4)+sb.charAt(i);

                if((g = ret&0xf0000000L) != 0) {
                    ret ^= g>>24;
                }

                ret &= ~g;
            }
	    
        } catch(Exception e) {
            System.err.println("Bad cname: '"+cname+"'");
            e.printStackTrace();

            return(86338512);
	}
	
        // Keeps the low 32 bits and narrows them to int.
        return (int)(ret&0xffffffffL);
    }



    /**
     * Whole seconds only; milliseconds are truncated before the offset is added.
     */
    public static long currentNtpTime() {
        return System.currentTimeMillis()/1000+NTP_EPOCH_OFFSET;
    }


    
    /**
     * On Linux rounds to a multiple of 10, on Solaris to a multiple of 20. The rounding goes up
     * with probability equal to the remainder's share. Example on Linux with 47: the base is 40,
     * and Math.round(0.7-0.5+r) is 1 when r ≥ 0.3, so 70% of calls give 50 and the rest give 40.
     * Other systems get the input back unchanged.
     */
    public static int roundToPlatformGranularity(int timeout) {
        if(OS.isWindows()) {
            return timeout;
        } else if(OS.isLinux()) {
            return(timeout-timeout%10+(int)Math.round(((double)(timeout%10)/10.0)-.5+(Math.random())*1)*10);
        } else if(OS.isSolaris()) {
            return(timeout-timeout%20+(int)Math.round(((double)(timeout%20)/20.0)-.5+(Math.random())*1)*20);
        } else {
            return timeout;
        }
    }

    public static int randomHighPort() {
        // The result is uniform in 1024..65534, since the truncated product spans 0..64510; "&~0"
        // leaves the value unchanged.
        return (int)(Math.random()*64511)+1024&~0;
    }

    /**
     * Clears the low bit of a probed free port, e.g. 5001 becomes 5000, so an odd probe returns
     * its lower neighbour. A -1 failure is passed through untouched.
     */
    public static int randomEvenPort(int minPort, int maxPort) {
        int p = findFreeUdpPort(minPort, maxPort);

        if(p != -1) {
            p &= ~1;
        }

        return p;
    }

    /**
     * Checks availability by binding a DatagramSocket and closing it at once. A failed bind simply
     * moves on to another random port. Because of the post-increment check there are up to 101
     * attempts before -1 is returned.
     */
    public static int findFreeUdpPort(int minPort, int maxPort) {
        int i = 0, port = 0;
        boolean bound = false;

        do {
            if(i++ > 100) {
                System.err.println("Util.randomPort failed 100 times!");
                return -1;
            }

            port = randomInRange(minPort, maxPort);

            try {
                (new DatagramSocket(port)).close();
                bound = true;
            } catch(Exception e) {
            }	    
        } while(!bound);

        return port;
    }

    /**
     * Negative bounds are replaced by their absolute values, and the order of the bounds does not
     * matter. The result runs from the smaller bound up to, but not including, the larger.
     * Example: (-2000, 1000) becomes 2000 and 1000, giving 1000..1999. Equal bounds always return
     * that bound.
     */
    public static int randomInRange(int minPort, int maxPort) {
        int rangeMin = minPort, rangeMax = maxPort;

        if(rangeMin < 0) {
            rangeMin = -rangeMin;
        }

        if(rangeMax < 0) {
            rangeMax = -rangeMax;
        }

        return ((int)(Math.random()*Math.abs(rangeMax-rangeMin))+
                Math.min(rangeMin, rangeMax))&~0;
    }

    // Keeps the top sufsize bits of suffix and fills the remaining bits randomly.
    public static int randomMaskedInt(int suffix, int sufsize) {	
        // Example with sufsize 4: the high mask 0xF0000000 keeps suffix's top four bits, and the
        // low mask 0x0FFFFFFF takes the random part. With sufsize 0, Java takes the shift by 32
        // modulo 32, so the high mask stays all ones and the result is suffix ORed with the random
        // bits.
        return ((0xffffffff<<(32-sufsize))&suffix)|
                ((0xffffffff>>>sufsize)&(int)(Math.random()*268435455));
    }

    public static int randomInt() {
        // The truncated product is 0..251461630, so every result is negative, from -536674304 up
        // to -285212674.
        return((int)(Math.random()*251461631))-536674304;
    }


    
    public static byte[] loadResourceBytes(String name) throws IOException {
        // Leading slashes are stripped because ClassLoader resource names are relative. This
        // class's loader is tried first, then the system loader.
        while(name.startsWith("/")) {
            name = name.substring(1);
        }

        ClassLoader classLoader = NetUtil.class.getClassLoader();

        InputStream is = classLoader.getResourceAsStream(name);



        if(is == null) {
            ClassLoader l = ClassLoader.getSystemClassLoader();

            is = l.getResourceAsStream(name);

            if(is == null) {
                throw new IOException("Couldn't find file '"+name+"'");
            }
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] rawBytes = new byte[bis.available()];

        bis.read(rawBytes);
        bis.close();

        return rawBytes;
    }
    




    /**
     * Synchronized and cached: later calls return the stored path. Roots are tried in order: home
     * (its Library folder on Mac when usable), then the working directory, the temp directory, and
     * a path from a system property. A root must be readable and writable. If none qualifies, the
     * result is an empty string and the status is unavailable.
     */
    public static synchronized String getUserDirPath() {
        if(userDirPath == null) {
            // dunxFlag records that home was unusable and a fallback root is in use. dotNamesFirst
            // sets the order of the directory-name variants. dnt4Flag adds the user name as a
            // nested level.
            boolean dunxFlag = false;
            boolean dotNamesFirst = !OS.isWindows9x();
            boolean dnt4Flag = OS.isWindows9x();

            // Slashes are replaced so the user name stays a single path segment.
            final String uname = sanitizeFileName(System.getProperty("user.name", "default"));
            String urootPath = System.getProperty("user.home");



            if(OS.isMacintosh()) {
                urootPath = System.getProperty("user.home")+File.separatorChar+"Library";

                if(!(new File(urootPath)).canRead() || !(new File(urootPath)).canWrite()) {
                    urootPath = System.getProperty("user.home");
                }
            }


            if(urootPath == null || !(new File(urootPath)).canRead() || !(new File(urootPath)).canWrite()) {
                dunxFlag = true;
                urootPath = System.getProperty("user.dir");

                if(urootPath == null || !(new File(urootPath)).canRead() || !(new File(urootPath)).canWrite()) {
                    urootPath = System.getProperty("java.io.tmpdir");

                    if(urootPath == null || !(new File(urootPath)).canRead() || !(new File(urootPath)).canWrite()) {
                        urootPath = System.getProperty("mstar.home");

                        if(urootPath == null || !(new File(urootPath)).canRead() || !(new File(urootPath)).canWrite()) {

                            userDirStatus = STATUS_UNAVAILABLE;
                            userDirPath = "";

                            return userDirPath;
                        }
                    }
                }

                // Under a fallback root with the default user name, a fresh numbered directory is
                // chosen. It counts 1, 2, ... until the name does not exist, so with default1
                // present the root becomes root/default2. Otherwise the user name is nested below
                // the directory name instead.
                if(uname.equals("default")) {
                    String tmp = urootPath+File.separatorChar+uname;
                    int u = 0;

                    do {
                        u++;
                        tmp = urootPath+File.separatorChar+uname+String.valueOf(u);
                    } while((new File(tmp)).exists());

                    urootPath = urootPath+File.separatorChar+uname+String.valueOf(u);
                } else {
                    dnt4Flag = true;
                }

            }

	



            // The order of these three names decides which existing directory wins and which one
            // gets created. On Windows 9x the plain name leads, and on Mac a capitalized name
            // leads.
            String p = ".prineto";
            String pp = "_prineto";
            String ppp = "prineto";

            if(!dotNamesFirst) {
                p = "prineto";
                pp = ".prineto";
                ppp = "_prineto";
            }


            if(OS.isMacintosh()) {


                p = "Prineto";
                pp = "prineto";
                ppp = ".prineto";
            }


            // Puts the user name one level down, e.g. root/<name>/<user>.
            if(dnt4Flag) {
                p = p+File.separatorChar+uname;
                pp = pp+File.separatorChar+uname;
                ppp = ppp+File.separatorChar+uname;
            }


            String path1 = urootPath+File.separatorChar+p;
            String path2 = urootPath+File.separatorChar+pp;
            String path3 = urootPath+File.separatorChar+ppp;


            // The first candidate that is already a directory is used, with status found. Only if
            // none exists is the first candidate created with mkdirs. Its status is then created,
            // or temp when a fallback root was used.
            File df1 = new File(path1);

            if(!df1.isDirectory()) {
                File df2 = new File(path2);
	    
                if(!df2.isDirectory()) {
                    File df3 = new File(path3);
                    
                    if(!df3.isDirectory()) {


                        df1.mkdirs();
                        userDirPath = df1.getPath();

                        if(!dunxFlag) {
                            userDirStatus = STATUS_CREATED;
                            System.out.println("Created user directory '"+userDirPath+'\'');
                        } else {
                            userDirStatus = STATUS_TEMP;
                            System.out.println("Warning! User directory not found, using temporary location: '"+userDirPath+'\'');
                        }
                    } else {
                        userDirPath = df3.getPath();
                        userDirStatus = STATUS_FOUND;
                    }
                } else {
                    userDirPath = df2.getPath();
                    userDirStatus = STATUS_FOUND;
                }
            } else {
                userDirPath = df1.getPath();
                userDirStatus = STATUS_FOUND;
            }
        }

        return userDirPath;
    }

    public static synchronized File getUserDir() {
        // When no directory is available this wraps the empty path.
        return new File(getUserDirPath());
    }


    public static int getUserDirStatus() {
        // Forces the lookup so the status is set. The status is reset after reading, so only the
        // first caller sees created, temp or unavailable; later calls read found because the
        // cached path is not recomputed.
        getUserDirPath();

        int stat = userDirStatus;
        userDirStatus = STATUS_FOUND;

        return stat;
    }

    /**
     * "abc" becomes "3Habc". Null passes through.
     */
    public static String lengthPrefix(String s) {
        if(s == null) {
            return null;
        }

        return s.length()+"H"+s;
    }

    /**
     * Reads the number before the first 'H' and returns that many following characters, clipped at
     * the end of the string. Example: "3Habcdef" gives "abc", and "9Hab" gives "ab". Null, no 'H',
     * or a non-numeric prefix give null; the last also prints a stack trace.
     */
    public static String decodeLengthPrefix(String s) {
        if(s == null) {
            return null;
        }

        int i = s.indexOf("H");

        if(i == -1) {
            return null;
        } else {
            int n = 0;

            try {
                n = (new Integer(s.substring(0, i))).intValue();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            return s.substring(i+1, Math.min(n+1+i, s.length()));
        }
    }

    /**
     * Returns what follows the encoded value. Example: "3Habcdef" gives substring(1+min(4, 8)) =
     * "def". The same null cases apply as in decodeLengthPrefix.
     */
    public static String skipLengthPrefix(String s) {
        if(s == null) {
            return null;
        }

        int i = s.indexOf("H");

        if(i == -1) {
            return null;
        } else {
            int n = 0;

            try {
                n = (new Integer(s.substring(0, i))).intValue();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            return s.substring(1+Math.min(n+i, s.length()));
        }
    }


    /**
     * Textual cleanup; the only filesystem access is the isDirectory check. First every "/./"
     * collapses to "/", then each "/../" is removed along with the segment before it. Example with
     * '/' as separator: a/b/./c/../d becomes a/b/c/../d and then a/b/d.
     */
    public static String normalizePath(String path) {
        String tmp = path;

        // The trailing separator lets a final "/.." (or the end of an existing directory's path)
        // match the patterns below.
        if((new File(tmp)).isDirectory() && !tmp.endsWith(File.separator) ||
                tmp.endsWith(File.separatorChar+".."))	{


            tmp += File.separatorChar;
        }


        String sep = File.separatorChar+"."+File.separatorChar;
        int sepsiz = sep.length()-1;

        int ix = tmp.indexOf(sep);

        while(ix != -1) {
            tmp = tmp.substring(0, ix)+tmp.substring(ix+sepsiz);
            ix = tmp.indexOf(sep);
        }


        String sepa = File.separatorChar+".."+File.separatorChar;
        int sepasiz = sepa.length()-1;
        ix = tmp.indexOf(sepa);

        while(ix != -1) {
            String head = tmp.substring(0, ix);
            int ix2 = head.lastIndexOf(File.separatorChar);
	    
            // With no separator before the "/..", nothing in front of it is removed, e.g. x/../y
            // becomes x/y.
            if(ix2 == -1) {
                ix2 = ix;
            }

            tmp = tmp.substring(0, ix2)+tmp.substring(ix+sepasiz);
            ix = tmp.indexOf(sepa);
        } 

        return tmp;
    }


    /**
     * Probes the slots 0_base to (range-1)_base in hostDirPath. It takes the first missing slot,
     * or else the one with the oldest modification time; ties keep the lower index. With range 0
     * or less the pick stays 0.
     */
    public static String pickLeastRecentFile(String hostDirPath, String baseFilePath, int range) {
        long leastTime = Long.MAX_VALUE;
        int pick = 0;

        for(int i = 0; i < range; i++) {
            File d = new File(hostDirPath, (new File(i+"_"+baseFilePath)).getName());

            if(!d.exists()) {
                pick = i;
                break;
            }

            if(d.lastModified() < leastTime) {
                leastTime = d.lastModified();
                pick = i;
            }
        }

        File file = new File(hostDirPath, (new File(pick+"_"+baseFilePath)).getName());

        return file.getPath();
    }  


    /**
     * Tries up to 50 names of the form prefix + N + suffix, with N in 0..9999, and returns the
     * first one not present in the directory, or null. The name is only checked, not reserved. A
     * null prefix or suffix counts as empty.
     */
    public static String uniqueFileName(String hostDirPath, String prefix, String suffix) {
        int maxtries = 50;
        File d = new File(hostDirPath);
        if(prefix == null) prefix = "";
        if(suffix == null) suffix = "";
        File file = null;
        for(int i=0; i<maxtries; i++) {
            String name = prefix+(int)(Math.random()*10000)+suffix;
            file = new File(d, name);
            if(!file.exists()) return name;
        }
        return null;
    }


    public static String resolveHostName() {
        String name = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(getLocalHostName());

            for(int i = 0; i < addresses.length; i++) {
                name = addresses[i].getHostName();


                int n = name.indexOf('.');
                if(n > -1) {
                    boolean parsedTest = false;
                    try {
                        Integer.parseInt(name.substring(0, n));
                        parsedTest = true;
                    } catch(NumberFormatException nfe) {
                    }
                    if(!parsedTest) {
                        return name;
                    }
                }
            }


            name = lookupHostViaNslookup();
            int n = name.indexOf('.');
            if(n > -1) {
                boolean parsedTest = false;
                try {
                    Integer.parseInt(name.substring(0, n));
                    parsedTest = true;
                } catch(NumberFormatException nfe) {
                }
                if(!parsedTest) {
                    return name;
                }
            }
            
        } catch(Exception ex) {
        }


        return getLocalHostName();
    }
    
    /**
     * Waits for nslookup to exit, then returns the second space-separated token of the first line
     * starting with "Name:". Any failure, or no such line, gives null.
     */
    public static String lookupHostViaNslookup() {
        try {
            String[] flags = new String[] { "nslookup", getLocalHostName() };
            Process nslookup = Runtime.getRuntime().exec(flags);
            nslookup.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(nslookup.getInputStream()));
            String line = in.readLine();
            StringTokenizer nmTk       = null;
            while(line != null) {
                if(line.startsWith("Name:")) {
                    nmTk = new StringTokenizer(line, " ");
                    nmTk.nextToken();
                    return nmTk.nextToken();
		} else {
		    line = in.readLine();
		}
            }
        } catch (Exception ex) {
        } 
        return null;
    }

    /**
     * Runs the platform's interface listing (ipconfig -all on Windows, ifconfig -a on Mac and
     * Linux) and scans for a line containing hostName. It takes the mask from a fixed position and
     * accepts a dotted IPv4 string or 0x-prefixed hex. Returns -1 on other systems, when nothing
     * matches, or on any error.
     */
    public static int lookupNetMask(String hostName) {
	
        int netmask = -1;
        String s = null;

        try {
            if(OS.isWindows()) {
                s = "-all";
                String[] args = new String[] { "ipconfig", s };
                Process ipconfig = Runtime.getRuntime().exec(args);

                BufferedReader in = new BufferedReader(new InputStreamReader(ipconfig.getInputStream()));
                String line = in.readLine();

                while(line != null) {

                    if(line.indexOf(hostName) != -1) {
                        line = in.readLine().trim();
                        while(line.length() == 0) {
			    line = in.readLine().trim();
                        }

		    
                        StringTokenizer netMaskTk = new StringTokenizer(line, ":"); 
                        boolean ok = false;

                        try {
                            String nmt = netMaskTk.nextToken(); 
                            System.out.println("checking token: '"+nmt+"'");
			    nmt = netMaskTk.nextToken();
			    nmt = nmt.trim();
                            System.out.println("checking net mask token: '"+nmt+"'");
                            if(isIpv4Address(nmt)) {
                                netmask = (int)ByteUtils.ipAddressToLong(nmt);
                                ok = true;
                            } else {
                                if(nmt.startsWith("0x")) {
                                    // The hex value is parsed as a long and then narrowed, so
                                    // 0xffffff00 becomes the int -256.
                                    netmask = (int)Long.parseLong(nmt.substring(2), 16);
                                    ok = true;
                                }
                            }
                        } catch(Exception ex) {
			    ex.printStackTrace();
                        }


                        // On success, nulling line ends the scan. On failure, scanning continues
                        // with the next line.
                        if(ok) {
                            line = null;
                        } else {
                            line = in.readLine();
                        }
                    } else {
		    
		    
                        line = in.readLine();
                    }
                }
            } else if(OS.isMacintosh()) {
                s = "-a";
                String[] args = new String[] { "ifconfig", s };
                Process ifconfig = Runtime.getRuntime().exec(args);

                BufferedReader in = new BufferedReader(new InputStreamReader(ifconfig.getInputStream()));
                String line = in.readLine();

                while(line != null) {
                    if(line.indexOf(hostName) != -1) {

		    
                        // On Mac the fourth whitespace-separated token is used. Example: "inet
                        // <addr> netmask 0xffffff00 ..." gives 0xffffff00, taking the hex branch.
                        StringTokenizer netMaskTk = new StringTokenizer(line); 
                        boolean ok = false;

                        try {
                            String nmt = ""; 
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = nmt.trim();
                            if(isIpv4Address(nmt)) {
                                netmask = (int)ByteUtils.ipAddressToLong(nmt);
                                ok = true;
                            } else {
                                if(nmt.startsWith("0x")) {
                                    netmask = (int)Long.parseLong(nmt.substring(2), 16);
                                    ok = true;
                                }
                            }
                        } catch(Exception ex) {
			    ex.printStackTrace();
                        }


                        if(ok) {
                            line = null;
		    } else {
                            line = in.readLine();
                        }
                    } else {
		    

                        line = in.readLine();
                    }
                }
            } else if(OS.isLinux()) {
                s = "-a";
                String[] args = new String[] { "ifconfig", s };
                Process ifconfig = Runtime.getRuntime().exec(args);

                BufferedReader in = new BufferedReader(new InputStreamReader(ifconfig.getInputStream()));
                String line = in.readLine();

                while(line != null) {
                    if(line.indexOf(hostName) != -1) {

		    

                        StringTokenizer netMaskTk = null;
			// On Linux the line is split on space, tab and colon, and the seventh token is used.
			// Example: "inet addr:<a> Bcast:<b> Mask:<m>" yields inet, addr, <a>, Bcast, <b>,
			// Mask, <m>.
			netMaskTk = new StringTokenizer(line, " \t:");
                        boolean ok = false;

                        try {
                            String nmt = ""; 
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = netMaskTk.nextToken();
			    nmt = nmt.trim();
                            if(isIpv4Address(nmt)) {
                                netmask = (int)ByteUtils.ipAddressToLong(nmt);
                                ok = true;
                            } else {
                                if(nmt.startsWith("0x")) {
                                    netmask = (int)Long.parseLong(nmt.substring(2), 16);
                                    ok = true;
                                }
                            }
                        } catch(Exception ex) {
			    ex.printStackTrace();
                        }


                        if(ok) {
                            line = null;
		    } else {
                            line = in.readLine();
                        }
                    } else {
		    
                        line = in.readLine();
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return netmask;
    }


    public static boolean isIpv4Address(String s) {
        char[] arr;
        int array_length;
        int octet = 0, octetend = 0, dot_counter = 0;

        if(s == null) {
            return false;
        }

        arr = s.toCharArray();
        array_length = arr.length;


        for(int i = array_length-1; i >= 0; i--) {
            if(arr[i] == '.') {
                if(octetend == 0 || octet > 255) {
                    return false;
                }

                dot_counter++;
                octetend = 0;
                octet = 0;
            } else if((arr[i] >= '0') && (arr[i] <= '9')) {
                // Digits arrive least significant first, so each is weighted by 10 to the number
                // already seen. "255" is read as 5, then 5*10, then 2*100.
                octet += (arr[i]-'0')*Math.pow(10, octetend);
                octetend++;
            } else {
                return false;
            }
        }

        return dot_counter == 3 && octet <= 255 && octetend != 0;
    }



    public static boolean isMulticastAddress(String s) {
        boolean multicast = false;

        if( isIpv4Address(s) ) {
            // A high nibble of 0xE0 in the first octet means 224..239, the IPv4 multicast block.
            // Example: 239 & 0xf0 = 0xe0 gives true, while 240 & 0xf0 = 0xf0 gives false.
            int diff = Integer.parseInt(s.substring(0, s.indexOf('.')))& 0xf0;

            if( (diff) == 0xe0 ) {
                multicast = true;
            }
            else {
                multicast = false;
            }
        }
        else {
            multicast = false;
        }

        return multicast;
    }



    

    
    /**
     * Decodes only %20 to space and %2B (uppercase B) to plus; other escapes stay as they are.
     * Scanning backwards keeps the lower indices valid after each 3-to-1 replacement.
     */
    public static String urlDecode(String str) {
        StringBuffer sb = new StringBuffer(str);

        for(int i = sb.length()-1; i >= 0; i--) {
            // Skips positions too near the end to start a three-character escape.
            if(i+2 >= sb.length()) {
                continue;
            }
            if((sb.charAt(i) == '%')&&(sb.charAt(i+1) == '2')&&
                    (sb.charAt(i+2) == '0')) {
                sb.replace(i, i+3, " ");
            } else if((sb.charAt(i) == '%')&&(sb.charAt(i+1) == '2')&&
                    (sb.charAt(i+2) == 'B')) {
                sb.replace(i, i+3, "+");
            }
        }

        return sb.toString();
    }


    /**
     * Encodes the same two characters urlDecode handles. Going backwards means an inserted escape
     * is never rescanned. Example: "a b+c" becomes "a%20b%2Bc".
     */
    public static String urlEncode(String str) {
        StringBuffer sb = new StringBuffer(str);

        for(int i = sb.length()-1; i >= 0; i--) {
            if(sb.charAt(i) == '+') {
                sb.replace(i, i+1, "%2B");
            } else if(sb.charAt(i) == ' ') {
                sb.replace(i, i+1, "%20");
            }
        }

        return sb.toString();
    }

    /**
     * Null and empty input both give "". Both slash kinds become underscores, e.g. a/b\c becomes
     * a_b_c.
     */
    public static String sanitizeFileName(String name) {
        if((name == null)||(name.equals(""))) {
            return "";
        } else {
            return name.replace('/', '_').replace('\\', '_');
        }
    }


    /**
     * On Mac only the first "control" is replaced, e.g. "control shift S" becomes "meta shift S".
     * Other systems get the key back unchanged.
     */
    public static String controlToMeta(String key) {
        if(OS.isMacintosh()) {
            int i;

            if((i = key.indexOf("control")) != -1) {
                StringBuffer sb = new StringBuffer(key);

                sb.replace(i, i+7, "meta");

                return sb.toString();
            } else {
                return key;
            }
        } else {
            return key;
        }
    }

    public static int getCnameHash() {
        // Hashes getCname once and keeps the boxed result.
        if(cachedCnameHash == null) {
            int hash = computeCnameHash(getCname());
            cachedCnameHash = new Integer(hash);
        }

        return cachedCnameHash.intValue();
    }

    /**
     * Only the first non-null value sticks. It reaches the cname only if set before getCname first
     * runs, because that result is cached.
     */
    public static void setCnameSuffix(String s) {
        if(cnameSuffix == null) {
            cnameSuffix = s;
        }
    }

    /**
     * Takes the value from a system property, else user.name, else "unknown". Unless it already
     * has exactly one '@' followed by a valid IPv4 address, each '@' becomes '_' and "@<host>" is
     * appended. Example: "a@b" becomes "a_b@<host>".
     */
    public static String getCname() {
        if(cachedCname == null) {
            cachedCname = System.getProperty("mstar.cname");

            if(cachedCname == null) {
                cachedCname = System.getProperty("user.name", "unknown");
            }

            if(cachedCname.indexOf('@') == -1 ||
                    cachedCname.indexOf('@') != cachedCname.lastIndexOf('@') ||
                    !isIpv4Address(cachedCname.substring(cachedCname.lastIndexOf('@')+1))) {
                cachedCname = cachedCname.replace('@', '_');
                cachedCname = cachedCname+'@'+getLocalHostName();
            }

            if(cnameSuffix != null) {
                cachedCname = cachedCname+':'+cnameSuffix;
            }
        }


       return cachedCname;
    }


    public static String toAscii(String s)
            throws UnsupportedEncodingException {
        // Unmappable characters become '?' under String.getBytes' standard replacement. The bytes
        // are then decoded with the platform default charset.
        return new String(s.getBytes("US-ASCII"));
    }

    /**
     * Only runs when a system property is set. It reflectively calls findLibrary on this class's
     * own loader, using the Method from JNLPClassLoader. If that loader is not such an instance,
     * invoke throws and null is returned. Null is also returned when the property is absent.
     */
    public static String findNativeLibrary(String libname) {
        String s = System.getProperty("mstar.webstart");

        if(s != null) {
            try {
                if(webStartClassLoader == null) {

                    webStartClassLoader = NetUtil.class.getClassLoader();
                }

                if(findLibraryMethod == null) {
                    Class c = Class.forName("com.sun.jnlp.JNLPClassLoader");
                    Class[] argtypes = { (new String()).getClass() };
                    findLibraryMethod = c.getMethod("findLibrary", argtypes);
                }

                return(String)findLibraryMethod.invoke(webStartClassLoader, new Object[] { libname });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Depth-first search in listing order. Each child's name is compared before descending into
     * it, and the first match wins. A null or non-directory start returns null.
     */
    public static File findFileRecursive(String name, File file) {
	if(file == null || !file.isDirectory()) {
	    return null;
	}
	File[] kids = file.listFiles();
	for(int i = 0; i < kids.length; i++) {
	    if(name.equals(kids[i].getName())) {
		return kids[i];
	    }
	    if(kids[i].isDirectory() && file.equals(kids[i].getParentFile())) {
		File ret = findFileRecursive(name, kids[i]);
		if(ret != null) {
		    return ret;
		}
	    }
	}
	return null;
    }


}
