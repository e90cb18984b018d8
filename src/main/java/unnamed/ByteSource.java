package unnamed;

/**
 * Anything that can hand out a password as bytes.
 */
public interface ByteSource {

    /**
     * Returns the password bytes, or null when none is given.
     */
    public byte[] getPassword();

}
