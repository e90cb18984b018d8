package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A recording file's records written and read back.
 */
public class RecordingFormatTest {

  @Test
  public void headerRoundTrip() {
    VcrHeader header = new VcrHeader();
    header.control = true;
    header.type = 2;
    header.channels = 2;
    header.wherePort = 65447;
    header.whereAddress = 0x7f000001;
    header.when = 1234567890123L;
    header.marks = new int[] { 7, -9 };
    header.xId = "abc";
    byte[] data = header.toBytes();
    VcrHeader read = new VcrHeader();
    assertEquals(data.length, read.parse(data, 0));
    assertTrue(read.control && read.extended);
    assertEquals(2, read.type);
    assertEquals(65447, read.wherePort);
    assertEquals(0x7f000001, read.whereAddress);
    assertEquals(1234567890123L, read.when);
    assertArrayEquals(new int[] { 7, -9 }, read.marks);
    assertEquals("abc", read.xId);
    data[0] = 'X';
    assertEquals(-1, read.parse(data, 0));
  }

  @Test
  public void fileEndingInsideTheMarksIsRejected() throws Exception {
    VcrHeader header = new VcrHeader();
    header.channels = 2;
    header.marks = new int[] { 0, 1 };
    header.xId = "abc";
    byte[] data = header.toBytes();
    java.io.File file = java.io.File.createTempFile("vcrhead", ".rtp");
    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw");
    raf.write(data, 0, 24);
    raf.seek(0);
    assertEquals(-1, new VcrHeader().readFrom(raf));
    raf.close();
    file.delete();
  }

  @Test
  public void packetHeaderAndIndexEntryRoundTrip() {
    PacketHeader packet = new PacketHeader();
    packet.channel = 3;
    packet.length = 172;
    packet.timeDelta = 40000;
    PacketHeader readPacket = new PacketHeader();
    readPacket.readFrom(packet.toBytes(), 0);
    assertEquals(3, readPacket.channel);
    assertEquals(172, readPacket.length);
    assertEquals(40000, readPacket.timeDelta);

    IndexEntry entry = new IndexEntry();
    entry.timeDelta = 5000;
    entry.offset = 1L << 33;
    IndexEntry readEntry = new IndexEntry();
    readEntry.readFrom(entry.toBytes(), 0);
    assertEquals(5000, readEntry.timeDelta);
    assertEquals(1L << 33, readEntry.offset);
  }
}
