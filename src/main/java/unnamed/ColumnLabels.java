package unnamed;

/**
 * Shows the 14 synchronization values of one participant (see SyncState): the delays set on each
 * medium, whether syncing runs, the channels synced and the audio delay estimates.
 */
public interface ColumnLabels {

    /** The names of the fields, by index. */
    public static final String[] LABELS = {
        "Video delay (ms)",
        "Audio delay (ms)",
        "Control delay (ms)",
        "Video sync running",
        "Audio sync running",
        "Control sync running",
        "Video synced",
        "Audio synced",
        "Control synced",
        "Video channels",
        "Audio channels",
        "Control channels",
        "Audio delay estimate (ms)",
        "Engine delay estimate (ms)"
    };

    public void setField(int field, int value);
}
