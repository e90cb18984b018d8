/*
 * Pairs a call id with a string value, stamped with its creation time in milliseconds.
 */
package unnamed;

/**
 * <b>Cache entry</b><br>
 */

public class CacheEntry {
    public String value;
    public CallId key;
    public long timestamp;

    public CacheEntry(CallId key, String value) {
	this.value = value;
	this.key = key;
	this.timestamp = System.currentTimeMillis();
    }

}
