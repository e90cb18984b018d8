package unnamed;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

/**
 * Base class of block cipher algorithms. It checks keys against the algorithm
 * and the minimum key size before handing the key bytes to the
 * implementation.
 */
public abstract class AbstractCipher {
	/**
	 * The algorithm taken from the {@link CipherParameters}.
	 */
	private final int algorithm;

	/**
	 * The block size of the cipher algorithm.
	 */
	public int blockSize;

	/**
	 * The initialization vector size of the cipher implementation.
	 */
	public int ivSize;

	/**
	 * The key size of the currently set key.
	 */
	public int keySize;

	/**
	 * Minimum allowed key size, taken from the parameters' strength.
	 */
	public final int minKeySize;

	/**
	 * Flag indicating whether or not a key has been set.
	 */
	private boolean keySet;

	/**
	 * Takes the algorithm and the minimum key size from the parameters.
	 *
	 * @param param
	 *            configuration defining the algorithm and minimal key size.
	 * @throws InvalidParameterException
	 */
	public AbstractCipher(CipherParameters param) throws InvalidParameterException {
		algorithm = param.getAlgorithm();
		minKeySize = param.getStrength();
	}

	/**
	 * Returns whether a key has been set.
	 *
	 * @return
	 */
	public final boolean isKeySet() {
		return keySet;
	}

	/**
	 * Returns the algorithm code of this cipher.
	 *
	 * @return
	 */
	public final int getAlgorithm() {
		return algorithm;
	}

	/**
	 * Returns the cipher block size of the algorithm.
	 *
	 * @return
	 */
	public final int getBlockSize() {
		return blockSize;
	}

	/**
	 * Returns the size of the currently set key.
	 *
	 * @return
	 */
	public final int getKeySize() {
		return keySize;
	}

	/**
	 * Returns the minimum required encryption key size.
	 *
	 * @return
	 */
	public final int getMinKeySize() {
		return minKeySize;
	}

	/**
	 * Returns the initialization vector size.
	 *
	 * @return
	 */
	public final int getIvSize() {
		return ivSize;
	}

	// ----------------------------------------------------
	// Class API methods.
	// ----------------------------------------------------

	/**
	 * Sets the key after checking that it is valid, matches the algorithm and
	 * is not smaller than the minimum key size.
	 *
	 * @param key
	 * @throws InvalidKeyException
	 */
	public final void setKey(CipherKey key) throws InvalidKeyException {
		if (!key.isValid()) {
			throw new InvalidKeyException("Key has explicitly been invalidated.");
		}

		if (algorithm != key.getAlgorithm()) {
			throw new InvalidKeyException(
					"Key and cipher algorithms mismatch.");
		}

		if (key.getKeySize() < minKeySize) {
			throw new InvalidParameterException(
					"Key size is smaller than minimum required.");
		}

		keySize = key.getKeySize();

		setKeyBytes(key.getKey());

		keySet = true;
	}

	/**
	 * Sets the internal key of the implementation.
	 *
	 * @param key
	 *            a cipher compatible byte array representing the encryption key
	 *            used internally.
	 */
	public abstract void setKeyBytes(byte[] key);

	/**
	 * Encrypts one block.
	 */
	public abstract void encryptBlock(byte[] input, int inputOffset,
			byte[] output, int outputOffset);

	/**
	 * Decrypts one block.
	 */
	public abstract void decryptBlock(byte[] input, int inputOffset,
			byte[] output, int outputOffset);

	// ----------------------------------------------------
	// Class input verification methods.
	// ----------------------------------------------------

	/**
	 * Always throws an InvalidParameterException.
	 *
	 * @param param
	 * @param key
	 */
	public static void verifyParameters(CipherParameters param, KeyParameters key) throws
	InvalidParameterException {
		throw new InvalidParameterException();
	}

	/**
	 * Always throws an InvalidParameterException.
	 *
	 * @param keyparam
	 * @return
	 */
	public static byte[] createCompatibleKey(KeyParameters keyparam) throws
	InvalidParameterException {
		throw new InvalidParameterException();
	}
}
