package unnamed;

import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.BandwidthManager;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;

/**
 * This class monitors the current audio write bandwidth and
 * computes and requests an appropriate bitrate from the codec.
 */
public final class BandwidthAdjuster  implements BandwidthManager, Runnable
{
    /**
    * Sleep time between two bandwidth checks.
    */
    private static final int SLEEP_INTERVAL_MS = 2000;

    private AudioEventDispatcher eventDispatcher = null;

    /**
    * Worker thread; null once this adjuster has been released.
    */
    private Thread worker;

    /**
     * Indicates if bandwidth monitoring is active.
     */
    private boolean active;

    /**
     * Used to access bandwidth stats (kbits per sec).
     */
    private MediaBandwidthManager bandwidthMonitor;

    /**
     * Current bit rate.
     */
    private int currentBitrate;

    /**
     * Audio device whose bitrate is adjusted.
     */
    private AudioDevice audioDevice;

    /**
     * Identifies this adjuster to the bandwidth monitor.
     */
    private final Object lock = new Object();

    /**
     * @param ad Audio device which needs regular bandwidth checks (e.g. codec).
     */
    public BandwidthAdjuster(AudioDevice ad)
    {
        // -1 means no bitrate has been applied yet, so any other first reading counts as a change.
        currentBitrate = -1;
        active = false;
        eventDispatcher = null;
        audioDevice = ad;
        bandwidthMonitor = BandwidthManager2.getInstance().getOrCreateManager(RtpConstants.MEDIA_AUDIO);
        // The worker starts at once but waits in run() until setActive(true).
        worker = new Thread(this);
        worker.start();
    }

    /**
    * Adds a listener for bitrate events.
    * @param audioEventListener Implements AudioEventListener
    */
    public final void addListener(AudioEventListener audioEventListener)
    {
       if(audioEventListener == null)
          return;

       // The dispatcher is created lazily on the first listener, under this object's lock.
       synchronized (this) {
          if(eventDispatcher == null)
             eventDispatcher = new QueuedEventDispatcher();

           if(worker == null) {
              worker = new Thread(this);
              worker.start();
           }
        }
       eventDispatcher.addListener(audioEventListener);
    }
    /**
    * Removes a listener for bitrate events.
    * @param audioEventListener Implements AudioEventListener
    */
    public final void removeListener(AudioEventListener audioEventListener)
    {
       if(audioEventListener == null)
          return;

       synchronized (this) {
          if(eventDispatcher != null)
                  eventDispatcher.removeListener(audioEventListener);
          }
    }

