package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Assorted utility methods for extracting data from byte objects. All methods are static.
 * <p>
 * 
 * <li>Methods for converting bytes to numerics and bitstrings.
 * <li>Methods for converting bytes to Java Strings.
 * <li>Methods for converting unsigned bytes/short/int data.
 * <li>Methods for converting dates and times to and from strings and NTP. Uses
 * <i>java.util.Date</i> and <i>java.text.SimpleDateFormat</i>.
 * <li>Methods for rendering hexdumps.
 * <p>
 */
public class ByteUtils {

   /*------------------------- BYTE EXTRACTION ----------------------------*/

   /**
    * Encodes the number as two bytes and stores them in the array starting at offset. The byte
    * order is internet order, with most significant byte first. Range checking (or any other kind
    * of checking) is not applied.
    * 
    * @return the number of bytes inserted at offset.
    */
   public static int writeShort(short i, byte b[], int offset) {
      // The short is widened to int before the shift, but masking to 8 bits discards any sign
      // extension. For example, (short) -2 is stored as 0xFF, 0xFE.
      b[0 + offset] = (byte) ((i >>> 8) & 0xff);
      b[1 + offset] = (byte) ((i >>> 0) & 0xff);
      return 2;
   }

   /**
    * Decodes two bytes starting at offset and returns the value. The byte order is internet order,
    * with most significant bytes first. No shorts in java are unsigned, so the return type is short.
    * Range checking (or any other kind of checking) is not applied. If the length of b is lower than
    * offset+2 an almost certain exception will be thrown.
    */
   public static short readShort(byte b[], int offset) {
      // Bytes are signed, so casting to int sign-extends them. The masks strip the extra bits, so
      // 0xFF, 0xFE reads back as -2 and 0x12, 0x34 as 4660.
      return (short) (((((int) b[0 + offset]) << 8) & 0xff00) | ((((int) b[1 + offset]) << 0) & 0x00ff));
   }

   /**
    * Decodes four bytes starting at offset and returns the value. The byte order is internet order,
    * with most significant bytes first. Integers in Java is signed and 32 bits. Range checking (or
    * any other kind of checking) is not applied. If the length of b is lower than offset+4 an almost
    * certain exception will be thrown.
    */
   public static int readInt(byte b[], int offset) {
      // Each byte is masked after the shift for the same sign-extension reason. For example, 0x00,
      // 0x00, 0x01, 0x00 reads as 256.
      return (((((int) b[0 + offset]) << 24) & 0xff000000)) | (((int) b[1 + offset] << 16) & 0x00ff0000)
            | (((int) b[2 + offset] << 8) & 0x0000ff00) | (((int) b[3 + offset] << 0) & 0x000000ff);
   }

   /**
    * Inserts four bytes at offset in b and returns the number of bytes written. The byte order is
    * internet order, with most significant bytes first. Range checking (or any other kind of
    * checking) is not applied. If the length of b is lower than offset+4 an almost certain exception
    * will be thrown.
    */
   public static int writeInt(int value, byte b[], int offset) {
      b[0 + offset] = (byte) ((value >>> 24) & 0xff);
      b[1 + offset] = (byte) ((value >>> 16) & 0xff);
      b[2 + offset] = (byte) ((value >>> 8) & 0xff);
      b[3 + offset] = (byte) ((value >>> 0) & 0xff);
      return 4;
   }

   /**
    * Encodes a string preceded by a length which fits in one byte (hence maximum 255 characters
    * long). Each character is truncated to its low byte.
    * 
    * @return the offset just after the written string.
    */
   public static int writeString(StringBuffer buf, byte b[], int offset) {
      int ix = offset;
      // Only the low 8 bits of the length reach the prefix byte, so strings must stay at 255
      // characters or fewer to be read back whole.
      int leng = buf.length(); // should not be >255
      b[ix++] = (byte) leng;
      for (int i = 0; i < buf.length(); ++i) {
         // Characters above 0xFF keep only their low byte.
         b[ix + i] = (byte) buf.charAt(i);
      }
      // With offset 10 and "abc", the prefix goes to 10, the characters to 11..13, and 14 is
      // returned.
      return ix + buf.length();
   }

