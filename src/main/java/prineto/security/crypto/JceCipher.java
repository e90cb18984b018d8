package prineto.security.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AbstractCipher;
import unnamed.CipherParameters;
import unnamed.KeyParameters;
import unnamed.MD5;

/**
 * A block cipher algorithm on the javax.crypto engine in ECB mode without padding: one block at
 * a time, as the block modes of ModeCipher call it.
 */
abstract class JceCipher extends AbstractCipher {

    private final String name;
    private Cipher encryptor;
    private Cipher decryptor;

    JceCipher(CipherParameters param, String name, int blockSize) {
        super(param);
        this.name = name;
        this.blockSize = blockSize;
        this.ivSize = blockSize;
    }

    public void setKeyBytes(byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, name);
            encryptor = Cipher.getInstance(name + "/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance(name + "/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterException(e.toString());
        }
    }

    public void encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        process(encryptor, input, inputOffset, output, outputOffset);
    }

    public void decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        process(decryptor, input, inputOffset, output, outputOffset);
    }

    private void process(Cipher engine, byte[] input, int inputOffset, byte[] output, int outputOffset) {
        try {
            engine.doFinal(input, inputOffset, blockSize, output, outputOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Checks that the parameters and the key name this algorithm and that a block size, if
     * given, is the algorithm's own.
     */
    static void verify(CipherParameters param, KeyParameters key, int algorithm, int blockSize)
        throws InvalidParameterException {
        if (param != null && (param.getAlgorithm() != algorithm
            || (param.getBlockSize() != 0 && param.getBlockSize() != blockSize))) {
            throw new InvalidParameterException("Parameters do not fit the cipher.");
        }
        if (key != null && key.getAlgorithm() != algorithm) {
            throw new InvalidParameterException("Key does not fit the cipher.");
        }
    }

    /**
     * A key of one of the algorithm's sizes is used as it is; any other is hashed to 16 bytes.
     */
    static byte[] fitKey(byte[] key, int min, int max, int step) {
        if (key.length >= min && key.length <= max && (key.length - min) % step == 0) {
            return key.clone();
        }
        byte[] digest = new byte[16];
        new MD5(digest).computeDigest(key);
        return digest;
    }
}
