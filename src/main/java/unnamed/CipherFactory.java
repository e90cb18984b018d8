package unnamed;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

/**
 * {@link CipherFactory} creates ciphers from given {@link CipherParameters}
 * and, if provided, sets a key built from the {@link KeyParameters} argument.
 */
public final class CipherFactory {
	/**
	 * Creates a new cipher and sets the key if one is provided.
	 *
	 * @param param
	 * @param keyResource
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 */
	public final static Cipher createCipher(CipherParameters param,
			KeyParameters keyResource) throws
			InvalidParameterException, InvalidKeyException {
		return new ModeCipher(param, keyResource);
	}

	/**
	 * Creates a cipher using the key parameters held by the cipher parameters.
	 *
	 * @param param
	 * @throws InvalidParameterException
	 */
	public final static Cipher createCipher(CipherParameters param) throws InvalidParameterException {
		try {
			return createCipher(param, param.getKeyParameters());
		} catch (InvalidKeyException e) {
			InvalidParameterException e2 = new InvalidParameterException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Creates a cipher with the algorithm specified by the string parameter
	 * and, if not null, the given key.
	 *
	 * @param algorithm
	 * @param key
	 * @return the created cipher.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 */
	public final static Cipher createCipher(String algorithm, String key) throws
	InvalidParameterException, InvalidKeyException {
		return createCipher(new CipherParameters(algorithm),
				(key != null ? new KeyParameters(key) : null));
	}

	/**
	 * Creates a cipher with the algorithm specified by the string parameter
	 * and no key.
	 *
	 * @param algorithm
	 * @return the created cipher.
	 * @throws InvalidParameterException
	 */
	public final static Cipher createCipher(String algorithm) throws
	InvalidParameterException {
		try {
			return createCipher(algorithm, null);
		} catch (InvalidKeyException e) {
			InvalidParameterException e2 = new InvalidParameterException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}
}
