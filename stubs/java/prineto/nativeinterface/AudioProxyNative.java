package prineto.nativeinterface;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the native audio mixing proxy (a library this machine lacks), written in Java.
 * Each handle is one mixer: its decoders turn received G.711 payloads (PCMU, payload type 0, or
 * PCMA, 8) into 16-bit samples; mix sums 80 samples (10 ms at 8 kHz) of every decoder into
 * little-endian 16-bit linear audio; linear162pcm codes linear audio as PCMU.
 */
public class AudioProxyNative
{
    private static final int MIX_SAMPLES = 80;

    private static int nextHandle = 0;
    private static final Hashtable mixers = new Hashtable();

    /** The samples waiting in each decoder, by decoder id. */
    private static final class Mixer
    {
        Hashtable decoders = new Hashtable();
        Hashtable amplitudes = new Hashtable();
        int nextDecoder = 0;
    }

    public int init()
    {
        synchronized (mixers)
        {
            int handle = nextHandle++;
            mixers.put(new Integer(handle), new Mixer());
            return handle;
        }
    }

    public void deallocate(int handle)
    {
        mixers.remove(new Integer(handle));
    }

    public int addDecoder(int handle)
    {
        Mixer m = (Mixer) mixers.get(new Integer(handle));
        if (m == null) return -1;
        synchronized (m)
        {
            int id = m.nextDecoder++;
            m.decoders.put(new Integer(id), new Vector());
            return id;
        }
    }

    public void removeDecoder(int handle, int id)
    {
        Mixer m = (Mixer) mixers.get(new Integer(handle));
        if (m == null) return;
        synchronized (m)
        {
            m.decoders.remove(new Integer(id));
            m.amplitudes.remove(new Integer(id));
        }
    }

    /**
     * Decodes length payload bytes from offset of buf (a byte array) into the decoder's queue.
     */
    public void receive(Object buf, int offset, int length, int timestamp, int payloadType, int handle,
                        int decoderId)
    {
        Mixer m = (Mixer) mixers.get(new Integer(handle));
        if (m == null || !(buf instanceof byte[])) return;
        if (payloadType != 0 && payloadType != 8) return;
        byte[] data = (byte[]) buf;
        synchronized (m)
        {
            Vector queue = (Vector) m.decoders.get(new Integer(decoderId));
            if (queue == null) return;
            for (int i = offset; i < offset + length && i < data.length; i++)
            {
                int s = payloadType == 0 ? ulaw2linear(data[i]) : alaw2linear(data[i]);
                queue.addElement(new Short((short) s));
            }
        }
    }

    /**
     * Mixes the next 10 ms of every decoder into buf at offset. Returns false, writing nothing,
     * when no decoder has audio waiting.
     */
    public boolean mix(byte[] buf, int offset, int handle)
    {
        Mixer m = (Mixer) mixers.get(new Integer(handle));
        if (m == null) return false;
        int[] sum = new int[MIX_SAMPLES];
        boolean any = false;
        synchronized (m)
        {
            for (java.util.Enumeration e = m.decoders.keys(); e.hasMoreElements();)
            {
                Integer id = (Integer) e.nextElement();
                Vector queue = (Vector) m.decoders.get(id);
                int peak = 0;
                for (int i = 0; i < MIX_SAMPLES && queue.size() > 0; i++)
                {
                    int s = ((Short) queue.remove(0)).shortValue();
                    sum[i] += s;
                    peak = Math.max(peak, Math.abs(s));
                    any = true;
                }
                m.amplitudes.put(id, new Integer(peak));
            }
        }
        if (!any) return false;
        for (int i = 0; i < MIX_SAMPLES; i++)
        {
            int s = Math.max(-32768, Math.min(32767, sum[i]));
            buf[offset + 2 * i] = (byte) (s & 0xff);
            buf[offset + 2 * i + 1] = (byte) ((s >> 8) & 0xff);
        }
        return true;
    }

    /** The peak of the decoder's last mixed 10 ms, 0 to 32767. */
    public int getCurrentAmplitude(int handle, int userId)
    {
        Mixer m = (Mixer) mixers.get(new Integer(handle));
        if (m == null) return 0;
        Integer a = (Integer) m.amplitudes.get(new Integer(userId));
        return a == null ? 0 : a.intValue();
    }

    /**
     * Codes length bytes of little-endian 16-bit linear audio from in into length / 2 PCMU bytes.
     */
    public void linear162pcm(byte[] in, int inOffset, byte[] out, int outOffset, int length, int handle)
    {
        for (int i = 0; i < length / 2; i++)
        {
            int s = (short) ((in[inOffset + 2 * i] & 0xff) | (in[inOffset + 2 * i + 1] << 8));
            out[outOffset + i] = linear2ulaw(s);
        }
    }

    private static int ulaw2linear(byte b)
    {
        int u = ~b & 0xff;
        int t = ((u & 0x0f) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    private static int alaw2linear(byte b)
    {
        int a = (b ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) t += 8;
        else if (seg == 1) t += 0x108;
        else t = (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }

    private static byte linear2ulaw(int s)
    {
        int mask;
        if (s < 0) { s = 0x84 - s; mask = 0x7f; }
        else { s = s + 0x84; mask = 0xff; }
        if (s > 0x7fff) s = 0x7fff;
        int seg = 0;
        for (int v = s >> 8; v > 0 && seg < 7; v >>= 1) seg++;
        int u = (seg << 4) | ((s >> (seg + 3)) & 0x0f);
        return (byte) (u ^ mask);
    }
}
