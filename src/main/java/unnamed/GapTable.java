package unnamed;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A table keyed by a pair of ints, such as source and sequence number or source and transfer id.
 */
public class GapTable {

    private Map table;

    public GapTable() {
        this(new Hashtable());
    }

    protected GapTable(Map table) {
        this.table = table;
    }

    private static Long key(int first, int second) {
        return new Long(((long) first << 32) | (second & 0xffffffffL));
    }

    public synchronized Object get(int first, int second) {
        return table.get(key(first, second));
    }

    public synchronized Object put(int first, int second, Object value) {
        return table.put(key(first, second), value);
    }

    public synchronized Object remove(int first, int second) {
        return table.remove(key(first, second));
    }

    public synchronized boolean contains(int first, int second) {
        return table.containsKey(key(first, second));
    }

    /**
     * Returns the keys as flat pairs: first, second, first, second, ...
     */
    public synchronized int[] keys() {
        int[] keys = new int[table.size() * 2];
        int i = 0;
        for (Iterator it = table.keySet().iterator(); it.hasNext(); ) {
            long k = ((Long) it.next()).longValue();
            keys[i++] = (int) (k >> 32);
            keys[i++] = (int) k;
        }
        return keys;
    }

    public synchronized Object[] values() {
        return table.values().toArray();
    }

    public synchronized void clear() {
        table.clear();
    }
}
