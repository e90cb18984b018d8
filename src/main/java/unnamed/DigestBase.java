/*
 * Abstract byte sink for message digests. Subclasses supply reset, writeByte and finish. The
 * helpers here break booleans, integers, arrays and strings into bytes, most significant first,
 * and pass each one to writeByte. computeDigest runs the reset, write and finish sequence over one
 * array, leaving the result in digest and complete for verify to compare.
 */
package unnamed;

import java.io.PrintStream;

public abstract class DigestBase
{

    public DigestBase()
    {
    }

    public abstract void reset();

    public abstract void writeByte(byte b);

    public synchronized void writeBoolean(boolean flag)
    {
        writeByte((byte)(flag ? 1 : 0));
    }

    public synchronized void writeShort(short value)
    {
        // Example: 0x1234 is written as 0x12, then 0x34.
        final byte bh_byte = (byte)(value >>> 8 & 255);
        final byte bl_byte = (byte)(value & 255);
        writeByte(bh_byte);
        writeByte(bl_byte);
    }

    public synchronized void writeInt(int i)
    {
        // j runs from 3 down to 0, giving big-endian order: 0x01020304 becomes 01, 02, 03, 04.
        for(int j = 3; j >= 0; j--)
        {
            final byte part = (byte)(i >>> j * 8 & 255);
            writeByte(part);
        }

    }

    public synchronized void writeLong(long l)
    {
        for(int i = 7; i >= 0; i--)
        {
            final byte part = (byte)(int)(l >>> i * 8 & 255L);
            writeByte(part);
        }

    }

    public synchronized void writeBytes(final byte data[])
    {
        for(int i = 0; i < data.length; i++)
            writeByte(data[i]);

    }

    public synchronized void writeShorts(final short data[])
    {
        for(int i = 0; i < data.length; i++)
            writeShort(data[i]);

    }

    public synchronized void writeInts(final int data[])
    {
        for(int i = 0; i < data.length; i++)
            writeInt(data[i]);

    }

    public synchronized void writeLongs(final long data[])
    {
        for(int i = 0; i < data.length; i++)
            writeLong(data[i]);

    }

    public void writeChars(final String s)
    {
        final int slen = s.length();
        for(int i = 0; i < slen; i++)
        {
            // Each char is written as two bytes, high byte first: 'A' gives 0x00, then 0x41.
            final short word = (short)s.charAt(i);
            writeShort(word);
        }

    }

    public void writeAsciiString(final String s)
    {
        final int l = s.length();
        for(int i = 0; i < l; i++)
        {
            // Only the low 8 bits of each char are kept, so chars above 255 lose their high byte.
            final byte b = (byte)(s.charAt(i) & 255);
            writeByte(b);
        }

    }

    public abstract void finish();

    public void computeDigest(final byte data[])
    {
        reset();
        writeBytes(data);
        finish();
    }

    private void writeHexByte(final PrintStream out, final byte b)
    {
        final char cHigh = (char)(b >> 4 & 15);
        final char charh = cHigh <= '\t' ? (char)(cHigh + 48) : (char)(65 + (cHigh - 10));
        out.write(charh);
        final char cLow = (char)(b & 15);
        final char charl = cLow <= '\t' ? (char)(cLow + 48) : (char)(65 + (cLow - 10));
        out.write(charl);
    }

    public static boolean equalBytes(final byte x[], final byte y[])
    {
        // A length mismatch returns false at once. A null array throws on the length read.
        if(x.length != y.length)
            return false;
        for(int i = 0; i < x.length; i++)
            if(x[i] != y[i])
                return false;

        return true;
    }

    public boolean verify(final byte other[])
    {
        // Meaningful only after finish() has filled digest.
        return DigestBase.equalBytes(digest, other);
    }

    public byte digest[];
    public boolean complete;
}
