package unnamed;

/** Four byte header describing an image block.
 *
 *  Format:
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |VER|   TYPE    |        WIDTH          |        HEIGHT         |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 *  Notes:
 *  (1) The actual width and height are determined by multiplying the given
 *      values plus one by 4. This allows block sizes starting at 4 and
 *      increasing by 4 up to 16384. The values stored may range from 0 to 4095.
 *
 **/

public class BlockHeader {


	/** Basic version. */

	public static final int VERSION_BASIC = 0;


	/** No defined algorithm for encoding these blocks. * */

	public final static int TYPE_NONE = 0;


  /** Header fields. */

  public int version;
  public int type;
  public int width;
  public int height;

	/** Size of the packet header. */

	public final static int HEADER_SIZE = 4;


  /** Default constructor, does not initialize parameters. */

  public BlockHeader() {
    version = VERSION_BASIC;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getHeight() {
    return height;
  }


  /** Read from a packet. */

  public int readFrom(byte[] data, int offset) {

    // Version is the top two bits of byte 0 and type the low six.
    version = (data[offset] >>> 6) & 3;
    type = data[offset] & 63;
    // Width is 12 bits, taken from byte 1 and then the high nibble of byte 2, and stored as width
    // / 4 - 1. Example: 640 is stored as 159, i.e. byte 1 = 9 and nibble 15, and reads back as (9
    // * 16 + 15 + 1) * 4 = 640.
    width  = (( ((int)data[offset+1] & 255) * 16) + ((data[offset+2] >>> 4) & 15) + 1) * 4;
    // Height is the low nibble of byte 2 followed by byte 3. 304 is stored as 75 and reads back as
    // (75 + 1) * 4.
    height = (( (data[offset+2] & 15) * 256) + (data[offset+3] & 255) + 1)  * 4;
    return HEADER_SIZE;
  }

  /** Write to a packet. */

  public int writeTo(byte[] data, int offset) {

    data[offset] = 0;
    // Only the low six type bits and the low two version bits survive the packing.
    data[offset] = (byte)((byte)type & 63 | (byte)version << 6);

    // Widths and heights round-trip only as multiples of 4 from 4 to 16384. Other values lose
    // their remainder in the division.
    int w = (width / 4) - 1;
    int h = (height / 4) - 1;

    data[offset+1] = (byte)((w >>> 4) & 255);
    data[offset+2] = (byte)(((byte)(w << 4) & 240) | ((h >> 8) & 15));
    data[offset+3] = (byte)(h & 255);

    return HEADER_SIZE;
  }


  /** Simple equality method used in testing.
   */

  public boolean sameAs(BlockHeader p) {
    if (p == null)
      return false;

    return ((version == p.version) &&
            (type == p.type) &&
            (width == p.width) &&
            (height == p.height));
  }


  public String toString() {
    String result = "v=" + version;
    result += " type=" + type;
    result += " width=" + width + " ";
    result += " height=" + height;
    return result;
  }

  /** Test code: writes a header and reads it back.
   */

  public final static void main(String[] args)
  {
    BlockHeader h = new BlockHeader();
    h.setVersion(2);
    h.setType(14);
    h.setWidth(640);
    h.setHeight(304);

    System.out.println(h);

    byte[] payload = new byte[h.HEADER_SIZE];
    h.writeTo(payload, 0);

    h = new BlockHeader();
    h.readFrom(payload, 0);

    System.out.println(h);

  }

}