   /**
    * Decodes a string preceded by a byte (unsigned) describing the length, and appends it to buf.
    * Each byte is cast to a char. The offset is the offset of the length indicator.
    * 
    * @return the offset just after the length indicator; buf contains the string.
    */
   public static int readString(StringBuffer buf, byte b[], int offset) {
      // The mask makes the prefix an unsigned count from 0 to 255.
      int length = (0xff & b[offset++]);
      for (int i = 0; i < length; ++i) {
         buf.append((char) b[offset + i]);
      }
      // Returns the position just after the length byte, not after the string. To skip the string,
      // callers add the appended length: offset 10 with length 3 returns 11, and the next field
      // starts at 14.
      return offset;
   }

   /**
    * Nicer interface to <code>new String(buf,offset,length)</code>
    * 
    * @see {@link #writeString(StringBuffer,byte[],int) }
    *      {@link #readString(StringBuffer,byte[],int) }}
    */
   public static String bytesToString(byte buf[], int offset, int length) {
      // Decodes with the platform default charset.
      return new String(buf, offset, length);
   }

   /**
    * Copies bytes from a string starting at startOffset and up to, but not including endOffset. The
    * bytes are inserted at offset in b. The string is converted with the default encoding.
    */
   public static void copyStringBytes(String s, int startOffset, int endOffset, byte b[], int offset) {
      // The offsets index the encoded bytes, not characters. With a multi-byte default charset the
      // two differ.
      System.arraycopy(s.getBytes(), startOffset, b, offset, endOffset - startOffset);
   }

   /**
    * Writes a long as an eight byte sequence, most significant byte first. No range checking is
    * performed.
    * 
    * @see {@link #readShort(byte[],int) }
    * @return number of bytes inserted at offset.
    */
   public static int writeLong(long value, byte b[], int offset) {
      b[offset] = (byte) (0xff & (value >>> 56));
      b[offset + 1] = (byte) (0xff & (value >>> 48));
      b[offset + 2] = (byte) (0xff & (value >>> 40));
      b[offset + 3] = (byte) (0xff & (value >>> 32));
      b[offset + 4] = (byte) (0xff & (value >>> 24));
      b[offset + 5] = (byte) (0xff & (value >>> 16));
      b[offset + 6] = (byte) (0xff & (value >>> 8));
      b[offset + 7] = (byte) (0xff & (value >>> 0));
      return 8;
   }

   /**
    * Reads an 8 byte (64 bit) signed integer. Java longs are signed so a number above 2^63-1 will
    * wrap around when converted to a long. For instance 0xFFFFFFFFFFFFFFFF (2^64-1) will read out as
    * -1 (two's complement).
    */
   public static long readLong(byte b[], int offset) {
      // In Java, & binds tighter than |, so each shift is masked before the results are combined.
      return (((long) b[offset]) << 56) & 0xff00000000000000L | (((long) b[offset + 1]) << 48)
            & 0x00ff000000000000L | (((long) b[offset + 2]) << 40) & 0x0000ff0000000000L
            | (((long) b[offset + 3]) << 32) & 0x000000ff00000000L | (((long) b[offset + 4]) << 24)
            & 0x00000000ff000000L | (((long) b[offset + 5]) << 16) & 0x0000000000ff0000L
            | (((long) b[offset + 6]) << 8) & 0x000000000000ff00L | (((long) b[offset + 7]) << 0)
            & 0x00000000000000ffL;
   }

   /**
    * Casts from signed byte to unsigned byte where the unsigned byte is a short. (unsignedByte((byte)
    * 0xff) == 255)
    */
   public static short unsignedByte(byte b) {
      return ((short) (b & 0xff));
   }

   /** Fit number into unsigned 16 bit value. (unsignedShort((short) 32768) == 32768) */
   public static int unsignedShort(short s) {
      return (s & 0xffff);
   }

   /** Fit number into unsigned 32 bit value. (unsignedInt(1 << 31) == 2^31) */
   public static long unsignedInt(int n) {
      return (n & 0xffffffffL);
   }

   /**
    * Convert an int32 to readable 4-byte tuple. This does NOT look up hostnames, it is the raw IP
    * address in string form.
    */
   public static String intToIpAddress(int i) {
      String addr = "";
      for (int shift = 32 - 8; shift >= 0; shift -= 8) {
         addr += ((i >>> shift) & 0xff);
         // The dot is only added between octets, never after the last one.
         if (shift > 0)
            addr += ".";
      }
      return addr;
   }

