package unnamed;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  A PilotFactory that returns its SessionPilot for session content
 *  types and delegates all other content to another PilotFactory.
 *
 */
public class SessionPilotFactory implements PilotFactory {

    /** Delegate PilotFactory. */
    private PilotFactory delegate;

    private SessionPilot sessionPilot;

    /**
     *  Creates a new SessionPilotFactory bound to <code>delegate</code>, with
     *  <code>listener</code> as the listener of its SessionPilot.
     */
    public SessionPilotFactory(PilotFactory delegate, ClientFrame listener) {
        this.delegate = delegate;
        sessionPilot = new SessionPilot();
        sessionPilot.setListener(listener);
    }

    /**
     *  Returns a Pilot instance to render the content in <code>
     *  loader</code>. If the content is session content, the SessionPilot
     *  is returned; otherwise the delegate PilotFactory is consulted.
     *
     *  @param loader a content loader instance for convenient access to the
     *  content
     *
     *  @return an appropriate Pilot instance for rendering the content
     */
    public Pilot createPilot(ContentLoader loader) {
        // A loader with no content type falls back to the type implied by the location's
        // extension.
        String ctype = loader.getContentType();
        if (ctype == null) {
            ctype = extensionToContentType(extractExtension(loader.getLocation()));
        }
        if (isSessionContentType(ctype)) {
            return sessionPilot;
        }

        return delegate.createPilot(loader);
    }

    /**
     *  Returns a Pilot appropriate for rendering content of the type <code>
     *  contentType</code>.
     *
     *  @param contentType the content type of the content to render
     *
     *  @return an appropriate Pilot
     *
     *  @see #createPilot(ContentLoader)
     */
    public Pilot createPilot(String contentType) {
        if (isSessionContentType(contentType)) {
            return sessionPilot;
        }
        return delegate.createPilot(contentType);
    }

    /**
     * The session pilot's info comes first, followed by every entry from the delegate.
     */
    public Enumeration getAllPilotInfos() {
        Vector allvec = new Vector();
        allvec.add(sessionPilot.getInfo());

		for (Enumeration pilotInfos = delegate.getAllPilotInfos(); pilotInfos.hasMoreElements(); ) {
			allvec.add(pilotInfos.nextElement());
		}
        return allvec.elements();
    }

    /**
     * The type is resolved in this order: the argument, then the loader's type, then the
     * location's extension.
     */
    public boolean isContentTypeSupported(Pilot pilot,
                                          ContentLoader loader,
                                          String contentType) {
        if (contentType == null) {
            contentType = loader.getContentType();
            if (contentType == null) {
                contentType = extensionToContentType(extractExtension(loader.getLocation()));
            }
        }
        if (pilot instanceof SessionPilot && isSessionContentType(contentType)) {
            return true;
        }

        return delegate.isContentTypeSupported(pilot, loader, contentType);
    }

    /**
     * Parameters after ';' and surrounding spaces are ignored, but the match is case-sensitive.
     * Example: "application/sdp; charset=x" matches.
     */
    private boolean isSessionContentType(String type) {
        if (type == null) {
            return false;
        }
        int semico = type.indexOf(';');
        if (semico > -1) {
            type = type.substring(0, semico);
        }
        type = type.trim();
        return ("application/sdp".equals(type) ||
                "application/x-sdp".equals(type) ||
                "application/x-sdx".equals(type)
                );
    }

    /**
     * The comparison ignores case and returns null for any other extension. No extension maps to
     * "application/x-sdp".
     */
    private String extensionToContentType(String ext) {
        if (".sdp".equalsIgnoreCase(ext)) {
            return "application/sdp";
        }
        else if (".sdx".equalsIgnoreCase(ext)) {
            return "application/x-sdx";
        }
        return null;
    }

    private String extractExtension(String s) {
        if (s != null) {
            int slashpos = s.lastIndexOf('/');
            if (slashpos >= 0) {
                int hashpos = s.indexOf('#', slashpos + 1);
                int qpos = s.indexOf('?', slashpos + 1);
                int endind;
				// The extension ends at the first '#' or '?' after the last slash.
				if (hashpos >= 0 || qpos >= 0) {
					if (hashpos >= 0 && (qpos < 0 || hashpos <= qpos)) {
						endind = hashpos;
					}
					else {
						endind = qpos;
					}
				}
				else {
					endind = s.length();
				}
                int dotpos = s.lastIndexOf('.', endind - 1);
                // The dot must come after the last slash, so dots in the host or in directory
                // names never count.
                if (dotpos > slashpos && dotpos != endind - 1) {
                    return s.substring(dotpos, endind);
                }
            }
        }
        return null;
    }
}
