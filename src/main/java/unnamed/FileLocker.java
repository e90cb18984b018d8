package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Locks a file between programs, and between threads of one program, through a lock file: the
 * lock file exists while the lock is held and contains the holder's token. A lock file older than
 * STALE_MS was left behind by a program that died, and is taken over.
 */
public class FileLocker {

    /** How long acquire waits for a lock held by someone else. */
    private static final int WAIT_MS = 2000;
    private static final int POLL_MS = 50;
    private static final long STALE_MS = 60000;

    private static Random random = new Random();

    /**
     * Creates the lock file, waiting up to WAIT_MS while someone else holds it.
     *
     * @return the token that release needs
     * @throws IOException if the lock is still held after WAIT_MS, or the file can't be written
     */
    public static String acquire(File lockFile) throws IOException {
        String token = Long.toHexString(random.nextLong());
        long giveUp = System.currentTimeMillis() + WAIT_MS;
        while (!lockFile.createNewFile()) {
            long now = System.currentTimeMillis();
            if (now - lockFile.lastModified() > STALE_MS) {
                lockFile.delete();
                continue;
            }
            if (now >= giveUp) {
                throw new IOException("Lock file '" + lockFile + "' is held by another process");
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for lock file '" + lockFile + "'");
            }
        }
        FileOutputStream out = new FileOutputStream(lockFile);
        try {
            out.write(token.getBytes("US-ASCII"));
        } finally {
            out.close();
        }
        return token;
    }

    /**
     * Deletes the lock file, if it still holds the token that acquire gave.
     *
     * @throws IOException if the lock is not held with this token
     */
    public static void release(File lockFile, String token) throws IOException {
        byte[] buf = new byte[64];
        int n = 0;
        if (token != null && lockFile.isFile()) {
            FileInputStream in = new FileInputStream(lockFile);
            try {
                n = Math.max(0, in.read(buf));
            } finally {
                in.close();
            }
        }
        if (token == null || !token.equals(new String(buf, 0, n, "US-ASCII"))) {
            throw new IOException("Lock file '" + lockFile + "' is not held with this token");
        }
        if (!lockFile.delete()) {
            throw new IOException("Can't delete lock file '" + lockFile + "'");
        }
    }
}
