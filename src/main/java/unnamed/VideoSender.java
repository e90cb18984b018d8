/*
 * Runs one background thread that takes packets from a Mailbox and writes each to every sink
 * session, pacing the writes by the bandwidth manager's per-payload time, or by a token bucket
 * when the mstar.tb.video property is "true". start wakes the thread, creating it if needed; stop
 * pauses it; shutdown clears the thread field so the loop ends. The pause and the wake-up share
 * one lock. If mstar.max_send_delay.video is set, packets whose timestamps are older than that
 * many milliseconds are dropped before sending. setSession replaces all sinks with one session and
 * discards queued packets.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import prineto.nativeinterface.Buffer;

public class VideoSender implements Runnable
{
	private DatagramSession session;				// session to write with
	/**
	 * Keys and values are the same session object, so adding a session twice keeps one entry.
	 */
	private Hashtable sinks = null;	  				// sessions to write with
	private Mailbox queue;
	private MediaBandwidthManager pacer;	    	// used to keep the bit rate per packet under control
	private final Object lock = new Object();
	/**
	 * The run loop continues only while this field holds the running thread; shutdown sets it to
	 * null to end the loop.
	 */
	private volatile Thread thread = null;
	private boolean running = false;
	private int payloadType;
	private int clockRate;
	/**
	 * Sleep time carried across packets until it is large enough to be worth a sleep.
	 */
	private int pendingDelay = 0;
	private int minSleepMs = 10;
	private int maxSleepMs = 40;
	private int queueThreshold = 2;
	private int queueDivisor = 4;
	/**
	 * -1 means packets are never dropped for age.
	 */
	private int maxSendDelayMs;

	/** Initiate everything, but don't start sending
	 *
	 */
	public VideoSender(DatagramSession session)
	{
		sinks = new Hashtable();
		setSession(session);
		pacer = BandwidthManager2.getInstance().getOrCreateManager(RtpConstants.MEDIA_VIDEO);
		queue = new Mailbox();
		maxSendDelayMs = -1;
		// A non-integer property value throws NumberFormatException out of the constructor.
		String maxSendDelayProp = System.getProperty("mstar.max_send_delay.video");
		if (maxSendDelayProp != null) {
			maxSendDelayMs = Integer.parseInt(maxSendDelayProp);
			System.out.println("VideoSender using max send delay: " + maxSendDelayMs + " ms");
		}
	}
	
	/** Set the session to send with */
	public void setSession(DatagramSession session)
	{
		if(session != null)
		{
			this.session = session;
			payloadType = session.getPayloadType();
			clockRate = session.getTimeToLive();
			// Replacing the session also removes any sinks added with addSink.
			sinks.clear();
			sinks.put(session, session);
		}
		// queue is still null during the constructor's call, so this clear runs only on later
		// calls.
		if(queue != null)
			queue.clear();
	}
	
	/** Add sink */
	public void addSink(DatagramSession session)
	{
		if(session != null)
			sinks.put(session, session);
	}
	
	/** Remove a sink */
	public void removeSink(DatagramSession session)
	{
		if(sinks != null)
			sinks.remove(session);
	}
	
	/** Change payload type number */
	public void setPayloadType(int payloadType)
	{
		this.payloadType = payloadType;
		// Queued packets were built for the old payload type, so they are discarded.
		if(queue != null)
			queue.clear();
	}

	/** Start awake and working.
	 *
	 */
	
	public void start()
	{
		synchronized(lock)
		{
			running = true;
			// Wakes a run loop that is waiting while paused.
			lock.notifyAll();
			if(thread == null)
			{
				// Only one thread is created at a time; after shutdown, the next start creates a
				// new one.
				thread = ThreadUtil.createThread(this, "mStar - VideoSender");
				thread.start();
			}
		}
	}

	/** Enter sleep mode.
	 *
	 */	
	public void stop()
	{ synchronized(lock) {
		 try
		 {
			 running = false;
		 } catch (Exception ex) {
			System.out.println("VideoSender.stop");
			ex.printStackTrace();

		 }
	 }
	}
	
	/** Terminate thread run
	*/
	public void shutdown()
	{ synchronized(lock) {
		 if(thread == null) return;
		 try
		 {
			 stop();
			 // Clearing the field, then notifying, lets a paused thread wake up and leave its
			 // loop.
			 thread = null;
			 lock.notifyAll();
		 } catch (Exception ex) {
			System.out.println("VideoSender.shutdown");
			ex.printStackTrace();

		 }
	 }
	}
	
	/** Queue up a packet for sending */
	public void enqueue(Object o)
	{
		queue.push(o);
	}

	public void run()
	{
		TokenBucket tb = null;
		int tbScale = 1;
		if ("true".equals(System.getProperty("mstar.tb.video"))) {
			System.out.println("VideoSender using TokenBucket for send rate control");
			tb = new TokenBucket();
			int tbMode = 0;
			String modeStr = System.getProperty("mstar.tb_mode.video");
			if (modeStr != null) {
				tbMode = Integer.parseInt(modeStr);
			}
			System.out.println("VideoSender using TokenBucket mode " + tbMode);
			tb.setMode(tbMode);
			// The default bucket holds four MTUs of bytes; it is converted to bits below, since
			// tokens are taken as payloadLength * 8.
			int tbSize = 4 * BandwidthManager2.getMtu(pacer.getMediaName());
			String tbSizeProp = System.getProperty("mstar.max_burst.video");
			if (tbSizeProp != null) {
				tbSize = Integer.parseInt(tbSizeProp);
			}
			System.out.println("VideoSender using TokenBucket bucket size " + tbSize + " bytes");
			tb.setBucketSize(tbSize*8/tbScale);
			tb.setRate(pacer.getBandwidth() / tbScale);
		}
		int i = 0;
		int payloadLength = 0;
		Object npkt = null;
		Buffer buf = null;
		while(thread == Thread.currentThread())
		{
		 try
		 {
			synchronized(lock)
			{
				while(!running && thread == Thread.currentThread())
					lock.wait();
				if(thread != Thread.currentThread())
					continue;
			}
			payloadLength = 0;
			npkt = takeNextPacket();
			if (npkt instanceof NativeBuffer) {
				payloadLength = ((NativeBuffer)npkt).getPayloadLength();
				buf = ((NativeBuffer)npkt).getNativeBuffer();
			} else {
				buf = null;
			}
			if (tb != null) {
				// The rate is refreshed for each packet, so bandwidth changes take effect at once.
				tb.setRate(pacer.getBandwidth() / tbScale);
				// send only if the token bucket grants the tokens
				if (tb.takeTokens(payloadLength * 8 / tbScale)) {
					Enumeration en = sinks.elements();
					while(en.hasMoreElements())
						((DatagramSession)en.nextElement()).sendWithTimeouts(npkt, payloadType, clockRate);
				} else {
						System.err.println("****  TokenBucket denied send request!! ****");
				}
				if (buf != null) {
					buf.returnToPool();
				}
				if(queue.size() > 20){System.out.println("Queue size: " + queue.size());}
			} else {
				Enumeration en = sinks.elements();
				while(en.hasMoreElements())
					((DatagramSession)en.nextElement()).sendWithTimeouts(npkt, payloadType, clockRate);
				if (buf != null) {
					buf.returnToPool();
				}
				// pace sending by the delay for the payload just sent
				int sleepDelay = pacer.toMillisAllocated(payloadLength);
				if (queue.size() > queueThreshold) {
					sleepDelay /= queueDivisor;
				}
				pendingDelay += sleepDelay;
				// Caps a single sleep at 40 ms; sleeping only at 10 ms or more avoids many short
				// sleeps.
				if (pendingDelay > maxSleepMs) {
					pendingDelay = maxSleepMs;
				}
				try {
					if (pendingDelay >= minSleepMs) {
						Thread.sleep(pendingDelay);
						pendingDelay = 0;
					}
				} catch (Exception e) {
					// ignore
				}
			}
		 } catch (Throwable e) {
		 	e.printStackTrace();
		 }
		}
	}

	private Object takeNextPacket() {
		// Timestamps are on a 90 ticks-per-millisecond clock; this local value hides the clockRate
		// field.
		long clockRate = 90;
		long nowUnsigned = (System.currentTimeMillis() & 0xffffffffL);
		// now is taken once per call, before any packet is taken, and is reduced to 32 bits in the
		// same way as the packet timestamps.
		long nowTimestampUnsigned = (nowUnsigned * clockRate) & 0xffffffffL;
		Object npkt = null;
		while (thread == Thread.currentThread()) {
			npkt = queue.take();
			if (npkt instanceof NativeBuffer) {
				Buffer buf = ((NativeBuffer)npkt).getNativeBuffer();
				if (buf == null) {
					System.out.println("VideoSender found queued ROOS without special buffer");
					break;
				} else {
					long sampleTimeUnsigned = (buf.getTimeStamp() & 0xffffffffL);
					// Example: now at 1000 ms gives 90000 ticks; a sample at 81000 ticks differs
					// by 9000 ticks, which is 100 ms, and the packet is dropped if that exceeds
					// maxSendDelayMs.
					long delayMillisUnsigned = nowTimestampUnsigned - sampleTimeUnsigned;
					delayMillisUnsigned /= clockRate;
					if ((maxSendDelayMs != -1) && (delayMillisUnsigned > maxSendDelayMs)) {
						// If the packet buffer is too old, toss it and don't send it
						buf.returnToPool();
						System.out.println("Dropping late packet: " + delayMillisUnsigned + " > " + maxSendDelayMs + " ms (now: " + nowTimestampUnsigned + ", sample time: " + sampleTimeUnsigned + ", clamped: " + (nowTimestampUnsigned & 0xffffffffL) + ")");
					} else {
						break;
					}
				}
			} else {
				// Objects other than NativeBuffer are returned as they are; run then sends them
				// with a payload length of 0.
				System.out.println("VideoSender found queued object != ROOS: " + npkt.getClass().getName());
				break;
			}
		}
		return npkt;
	}
}
