package unnamed;

/**
 * Marks a recording engine.
 */
public interface Observer {
}
