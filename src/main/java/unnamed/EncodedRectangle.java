package unnamed;

/**
 * One rectangle of a framebuffer update, with the encoding its pixels are sent in.
 */
public class EncodedRectangle
{
 public int x;
 public int y;
 public int width;
 public int height;
 public int encodingType;

 public EncodedRectangle(int encodingType)
 {
  this.encodingType = encodingType;
 }  // end constructor

 public EncodedRectangle(int encodingType, int x, int y, int width, int height)
 {
  this.encodingType = encodingType;
  this.x = x;
  this.y = y;
  this.width = width;
  this.height = height;
 }  // end constructor
}  // end class EncodedRectangle
