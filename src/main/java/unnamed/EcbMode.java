package unnamed;

/**
 * ECB block mode buffering partial blocks between calls.
 */
public final class EcbMode extends BlockMode {
	/**
	 * {@link EcbMode} instances require an {@link AbstractCipher} instance to
	 * initialize.
	 *
	 * @param cipher
	 * @param prop
	 */
	public EcbMode(AbstractCipher cipher, CipherParameters prop) {
		super(cipher, prop, 200);
	}

	@Override
	public final void reset() {
		bufferedCount = 0;
	}

	@Override
	public final int encrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputSize) {
		int initialOffset = 0;
		if (bufferedCount > 0) {
			if (inputSize + bufferedCount < blockSize) {
				System.arraycopy(input, inputOffset, buffer, bufferedCount, inputSize);
				bufferedCount += inputSize;
				return 0;
			}

			initialOffset = blockSize - bufferedCount;

			System.arraycopy(input, inputOffset, buffer, bufferedCount, initialOffset);
			cipher.encryptBlock(buffer, 0, output, outputOffset);

			inputSize -= initialOffset;
			if (inputSize == 0) {
				bufferedCount = 0;
				return blockSize;
			}

			// Increment offsets.
			inputOffset += initialOffset;
			outputOffset += blockSize;
		}

		final int blocks = blockSize * (inputSize / blockSize);
		int counter = 0;
		while (counter < blocks) {
			cipher.encryptBlock(input, inputOffset + counter, output, outputOffset + counter);
			counter += blockSize;
		}

		bufferedCount = inputSize - blocks;
		if (bufferedCount > 0) {
			System.arraycopy(input, inputOffset + counter, buffer, 0, bufferedCount);
		}

		// Count the block completed from previously buffered bytes.
		return initialOffset > 0 ? counter + blockSize : counter;
	}

	@Override
	public final int decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputSize) {
		final int decrypted_size = encrypt(input, inputOffset, output, outputOffset, inputSize);

		// Last byte of the final block holds the padding length.
		buffer[blockSize - 1] = (byte) (blockSize - bufferedCount == 0 ? blockSize : blockSize - bufferedCount);
		cipher.encryptBlock(buffer, 0, output, outputOffset + decrypted_size);

		bufferedCount = 0;
		return decrypted_size + blockSize;
	}
}
