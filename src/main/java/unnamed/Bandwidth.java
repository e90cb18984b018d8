/*
 * Parses one SDP bandwidth value of the form type:value into an upper-cased type and an integer
 * bandwidth, and turns any malformed line into a ProtocolException; clone gives a shallow copy.
 */
package unnamed;

import java.net.ProtocolException;

public class Bandwidth implements Cloneable {

    public Bandwidth(String line) throws ProtocolException {
        this.line = line;

        // 58 is the char code of ':'. With no colon the index is -1, substring throws, and the
        // catch reports it as a ProtocolException.
        int colon = this.line.indexOf(58);
        try {
            type = this.line.substring(0, colon).toUpperCase().trim();
            String bwStr = this.line.substring(colon + 1).trim();
            // Any fractional part is cut off, so "ct:64.9" yields type "CT" and bandwidth 64.
            if (bwStr.indexOf(".") > -1) {
                bwStr = bwStr.substring(0, bwStr.indexOf("."));
                bwStr.trim();
            }
            bandwidth = (new Integer(bwStr)).intValue();
        } catch (Exception e) {
            System.err.println("SDPBandwidth: error parsing bandwidth: " + this.line);
            e.printStackTrace();
            throw new ProtocolException("SDP Bandwidth parse error: " + this.line);
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String line;
    public String type;
    public int bandwidth;
}
