package unnamed;

import prineto.nativeinterface.PrinetoThread;

/**
 * Creates the program's threads. They are PrinetoThreads, which record their native id when the
 * mThread library is loaded, so thread dumps can show it.
 */
public class ThreadUtil {

    /** True when the threads made here carry native ids. */
    public static boolean nativeThreads = PrinetoThread.loaded;

    /**
     * The thread is not started.
     */
    public static PrinetoThread createThread(Runnable target) {
        return new PrinetoThread(target);
    }

    /**
     * The thread is not started.
     */
    public static PrinetoThread createThread(Runnable target, String name) {
        return new PrinetoThread(target, name);
    }
}
