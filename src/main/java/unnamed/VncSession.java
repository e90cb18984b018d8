package unnamed;

/**
 * What one RFB connection knows of its server: the protocol version, the framebuffer size, the
 * pixel format in use and the desktop name, and the options the client set for it.
 */
public class VncSession
{
 public int protocolMajor;
 public int protocolMinor;
 public int width;
 public int height;
 public int bitsPerPixel;
 public int depth;
 public boolean bigEndian;
 public boolean trueColour;
 public int redMax;
 public int greenMax;
 public int blueMax;
 public int redShift;
 public int greenShift;
 public int blueShift;
 public String desktopName;
 public boolean sharedFlag = true;
 public boolean secure;
 public boolean ready;
 public boolean localCursor;
 public boolean acceptCutText;
 public boolean acceptBell;
 public boolean forceUpdate;
}  // end class VncSession
