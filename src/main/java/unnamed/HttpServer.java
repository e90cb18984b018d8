/*
 * Listens on a TCP port and starts one HttpSession for each accepted connection, all from a
 * background thread that the constructor starts. The constructor binds the socket, choosing a
 * random port from 1024 to 65534 when given -1, wraps the log stream, and then starts run. run
 * loops on accept until stop clears thread and closes the socket. setDefault and resetDefault
 * change a file and type that run passes to each later session through setProxy.
 */
package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class HttpServer implements Runnable
{
  public int port;
  public Combiner context;
  public Object documentRoot;
  public boolean logRequests;
  public PrintStream logStream;
  public boolean fullAccess;

  /**
   * stop clears this to tell run to end; run checks it before each accept and again before
   * starting a session.
   */
  public Thread thread = null;

  // Socket to server accept on
  public ServerSocket serverSocket = null;

  private String defaultFile = "";
  /**
   * A value of -1 means there is no default, and run then skips setProxy.
   */
  private int defaultFileType = -1;

  public static Hashtable mimeTypes;

  public HttpServer(Combiner context, Object documentRoot, OutputStream logStream)
  {
    // A port of -1 asks for a random free port.
    this( -1, context, documentRoot, logStream, false, false);
  }


  public HttpServer(Combiner context, Object documentRoot, OutputStream logStream, boolean logRequests, boolean fullAccess)
  {
    this( -1, context, documentRoot, logStream, logRequests, fullAccess);
  }


  public HttpServer(int port, Combiner context, Object documentRoot, OutputStream logStream)
  {
    this(port, context, documentRoot, logStream, false, false);
  }


  public HttpServer(int port, Combiner context, Object documentRoot, OutputStream logStream, boolean logRequests, boolean fullAccess)
  {
    this(port, context, documentRoot, logStream, logRequests, fullAccess, null);
  }


  public HttpServer(int port, Combiner context, Object documentRoot, OutputStream logStream, boolean logRequests, boolean fullAccess, InetAddress localAddress)
  {
    this.context = context;
    this.documentRoot = documentRoot;
    this.logRequests = logRequests;
    this.fullAccess = fullAccess;

    // determine port
    if (port == -1)
    {
      // use random unused port
      do
      {
        // Retries with a new random port until one binds; there is no limit on the number of
        // tries.
        port = 1024 + ((int) (Math.random() * 64511.0));
        serverSocket = bindSocket(port, localAddress);
      }
      while (serverSocket == null);
    }
    else
    {
      serverSocket = bindSocket(port, localAddress);
    }

    // This is null only when an explicit port failed to bind; the failure then surfaces as a
    // NullPointerException and no thread is started.
    if (serverSocket == null)
    {
      throw new NullPointerException("Cannot create server socket, aborting");
    }

    // Stores the port actually bound, so getPort reports the random choice.
    this.port = port;

    if (logStream != null)
    {
      // An existing PrintStream is used directly and any other stream is wrapped; a null stream
      // leaves logStream null, which log checks.
      if (logStream instanceof PrintStream)
      {
        this.logStream = (PrintStream) logStream;
      }
      else
      {
        this.logStream = new PrintStream(logStream);
      }
    }

    // run http daemon thread
    thread = ThreadUtil.createThread(this, "mStar - HttpServer");
    thread.start();
  }


  public void setDefault(String defaultFile, int defaultFileType)
  {
    this.defaultFile = defaultFile;
    this.defaultFileType = defaultFileType;
  }


  public void resetDefault()
  {
    this.defaultFile = "";
    this.defaultFileType = -1;
  }


  /**
   * Calls are serialised on this server; it does nothing when there is no log stream.
   */
  public synchronized void log(String str)
  {
    if (logStream == null) return;
    logStream.println(str);
  }


  private ServerSocket bindSocket(int port)
  {
    return bindSocket(port, null);
  }

  private ServerSocket bindSocket(int port, InetAddress localAddress)
  {
    ServerSocket serverSocket = null;
    try
    {
      // Allows a backlog of 10 pending connections; a null localAddress binds all local addresses.
      serverSocket = new ServerSocket(port, 10, localAddress);
    }
    catch (Exception k)
    {
      // Any bind failure is printed and returned to the caller as null.
      System.err.println("Error binding server port: " + port);
    }
    return ((serverSocket == null) ? null : serverSocket);
  }


  public void run()
  {
    Socket socket = null;
    if (serverSocket == null) return;
    while (thread != null)
    {
      try
      {
        // Closing serverSocket in stop makes a blocked accept throw, and that exception ends the
        // thread here.
        socket = serverSocket.accept();
      }
      catch (Exception k)
      {
        System.err.println("Error in accept: " + k.toString());
        return;
      }
      HttpSession session;
      try
      {
        session = new HttpSession(socket, context, documentRoot, logStream, logRequests, fullAccess);
      }
      catch (RuntimeException k)
      {
        System.err.println("Error creating service for request: " + k.toString());
        // A failed session setup drops only this request; the loop keeps accepting.
        closeSocket(socket);
        continue;
      }
      if (defaultFileType != -1)
      {
        session.setProxy(defaultFile, defaultFileType);
      }
      // stop may have run while the session was being set up; in that case the connection is
      // closed instead of served.
      if (thread != null)
      {
        session.start();
      }
      else
      {
        closeSocket(socket);
      }
    }
  }


  public int getPort()
  {
    return port;
  }


  private void closeSocket(Socket socket)
  {
    try
    {
      socket.close();
    }
    catch (Exception e)
    {
      System.err.println("Error closing client socket, " + e);
    }
  }


  public void stop()
  {
    // thread is cleared before the socket is closed, so run sees the stop once accept fails or
    // returns.
    thread = null;
    if (serverSocket != null)
    {
      try
      {
        serverSocket.close();
      }
      catch (Exception e)
      {
        System.err.println("Error closing server socket, " + e);
      }
    }
  }
}
