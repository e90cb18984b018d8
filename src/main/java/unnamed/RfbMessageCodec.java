package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes RFB messages. The readers expect readMessageType to have consumed the
 * message-type byte already. Every writer emits that byte itself from msg.kind, so reading back
 * written data needs readMessageType in between.
 */
public class RfbMessageCodec implements RfbConstants
{
    /**
     * The session of this codec, set by the constructor that takes a session and by each
     * handshake. readRectangle, readPixel and writePixel use its bitsPerPixel, so it must be
     * set before any pixel or framebuffer data is read or written.
     */
    private VncSession session;

    public RfbMessageCodec()
    {
    }

    public RfbMessageCodec(VncSession session)
    {
        this.session = session;
    }

    /**
     * Reads exactly length bytes or throws. Negative lengths and lengths above Integer.MAX_VALUE
     * are rejected before anything is read, and a length of zero returns an empty array. Data is
     * pulled in 8192-byte chunks, so memory grows with the bytes actually received rather than
     * with the declared length.
     */
    private static byte[] readBytes(DataInputStream in, long length) throws IOException
    {
        if (length < 0 || length > Integer.MAX_VALUE)
        {
            throw new IOException("Invalid data length: " + length);
        }
        int remaining = (int) length;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(remaining, 8192));
        byte[] chunk = new byte[8192];
        while (remaining > 0)
        {
            // read may return fewer bytes than asked, so the loop runs until remaining reaches
            // zero. For a length of 20000 with full reads, the chunks are 8192, 8192 and 3616. A
            // stream that ends early throws EOFException.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
            {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Guards counts taken from readInt, which can come out negative. A count of zero passes and
     * yields an empty child array.
     */
    private static void checkCount(int count) throws IOException
    {
        if (count < 0)
        {
            throw new IOException("Invalid element count: " + count);
        }
    }

    /**
     * The key is passed on only when secure is true; otherwise the handshake receives null. The
     * resulting session becomes this codec's session, which sets pixel sizes.
     */
    public VncSession handshake(DataInputStream dis, OutputStream os, byte key[], ByteSource pipe, boolean secure) throws IOException
    {
        VncSession session = new RfbHandshake(dis, os).handshake(secure ? key : null, pipe);
        session.secure = secure;
        this.session = session;
        return session;
    }

    /**
     * Read a message that has originated from the server.
     * @param in from which to read the message.
     * @return A <code>Message</code> object containing the read data.
     * @throws IOException if read fails.
     */
    public Header2 readServerMessage(DataInputStream in) throws IOException
    {
        Header2 msg = null;
        // At end of stream readMessageType returns -1, which falls to the default branch and
        // throws. These codes are the server-to-client set. They overlap the client-to-server
        // codes, so the caller picks the reader by direction.
        int type = readMessageType(in);
        switch (type)
        {
            case FRAMEBUFFER_UPDATE:
                msg = readFramebufferUpdate(in);
                break;
            case SET_COLOUR_MAP_ENTRIES:
                msg = readColourMapEntries(in);
                break;
            case BELL:
                // A bell has no body beyond the type byte.
                msg = new BellMessage();
                break;
            case SERVER_CUT_TEXT:
                msg = readServerCutText(in);
                break;
            default:
                throw new IOException("Unknown server-to-client message type: " + type);
        }

        return msg;
    }

    /**
     * Read a message that has originated from the client.
     * @param in from which to read the message.
     * @return A <code>Message</code> object containing the read data.
     * @throws IOException if read fails.
     */
    public Header2 readClientMessage(DataInputStream in) throws IOException
    {
        Header2 msg = null;
        // These are client-to-server codes: 0x00 here is SET_PIXEL_FORMAT, not FRAMEBUFFER_UPDATE.
        int type = readMessageType(in);
        switch (type)
        {
            case SET_PIXEL_FORMAT:
                msg = readSetPixelFormat(in);
                break;
            case SET_COLOUR_MAP_ENTRIES_CLIENT:
                msg = readSetColourMapEntries(in);
                break;
            case SET_ENCODINGS:
                msg = readSetEncodings(in);
                break;
            case FRAMEBUFFER_UPDATE_REQUEST:
                msg = readFramebufferUpdateRequest(in);
                break;
            case KEY_EVENT:
                msg = readKeyEvent(in);
                break;
            case POINTER_EVENT:
                msg = readPointerEvent(in);
                break;
            case CLIENT_CUT_TEXT:
                msg = readClientCutText(in);
                break;
            default:
                throw new IOException("Unknown client-to-server message type: " + type);
        }

        return msg;
    }

    /**
     * Write message to given stream.
     * @param message to send.
     * @param out to which dump the message.
     * @throws IOException if send fails.
     */
    public void writeMessage(Header2 message, DataOutputStream out) throws IOException
    {
        // Dispatches on the runtime class, and each message is flushed as soon as it is written.
        if (message instanceof SetPixelFormat)
        {
            writeSetPixelFormat((SetPixelFormat) message, out);
        }
        else if (message instanceof IntArrayRecord)
        {
            writeSetColourMapEntries((IntArrayRecord) message, out);
        }
        else if (message instanceof PixelData)
        {
            writeSetEncodings((PixelData) message, out);
        }
        else if (message instanceof BooleanIntRecord)
        {
            writeFramebufferUpdateRequest((BooleanIntRecord) message, out);
        }
        else if (message instanceof KeyRecord)
        {
            writeKeyEvent((KeyRecord) message, out);
        }
        else if (message instanceof MouseRecord)
        {
            writePointerEvent((MouseRecord) message, out);
        }
        else if (message instanceof DataBlock)
        {
            writeClientCutText((DataBlock) message, out);
        }
        else if (message instanceof FramebufferUpdate)
        {
            writeFramebufferUpdate((FramebufferUpdate) message, out);
        }
        else if (message instanceof ColourMapMessage)
        {
            writeColourMapEntries((ColourMapMessage) message, out);
        }
        else if (message instanceof BellMessage)
        {
            writeBell((BellMessage) message, out);
        }
        else if (message instanceof CutTextMessage)
        {
            writeServerCutText((CutTextMessage) message, out);
        }
        else
        {
            throw new IOException("Unknown message type requested to be sent: " + message.kind);
        }

        out.flush();
    }

    /**
     * Read the type of the incomming message.
     * @param in from which to read the type.
     * @return type of the message.
     * @throws IOException if type can not be read.
     */
    public int readMessageType(DataInputStream in) throws IOException
    {
        // Returns 0..255, or -1 at end of stream instead of throwing.
        return in.read(); /* message-type */
    }

    /**
     * Parse framebuffer update message.
     * @param in from which to read the message.
     * @return The deserialized <code>FramebufferUpdate</code>.
     * @throws IOException if read fails.
     */
    public FramebufferUpdate readFramebufferUpdate(DataInputStream in) throws IOException
    {
        FramebufferUpdate msg = new FramebufferUpdate();

        // After the type byte come one padding byte and a 16-bit rectangle count (0..65535). A
        // count of zero yields an empty array.
        in.readByte(); /* padding */
        int numberOfRectangles = in.readUnsignedShort(); /* number-of-rectangles */

        msg.rectangles = new EncodedRectangle[numberOfRectangles];
        for (int i = 0; i < numberOfRectangles; i++)
        {
            msg.rectangles[i] = readRectangle(in);
        }

        return msg;
    }

    /**
     * Common method to read rectangle header.
     * @param in from which to read header.
     * @return A <code>EncodedRectangle</code> with the header information.
     * @throws IOException if read fails.
     */
    public EncodedRectangle readRectangle(DataInputStream in) throws IOException
    {
        // Every rectangle starts with a 12-byte header: four unsigned 16-bit fields, then a 32-bit
        // encoding type that selects how the body is parsed.
        int x = in.readUnsignedShort(); /* x-position */
        int y = in.readUnsignedShort(); /* y-position */
        int width = in.readUnsignedShort(); /* width */
        int height = in.readUnsignedShort(); /* height */
        int encoding = in.readInt(); /* encoding-type */

        EncodedRectangle rectangle;
        switch (encoding)
        {
            case RAW_ENCODING:
                RawRectangle r = new RawRectangle(x, y, width, height);
                // The size is computed in long so that large rectangles do not overflow int. For
                // example, 640 x 480 at 32 bits per pixel needs 1,228,800 bytes.
                r.data = readBytes(in, ((long) r.width * r.height * session.bitsPerPixel) / 8);
                rectangle = r;
                break;
            case RRE_ENCODING:
                RreRectangle rr = new RreRectangle(x, y, width, height);
                // On the wire the subrectangle count comes before the background pixel, so these
                // reads must stay in this order.
                int numberOfSubrectangles = in.readInt(); /* number-of-subrectangles */
                checkCount(numberOfSubrectangles);
                List<RreRectangle> rreChildren = new ArrayList<RreRectangle>();
                rr.value = readPixel(in); /* background-pixel-value */
                for (int j = 0; j < numberOfSubrectangles; j++)
                {
                    RreRectangle child = new RreRectangle();
                    child.value = readPixel(in); /* subrect-pixel-value */
                    child.x = in.readUnsignedShort(); /* x */
                    child.y = in.readUnsignedShort(); /* y */
                    child.width = in.readUnsignedShort(); /* width */
                    child.height = in.readUnsignedShort(); /* height */
                    rreChildren.add(child);
                }
                rr.children = rreChildren.toArray(new RreRectangle[0]);
                rectangle = rr;
                break;
            case COPY_RECT_ENCODING:
                CopyRectangle cr = new CopyRectangle(x, y, width, height);
                cr.srcX = in.readUnsignedShort(); /* srcX */
                cr.srcY = in.readUnsignedShort(); /* srcY */
                rectangle = cr;
                break;
            case HEXTILE_ENCODING:
                TileRectangle tr = new TileRectangle(x, y, width, height);
                // The rectangle is cut into 16x16 tiles, rounding up at the edges. For width 40
                // and height 20, wx is 3 and hy is 2, so 6 tiles follow. The tile count is never
                // sent; both sides derive it from the width and height.
                int wx, hy;
                wx = tr.width / 16;
                hy = tr.height / 16;
                if (tr.width % 16 > 0)
                {
                    wx++;
                }
                if (tr.height % 16 > 0)
                {
                    hy++;
                }
                int rz = wx * hy;
                tr.subTiles = new TileRectangle[rz];
                for (int rc = 0; rc < rz; rc++)
                {
                    tr.subTiles[rc] = new TileRectangle();
                    TileRectangle tq = tr.subTiles[rc];
                    tq.flags = in.readByte();
                    // Tiles run left to right, then top to bottom: tile rc sits in column rc % wx
                    // and row rc / wx.
                    tq.x = rc % wx * 16;
                    tq.y = rc / wx * 16;
                    tq.width = 16;
                    tq.height = 16;
                    // Edge tiles are clipped. In the 40 x 20 example, the third column is 8 wide
                    // and the second row is 4 high.
                    if ((tq.x + tq.width) > tr.width)
                    {
                        tq.width = tr.width - tq.x;
                    }
                    if ((tq.y + tq.height) > tr.height)
                    {
                        tq.height = tr.height - tq.y;
                    }

                    // A raw tile carries its pixels directly and nothing else; the other flag bits
                    // are not consulted. Its size is at most 16 x 16 x 32 / 8 = 1024 bytes.
                    if ((tq.flags & HEXTILE_RAW) != 0)
                    {
                        tq.data = new byte[(tq.width * tq.height * session.bitsPerPixel) / 8];
                        in.readFully(tq.data);
                    }
                    else
                    {
                        // Background, foreground and subrectangle data follow the flags byte in
                        // this fixed order, each present only when its bit is set.
                        if ((tq.flags & HEXTILE_BACKGROUND) != 0)
                        {
                            tq.background = readPixel(in);
                        }
                        if ((tq.flags & HEXTILE_FOREGROUND) != 0)
                        {
                            tq.foreground = readPixel(in);
                        }
                        if ((tq.flags & HEXTILE_SUBRECTS) != 0)
                        {
                            // The subrectangle count is one unsigned byte, so a tile has 0..255 of
                            // them.
                            int ta = in.readUnsignedByte();
                            tq.subTiles = new TileRectangle[ta];
                            for (int ti = 0; ti < ta; ti++)
                            {
                                tq.subTiles[ti] = new TileRectangle();
                                // With the coloured flag set, each subrectangle carries its own
                                // pixel ahead of its two geometry bytes.
                                if ((tq.flags & HEXTILE_COLOURED) != 0)
                                {
                                    tq.subTiles[ti].foreground = readPixel(in);
                                }

                                byte tb = in.readByte();
                                byte tc = in.readByte();
                                // Each subrectangle packs into two bytes. The first holds x and y
                                // as its high and low nibbles; the second holds width-1 and
                                // height-1, so sizes run 1..16. For example, 0x3A then 0x21 give x
                                // 3, y 10, width 3, height 2.
                                tq.subTiles[ti].x = ((int) tb & 0xf0) >> 4;
                                tq.subTiles[ti].y = (tb & 0xf);
                                tq.subTiles[ti].width = ((tc & 0xf0) >> 4) + 1;
                                tq.subTiles[ti].height = (tc & 0xf) + 1;
                            }
                        }
                    }
                }

                rectangle = tr;
                break;
            case CORRE_ENCODING:
                NestedRectangle nr = new NestedRectangle(x, y, width, height);
                // Same layout as RRE (count, background pixel, then a pixel and geometry per
                // child), except each child's geometry is four single bytes.
                int numberOfChildren = in.readInt();
                checkCount(numberOfChildren);
                List<NestedRectangle> nestedChildren = new ArrayList<NestedRectangle>();
                nr.value = readPixel(in);
                for (int j = 0; j < numberOfChildren; j++)
                {
                    NestedRectangle child = new NestedRectangle();
                    child.value = readPixel(in);
                    child.x = in.readUnsignedByte(); /* x */
                    child.y = in.readUnsignedByte(); /* y */
                    child.width = in.readUnsignedByte(); /* width */
                    child.height = in.readUnsignedByte(); /* height */
                    nestedChildren.add(child);
                }
                nr.children = nestedChildren.toArray(new NestedRectangle[0]);
                rectangle = nr;
                break;
            default:
                System.out.println("Unknown frame buffer rectangle encoding type: " + encoding);
                throw new IOException("Unknown frame buffer rectangle encoding type: " + encoding);
        }

        return rectangle;
    }

    /**
     * Reads one pixel of 1, 2, 3 or 4 bytes, chosen by this codec's session's bitsPerPixel. Any
     * other value reads nothing and returns 0.
     */
    public int readPixel(DataInputStream in) throws IOException
    {
        int pixelValue = 0;
        switch (session.bitsPerPixel)
        {
            case 8:
                pixelValue = in.read();
                break;
            case 16:
                pixelValue = in.readShort();
                break;
            case 24:
                pixelValue = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                break;
            case 32:
                pixelValue = in.readInt();
                break;
        }

        return pixelValue;
    }

    /**
     * Writes one pixel sized by this codec's session's bitsPerPixel; any other value writes nothing.
     */
    public void writePixel(DataOutputStream out, int pixelValue) throws IOException
    {
        switch (session.bitsPerPixel)
        {
            case 8:
                out.write((byte) pixelValue);
                break;
            case 16:
                out.writeShort((short) pixelValue);
                break;
            case 24:
                int r = (pixelValue & 0x00FF0000) >> 16;
                int g = (pixelValue & 0x00FF00) >> 8;
                int b =  pixelValue & 0x0000FF;
                out.write((byte) r);
                out.write((byte) g);
                out.write((byte) b);
                break;
            case 32:
                out.writeInt(pixelValue);
        }
    }

    /**
     * Parse colour map entries message.
     * @param in from which to read the message.
     * @return A <code>ColourMapMessage</code> with the deserialized
     *  colour map entries message.
     * @throws IOException if read fails.
     */
    public ColourMapMessage readColourMapEntries(DataInputStream in) throws IOException
    {
        ColourMapMessage msg = new ColourMapMessage();

        // After the type byte come a padding byte, the first colour, the count, then one triple of
        // 16-bit red, green and blue per colour. The body is therefore 5 + 6 * count bytes.
        in.readByte(); /* padding */
        msg.firstColour = in.readUnsignedShort(); /* first-colour */
        int numberOfColours = in.readUnsignedShort(); /* number-of-colours */
        msg.reds = new int[numberOfColours];
        msg.greens = new int[numberOfColours];
        msg.blues = new int[numberOfColours];
        for (int i = 0; i < numberOfColours; i++)
        {
            msg.reds[i] = in.readUnsignedShort(); /* red-value */
            msg.greens[i] = in.readUnsignedShort(); /* green-value */
            msg.blues[i] = in.readUnsignedShort(); /* blue-value */
        }

        return msg;
    }

    /**
     * Parse server cut text message.
     * @param in from which to read the message.
     * @return A <code>CutTextMessage</code> with the deserialized
     *  cut text message.
     * @throws IOException if read fails.
     */
    public CutTextMessage readServerCutText(DataInputStream in) throws IOException
    {
        CutTextMessage msg = new CutTextMessage();

        // Three padding bytes precede the 32-bit length, and readBytes rejects a negative length
        // before any text is read.
        in.readByte(); /* padding */
        in.readByte();
        in.readByte();
        msg.textLength = in.readInt(); /* length */
        msg.text = readBytes(in, msg.textLength); /* text */

        return msg;
    }


    /**
     * Parse server set pixel format message.
     * @param in from which to read the message.
     * @return A <code>SetPixelFormat</code> with the deserialized
     *  set pixel format message.
     * @throws IOException if read fails.
     */
    public SetPixelFormat readSetPixelFormat(DataInputStream in) throws IOException
    {
        SetPixelFormat msg = new SetPixelFormat();

        // The message is 20 bytes including the type: three padding bytes, four single-byte
        // fields, three 16-bit maxima, three shift bytes and three more padding bytes. Any nonzero
        // flag byte means true.
        in.readByte(); /* padding */
        in.readByte();
        in.readByte();
        msg.bitsPerPixel = in.readByte(); /* bits-per-pixel */
        msg.depth = in.readByte(); /* depth */
        msg.bigEndian = in.readByte() != 0; /* big-endian-flag */
        msg.trueColour = in.readByte() != 0; /* true-colour-flag */
        msg.redMax = in.readUnsignedShort(); /* red-max */
        msg.greenMax = in.readUnsignedShort(); /* green-max */
        msg.blueMax = in.readUnsignedShort(); /* blue-max */
        msg.redShift = in.readByte(); /* red-shift */
        msg.greenShift = in.readByte(); /* green-shift */
        msg.blueShift = in.readByte(); /* blue-shift */
        in.readByte(); /* padding */
        in.readByte();
        in.readByte();

        return msg;
    }

       /**
     * Parse client set colour map entries message.
     * @param in from which to read the message.
     * @return A <code>IntArrayRecord</code> with the deserialized
     *  colour map entries message.
     * @throws IOException if read fails.
     */
    public IntArrayRecord readSetColourMapEntries(DataInputStream in) throws IOException
    {
        IntArrayRecord msg = new IntArrayRecord();

        // Same layout as the server colour map message.
        in.readByte(); /* padding */
        msg.count = in.readUnsignedShort(); /* first-colour */
        int numberOfColours = in.readUnsignedShort(); /* number-of-colours */
        msg.valuesB = new int[numberOfColours];
        msg.valuesC = new int[numberOfColours];
        msg.valuesD = new int[numberOfColours];
        for (int i = 0; i < numberOfColours; i++)
        {
            msg.valuesB[i] = in.readUnsignedShort(); /* red-value */
            msg.valuesC[i] = in.readUnsignedShort(); /* green-value */
            msg.valuesD[i] = in.readUnsignedShort(); /* blue-value */
        }

        return msg;
    }


    /**
     * Parse set encodings message.
     * @param in from which to read the message.
     * @return A <code>PixelData</code> with the deserialized
     *  set encodings message.
     * @throws IOException if read fails.
     */
    public PixelData readSetEncodings(DataInputStream in) throws IOException
    {
        PixelData msg = new PixelData();

        in.readByte(); /* padding */
        // The count is unsigned 16-bit, and each encoding is a signed 32-bit value.
        int numberOfEncodings = in.readUnsignedShort(); /* number-of-encodings */
        msg.pixels = new int[numberOfEncodings];
        for (int i = 0; i < numberOfEncodings; i++)
        {
            msg.pixels[i] = in.readInt(); /* encoding-type */
        }

        return msg;
    }

       /**
     * Parse framebuffer update request message.
     * @param in from which to read the message.
     * @return A <code>BooleanIntRecord</code> with the deserialized
     *  framebuffer update request message.
     * @throws IOException if read fails.
     */
    public BooleanIntRecord readFramebufferUpdateRequest(DataInputStream in) throws IOException
    {
        BooleanIntRecord msg = new BooleanIntRecord();

        // Ten bytes including the type: the incremental flag, then four unsigned 16-bit fields.
        msg.enabled = in.readByte() != 0; /* incremental */
        msg.valueB = in.readUnsignedShort(); /* x-position */
        msg.valueC = in.readUnsignedShort(); /* y-position */
        msg.valueD = in.readUnsignedShort(); /* width */
        msg.valueE = in.readUnsignedShort(); /* height */

        return msg;
    }

    /**
     * Parse key event message.
     * @param in from which to read the message.
     * @return A <code>KeyRecord</code> with the deserialized
     *  key event message.
     * @throws IOException if read fails.
     */
    public KeyRecord readKeyEvent(DataInputStream in) throws IOException
    {
        KeyRecord msg = new KeyRecord();

        // Eight bytes including the type: the down flag, two padding bytes, then the 32-bit key.
        msg.pressed = in.readByte() != 0; /* down-flag */
        in.readByte(); /* padding */
        in.readByte();
        msg.keySym = in.readInt(); /* key */

        return msg;
    }

    /**
     * Parse pointer event message.
     * @param in from which to read the message.
     * @return A <code>MouseRecord</code> with the deserialized
     *  pointer event message.
     * @throws IOException if read fails.
     */
    public MouseRecord readPointerEvent(DataInputStream in) throws IOException
    {
        MouseRecord msg = new MouseRecord();

        // Six bytes including the type: the button mask, then two unsigned 16-bit coordinates.
        msg.buttons = in.readByte(); /* button-mask */
        msg.dx = in.readUnsignedShort(); /* x-position */
        msg.dy = in.readUnsignedShort(); /* y-position */

        return msg;
    }

    /**
     * Parse client cut text message.
     * @param in from which to read the message.
     * @return A <code>DataBlock</code> with the deserialized
     *  cut text message.
     * @throws IOException if read fails.
     */
    public DataBlock readClientCutText(DataInputStream in) throws IOException
    {
        DataBlock msg = new DataBlock();

        in.readByte(); /* padding */
        in.readByte();
        in.readByte();
        // Same layout as server cut text; readBytes checks the length before any data is read.
        msg.count = in.readInt(); /* length */
        msg.data = readBytes(in, msg.count); /* text */

        return msg;
    }

    /**
     * Write set pixel format message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeSetPixelFormat(SetPixelFormat msg, DataOutputStream out) throws IOException
    {
        // Mirrors readSetPixelFormat byte for byte. writeShort keeps only the low 16 bits of each
        // maximum.
        out.writeByte(msg.kind); /* message-type */
        out.writeByte(0); /* padding */
        out.writeByte(0); /* padding */
        out.writeByte(0); /* padding */
        out.writeByte(msg.bitsPerPixel); /* bits-per-pixel */
        out.writeByte(msg.depth); /* depth */
        out.writeByte(msg.bigEndian ? 1 : 0); /* big-endian-flag */
        out.writeByte(msg.trueColour ? 1 : 0); /* true-colour-flag */
        out.writeShort(msg.redMax); /* red-max */
        out.writeShort(msg.greenMax); /* green-max */
        out.writeShort(msg.blueMax); /* blue-max */
        out.writeByte(msg.redShift); /* red-shift */
        out.writeByte(msg.greenShift); /* green-shift */
        out.writeByte(msg.blueShift); /* blue-shift */
        out.writeByte(0); /* padding */
        out.writeByte(0); /* padding */
        out.writeByte(0); /* padding */
    }

    /**
     * Write set colour map entries message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeSetColourMapEntries(IntArrayRecord msg, DataOutputStream out) throws IOException
    {
        // The count comes from valuesB, so valuesC and valuesD must be at least as long.
        int numberOfColours = msg.valuesB.length;
        out.writeByte(msg.kind);        /* message-type */
        out.writeByte(0);               /* padding */
        out.writeShort(msg.count);      /* first-colour */
        out.writeShort(numberOfColours);/* number-of-colours */
        for (int i = 0; i < numberOfColours; i++)
        {
            out.writeShort(msg.valuesB[i]); /* red-value */
            out.writeShort(msg.valuesC[i]); /* green-value */
            out.writeShort(msg.valuesD[i]); /* blue-value */
        }
    }

