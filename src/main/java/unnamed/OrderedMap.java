/*
 * Map that keeps values in insertion order: a Vector holds the values and a Hashtable maps each
 * key to its Integer position in that Vector. put overwrites a value in place when the key already
 * exists, so the key keeps its position, and appends otherwise. remove takes the value out of the
 * Vector and lowers every stored position above it by one, keeping the two structures aligned.
 * keyAt and removeAt find a key by scanning the Hashtable for a stored position. Most methods
 * synchronize on the map itself.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedMap
implements Cloneable {

    private Hashtable keyIndex;
    private Vector values;

    public OrderedMap() {
        this.keyIndex = new Hashtable();
        this.values = new Vector();
    }

    private OrderedMap(Hashtable keyIndex, Vector values) {
        this.keyIndex = keyIndex;
        this.values = values;
    }

    public Object  clone() {
        // Hashtable.clone and Vector.clone are shallow, so the clone has its own structures but
        // shares the key and value objects.
        return new OrderedMap((Hashtable)this.keyIndex.clone(), (Vector)this.values.clone());
    }

    // Enumerates the values in insertion order.
    public synchronized final Enumeration elements() {
        return new VectorEnumerator(this.values);
    }

    public synchronized void put(Object key, Object value) {
        int index;
        // An existing key keeps its slot: after putting a, b, c, putting a again replaces the
        // value at position 0 and the order stays a, b, c.
        if (this.containsKey(key)) {
            index = ((Integer) this.keyIndex.get(key)).intValue();
            this.values.setElementAt(value, index);
        } else {
            this.keyIndex.put(key, new Integer(this.values.size()));
            this.values.addElement(value);
        }
    }

    public boolean containsKey(Object key) {
        return this.keyIndex.containsKey(key);
    }

    public synchronized Object get(Object key) {
        Object result = null;
        Integer index = (Integer) this.keyIndex.get(key);
        if (index != null) {
            result = this.values.elementAt(index.intValue());
        }
        return result;
    }

    public synchronized int indexOf(Object key) {
        int result = -1;
        if (this.containsKey(key)) {
            result = ((Integer) this.keyIndex.get(key)).intValue();
        }
        return result;
    }

    /**
     * Returns null when the key is absent. With a, b, c at positions 0, 1, 2, removing b leaves a
     * at 0 and moves c down to 1.
     */
    public synchronized Object remove(Object key) {
        Object result = null;
        Integer index = (Integer) this.keyIndex.get(key);
        if (index != null) {
            int i = index.intValue();
            result = this.values.elementAt(i);
            this.values.removeElementAt(i);
            this.keyIndex.remove(key);
            for (Enumeration e = this.keyIndex.keys(); e.hasMoreElements(); ) {
                Object thisKey = e.nextElement();
                Integer myInt = (Integer) this.keyIndex.get(thisKey);
                if (myInt != null) {
                    if (myInt.intValue() > i) {
                        this.keyIndex.put(thisKey, new Integer(myInt.intValue()-1));
                    }
                }
            }
        }
        return result;
    }

    /**
     * n starts at i+1 so the loop runs at least once; it stops after reading the key whose stored
     * position equals i. Keys are cast to String here, so this method expects String keys.
     */
    public synchronized Object removeAt(int i) {
        String key = null;
        int n = i+1;
        for (Enumeration e = this.keyIndex.keys(); e.hasMoreElements() && n != i; ) {
            key = (String) e.nextElement();
            n = ((Integer) this.keyIndex.get(key)).intValue();
        }
        return this.remove(key);
    }

    public synchronized Object  valueAt(int i) {
        Object result = null;
        // Returns null for any position at or past the end.
        if (i < this.values.size()) {
            result = this.values.elementAt(i);
        }
        return result;
    }

    /**
     * Checks each key's stored position against i in the Hashtable's own order; returns null when
     * the map is empty.
     */
    public synchronized Object keyAt(int i) {
        Object key = null;
        Enumeration e = this.keyIndex.keys();
        if ((e != null)) {
            if (e.hasMoreElements()) {
                key = e.nextElement();
                while (e.hasMoreElements()) {
                    if (((Integer) this.keyIndex.get(key)).intValue() == i) {
                        break;
                    }
                    key = e.nextElement();
                }
            }
        }
        return key;
    }

    public int size() {
        return this.values.size();
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public synchronized void clear() {
        // Both structures are emptied together so no position points at a missing value.
        this.values.removeAllElements();
        this.keyIndex.clear();
    }

    public synchronized String toString() {
        String s = "";
        int n= this.values.size();
        for (int i=0; i<n; i++) {
            // Produces one line per entry such as {0:a<-->x}; each line calls keyAt, which scans
            // every key, so the cost grows with the square of the size.
            s += "{"+i+":"+this.keyAt(i)+"<-->"+this.values.elementAt(i)+"}"+"\n";
        }
        return s;
    }

}
