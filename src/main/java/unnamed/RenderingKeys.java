package unnamed;

import java.awt.RenderingHints;

/**
 * Shared rendering hint key.
 */
public class RenderingKeys {

    public final static RenderingHints.Key compatibleKey = new RenderingKeys.CompatibleKey(98765432);

    public final static Object lock = new Object();

    /**
     * Rendering hint key that accepts any value.
     */
    public static class CompatibleKey extends RenderingHints.Key {

        public CompatibleKey(int suffix) {
            super(suffix);
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return true;
        }
    }
}
