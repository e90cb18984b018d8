/*
 * Wraps a delegate datagram socket and holds incoming and outgoing packets for a set number of
 * milliseconds before handing them on. When a delay is positive, a background thread running this
 * object's run method does the real I/O. The receiver thread reads from the delegate and queues
 * each copy with a due time, and receive takes the oldest one, sleeping until it is due. For
 * sending, send queues packets with due times, and the sender thread sleeps until each is due
 * before passing it to the delegate. Each queue is a set of parallel vectors kept aligned by
 * adding and removing under one lock, and close clears running so both loops stop at their next
 * check.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Vector;

public class DelayedDatagramSocket extends DelegatingDatagramSocket implements Runnable
{
  private final Object receiveLock = new Object();

  private final Object sendLock = new Object();

  /**
   * Reported by getFlags; nothing in this class changes it.
   */
  private int limit = 14;

  private int receiveDelay;

  private int sendDelay;

  private Thread receiverThread;

  private Thread senderThread;

  private Vector receiveTimes;

  private Vector receivedPackets;

  private Vector sendTimes;

  private Vector sendTypes;

  private Vector sendPackets;

  private boolean running = true;

  /**
   * Timeout seen by receive callers; it is kept here rather than passed through to the delegate.
   */
  private int soTimeout;

  public DelayedDatagramSocket()
  {
    this(0, 0);
  }

  public DelayedDatagramSocket(int delayReceiveMS, int delaySendMS)
  {
    setReceiveDelay(delayReceiveMS);
    setSendDelay(delaySendMS);
    setImpl((DatagramSocketApi) null);
  }

  @Override
  public int getFlags()
  {
    return limit;
  }

  public void setReceiveDelay(int millis)
  {
    receiveDelay = millis;

    // Negative delays are clamped to 0, and a delay of 0 sends calls straight to the delegate once
    // the queued packets are taken.
    if (receiveDelay < 0) receiveDelay = 0;

    if (receiveDelay > 0)
    {
      if (receiverThread == null)
      {
        receiveTimes = new Vector();
        receivedPackets = new Vector();
        // The thread is only created here; receive starts it if it is not alive yet.
        receiverThread = ThreadUtil.createThread
          (this, "mStar - UDPDelaySocket receiver");
      }
      else
      {
        // The receiver thread already exists and may be parked on receiveLock because the delay
        // was 0, so it is woken to resume reading.
        synchronized (receiveLock)
        {
          receiveLock.notifyAll();
        }
      }
    }
  }

  public void setSendDelay(int millis)
  {
    sendDelay = millis;

    if (sendDelay < 0) sendDelay = 0;

    if (sendDelay > 0)
    {
      if (senderThread == null)
      {
        sendTimes = new Vector();
        sendTypes = new Vector();
        sendPackets = new Vector();
        senderThread = ThreadUtil.createThread
          (this, "mStar - UDPDelaySocket sender");
      }
      else
      {
        synchronized (sendLock)
        {
          sendLock.notifyAll();
        }
      }
    }
  }

  // Overridden methods in DelegatingDatagramSocket

  @Override
  public void receive(DatagramPacket packet) throws IOException
  {
    // Queued packets are still taken after the delay drops to 0, so packets already read by the
    // receiver thread are not skipped or reordered.
    if (receiveDelay > 0 || (receivedPackets != null && !receivedPackets.isEmpty()))
    {
      // Start receiver thread?
      synchronized (receiveLock)
      {
        if (!receiverThread.isAlive()) receiverThread.start();
      }
      takeDelayedPacket(packet);
    }
    else
    {
      super.delegate.receive(packet);
    }
  }

  @Override
  public void send(DatagramPacket packet) throws IOException
  {
    if (sendDelay > 0)
    {
      // Start sender thread?
      synchronized (sendLock)
      {
        if (!senderThread.isAlive()) senderThread.start();
      }
      synchronized (sendPackets)
      {
        // The due time is fixed at enqueue, e.g. sendDelay 200 at time 1000 gives 1200, however
        // long the sender thread takes to reach it.
        Long ms = new Long(System.currentTimeMillis() + sendDelay);
        sendTimes.addElement(ms);
        // A null type marks the plain send overload; the other overload stores its tos byte here,
        // and run picks the delegate call from it.
        sendTypes.addElement(null);
        sendPackets.addElement(packet);
        sendPackets.notifyAll();
      }
    }
    else
    {
      super.delegate.send(packet);
    }
  }

  @Override
  public void send(DatagramPacket packet, byte old_tos) throws IOException
  {
    if (sendDelay > 0)
    {
      // Start sender thread?
      synchronized (sendLock)
      {
        if (!senderThread.isAlive()) senderThread.start();
      }
      synchronized (sendPackets)
      {
        Long ms = new Long(System.currentTimeMillis() + sendDelay);
        sendTimes.addElement(ms);
        sendTypes.addElement(new Byte(old_tos));
        sendPackets.addElement(packet);
        sendPackets.notifyAll();
      }
    }
    else
    {
      super.delegate.send(packet, old_tos);
    }
  }

  private void takeDelayedPacket(DatagramPacket packetout)
    throws IOException
  {
    Object pkt_data = null;
    Long delayTime;

    synchronized (receivedPackets)
    {
      // Should we wait for a packet?
      if (receivedPackets.isEmpty())
      {
        try
        {
          int timeout = getSoTimeout();
          // A timeout of 0 (wait forever) waits in 1000 ms steps so that a close is noticed.
          long end = System.currentTimeMillis() + timeout;
          // This waits in a loop until a packet arrives, the socket closes, the delay is set to 0
          // or the timeout ends.
          while (running && receiveDelay > 0 && receivedPackets.isEmpty())
          {
            long wait = (timeout <= 0) ? 1000 : end - System.currentTimeMillis();
            // Elapsed timeout: falls through to the empty check, which throws the timeout
            // exception.
            if (wait <= 0) break;
            receivedPackets.wait(wait);
          }
        }
        catch (InterruptedException e)
        {
          // Ignore
        }

        // Make sure this socket wasn't closed during the last wait.
        if (!running) throw new IOException("Socket closed");
      }

      // Did we receive any packet?
      if (receivedPackets.isEmpty())
      {
        // Also reached when the delay is set to 0 while the queue is empty, since the wait loop
        // exits without a packet.
        throw new InterruptedIOException("SO Timeout");
      }

      // Both vectors lose index 0 together, keeping times and packets paired and the order first
      // in, first out.
      delayTime = (Long) receiveTimes.remove(0);
      DatagramPacket packetin = (DatagramPacket)
        receivedPackets.remove(0);

      // The queued data is copied into the caller's buffer, truncated to its length.
      int len = Math.min(packetin.getLength(), packetout.getLength());
      // The copy is made while the lock is held, so the receiver thread cannot change the queue
      // meanwhile.
      System.arraycopy(packetin.getData(), packetin.getOffset(),
                       packetout.getData(), packetout.getOffset(), len);
      packetout.setLength(len);

      packetout.setAddress(packetin.getAddress());
      packetout.setPort(packetin.getPort());
    } // synchronized

    // Compensate packet delay
    long sleepTime = delayTime.longValue() -
      System.currentTimeMillis();
    // The sleep runs outside the lock so the receiver thread can keep queueing. Example:
    // receiveDelay 200, packet stamped 1200, taken at 1050, so it sleeps 150 ms; taken at 1195,
    // the 5 ms left is at most 10, so it returns at once.
    if (sleepTime > 10)
    {
      try
      {
        Thread.sleep(sleepTime);
      }
      catch (InterruptedException e)
      {
        // Ignore
      }
    }
  }

  // Implements the Runnable interface

  public void run()
  {
    // Both threads run this same method and tell their role apart by comparing the current thread.
    if (Thread.currentThread() == receiverThread)
    {
      // A 65536-byte buffer holds any UDP datagram, so the delegate never truncates what it hands
      // over.
      byte[] receiveBuffer = new byte[65536];
      DatagramPacket packet =
        new DatagramPacket(receiveBuffer, receiveBuffer.length);
      while (running)
      {
        try
        {
          // Don't execute if no delay has been set
          synchronized (receiveLock)
          {
            // With no delay, the receiver parks here until setReceiveDelay or close notifies
            // receiveLock, then re-checks running.
            if (receiveDelay == 0)
            {
              try
              {
                receiveLock.wait();
              }
              catch (InterruptedException e)
              {
                // Ignore and continue
              }
              continue;
            } // if (receiveDelay == 0)
          } // synchronized

          super.delegate.receive(packet);

          // Queue a new DatagramPacket whose data byte[]
          // has exactly the received size.
          byte[] data = new byte[packet.getLength()];
          System.arraycopy
            (receiveBuffer, packet.getOffset(), data, 0, data.length);
          DatagramPacket copyPacket = new DatagramPacket
            (data, 0, data.length, packet.getAddress(), packet.getPort());

          Long delayTime = new Long
            (System.currentTimeMillis() + receiveDelay);

          synchronized (receivedPackets)
          {
            receiveTimes.addElement(delayTime);
            receivedPackets.addElement(copyPacket);
            receivedPackets.notifyAll();
          } // synchronized
        }
        catch (InterruptedIOException e)
        {
          // Ignore
        }
        catch (Throwable e)
        {
          // Errors are printed and the loop carries on with the next receive.
          System.err.println(receiverThread.getName() +
                             " got error! <" + e + ">");
        }
        // receive shrinks the packet's length to the datagram size, so the full buffer length is
        // restored before the next read.
        packet.setData
          (receiveBuffer, 0, receiveBuffer.length);
      } // while (running)
    }
    else
      // Send handler
    {
      while (running)
      {
        try
        {
          // Don't execute if no delay has been set
          synchronized (sendLock)
          {
            // The sender only parks once the queue is empty, so packets queued before the delay
            // was set to 0 are still sent at their due times.
            if (sendDelay == 0 && sendPackets.isEmpty())
            {
              try
              {
                sendLock.wait();
              }
              catch (InterruptedException e)
              {
                // Ignore and continue
              }
              continue;
            } // if (sendDelay == 0)
          } // synchronized

          Long ms = null;
          Byte udpClass = null;
          DatagramPacket packet = null;

          synchronized (sendPackets)
          {
            if (sendPackets.isEmpty())
            {
              try
              {
                // The 1000 ms bound lets the loop re-check running after close, since close does
                // not notify sendPackets.
                sendPackets.wait(1000);
              }
              catch (InterruptedException e)
              {
                // Ignore and continue
              }
              continue;
            } // if          

            // All three parallel vectors lose their head together, keeping time, type and packet
            // paired.
            ms = (Long) sendTimes.remove(0);
            udpClass = (Byte) sendTypes.remove(0);
            packet = (DatagramPacket) sendPackets.remove(0);
          } // synchronized

          // Compensate packet delay
          long sleepTime = System.currentTimeMillis();
          sleepTime = ms.longValue() - sleepTime;
          if (sleepTime > 10)
          {
            try
            {
              Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
              // Ignore, do continue execution
            }
          } // if (sleepTime > 10)
          // A null type means the packet came from the single-argument send.
          if (udpClass == null)
          {
            super.delegate.send(packet);
          }
          else
          {
            super.delegate.send(packet, udpClass.byteValue());
          }
        }
        catch (Throwable e)
        {
          System.err.println(senderThread.getName() +
                             " got error! <" + e + ">");
        }
      } // while (running)
    } // else
  }

  // Overridden methods in DelegatingDatagramSocket

  @Override
  public void close()
  {
    // Cleared first so any thread woken below sees it and leaves its loop.
    running = false;
    synchronized (receiveLock)
    {
      receiveLock.notifyAll();
    }
    synchronized (sendLock)
    {
      sendLock.notifyAll();
    }
    // Let super close the socket.
    super.close();
  }

  @Override
  public void setSoTimeout(int millis) throws SocketException
  {
    // The delegate gets a 500 ms timeout only while the stored value is still 0; the caller's
    // value is kept locally for takeDelayedPacket. A delegate timeout reaches run as an
    // InterruptedIOException, which it ignores before re-checking running.
    if (soTimeout == 0)
    {
      super.delegate.setSoTimeout(500);
    }
    soTimeout = millis;
  }

  @Override
  public int getSoTimeout()
  {
    return soTimeout;
  }
}
