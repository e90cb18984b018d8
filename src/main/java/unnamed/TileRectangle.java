/*
 * EncodedRectangle subtype that passes 5 to its superclass; hasFlag tests a mask against the flags
 * byte, and isRawTile checks bit 0, so flags 3 counts as raw.
 */
package unnamed;

public class TileRectangle extends EncodedRectangle
{
 public byte[] data;
 public int background;
 public int foreground;
 public byte flags;
 public TileRectangle[] subTiles;

 public TileRectangle(int i, int j, int k, int l)
 {
  super(5, i, j, k, l);
 }  // end constructor

 public TileRectangle()
 {
  super(5);
 }

 public boolean hasFlag(int i)
 {
  return (flags & i) != 0;
 }  // end hasFlag

 public boolean isRawTile()
 {
  return hasFlag(1);
 }  // end isRawTile

}  // end class TileRectangle
