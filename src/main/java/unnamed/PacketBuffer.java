package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded store of packets keyed by source and sequence number. Beyond its capacity the
 * oldest entries are dropped.
 */
public class PacketBuffer extends GapTable {

    public PacketBuffer(final int capacity) {
        super(new LinkedHashMap() {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > capacity;
            }
        });
    }
}