    /**
     * Write set encodings message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeSetEncodings(PixelData msg, DataOutputStream out) throws IOException
    {
        int numberOfEncodings = msg.pixels.length;
        out.writeByte(msg.kind);    /* message-type */
        out.writeByte(0);           /* padding */
        // writeShort keeps only the low 16 bits, so more than 65535 encodings cannot be sent.
        out.writeShort(numberOfEncodings); /* number-of-encodings */
        for (int i = 0; i < numberOfEncodings; i++)
        {
            out.writeInt(msg.pixels[i]); /* encoding-type */
        }
    }

    /**
     * Write framebuffer update request message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeFramebufferUpdateRequest(BooleanIntRecord msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind);    /* message-type */
        out.writeByte(msg.enabled ? 1 : 0); /* incremental */
        out.writeShort(msg.valueB); /* x-position */
        out.writeShort(msg.valueC); /* y-position */
        out.writeShort(msg.valueD); /* width */
        out.writeShort(msg.valueE); /* height */
    }

    /**
     * Write key event message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeKeyEvent(KeyRecord msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind);    /* message-type */
        out.writeByte(msg.pressed ? 1 : 0); /* down-flag */
        out.writeByte(0);           /* padding */
        out.writeByte(0);           /* padding */
        out.writeInt(msg.keySym);   /* key */
    }

    /**
     * Write pointer event message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writePointerEvent(MouseRecord msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind);    /* message-type */
        out.writeByte(msg.buttons); /* button-mask */
        out.writeShort(msg.dx);     /* x-position */
        out.writeShort(msg.dy);     /* y-position */
    }

    /**
     * Write client cut text message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeClientCutText(DataBlock msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind); /* message-type */
        out.writeByte(0);        /* padding */
        out.writeByte(0);        /* padding */
        out.writeByte(0);        /* padding */
        // The receiver frames the text by this length, so count must equal data.length.
        out.writeInt(msg.count); /* length */
        out.write(msg.data);     /* text */
    }

    /**
     * Write framebuffer update message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeFramebufferUpdate(FramebufferUpdate msg, DataOutputStream out) throws IOException
    {
        // The rectangle count is sent as 16 bits. Each rectangle's 12-byte header is written
        // before its encoding-specific body, matching readRectangle.
        int numberOfRectangles = msg.rectangles.length;
        out.writeByte(msg.kind);     /* message-type */
        out.writeByte(0);           /* padding */
        out.writeShort(numberOfRectangles); /* number-of-rectangles */
        for (int i = 0; i < numberOfRectangles; i++)
        {
            int encoding = msg.rectangles[i].encodingType;
            switch (encoding)
            {
                case RAW_ENCODING:
                    RawRectangle r = (RawRectangle) msg.rectangles[i];

                    out.writeShort(r.x);  /* x-position */
                    out.writeShort(r.y);  /* y-position */
                    out.writeShort(r.width);  /* width */
                    out.writeShort(r.height); /* height */
                    out.writeInt(r.encodingType); /* encoding-type */

                    // The data is written as is, and its length must equal width * height *
                    // bitsPerPixel / 8 for the reader to stay aligned.
                    out.write(r.data);
                    break;
                case RRE_ENCODING:
                    RreRectangle rr = (RreRectangle) msg.rectangles[i];
                    int numberOfSubrectangles = rr.children.length;
                    out.writeShort(rr.x);  /* x-position */
                    out.writeShort(rr.y);  /* y-position */
                    out.writeShort(rr.width);  /* width */
                    out.writeShort(rr.height); /* height */
                    out.writeInt(rr.encodingType); /* encoding-type */

                    // The count goes before the background pixel, the order readRectangle expects.
                    out.writeInt(numberOfSubrectangles); /* number-of-subrectangles */
                    writePixel(out, rr.value); /* background-pixel-value */
                    for (int j = 0; j < numberOfSubrectangles; j++)
                    {
                        RreRectangle r2 = rr.children[j];
                        writePixel(out, r2.value); /* pixel_field */
                        out.writeShort(r2.x);  /* x-position */
                        out.writeShort(r2.y);  /* y-position */
                        out.writeShort(r2.width);  /* width */
                        out.writeShort(r2.height); /* height */
                    }
                    break;
                case COPY_RECT_ENCODING:
                    CopyRectangle cr = (CopyRectangle) msg.rectangles[i];
                    out.writeShort(cr.x);  /* x-position */
                    out.writeShort(cr.y);  /* y-position */
                    out.writeShort(cr.width);  /* width */
                    out.writeShort(cr.height); /* height */
                    out.writeInt(cr.encodingType); /* encoding-type */

                    out.writeShort(cr.srcX);  /* srcX */
                    out.writeShort(cr.srcY);  /* srcY */
                    break;
                case HEXTILE_ENCODING:
                    TileRectangle tr = (TileRectangle) msg.rectangles[i];
                    out.writeShort(tr.x);  /* x-position */
                    out.writeShort(tr.y);  /* y-position */
                    out.writeShort(tr.width);  /* width */
                    out.writeShort(tr.height); /* height */
                    out.writeInt(tr.encodingType); /* encoding-type */

                    // No tile count is written, because the reader derives it from width and
                    // height. subTiles must therefore hold ceil(width/16) * ceil(height/16) tiles
                    // in row-major order.
                    for (int rc = 0; rc < tr.subTiles.length; rc++)
                    {
                        TileRectangle tq = tr.subTiles[rc];

                        out.writeByte(tq.flags);
                        if ((tq.flags & HEXTILE_RAW) != 0)
                        {
                            out.write(tq.data);
                        }
                        else
                        {
                            if ((tq.flags & HEXTILE_BACKGROUND) != 0)
                            {
                                writePixel(out, tq.background);
                            }
                            if ((tq.flags & HEXTILE_FOREGROUND) != 0)
                            {
                                writePixel(out, tq.foreground);
                            }
                            if ((tq.flags & HEXTILE_SUBRECTS) != 0)
                            {
                                // Written as one byte, so a tile can have at most 255
                                // subrectangles.
                                out.writeByte(tq.subTiles.length);
                                for (int ti = 0; ti < tq.subTiles.length; ti++)
                                {
                                    TileRectangle tt = tq.subTiles[ti];
                                    if ((tq.flags & HEXTILE_COLOURED) != 0)
                                    {
                                        writePixel(out, tt.foreground);
                                    }

                                    // Inverse of the nibble unpacking in readRectangle. Width and
                                    // height are stored minus one and must lie in 1..16; x and y
                                    // must lie in 0..15.
                                    byte tb = (byte) ((byte) ((tt.x << 4) & 0xf0) | (tt.y & 0xf));
                                    byte tc = (byte) ((byte) (((tt.width - 1) << 4) & 0xf0) | ((tt.height - 1) & 0xf));
                                    out.writeByte(tb);
                                    out.writeByte(tc);
                                }
                            }
                        }
                    }
                    break;
                case CORRE_ENCODING:
                    NestedRectangle nr = (NestedRectangle) msg.rectangles[i];
                    int numberOfChildren = nr.children.length;
                    out.writeShort(nr.x);  /* x-position */
                    out.writeShort(nr.y);  /* y-position */
                    out.writeShort(nr.width);  /* width */
                    out.writeShort(nr.height); /* height */
                    out.writeInt(nr.encodingType); /* encoding-type */

                    // Count and background are written as in RRE. Child geometry is written with
                    // writeByte, which keeps only the low 8 bits of each value.
                    out.writeInt(numberOfChildren); /* number-of-subrectangles */
                    writePixel(out, nr.value); /* background-pixel-value */
                    for (int j = 0; j < numberOfChildren; j++)
                    {
                        NestedRectangle r2 = nr.children[j];
                        writePixel(out, r2.value); /* pixel_field */
                        out.writeByte(r2.x);  /* x-position */
                        out.writeByte(r2.y);  /* y-position */
                        out.writeByte(r2.width);  /* width */
                        out.writeByte(r2.height); /* height */
                    }
                    break;
                default:
                    System.err.println("Unimplemented rectangle encoding: " + msg.rectangles[i].encodingType);
                    break;
            }
        }
    }
    /**
     * Write colour map entries message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeColourMapEntries(ColourMapMessage msg, DataOutputStream out) throws IOException
    {
        // The count comes from reds, so greens and blues must be at least as long.
        int numberOfColours = msg.reds.length;
        out.writeByte(msg.kind);        /* message-type */
        out.writeByte(0);               /* padding */
        out.writeShort(msg.firstColour); /* first-colour */
        out.writeShort(numberOfColours); /* number-of-colours */
        for (int i = 0; i < numberOfColours; i++)
        {
            out.writeShort(msg.reds[i]); /* red-value */
            out.writeShort(msg.greens[i]); /* green-value */
            out.writeShort(msg.blues[i]); /* blue-value */
        }
    }

    /**
     * Write bell message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeBell(BellMessage msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind); /* message-type */
    }

    /**
     * Write server cut text message.
     * @param msg the message to be written.
     * @param out to which dump the message.
     * @throws IOException if write fails.
     */
    public void writeServerCutText(CutTextMessage msg, DataOutputStream out) throws IOException
    {
        out.writeByte(msg.kind); /* message-type */
        out.writeByte(0);        /* padding */
        out.writeByte(0);        /* padding */
        out.writeByte(0);        /* padding */
        // textLength must equal text.length, since the receiver reads exactly textLength bytes.
        out.writeInt(msg.textLength); /* length */
        out.write(msg.text);     /* text */
    }
}
