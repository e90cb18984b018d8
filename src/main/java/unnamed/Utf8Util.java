package unnamed;

import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * UTF-8 conversions for the wire formats; malformed input is reported, not replaced.
 */
public class Utf8Util {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String fromUtf8(byte[] data) throws UTFDataFormatException {
        return fromUtf8Range(data, 0, data.length);
    }

    public static String fromUtf8Range(byte[] data, int offset, int length) throws UTFDataFormatException {
        try {
            return UTF8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new UTFDataFormatException(e.toString());
        }
    }

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(UTF8);
    }

    public static int utf8Length(String s) {
        return toUtf8Bytes(s).length;
    }
}
