package prineto.app.vnc;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Random;

import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.VNCServerNative;
import prineto.util.OS;

import unnamed.ByteSource;
import unnamed.Header2;
import unnamed.LoginDialog;
import unnamed.Messages;
import unnamed.NetUtil;
import unnamed.PasswordFile;
import unnamed.PixelData;
import unnamed.RfbMessageCodec;
import unnamed.ScreenUtils;
import unnamed.StreamListener;
import unnamed.ThreadUtil;
import unnamed.VncSession;
import unnamed.VncManager;
import unnamed.VncOptionsPanel;

/**
 * VNC control logic sender.
 */
public class VNCServer extends VNCServerNative implements ByteSource, Runnable
{
    /**
     * Looked up once when the class loads; the same title names the preference panel that the
     * constructor registers.
     */
    private static final String prefTitle =
        Messages.getBundle().getString("vncPrefTitle");

    private static final int portRangeStart = 10000;
    private static final int portRangeEnd = 11000;
    private static final int maxPortAttempts = 20;
    private static final int maxConnectAttempts = 10;

    public Socket socket;

    public DataInputStream input;

    public DataOutputStream output;

    public RfbMessageCodec messageIO;

    public StreamListener messageListener;

    public VncSession session = null;

    public boolean connected = false;

    public Process serverProcess;

    public VncOptionsPanel prefs;

    public Random random;

    public Rectangle windowRect = null;

    public int quality = 5;

    public Rectangle screenBounds;

    private byte[] key;

    private boolean serverStarted;


    public VNCServer()
    {
        prefs = new VncOptionsPanel();
        random = new Random();
        PrinetoMainFrame.addPrefPanel(prefTitle, prefs);
        screenBounds = ScreenUtils.getVirtualBounds();
    }


    public VncOptionsPanel getPrefs()
    {
        return prefs;
    }


    public StreamListener getMessageListener()
    {
        return messageListener;
    }


    public void setMessageListener(StreamListener messageListener)
    {
        this.messageListener = messageListener;
    }


    public boolean hasMessageListener()
    {
        return messageListener != null;
    }


    /**
     * Returns a port from 10000 to 10999 inclusive, because nextInt excludes its bound of 1000.
     */
    private int randomPort()
    {
        return portRangeStart + random.nextInt(portRangeEnd - portRangeStart);
    }


