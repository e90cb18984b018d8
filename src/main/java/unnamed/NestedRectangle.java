/*
 * EncodedRectangle subtype that passes 4 to its superclass and holds a value plus child
 * NestedRectangles.
 */
package unnamed;

public class NestedRectangle extends EncodedRectangle
{
 public int value;
 public NestedRectangle[] children;

 public NestedRectangle(int i, int j, int k, int l)
 {
  super(4, i, j, k, l);
 }  // end constructor

 public NestedRectangle()
 {
  super(4);
 }

}  // end class NestedRectangle
