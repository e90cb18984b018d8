/*
 * Stand-in for the ICEbrowser engine (ice.storm.StormBase): a small page engine on Swing's
 * JEditorPane with only the members the client calls. Each page is loaded through java.net.URL,
 * so the URL handlers the client installs (and with them its local proxy) carry every request.
 * The pilot factory is asked for a pilot by content type; the pilot's component is put into the
 * container that the viewport callback hands out, and the property events the viewer listens to
 * ("contentLoading", "history", "title", "statusLine") are fired with the viewport as source.
 * No scripting, no applets, no nested frame viewports.
 */
package ice.storm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class StormBase {

    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    private URLClassLoaderFactory classLoaderFactory;
    private String toolkitName;
    private PilotFactory pilotFactory = new DefaultPilotFactory(this);
    private Hashtable disabledTypes = new Hashtable();
    private Vector viewports = new Vector();
    private Vector listeners = new Vector();
    private Hashtable locations = new Hashtable();
    private int nextId = 1;

    public StormBase() {
    }

    public void setViewportCallback(ViewportCallback callback) {
        viewportCallback = callback;
        callback.init(this);
    }

    public void setScripterCallback(ScripterCallback callback) {
        scripterCallback = callback;
    }

    public void setComponentToolkitName(String name) {
        toolkitName = name;
    }

    public void setURLClassLoaderFactory(URLClassLoaderFactory factory) {
        classLoaderFactory = factory;
    }

    public PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public void setPilotFactory(PilotFactory factory) {
        pilotFactory = factory;
    }

    public void setMimeTypeEnabled(String type, boolean enabled) {
        if (enabled) {
            disabledTypes.remove(type);
        } else {
            disabledTypes.put(type, type);
        }
    }

    boolean isMimeTypeEnabled(String type) {
        return type == null || !disabledTypes.containsKey(type);
    }

    /** A null name means every property. */
    public void addPropertyChangeListener(PropertyChangeListener l, String name) {
        listeners.addElement(new Object[] { l, name });
    }

    void firePropertyChange(Viewport v, String name, Object value) {
        PropertyChangeEvent e = new PropertyChangeEvent(v, name, null, value);
        for (int i = 0; i < listeners.size(); i++) {
            Object[] entry = (Object[])listeners.elementAt(i);
            if (entry[1] == null || entry[1].equals(name)) {
                ((PropertyChangeListener)entry[0]).propertyChange(e);
            }
        }
    }

    /** The engine is its own history manager: it keeps the current location of each viewport. */
    public StormBase getHistoryManager() {
        return this;
    }

    public String getCurrentLocation(String viewportId) {
        return (String)locations.get(viewportId);
    }

    public synchronized Viewport findViewportByName(String name) {
        for (int i = 0; i < viewports.size(); i++) {
            Viewport v = (Viewport)viewports.elementAt(i);
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** Closes the viewport with this id or name. */
    public void closeViewport(String idOrName) {
        Viewport found = null;
        synchronized (this) {
            for (int i = 0; i < viewports.size() && found == null; i++) {
                Viewport v = (Viewport)viewports.elementAt(i);
                if (v.getId().equals(idOrName) || v.getName().equals(idOrName)) {
                    found = v;
                }
            }
            if (found == null) {
                return;
            }
            viewports.removeElement(found);
            locations.remove(found.getId());
            found.generation++;
        }
        if (viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(found);
        }
    }

    private Viewport getViewport(String name) {
        if (name == null) {
            name = "_top";
        }
        Viewport v;
        synchronized (this) {
            v = findViewportByName(name);
            if (v != null) {
                return v;
            }
            v = new Viewport(this, name, "viewport" + (nextId++));
            viewports.addElement(v);
        }
        if (viewportCallback != null) {
            v.container = viewportCallback.createTopLevelContainer(v);
        }
        return v;
    }

    /** Loads url into the viewport named target; postData, when given, is sent as a form POST. */
    public void renderContent(String url, String postData, String target) {
        load(getViewport(target), url, postData, null);
    }

    public void renderContent(ContentLoader loader, String target) {
        load(getViewport(target), null, null, loader);
    }

    private void load(final Viewport v, final String url, final String postData,
                      final ContentLoader given) {
        final int generation;
        synchronized (this) {
            generation = ++v.generation;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                firePropertyChange(v, "contentLoading", "begin");
                try {
                    ContentLoader loader = given;
                    if (loader == null) {
                        loader = open(url, postData);
                    }
                    if (v.generation == generation) {
                        show(v, loader, generation);
                    }
                } catch (Exception e) {
                    firePropertyChange(v, "statusLine", e.toString());
                }
                if (v.generation == generation) {
                    firePropertyChange(v, "contentLoading", "end");
                }
            }
        }, "ice.storm loader");
        t.setDaemon(true);
        t.start();
    }

    private ContentLoader open(String url, String postData) throws Exception {
        URL u = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection c = u.openConnection();
            if (postData != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(postData.getBytes("ISO-8859-1"));
                out.close();
            }
            InputStream in;
            if (c instanceof HttpURLConnection) {
                HttpURLConnection h = (HttpURLConnection)c;
                h.setInstanceFollowRedirects(false);
                int code = h.getResponseCode();
                String location = h.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < 5) {
                    u = new URL(u, location);
                    postData = null;
                    continue;
                }
                in = (code >= 400) ? h.getErrorStream() : h.getInputStream();
                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                }
            } else {
                in = c.getInputStream();
            }
            return new ContentLoader(u, in, c.getContentType());
        }
    }

    private void show(final Viewport v, ContentLoader loader, int generation) throws Exception {
        final Pilot pilot = pilotFactory.createPilot(loader);
        if (pilot == null) {
            firePropertyChange(v, "statusLine", "Cannot display " + loader.getContentType());
            return;
        }
        pilot.viewport = v;
        pilot.base = loader.getURL();
        pilot.parse(loader);
        final Component c = pilot.createComponent();
        pilot.component = c;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Container container = v.getContainer();
                if (container != null) {
                    container.removeAll();
                    container.setLayout(new BorderLayout());
                    if (c != null) {
                        container.add(c, BorderLayout.CENTER);
                    }
                    container.validate();
                    container.repaint();
                    if (pilot instanceof LPilot) {
                        ((LPilot)pilot).setSize(container.getWidth(), container.getHeight());
                    }
                }
                v.pilot = pilot;
                v.component = c;
            }
        });
        if (v.generation != generation) {
            return;
        }
        String location = loader.getLocation();
        if (location != null) {
            locations.put(v.getId(), location);
            firePropertyChange(v, "history", "modified");
        }
        firePropertyChange(v, "title", pilot.getTitle());
    }
}
