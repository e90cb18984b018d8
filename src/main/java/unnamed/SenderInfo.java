package unnamed;

/**
 * The sender information of an RTCP sender report.
 */
public class SenderInfo
{

public int ssrc;
public long ntpTimestamp;
public int rtpTimestamp;
public int packetCount;
public int octetCount;

}