   /**
    * Creates from the first 4 bytes of the array, containing an IP address, a readable string of 4
    * unsigned decimals, example (127.0.0.1). The first byte becomes the first in the string.
    */
   public static String readIpAddress(byte ab[]) {
      return intToIpAddress(readInt(ab, 0));
   }

   /**
    * Parses a readable dotted string (like "127.0.0.1") into its unsigned 32 bit value. Returns -1
    * if the string does not consist of four parts.
    */
   public static long ipAddressToLong(String ipAddress) {
      long addr = 0;
      // StringTokenizer treats consecutive dots as one delimiter, so empty parts are not counted.
      StringTokenizer st = new StringTokenizer(ipAddress, ".", false);
      int leng = st.countTokens();
      if (leng != 4) {
         return -1;
      }
      while (st.hasMoreTokens()) {
         addr += Math.abs(Integer.parseInt(st.nextToken())) * Math.pow(256, --leng);
      }
      return addr;
   }

   /**
    * Returns a string in human readable form representing a byte as a binary number with the most
    * significant digit left.
    */
   public static String byteToBitString(byte b) {
      // The leading "" turns the expression into string concatenation; without it the first two
      // bytes would be added numerically. (byte) 5 gives "00000101".
      return ((byte) ((b >> 7) & 1)) + "" + (byte) ((b >> 6) & 1) + (byte) ((b >> 5) & 1)
            + (byte) ((b >> 4) & 1) + (byte) ((b >> 3) & 1) + (byte) ((b >> 2) & 1) + (byte) ((b >> 1) & 1)
            + (byte) ((b >> 0) & 1);
   }

   /** Calls byteToBitString for each byte denoted by i */
   public static String intToBitString(int i) {
      // Octets are separated by '-'; the value 1 gives "00000000-00000000-00000000-00000001".
      return byteToBitString((byte) ((i >>> 24) & 0xff)) + "-"
            + byteToBitString((byte) ((i >>> 16) & 0xff)) + "-"
            + byteToBitString((byte) ((i >>> 8) & 0xff)) + "-"
            + byteToBitString((byte) ((i >>> 0) & 0xff));
   }

   /**
    * Splits a long into its 8 bytes and calls the byte converter for each of them. Returns a String
    * in human readable form of the value as a binary number with the most significant digit left.
    */
   public static String longToBitString(long s) {
      return byteToBitString((byte) ((s >>> 56) & 0xff)) + "-"
            + byteToBitString((byte) ((s >>> 48) & 0xff))
            + "-" + byteToBitString((byte) ((s >>> 40) & 0xff)) + "-"
            + byteToBitString((byte) ((s >>> 32) & 0xff))
            + "-" + byteToBitString((byte) ((s >>> 24) & 0xff)) + "-"
            + byteToBitString((byte) ((s >>> 16) & 0xff))
            + "-" + byteToBitString((byte) ((s >>> 8) & 0xff)) + "-"
            + byteToBitString((byte) ((s >>> 0) & 0xff));
   }

   /*------------------------- STRINGS ----------------------------*/

   /**
    * Returns the trimmed text between the first ':' and the last '$', or an empty string if there is
    * no ':' or the last '$' is not after position 1.
    */
   public static String substringBetweenColonAndDollar(String s) {
      // indexOf returns -1 when there is no colon, so from == 0 marks that case.
      int from = s.indexOf(":") + 1;
      int to = s.lastIndexOf("$");
      // A '$' at position 0 or 1 also gives "". "$Id: x $" gives "x".
      if (from == 0 || to <= 1) {
         return "";
      }
      // If the last '$' comes before the first ':', substring throws
      // StringIndexOutOfBoundsException.
      return s.substring(from, to).trim();
   }

   /*------------------- TIME -----------------------------*/

   /**
    * Return a string representing the time given as a 24 hour clock. Uses colon as separator. Example
    * hours:minutes:seconds where hours is 0...23. If the time of day passed is &gt; milliseconds in a
    * day, then the value is reduced to modulo milliseconds in a day.
    * <p>
    * <b>Example:</b> <code>
    * System.out.println( ByteUtils.formatTimeOfDay(8*60*60*1000+1000));  // returns "08:00:01"
    * </code>
    * 
    * @param millisOfDay milliseconds since start of day (00:00.000)
    */
   public static String formatTimeOfDay(int millisOfDay) {
      StringBuffer sb = new StringBuffer();
      // % keeps the sign of its operand, so the input must be non-negative. Milliseconds below one
      // second are dropped. 90061000 (25h 1m 1s) gives "01:01:01".
      int hour = (millisOfDay % (1000 * 60 * 60 * 24)) / (60 * 60 * 1000);
      int min = (millisOfDay % (1000 * 60 * 60)) / (60 * 1000);
      int sec = (millisOfDay % (1000 * 60)) / (1000);

      sb.append(hour < 10 ? "0" : "").append(hour).append(':');
      sb.append(min < 10 ? "0" : "").append(min).append(':');
      sb.append(sec < 10 ? "0" : "").append(sec);
      return sb.toString();
   }

