package unnamed;

/**
 * Electronic Codebook (ECB) mode.
 * <p />
 * Every block is processed on its own with the cipher, so identical input
 * blocks give identical output blocks.
 */
public final class EcbMode2 extends BlockMode
{

    /**
     * Creates a new ECB block mode.
     *
     * @see BlockMode#BlockMode(AbstractCipher, CipherParameters, int)
     */
    public EcbMode2(AbstractCipher cipher, CipherParameters params)
    {
        super(cipher, params, 202);
    }

    public final void reset()
    {
        bufferedCount = 0;
    }

    public final int encrypt(byte[] plaintext, int plaintextOffset, byte[] ciphertext,
                             int ciphertextOffset, int length)
    {
        int steps = 0;

        if (bufferedCount > 0) { // buffered bytes exists, put into buffer and return
            if (length + bufferedCount < blockSize) { // still less then a block
                System.arraycopy(plaintext, plaintextOffset, buffer, bufferedCount, length);
                bufferedCount += length;
                return 0; // steps
            }
            steps = blockSize - bufferedCount;
            System.arraycopy(plaintext, plaintextOffset, buffer, bufferedCount, steps);
            cipher.decryptBlock(buffer, 0, ciphertext, ciphertextOffset);
            length -= steps;
            if (length == 0) { // plaintext length is one block
                bufferedCount = 0;
                return blockSize; // steps is one block
            }
            plaintextOffset += steps;
            ciphertextOffset += blockSize;
        }

        /* Process one block at a time */
        final int endOffset = blockSize * (length / blockSize);
        int i;
        for (i = 0; i < endOffset; i += blockSize) {
            cipher.decryptBlock(plaintext, plaintextOffset + i, ciphertext, ciphertextOffset + i);
        }

        /* Add first block */
        if (steps > 0)
            i += blockSize;

        /* Copy buffered data in buffer */
        bufferedCount = length - endOffset;
        if (bufferedCount > 0)
            System.arraycopy(plaintext, plaintextOffset + endOffset, buffer, 0, bufferedCount);

        return i;
    }

    @Override
    public final int decrypt(byte[] plaintext, int plaintextOffset, byte[] ciphertext, int ciphertextOffset, int length)
    {
        int r = 0;
        int count = encrypt(plaintext, plaintextOffset, ciphertext, ciphertextOffset, length);

        // Trim off padding bytes
        int paddBytes = count > 0 ? ciphertext[ciphertextOffset + count-1] : 0;
        if (paddBytes < 1 || paddBytes > blockSize || paddBytes > count)
            throw new IllegalArgumentException("Invalid padding length");
        r = count - paddBytes;
        return r;
    }
}
