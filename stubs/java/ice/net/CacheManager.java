/*
 * Stand-in for ICEbrowser's ice.net.CacheManager. The stand-in client never caches, so the
 * switch is only recorded.
 */
package ice.net;

public class CacheManager {

    private boolean useCache;

    public CacheManager() {
    }

    public void useCache(boolean b) {
        useCache = b;
    }
}
