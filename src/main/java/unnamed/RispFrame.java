/*
 * Holds a frame's type and subtype bytes with its data array; length mirrors the array's length at
 * construction, or 0 for null data, and the public fields can also be used directly.
 */
package unnamed;

public class RispFrame {
    public byte type;
    public byte subtype;
    public byte[] data;
    public int length;

  public RispFrame(byte type, byte subtype, byte[] data) {
    this.type = type;
    this.subtype = subtype;
    this.data = data;
    if(data != null) {
      this.length = data.length;
    }else {
      this.length = 0;
    }
  }

  public byte getType() {
    return this.type;
  }

  public byte getSubtype() {
    return this.subtype;
  }

  public byte[] getData() {
    return this.data;
  }

  public int getLength() {
    return this.length;
  }

}