   /**
    * Returns the milliseconds for a timestring of the format "00:00:00" where the string delimiter is
    * ":"
    * <p>
    * 
    * @return -1 on error, otherwise milliseconds of day (0...24*60*60*1000-1). Hours, minutes and
    *         seconds in the delimited string are reduced modulo.
    *         <p>
    *         <b>Example:</b> <code>
    * int millis = ByteUtils.parseTimeOfDay("08:01:02");
    * System.out.println(millis); // result: 28862000
    * </code>
    *         <p>
    *         See also formatTimeOfDay.
    * 
    */
   public static int parseTimeOfDay(String value) {
      int ii = -1;
      // Only the length and the colon positions are checked. Non-numeric parts throw
      // NumberFormatException instead of returning -1.
      if (value != null && value.length() == 8 // like 00:00:00
            && value.indexOf(':') == 2 && value.lastIndexOf(':') == 5) {
         // modulo: 25:61:00 becomes 01:01:00
         ii = 3600000 * (Integer.parseInt(value.substring(0, 2)) % 24) + // hour
               60000 * (Integer.parseInt(value.substring(3, 5)) % 60) + // min
               1000 * (Integer.parseInt(value.substring(6, 8)) % 60) // sec
         ;
      }
      return ii;
   }

   /**
    * Returns a string representing a timestamp in HTTP date format in GMT, formatted as
    * "E, dd MMM yyyy HH:mm:ss z" e.g "Sun, 06 Nov 1994 08:49:37 GMT".
    */
   public static String formatHttpDate(Date d) {
      TimeZone tz = TimeZone.getTimeZone("GMT");
      // Locale.US keeps day and month names in English whatever the default locale. A new
      // formatter is built on every call, so no formatter instance is shared between callers.
      SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
      sdf.setTimeZone(tz);
      return sdf.format(d);
   }

   /**
    * Returns a String denoting the Date and time in local time-zone, without the time-zone name.
    * 
    * @return String denoting a Date in local time-zone. e.g."2004-03-25 23:00:59"
    * @see #formatDateTimeWithZoneFlag(Date, boolean)
    * @see #formatDateTimeWithOptions(Date, boolean, boolean)
    */
   public static String formatDateTime(Date d) {
      return formatDateTimeWithOptions(d, true, false);
   }

   /**
    * See {@link #formatDateTimeWithOptions(Date, boolean,boolean) }
    */
   public static String formatDateTimeWithZoneFlag(Date d, boolean showTimeZone) {
      return formatDateTimeWithOptions(d, true, showTimeZone);
   }

   /**
    * Returns a String denoting the Date in local time-zone.
    * 
    * @return String denoting a Date in local time-zone, e.g."2004-03-25 11:45:11 central european
    * standard time"
    */
   public static String formatDateTimeWithOptions(Date d, boolean showTime, boolean showTimeZone) {
      // Formats in the JVM default zone at call time.
      TimeZone tz = TimeZone.getDefault();
      // a MET default zone with an offset other than one hour is replaced by ECT
      if (tz.getID().compareTo("MET") == 0 && tz.getRawOffset() != 3600000)
         tz = TimeZone.getTimeZone("ECT");

      // The cast requires the default locale's date-time format to be a SimpleDateFormat, or a
      // ClassCastException is thrown. The locale still decides how zone names are spelled.
      SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
      String arg = "yyyy-MM-dd";
      if (showTime) {
         if (showTimeZone) {
            arg += " HH:mm:ss zzzz";
         } else {
            arg += " HH:mm:ss";
         }
      }
      // The applied pattern fully replaces the locale's own layout.
      dateFormat.applyPattern(arg);
      dateFormat.setTimeZone(tz);
      return dateFormat.format(d);
   }

