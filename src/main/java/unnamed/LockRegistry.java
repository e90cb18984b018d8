package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds lock files for as long as the program runs. The modification time of each file is renewed
 * at its interval, which marks it as in use for other instances (NetUtil.pickLeastRecentFile
 * picks the least recently modified file).
 */
public class LockRegistry implements Combiner {

    private static LockRegistry instance;

    /** Lock file -> timer handle of its renewal. */
    private Hashtable locks = new Hashtable();
    private boolean releaseAtExit;

    public static synchronized LockRegistry getInstance() {
        if (instance == null) {
            instance = new LockRegistry();
        }
        return instance;
    }

    /**
     * Marks the file as in use now and every refreshMs milliseconds.
     */
    public synchronized void lockFile(File file, int refreshMs) {
        file.setLastModified(System.currentTimeMillis());
        if (!locks.containsKey(file)) {
            locks.put(file, TimerService.getInstance().schedule(this, file, refreshMs));
        }
    }

    /**
     * Releases every lock held here when the program exits: the lock files are deleted.
     */
    public synchronized void releaseAll() {
        if (releaseAtExit) return;
        releaseAtExit = true;
        Runtime.getRuntime().addShutdownHook(new Thread("mStar - LockRegistry release") {
            public void run() {
                synchronized (LockRegistry.this) {
                    for (Enumeration e = locks.keys(); e.hasMoreElements();) {
                        File file = (File) e.nextElement();
                        TimerService.getInstance().cancel(locks.get(file));
                        file.delete();
                    }
                    locks.clear();
                }
            }
        });
    }

    /** Timer callback: renews the modification time of the lock file. */
    public Object combine(Object handle, Object file) {
        ((File) file).setLastModified(System.currentTimeMillis());
        return null;
    }
}
