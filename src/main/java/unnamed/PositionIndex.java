/*
 * Loads a file of fixed-size IndexEntry records into time keys and file offsets, then answers
 * which offset precedes or follows a given time. Keys stay in file order in a Vector for scanning,
 * and offsets are looked up by the same Long key.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class 
PositionIndex
{

public Vector keys;
public Hashtable offsets;

public PositionIndex(String filename) throws IOException {
	keys = new Vector();
	offsets = new Hashtable();
	IndexEntry entry = new IndexEntry();
	byte[] buffer = new byte[IndexEntry.size()];
	RandomAccessFile raf = new RandomAccessFile( filename, "r" );
	try {
	// Reading stops at end of file. A trailing partial record also ends the loop, because
	// readFully throws EOFException, and the file is closed either way.
	while(true) {
	try {
		raf.readFully(buffer, 0, IndexEntry.size());
		entry.readFrom(buffer, 0);
	} catch (EOFException eofe) {
		break;
	}
		Long key = new Long( entry.timeDelta );
		// NOTE: assuming ordered insert!
		keys.addElement( key );
		offsets.put( key, new Long(entry.offset) );
	}
	} finally {
	raf.close();
	}
}

public void clear() {
	keys.removeAllElements();
	offsets.clear();
}

/**
 * Returns the offset of the last key not greater than time, or -1 when time precedes every key.
 * For example, keys 0, 10 and 20 with time 15 give the offset for 10.
 */
public long findPrevious(long time) {
	Enumeration theKeys = keys.elements();
	Long oldKey = null;
	while ( theKeys.hasMoreElements() ) {
		Long key = (Long) theKeys.nextElement();
		if (key>time) {
			if (oldKey==null) return -1;
			else return ((Long)offsets.get(oldKey)).longValue();
		}
		else oldKey = key;
	}
	if (oldKey != null)
		return ((Long)offsets.get(oldKey)).longValue();
	System.err.println("Warning, illegal index requested in findPrev(), "+time);
	return -1;
}


/**
 * Returns the offset of the first key strictly greater than time, or -1 with a warning.
 */
public long findNext(long time) {
	Enumeration theKeys = keys.elements();
	while ( theKeys.hasMoreElements() ) {
		Long key = (Long) theKeys.nextElement();
		if (key>time) return ((Long)offsets.get(key)).longValue();
	}
	System.err.println("Warning, illegal index requested in findNext(), "+time);
	return -1;
}

public long getLast() {
	if (keys.size()==0) return 0;
	Long key = (Long) keys.lastElement();
	return ((Long)offsets.get(key)).longValue();
}

public long getSecondLast() {
	if (keys.size()<=1) return 0;
	Long key = (Long) keys.elementAt(keys.size()-2);
	return ((Long)offsets.get(key)).longValue();
}
}
