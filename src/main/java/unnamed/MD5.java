/*
 * Implements the MD5 hash on top of the DigestBase byte sink. writeByte collects bytes into a
 * 64-byte buffer and runs processBlock each time the buffer fills. processBlock mixes one block
 * into the four-word state through 64 steps. finish appends padding and the bit length, then
 * writes the state out as the 16-byte digest. reset() must run before the first byte, since the
 * constructor leaves state at zero; computeDigest does this for a single array.
 */
package unnamed;

// Referenced classes of package unnamed:
//            DigestBase

public final class MD5 extends DigestBase
{

    public MD5()
    {
        // Default 16-byte output array.
        this(new byte[16]);
    }

    /**
     * A supplied array is used directly and receives the result. finish writes 16 bytes into it,
     * so it needs at least that length, and reset zeroes all of it.
     */
    public MD5(final byte digest[])
    {
        state = new int[4];
        word = new int[16];
        byteCount = 0L;
        buffer = new byte[64];
        super.digest = digest;
        super.complete = false;
    }

    private int choose(final int x, final int y, final int z)
    {
        // Each bit comes from y where x is 1 and from z where x is 0.
        return (x & y) | (~x & z);
    }

    private int majority(final int x, final int y, final int z)
    {
        // Each bit comes from x where z is 1 and from y where z is 0.
        return (x & z) | (y & ~z);
    }

    private int parity(final int x, final int y, final int z)
    {
        return x ^ y ^ z;
    }

    private int nonlinearI(final int x, final int y, final int z)
    {
        return y ^ (x | ~z);
    }

    private int rotateLeft(final int a, final int s)
    {
        // The shift counts in use run from 4 to 23, so both shifts stay within 1..31.
        return a << s | a >>> 32 - s;
    }

    private int stepChoose(final int a, final int b, final int c, final int d, final int word, final int s, final int t)
    {
        // Each step adds the round function, the message word and the constant to a, rotates, then
        // adds b. The four step helpers differ only in the function they use.
        return rotateLeft(a + (choose(b, c, d) + word + t), s) + b;
    }

    private int stepMajority(final int a, final int b, final int c, final int d, final int word, final int s, final int t)
    {
        return rotateLeft(a + (majority(b, c, d) + word + t), s) + b;
    }

    private int stepParity(final int a, final int b, final int c, final int d, final int word, final int s, final int t)
    {
        return rotateLeft(a + (parity(b, c, d) + word + t), s) + b;
    }

    private int stepNonlinearI(final int a, final int b, final int c, final int d, final int word, final int s, final int t)
    {
        return rotateLeft(a + (nonlinearI(b, c, d) + word + t), s) + b;
    }