    /**
    * Start/stop the bandwidth monitor.
    * @param state true starts the bandwidth monitor.
    */
    public final synchronized void setActive(boolean state)
    {
        // After release() the worker is null and state changes are ignored.
        if (worker == null)
            return;
        // Repeating the current state does nothing.
        if ((state && active) || (!state && !active))
            return;

        active = state;

        // Turn on/off the monitor.
        bandwidthMonitor.setActive(active);

        // Wake up the thread.
        worker.interrupt();
        try {
            notify();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
    * Main loop, check data rates on audio channel and adjust codec bitrate.
    */
    public final void run()
    {
        // release() clears worker, which ends this loop at its next check.
        while (worker != null)
        {
            while (!active && worker != null)
            {
                synchronized (this)
                {
                    try {
                        // Woken by setActive; an interrupt also lands in the catch, and the loop
                        // rechecks active.
                        if (worker != null)
                            wait();
                    } catch (Throwable th) {
                        Thread.yield();
                    }
                }
            }

            while (active)
            {
                try
                {
                    // Outgoing peak.
                    int kbits;

                    // Check current outgoing bit rate.
                    bandwidthMonitor.removePriority(lock);
                    kbits = bandwidthMonitor.getBandwidth();

                    // Ask codec to adjust if the bitrate changed.
                    if (kbits != currentBitrate)
                    {
                        // Do we have a audio device?
                        if (audioDevice != null)
                        {
                            // For devices with bitrate control, the codec's reported bitrate
                            // replaces the measured one, so the event and currentBitrate carry
                            // what the codec actually uses.
                            if(audioDevice.supportsBitrateControl()) {
                                // Ask codec to adjust.
                                audioDevice.selectCodec(kbits);
                                // Get the final bitrate from the codec (it may not equal
                                // what we ask for).
                                kbits = audioDevice.getSendBitrate();
                            }
                        }

                        // Fire off event.
                        if(eventDispatcher != null) {
                            AudioEvent audioEvent = new AudioEvent(this, 1048577);
                            audioEvent.setAttribute(AudioEvent.BIT_RATE, new Integer(kbits));
                            eventDispatcher.dispatch(audioEvent);
                        }

                        // Remember the current codec bitrate.
                        currentBitrate = kbits;
                    }
                    bandwidthMonitor.setPriority(lock, kbits);

                } catch (Throwable except) {
                      except.printStackTrace();
                }

                try {
                    // An interrupt from setActive ends this sleep early, so a deactivation takes
                    // effect without waiting the full 2000 ms.
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (Throwable th) {
                    Thread.yield();
                }
            }
        }
    }

    public final double getRevision()
    {
       String revi = "$Revision: 1.10 $";
       // The text between "$Revision:" and the closing "$", surrounding spaces included, is parsed
       // as a double.
       return new Double(revi.substring(10, revi.length() - 1)).doubleValue();
    }

    public final String getName()
    {
       return "Prineto Audio Bandwidth Manager";
    }

    public final String getDescription(String pad)
    {
       // Continuation lines are indented by pad plus two spaces, or not at all when pad is null.
       String p = ((pad == null) ? "" : (pad + "  "));

       StringBuffer desc = new StringBuffer();

       desc.append("The Bandwidth Manager continously checks the amount\n");
       desc.append(p);
       desc.append("of available bandwidth and applies a maximum send\n");
       desc.append(p);
       desc.append("bitrate to the audio device.");

       return desc.toString();
    }

    public final void dumpState(StringBuffer buffer, String pad)
    {
       if (buffer == null) {
          return;
       }

       final String p1 = pad + "  ";

       buffer.append(p1);
       buffer.append(getName());
       buffer.append(' ');
       buffer.append(getRevision());
       buffer.append('\n');

       final String p2 = p1 + "  ";

       buffer.append(p2);
       buffer.append("+ ");
       buffer.append(getClass().getName());
       buffer.append('@');
       buffer.append(hashCode());
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ ");
       buffer.append(getDescription(p2));
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ current bitrate: ");
       buffer.append(currentBitrate);
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ active: ");
       buffer.append(active);
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ thread: ");
       if(worker != null)
          buffer.append(worker.getClass().getName() + "@" + worker.hashCode());
       else
          buffer.append("null");
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ bw manager: ");
       if(bandwidthMonitor != null)
          buffer.append(bandwidthMonitor.getClass().getName() + "@" + bandwidthMonitor.hashCode());
       else
          buffer.append("null");
       buffer.append('\n');

       buffer.append(p2);
       buffer.append("+ event dispatcher:");
       if(eventDispatcher != null) {
          buffer.append('\n');
          eventDispatcher.appendDebugInfo(buffer, p2 + "  ");
       } else
          buffer.append(" null\n");

       buffer.append(p2);
       buffer.append("+ audio device: ");
       if(audioDevice != null)
          buffer.append(audioDevice.getClass().getName() + "@" + audioDevice.hashCode());
       else
          buffer.append("null");
       buffer.append('\n');
    }

    public final void resetBitrate() {
       // Integer.MAX_VALUE makes the next reading count as a change, so the bitrate is applied
       // again and an event is fired.
       currentBitrate = Integer.MAX_VALUE;

       if(eventDispatcher != null) {
          eventDispatcher.reset();
       }
    }

    public final synchronized void release() {
       // setActive must run before worker is cleared, because it returns early once worker is
       // null.
       setActive(false);

       worker = null;
       notify();

       audioDevice = null;

       bandwidthMonitor = null;

       if(eventDispatcher != null) {
          eventDispatcher.dispose();
          eventDispatcher = null;
       }
    }

}
