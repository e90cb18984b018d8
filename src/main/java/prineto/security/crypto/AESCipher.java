package prineto.security.crypto;

import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParameters;
import unnamed.KeyParameters;

/**
 * AES (128-bit blocks, 128, 192 or 256-bit keys).
 */
public class AESCipher extends JceCipher {

    public AESCipher(CipherParameters param) {
        super(param, "AES", 16);
    }

    public static void verifyParameters(CipherParameters param, KeyParameters key)
        throws InvalidParameterException {
        verify(param, key, CipherConstants.AES, 16);
    }

    public static byte[] createCompatibleKey(KeyParameters key) throws InvalidParameterException {
        return fitKey(key.getKey(), 16, 32, 8);
    }
}
