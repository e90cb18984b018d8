/*
 * Pairs an id with an optional label; without a label, toString asks ChannelRegistry to describe
 * the id for RtpConstants.MEDIA_WB_RELIABLE.
 */
package unnamed;

public class Choice {

    public Integer id;
    public String label;

    public Choice(Integer id) {
        this(id, null);
    }

    public Choice(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    public String toString() {
        if (label != null) return label;
        return ChannelRegistry.describe(id, RtpConstants.MEDIA_WB_RELIABLE, true);
    }
}