   /**
    * Returns a string representing the time given as a 24 hour clock. Uses colon as separator.
    * 
    * @see {@link #formatTimeWithZoneFlag(Date,boolean) }
    * @see {@link #formatTimeWithOptions(Date,boolean, boolean) }
    */
   public static String formatTimeOnly(Date d) {
      return formatTimeWithZoneFlag(d, false);
   }

   /** See {@link #formatTimeWithOptions(Date, boolean,boolean) }. */
   public static String formatTimeWithZoneFlag(Date d, boolean showTimeZone) {
      // Seconds are always kept on this path.
      return formatTimeWithOptions(d, showTimeZone, false);
   }

   /**
    * Returns a string representing the time given as a 24 hour clock in the default time-zone. Uses
    * colon as separator.
    * 
    * @param d date to format
    * @param showTimeZone append time zone information (long format); seconds are then always shown
    * @param dropSeconds drop seconds (default is to show seconds)
    * @see #formatTimeOnly(Date)
    * @see #formatTimeWithZoneFlag(Date, boolean)
    */
   public static String formatTimeWithOptions(Date d, boolean showTimeZone, boolean dropSeconds) {
      TimeZone tz = TimeZone.getDefault();
      // a MET default zone with an offset other than one hour is replaced by ECT
      if (tz.getID().compareTo("MET") == 0 && tz.getRawOffset() != 3600000)
         tz = TimeZone.getTimeZone("ECT");

      SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
      // showTimeZone takes precedence, so dropSeconds has no effect when a zone is shown.
      if (showTimeZone) {
         dateFormat.applyPattern("HH:mm:ss zzzz");
      } else if (dropSeconds) {
         dateFormat.applyPattern("HH:mm");
      } else {
         dateFormat.applyPattern("HH:mm:ss");
      }
      dateFormat.setTimeZone(tz);

      return dateFormat.format(d);
   }

   /**
    * Prepends a "0" to a one character string; other strings are returned unchanged.
    */
   public static String padToTwoDigits(String i) {
      // Empty strings are returned unchanged, and null throws NullPointerException.
      return (i.length() == 1) ? "0" + i : i;
   }

   /** Joins a string with a blank as a delimiter */
   public static String joinWithSpaces(String str[]) {
      if (str == null || str.length == 0)
         return "";
      String retVal = "";
      for (int i = 0; i < str.length; ++i) {
         // Every element gets a leading blank, and the trim removes the first one; {"a", "b"}
         // gives "a b". The trim also strips blanks at the outer ends of the first and last
         // elements. Null elements appear as "null".
         retVal += " " + str[i];
      }
      return retVal.trim(); // skip leading blank
   }

   /*------------------- HEXDUMP -----------------------------*/

   /**
    * Prints a hexdump with 16 bytes per line to System.err. See
    * {@link #writeHexDump(byte[], OutputStream ).}
    */
   public static void printHexDump(byte b[]) {
      ByteUtils.writeHexDump(b, System.err);
   }

   /**
    * Writes a 16 bytes per line hexdump of the given buffer. The hexdump has 2 parts: A column of hex
    * values separated by a space, and an ascii column.
    * 
    * @param b byte array to work with
    * @param os output stream to write to. If set to null, System.err is used
    */
   public static void writeHexDump(byte b[], OutputStream os) {
      InputStream ins = new ByteArrayInputStream(b);
      writeHexDumpStream(ins, os);
   }

   /**
    * Prints a 16 bytes per line hexdump to System.err from bytes starting at offset to given length.
    * 
    * @see #printHexDump(byte[])
    * @param b byte array to work with
    * @param offset offset in b[] to start writing from
    * @param length number of bytes to work on
    */
   public static void printHexDumpRange(byte[] b, int offset, int length) {
      ByteUtils.writeHexDumpRange(b, offset, length, System.err);
   }

   /**
    * Writes a 16 bytes per line hexdump from bytes starting at offset to given length.
    * 
    * @see #printHexDump(byte[])
    * @param b byte array to work with
    * @param offset offset in b[] to start writing from
    * @param length number of bytes to work on
    * @param os output stream to write to. If set to null, System.err is used
    */
   public static void writeHexDumpRange(byte[] b, int offset, int length, OutputStream os) {
      InputStream ins = new ByteArrayInputStream(b, offset, length);
      writeHexDumpStream(ins, os);
   }

