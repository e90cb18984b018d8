package unnamed;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

/**
 * {@link Cipher} interface.
 * 
 * @see CipherParameters
 * @see CipherKey
 * 
 */
public interface Cipher {
	// ----------------------------------------------------
	// Cipher state manipulation operations.
	// ----------------------------------------------------

	/**
	 * Sets the key used by the cipher.
	 *
	 * @param key
	 *            The key to use.
	 * @throws InvalidKeyException
	 *             if the key is not valid for this cipher.
	 */
	public void setKey(CipherKey key) throws InvalidKeyException;

	/**
	 * Sets the operation mode for the cipher algorithm (encryption or
	 * decryption).
	 * 
	 * @param mode Valid mode argument to set cipher operation to. 
	 * @throws InvalidParameterException if the mode is not valid.
	 */
	public void setOperationMode(int mode) throws InvalidParameterException;
	
	/**
	 * Returns the current operation mode.
	 * 
	 * @return Value representing current mode of operation. 
	 * 
	 */
	public int getOperationMode();
	
	// ----------------------------------------------------
	// Cipher operations.
	// ----------------------------------------------------

	/**
	 * Resets the block modes so that a new sequence of bytes can be processed.
	 * The operation mode stays the same.
	 */
	public void reset();
	
	/**
	 * Returns the size in bytes needed to hold any generated output for the 
	 * cipher, given a certain size of input in bytes.
	 *
	 * @param i Input size.
	 * @return Output size.
	 */
	public int getOutputSize(int i);

	/**
	 * Passes the input to the encrypt step of the active block mode.
	 *
	 * @param input
	 * @param inputOffset
	 * @param output
	 * @param outputOffset
	 * @param inputSize
	 * @return number of bytes written to the output.
	 */
	public int encrypt(byte[] input, int inputOffset, byte[] output, int outputOffset,
			int inputSize);

	/**
	 * Passes the input to the decrypt step of the active block mode.
	 *
	 * @param input
	 * @param inputOffset
	 * @param output
	 * @param outputOffset
	 * @param inputSize
	 * @return number of bytes written to the output.
	 */
	public int decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset,
			int inputSize);

	// ----------------------------------------------------
	// Cipher property getters.
	// ----------------------------------------------------
	
	/**
	 * Returns the minimum required encryption key size.
	 * 
	 * @return
	 */
	public int getMinKeySize();

	/**
	 * Returns the encryption key size.
	 * 
	 * @return
	 */
	public int getKeySize();

	/**
	 * Returns the cipher block size of the algorithm.
	 * 
	 * @return
	 */
	public int getBlockSize();
	
	/**
	 * Returns the initialization vector (IV) size.
	 * 
	 * @return
	 */
	public int getIvSize();
	
	/**
	 * Returns the numeric algorithm identifier of this cipher.
	 * 
	 * @see CipherParameters
	 * @return
	 */
	public int getAlgorithm();
	
	/**
	 * Returns the numeric block mode of the cipher.
	 * 
	 * @see CipherParameters
	 * @return
	 */
	public int getBlockMode();
	
	/**
	 * Returns the numeric provider code.
	 * 
	 * @return
	 */
	public int getProviderCode();
}
