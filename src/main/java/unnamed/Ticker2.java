/*
 * Runs its own thread from the constructor that advances lastTime by interval milliseconds on each
 * tick. It sleeps only until the next scheduled tick, so delays don't add up, and it runs until
 * stop() clears the volatile flag.
 */
package unnamed;

public class Ticker2 implements Runnable {
    public volatile long lastTime;
    private int interval;
    private volatile boolean running;
    private Thread thread;

    public Ticker2(int interval) {
        this.interval = interval;
        this.thread = ThreadUtil.createThread(this);
        this.running = true;
        thread.start();
    }

    public void run() {
        lastTime = System.currentTimeMillis();
        int wait = interval;
        while (running) {
            try {
                // Interrupts are swallowed, so the loop ends only through stop().
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } catch (InterruptedException e) {
            }
            lastTime += interval;
            // The next sleep aims at the following scheduled tick. With an interval of 100,
            // lastTime 1000 and a wake-up at 1130, lastTime becomes 1100 and wait is 70. If the
            // ticker is behind, wait is at most zero and the sleep is skipped so it can catch up.
            wait = (int) (lastTime + interval - System.currentTimeMillis());
        }
    }

    public void stop() {
        running = false;
    }
}
