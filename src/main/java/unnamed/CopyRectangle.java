/*
 * EncodedRectangle subtype that passes 1 to its superclass and adds a source point, srcX and srcY.
 */
package unnamed;

public class CopyRectangle extends EncodedRectangle
{
 public int srcX;
 public int srcY;

 public CopyRectangle(int i, int j, int k, int l)
 {
  super(1, i, j, k, l);
 }  // end constructor

 public CopyRectangle()
 {
  super(1);
 }

}  // end class CopyRectangle
