package unnamed;

import java.util.Vector;

/**
 * The services that the client runs; the SIP agent leaves it when its stack stops.
 */
public class ServiceRegistry {

    private static ServiceRegistry instance;

    private Vector services = new Vector();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public void removeService(Object service) {
        services.removeElement(service);
    }
}
