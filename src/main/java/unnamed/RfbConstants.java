/*
 * Numeric RFB wire codes that RfbMessageCodec inherits by implementing this interface, so its
 * switches and flag tests can name them unqualified.
 */
package unnamed;

/**
 * A collection of RFB protocol related constants.
 */
public interface RfbConstants
{
    /* ********************************
     * Protocol version
     * ******************************** */
    String PROTOCOL_VERSION = "RFB 003.003\n";

    /* ********************************
     * Security negotiation types
     * ******************************** */
    int SECURITY_FAILED = 0x00;
    int SECURITY_NONE = 0x01;
    int SECURITY_VNC_AUTH = 0x02;

    /* ********************************
     * VNC authentication results
     * ******************************** */
    int ACCESS_DENIED = 0x00;
    int ACCESS_READ_ONLY = 0x01;
    int ACCESS_FULL = 0x02;

    /* **************************************
     * Message type codes; server->client
     * ************************************* */
    int FRAMEBUFFER_UPDATE = 0x00;
    int SET_COLOUR_MAP_ENTRIES = 0x01;
    int BELL = 0x02;
    int SERVER_CUT_TEXT = 0x03;

    /* ********************************
     * Message type codes; client->server
     * ******************************** */
    int SET_PIXEL_FORMAT = 0x00;
    /**
     * Equals the server-side SET_COLOUR_MAP_ENTRIES code; only the read method chosen for the
     * direction tells them apart.
     */
    int SET_COLOUR_MAP_ENTRIES_CLIENT = 0x01;
    int SET_ENCODINGS = 0x02;
    int FRAMEBUFFER_UPDATE_REQUEST = 0x03;
    int KEY_EVENT = 0x04;
    int POINTER_EVENT = 0x05;
    int CLIENT_CUT_TEXT = 0x06;

    /* *******************************
     * Frame buffer encoding types
     * ******************************* */
    int RAW_ENCODING = 0x00;
    int COPY_RECT_ENCODING = 0x01;
    int RRE_ENCODING = 0x02;
    /**
     * No constant has value 0x03, so readRectangle rejects that encoding as unknown.
     */
    int CORRE_ENCODING = 0x04;
    int HEXTILE_ENCODING = 0x05;

    /* *******************************
     * Hextile encoding flags
     * ******************************* */
    int HEXTILE_RAW = 0x01;
    /**
     * Flags are OR-ed bits of one tile byte; with HEXTILE_RAW the rest are ignored, and a 16x16
     * tile at 32 bits per pixel reads 16*16*32/8 = 1024 bytes.
     */
    int HEXTILE_BACKGROUND = 0x02;
    int HEXTILE_FOREGROUND = 0x04;
    int HEXTILE_SUBRECTS = 0x08;
    /**
     * Applies only with HEXTILE_SUBRECTS: each subrectangle then carries its own pixel before its
     * packed position and size bytes.
     */
    int HEXTILE_COLOURED = 0x10;
}
