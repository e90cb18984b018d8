/*
 * Stand-in for ICEbrowser's ice.util.net.URLStreamHandlerFactory: hands out, for each protocol,
 * a handler of the class named for it; protocols without one get the JDK's own handler.
 */
package ice.util.net;

import java.net.URLStreamHandler;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    private static Hashtable handlers = new Hashtable();

    public URLStreamHandlerFactory() {
    }

    public static void removeStreamHandler(String protocol) {
        handlers.remove(protocol);
    }

    public static void addStreamHandler(String protocol, String handlerClassName) {
        handlers.put(protocol, handlerClassName);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        String name = (String)handlers.get(protocol);
        if (name == null) {
            return null;
        }
        try {
            return (URLStreamHandler)Class.forName(name).newInstance();
        } catch (Exception e) {
            System.err.println("No handler for " + protocol + ": " + e);
            return null;
        }
    }
}
