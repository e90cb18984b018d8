package unnamed;

/**
 * The sources and the optional reason of an RTCP BYE.
 */
public class ByePacket
{

public int[] ssrcs;
public int dataLength;
public String data;

}
