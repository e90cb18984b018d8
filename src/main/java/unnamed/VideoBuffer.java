/*
 * Holds media Buffers sharing one timestamp in two slots, each keeping one buffer per decimation
 * factor 1, 2 or 4. Every accessor maps the factor to INDEX_FULL, INDEX_HALF or INDEX_QUARTER. Any
 * other factor prints a warning and reads as absent or null, or is ignored on set.
 */
package unnamed;

import javax.media.Buffer;

public class VideoBuffer
{
    public static final int SLOT_FIRST=0;
    public static final int SLOT_SECOND=1;
    public static final int INDEX_FULL=0;
    public static final int INDEX_HALF=1;
    public static final int INDEX_QUARTER=2;
    private long timestamp;
    private Buffer buffers[][];
    public VideoBuffer(long timestamp, int slots)
    {
	// The first index is the slot, so slot must be 0 or 1; the second gets the constructor's
	// count, which must be at least 3 for factor 4 to fit.
	buffers= new Buffer[2][slots];
	this.timestamp=timestamp;
    }
    public long getTimestamp()
    {
	return timestamp;
    }
    public void setTimestamp(long timestamp)
    {
	this.timestamp=timestamp;
    }
    public boolean hasBuffer(int dec, int slot)
    {
	switch(dec)
	{
	    case 1:
		return buffers[slot][INDEX_FULL]!=null;
	    case 2:
		return buffers[slot][INDEX_HALF]!=null;
	    case 4:
		return buffers[slot][INDEX_QUARTER]!=null;
	    default:
		System.out.println("VideoBuffer, bad value of decimate");
	}
	return false;
    }
    public void setBuffer(Buffer buff, int dec, int slot)
    {
	switch(dec)
	{
	    case 1:
		buffers[slot][INDEX_FULL]=buff;
		return;
	    case 2:
		buffers[slot][INDEX_HALF]=buff;
		return;
	    case 4:
		buffers[slot][INDEX_QUARTER]=buff;
		return;
	    default:
		System.out.println("VideoBuffer, bad value of decimate");
	}
    }
    public Buffer getBuffer(int dec, int slot)
    {
	switch(dec)
	{
	    case 1:
		return buffers[slot][INDEX_FULL];
	    case 2:
		return buffers[slot][INDEX_HALF];
	    case 4:
		return buffers[slot][INDEX_QUARTER];
	    default:
		System.out.println("VideoBuffer, bad value of decimate");
	}
	return null;
    }
}
