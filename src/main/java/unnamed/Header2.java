/*
 * Base record holding an integer kind supplied to its constructor.
 */
package unnamed;

public class Header2 {

    public int kind;

    public Header2(int k) {
        kind = k;
    }
}
