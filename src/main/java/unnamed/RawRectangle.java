package unnamed;

public class RawRectangle extends EncodedRectangle
{
 public byte[] data;

 public RawRectangle(int i, int j, int k, int l)
 {
  super(0, i, j, k, l);
 }  // end constructor

 public RawRectangle()
 {
  super(0);
 }
}  // end class RawRectangle
