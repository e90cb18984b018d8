package unnamed;

/**
 * The RFB client message that sets the pixel format of the updates the server sends.
 */
public class SetPixelFormat extends Header2
{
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

 public SetPixelFormat()
 {
  super(0);
 }  // end constructor
}  // end class SetPixelFormat
