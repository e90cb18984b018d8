/*
 * Mouse record with a button bitmask and offsets, built as a Header2 with argument 5.
 */
package unnamed;

public class MouseRecord extends Header2 {
    public int buttons;
    public int dx, dy;

    public MouseRecord() {
        super(5);
    }
}
