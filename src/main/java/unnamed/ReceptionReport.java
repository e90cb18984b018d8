package unnamed;

/**
 * One reception report block of an RTCP sender or receiver report, linked to the next.
 */
public class ReceptionReport
{

public int ssrc;
public int fractionLost;
public int cumulativeLost;
public int extendedSeqNum;
public int jitter;
public int lastSr;
public int delaySinceLastSr;
public ReceptionReport next;

}
