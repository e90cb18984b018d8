package unnamed;

/**
 * Single worker thread that takes FileDistributor jobs off a mailbox and runs them one at a time
 * until stopped.
 */
public class WebSender
implements Runnable
{
    /** The class' lock ojbect. */
    private final Object
        lock = new Object();
    
    /** A queue with objects to send. */
    private Mailbox
        queue;
    
    /** Current sending FileDistributor job. */
    private FileDistributor
        currentTask;
    
    /** Certifies that the thread is running. */
    private boolean
        running;
    
    /** The thread that currently owns the run loop. */
    private Thread
        worker;
    
    /* --------------------------------------------------------------------- */
    /**
     * Creates a new web sender that takes the jobs to send from the provided
     * mailbox.
     *
     * @param queue Where to get stuff to send.
     */
    public WebSender(Mailbox queue)
    {
        this.queue = queue;
    }
    
    /* --------------------------------------------------------------------- */
    /**
     * Starts this sender thread with the given thread name.
     *
     * @param threadName Name of new Thread object that runs this code.
     */
    public void start(String threadName)
    {
        synchronized (lock)
        {
            if (!running)
            {
                // The flag is set under the lock before the thread exists, so repeated start calls
                // create only one thread.
                running = true;
                Thread t = ThreadUtil.createThread(this, threadName);
                worker = t;
                t.start();
            }
        }
    }
    
    /* --------------------------------------------------------------------- */
    /**
     * Stops the file distributing service, stops waiting for stuff to come
     * in the queue and stops sending current FileDistributor.
     */
    public void stop()
    {
        synchronized (lock)
        {
            if (running)
            {
                // Cleared before the wake-up value is pushed. The run loop re-checks the flag
                // under the same lock after take() and drops that value instead of running it.
                running = false;
                // Push a value to interrupt the waiting queue take().
                queue.push(Boolean.FALSE);
                if (currentTask != null)
                {
                    // Interrupt current file that is being sent.
                    currentTask.stopThread();
                }
            }
        }
    }
    
    /* --------------------------------------------------------------------- */
    /**
     * Runnable implementation that keeps sending the jobs taken from the
     * mailbox until this sender is stopped.
     */
    public void run()
    {
        BandwidthManager2 bandwidthManager =
                BandwidthManager2.getInstance();

        MediaBandwidthManager bandwidthController =
                bandwidthManager.getOrCreateManager(RtpConstants.MEDIA_WEB);

        while (isWorker())
        {
            try
            {
                Object o = queue.take();
                // If stop ran while take() was blocked, the taken object, possibly the Boolean
                // wake-up, is discarded here rather than cast, or handed back to a newer thread.
                synchronized (lock)
                {
                    if (!running || worker != Thread.currentThread())
                    {
                        if (running && o instanceof FileDistributor)
                        {
                            queue.push(o);
                        }
                        break;
                    }
                    currentTask = (FileDistributor) o;
                }
                
                bandwidthController.setActive(true);
                
                // Send file until stopped or error.
                currentTask.run();
            }
            catch (Throwable t)
            {
              // Any failure, including an item that is not a FileDistributor, is logged and the
              // loop goes on. Only stop ends it.
              System.err.println("Web - Send thread error. " +
                      "<" + t + ">");
            }
        } // End of Sending thread...
        // Jobs still queued when the thread exits are dropped, unless a newer thread took over.
        synchronized (lock)
        {
            if (worker == Thread.currentThread())
            {
                queue.clear();
            }
        }
    }
    
    /** Returns whether the calling thread is the running worker. */
    private boolean isWorker()
    {
        synchronized (lock)
        {
            return running && worker == Thread.currentThread();
        }
    }
}
