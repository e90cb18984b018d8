/*
 * Keeps a per-key stack of cached operations, each either a single Operation or an Operation
 * array, and tracks an estimated byte total against an optional limit. put pushes onto a key's
 * Vector, and addSize charges the estimate and moves the key to the front of lru, so the last
 * element of lru is the least recently charged key. pop and removeMatching take items back off,
 * and subtractSize refunds them. trim then evicts the oldest items of the least recently used keys
 * whenever the total exceeds maxBytes. Every public method is synchronized on the cache.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class OpCache
{

    private static final boolean DEBUG_ENABLED = false;
    private static final int OVERHEAD = 80;
    private Hashtable entries;
    private Vector lru;
    private int usedBytes;
    /**
     * A value of -1 or below disables the limit; the no-argument constructor passes -1.
     */
    private int maxBytes;

    public OpCache()
    {
        this(-1);
    }

    public OpCache(int maxBytes)
    {
        this.maxBytes = maxBytes;
        entries = new Hashtable();
        lru = new Vector();
    }

    public synchronized void setMaxBytes(int maxBytes)
    {
        this.maxBytes = maxBytes;
        trim();
    }

    public synchronized boolean hasEntries(Key board)
    {
        Vector v = (Vector)entries.get(board);
        return v != null && !v.isEmpty();
    }

    public synchronized void removeKey(Key id)
    {
        // The removed value is the key's whole Vector, so subtractSize walks its items and refunds
        // each one.
        Object content = entries.remove(id);
        lru.remove(id);
        subtractSize(content, id);
    }

    public synchronized void removeMatching(Key board, Key id)
    {
        Vector v = (Vector)entries.get(board);
        if(v == null)
            return;
        Operation renew = null;
        // Walks from the top of the stack down, so removing an element does not shift the indices
        // still to visit.
        for(int i = v.size() - 1; i >= 0; i--)
        {
            Object op = v.elementAt(i);
            if(op instanceof Operation)
            {
                renew = (Operation)op;
                if(renew.firstKey.equals(id))
                {
                    v.removeElementAt(i);
                    subtractSize(renew, board);
                }
            }
        }

    }

    public synchronized void put(Object item, Key board)
    {
        Vector v = (Vector)entries.get(board);
        if(v == null)
        {
            v = new Vector();
            entries.put(board, v);
        }
        v.addElement(item);
        addSize(item, board);
    }

    public synchronized Object pop(Key board)
    {
        Vector v = (Vector)entries.get(board);
        if(v != null && !v.isEmpty())
        {
            Object out = v.remove(v.size() - 1);
            subtractSize(out, board);
            return out;
        } else
        {
            return null;
        }
    }

    // Drops the oldest entries of the least recently used keys until the size limit is met
    public synchronized void trim()
    {
        if(maxBytes <= -1 || usedBytes <= maxBytes)
            return;
        // Each pass either drops the bottom, oldest item of the least recently used key, or drops
        // that key from lru once it is empty and moves on to the next one.
        while(usedBytes > maxBytes)
        {
            Key obj = (Key)lru.lastElement();
            Vector v = (Vector)entries.get(obj);
            if(v != null && !v.isEmpty())
            {
                subtractSize(v.remove(0), obj);
                continue;
            }
            lru.remove(obj);
        }

    }

    public synchronized void addSize(Object item, Key board)
    {
        if(item instanceof Operation)
        {
            Operation op = (Operation)item;
            // Each Operation is charged 30 bytes plus its payload length plus the 80-byte
            // overhead, so a 20-byte payload costs 130.
            usedBytes += 30;
            if(op.payload != null)
                usedBytes += op.payload.length;
            usedBytes += 80;
        } else
        if(item instanceof Operation[])
        {
            Operation ops[] = (Operation[])item;
            for(int i = 0; i < ops.length; i++)
            {
                usedBytes += 30;
                if(ops[i].payload != null)
                    usedBytes += ops[i].payload.length;
            }

            // Arrays are charged the same amounts per element, with the 80-byte overhead counted
            // once for each element.
            usedBytes += 80 * ops.length;
        }
        // Moving the key to index 0 keeps lru ordered from most to least recently charged, which
        // trim relies on when it takes the last element.
        lru.remove(board);
        lru.add(0, board);
        trim();
    }

    public synchronized void subtractSize(Object item, Key board)
    {
        if(item instanceof Operation)
        {
            Operation op = (Operation)item;
            usedBytes -= 30;
            if(op.payload != null)
                usedBytes -= op.payload.length;
            usedBytes -= 80;
        } else
        if(item instanceof Operation[])
        {
            Operation ops[] = (Operation[])item;
            for(int i = 0; i < ops.length; i++)
            {
                usedBytes -= 30;
                if(ops[i].payload != null)
                    usedBytes -= ops[i].payload.length;
            }

            usedBytes -= 80 * ops.length;
        } else
        if(item instanceof Vector)
        {
            Vector _v = (Vector)item;
            for(int i = 0; i < _v.size(); i++)
                subtractSize(_v.elementAt(i), board);

        }
    }

    public synchronized void clear()
    {
        if(entries != null)
            entries.clear();
        if(lru != null)
            lru.removeAllElements();
        usedBytes = 0;
    }
}
