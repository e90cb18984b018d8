package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table keyed by a long, for SSRCs, sequence keys and message keys.
 */
public class KeyedTable {

    private Hashtable table = new Hashtable();

    public synchronized Object get(long key) {
        return table.get(new Long(key));
    }

    public synchronized Object put(long key, Object value) {
        return table.put(new Long(key), value);
    }

    public synchronized Object remove(long key) {
        return table.remove(new Long(key));
    }

    public synchronized boolean containsKey(long key) {
        return table.containsKey(new Long(key));
    }

    public synchronized long[] keys() {
        long[] keys = new long[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            keys[i++] = ((Long) e.nextElement()).longValue();
        }
        return keys;
    }

    public synchronized Object[] values() {
        Object[] values = new Object[table.size()];
        int i = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
            values[i++] = e.nextElement();
        }
        return values;
    }

    public synchronized void clear() {
        table.clear();
    }
}
