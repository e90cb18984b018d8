package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import prineto.util.OS;

/**
 * Receive loop for one channel that passes datagrams to a PacketHandler, optionally filtered by
 * sender address. It runs until thread is cleared.
 */
public class UdpSocketHandler implements Runnable
{
  private final Object lock = new Object();

  public Thread thread = null;

  public int packetSize;

  public int receiveBufferSize;

  public DatagramSocketApi socket;

  public PacketHandler handler;

  public int channelId;


  // Set 'true' to allocate a new receive buffer whenever
  // the previous one was handed on with a packet
  public boolean noBuffer = false;

  // If a packet has been received, but noBuffer = true
  // Reception buffer needs to be allocated again
  public boolean packetReceived = true;

  public boolean stopped;

  public boolean stopping;

  public InetAddress remoteAddress;

  public InetAddress alternateAddress;

  public UdpSocketHandler
    (PacketHandler handler,
     int channelId,
     DatagramSocketApi socket,
     int packetSize,
     int receiveBufferSize,
     boolean no_buff)
  {
    this.handler = handler;
    this.channelId = channelId;
    this.socket = socket;
    this.packetSize = packetSize;
    this.receiveBufferSize = receiveBufferSize;
    this.noBuffer = no_buff;
    // With noBuffer set, packetReceived starts false and run allocates the first buffer inside the
    // loop.
    if (noBuffer) packetReceived = false;
  }

  public void setRemoteAddress(InetAddress remoteAddress)
  {
    this.remoteAddress = remoteAddress;

    // Clearing the remote address also clears the alternate, which turns filtering off completely.
    if (this.remoteAddress == null)
      alternateAddress = null;
  }

  public InetAddress getRemoteAddress()
  {
    return remoteAddress;
  }

  public InetAddress getAlternateAddress()
  {
    return alternateAddress;
  }

