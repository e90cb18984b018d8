/*
 * Pulls numbers out of an Operation's payload according to its opcode and keeps them beside the
 * operation for display. The constructor reads a field only if it fits inside the payload. Short
 * payloads therefore leave primaryValue at zero and extraValue at the value passed in. toString
 * prints the opcode, the sequence, the payload's first int, both stored values, a character read
 * from opcode 69 payloads and extraValue.
 */
package unnamed;

public class PacketInfo {

    public Operation packet;
    public int primaryValue;
    public int secondaryValue;
    public int extraValue;

    public PacketInfo(Operation operation, int i) {
        packet = operation;
        extraValue = i;
        // Opcode 69 reads primaryValue at offset 4 and, when at least 14 bytes exist, extraValue
        // at offset 10. Opcode 70 reads offsets 4 and 8 instead.
        if(operation.opcode == 69 && operation.payload.length >= 8) {
            primaryValue = ByteUtils.readInt(operation.payload, 4);
            if(operation.payload.length >= 14)
                extraValue = ByteUtils.readInt(operation.payload, 10);
        } else
        if(operation.opcode == 70 && operation.payload.length >= 8) {
            primaryValue = ByteUtils.readInt(operation.payload, 4);
            if(operation.payload.length >= 12)
                extraValue = ByteUtils.readInt(operation.payload, 8);
        } else
        if(operation.opcode == 50 && operation.payload.length > 12 && (operation.payload[0] & 0xff) == 10) {
            // Opcode 50 with first byte 10 walks fields of varying length: 12 fixed bytes, a
            // length byte at offset 12 followed by that many bytes, then a 4-byte length k
            // followed by k bytes, then extraValue. With payload[12] = 3, j is 16; if k = 5,
            // extraValue is read at 25 when the payload has at least 29 bytes.
            int j = 1;
            j += 11;
            j += operation.payload[12] & 0xff;
            j++;
            if(operation.payload.length >= j + 4) {
                int k = ByteUtils.readInt(operation.payload, j);
                // Rejects a negative or oversized k, so j + 4 + k never runs past the payload.
                if(k >= 0 && k <= operation.payload.length - j - 4) {
                    j += k;
                    j += 4;
                    if(operation.payload.length >= j + 4)
                        extraValue = ByteUtils.readInt(operation.payload, j);
                }
            }
        }
    }

    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('<');
        stringbuffer.append(packet.opcode).append(", ");
        stringbuffer.append(packet.sequence).append(", ");
        if(packet.payload != null && packet.payload.length >= 4)
            stringbuffer.append(ByteUtils.readInt(packet.payload, 0)).append(", ");
        else
            stringbuffer.append("'', ");
        stringbuffer.append(primaryValue).append(", ");
        stringbuffer.append(secondaryValue).append(", ");
        if(packet.opcode == 69 && packet.payload.length >= 10)
            stringbuffer.append('\'').append((char)ByteUtils.readShort(packet.payload, 8)).append('\'');
        else
            stringbuffer.append("''");
        stringbuffer.append(", ").append(extraValue).append('>');
        return stringbuffer.toString();
    }

}
