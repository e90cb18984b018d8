package unnamed;

public class PacketHeader {

	public int channel = -1;
	public int length = -1;// the actual packet size: length of rtp-header +payload size
	public long  timeDelta = -1; // time in ms from session start

	/**
	* Clear fields to illegal values
	*/
	public void reset() {
		channel=-1;
		length=-1;
		timeDelta=-1;
	}

	/**
	* Read header from a buffer
	* @returns the number of bytes consumed (size())
	*/
	public int readFrom(byte[] data, int offset) {
		reset();
		int ptr=offset;
		channel=ByteUtils.unsignedByte(data[ptr++]);
		length=ByteUtils.readInt(new byte[] {0,data[ptr++],data[ptr++],data[ptr++]},0);
		timeDelta=ByteUtils.unsignedInt(ByteUtils.readInt(data,ptr));
		return 8;
	}

	/**
	* Returns the size of a record header. Note that this value is FIXED.
	*/
	public static final int size() {
		return 8;
	}
	/**
	* Return a DataOutputStream-readybuffer
	*/
	public byte[] toBytes() {
		byte[] out=new byte[size()];
		writeTo(out,0);
		return out;
	}

	/**
	* Write packetheader to a destination buffer
	*/
	public int writeTo(byte[] dst, int offset) {
		// The length fills the lower three bytes of the first
		// integer, the channel overwrites its top byte.
		int ptr=offset;
		ByteUtils.writeInt(length,dst,ptr);
		dst[ptr]=(byte)channel;
		ptr+=4;
		ByteUtils.writeInt((int)timeDelta,dst,ptr);
		return 8;
		}

	public String toString() {
		return "channel="+channel+" length="+length+" time_delta="+timeDelta;
	}

	/**
	 * Main program: testing this class
	 */
	public final static void main(String[] args) {
		PacketHeader p=new PacketHeader();
		p.channel=2;
		p.length=346;
		p.timeDelta=546767;
		System.out.println(p+"\n");
		p.readFrom(p.toBytes(),0);
		System.out.println(p);
	}
}
