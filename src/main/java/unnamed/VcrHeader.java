/*
 * Encodes and decodes a binary header: the tag "MVCR", a flags byte, a channel-count byte, a
 * 2-byte port, a 4-byte address and an 8-byte time. One 4-byte mark per channel follows, then, if
 * the extended bit is set, a length-prefixed id string. readFrom reads it from a RandomAccessFile
 * and parse reads it from a byte array. Both reset first and call parseHeader before parseMarks,
 * because the mark count comes from channels. toBytes sizes its array with size() and fills it
 * through writeTo.
 */
package unnamed;

import java.io.RandomAccessFile;
import java.net.InetAddress;

public class VcrHeader {


  public byte version;
  public boolean control;
  public boolean extended;
  public byte type;
  public int channels;
  public int wherePort;
  public int whereAddress;
  public long when;
  public int [] marks;
  public String xId;

  public VcrHeader() {
    this.version = 0;
    this.control = false;
    this.extended = false;
    this.type = 0;
    this.channels = -1;
    this.wherePort = -1;
    this.whereAddress = -1;
    this.when = -1;
    this.marks = null;
    this.xId = null;
  }

  public void setWhereAddress(InetAddress address) {
    if (address == null)
      this.whereAddress = 0;
    else
      this.whereAddress = ByteUtils.readInt(address.getAddress(), 0);
  }

  public void reset() {
    this.version = -1;
    this.control = false;
    this.type = -1;
    this.extended = false;
    this.channels = -1;
    this.wherePort = -1;
    this.whereAddress = -1;
    this.when = -1;
    this.marks = null;
    this.xId = null;
  }

  /**
   * @return the number of bytes read, -1 if unsuccessfull
   */
  public int readFrom(RandomAccessFile file) {
    // Clearing first means a failed read leaves the -1 sentinels rather than the previous header's
    // values.
    reset();
    int size = 0;
    byte [] data = new byte[1024];
    try {
      // The fixed part is 4+1+1+2+4+8 = 20 bytes.
      file.readFully(data, 0, 20);
      if (parseHeader(data, 0) == -1)
	return -1;
      size += 20;
      // channels comes from one unsigned byte, at most 255, so the marks take at most 1020 bytes
      // and fit the 1024-byte buffer.
      file.readFully(data, 0, channels*4);
      size += parseMarks(data, 0);
      if (extended) {
	int n = ByteUtils.unsignedByte((byte)file.read());
	size += 1;
	file.readFully(data, 0, n);
	size += n;
	xId = new String(data, 0, n);
      }
    } catch (Exception e) {
      System.err.println("Error reading file, " + e);
      return -1;    
    }
    // The total is 20 + 4*channels, plus 1+n when extended.
    return size;
  }

  /**
   * @return number of bytes read, -1 if unsuccessfull
   */
  public int parse(byte [] data, int offset) {
    reset();
    int index = offset;
    int i = parseHeader(data, index);
    if (i == -1) 
      return -1;
    index += i;
    // The bounds are checked before parseMarks, which does no checking of its own.
    if (data.length - index < channels*4)
      return -1;
    index += parseMarks(data, index);
    // An extended header needs its length byte plus that many id bytes still inside the array.
    if (this.extended &&
	(index >= data.length ||
	 data.length - index - 1 < ByteUtils.unsignedByte(data[index])))
      return -1;
    index += parseXId(data, index);
    // The result is the count of bytes consumed from offset.
    return index-offset;
  }

  public int parseHeader(byte [] data, int offset) {
    int index = offset;
    if (offset < 0 || data.length - offset < 20) {
      System.err.println("Incomplete data-header");
      return -1;
    }
    String mvcr = new String(data, index, 4);
    if (mvcr.compareTo("MVCR") != 0) {
      System.err.println("Invalid data-header identifyer: " + mvcr);
      return -1;
    }
    index += 4;
    // The flag bits are: 7-6 version, 5 control, 4-3 type, 2 extended. For example, 0x64 gives
    // version 1, control true, type 0 and extended true. The masks undo the sign extension of >>>
    // on a byte.
    this.version = (byte)((data[index] >>> 6) & 3);
    this.control = ((data[index] >>> 5) & 1) == 1;
    this.type = (byte)((data[index] >>> 3) & 3);
    this.extended = ((data[index] >>> 2) & 1) == 1;
    index += 1;
    this.channels = ByteUtils.unsignedByte(data[index]);
    index += 1;
    // The port is read as unsigned, so 65447 stays positive.
    this.wherePort = ByteUtils.unsignedShort(ByteUtils.readShort(data, index));
    index += 2;
    this.whereAddress = ByteUtils.readInt(data, index);
    index += 4;
    this.when = ByteUtils.readLong(data, index);
    index += 8;
    return index-offset;
  }