    public void processBlock(final byte block[], final int off)
    {
        // The word array is reused across blocks; a..d keep the starting state for the final
        // addition.
        final int x[] = word;
        final int a = state[0];
        final int b = state[1];
        final int c = state[2];
        final int d = state[3];
        for(int i = 0; i < 16; i++)
        {
            // Words are little-endian: bytes 01 02 03 04 at a word's offset give 0x04030201.
            x[i] = block[4 * i + off] & 255;
            for(int j = 1; j < 4; j++)
                x[i] += (block[4 * i + j + off] & 255) << j * 8;

        }

        // Round one takes words in order 0..15 with rotations 7, 12, 17 and 22, cycling the roles
        // of a, b, c and d each step.
        int a1 = stepChoose(a, b, c, d, x[0], 7, 0xd76aa478);
        int d1 = stepChoose(d, a1, b, c, x[1], 12, 0xe8c7b756);
        int c1 = stepChoose(c, d1, a1, b, x[2], 17, 0x242070db);
        int b1 = stepChoose(b, c1, d1, a1, x[3], 22, 0xc1bdceee);
        a1 = stepChoose(a1, b1, c1, d1, x[4], 7, 0xf57c0faf);
        d1 = stepChoose(d1, a1, b1, c1, x[5], 12, 0x4787c62a);
        c1 = stepChoose(c1, d1, a1, b1, x[6], 17, 0xa8304613);
        b1 = stepChoose(b1, c1, d1, a1, x[7], 22, 0xfd469501);
        a1 = stepChoose(a1, b1, c1, d1, x[8], 7, 0x698098d8);
        d1 = stepChoose(d1, a1, b1, c1, x[9], 12, 0x8b44f7af);
        c1 = stepChoose(c1, d1, a1, b1, x[10], 17, 0xffff5bb1);
        b1 = stepChoose(b1, c1, d1, a1, x[11], 22, 0x895cd7be);
        a1 = stepChoose(a1, b1, c1, d1, x[12], 7, 0x6b901122);
        d1 = stepChoose(d1, a1, b1, c1, x[13], 12, 0xfd987193);
        c1 = stepChoose(c1, d1, a1, b1, x[14], 17, 0xa679438e);
        b1 = stepChoose(b1, c1, d1, a1, x[15], 22, 0x49b40821);
        // Round two starts at word 1 and steps by 5 modulo 16 (1, 6, 11, 0, ...) with rotations 5,
        // 9, 14 and 20.
        a1 = stepMajority(a1, b1, c1, d1, x[1], 5, 0xf61e2562);
        d1 = stepMajority(d1, a1, b1, c1, x[6], 9, 0xc040b340);
        c1 = stepMajority(c1, d1, a1, b1, x[11], 14, 0x265e5a51);
        b1 = stepMajority(b1, c1, d1, a1, x[0], 20, 0xe9b6c7aa);
        a1 = stepMajority(a1, b1, c1, d1, x[5], 5, 0xd62f105d);
        d1 = stepMajority(d1, a1, b1, c1, x[10], 9, 0x2441453);
        c1 = stepMajority(c1, d1, a1, b1, x[15], 14, 0xd8a1e681);
        b1 = stepMajority(b1, c1, d1, a1, x[4], 20, 0xe7d3fbc8);
        a1 = stepMajority(a1, b1, c1, d1, x[9], 5, 0x21e1cde6);
        d1 = stepMajority(d1, a1, b1, c1, x[14], 9, 0xc33707d6);
        c1 = stepMajority(c1, d1, a1, b1, x[3], 14, 0xf4d50d87);
        b1 = stepMajority(b1, c1, d1, a1, x[8], 20, 0x455a14ed);
        a1 = stepMajority(a1, b1, c1, d1, x[13], 5, 0xa9e3e905);
        d1 = stepMajority(d1, a1, b1, c1, x[2], 9, 0xfcefa3f8);
        c1 = stepMajority(c1, d1, a1, b1, x[7], 14, 0x676f02d9);
        b1 = stepMajority(b1, c1, d1, a1, x[12], 20, 0x8d2a4c8a);
        // Round three starts at word 5 and steps by 3 (5, 8, 11, 14, 1, ...) with rotations 4, 11,
        // 16 and 23.
        a1 = stepParity(a1, b1, c1, d1, x[5], 4, 0xfffa3942);
        d1 = stepParity(d1, a1, b1, c1, x[8], 11, 0x8771f681);
        c1 = stepParity(c1, d1, a1, b1, x[11], 16, 0x6d9d6122);
        b1 = stepParity(b1, c1, d1, a1, x[14], 23, 0xfde5380c);
        a1 = stepParity(a1, b1, c1, d1, x[1], 4, 0xa4beea44);
        d1 = stepParity(d1, a1, b1, c1, x[4], 11, 0x4bdecfa9);
        c1 = stepParity(c1, d1, a1, b1, x[7], 16, 0xf6bb4b60);
        b1 = stepParity(b1, c1, d1, a1, x[10], 23, 0xbebfbc70);
        a1 = stepParity(a1, b1, c1, d1, x[13], 4, 0x289b7ec6);
        d1 = stepParity(d1, a1, b1, c1, x[0], 11, 0xeaa127fa);
        c1 = stepParity(c1, d1, a1, b1, x[3], 16, 0xd4ef3085);
        b1 = stepParity(b1, c1, d1, a1, x[6], 23, 0x4881d05);
        a1 = stepParity(a1, b1, c1, d1, x[9], 4, 0xd9d4d039);
        d1 = stepParity(d1, a1, b1, c1, x[12], 11, 0xe6db99e5);
        c1 = stepParity(c1, d1, a1, b1, x[15], 16, 0x1fa27cf8);
        b1 = stepParity(b1, c1, d1, a1, x[2], 23, 0xc4ac5665);
        // Round four starts at word 0 and steps by 7 (0, 7, 14, 5, ...) with rotations 6, 10, 15
        // and 21.
        a1 = stepNonlinearI(a1, b1, c1, d1, x[0], 6, 0xf4292244);
        d1 = stepNonlinearI(d1, a1, b1, c1, x[7], 10, 0x432aff97);
        c1 = stepNonlinearI(c1, d1, a1, b1, x[14], 15, 0xab9423a7);
        b1 = stepNonlinearI(b1, c1, d1, a1, x[5], 21, 0xfc93a039);
        a1 = stepNonlinearI(a1, b1, c1, d1, x[12], 6, 0x655b59c3);
        d1 = stepNonlinearI(d1, a1, b1, c1, x[3], 10, 0x8f0ccc92);
        c1 = stepNonlinearI(c1, d1, a1, b1, x[10], 15, 0xffeff47d);
        b1 = stepNonlinearI(b1, c1, d1, a1, x[1], 21, 0x85845dd1);
        a1 = stepNonlinearI(a1, b1, c1, d1, x[8], 6, 0x6fa87e4f);
        d1 = stepNonlinearI(d1, a1, b1, c1, x[15], 10, 0xfe2ce6e0);
        c1 = stepNonlinearI(c1, d1, a1, b1, x[6], 15, 0xa3014314);
        b1 = stepNonlinearI(b1, c1, d1, a1, x[13], 21, 0x4e0811a1);
        a1 = stepNonlinearI(a1, b1, c1, d1, x[4], 6, 0xf7537e82);
        d1 = stepNonlinearI(d1, a1, b1, c1, x[11], 10, 0xbd3af235);
        c1 = stepNonlinearI(c1, d1, a1, b1, x[2], 15, 0x2ad7d2bb);
        b1 = stepNonlinearI(b1, c1, d1, a1, x[9], 21, 0xeb86d391);
        // The additions wrap modulo 2^32, as Java int arithmetic does.
        state[0] += a1;
        state[1] += b1;
        state[2] += c1;
        state[3] += d1;
    }

