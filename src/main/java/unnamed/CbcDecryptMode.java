package unnamed;

/**
 * Cipher Block Chaining (CBC) mode, decrypting side.
 */
public final class CbcDecryptMode extends BlockMode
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
     */
    public CbcDecryptMode(AbstractCipher cipher, CipherParameters params)
    {
        super(cipher, params, 202);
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

            /* Decrypt first block */
            cipher.decryptBlock(buffer, 0, ciphertext, ciphertextOffset);
            for (int j = 0; j < blockSize; j++)
                ciphertext[ciphertextOffset + j] ^= feedback[j];
            System.arraycopy(buffer, 0, feedback, 0, blockSize);

            length -= steps;
            if (length == 0) { // plaintext length is one block
                bufferedCount = 0;
                return blockSize; // steps is one block
            }
            plaintextOffset += steps;
            ciphertextOffset += blockSize;
        }

        /* Decrypt the rest */
        final int endOffset = blockSize * (length / blockSize);
        int i;
        for (i = 0; i < endOffset; i += blockSize) {
            cipher.decryptBlock(plaintext, plaintextOffset + i, ciphertext, ciphertextOffset + i);
            for (int j = 0; j < blockSize; j++)
                ciphertext[ciphertextOffset + j + i] ^= feedback[j];
            System.arraycopy(plaintext, plaintextOffset + i, feedback, 0, blockSize);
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
        int count = 0;
        byte paddBytes = 0;
        count = encrypt(plaintext, plaintextOffset, ciphertext, ciphertextOffset, length);

        // Trim off padding bytes
        if (count > 0)
            paddBytes = ciphertext[ciphertextOffset + count-1];
        reset();
        if (paddBytes < 1 || paddBytes > blockSize || paddBytes > count)
            throw new IllegalArgumentException("Invalid padding length");
        count -= paddBytes;
        return count;
    }

}
