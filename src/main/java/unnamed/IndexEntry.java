package unnamed;

public class IndexEntry {

	public long timeDelta = -1; // time in ms from session start
	public long offset = -1;// offset in bytes to corresponding entry in
	// the datafile

	public void reset () {
		timeDelta = -1;
		offset = -1;
	}

	/**
	* Read header from a buffer
	* @returns the number of bytes consumed (size())
	*/
	public int readFrom (byte[] src, int offset) {
		reset ();
		int ptr=offset;
		timeDelta = ByteUtils.unsignedInt(ByteUtils.readInt(src,ptr));
		ptr += 4;
		this.offset = ByteUtils.readLong (src, ptr);
		return 12;
	}

	/**
	* Returns the size of a record header. Note that this value is FIXED.
	*/
	public static int size() {
		return 12;
	}

	/**
	* Return a DataOutputStream-ready buffer
	*/
	public byte[] toBytes() {
		byte[] bytes = new byte[size()];
		writeTo(bytes,0);
		return bytes;
	}

	/**
	* Stuff into a well-known buffer.
	* @return the number of bytes added
	*/
	public int writeTo (byte[] dst, int dstOffset) {
		int ptr=dstOffset;
		ByteUtils.writeInt((int)timeDelta,dst,ptr);
		ptr+=4;
		ByteUtils.writeLong (offset, dst, ptr);
		return 12;
	}

	/**
	* String explaining us
	*/
	public String toString() {
		return " time_delta="+timeDelta+" offset="+offset;
	}

	/**
	 * Test program
	 */
	public final static void main(String[] args) {
		IndexEntry p=new IndexEntry();
		p.timeDelta=546767;
		p.offset=5683654;
		System.out.println(p+"\n");
		p.readFrom(p.toBytes(),0);
		System.out.println(p);
	}
}
