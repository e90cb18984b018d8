/*
 * Declares one operation that merges two objects into a single result.
 */
package unnamed;

public interface Combiner {
    public Object combine(Object obj1, Object obj2);
}
