/*
 * Static helpers that pick random RTP ports from shared, mutable audio and video ranges and that
 * test host strings: resolving them to an int, checking dotted IPv4 ranges, multicast and user
 * ports. The ranges start from ScopeConfig arrays and can be replaced through the setters, which
 * the random port methods then read.
 */
package unnamed;

/**
 * Some generic networking methods.
 */
public class NetworkUtil {
  
  //range of ports for audio rtp
  private static int audioMin=ScopeConfig.disabledRanges[0];
  /**
   * Upper bound is one below the array's second element.
   */
  private static int audioMax=ScopeConfig.disabledRanges[1]-1;
  
  //range of ports used for video, must be an even number
  private static int videoMin=ScopeConfig.portRange[0];
  private static int videoMax=ScopeConfig.portRange[1]-1;
      
  /**
   * Bounds are stored unchecked.
   */
  public static void setAudioRange(int min, int max) {
    audioMin=min;
    audioMax=max;
  }//setAudioRange
  
  public static void setAudioRangeFromArray(int range[]) {
    setAudioRange(range[0],range[1]);
  }
  
  public static int getAudioMin() {
    return audioMin;
  }
  
  public static int getAudioMax() {
    return audioMax;
  }
  
  public static void setVideoRange(int min, int max) {
    videoMin=min;
    videoMax=max;
  }//setVideoRange
  
  
  /**
   * Makes no ceckings if this port is occupied or not
   */
  public static int randomVideoPort() {
    //should be even pos number
    return (int)(Math.random()*(videoMax-videoMin)+videoMin)&0xFFFFFFFE;
  }//randomVideoPort
  
  public static int randomMaskedInt(int pattern, int depth) {
    // Keeps the top depth bits of pattern and fills the rest with random bits, e.g. depth 8 keeps
    // pattern's first byte. Java masks shift counts to five bits, so depth 0 and 32 both turn each
    // mask into all ones.
    return ((0xFFFFFFFF<<(32-depth))&pattern)|((0xFFFFFFFF>>>(depth))&(int)(Math.random()*268435455));
  }//randomMaskedInt
  
  /**
   * Makes no ceckings if this port is occupied or not
   */
  public static int randomAudioPort() {
    // Result lies in [audioMin, audioMax), since Math.random is below 1; unlike video ports it may
    // be odd.
    return (int)(Math.random()*(audioMax-audioMin)+audioMin);
  }//randomAudioPort
  
  //turn that hostname into an int
  public static int hostToInt(String myHost) {
    int ipAddr=0;
    try {
      byte[] ipBytes=java.net.InetAddress.getByName(myHost).getAddress();
      ipAddr = ByteUtils.readInt(ipBytes,0);
    } catch (Exception uhe) {
      System.err.println("Unknown Host Exception "+uhe);
    }
    // Returns 0 when the host can't be resolved.
    return ipAddr;
  }
  
  public static boolean isAddressInRange(String addr, int[] range) {
    java.util.StringTokenizer ipSt;
    try {
      ipSt=new java.util.StringTokenizer(addr,".",false);
      if (ipSt.countTokens()!=4) return false; //it is'nt a 4 valuf address
      //get the low IP
      String lowAddr=ByteUtils.intToIpAddress(range[0]);
      String highAddr=ByteUtils.intToIpAddress(range[1]);
      java.util.StringTokenizer ipStLo=new java.util.StringTokenizer(lowAddr,".",false);
      java.util.StringTokenizer ipStHi=new java.util.StringTokenizer(highAddr,".",false);
      long a=0, lo=0, hi=0;
      while (ipSt.hasMoreTokens()) {
        int i=Integer.parseInt(ipSt.nextToken());
        if (i<0 || i>255) return false;
        a=a*256+i;
        lo=lo*256+Integer.parseInt(ipStLo.nextToken());
        hi=hi*256+Integer.parseInt(ipStHi.nextToken());
      }
      return a>=lo && a<=hi;
    } catch (Exception igno) {
      return false;
    }
  }
  
  public static boolean isMulticast(String ip) {
    int ipAddr=0;
    try {
      byte[] ipBytes=java.net.InetAddress.getByName(ip).getAddress();
      ipAddr = ByteUtils.readInt(ipBytes,0);
    } catch (Exception uhe) {
      return false;
    }
      // After resolving, each numeric dotted part must lie in 0..255; a non-numeric part stops the
      // check.
      java.util.StringTokenizer ipSt=new java.util.StringTokenizer(ip, ".");
      while (ipSt.hasMoreTokens()) {
            String one = ipSt.nextToken();
            Integer myint;
            try {
              myint = new Integer(one);
            } catch (NumberFormatException nfe) {
              break;
            }
            if (myint.intValue()>255) return false;
            if (myint.intValue()<0) return false;
      }
      boolean isMulticast = false;
      try {
        // Java's own test decides, so a name that resolves to a multicast address also counts.
        isMulticast = java.net.InetAddress.getByName(ip).isMulticastAddress();
      }
      catch(Exception e) {
        // treated as not multicast
      }
      return isMulticast;
  }
  
  public static boolean isUserPort(String port) {
    // A non-numeric port throws NumberFormatException; 1024..65535 is accepted.
    Integer pp = new Integer(port);
    if (pp.intValue()>65535) return false;
    if (pp.intValue()<1024) return false;
    return true;
  }
  
  public static final void main(String args[]) {
    
    int i=NetworkUtil.hostToInt("0.0.0.255");
    System.err.println("ip is "+i);
  }
  
}//NetworkUtil
