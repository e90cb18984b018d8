/*
 * Holds RTP and RTCP constants: RTCP packet type codes, media type names, numbered payload types
 * and two 128-entry tables, indexed by the 7-bit payload type, that give each type's name and
 * clock rate. The static initializer fills every entry of both tables, and getPayloadName and
 * getClockRate return null or -1 only for numbers outside 0 to 127. The composer multiplies these
 * clock rates by times in milliseconds, so each rate is in RTP ticks per millisecond.
 * getMediaIndex matches media names by reference against interned constants.
 */
package unnamed;

public class RtpConstants
{
  public static final int RTP_VERSION = 2;
  public static final int FIXED_HEADER_LENGTH = 12;
  public static final int BUFFER_SIZE = 1024;
  public static final int MAX_PACKET_SIZE = 65536;
  public static final int BYTE_MASK = 255;
  public static final int REPORT_INTERVAL_MS = 3000;
  public static final int MAX_PAYLOAD_TYPE_VALUE = 100;
  public static final int PROTOCOL_VERSION_2 = 2;
  /**
   * Values written to an RTCP packet's type field: sender report, receiver report, SDES, BYE and
   * APP, with 205 used here for control feedback packets.
   */
  public static final int RTCP_SR_TYPE = 200;
  public static final int RTCP_RR_TYPE = 201;
  public static final int RTCP_SDES_TYPE = 202;
  public static final int RTCP_BYE_TYPE = 203;
  public static final int RTCP_APP_TYPE = 204;
  public static final int RTCP_FEEDBACK_TYPE = 205;
  public static final int CODE_0 = 0;
  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4 = 4;
  public static final int CODE_5 = 5;
  public static final int CODE_6 = 6;
  public static final int CODE_7 = 7;
  public static final int CODE_8 = 8;
  public static final int CODE_9 = 9;
  public static final int CODE_ZERO_ALT = 0;
  public static final int CODE_ONE_ALT = 1;
  public static final double SCALE_FIVE = 5.0D;
  public static final double SCALE_QUARTER = 0.25D;
  public static final double SCALE_THREE_QUARTERS = 0.75D;
  public static final double SCALE_SIXTEENTH = 0.0625D;
  /**
   * Interned so that getMediaIndex can compare by reference; an equal string that isn't interned
   * matches nothing and makes it throw.
   */
  public static final String MEDIA_AUDIO = "audio".intern();
  public static final String MEDIA_VIDEO = "video".intern();
  public static final String MEDIA_MULTISENDER_VIDEO = "multisendervideo".intern();
  public static final String MEDIA_WEB = "web".intern();
  public static final String MEDIA_MSTAR_CONTROL = "mstarcontrol".intern();
  public static final String MEDIA_WB_RELIABLE = "wbreliable".intern();
  public static final String MEDIA_WB_BEST_EFFORT = "wbbesteffort".intern();
  public static final String MEDIA_CHAT = "chat".intern();
  public static final String MEDIA_CB = "cb".intern();
  /** Channel ids of recorded packets: RTP and RTCP. */
  public static final Integer FROM_CHANNEL_ID = new Integer(0);
  public static final Integer TO_CHANNEL_ID = new Integer(1);
  public static final int OPTION_NONE = 0;
  public static final int OPTION_FIRST = 1;
  public static final int OPTION_SECOND = 2;
  public static final int MODE_NONE = 0;
  public static final int MODE_FIRST = 1;
  public static final Integer INTEGER_ZERO = new Integer(0);
  public static final Integer INTEGER_ONE = new Integer(1);
  public static final Integer INTEGER_TWO = new Integer(2);
  public static final int MIN_INT_SENTINEL = -2147483648;
  public static final int INVALID_INDEX = -1;
  public static final int STATE_INACTIVE = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int LEVEL_NONE = 0;
  /**
   * Payload type numbers that index the tables below; 96 to 101 and 122 are dynamic numbers that
   * this class names itself.
   */
  public static final int PT_1016 = 1;
  public static final int PT_G721 = 2;
  public static final int PT_GSM = 3;
  public static final int PT_DVI4_8K = 5;
  public static final int PT_DVI4_16K = 6;
  public static final int PT_LPC = 7;
  public static final int PT_PCMA = 8;
  public static final int PT_G722 = 9;
  public static final int PT_L16_2C = 10;
  public static final int PT_L16_1C = 11;
  public static final int PT_TSP0 = 12;
  public static final int PT_COMFORT_NOISE = 13;
  public static final int PT_MPA = 14;
  public static final int PT_G728 = 15;
  public static final int PT_RGB8 = 23;
  public static final int PT_HDCC = 24;
  public static final int PT_CELLB = 25;
  public static final int PT_JPEG = 26;
  public static final int PT_CUSM = 27;
  public static final int PT_NV = 28;
  public static final int PT_PICW = 29;
  public static final int PT_CPV = 30;
  public static final int PT_H261 = 31;
  public static final int PT_MPV = 32;
  public static final int PT_MP2T = 33;
  public static final int PT_H263 = 34;
  public static final int PT_H264 = 36;
  public static final int PT_MPEG4_VCM = 96;
  public static final int PT_LINEAR16_RAT = 122;
  public static final int PT_EG711_GIPS = 97;
  public static final int PT_IPCMWB_GIPS = 98;
  public static final int PT_COMFORT_NOICE_GIPS = 99;
  public static final int PT_ILBC_GIPS = 100;
  public static final int PT_ISAC_GIPS = 101;
  /**
   * Indexed by payload type from 0 to 127; the static initializer fills every entry.
   */
  private static String[] payloadNames = new String[128];
  /**
   * RTP ticks per millisecond, with 8 meaning 8 kHz and 90 meaning 90 kHz; the default of 1 covers
   * types with no specific rate here.
   */
  private static int[] clockRates;
  private static final int DEFAULT_PAYLOAD_INDEX = 1;

