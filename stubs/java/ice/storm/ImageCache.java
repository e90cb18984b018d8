/*
 * Stand-in for ICEbrowser's ice.storm.ImageCache. The stand-in engine keeps no image cache, so
 * the expiry is only recorded.
 */
package ice.storm;

public class ImageCache {

    private static ImageCache instance = new ImageCache();
    private int expire;

    public static ImageCache getInstance() {
        return instance;
    }

    public void setExpire(int seconds) {
        expire = seconds;
    }
}
