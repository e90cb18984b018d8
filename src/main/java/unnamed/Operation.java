package unnamed;

public class Operation implements Cloneable {
    public static final int ENTRY_SIZE = 30;
    public static final byte OP_50 = 50;
    public static final byte OP_51 = 51;
    public static final byte OP_52 = 52;
    public static final byte OP_53 = 53;
    public static final byte OP_54 = 54;
    public static final byte OP_55 = 55;
    public static final byte OP_56 = 56;
    public static final byte OP_57 = 57;
    public static final byte OP_58 = 58;
    public static final byte OP_59 = 59;
    public static final byte OP_60 = 60;
    public static final byte OP_61 = 61;
    public static final byte OP_62 = 62;
    public static final byte OP_63 = 63;
    public static final byte OP_64 = 64;
    public static final byte OP_65 = 65;
    public static final byte OP_66 = 66;
    public static final byte OP_67 = 67;
    public static final byte OP_68 = 68;
    public static final byte OP_69 = 69;
    public static final byte OP_70 = 70;
    public static final byte OP_71 = 71;
    public static final byte OP_72 = 72;
    public static final byte OP_73 = 73;
    public static final byte OP_74 = 74;
    public static final byte OP_75 = 75;
    public static final byte OP_76 = 76;
    public static final byte OP_77 = 77;
    public static final byte OP_78 = 78;
    public static final byte OP_79 = 79;
    public static final byte OP_80 = 80;
    public static final byte OP_81 = 81;
    public static final byte OP_82 = 82;
    public static final byte OP_83 = 83;
    public static final byte OP_84 = 84;
    public static final byte OP_85 = 85;
    private static final int OP_MIN = 50;
    private static final int OP_MAX = 85;
    public static long startTime = 0;

    /**
     * Checks if the given integer value is a valid opcode.
     */
    public static final boolean isValidOpCode(int opcode) {
        return opcode >= OP_MIN && opcode <= OP_MAX;
    }

    public byte opcode;
    public Key firstKey;
    public Key secondKey;
    public byte[] payload;
    public boolean timed;
    public int elapsed;
    public int sequence;
    public boolean dirty;

    /**
     * Creates an operation; the elapsed time is taken in tenths of a second
     * since the start time, if one is set.
     * 
     * @param opcode
     *            the operation code representing the actual operation
     * @param firstKey
     *            a key identifying the first operand to the operation
     * @param secondKey
     *            a key identifying the second operand to the operation
     * @param payload
     *            optional data relevant to the operation
     * @param timed
     *            whether the operation is timed
     */
    public Operation(byte opcode, Key firstKey, Key secondKey, byte[] payload,
            boolean timed) {
        this.opcode = opcode;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.payload = payload;
        this.timed = timed;
        if (startTime != 0)
            this.elapsed = (int) (System.currentTimeMillis() - startTime) / 100;
        this.sequence = AppSettings.localCnameHash;
    }

    public Object clone() {
        Operation operation = null;
        try {
            operation = (Operation) super.clone();
            if (payload != null) {
                operation.payload = payload.clone();
            }
            if (firstKey != null)
                operation.firstKey = (Key) firstKey.clone();
            if (secondKey != null)
                operation.secondKey = (Key) secondKey.clone();
            if (startTime != 0)
                operation.elapsed = (int) (System.currentTimeMillis() - startTime) / 100;
        } catch (CloneNotSupportedException e) {
            System.err.println("Cloning error: " + e);
        }
        return operation;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("OP<");
        buffer.append(opcode);
        buffer.append('>');
        return buffer.toString();
    }
}
