/*
 * Mutable pair of an RTP source id and a time, reused through setValues and copyFrom.
 */
package unnamed;

public class RtpSourceTime {

    public int ssrc;
    public long time;

    public void setValues(int ssrc, long time) {
        this.ssrc = ssrc;
        this.time = time;
    }

    public void copyFrom(RtpSourceTime other) {
        this.ssrc = other.ssrc;
        this.time = other.time;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints the ssrc as unsigned, so -1 shows as 4294967295.
        sb.append("rtp: ").append(ssrc & 0xffffffffL);
        sb.append(", time: ").append(time);
        return sb.toString();
    }
}
