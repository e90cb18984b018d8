/*
 * Byte array input stream whose buffer, position and end can be read and reset in place, so one
 * stream can be re-pointed at each new payload.
 */
package unnamed;

import java.io.ByteArrayInputStream;

/**
* An extention of ByteArrayInputStream with an optimized
* reader access.
*/
public class PayloadStream extends ByteArrayInputStream {
public PayloadStream(byte[] buffer, int offset, int length) {
	super(buffer, offset, length);
}
public PayloadStream() {
	super(new byte[0]);
}
public void setBuffer(byte[] buffer, int offset, int length) {
	buf = buffer;
	pos = offset;
	// count is an absolute end: offset 12, length 8 gives 20.
	count = offset + length;
	mark = 0;
}
public byte[] getBuffer() {
	return buf;
}
public int getPosition() {
	return pos;
}
public int getCount() {
	return count;
}
public synchronized int peekAt(int loc) {
	return ((pos + loc) < count) ? (buf[pos + loc] & 0xff) : -1;
}
}