   /**
    * Writes a 16 bytes per line hexdump from a given stream to System.err. The stream is exhausted.
    * 
    * @see {@link #writeHexDumpStream(InputStream, OutputStream) }
    */
   public static void printHexDumpStream(InputStream ins) {
      writeHexDumpStream(ins, System.err);
   }

   /**
    * Writes a 16 bytes per line hexdump from a given stream to given stream. The stream is exhausted.
    * 
    * @param ins stream to work on. The stream is read while bytes are available.
    * @param os sink for output. If os is set to null, then System.err is used. If the outputstream
    *           is not an instance of PrintStream (the method relies on println() for linebreaking)
    *           it will be wrapped in a PrintStream.
    */
   public static void writeHexDumpStream(InputStream ins, OutputStream os) {
      // 80 blanks cover the widest padding needed, 3 * 16 = 48.
      final String blanks = "                                                                                ";
      final String spc = "  ";
      final String delim = "|";
      try {
         PrintStream ps = null;
         if (os != null) {
            if (os instanceof PrintStream) {
               ps = (PrintStream) os;
            } else {
               ps = new PrintStream(os);
            }
         } else {
            ps = System.err;
         }
         int i = 0;
         // available() is the remaining count for a ByteArrayInputStream. Other streams may report
         // 0 before their end, which ends the dump early.
         while (ins.available() > 0) {
            i = 0;
            StringBuffer hex = new StringBuffer();
            StringBuffer ascii = new StringBuffer();
            ascii.append(spc).append(delim).append(spc);
            while (i < 16 && ins.available() > 0) {
               byte by = (byte) ins.read();
               String s = Integer.toHexString((by) & 0xFF).toUpperCase();
               hex.append(' ');
               if (s.length() == 1) {
                  hex.append('0');
               }
               hex.append(s);
               // Only letters and digits appear in the ascii column; spaces and punctuation also
               // become '.'.
               if (Character.isLetterOrDigit((char) by)) {
                  ascii.append(((char) by));
               } else {
                  ascii.append('.');
               }
               ++i;
            }
            // pad a short last line so the ascii column lines up
            if (i < 16) {
               // Each byte takes three characters, " XX". A line with 10 bytes gets 18 blanks.
               hex.append(blanks.substring(0, 3 * (16 - i)));
            }
            hex.append(ascii.toString());
            ps.println(hex.toString());
         }
      } catch (Exception e) {
         // Any exception ends the dump; lines already printed stay written.
         System.err.println("Error when dumping data");
      }
   }

   /*-----------------------------------------NTP---------------------------------*/

   /**
    * Returns a 64 bit fixed point NTP timestamp for the given Java time in milliseconds. The upper 32
    * bits hold the seconds since January 1, 1900 00:00:00 GMT, the lower 32 bits hold the fraction
    * of a second.
    * 
    * @see #fromNtpTime(long)
    */
   public static long toNtpTime(long date) {
      // 2208988800 seconds lie between 1/1/1900 and 1/1/1970
      long ntpSec = 2208988800L + (date / 1000); // seconds since january 1, 1900
      // The remainder scaled by 2^32 and later divided by 1000 gives the fraction in units of
      // 2^-32 seconds. A date of 1500 ms gives seconds 2208988801 and fraction 0x80000000.
      long ntpMil = (date % 1000) << 32;
      // Only the low 32 bits of the seconds survive the shift, so seconds past 2^32-1 wrap around.
      return (ntpSec << 32) | (Math.round(ntpMil / 1000.0));
   }

   /**
    * Converts back from a 64 bit fixed point NTP timestamp (seconds since 1900 in the upper 32 bits,
    * fraction of a second in the lower 32 bits) to Java time in milliseconds.
    * 
    * @see #toNtpTime(long)
    */
   public static long fromNtpTime(long n) {
      // >> on a long sign-extends, so the mask keeps the seconds unsigned.
      long nts = (n >> 32) & 0x00000000FFFFFFFFL; // seconds
      long jts = nts - 2208988800L; // java-seconds
      long ntf = n & 0x00000000FFFFFFFFL; // fraction

      // Dividing by 2^32 turns the fraction into a share of a second. 0x80000000 gives 500 ms, so
      // toNtpTime(1500) converts back to 1500.
      return 1000 * jts + Math.round(1000.0 * ntf / 4294967296.0);
   }

}
