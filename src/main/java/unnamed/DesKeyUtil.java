/*
 * Derives 8-byte keys from an MD5 digest of arbitrary data, produces random bytes, and checks an
 * 8-byte key against a fixed table. md5Digest and makeDesKey both hand a fresh 16-byte array to
 * MD5 and read the digest back from it. makeDesKey then packs the leading bits and adjusts parity.
 * A single SecureRandom instance is shared by every caller of randomBytes.
 */
package unnamed;

import java.security.SecureRandom;

public final class DesKeyUtil
{
    /**
     * Shared by all threads, so randomBytes locks on it around each use.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * 128 bytes read as 16 consecutive 8-byte rows; row r starts at index r*8, which is how
     * isWeakKey indexes it.
     */
    private static final byte weakKeys[] = {
        1, 1, 1, 1, 1, 1, 1, 1, 31, 31, 
        31, 31, 14, 14, 14, 14, -32, -32, -32, -32, 
        -15, -15, -15, -15, -2, -2, -2, -2, -2, -2, 
        -2, -2, 1, -2, 1, -2, 1, -2, 1, -2, 
        31, -32, 31, -32, 14, -15, 14, -15, 1, -32, 
        1, -32, 1, -15, 1, -15, 31, -2, 31, -2, 
        14, -2, 14, -2, 1, 31, 1, 31, 1, 14, 
        1, 14, -32, -2, -32, -2, -15, -2, -15, -2, 
        -2, 1, -2, 1, -2, 1, -2, 1, -32, 31, 
        -32, 31, -15, 14, -15, 14, -32, 1, -32, 1, 
        -15, 1, -15, 1, -2, 31, -2, 31, -2, 14, 
        -2, 14, 31, 1, 31, 1, 14, 1, 14, 1, 
        -2, -32, -2, -32, -2, -15, -2, -15
    };

    public static final byte[]
    md5Digest(byte data[])
    {
        // The MD5 instance is given this array and computeDigest fills it, so the same array is
        // the 16-byte result.
        byte digest[] = new byte[16];
        (new MD5(digest)).computeDigest(data);
        return digest;
    }

    public static final byte[]
    makeDesKey(byte data[])
    {
        byte digest[] = new byte[16];
        (new MD5(digest)).computeDigest(data);
        // Spread the first 56 hash bits over 8 bytes, then set odd parity in each low bit
        byte key[] = new byte[8];
        key[0] = digest[0];
        // Each key byte joins the bits left over from the previous digest byte with the top bits
        // of the next one. The byte operands are widened to int before shifting, and the cast
        // keeps only the low 8 bits.
        key[1] = (byte)(digest[0] << 7 | digest[1] >> 1);
        key[2] = (byte)(digest[1] << 6 | digest[2] >> 2);
        key[3] = (byte)(digest[2] << 5 | digest[3] >> 3);
        key[4] = (byte)(digest[3] << 4 | digest[4] >> 4);
        key[5] = (byte)(digest[4] << 3 | digest[5] >> 5);
        key[6] = (byte)(digest[5] << 2 | digest[6] >> 6);
        key[7] = (byte)(digest[6] << 1);
        for(int i = 0; i < 8; i++)
        {
            // The low bit is dropped, and the three folding shifts leave the XOR parity of the
            // upper seven bits in bit 0. Even parity sets the low bit and odd parity leaves it
            // clear, so 0x00 becomes 0x01 and 0x03 becomes 0x02, each with an odd count of set
            // bits.
            int j = key[i] & 0xfe;
            int k = j;
            k = k ^ k >> 4;
            k = k ^ k >> 2;
            k = k ^ k >> 1;
            k = j | k & 1;
            if((k & 1) == 0)
                k = j | 1;
            else
                k = j;
            key[i] = (byte)k;
        }

        return key;
    }

    public static final byte[]
    randomBytes(int i)
    {
        // A negative count throws NegativeArraySizeException, and zero gives an empty array.
        byte bytes[] = new byte[i];
        synchronized(random)
        {
            random.nextBytes(bytes);
        }
        return bytes;
    }

    public static final boolean
    isWeakKey(byte key[])
    {
        // Only key[0..7] are compared. A longer key is judged on its first eight bytes, and a
        // shorter one throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < 16; i++)
        {
            boolean flag = true;
            for(int j = 0; j < 8; j++)
                if(key[j] != weakKeys[(i << 3) + j])
                {
                    flag = false;
                    break;
                }

            if(flag)
                return true;
        }

        return false;
    }

}
