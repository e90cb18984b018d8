package unnamed;

/**
 * A page load in progress, reported to the viewer through SessionHost.applySettings while it runs,
 * so that the viewer's stop action can abort it.
 */
public interface ActivityListener {
    void abort();
}
