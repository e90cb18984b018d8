package unnamed;

/**
 * Cipher Block Chaining (CBC) mode, encrypting side.
 * <p />
 * Each plaintext block is XOR:ed with the previous ciphertext block (with the
 * initialization vector for the first block) and then encrypted.
 */
public final class CbcEncryptMode extends BlockMode
{
    /**
     * The initialization vector used to start the cipher.
     */
    private final byte[] iv;

    /**
     * The feedback block.
     */
    private final byte[] feedback;

    /**
     * Creates a new CBC block mode.
     *
     * @see BlockMode#BlockMode(AbstractCipher, CipherParameters, int)
     *
     */
    public CbcEncryptMode(AbstractCipher cipher, CipherParameters params)
    {
        super(cipher, params, 200);
        iv = new byte[blockSize];
        feedback = new byte[blockSize];
        final byte[] iv = params.getIv();
        if (iv != null && iv.length >= blockSize) {
            System.arraycopy(iv, 0, this.iv, 0, blockSize);
            reset();
        }
    }

    public final void reset()
    {
        bufferedCount = 0;
        for (int i = 0; i < blockSize; i++)
            feedback[i] = iv[i];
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

            /* Encrypt first block */
            for (int j = 0; j < blockSize; j++)
            {
                feedback[j] ^= buffer[j];
            }
            cipher.encryptBlock(feedback, 0, ciphertext, ciphertextOffset);
            System.arraycopy(ciphertext, ciphertextOffset, feedback, 0, blockSize);

            length -= steps;
            if (length == 0) { // plaintext length is one block
                bufferedCount = 0;
                return blockSize; // steps is one block
            }
            plaintextOffset += steps;
            ciphertextOffset += blockSize;
        }

        /* Encrypt the rest */
        final int endOffset = blockSize * (length / blockSize);
        int i;
        for (i = 0; i < endOffset; i += blockSize) {
            for (int j = 0; j < blockSize; j++)
                feedback[j] ^= plaintext[j + plaintextOffset + i];
            cipher.encryptBlock(feedback, 0, ciphertext, ciphertextOffset + i);
            System.arraycopy(ciphertext, ciphertextOffset + i, feedback, 0, blockSize);
        }

        /* Copy buffered data in buffer */
        bufferedCount = length - endOffset;
        if (bufferedCount > 0)
            System.arraycopy(plaintext, plaintextOffset + i, buffer, 0, bufferedCount);

        return steps > 0 ? i + blockSize : i;
    }

    @Override
    public final int decrypt(byte[] plaintext, int plaintextOffset, byte[] ciphertext, int ciphertextOffset, int length)
    {
        int count = encrypt(plaintext, plaintextOffset, ciphertext, ciphertextOffset, length);

        // Encrypt remaining buffer, with the padding length in its last byte
        int padding = blockSize - bufferedCount;
        if (padding == 0)
            padding = blockSize;
        buffer[blockSize - 1] = (byte)padding;
        for (int j = 0; j < blockSize; j++)
            feedback[j] ^= buffer[j];
        cipher.encryptBlock(feedback, 0, ciphertext, ciphertextOffset + count);
        reset();

        return count + blockSize;
    }

}
