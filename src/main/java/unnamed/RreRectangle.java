/*
 * EncodedRectangle subtype that passes 2 to its superclass, with a value and child RreRectangles.
 */
package unnamed;

public class RreRectangle extends EncodedRectangle
{
 public int value;
 public RreRectangle[] children;

 public RreRectangle(int i, int j, int k, int l)
 {
  super(2, i, j, k, l);
 }  // end constructor

 public RreRectangle()
 {
  super(2);
 }

}  // end class RreRectangle