    /**
     * Starts a local server when the host is this machine, connects to it, runs the RFB handshake,
     * sends the client's encodings and pixel format, and then starts the reader thread. Any
     * failure is reported as one generic IOException, and the cause is only printed.
     */
    public void connect()
        throws IOException
    {
        try {

            // Start the server for local connection, if not already started
            String host = prefs.getHost();
            int port = prefs.getPort();

            int focus = VncManager.getInstance().getNoBodyId();
            int encoding = prefs.getEncoding();

            boolean copyRect = prefs.getCopyRect();

            int depth = prefs.getDepth();

            boolean startServer;
            if (NetUtil.isSameHost(host, "127.0.0.1")) {
                // Try to find a port that is open on this computer.
                boolean isOpen = false;
                int i = 0;
                // Binding and closing a ServerSocket shows that the port was free when it was
                // checked. The server is then started on it.
                while (!isOpen && i++ < maxPortAttempts) {
                    port = randomPort();
                    try {
                        new ServerSocket(port).close();
                        isOpen = true;
                    } catch (Exception ignore) {
                    }
                }

                if (!isOpen) {
                    // Probe ports upwards from the start of the range
                    port = portRangeStart;
                    while (i < portRangeEnd) {
                        try {
                            new ServerSocket(port).close();
                            isOpen = true;
                            break;
                        } catch (Exception ignore) {
                            ++port;
                        }
                    }
                }

                if (!isOpen) {
                    // All ports are busy!
                    System.out
                        .println("VNCServer, Error: all ports in range ["
                                 + portRangeStart + ".." + portRangeEnd
                                 + "] are busy.");
                    throw new IOException("Error: all ports in range ["
                                          + portRangeStart + ".." + portRangeEnd
                                          + "] are busy.");
                }

                startServer = true;
                // The server is started on its own thread, so the connect loop below may run
                // before the server listens. That is why the loop retries.
                launchServer(port, focus);
            } else {
                // Not localhost, we are sitting on a different computer.
                startServer = false;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);

            // Connect
            int i = 0;
            // Makes up to maxConnectAttempts tries, each with a 1 second connect timeout and a 1
            // second pause after a failure. That is about 20 seconds at most before giving up.
            do {
                ++i;
                try {
                    socket = new Socket();
                    socket.setSoTimeout(1000);
                    socket.connect(address, 1000);

                    // Set socket buffer sizes
                    socket.setReceiveBufferSize(65536);
                    socket.setSendBufferSize(65536);
                } catch (Exception e) {
                    /*
                     * If we tried to connect to the local VNC Server multiple
                     * times and it failed we have a problem...
                     */
                    if (i >= maxConnectAttempts) {
                        throw new IOException("Error: Tried to connect " + i
                                              + " times but failed");
                    }

                    // Could not connect to server... try again in a second
                    Thread.sleep(1000);
                }
            } while (!socket.isConnected());

            // After connecting, reads block without a timeout, so an idle server does not raise
            // SocketTimeoutException in run().
            socket.setSoTimeout(0);

            // Setup buffered streams
            input =
                new DataInputStream(new BufferedInputStream(socket
                    .getInputStream(), 16384));

            output = new DataOutputStream(socket.getOutputStream());

            // Create a new message encoder/decoder instance
            messageIO = new RfbMessageCodec();

            // Perform RFB handshake and establish a PixelFormat session
            session =
                messageIO.handshake(input, output, key, this, startServer);
            session.ready = startServer;

            // Set encodings we can handle
            int[] encodings;
            int next = 0;
            // RFB lists encodings in order of preference, so CopyRect (1) comes before the chosen
            // encoding. For example, CopyRect with encoding 5 sends {1, 5}.
            if (copyRect) {
                encodings = new int[2];
                // CopyRect encoding
                encodings[next++] = 1;
            } else {
                encodings = new int[1];
            }

            // With no window chosen, or a session that is not ready, the whole framebuffer is
            // used.
            if (windowRect == null || !(session.ready)) {
                windowRect = new Rectangle(0, 0, session.width, session.height);
            }

            encodings[next] = encoding;

            PixelData pd = new PixelData();
            pd.pixels = encodings;

            sendMessage(pd);

            session.localCursor = false;
            session.acceptCutText = true;
            session.acceptBell = true;
            session.forceUpdate = true;

            // Channel bit widths must add up to the depth. For 8 the split is 3-3-2: red 0..7 at
            // bit 0, green at bit 3, blue 0..3 at bit 6. For 16 the split is 5-6-5, with red at
            // bit 11. For 24 and 32 each channel is 8 bits with red in the lowest byte. Any other
            // depth keeps the format the server reported.
            switch (depth) {
                case 8 :
                    // This assumes that we are on 256 colors to begin with...
                    session.trueColour = false;
                    session.bitsPerPixel = 8;
                    session.depth = 8;
                    session.redMax = 7;
                    session.greenMax = 7;
                    session.blueMax = 3;
                    session.redShift = 0;
                    session.greenShift = 3;
                    session.blueShift = 6;
                    break;
                case 16 :
                    session.trueColour = true;
                    session.bitsPerPixel = 16;
                    session.depth = 16;
                    session.redMax = 31;
                    session.greenMax = 63;
                    session.blueMax = 31;
                    session.redShift = 11;
                    session.greenShift = 5;
                    session.blueShift = 0;
                    break;
                case 24 :
                    session.trueColour = true;
                    session.bitsPerPixel = 24;
                    session.depth = 24;
                    session.redMax = 255;
                    session.greenMax = 255;
                    session.blueMax = 255;
                    session.redShift = 0;
                    session.greenShift = 8;
                    session.blueShift = 16;
                    break;
                case 32 :
                    session.trueColour = true;
                    session.bitsPerPixel = 32;
                    session.depth = 32;
                    session.redMax = 255;
                    session.greenMax = 255;
                    session.blueMax = 255;
                    session.redShift = 0;
                    session.greenShift = 8;
                    session.blueShift = 16;
                    break;
            }

            // Start listening to socket traffic
            Thread t = ThreadUtil.createThread(this, "mStar - VNCServer");
            // This must be set before start(), or run() would see false and return at once.
            connected = true;
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error: Failed connecting to VNC server");
        }

    }


    /**
     * connected is cleared before the socket is closed, so the SocketException that run() then
     * gets is taken as a normal close and not as a failure.
     */
    public void disconnect()
    {
        if (connected) {
            try {
                connected = false;
                socket.close();
                if (session != null)
                    if (session.ready)
                        stopNativeServer();
            } catch (Exception e) {
                System.err.println("VNCServer disconnect ERROR: " + e);
            }
        }
    }


    @Override
    public boolean closeServer()
    {
        // Calls the native close only once after each initServerWindow on the local host. Other
        // calls return true and do nothing.
        if (serverStarted) {
            serverStarted = false;
            return super.closeServer();
        }
        
        return true;
    }


