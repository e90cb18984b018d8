/*
 * Stand-in for ICEbrowser's ice.storm.URLClassLoaderFactory. The stand-in engine runs no applets.
 */
package ice.storm;

import java.net.URL;

public interface URLClassLoaderFactory {

    ClassLoader createURLClassLoader(URL[] urls);
}
