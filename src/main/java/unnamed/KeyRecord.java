/*
 * Key press or release record carrying a keysym, built as a Header2 with argument 4.
 */
package unnamed;

public class KeyRecord extends Header2 {
    public boolean pressed;
    public int keySym;

    public KeyRecord() {
        super(4);
    }
}
