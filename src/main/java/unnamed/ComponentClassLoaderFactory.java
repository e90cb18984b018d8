package unnamed;

import ice.storm.URLClassLoaderFactory;

import java.awt.Component;
import java.net.URL;

/**
 *  An URLClassLoaderFactory that creates CertificateClassLoaders.
 */
public class ComponentClassLoaderFactory implements URLClassLoaderFactory {
    /**
     * Both fields are fixed at construction, so every loader this factory creates shares the same
     * trust manager and component.
     */
    private Component component;
    private KeyStoreTrustManager parent;

    /**
     *  Creates a new ComponentClassLoaderFactory with <code>parent</code>
     *  as trust manager and <code>component</code> as parent component.
     *
     *  @param parent the trust manager passed to the class loaders created
     *  by this ComponentClassLoaderFactory
     *
     *  @param component the component passed to the class loaders
     */
    public ComponentClassLoaderFactory(KeyStoreTrustManager parent,
                                       Component component) {
        this.parent = parent;
        this.component = component;
    }

    /**
     *  Creates a CertificateClassLoader with the given URLs, the trust
     *  manager passed to this factory at construction time, and the
     *  associated component.
     *
     *  @param urls an array of URLs of classes or resources which will be
     *  loaded by the new class loader
     *
     *  @return a new CertificateClassLoader
     */
    public ClassLoader createURLClassLoader(URL[] urls) {
        // Each call returns a new loader. Loaders are not cached or reused.
        return new CertificateClassLoader(urls, parent, component);
    }
}