    public boolean isConnected()
    {
        return connected;
    }


    /**
     * Reads server messages until disconnected. Timeouts and other IOExceptions keep the loop
     * going. A SocketException while still connected, or any other Throwable, resets the
     * controller and ends the thread. The two socket catches must stay before IOException, because
     * they are subclasses of it.
     */
    public void run()
    {
        Header2 message;

        while (connected) {
            try {
                message = messageIO.readServerMessage(input);
                if (messageListener != null) {
                    messageListener.onMessage(message);
                }
                continue;
            } catch (SocketTimeoutException e) {
                if (connected && messageListener != null) {
                    messageListener.onStop();
                }
                continue;
            } catch (java.net.SocketException e) {
                if (connected) {
                    e.printStackTrace();
                    handleFailure();
                } else {
                    continue;
                }
            } catch (IOException e) {
                continue;
            } catch (Throwable t) {
                t.printStackTrace();
                handleFailure();
            }
            return;
        }
    }


    private void handleFailure()
    {
        VncManager.getInstance().initController();
    }


    /**
     * Creates a new password, finds the platform's server executable and starts it on a dispatcher
     * thread. Returns false only when a Web Start install has no executable.
     */
    private boolean launchServer(final int port,
        @SuppressWarnings("hiding") final int focus)
    {
        // Generate the password key and write it to file
        generateKey();

        // Compile path to VNC server executable
        StringBuffer exeBuffer = new StringBuffer();
        File exeFile;

        String dir = System.getProperty("mstar.home");
        String str = System.getProperty("mstar.webstart");
        boolean webStart = (str != null);
        String exeName;
        
        if (OS.isMacintosh())
            exeName = "OSXvnc-server";
        else if (OS.isLinux())
            exeName = "x11vnc";
        else
            exeName = "winvnc4.exe";
        
        if (webStart) {
            exeFile = null;
            String libPath = NetUtil.findNativeLibrary("mVNC");
            if (libPath != null) {
                exeFile = new File(new File(libPath).getParentFile(), exeName);
                System.out.println("VNC server executable path via findLibrary: " + exeFile);
            } else {
                // Decode the code source location so that spaces in the path work
                String appPath = getClass().getProtectionDomain().getCodeSource()
                .getLocation().getPath();
    
                try {
                    appPath = URLDecoder.decode(appPath.replace("+", "%2B"), "UTF-8");
                } catch (Exception dex) {
                    dex.printStackTrace();
                }
    
                exeFile = NetUtil.findFileRecursive(exeName, new File(appPath)
                .getParentFile().getParentFile());
                System.out.println("VNC server executable path via locateFile: " + exeFile);
            }
            
            if ((exeFile == null) || (!exeFile.exists())) {
                System.err.println("VNC server executable file '" + exeName + "' not found");
                return false;
            }
            
            exeBuffer.append(exeFile.getPath());

            // Makes the file executable before it is launched.
            if (OS.isMacintosh() || OS.isLinux()) {
                // make chmod a+x on it
                try {
                    String[] cmdArray = {"/bin/chmod", "a+x", exeBuffer.toString()};
                    Process process = Runtime.getRuntime().exec(cmdArray);
                    if (process != null) {
                        process.waitFor();
                    }
                } catch (Exception oie) {
                    oie.printStackTrace();
                }
            }

            System.out.println("WebStart, starting vnc server: " + exeBuffer);
        } else {
            if (dir != null) {
                exeBuffer.append(dir).append(File.separatorChar);
                if (OS.isMacintosh()) {
                    File jarsDir = new File(dir);
                    exeBuffer = new StringBuffer(jarsDir.getParent());
                    exeBuffer.append(File.separatorChar);
                    exeBuffer.append(exeName);
                } else if (OS.isLinux()) {
                    exeBuffer.append("bin").append(File.separatorChar);
                    exeBuffer.append(exeName);
                } else {
                    exeBuffer.append("bin").append(File.separatorChar);
                    exeBuffer.append(exeName);
                }
            } else {
                if (OS.isMacintosh()) {
                    exeBuffer.append(exeName);
                } else if (OS.isLinux()) {
                    exeBuffer.append(exeName);
                } else {
                    exeBuffer.append(exeName);
                }
            }
        }

        // Compile command line
        StringBuffer args = new StringBuffer();
        args.append(exeBuffer);
        StringBuffer passwordArg = new StringBuffer();

        // On Windows the encrypted password is passed as lowercase hex, two digits per byte, e.g.
        // 0x0A gives "0a" and 0xFF gives "ff". Other platforms get the path of the password file.
        if (OS.isWindows()) {
            byte[] enc = PasswordFile.encryptPassword(key);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < enc.length - 1; i++) {
                String hex = Integer.toHexString(enc[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = new String("0" + hex);
                }
                sb.append(hex);
            }

            passwordArg.append(sb);
        } else {
            // Otherwise pass the path to the password file
            String key = getPasswordFilePath();
            if (key != null) {
                passwordArg.append(key);
            }
        }

        // Both strings end in a NUL before being turned into bytes with the default charset for
        // the native startServer call.
        args.append('\0');
        passwordArg.append('\0');

        final int portValue = port;

        final byte[] exeBytes = args.toString().getBytes();
        final byte[] argsBytes = passwordArg.toString().getBytes();

        // Start server process in a dedicated thread
        Thread t;
        Runnable oie = new Runnable() {
            public void run()
            {
                VNCServer.this.startServer(exeBytes, portValue, argsBytes);
            }
        };
        t = ThreadUtil.createThread(oie, "mStar - VNCServerDispatcher");
        t.start();

        return true;
    }


