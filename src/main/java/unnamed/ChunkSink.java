/*
 * Declares a sink for data chunks that accepts RTP packets, objects, slices or native buffers, and
 * reports size, position, capacity, remaining and available space, with flush.
 */
package unnamed;

import prineto.nativeinterface.Buffer;

public interface ChunkSink {

    public int fromPacket(RtpPacket rp);

    public int writeChunk(Object data, int offset, int len);

    public int readChunk(Object data, int offset, int len);

    public int writeSlice(Object data, int len);

    public int prepare(Object data);

    public int size();

    public int position();

    public int capacity();

    public int remaining();

    public void flush();

    public int writeBuffer(Buffer b);

    public int available();

}

// eof
