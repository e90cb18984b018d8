package prineto.security.crypto;

import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParameters;
import unnamed.DesKeyUtil;
import unnamed.KeyParameters;

/**
 * DES (64-bit blocks, 56-bit keys).
 */
public class DESCipher extends JceCipher {

    public DESCipher(CipherParameters param) {
        super(param, "DES", 8);
    }

    /**
     * A key to be verified must not be a weak DES key.
     */
    public static void verifyParameters(CipherParameters param, KeyParameters key)
        throws InvalidParameterException {
        verify(param, key, CipherConstants.DES, 8);
        if (key != null && !key.isUnverified() && key.getKey().length > 0
            && DesKeyUtil.isWeakKey(createCompatibleKey(key))) {
            throw new InvalidParameterException("Weak DES key.");
        }
    }

    /**
     * An 8-byte key is used as it is; any other is turned into one by DesKeyUtil.
     */
    public static byte[] createCompatibleKey(KeyParameters key) throws InvalidParameterException {
        byte[] bytes = key.getKey();
        return bytes.length == 8 ? bytes.clone() : DesKeyUtil.makeDesKey(bytes);
    }
}
