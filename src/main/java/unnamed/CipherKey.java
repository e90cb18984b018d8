package unnamed;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

public final class CipherKey
{
    /**
     * The internal key.
     */
    private final byte[] key;

    /**
     * Invalid flag.
     */
    private boolean valid;

    /**
     * The key algorithm.
     */
    private final int algorithm;

    /**
     * Define the argument type of the createCompatibleKey() method for any
     * cryptographic cipher.
     */
    private static final Class[] paramTypes = { KeyParameters.class };

    /**
     * Creates an encryption key based on the parameter data.
     *
     * @param params
     *            The parameter data.
     * @throws InvalidParameterException
     *             If the key cannot be created.
     */
    public CipherKey(KeyParameters params) throws InvalidParameterException
    {
        try {
            this.key = (byte[]) CipherConstants.invokeCipherMethod(params.getAlgorithm(),
                                                                      "createCompatibleKey",
                                                                      paramTypes,
                                                                      new Object[] { params });
            this.algorithm = params.getAlgorithm();
            this.valid = true;
        } catch (Exception ex) {
            InvalidParameterException ipe = new InvalidParameterException(ex.getMessage());
            ipe.initCause(ex);
            throw ipe;
        }
    }

    /**
     * Get key algorithm.
     */
    public final int getAlgorithm()
    {
        return this.algorithm;
    }

    /**
     * Get key size in bits.
     */
    public final int getKeySize()
    {
        return this.key.length << 3;
    }

    /**
     * Invalidate key.
     */
    public final void invalidate()
    {
        this.valid = false;
        if (this.key != null)
            for (int i = 0; i < this.key.length; i++)
                this.key[i] = 0;
    }

    /**
     * Key validity.
     */
    public final boolean isValid()
    {
        return valid;
    }

    /**
     * Key bytes.
     */
    public final byte[] getKey() throws InvalidKeyException
    {
        if (isValid())
            return key;
        throw new InvalidKeyException("Key have explicitly been invalidated.");
    }

}
