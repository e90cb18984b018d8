/*
 * Wraps a native video decoder instance identified by an integer handle, which the constructor
 * obtains and flush releases. Packets enter through fromPacket. With payload 96 they go through a
 * FrameAggregator, which groups them into frames and calls back into decodeList; otherwise each
 * packet's bytes go straight to the native decode call. The remaining methods forward frame
 * output, size queries and recoding to native calls for the same handle.
 */
package unnamed;

import prineto.nativeinterface.Buffer;
import prineto.nativeinterface.VideoDecoderNative;
import prineto.util.OS;

public class NativeVideoDecoder extends VideoDecoderNative implements ChunkSink
{
  public static final int MODE_NORMAL = 0;
  public static final int MODE_ALT = 1;

  /**
   * A value of -1 means there is no native instance; flush resets the handle to -1, and available
   * returns it unchanged.
   */
  public int handle = -1;

  private boolean useSplitter = false;
  private FrameAggregator splitter;

  public NativeVideoDecoder(int width, int height, int codec, int payload)
  {
    // Every branch of the platform check sets 0, so the default of 1 remains only on platforms
    // that match none of the checks.
    int codecMode = 1;

    if (OS.isWindows()) codecMode = 0;
    else if (OS.isLinux()) codecMode = 0;
    else if (OS.isMacintosh()) codecMode = 0;

    boolean isJava1 = true;
    String v = System.getProperty("java.version");
    // Keeps at most the first three characters. isJava1 is cleared when OS.isPocketPC is true or
    // when that prefix parses below 1.3, and it is kept when the prefix does not parse.
    v = v.substring(0, Math.min(3, v.length()));

    if (OS.isPocketPC()) isJava1 = false;
    else
    {
      try
      {
        if (v != null && Float.valueOf(v).floatValue() < 1.3F) isJava1 = false;
      }
      catch (NumberFormatException ex)
      {
        // unparsable version string: keep the default
      }
    }

    handle = VideoDecoderNative.initialize(width, height, codec, payload, codecMode, isJava1);

    // Payload 96 sends packets through a FrameAggregator that calls back into decodeList; every
    // other payload is decoded one packet at a time.
    if (payload == 96)
    {
      useSplitter = true;
      splitter = new FrameAggregator(this);
    }
  }

  public int decodeList(byte[][] data, int[] offsets, int[] lengths, int count, int width, int height)
  {
    return decodelist(data, offsets, lengths, count, width, height, handle);
  }

  public int fromPacket(RtpPacket packet)
  {
    if (useSplitter)
    {
      return splitter.addPacket(packet);
    }

    // Passes the bytes from the stream position up to its count, so a block header reaches the
    // decoder as well; the aggregated path skips 4 bytes.
    return decode
        (packet.marker, packet.payloadStream.getBuffer(), packet.payloadStream.getPosition(),
         packet.payloadStream.getCount() - packet.payloadStream.getPosition(), packet.timestamp,
         packet.sequenceNumber, handle);
  }

  public int writeChunk(Object data, int offset, int length)
  {
    // Only a ByteBuffer reaches the native call; anything else prints a message and returns 0.
    if (data instanceof java.nio.ByteBuffer)
    {
      return getFrame(data, offset, length, handle);
    }
    else
    {
      System.out.println("VideoDecoder.getFrame, invalid buffer format!");
    }
    return 0;
  }

  public int readChunk(Object dest, int format, int mode)
  {
    if (dest instanceof java.nio.ByteBuffer)
    {
      // A ByteBuffer takes the general frame call, with mode mapped through getRGBFormat; any
      // other destination uses the RGB-specific native call.
      return getFrame(dest, format, getRGBFormat(mode), handle);
    }
    return getRGBFrame(dest, format, mode, handle);
  }

  public int writeSlice(Object data, int mode)
  {
    System.out.println("VideoDecoder.getMacFrame called! This method will be removed!");
    if (data instanceof java.nio.ByteBuffer)
    {
      return getFrame(data, mode, 5, handle);
    }
    else
    {
      return getMacFrame(data, mode, handle);
    }
  }

  public int prepare(Object data)
  {
    return getYUVFrame(data, handle);
  }

  public int size()
  {
    return getTimestamp(handle);
  }

  public int position()
  {
    return nextFrame(handle);
  }

  public int capacity()
  {
    return getFrameWidth(handle);
  }

  public int remaining()
  {
    return getFrameHeight(handle);
  }

  public void flush()
  {
    // Releases the native instance only once; later calls find handle at -1 and skip remove.
    if (handle != -1) remove(handle);
    handle = -1;
  }

  public int writeBuffer(Buffer toConvert)
  {
    // Recodes without asking for a key frame.
    return recodeFrame(toConvert, false);
  }

  public int recodeFrame(Buffer toConvert, boolean keyframe)
  {
    return recodeFrameIntoH261(toConvert, keyframe, handle);
  }

  public int available()
  {
    return handle;
  }
}
