package unnamed;

/**
 * Base class of the cipher block modes.
 */
public abstract class BlockMode
{
    private final int ivLength, modeId;
    /**
     * This cipher instance.
     */
    public final AbstractCipher    cipher;

    /**
     * The block size.
     */
    public final int               blockSize;

    /**
     * The block buffer.
     */
    public final byte[]            buffer;

    /**
     * The number of buffered bytes. Always <code>0</code> except for ECB and
     * CBC mode during encryption or decryption.
     */
    public int                     bufferedCount;

    /**
     * Creates a new block mode.
     *
     * @param cipher
     *            The cipher instance to use.
     * @param params
     *            The cipher parameters.
     * @param modeId
     *            The block mode id.
     */
    public BlockMode(AbstractCipher cipher, CipherParameters params, int modeId)
    {
        this.cipher     = cipher;
        this.blockSize  = cipher.getBlockSize();
        this.ivLength   = blockSize;
        this.buffer     = new byte[blockSize];
        this.modeId     = modeId;
    }

    /**
     * Return the initial vector length.
     */
    public final int getIvLength()
    {
        return ivLength;
    }

    /**
     * Returns the cipher block mode id.
     */
    public final int getModeId()
    {
        return modeId;
    }

    /**
     * Return the block size length in bytes.
     */
    public final int getBlockSize()
    {
        return blockSize;
    }

    /**
     * The number of buffered bytes. Always <code>0</code> except for both
     * <em>ECB Mode</em> and <em>CBC Mode</em> during encryption or decryption.
     */
    public final int getBufferedCount()
    {
        return bufferedCount;
    }

    /**
     * Reset this block mode.
     */
    public abstract void reset();

    /**
     * Process the given 'plaintext' into 'ciphertext', block by block.
     *
     * @param plaintext
     *            The input data.
     * @param plaintextOffset
     *            The offset within the input to start.
     * @param ciphertext
     *            The output destination.
     * @param ciphertextOffset
     *            The output offset to start.
     * @param length
     *            The number of input bytes.
     * @return The number of bytes written.
     */
    public abstract int encrypt(byte[] plaintext, int plaintextOffset, byte[] ciphertext,
                                int ciphertextOffset, int length);

    /**
     * Process the last part of the given 'plaintext' into 'ciphertext',
     * handling the padding.
     *
     * @param plaintext
     *            The input data.
     * @param plaintextOffset
     *            The offset within the input to start.
     * @param ciphertext
     *            The output destination.
     * @param ciphertextOffset
     *            The output offset to start.
     * @param length
     *            The number of input bytes.
     * @return The number of bytes written.
     */
    public abstract int decrypt(byte[] plaintext, int plaintextOffset, byte[] ciphertext,
                                int ciphertextOffset, int length);

}
