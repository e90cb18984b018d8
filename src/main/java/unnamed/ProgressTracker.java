/*
 * Reports elapsed time as a percentage of a duration in milliseconds, optionally hidden until it
 * reaches 100. stop records the start time once, and each later start call recomputes percent.
 * getProgress only reads the stored value.
 */
package unnamed;

public class ProgressTracker implements Task
{

    public ProgressTracker(String name, int duration, boolean hideUntilDone)
    {
        this.name = name;
        this.duration = duration;
        this.hideUntilDone = hideUntilDone;
        start();
    }

    public void start()
    {
        // For example, duration 2000 and 500 ms since stop gives 25. percent is not capped, so it
        // passes 100 once the duration is over.
        if(running)
            percent = (int)Math.round((double)(100L * (System.currentTimeMillis() - startTime)) / duration);
        else
            percent = 0;
    }

    public void stop()
    {
        if(!running)
        {
            running = true;
            startTime = System.currentTimeMillis();
        }
    }

    public void copyFrom(Task o)
    {
        if(o == this)
            return;
        if(o instanceof ProgressTracker)
        {
            ProgressTracker pt = (ProgressTracker)o;
            // Only the duration is copied; name, timing and percent stay as they are.
            duration = pt.duration;
        }
    }

    public void handle(WhiteboardFrame wbf)
    {
    }

    public String getName()
    {
        return name;
    }

    public int getProgress()
    {
        // When hideUntilDone is set, this reports -1 until 100 percent is reached.
        return hideUntilDone && percent < 100 ? -1 : percent;
    }

    private int percent;
    private String name;
    private long startTime;
    private int duration;
    private boolean hideUntilDone;
    private boolean running;
}
