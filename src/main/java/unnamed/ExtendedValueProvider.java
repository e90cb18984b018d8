/*
 * Extends ValueProvider with a bulk getter of int values and a setter that takes an id and a long
 * value.
 */
package unnamed;

public interface ExtendedValueProvider extends ValueProvider {
    public int[] getValues();
    public void setValue(int id, long value);
}