  public static String getPayloadName(int payloadType)
  {
    // Null only outside 0 to 127, because every entry inside that range is filled.
    if ((payloadType < 0) || (payloadType >= 128))
      return null;
    return payloadNames[payloadType];
  }

  public static int getClockRate(int payloadType)
  {
    // -1 outside 0 to 127, so a composer given payload type 200 sees a rate of -1.
    if ((payloadType < 0) || (payloadType >= 128))
      return -1;
    return clockRates[payloadType];
  }

  /**
   * Maps a media name to an index of 0, 1 or 2, comparing by reference. MEDIA_CB and any unlisted
   * or non-interned name throw IllegalArgumentException.
   */
  public static final int getMediaIndex(String media)
  {
    if (media == MEDIA_AUDIO)
      return 0;
    if (media == MEDIA_VIDEO)
      return 0;
    if (media == MEDIA_MULTISENDER_VIDEO)
      return 0;
    if (media == MEDIA_WEB)
      return 1;
    if (media == MEDIA_MSTAR_CONTROL)
      return 1;
    if (media == MEDIA_WB_RELIABLE)
      return 2;
    if (media == MEDIA_WB_BEST_EFFORT)
      return 0;
    if (media == MEDIA_CHAT)
      return 1;
    throw new IllegalArgumentException("Unknown media constant (" + media + ")!");
  }