    @Override
    public void reset()
    {
        // Also clears complete and zeroes the whole digest array. The buffer keeps old bytes, but
        // each is overwritten before the next block is processed.
        byteCount = 0L;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        super.complete = false;
        for(int i = 0; i < super.digest.length; i++)
            super.digest[i] = 0;

    }

    @Override
    public void writeByte(final byte b)
    {
        // byteCount counts bits, so shifting by 3 gives bytes and masking with 0x3f gives the
        // slot. After 64 bytes byteCount is 512, and the 64th byte, in slot 63, triggers
        // processBlock.
        final int index = (int)(byteCount >>> 3 & 0x3fL);
        byteCount += 8L;
        buffer[index] = b;
        if(index >= 63)
            processBlock(buffer, 0);
    }

    @Override
    public void finish()
    {
        // The length is taken in bits before padding, because writing the padding advances
        // byteCount too. It is stored least significant byte first.
        final byte countInBytes[] = new byte[8];
        for(int i = 0; i < 8; i++)
            countInBytes[i] = (byte)(int)(byteCount >>> i * 8 & 255L);

        final int modSize = (int)(byteCount >> 3) & 0x3f;
        // Pads with 0x80 and then zeros until the byte count is 56 mod 64, leaving room for the 8
        // length bytes. Example: 3 bytes give modSize 3 and 53 padding bytes, one 64-byte block in
        // all; modSize 60 gives 60 padding bytes and two blocks.
        final byte padding[] = new byte[modSize >= 56 ? 120 - modSize : 56 - modSize];
        padding[0] = -128;
        writeBytes(padding);
        writeBytes(countInBytes);
        // State words are written little-endian, word 0 first, filling digest[0..15].
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                super.digest[i * 4 + j] = (byte)(state[i] >>> j * 8 & 255);

        }

        super.complete = true;
    }

    private static final int ROUND1_SHIFT_A = 7;
    private static final int ROUND1_SHIFT_B = 12;
    private static final int ROUND1_SHIFT_C = 17;
    private static final int ROUND1_SHIFT_D = 22;
    private static final int ROUND2_SHIFT_A = 5;
    private static final int ROUND2_SHIFT_B = 9;
    private static final int ROUND2_SHIFT_C = 14;
    private static final int ROUND2_SHIFT_D = 20;
    private static final int ROUND3_SHIFT_A = 4;
    private static final int ROUND3_SHIFT_B = 11;
    private static final int ROUND3_SHIFT_C = 16;
    private static final int ROUND3_SHIFT_D = 23;
    private static final int ROUND4_SHIFT_A = 6;
    private static final int ROUND4_SHIFT_B = 10;
    private static final int ROUND4_SHIFT_C = 15;
    private static final int ROUND4_SHIFT_D = 21;
    private int state[];
    /**
     * Total input so far in bits, including padding and length once finish runs.
     */
    private long byteCount;
    /**
     * Holds the current partial 64-byte block.
     */
    private byte buffer[];
    private int word[];
}
