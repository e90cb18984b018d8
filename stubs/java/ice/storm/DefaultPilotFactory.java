/*
 * Part of the ICEbrowser stand-in: the engine's own pilots, HTML (and images, shown in a page)
 * and plain text.
 */
package ice.storm;

import java.util.Enumeration;
import java.util.Vector;

class DefaultPilotFactory implements PilotFactory {

    private StormBase engine;
    private PilotInfo htmlInfo = new PilotInfo();
    private PilotInfo textInfo = new PilotInfo();

    DefaultPilotFactory(StormBase engine) {
        this.engine = engine;
        htmlInfo.setName("HTML");
        htmlInfo.setClassName("ice.pilots.html4.ThePilot");
        htmlInfo.setSupportedContentTypes(new String[] { "text/html", "image/gif", "image/jpeg",
                                                         "image/png" });
        textInfo.setName("Text");
        textInfo.setClassName("ice.pilots.text.ThePilot");
        textInfo.setSupportedContentTypes(new String[] { "text/plain" });
    }

    private static String baseType(String type) {
        if (type == null) {
            return null;
        }
        int i = type.indexOf(';');
        return (i >= 0 ? type.substring(0, i) : type).trim().toLowerCase();
    }

    public Pilot createPilot(ContentLoader loader) {
        return createPilot(loader.getContentType());
    }

    public Pilot createPilot(String contentType) {
        String type = baseType(contentType);
        if (type == null || !engine.isMimeTypeEnabled(type)) {
            return null;
        }
        if (textInfo.supports(type)) {
            return new ice.pilots.text.ThePilot();
        }
        if (htmlInfo.supports(type)) {
            return new ice.pilots.html4.ThePilot();
        }
        return null;
    }

    public Enumeration getAllPilotInfos() {
        Vector v = new Vector();
        v.addElement(htmlInfo);
        v.addElement(textInfo);
        return v.elements();
    }

    public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
        String type = baseType(contentType != null ? contentType : loader.getContentType());
        if (pilot instanceof ice.pilots.text.ThePilot) {
            return textInfo.supports(type);
        }
        return pilot instanceof ice.pilots.html4.ThePilot && htmlInfo.supports(type);
    }
}
