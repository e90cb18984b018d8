/*
 * Header2 subtype that passes 2 to its superclass and carries an int pixel array.
 */
package unnamed;

public class PixelData extends Header2
{
 public int[] pixels;

 public PixelData()
 {
  super(2);
 }  // end constructor
}
