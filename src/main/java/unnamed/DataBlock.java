/*
 * A Header2 of kind 6; count and data stay unset until assigned.
 */
package unnamed;

public class DataBlock extends Header2 {

    public int count;
    public byte data[];

    public DataBlock() {
        super(6);
    }
}
