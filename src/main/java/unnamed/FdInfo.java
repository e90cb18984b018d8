/*
 * Holds data and settings for one fd: a raw byte array, chunk size, start and end positions, name
 * bytes, MIME type and an ordered Vector of unsigned 16-bit values.
 */
package unnamed;

import java.util.Vector;

/** Container for FD information. **/

public class FdInfo {

  public Vector sortedValues;
  public byte[] data;
  public byte fd;
  public int chunkSize;
  public long start;
  public long end;
  public byte nameBytes[];
  public String mimeType;

  public FdInfo() {
    sortedValues = new Vector();
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setFd(byte fd) {
    this.fd = fd;
  }

  public void setChunkSize(int chunkSize) {
    this.chunkSize = chunkSize;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  // Inserts the value keeping the list sorted by unsigned value.
  public synchronized void addSorted(short value) {
    // Masking with 65535 sorts the shorts as unsigned, so -1 counts as 65535 and lands after 100.
    // The scan runs from the tail and inserts after the last smaller value, so a duplicate goes in
    // front of its equals; an empty list takes the value at index 0.
    int value2 = value & 65535;
    for (int i = sortedValues.size()-1; i >= 0; i--) {
      int value1 = ((Short)sortedValues.elementAt(i)).shortValue() & 65535;
      if (value1 < value2) {
        sortedValues.insertElementAt(new Short(value), i+1);
        return;
      }
    }
    sortedValues.insertElementAt(new Short(value), 0);
  }


  public String toString() {
    return "FDInfo " + (fd & 255);
  }

}
