package unnamed;

/**
 * Anything that can hand out its contents as encoded bytes.
 */
public interface ByteSource {

    /**
     * Returns the encoded bytes of the object contents.
     */
    public byte[] getBytes2();

}
