package prineto.agent.audio.device;

import java.io.IOException;

import prineto.agent.audio.event.AudioEventListener;

/**
 * The part of the audio system that records, encodes, decodes and plays
 * audio: the sources heard from the network, the send path and the clips.
 */
public interface AudioDevice
{
    /**
     * The playout state of one source heard from the network, keyed by its
     * id (the RTP SSRC).
     */
    public static class Source
    {
        public int id;
        /** The playout channel, -1 while none is allocated. */
        public int channel = -1;
        public boolean enabled;
        public Object entry;
        public int packetsSent;
        /** Set when a packet is heard, cleared by the activity poll. */
        public boolean heard;
        public boolean active;
        /** 1 for public audio, 2 for private audio, 0 when inactive. */
        public int type;
        public int level;
    }

    /**
     * Carries the packets the device produces to the network.
     */
    public interface SendTransport
    {
        public void sendData(byte[] data, int offset, int length);

        public void sendCtrl(byte[] data, int offset, int length);

        public void setThreadPriority(int priority);
    }

    /**
     * Audio data the device plays or records into.
     */
    public interface AudioClip
    {
        public int read(byte[] buffer, int offset, int length);

        public boolean write(byte[] buffer, int offset, int length);

        public void close();

        public boolean isLooping();

        /** Starts reading from the beginning again. */
        public void rewind();

        /** Drops the content, so recording starts afresh. */
        public void clear();
    }

    public void open() throws IOException;

    public void close() throws IOException;

    public boolean isOpen();

    public boolean setSendEnabled(boolean enable);

    public boolean setReceiveEnabled(boolean enable);

    public void setSendTransport(SendTransport transport);

    public boolean hasProperty(String key);

    public Object setProperty(String key, Object value);

    public Object getProperty(String key);

    public boolean getBooleanProperty(String key);

    public Source openSource(int id);

    public Source findSource(int id);

    public Source[] getSources();

    public boolean hasSource(int id);

    public void stopSource(int id);

    public void setSourceEnabled(boolean enabled, int id);

    public boolean isSourceEnabled(int id);

    public void receiveRtp(int id, byte[] data, int offset, int length);

    public int getOutputLevel(int channel);

    public int getInputLevel();

    public void selectCodec(int bitrate);

    public int getSendBitrate();

    public boolean supportsBitrateControl();

    public String[] getDeviceNames();

    public void playClip(AudioClip clip);

    public void stopClip(AudioClip clip);

    public boolean isClipPlaying(AudioClip clip);

    public void recordClip(AudioClip clip);

    public boolean isRecording(AudioClip clip);

    public void stopRecording();

    public void addEventListener(AudioEventListener listener);

    public void removeEventListener(AudioEventListener listener);

    public void dump(StringBuffer out, String prefix);

    public void dispose();
}