  /**
   * Fills both tables. Each range loop writes a default name or rate, and the specific entries for
   * 122 and 97 to 101 follow their loop so they overwrite its default; swapping that order would
   * hide them.
   */
  static
  {
    payloadNames[0] = "PCMU";
    payloadNames[1] = "1016";
    payloadNames[2] = "G721";
    payloadNames[3] = "GSM";
    payloadNames[4] = "unassigned";
    payloadNames[5] = "DVI4/8K";
    payloadNames[6] = "DVI4/16K";
    payloadNames[7] = "LPC";
    payloadNames[8] = "PCMA";
    payloadNames[9] = "G722";
    payloadNames[10] = "L16/2C";
    payloadNames[11] = "L16/1C";
    payloadNames[12] = "TSP0";
    payloadNames[13] = "COMFORT NOISE";
    payloadNames[14] = "MPA";
    payloadNames[15] = "G728";
    // 16 to 22 are unassigned numbers between the audio and video types.
    for (int i = 16; i < 23; i++)
      payloadNames[i] = "unassigned";
    payloadNames[23] = "RGB8";
    payloadNames[24] = "HDCC";
    payloadNames[25] = "CellB";
    payloadNames[26] = "JPEG";
    payloadNames[27] = "CUSM";
    payloadNames[28] = "nv";
    payloadNames[29] = "PicW";
    payloadNames[30] = "CPV";
    payloadNames[31] = "H261";
    payloadNames[32] = "MPV";
    payloadNames[33] = "MP2T";
    payloadNames[34] = "H263";
    payloadNames[36] = "H264";
    payloadNames[35] = "unassigned";
    for (int i = 37; i <= 71; i++) {
      payloadNames[i] = "unassigned";
    }

    for (int i = 72; i <= 76; i++) {
      payloadNames[i] = "reserved";
    }

    for (int i = 77; i <= 95; i++) {
      payloadNames[i] = "unassigned";
    }

    payloadNames[96] = "MPEG4/VCM";

    // The whole dynamic range is named "dynamic" first, and the specific names below then replace
    // individual entries.
    for (int i = 97; i <= 127; i++) {
      payloadNames[i] = "dynamic";
    }

    payloadNames[122] = "Linear 16 (RAT)";
    payloadNames[97] = "EG711 (GIPS)";
    payloadNames[98] = "iPCMWB (GIPS)";
    payloadNames[100] = "iLBC (GIPS)";
    payloadNames[101] = "iSAC (GIPS)";
    payloadNames[99] = "COMFORT NOICE (GIPS)";

    // Allocated here rather than at declaration, so both tables are ready before any lookup can
    // run.
    clockRates = new int[128];

    clockRates[0] = 8;
    clockRates[1] = 1;
    clockRates[2] = 1;
    clockRates[3] = 8;
    clockRates[4] = 1;
    clockRates[5] = 8;
    clockRates[6] = 16;
    clockRates[7] = 1;
    clockRates[8] = 8;
    clockRates[9] = 1;
    clockRates[10] = 1;
    clockRates[11] = 1;
    clockRates[12] = 1;
    clockRates[13] = 8;
    clockRates[14] = 1;
    clockRates[15] = 1;
    for (int i = 16; i < 23; i++) {
      clockRates[i] = 1;
    }

    clockRates[23] = 1;
    clockRates[24] = 1;
    clockRates[25] = 1;
    clockRates[26] = 90;
    clockRates[27] = 1;
    clockRates[28] = 1;
    clockRates[29] = 1;
    clockRates[30] = 1;
    clockRates[31] = 90;
    clockRates[32] = 1;
    clockRates[33] = 1;
    clockRates[34] = 1;
    clockRates[36] = 90;
    clockRates[35] = 1;

    for (int i = 37; i <= 71; i++) {
      clockRates[i] = 1;
    }

    for (int i = 72; i <= 76; i++) {
      clockRates[i] = 1;
    }

    for (int i = 77; i <= 95; i++) {
      clockRates[i] = 1;
    }

    clockRates[96] = 90;

    // The dynamic range defaults to 1 tick per millisecond, and the specific rates that follow
    // override it for 97 to 101 and 122.
    for (int i = 97; i <= 127; i++) {
      clockRates[i] = 1;
    }
    clockRates[122] = 8;
    clockRates[97] = 8;
    clockRates[98] = 16;
    clockRates[101] = 16;
    clockRates[100] = 8;
    clockRates[99] = 8;
  }
}
