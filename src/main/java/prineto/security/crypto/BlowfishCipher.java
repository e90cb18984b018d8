package prineto.security.crypto;

import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParameters;
import unnamed.KeyParameters;

/**
 * Blowfish (64-bit blocks, keys of 4 to 56 bytes).
 */
public class BlowfishCipher extends JceCipher {

    public BlowfishCipher(CipherParameters param) {
        super(param, "Blowfish", 8);
    }

    public static void verifyParameters(CipherParameters param, KeyParameters key)
        throws InvalidParameterException {
        verify(param, key, CipherConstants.BLOWFISH, 8);
    }

    public static byte[] createCompatibleKey(KeyParameters key) throws InvalidParameterException {
        return JceCipher.fitKey(key.getKey(), 4, 56, 1);
    }
}