  public void run()
  {
    byte[] buffer = null;

    if (!noBuffer)
    {
      buffer = new byte[packetSize];
    }
    DatagramPacket packet = null;

    // Set socket timeout
    try
    {
      // The 1000 ms timeout makes receive return regularly, so the loop notices thread == null
      // after stop.
      socket.setSoTimeout(1000);
    }
    catch (Exception e)
    {
      System.err.println("Error when setting SO_TIMEOUT." +
                         " <" + e + ">");
      if (TimeBomb.checkEnabled)
      {
        System.out.println("Thread: " + Thread.currentThread().getName());
        e.printStackTrace();
      }
    }

    // Set socket receive buffer size
    try
    {
      socket.setReceiveBufferSize(receiveBufferSize);
    }
    catch (Exception e)
    {
      System.err.println("Error when setting receive buffer size." +
                         " <" + e + ">");
      if (TimeBomb.checkEnabled)
      {
        System.out.println("Thread: " + Thread.currentThread().getName());
        e.printStackTrace();
      }
    }

    // Receiver loop
    while (thread != null)
    {
      try
      {
        if (noBuffer & (packetReceived || buffer == null))
        {
          buffer = new byte[packetSize];
        }

        packetReceived = false;
        packet = new DatagramPacket(buffer, packetSize);

        socket.receive(packet);

        // A packet that arrives after stop is dropped, not handed on.
        if (thread != null)
        {
          if (remoteAddress != null)
          {
            // Make sure packet comes from correct address
            InetAddress senderAddress = packet.getAddress();

            // While remoteAddress is set, packets from any other sender are dropped without
            // notice.
            if (senderAddress.equals(remoteAddress) ||
                ((alternateAddress != null)
                 && senderAddress.equals(alternateAddress)))
            {
              // Return contained packet to original recipient
              if (handler.handlePacket(channelId, packet) != null)
                packetReceived = true;
            }
          } // if (remoteAddress != null)

          else
          {
            // Return contained packet to original recipient
            // No remote address to verify with
            if (handler.handlePacket(channelId, packet) != null)
              packetReceived = true;
          } // else
        } // if (thread != null)
      } // try
      catch (ConnectionException ce)
      {
        handler.handleException(channelId, ce);
      } // catch (ConnectionException)

      catch (InterruptedIOException ie)
      {
        // Normal timeout
      } // catch (InterruptedIOException)

      catch (IOException io)
      {
        // The socket is replaced only on these Windows versions with a security manager, and never
        // while stopping. The timeout and buffer size are then set again.
        if (!stopping &&
            (OS.isWindows2k() ||
             OS.isWindowsXP()) &&
            System.getSecurityManager() != null)
        {
          try
          {
            // Replace socket
            NetControl.replaceSocket(socket);
            try
            {
              socket.setSoTimeout(1000);
            }
            catch (Exception e)
            {
              System.err.println("Error when setting SO_TIMEOUT." +
                                 " <" + e + ">");
              if (TimeBomb.checkEnabled)
                io.printStackTrace();
            }

            try
            {
              socket.setReceiveBufferSize(receiveBufferSize);
            }
            catch (Exception e)
            {
              System.err.println("Error when setting receive buffer size." +
                                 " <" + e + ">");
            }
          }
          catch (Exception e)
          {
            // Ignore
          }
        }

        // Wait for a little while before continuing
        try
        {
          // The pause keeps a failing socket from spinning the loop.
          Thread.sleep(500);
        }
        catch (Exception e)
        {
          // Ignore
        }
      } // catch (IO)

      catch (OutOfMemoryError oe)
      {
        // Buffers not allocated because of lack of memory,
        // wait for a little while before trying again
        try
        {
          // The same pause applies after a failed allocation.
          Thread.sleep(500);
        }
        catch (Exception e)
        {
          // Ignore
        }

      } // catch (OutOfMemoryError)

      catch (Exception e)
      {
        System.err.println(Thread.currentThread().getName() +
                           ": Exception in run(). <" + e +
                           ">");
        if (TimeBomb.checkEnabled)
        {
          e.printStackTrace();
        }
      } // catch (Exception)
    } // while

    // stopped is set and notified under the lock so stopAndWait can return.
    synchronized (lock)
    {
      stopped = true;
      lock.notifyAll();
    }
  }

  /**
   * The timeout is applied again because it is a per-socket setting the loop depends on.
   */
  public synchronized void setSocket(DatagramSocketApi newSocket)
  {
    this.socket = newSocket;

    // Set socket timeout
    try
    {
      socket.setSoTimeout(1000);
    }
    catch (Exception e)
    {
      // Ignore
    }
  }

  public void start()
  {
    stopping = false;

    if (thread == null)
    {
      // In the thread name, channel 0 is labelled rtp and any other channel rtcp.
      thread = ThreadUtil.createThread(this);

      // Set descriptive thread name
      thread.setName("mStar - UDPSocketHandler (" +
                     ((handler instanceof RtpSession2) ?
                      ((RtpSession2)handler).transportType : "null") +
                     " " + ((channelId == 0) ? "rtp" : "rtcp") +
                     ") @ " + socket.getLocalPort());

      thread.start();
    }
    // When a thread already exists, start only clears stopping and stopped.
    synchronized (lock)
    {
      stopped = false;
    }
  }

  public void stop()
  {
    stopping = true;
    // Clearing thread is the stop signal; run exits within about one receive timeout.
    thread = null;
  }

  public void stopAndWait()
  {
    synchronized (lock)
    {
      if (thread != null)
        stop();
      while (!stopped)
      {
        try
        {
          lock.wait();
        }
        catch (InterruptedException e)
        {
          System.err.println("Interrupted while waiting for " +
                             "UDPSocketHandler to stop." +
                             " <" + e + ">");
        }
      }
    }
  }

  public boolean isRunning()
  {
    if (thread != null)
      return thread.isAlive();
    else
      return false;
  }

  public void setPriority(int priority)
  {
    // Valid only while thread is set, meaning after start and before stop.
    thread.setPriority(priority);
  }

}
