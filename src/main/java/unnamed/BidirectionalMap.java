package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A bi-directional mapping.
 */
public class BidirectionalMap {
    /** Table mapping keys to values */
    private Hashtable keyToValue;
    /** Table mapping values to keys */
    private Hashtable valueToKey;

    /** Construct a new empty BidirectionalMap. */
    public BidirectionalMap() {
	keyToValue = new Hashtable();
	valueToKey = new Hashtable();
    }

    private BidirectionalMap(Hashtable keyToValue, Hashtable valueToKey) {
	this.keyToValue = keyToValue;
	this.valueToKey = valueToKey;
    }

    public synchronized void clear() {
	keyToValue.clear();
	valueToKey.clear();
    }	

    public boolean isEmpty() {
	// Size and emptiness count pairs, read from the forward table only.
	return keyToValue.isEmpty();
    }

    /**
     * Hashtable.clone copies the tables but not the stored objects.
     */
    public synchronized Object clone() {
	return new BidirectionalMap(
	    (Hashtable) keyToValue.clone(),
	    (Hashtable) valueToKey.clone()
	    );
    }

    /** add a key, value pair to the map. */
    public synchronized void put(Object key, Object val) {
	// Any existing pair involving key or val, in either role, is dropped first, so each object
	// sits in one pair. Example: after put(a, 1), put(b, 1) finds 1 in valueToKey, removes a<->1,
	// then stores b<->1.
	Object oldKey = null;
	Object oldVal = null;
	/* remove key->val */
	if(keyToValue.containsKey(key)) {
	    oldKey = key;
	    oldVal = keyToValue.get(key);
	    keyToValue.remove(oldKey);
	    valueToKey.remove(oldVal);
	}
	/* remove value->key */
	if(keyToValue.containsKey(val)) {
	    oldKey = val;
	    oldVal = keyToValue.get(val);
	    keyToValue.remove(oldKey);
	    valueToKey.remove(oldVal);
	}
	/* remove val->key */
	if(valueToKey.containsKey(key)) {
	    oldKey = valueToKey.get(key);
	    oldVal = key;
	    keyToValue.remove(oldKey);
	    valueToKey.remove(oldVal);
	}
	/* remove key->key */
	if(valueToKey.containsKey(val)) {
	    oldKey = valueToKey.get(val);
	    oldVal = val;
	}
	/* if somebody was found that should be removed, remove them */
	if(oldKey != null)
	    keyToValue.remove(oldKey);
	if(oldVal != null)
	    valueToKey.remove(oldVal);
	/* add the association key->val and val->key */
	keyToValue.put(key, val);
	valueToKey.put(val, key);
    }

    /** retrieve the value for the key. */
    public synchronized Object get(Object key) {
	// Keys are looked up before values, so get(value) returns its key.
	if (keyToValue.containsKey(key))
	    return keyToValue.get(key);
	if (valueToKey.containsKey(key))
	    return valueToKey.get(key);
	return null;
    }

    /** remove the value for the key(value) that was given. */
    public synchronized void remove(Object key) {
	// Accepts either side of a pair and removes both directions.
	if (keyToValue.containsKey(key)) {
	    Object val = keyToValue.get(key);
	    keyToValue.remove(key);
	    valueToKey.remove(val);
	} else if (valueToKey.containsKey(key)) {
	    Object val = valueToKey.get(key);
	    keyToValue.remove(val);
	    valueToKey.remove(key);
	}
    }

    /** check if the key(value) exists. */
    public synchronized boolean contains(Object key) {
	// Hashtable.contains tests values. Testing both tables' values therefore covers every key and
	// every value.
	return keyToValue.contains(key) || valueToKey.contains(key);
    }

    /** return the size of the map. */
    public int size() {
	return keyToValue.size();
    }

    public synchronized String toString() {
	String str = "Associations :\n";
	for (Enumeration e = keyToValue.keys(); e.hasMoreElements();) {
	    Object key = e.nextElement();
	    Object val = keyToValue.get(key);
	    str += "[" + key + "\t<--> " + val  + "]\n";
	}
	return str;
    }

	/**
	 * Returns the keys in the primary mapping.
	 * 
	 * @return the keys in the primary mapping.
	 */
	public synchronized Enumeration keys() {
		if (keyToValue == null)
			return null;
		return keyToValue.keys();
	}

	/**
	 * Returns the values in the primary mapping.
	 * 
	 * @return the values in the primary mapping.
	 */
	public synchronized Enumeration values() {
		if (keyToValue == null)
			return null;
		return keyToValue.elements();
	}

	/**
	 * Returns the keys in the reverse mapping.
	 * 
	 * @return the keys in the reverse mapping.
	 */
	public synchronized Enumeration reverseKeys() {
		if (valueToKey == null)
			return null;
		return valueToKey.keys();
	}

	/**
	 * Returns the values in the reverse mapping.
	 * 
	 * @return the values in the reverse mapping.
	 */
	public synchronized Enumeration reverseValues() {
		if (valueToKey == null)
			return null;
		return valueToKey.elements();
	}

}
