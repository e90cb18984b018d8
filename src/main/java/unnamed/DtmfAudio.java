/*
 * Builds RTP audio packets for the sixteen DTMF keys. The constructor loads one sound resource per
 * key, drops a fixed 24-byte header and keeps a silence buffer as long as the key-0 tone.
 * createTonePacket and createPackets then wrap 640 bytes of a tone or of silence with an
 * RtpComposer. Their timestamps come from nextTimestamp, so successive packets never go back in
 * time. parseKeys and formatKeys convert between key characters and the indices that select tones.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Vector;

public class DtmfAudio {

    public DtmfAudio() throws IOException {
        this(NetControl.generateId());
    }

    public DtmfAudio(int ssrc) throws IOException {
        this.ssrc = ssrc;
        // Index i of tones, KEY_SOUND_FILES and KEY_CHARS all refer to the same key, matching the
        // KEY_ constants 0 to 15.
        tones = new byte[16][];
        byte tone[] = null;
        try {
            for (int i = 0; i < 16; i++) {
                tone = NetUtil.loadResourceBytes("/prineto/sounds/" + KEY_SOUND_FILES[i]);
                // Skip the sound file header
                tones[i] = new byte[tone.length - 24];
                System.arraycopy(tone, 24, tones[i], 0, tones[i].length);
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
        // Silence is sized from the key-0 tone, and every byte is set to 127.
        int silenceSize = tones[0].length;
        silence = new byte[silenceSize];
        for (int i = 0; i < silence.length; i++)
            silence[i] = 127;

        packetizer = new RtpComposer(RtpConstants.MEDIA_AUDIO, ssrc);
    }

    public byte[] getTone(int key) {
        return tones[key];
    }

    public byte[] getSilence() {
        return silence;
    }

    public DatagramPacket createTonePacket(int key) {
        long now = nextTimestamp(640);
        // Sends the first 640 bytes of the tone and advances the timestamp clock by 640.
        return packetizer.buildPacket(tones[key], 0, 640, 0, null, true, now, 0L, true, null);
    }

    public DatagramPacket[] createPackets(int key[], boolean alternateSilence, int intervalMs) {
        Vector v = new Vector();
        for (int i = 0; i < key.length; i++) {
            DatagramPacket p = createTonePacket(key[i]);
            v.addElement(p);
            if (alternateSilence) {
                long now = nextTimestamp(640);
                p = packetizer.buildPacket(silence, 0, 640, 0, null, true, now, 0L, true, null);
                v.addElement(p);
            }
            if (intervalMs > 0) {
                // Adds an extra gap of 8 timestamp units per millisecond, so 50 ms adds 400 after
                // the key's packets.
                int increment = intervalMs * 8;
                nextTimestamp(increment);
            }
        }

        DatagramPacket res[] = new DatagramPacket[v.size()];
        v.copyInto(res);
        return res;
    }

    private synchronized long nextTimestamp(int increment) {
        // Multiplies wall-clock milliseconds by the clock rate for payload type 0. If the result
        // falls behind lastTimestamp, the last value is reused: with lastTimestamp 1000 and a
        // computed 900, it returns 1000 and moves lastTimestamp to 1640 for an increment of 640.
        long timestamp = System.currentTimeMillis() * (long) RtpConstants.getClockRate(0);
        if (timestamp < lastTimestamp)
            timestamp = lastTimestamp;
        else
            lastTimestamp = timestamp;
        lastTimestamp += increment;
        return timestamp;
    }

    public int[] parseKeys(String sKeys) {
        int key[] = new int[sKeys.length()];
        int index = 0;
        // Upper-casing lets lower-case a to d match KEY_A to KEY_D. Characters not in KEY_CHARS
        // are reported and skipped, so "1a#x" gives {1, 10, 15}.
        String sKeysUpper = sKeys.toUpperCase();
        for (int i = 0; i < sKeysUpper.length(); i++) {
            char c = sKeysUpper.charAt(i);
            boolean found = false;
            int dtmf = -1;
            for (int j = 0; j < KEY_CHARS.length; j++) {
                if (c != KEY_CHARS[j])
                    continue;
                found = true;
                dtmf = j;
                break;
            }

            if (!found) {
                System.err.println("DTMF: cannot find DTMF character for '" + c + "'. Ignoring.");
                continue;
            }
            key[index++] = dtmf;
        }

        // Trims the array to the number of recognised keys.
        int realKey[] = new int[index];
        System.arraycopy(key, 0, realKey, 0, index);
        return realKey;
    }

    public String formatKeys(int keys[]) {
        StringBuffer s = new StringBuffer();
        // Each key must be 0 to 15, otherwise the array access throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++)
            s.append(KEY_CHARS[keys[i]]);

        return s.toString();
    }

    public static final String SOUNDS_PATH = "/prineto/sounds/";
    public static final int KEY_0 = 0;
    public static final int KEY_1 = 1;
    public static final int KEY_2 = 2;
    public static final int KEY_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;
    public static final int KEY_6 = 6;
    public static final int KEY_7 = 7;
    public static final int KEY_8 = 8;
    public static final int KEY_9 = 9;
    public static final int KEY_A = 10;
    public static final int KEY_B = 11;
    public static final int KEY_C = 12;
    public static final int KEY_D = 13;
    public static final int KEY_STAR = 14;
    public static final int KEY_HASH = 15;
    public static final int KEY_COUNT = 16;
    public static final String KEY_SOUND_FILES[] = { "zero.au", "one.au", "two.au", "three.au", "four.au", "five.au", "six.au", "seven.au", "eight.au", "nine.au", "A.au", "B.au", "C.au", "D.au", "star.au", "hash.au" };
    /**
     * 65 to 68, 42 and 35 are the char codes of 'A' to 'D', '*' and '#'.
     */
    public static final char KEY_CHARS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 65, 66, 67, 68, 42, 
        35 };
    public static final int HEADER_SIZE = 24;
    private static final int PACKET_SIZE = 640;
    public int ssrc;
    public RtpComposer packetizer;
    public byte tones[][];
    public byte silence[];
    public long lastTimestamp;

}
