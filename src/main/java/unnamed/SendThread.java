/*
 * Sends queued ShapeMessages on a thread of its own, paced by the MediaBandwidthManager registered
 * under this sender's name. A FileDistributor source is run directly on this thread and kept in
 * current so stop can halt it; a NativeBuffer source is sent through the message's target, and the
 * thread then sleeps for a time derived from the buffer length. lock guards running, finished and
 * current: start and stop flip running, and run sets finished and notifies waiters when its loop
 * ends. An error in one message is printed and the loop goes on.
 */
package unnamed;

public class SendThread implements Runnable
{
 private final Object lock = new Object();
 private FileDistributor current;
 private Mailbox queue;
 private String name;
 private boolean running;
 /**
  * Starts true so that stop(true) returns at once if the thread was never started.
  */
 private boolean finished = true;

 public SendThread(Mailbox queue, String name)
 {
  this.queue = queue;
  this.name = name;
 }  // end constructor

 /**
  * Starts the send thread unless it is already running.
  */
 public void start(String threadName)
 {
  synchronized(lock)
  {
   if(!running)
   {
    running = true;
    finished = false;
    ThreadUtil.createThread(this, threadName).start();
   }
  }
 }  // end start

 public void stop(boolean waitUntilStopped)
 {
  synchronized(lock)
  {
   if(running)
   {
    running = false;
    // The message with no source gives the loop one more item to take, after which it sees running
    // is false.
    queue.push(new ShapeMessage(false, null));
    if(current != null)
     current.stopThread();
   }
   if(waitUntilStopped)
   {
    while(!finished)
    {
     try
     {
      lock.wait();
     }
     catch(InterruptedException ie)
     {
      System.err.println("Interrupted while waiting until WB-sendthread stopped");
     }
    }
   }  // end if wait
  }  // end synchronized
 }  // end stop

 public void run()
 {
  MediaBandwidthManager timer = BandwidthManager2.getInstance().getOrCreateManager(name);
  while(running)
  {
   int i = 0;
   try
   {
    ShapeMessage ma = (ShapeMessage) queue.take();
    if(ma.source != null)
    {
     if(ma.source instanceof FileDistributor)
     {
      synchronized(lock)
      {
       // Checked under the lock so current is never set after stop has already looked at it.
       if(!running)
        break;
       current = (FileDistributor) ma.source;
      }
      timer.setActive(true);
      if(ma.reliable)
       current.run();
      else
      {
       if(ma.shapes != null)
        trackProgress(current, ma.shapes);
       current.run();
      }
     }
     else if(ma.source instanceof NativeBuffer)
     {
      i = ((NativeBuffer) ma.source).getBuffer().length;
      timer.setActive(true);
      int msgSize = 0;
      // The reliable whiteboard channel uses the recalculated delay and any other name the
      // allocated one; the result is how long to sleep after sending.
      if (name == RtpConstants.MEDIA_WB_RELIABLE)
    	  msgSize = timer.toMillisRecalculated(i);
      else msgSize = timer.toMillisAllocated(i);
      ma.target.sendWithTimeouts(ma.source, -1, Integer.MIN_VALUE);
      if(ma.shapes != null)
       trackProgress(null, ma.shapes);
      try
      {
       Thread.sleep(msgSize);
      }
      catch(Exception i2)
      {
      }
     }  // end else NativeBuffer
    }  // end if source not null
   }
   catch(Throwable t)
   {
    System.err.println("Send thread error. <" + t + ">");
    if(TimeBomb.debug)
     t.printStackTrace();
   }
  }  // end while running
  queue.clear();
  synchronized(lock)
  {
   finished = true;
   lock.notifyAll();
  }
 }  // end run

 private void trackProgress(FileDistributor t, GraphObject shapes[])
 {
  // Only shapes of type 11 are tracked; for each one the parent chain is climbed to the first
  // type-15 ancestor, the Page, and if none is found the method returns, skipping any later
  // shapes.
  if(shapes == null || shapes.length <= 0)
   return;

  for(int i = 0; i < shapes.length; i++)
  {
   if(shapes[i].getType() == 11)
   {
    GraphObject object = shapes[i].parent;
    Page whiteboardpage = null;
    for(; whiteboardpage == null; object = object.parent)
    {
     if(object == null)
     {
      System.err.println("SendThread: GraphObj not in a page, can not track progress.");
      return;
     }
     if(object.getType() == 15)
      whiteboardpage = (Page) object;
    }

    ProgressOverlay progress = whiteboardpage.getOverlay();
    if(progress != null)
    {
     if(t != null)
      progress.addTask(new ObjectEvent(shapes[i], t.transfer));
     else
      progress.removeTask(new ObjectEvent(shapes[i], null));
    }  // end if progress not null
   }  // end if graphic object
  }  // end for
 }  // end trackProgress

}  // end SendThread class
