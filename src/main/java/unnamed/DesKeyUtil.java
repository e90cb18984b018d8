package unnamed;

import java.security.SecureRandom;

public final class DesKeyUtil
{
    private static final SecureRandom random = new SecureRandom();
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
    encryptBlock(byte abyte0[])
    {
        byte abyte1[] = new byte[16];
        (new MD5(abyte1)).computeDigest(abyte0);
        return abyte1;
    }

    public static final byte[]
    makeDesKey(byte abyte0[])
    {
        byte abyte1[] = new byte[16];
        (new MD5(abyte1)).computeDigest(abyte0);
        // Spread the first 56 hash bits over 8 bytes, then set odd parity in each low bit
        byte abyte2[] = new byte[8];
        abyte2[0] = abyte1[0];
        abyte2[1] = (byte)(abyte1[0] << 7 | abyte1[1] >> 1);
        abyte2[2] = (byte)(abyte1[1] << 6 | abyte1[2] >> 2);
        abyte2[3] = (byte)(abyte1[2] << 5 | abyte1[3] >> 3);
        abyte2[4] = (byte)(abyte1[3] << 4 | abyte1[4] >> 4);
        abyte2[5] = (byte)(abyte1[4] << 3 | abyte1[5] >> 5);
        abyte2[6] = (byte)(abyte1[5] << 2 | abyte1[6] >> 6);
        abyte2[7] = (byte)(abyte1[6] << 1);
        for(int i = 0; i < 8; i++)
        {
            int j = abyte2[i] & 0xfe;
            int k = j;
            k = k ^ k >> 4;
            k = k ^ k >> 2;
            k = k ^ k >> 1;
            k = j | k & 1;
            if((k & 1) == 0)
                k = j | 1;
            else
                k = j;
            abyte2[i] = (byte)k;
        }

        return abyte2;
    }

    public static final byte[]
    randomBytes(int i)
    {
        byte abyte0[] = new byte[i];
        synchronized(random)
        {
            random.nextBytes(abyte0);
        }
        return abyte0;
    }

    public static final boolean
    isWeakKey(byte abyte0[])
    {
        for(int i = 0; i < 16; i++)
        {
            boolean flag = true;
            for(int j = 0; j < 8; j++)
                if(abyte0[j] != weakKeys[(i << 3) + j])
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
