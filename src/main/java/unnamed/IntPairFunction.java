/*
 * Single-method callback that computes an int from an index and a bound.
 */
package unnamed;

public interface IntPairFunction {
   int apply(int index, int bound);
}
