/*
 * Stand-in for ICEbrowser's ice.storm.PilotFactory: picks the pilot for a content type.
 */
package ice.storm;

import java.util.Enumeration;

public interface PilotFactory {

    Pilot createPilot(ContentLoader loader);

    Pilot createPilot(String contentType);

    Enumeration getAllPilotInfos();

    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);
}
