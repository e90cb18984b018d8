package unnamed;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

import prineto.security.crypto.AESCipher;
import prineto.security.crypto.BlowfishCipher;
import prineto.security.crypto.DESCipher;

/**
 * Cipher combining a block cipher algorithm with a block mode used for
 * encryption and one used for decryption.
 */
public final class ModeCipher implements Cipher {
	/**
	 * Cipher algorithm provider.
	 */
	private final AbstractCipher cipher;
	
	/**
	 * Progressor used for encryption.
	 */
	private final BlockMode encryptor;
	
	/**
	 * Progressor used for decryption.
	 */
	private final BlockMode decryptor;
	
	/**
	 * Current mode of operation actively being used.
	 */
	private BlockMode activeMode;
	
	/**
	 * Current operational mode (encryption vs decryption only valid states).
	 */
	private int operationMode;
	
	/**
	 * Current cipher block chaining mode.
	 */
	private int blockMode;
	
	/**
	 * Instantiates the cipher algorithm and block modes matching the parameter
	 * argument and sets the key if one is provided.
	 * 
	 * @param parameters Storage object for initialization parameters.
	 * @param key Storage object for key parameters, may be null.
	 * @throws InvalidParameterException
	 * @throws InvalidKeyException
	 */
	public ModeCipher(CipherParameters parameters, KeyParameters key) throws
				InvalidParameterException, InvalidKeyException {
		
		// Avoid unlikely though possible null object at this point.
		if(parameters == null){
			throw new InvalidParameterException("Invalid null cipher parameter instance.");
		}

		switch(parameters.getAlgorithm()){
			case CipherConstants.DES:
				cipher = new DESCipher(parameters);
				break;
			
			case CipherConstants.AES:
				cipher = new AESCipher(parameters);
				break;
				
			case CipherConstants.BLOWFISH:
				cipher = new BlowfishCipher(parameters);
				break;
				
			default:
				throw new InvalidParameterException("Invalid or unsupported cryptographic algorithm.");
		}			
			
		// Instantiate the Block Cipher Mode Object identified by parameter.
		blockMode = parameters.getBlockMode();
		switch(blockMode){
			case CipherConstants.ECB:
				encryptor = new EcbMode(cipher,parameters);
				decryptor = new EcbMode2(cipher,parameters);
				break;
			case CipherConstants.CBC:
				encryptor = new CbcEncryptMode(cipher,parameters);
				decryptor = new CbcDecryptMode(cipher,parameters);
				break;
			default:
				throw new InvalidParameterException("Invalid or unsupported block mode.");
		}
		
		operationMode = parameters.getOperationMode();
		if(operationMode == CipherConstants.UNSET){
			// Default to encryption.
			operationMode = CipherConstants.ENCRYPT;
		}
		
		// The key is only set when provided.
		if(key != null){
			// Might throw invalid key exception. In that case no further op.
			setKey(new CipherKey(key));
		}
	}
	
	@Override
	public final void setKey(CipherKey key) throws InvalidKeyException {
		cipher.setKey(key);
		// Re-apply the operation mode so the active block mode is selected now that a key is set.
		if(operationMode != CipherConstants.UNSET){
			try{
				setOperationMode(operationMode);
			} catch(InvalidParameterException e){
				// Ignored.
			}
		}	
	}


	@Override
	public final void setOperationMode(int mode) throws InvalidParameterException {
		switch(mode){
			case CipherConstants.ENCRYPT:
				operationMode = mode;
				if(cipher.isKeySet()) activeMode = encryptor;
				reset();
				break;
			case CipherConstants.DECRYPT:
				operationMode = mode;
				if(cipher.isKeySet()) activeMode = decryptor;
				reset();					
				break;
			default:
				throw new InvalidParameterException("Invalid operation mode specified.");
		}			
	}
	
	@Override
	public final int getOperationMode() {
		return operationMode;
	}

	@Override
	public final void reset(){
		encryptor.reset();
		decryptor.reset();
	}
	
	@Override
	public final int getOutputSize(int inputSize) {
		switch(operationMode){
			case CipherConstants.ENCRYPT:
				inputSize += encryptor.getBufferedCount();
				return inputSize + cipher.getBlockSize() - inputSize % cipher.getBlockSize();
			case CipherConstants.DECRYPT:
				return inputSize + decryptor.getBufferedCount();
			default:
				throw new IllegalStateException("Mode of operation not set.");
		}
	}

	@Override
	public final int encrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputSize) {
		return activeMode.encrypt(input, inputOffset, output, outputOffset, inputSize);
	}
	
	@Override
	public final int decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputSize) {
		return activeMode.decrypt(input, inputOffset, output, outputOffset, inputSize);
	}
	
	@Override
	public final int getAlgorithm() {
		return cipher.getAlgorithm();
	}
	
	@Override
	public final int getBlockSize() {
		return cipher.getBlockSize();
	}
	
	@Override
	public final int getProviderCode() {
		return 500;
	}
	
	@Override
	public final int getBlockMode() {
		return blockMode;
	}

	@Override
	public final int getKeySize() {
		return cipher.getKeySize();
	}
	
	@Override
	public final int getMinKeySize() {
		return cipher.getMinKeySize();
	}
	
	@Override
	public final int getIvSize() {
		return cipher.getIvSize();
	}
}