    private void stopNativeServer()
    {
        stopServer();
    }


    /**
     * Synchronized so that messages written from different threads do not interleave on the output
     * stream.
     */
    public synchronized void sendMessage(Header2 message)
    {
        try {
            messageIO.writeMessage(message, output);
        } catch (SocketException e) {
            System.out.println("VNCServer: " + "Failed to write to socket: "
                               + e.toString());
            // Close the connection
            disconnect();
        } catch (IOException e) {
            System.err.println("VNCServer: "
                               + "Error sending message to server.");
            e.printStackTrace();
        }
    }


    public VncSession getSession()
    {
        return session;
    }


    /**
     * The key is kept for the handshake in connect(). It is written to a file only where a path
     * exists, which is never on Windows.
     */
    private void generateKey()
    {
        String key = getPasswordFilePath();
        this.key = PasswordFile.generatePassword();
        if (key != null) {
            PasswordFile.writePassword(this.key, key);
        }
    }


    /**
     * Returns null on Windows. Elsewhere it returns the user directory joined with
     * PasswordFile.FILE_NAME.
     */
    public static String getPasswordFilePath()
    {
        if (OS.isWindows()) {
            return null;
        } else {
            // Otherwise return path to password file
            String path = NetUtil.getUserDirPath();
            StringBuffer sb = new StringBuffer(path);
            sb.append(File.separatorChar);
            sb.append(PasswordFile.FILE_NAME);
            return sb.toString();
        }
    }
    
    
    /**
     * Asks the user for a password for the configured host and port. Returns null when the dialog
     * is not confirmed.
     */
    public byte[] getPassword()
    {
        String title2 = Messages.getBundle().getString("serverLoginTitle");
        String message2 =
            Messages.format(Messages.getBundle()
                .getString("serverLoginMessage"), new Object[]{
                        prefs.getHost(), String.valueOf(prefs.getPort())});
        
        LoginDialog dlg =
            new LoginDialog(VncManager
                .getInstance().getController().getSelectorFrame(), title2,
                message2, true, true);
        dlg.setVisible(true);
        
        if (dlg.isConfirmed()) {
            return dlg.getPassword().getBytes();
        } else
            return null;
    }


    /**
     * For a remote host nothing is started and the result is true. Locally, the window is recorded
     * and serverStarted is set before initServer, so closeServer will call the native close even
     * if initServer then fails.
     */
    public boolean initServerWindow(int x, int y, int width, int height,
        String title)
    {
        try {
            String host = prefs.getHost();
            if (!NetUtil.isSameHost(host, "127.0.0.1"))
                return true;
            else {
                windowChanged(x, y, width, height);
                serverStarted = true;
                return super.initServer(x, y, width, height, quality, title);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public Rectangle getWindowRect()
    {
        return windowRect;
    }

    /**
     * Converts the window to framebuffer coordinates: it is clipped to the virtual screen and
     * moved so that the screen origin is 0,0. With a screen at (-1280,0,2560,1024), a window at
     * (-100,50,400,300) becomes (1180,50,400,300). A window wholly off screen gives a width or
     * height of zero or less.
     */
    public void windowChanged(int x, int y, int width, int height)
    {
        prefs.saveWindowBounds(x, y, width, height, false);
        Rectangle temp = new Rectangle(x, y, width, height);
        temp = screenBounds.intersection(temp);
        temp.translate(-screenBounds.x, -screenBounds.y);
        windowRect = temp;
    }
}
