/*
 * Runs a loop that takes objects from a mailbox and passes each non-null one to the handler's
 * combine method with a fixed context. The constructor leaves thread unset, so the caller must
 * assign it before run starts, or the loop exits at once. stop clears it and pushes a null item,
 * which run skips.
 */
package unnamed;

/**
* Takes objects from a queue and hands them to a handler together with a context.
*/
public class QueueWorker implements Runnable {

    public static final boolean DEBUG = false;

    public Mailbox queue;
    public Thread thread;
    public Combiner handler;
    public Object context;

    public QueueWorker(Combiner handler, Object context, Mailbox queue) {
        this.queue = queue;
        this.handler = handler;
        this.context = context;
        queue.setListener(handler, context);
        queue.setDirectMode(true);
    }

    public void run() {
        while(thread != null) {
            Object object = queue.take();
            if(handler != null && object != null) {
                handler.combine(object, context);
            }
        }
    }

    public void stop() {
        if(thread != null) {
            thread = null;
            queue.push(null);
        }
    }

    public void setPriority(int priority) {
        if(thread != null) {
            thread.setPriority(priority);
        }
    }

    public boolean isRunning() {
        if(thread != null) {
            return thread.isAlive();
        }
        return false;
    }

}