  public int parseMarks(byte [] data, int offset) {
    int index = offset;
    // The array length comes from the channels value set by parseHeader.
    this.marks = new int [channels];
    for (int i =  0; i < channels; i++) {
      this.marks[i] = ByteUtils.readInt(data, index);
      index += 4;
    }
    return index-offset;
  }

  public int parseXId(byte [] data, int offset) {
    int index = offset;
    if (this.extended) {
      int i = ByteUtils.unsignedByte(data[index]);
      index += 1;
      this.xId = new String(data, index, i);
      index += i;
    }
    return index-offset;
  }

  public int size() {
    // The 20 fixed bytes are 5 words. For example, 10 channels give 60, and a 31-character xId
    // adds 1+31, for 92.
    int size = 5 + channels;
    size *= 4;
    if (this.xId != null) {
      size += 1; // key
      size += (this.xId.length() > 255 ? 255 : this.xId.length());
    }
    return size;
  }

  public byte[] toBytes() {
    byte [] data = new byte[size()];
    writeTo(data, 0);		
    return data;
  }

  public int writeTo(byte [] data, int offset) {
    int index = offset;
    System.arraycopy("MVCR".getBytes(), 0, data, index, 4);
    index += 4;
    // The version goes into the top two bits, matching parseHeader.
    data[index] = (byte)(((this.version << 6) & 0xC0));
    if (this.control)
      data[index] |= 0x20;
    data[index] |= (byte)(((this.type << 3) & 0x18));
    // The extended flag is set from xId itself, so the bit matches whether an id is written.
    if (this.xId != null && this.xId.length() > 0) {
      data[index] |= 4;
      this.extended = true;
    }
    index += 1;
    // Only the low byte of channels is stored.
    data[index] = (byte)this.channels;
    index += 1;
    ByteUtils.writeShort((short)this.wherePort, data, index);
    index += 2;
    ByteUtils.writeInt(this.whereAddress, data, index);
    index += 4;
    ByteUtils.writeLong(this.when, data, index);
    index += 8;
    if (this.marks != null) {
      for (int i =  0; i < this.marks.length; i++) {
	ByteUtils.writeInt(this.marks[i], data, index);
	index += 4;
      }
    }
    if (this.xId != null && this.xId.length() > 0) {
      int len = this.xId.length();
      // The id is capped at 255 because its length is stored in one byte.
      if (len > 255)
	len = 255;
      data[index] = (byte)len;
      index += 1;
      System.arraycopy(this.xId.getBytes(), 0, data, index, len);
      index += len;
    }
    return index-offset;
  }

  public String toString() {
    String str = 
      "v="+this.version+" c="+this.control+" t="+this.type+" x="+this.extended+
      " channels="+this.channels+" where_port="+this.wherePort+
      " where_address="+ByteUtils.intToIpAddress(this.whereAddress)+
      " when="+this.when;
    if (this.marks != null) {
      for (int i = 0; i < this.marks.length; i++)
	str += " m"+i+"="+this.marks[i];
    }
    str += (" x_id=\""+this.xId+ "\"");
    return str;
  }

  /**
   * Builds a sample header, prints it, serializes it, parses the bytes back into the same object
   * and prints it again, so the two lines can be compared.
   */
  public static final void main(String[] args) {
    VcrHeader header = new VcrHeader();
    header.version = 0;
    header.control = false;
    header.type = 0;
    header.channels = 10;
    // The port is above 32767 to exercise the unsigned port read.
    header.wherePort = 65447;
    try {
      header.whereAddress = 
	ByteUtils.readInt(InetAddress.getByName("224.3.4.2").getAddress(), 0);
    } catch (Exception e) {
      System.err.println("Error setting where_address, " + e);
      header.whereAddress = 56365;
    }
    header.when = System.currentTimeMillis();
    header.marks = new int [10];
    header.marks[0] = 0;
    header.marks[1] = 165;
    header.marks[2] = 145;
    header.marks[3] = 14;
    header.marks[4] = 12;
    header.marks[5] = 1543;
    header.marks[6] = 153;
    header.marks[7] = -51;
    header.marks[8] = 5431;
    header.marks[9] = -53454;
    header.xId = "This is a nice extended id. :-)";
    System.out.println(header+"\n");
    byte [] data = header.toBytes();
    header.parse(data, 0);
    System.out.println(header);
  }

}
