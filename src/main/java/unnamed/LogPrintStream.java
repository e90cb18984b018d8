package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The stream that System.out and System.err write to the log files through. It flushes at every
 * line, so the log is complete up to the last line even when the program dies.
 */
public class LogPrintStream extends PrintStream {

    public LogPrintStream(OutputStream out) {
        super(out, true);
    }
}
