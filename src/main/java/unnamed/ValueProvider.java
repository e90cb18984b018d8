/*
 * Declares a label, per-id option checks and int reads, and a per-id setter that takes an
 * RtpSourceTime.
 */
package unnamed;

public interface ValueProvider {
    public String getLabel();
    public boolean hasOption(int id);
    public int getOptionValue(int id);
    public void setOption(int id, RtpSourceTime value);
}
