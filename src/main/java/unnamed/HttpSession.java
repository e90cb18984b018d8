package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A client HTTP request. Starts a new thread for reading in a
 * request, handles the request and sends the reply.
 */

public class HttpSession implements Runnable
{
    /** Client socket */
    private Socket socket = null;
    /** The main class containing different hook code*/
    private Combiner cacheHandler;
    private Object context;
    private PrintStream log;
    private String method = "";
    private String uri = "";
    private String requestTarget = "";
    private String protocol = "";
    /** True if the headers have been parsed. */
    private boolean headersParsed = false;
    private BufferedInputStream input = null;
    private DataOutputStream output = null;

    /** URL request header values. */
    private Vector headers;

    private Vector responseHeaders;
    /** Optional header values associated with the response */
    private Vector extraHeaders;
    /** Response data MIME type */
    private String mimeType = "";
    /** HTTP status code */
    private String statusCode;
    /** Total bytes sent */
    private String bytesSent;
    /** Proxy mode? */
    private boolean proxyMode;
    /** Proxy host to forward requests to */
    private String proxyHost = "";
    /** Proxy port to forward requests to */
    private int proxyPort = -1;
    /** The length of the content, if specified */
    public int contentLength = -2;
    /** The content type, if specified */
    public String cachedContentType = null;
    /** The referer, if specified */
    public String referer = null;
    /** The user agent, if specified */
    public String cachedUserAgent = null;

    private boolean cacheEnabled;
    private byte[] body;
    private String clientUserAgent;

    /**
     * Constructor for HTTPSession.
     *
     * @param socket the client socket
     * @param cacheHandler object to delegate hooks to
     * @param context tells the kind of service, for multihomed situations.
     */
    public HttpSession (Socket socket, Combiner cacheHandler,
                        Object context)
    {
        this (socket, cacheHandler, context, null, false, false);
    }

    /**
     * Proxy-enabled constructor for HTTPSession.
     *
     * @param socket the client socket
     * @param cacheHandler object to delegate hooks to
     * @param context tells the kind of service, for multihomed situations.
     * @param log a PrintStream to write log data to
     * @param proxyMode True if proxy is to run
     * @param cacheEnabled True if proxied responses are to be cached
     */
    public HttpSession (Socket socket, Combiner cacheHandler,
                        Object context, PrintStream log, boolean proxyMode, boolean cacheEnabled)
    {
        this.socket = socket;
        this.cacheHandler = cacheHandler;
        this.context = context;
        this.proxyMode = proxyMode;
        this.cacheEnabled = cacheEnabled;
        this.log = log;
        headersParsed = false;
        
        extraHeaders = new Vector();
    }

    /**
     * Starts a new thread.
     *
     */
    public void start()
    {
        ThreadUtil.createThread(this, "mStar - RequestSession").start();
    }

    /**
     * Run method. Called from the created thread to parse the
     * input stream from the client socket.
     */
    public void run ()
    {
        try {
            handleRequest();
        }
        catch (OutOfMemoryError e) {
            // Ensure that we don't have a memory leak!
        	System.out.println("RunEx: outofmemory");
            System.gc();
            System.runFinalization();
        }
        catch (RuntimeException e) {
        }
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
        }
        socket = null;
    }

    /**
     * Parse the HTTP request
     *
     */
    private void handleRequest()
    {
        try
        {
            input = new BufferedInputStream (socket.getInputStream());
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
        }
        catch (Exception e)
        {
            System.out.println ("while attaching streams to client socket :" + e.toString());
            return;
        }

        // Read the request line

        try
        {
            uri = readLine (input);
        }
        catch (IOException e)
        {
            return;
        }
        if (uri == null)
            return;
        StringTokenizer tok = new StringTokenizer (uri, " ");
        if (tok.hasMoreTokens())
            method = tok.nextToken().toUpperCase();
        if (tok.hasMoreTokens())
            uri = tok.nextToken();
        if (tok.hasMoreTokens())
            protocol = tok.nextToken().toUpperCase();
        // In proxy mode HTTP 1.0 is used to avoid keep-alive, so that
        // an eof marks the end of the request.
        if (proxyMode) {
            protocol = "HTTP/1.0";
        }
        requestTarget = uri;
        
        // Is this an HTTP request?
        if (!method.equals ("GET")
                && !method.equals ("POST")
                && !method.equals ("HEAD"))
        {
            sendResponse (output, "400", "<H1>Invalid request<H1>\n"
                           + footer());
            log(formatLogLine ());
            return;
        }

        // Establishing a URL object from the uri string will tell
        // us if the request is for a specific URL and then we proxy
        // it. In all other cases, we will handle the request locally.
        boolean specificUrl = false;
        try
        {
            new URL (uri);
            specificUrl = true;
        }
        catch (Exception e)
        {
        }

        if (specificUrl && proxyMode)
        {
            if(cacheEnabled && method.equals ("GET")) {
                Transfer cachedObject = ObjectRegistry.lookup(uri);

                // Not in the cache: fetch it and cache the response.
                if (cachedObject == null)
                {
                    proxyRequest (uri, cacheHandler, context, cacheEnabled);

                    if (body != null) {
                        Transfer responseToCache = new Transfer(body, uri, getContentType());
                        ObjectRegistry.register(uri,responseToCache);
                    }
                } else {
                    sendCached(cachedObject);
                    // Let the cache handler see the request served from the cache.
                    cacheHandler.combine(this, context);
                }
            } else {
                proxyRequest (uri, cacheHandler, context, false);
            }

            close();
            log(formatLogLine ());
            return;

        }

        headersParsed = true;

        // Read the header fields
        headers = new Vector();
        SdpAttribute ct = null, h = null;
        try
        {
            String line = readLine (input);
            while (line.length () != 0)
            {
                h = new SdpAttribute (line);
                headers.addElement (h);
                // Remember the content-length header to read the request body.
                if (h.getName().equalsIgnoreCase("content-length"))
                    ct = h;
                line = readLine (input);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (ct != null)
            {
                int length = ct.getIntValue();
                // The body grows as it arrives, so the header alone allocates nothing.
                ByteArrayOutputStream angryBytes = new ByteArrayOutputStream();
                byte [] buf = new byte [8192];
                while (angryBytes.size() < length)
                {
                    int l = input.read (buf, 0,
                                        Math.min (buf.length, length - angryBytes.size()));
                    if (l > 0)
                    {
                        angryBytes.write (buf, 0, l);
                        continue;
                    }
                    if (l == -1)
                    {
                        throw new IOException ("Unexpected end of stream.");
                    }
                }
                body = angryBytes.toByteArray();
                contentLength = length;
            }
        }
        catch (IOException e)
        {
            System.err.println ("RequestSession: Bad data after request.");
        }
        // Decode percent encoded values in the uri
        uri = URLDecoder.decode (uri);
        serve (this);
        close();
    }

    /**
     * Close the client socket.
     *
     */
    public void close()
    {
        try
        {
            output.flush();
        }
        catch (Exception e)
        {
        }
        input = null;
        output = null;
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
            System.out.println ("while closing the client socket :" + e.toString());
            return;
        }
    }

    /**
     * Read one line of input from a Stream.
     *
     * @param in the input stream to read
     *
     * @return the read line (String)
     *
     * @throws IOException if reading fails
     */
    private String readLine (BufferedInputStream in) throws IOException
    {
        StringBuffer l = new StringBuffer();
        boolean newLine = false;
        while (!newLine)
        {
            int c = in.read();
            switch (c)
            {
            case -1:			// EOF
            case (int)'\n':
                newLine = true;
                break;

            case (int)'\r':
                in.mark(4);
                if (in.read () != (int)'\n')
                {
                    try
                    {
                        in.reset();
                    }
                    catch (IOException e)
                    {
                    }
                }
                newLine = true;
                break;
            default:
                l.append ((char)c);
            }
        }
        return l.toString();
    }

    /**
     * Set proxy forwarding host and port number.
     *
     * @param host host to forward all requests to
     * @param port port number to forward all requests to
     */
    public void setProxy (String host, int port)
    {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * Open a Socket using the explicitly set proxy host and port,
     * or the default host and port.
     *
     * @param url the URL to request
     *
     * @return the opened socket, or null on failure
     */
    private Socket openSocket (URL url)
    {
        Socket socket = null;
        try
        {
            if ( proxyPort != -1 && !"127.0.0.1".equals(url.getHost()) )
                socket = new Socket (proxyHost, proxyPort);
            else
                socket = new Socket (url.getHost(),
                                 url.getPort() != -1 ? url.getPort() : 80);
        }
        catch (Exception e)
        {
            System.err.println ("WebSession: setupSocket : " + e);
        }
        return socket;
    }

    /**
     * Send an error page to the client.
     *
     * @param errorCode the HTTP error code
     */
    public void sendErrorPage (String errorCode)
    {
        sendErrorPage (output, errorCode);
    }

    /**
     * Send an error page to the client.
     *
     * @param out OutputStream to send the data to
     * @param errorCode the HTTP error code
     */
    public void sendErrorPage (OutputStream out, String errorCode)
    {
        String page = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H1>Error " + errorCode;
        page += "</H1>";
        page += "Error: " + errorCode;
        page += footer() + "</BODY></HTML>";
        sendResponse (out, errorCode, page);
    }

    /**
     * Send a HTML response
     *
     * @param statusCode the HTTP status code to send
     * @param responseText the body of the response
     */
    public void sendResponse (String statusCode, String responseText)
    {
        try
        {
            this.statusCode = statusCode;
            String s = "HTTP/1.0 "
                       + statusCode
                       + "\r\n"
                       + "MIME-Version: "
                       + "1.0"
                       + "\r\n"
                       + "Date: " + ByteUtils.formatHttpDate (new Date())
                       + "\r\n"
                       + "Server: mHTTPD/0.1"
                       + "\r\n"
                       + "Content-type: text/html"
                       + "\r\n"
                       + "Content-length: " + responseText.getBytes().length
                       + "\r\n\r\n";
            output.write (s.getBytes());
            if (!method.equals ("HEAD"))
            {
                output.write (responseText.getBytes());
            }
            output.flush();
        }
        catch (Exception e)
        {
            // Exceptions are not an issue here
        }
    }

    /**
     * Send a HTML response
     *
     * @param out OutputStream to send the data to
     * @param statusCode the HTTP status code to send
     * @param responseText the body of the response
     */
    public void sendResponse (OutputStream out, String statusCode,
                              String responseText)
    {
        try
        {
            this.statusCode = statusCode;
            String s = "HTTP/1.0 "
                       + statusCode
                       + "\r\n"
                       + "MIME-Version: "
                       + "1.0"
                       + "\r\n"
                       + "Date: " + ByteUtils.formatHttpDate (new Date())
                       + "\r\n"
                       + "Server: mHTTPD/0.1"
                       + "\r\n"
                       + "Content-type: text/html"
                       + "\r\n"
                       + "Content-length: " + responseText.getBytes().length
                       + "\r\n\r\n";
            out.write (s.getBytes());
            if (!method.equals ("HEAD"))
            {
                out.write (responseText.getBytes());
            }
            out.flush();
        }
        catch (Exception e)
        {
            // Exceptions are not an issue here
        }
    }

    /**
     * Send a redirect message to the client.
     *
     * @param url the URL to redirect to
     */
    public void sendRedirect (String url)
    {
        try
        {
            String s = "HTTP/1.0 302 Found"
                       + "\r\n"
                       + "MIME-Version: 1.0\r\n"
                       + "Date: " + ByteUtils.formatHttpDate (new Date())
                       + "\r\n"
                       + "Server: mHTTPD/0.1\r\n"
                       + "Location: " + url + "\r\n"
                       + "Content-type: text/html" + "\r\n\r\n";
            if (!method.equals ("HEAD"))
            {
                s += "<HEAD><TITLE>Document moved</TITLE></HEAD>\n"
                     + "<BODY><H1>Document moved</H1>\n"
                     + "The document has moved <A HREF=\"" + url + "\">here</A>"
                     + ".<P>\n"
                     + "</BODY>\n";
            }
            output.write (s.getBytes());
            output.flush();
        }
        catch (Exception e)
        {
            // Exceptions are not an issue here
        }
    }

    /**
     * Send some headers to the client.
     *
     * @param contentType the MIME type to send to the client
     * @param contentLength the content length of the response
     */
    public void sendHeaders (String contentType, int contentLength)
    {
        writeHeaders(output, contentType, contentLength);
    }

    /**
     * Write some headers to an OutputStream. The status code is
     * assumed to be 200 (OK).
     *
     * @param out OutputStream to send the data to
     * @param contentType the MIME type to send to the client
     * @param contentLength the content length of the response
     */
    public void writeHeaders (OutputStream out, String contentType, int contentLength)
    {
        // Send HTTP/1.0 200 OK\r\n.
        statusCode = "200";
        bytesSent = contentLength + "";

        StringBuffer s = new StringBuffer ("HTTP/1.0 200 OK\r\n");
        // Send MIME-Version: 1.0
        s.append ("MIME-Version: " + "1.0" + "\r\n");
        // Send the date
        s.append ("Date: ");
        s.append (ByteUtils.formatHttpDate (new Date()));
        s.append ("\r\n");
        // Send the server info
        s.append ("Server: mHTTPD/0.1\r\n");
        // Send the content type
        s.append ("Content-type: " + contentType + "\r\n");
        // Send extra response headers
        for (int i = 0; i < extraHeaders.size(); ++i)
        {
            s.append ((String) extraHeaders.elementAt (i));
        }
        if (contentLength > -1)
        {
            // Send the content length, you have no idea how important this
            // is to get right for persistent connections.
            s.append ("Content-Length: " + contentLength + "\r\n");
        }
        s.append ("\r\n");
        try
        {
            out.write (s.toString().getBytes());
            out.flush();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copy all bytes from an InputStream to an OutputStream.
     *
     * @param in InputStream to read the data from
     * @param out OutputStream to send the data to
     * @param contentLength the content length of the response
     * @param doCaching True if we should possibly cache the response
     *
     * @return the copied data when caching, otherwise null
     */
    public byte[] copyStream (InputStream in, OutputStream out, int contentLength, boolean doCaching)
    {
        int BLOCK_SIZE = 1024 * 64;
        boolean cont = true;
        // If we know the size of this transfer and caching is enabled,
        // we will use the optimized greedy algorithm
        int streamSize = 0;

        if (doCaching && contentLength > -1)
        {
            byte [] buf = new byte [contentLength];
            while (cont)
            {
                int length = 0;

                try
                {
                    length = in.available();
                    // Reading more than 64KB from a socket at one time is
                    // very inefficient.
                    if (length >= BLOCK_SIZE)
                        length = BLOCK_SIZE;
                    length = in.read (buf, streamSize, length);
                    if (length == -1)
                        cont = false;
                    streamSize += length;
                    if (contentLength > -1 && streamSize >= contentLength)
                        cont = false;
                    if (length > 0)
                    {
                        out.write (buf, streamSize - length, length);
                        out.flush();
                    }
                }
                catch (IOException e)
                {
                    cont = false;
                }
            }
            return streamSize >= contentLength ? buf : null;
        }

        Vector stdData = null;
        int dataCursor = 0;
        if (doCaching)
            stdData = new Vector();

        byte [] buf = new byte [BLOCK_SIZE];
        while (cont)
        {
            try
            {
                int length = buf.length - dataCursor;
                if (contentLength > -1 &&
                        contentLength < length)
                    length = contentLength;
                length = in.read (buf, dataCursor, length);
                if (length == -1)
                    cont = false;
                else
                    streamSize += length;

                if (cont)
                {
                    out.write (buf, dataCursor, length);
                    out.flush();
                    if ( doCaching )
                    {
                        // Save data
                        if (dataCursor + length == BLOCK_SIZE)
                        {
                            stdData.addElement (new Integer (BLOCK_SIZE));
                            stdData.addElement (buf);
                            try
                            {
                                buf = new byte [BLOCK_SIZE];
                            }
                            catch (OutOfMemoryError e)
                            {
                                doCaching = false;
                                stdData.removeAllElements();
                                // Ensure that we don't have a memory leak!
                                System.gc();
                                System.runFinalization();
                            }
                            dataCursor = 0;
                        }
                        else
                            dataCursor += length;
                    }
                    else
                    {
                        dataCursor = 0;
                    }
                }
                if (contentLength > -1 && streamSize >= contentLength)
                    cont = false;
            }
            catch (IOException e)
            {
                cont = false;
            }
        }
        // Reconstruct our saved data and return
        if ( doCaching && streamSize > -1 )
        {
            byte [] result;
            try
            {
                result = new byte [streamSize];
            }
            catch (OutOfMemoryError e)
            {
                // Ensure that we don't have a memory leak!
                stdData.removeAllElements();
                System.gc();
                System.runFinalization();
                return null;
            }
            int cursor = 0;
            Enumeration saved = stdData.elements();
            while (saved.hasMoreElements())
            {
                int l = ((Integer) saved.nextElement()).intValue();
                System.arraycopy ((byte[]) saved.nextElement(), 0, result, cursor, l);
                cursor += l;
            }
            // Still some data left in the buffer?
            if ( cursor < streamSize )
                System.arraycopy (buf, 0, result, cursor, dataCursor);
            return result;
        }
        return null;
    }

    /**
      * Set the response data's MIME type.
      *
      * @param mimeType the MIME type of the response data.
      */
    public void setMimeType (String mimeType)
    {
        this.mimeType = mimeType;
    }

    /**
      * Retrieve the response data's MIME type.
      *
      * @return the MIME type of the response data.
      */
    public String getMimeType ()
    {
        return mimeType;
    }

    /**
      * Add an extra response header.
      *
      * @param h the response header string
      */
    public void addHeader (String h)
    {
        if (h != null)
            extraHeaders.addElement (new String (h));
    }

    /**
     * The hook main method. This method is called for every request.
     *
     * @param request the HTTP request from the client
     */
    public void serve (HttpSession request)
    {
        // True when the hook has already answered the request itself.
        boolean proxyCalledThis = false;
        mimeType = "text/html";
        String body = "";
        String uri = request.getUri();
        if (uri.startsWith ("/mhttpd/")) // Internal page
        {
            if (uri.equals ("/mhttpd/"))
            {
                body = welcomePage ();
            }
            if (uri.equals ("/mhttpd/request"))
            {
                body = buildRequestPage (request);
            }
        }
        else
        {
            // Non-internal requests are sent through the Combiner.
            Object responseFromHook = cacheHandler.combine(this, context);
            if (responseFromHook instanceof Boolean)
                proxyCalledThis = true;
            else
                body = (String) responseFromHook;
        }

        if (!proxyCalledThis)
        {
            if (body == null || body.length() == 0 || mimeType.length() == 0)
            {
                sendResponse (output, "404", notFoundPage());
            }
            else
            {

                // Send the body returned by the hook, with its length.
                request.sendHeaders (mimeType, body.length());
                if (!method.equals ("HEAD"))
                {
                    try
                    {
                        request.getOutput().writeBytes (body);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        log (formatLogLine ());
    }

    /**
     * Build a HTTP request page as HTML string.
     *
     * @param req an HTTP request
     */
    public String buildRequestPage (HttpSession req)
    {
        String page = "";

        page += "Request: " + escapeHtml (req.getMethod()) + " "
                + escapeHtml (req.getUri()) + " " + escapeHtml (req.getProtocol()) + "<P>\n";
        page += "<HTML><HEAD><TITLE>Request</TITLE></HEAD><BODY>";
        Enumeration headerEnumeration = req.headerEnumeration();
        while (headerEnumeration.hasMoreElements())
        {
            page += escapeHtml (String.valueOf (headerEnumeration.nextElement())) + "<BR>\n";
        }
        page += footer() + "</BODY>\n";
        return page;
    }

    /**
     * Send a byte array, with it's MIME type as determined by the
     * file extension in the passed path, as a binary data response.
     *
     * @param path the path to create the MIME type mapping
     *
     * @param buffer the byte array to send
     */
    public boolean sendBytes (String path, byte [] buffer)
    {
        if (path == null)
            return false;
        // Find the filename extension
        int pos = path.lastIndexOf (".");
        String ext = null;
        if (pos != -1)
            ext = path.substring (pos + 1);
        // That enables us to send with the correct MIME type
        sendHeaders (MediaTypes2.getMimeType (ext), buffer.length);
        // If this is a HEAD request, we shouldn't return anything.
        if (method.equals ("HEAD"))
            return true;
        try
        {
            output.write (buffer);
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Send a file, with it's MIME type as determined by it's file
     * extension.
     * <p>
     * This could easily be made more elaborate and extensible through
     * Properties files.
     *
     * @param path the path to send
     */
    public boolean sendFile (String path)
    {
        if (path == null)
            return false;
        File file = new File (path);
        if (file.isDirectory())
        {
            file = new File (path, "index.html");
            path = file.getPath();
        }
        if (!file.canRead())
            return false;
        sendHeaders (MediaTypes2.getMimeType (file), (int)file.length());
        // If this is a HEAD request, we shouldn't return anything.
        if (method.equals ("HEAD"))
            return true;
        try
        {
            FileInputStream in = new FileInputStream (file);
            try
            {
                copyStream (in, output, (int)file.length(), false);
            }
            finally
            {
                in.close();
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Output the default welcome page.
     */
    public String welcomePage ()
    {
        String page = "<HTML><HEAD><TITLE>Welcome</TITLE></HEAD><BODY>\n"
                      + "<H1>Welcome to mHTTPD</H1>\n";
        page += "<A HREF=\"/mhttpd/request\">View your requests</A><P>";
        page += footer() + "</BODY>\n";
        return page;
    }

    /**
     * Output the footer.
     */
    public String footer()
    {
        final String vendorLink = "<A HREF=\"http://www.vendor.example\">Vendor</A>";
        return "<P><HR><P>Served by <A HREF=\"/mhttpd/\">mHTTPD</A> written"
               + " by <EM><A HREF=\"http://www.author.example/\">John Doe</EM></A>, <EM>" + vendorLink + "</EM>\n";
    }

    /**
     * Output the 404 Not Found page.
     */
    public String notFoundPage()
    {
        String page = "<HEAD><TITLE>Not found</TITLE></HEAD><BODY><CENTER><H1>"
                      + "Error: Not found</H1></CENTER><P><HR><P>The requested URL: <A HREF=\"" + escapeHtml (getUri()) + "\">"
                      + escapeHtml (getUri()) + "</A>, was not found on this server.<P>";
        return page + footer();
    }

    /**
     * Escape the characters that have a meaning in HTML.
     *
     * @param text the text to escape
     */
    private static String escapeHtml (String text)
    {
        if (text == null)
            return null;
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt (i);
            switch (c)
            {
            case '<': escaped.append ("&lt;"); break;
            case '>': escaped.append ("&gt;"); break;
            case '&': escaped.append ("&amp;"); break;
            case '"': escaped.append ("&quot;"); break;
            default: escaped.append (c);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the HTTP method. (GET/POST/HEAD)
     *
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Returns the URL in question.
     *
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * Returns the headers parsed status
     *
     */
    public boolean isHeadersParsed()
    {
        return headersParsed;
    }

    /**
     * Returns the HTTP protocol string
     *
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * Returns the client socket output stream.
     *
     */
    public DataOutputStream getOutput()
    {
        return output;
    }

    /**
     * Get an InputStream associated with this client.
     *
     */
    public DataInputStream getInput()
    {
        return new DataInputStream (input);
    }

    /**
     * Returns an iterator with the headers.
     *
     */
    public Enumeration headerEnumeration()
    {
        return headers.elements();
    }

    /**
     * Returns a Vector with header info.
     *
     */
    public Vector getHeaders()
    {
        return headers;
    }

    /**
     * Returns an iterator with the response headers.
     *
     */
    public Enumeration getResponseHeaders()
    {
        if (responseHeaders != null)
        {
            return responseHeaders.elements();
        }
        return null;
    }

    /**
     * Returns the client host address.
     *
     */
    public String getRemoteAddress()
    {
        if (socket != null)
            return socket.getInetAddress().getHostAddress();
        return null;
    }

    /**
     * Returns the hostname of the client.
     *
     */
    public String getRemoteHost ()
    {
        if (socket != null)
            return socket.getInetAddress().getHostName();
        return null;
    }

    /**
     * Returns the body.
     *
     */
    public byte[] getBody ()
    {
        return body;
    }

    /**
     * Returns the length of the content associated with this page.
     *
     */
    public int getContentLength ()
    {
        // Has this already been calculated?
        if (contentLength != -2)
            return contentLength;
        Enumeration e = headerEnumeration();
        while (e.hasMoreElements())
        {
            SdpAttribute h = (SdpAttribute)e.nextElement();
            if (h.getName().toLowerCase().compareTo ("content-length") == 0)
            {
                contentLength = h.getIntValue();
                return contentLength;
            }
        }
        contentLength = -1;
        return contentLength;
    }

    /**
     * Returns the content type associated with this page.
     *
     */
    public String getContentType ()
    {
        if (cachedContentType != null)
            return cachedContentType;
        try
        {
            Enumeration e = getResponseHeaders();
            while (e.hasMoreElements())
            {
                SdpAttribute h = (SdpAttribute)e.nextElement();
                if (h.getName().toLowerCase().compareTo ("content-type") == 0)
                {
                    cachedContentType = h.getValue();
                    return cachedContentType;
                }
            }
        }
        catch (Exception e)
        {
            cachedContentType = null;
            return null;
        }
        return cachedContentType;
    }

    /**
     * Returns the referer associated with this page.
     *
     */
    public String getReferer ()
    {
        if (referer != null)
            return referer;
        Enumeration e = headerEnumeration();
        if (e == null)
            return null;
        while (e.hasMoreElements())
        {
            SdpAttribute h = (SdpAttribute)e.nextElement();
            if (h.getName().toLowerCase().compareTo ("referer") == 0)
            {
                referer = h.getValue();
                return referer;
            }
        }
        return referer;
    }

    /**
     * Returns the user-agent string assoicated with the request.
     *
     */
    public String getUserAgent ()
    {
        if (cachedUserAgent != null)
            return cachedUserAgent;
        Enumeration e = headerEnumeration();
        if (e == null)
            return null;
        while (e.hasMoreElements())
        {
            SdpAttribute h = (SdpAttribute)e.nextElement();
            if (h.getName().toLowerCase().compareTo ("user-agent") == 0)
            {
                cachedUserAgent = h.getValue();
                return cachedUserAgent;
            }
        }
        return cachedUserAgent;
    }

    /**
     * Format CLF (Common Log Format) - a standard format for log files
     * from HTTP servers.
     *
     *
     * @return a CLF log line
     */
    public String formatLogLine ()
    {
        String line = "";
        line += socket.getInetAddress().getHostName() + " ";
        line += "- - ";
        line += "[" + ByteUtils.formatHttpDate (new Date()) + "] ";
        line += "\"" + method + " " + requestTarget + " " + protocol + "\" ";
        line += statusCode + " ";
        if (bytesSent == null)
            bytesSent = "-";
        line += bytesSent + " ";
        String referer = null, ua = null;
        if (headers != null && headers.size() > 0)
        {
            Enumeration e = headers.elements();
            while (e.hasMoreElements())
            {
                SdpAttribute h = (SdpAttribute)e.nextElement();
                if (h.getName().equalsIgnoreCase ("referer"))
                    referer = h.getValue();
                else
                    if (h.getName().equalsIgnoreCase ("user-agent"))
                        ua = h.getValue();
            }
        }
        if (referer != null)
            line += referer + " ";
        else
            line += "- ";
        if (ua != null)
            line += "\"" + ua + "\"";
        else
            line += "- ";
        return line;
    }

    /**
     * Format a log entry in "Common WebLog format".
     *
     * @param timeless Set to true if the timestamp should be omitted,
     * needed to conform with the CLF standard.
     */
    public String formatLogEntry (boolean timeless)
    {
        StringBuffer line = new StringBuffer (socket.getInetAddress().getHostName ());
        line.append (" - - ");
        // Add timestamp, server-local
        if ( !timeless )
        {
            line.append ("[");
            line.append (ByteUtils.formatHttpDate (new Date()));
            line.append ("] ");
        }
        line.append ("\"");
        line.append (method);
        line.append (" ");
        line.append (requestTarget);
        line.append (" ");
        line.append (protocol);
        line.append ("\" ");
        line.append (statusCode);
        line.append (" ");
        if (bytesSent == null)
        {
            line.append ("- ");
        }
        else
        {
            line.append (bytesSent);
            line.append (" ");
        }
        String referer = null, ua = null;
        if (headers != null && headers.size() > 0)
        {
            Enumeration e = headers.elements();
            while (e.hasMoreElements())
            {
                SdpAttribute h = (SdpAttribute)e.nextElement();
                if (h.getName().equalsIgnoreCase ("referer"))
                    referer = h.getValue();
                else if (h.getName().equalsIgnoreCase ("user-agent"))
                    ua = h.getValue();
            }
        }
        if (referer != null)
        {
            line.append (referer);
            line.append (" ");
        }
        else
            line.append ("- ");
        if (ua != null)
        {
            line.append ("\"");
            line.append (ua);
            line.append ("\"");
        }
        else
            line.append ("- ");
        return line.toString();
    }

    /**
     * If a page is in the cache, send it to the client
     *
     * @param cachedObject HttpMessage object from the cache.
     */
    public void sendCached (Transfer cachedObject)
    {
        // If someone is loading the cached object into memory,
        // then we will take a nap of up to 5sec while waiting
        // for the loading to finish.
        if (!cachedObject.isComplete())
        {
            int dur = 10;
            while (dur > 0 && !cachedObject.isComplete())
            {
                try
                {
                    Thread.sleep (500);
                }
                catch (Exception e)
                {
                }
                --dur;
            }
        }

        // Set the data so that it is easy to retrieve
        // without having to redownload the entire page.
        body = cachedObject.data;
        cachedContentType = cachedObject.mimeType;

        try
        {
            String headers = "HTTP/1.0 200 OK\r\n"
                             + "MIME-Version: 1.0\r\n"
                             + "Content-Type: " + cachedObject.mimeType + "\r\n"
                             + "Content-Length: " + cachedObject.size + "\r\n\r\n";
            output.write (headers.getBytes());
            output.flush();
        }
        catch (Exception ignored)
        {
        }

        int index = 0;
        while (index < cachedObject.size)
        {
            int bytesToWrite = 64 * 1024;
            if (index + bytesToWrite > cachedObject.size)
                bytesToWrite = (int)cachedObject.size - index;

            try
            {
                output.write (cachedObject.data, index, bytesToWrite);
                index += bytesToWrite;
            }
            catch (Exception ignored)
            {
                return;
            }
        }
        try
        {
            output.flush();
        }
        catch (Exception ignored)
        {
        }
        return;
    }

    /**
     * Fetch an web URL. Used from other parts of the mHTTPD.
     *
     * @param address - of the page to fetch
     */
    public void fetchUrl (String address)
    {
        proxyRequest (address, null, null, false);
    }

    /**
     * Proxy a request to the Internet. If the cache parameter is set,
     * adds to the cache.
     *
     * @param address the address of the page to proxy
     * @param cacheHandler the object on which to call process
     * @param context object to pass to cacheHandler.combine()
     * @param doCaching enables caching of this data
     */
    public void proxyRequest (String address, Combiner cacheHandler, Object context, boolean doCaching)
    {
        BufferedInputStream serverInput = null;
        DataOutputStream serverOutput = null;
        // The content-length header of the client request, if any
        SdpAttribute requestLength = null;
        URL url;

        try
        {
            url = new URL (address);
        }
        catch (Exception e)
        {
            sendResponse (output, "400", "Invalid request");
            return;
        }

        // Let the cache handler see the request
        if (!doCaching && cacheHandler != null)
        {
            cacheHandler.combine(this, context);
        }

        if ( !url.getProtocol().equalsIgnoreCase ("HTTP") )
        {
            sendResponse (output, "403", "Forbidden by rule.<BR>Only HTTP enabled!<HR> ");
            // Send appropriate response to client request
            return;
        }

        // Setup socket with extreme prejudice.
        Socket socket = null;
        if ((socket = openSocket (url)) == null) {
            sendResponse(output, "500", "Can't Access Document:" + address);
            return;
        }

            try
            {
                // Attach streams to Socket.
            	serverInput = new BufferedInputStream (socket.getInputStream(), 65536);
            	serverOutput = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream()));
            }
            catch (Exception e)
            {
                System.out.println ("while getting stream from url :" + e.toString());
                try { socket.close(); } catch (IOException ignored) {}
                return;
            }

            // Send request
            try
            {
                StringBuffer sb = new StringBuffer(method + " ");
                
                // Use absolute URI on proxy-requests as described in HTTP 1.1 specs.
                if ( proxyPort != -1 && !"127.0.0.1".equals(url.getHost() ) ) {
                    int srcPort = url.getPort() == -1 ? 80 : url.getPort();
                    sb.append("http://" + url.getHost() + ":" + srcPort);
                }
                sb.append(url.getFile() + " " + protocol + "\r\n");
                serverOutput.writeBytes(sb.toString());
                serverOutput.flush();
            }
            catch (Exception e)
            {
                sendResponse(output, "500", "Can't Access Document: " + address);
                try { socket.close(); } catch (IOException ignored) {}
                return;
            }
        if (headers != null)
        {
            try
            {
            	
                // Send other headers.
                SdpAttribute h = null;
                Enumeration e = headers.elements();
                while (e.hasMoreElements())
                {
                	h = (SdpAttribute) e.nextElement();
                    serverOutput.write ((h.getName() + ": " + h.getValue()
                    		+ "\n").getBytes ());
                }
                // Send carriage return.
                serverOutput.write ('\n');
                serverOutput.flush();
            }
            catch (Exception ignored) {}
        }
        else // For dynamically requested urls
        {
            headers = new Vector();
            SdpAttribute h = null;
            boolean modifiedHeader;
            do
            {
                modifiedHeader = false;
                String headerLine = "";
                try
                {
                    headerLine = readLine (input);
                    if (headerLine != null) {
                    	if (headerLine.toLowerCase().startsWith("if-modified-since") ||
                    		headerLine.toLowerCase().startsWith("proxy-connection") 	||
                    		headerLine.toLowerCase().startsWith("keep-alive") ||
                            headerLine.toLowerCase().startsWith("if-none-match") || 
                            headerLine.toLowerCase().startsWith("cache-control") ) {
                    		h = new SdpAttribute("dummy: dummy");
                    		modifiedHeader = true;
                    	}
                        else if (headerLine.toLowerCase().startsWith("user-agent")) {
                        	headerLine = "user-agent: " + clientUserAgent;
                        }
                        if (!modifiedHeader) {
                        	serverOutput.writeBytes(headerLine + "\r\n");
                        }
                    }
                }
                catch (Exception e)
                {
                    headerLine = "";
                    System.err.println ("RequestSession.proxy: " + e);
                }

                if (!modifiedHeader) {
                	if (headerLine == null || "".equals(headerLine))
                		h = null;
                	else
                		h = new SdpAttribute (headerLine);
                	if (h != null) {
                		headers.addElement (h);
                		if (h.getName().equalsIgnoreCase ("content-length"))
                			requestLength = h;
                	}
                }
            }
            while (h != null);
        }
        try
        {
        	serverOutput.flush();
        }
        catch (IOException serverFlush)
        {
        }

        // Forward the request body, if any.
        if (requestLength != null)
        {
            copyStream (input, serverOutput, requestLength.getIntValue(), false);
        }
        // Read headers and response from server and send back to client
        responseHeaders = new Vector();

        // Checks for a 200 don't matter so much, the client should see
        // all of these fellows. However, we don't want to pollute the
        // cache if the response code doesn't reflect a proper response.
        boolean firstHeader = true;
        boolean success = true;
        SdpAttribute h = null;
        SdpAttribute ct = null;
        // Now read headers and copy to client
        do
        {
            h = readHeaderLine (serverInput, output);
            responseHeaders.addElement (h);
            if (h != null)
            {
                if (firstHeader)
                {
                    firstHeader = false;
                    StringTokenizer tok = new StringTokenizer (h.getName(), " ");
                    tok.nextToken();	// Skip the protocol version
                    if (tok.nextToken().compareTo ("200") != 0)
                        success = false;
                }
                else
                {
                    if (h.getName().equalsIgnoreCase ("content-length"))
                        ct = h;
                }
            }
        }
        while (h != null);
        // Copy the data (or as much data as was noted in a
        // content-length header)
        if (success)
        {
            if (ct != null)
            {
                body = copyStream (serverInput, output,
                                    ct.getIntValue(), doCaching);
            }
            else
            {
                body = copyStream (serverInput, output, -1, doCaching);
                if (body != null)
                    contentLength = body.length;
            }
        }
        else
        {
            copyStream (serverInput, output, ct != null ? ct.getIntValue() : -1, false);
            try
            {
                output.flush();
            }
            catch (IOException flushx)
            {
            	flushx.printStackTrace();
            }
        }

        // Let the cache handler see the completed response.
        if ( doCaching && cacheHandler != null )
            cacheHandler.combine(this, context);
        // Close connection.
        input = null;
        output = null;
        serverInput = null;
        serverOutput = null;
        try
        {
            socket.close();
        }
        catch (Exception ex)
        {
        	System.out.println("while closing the server socket :"+ex);
        	return;
        }
        ct = null;
        h = null;
    }


    /**
      * Read one header line from a Stream.
      *
      * @param in
      *
      * @param out
      *
      * @return the read line (SdpAttribute)
      *
      */
    public SdpAttribute readHeaderLine (BufferedInputStream in,
                                      DataOutputStream out)
    {
        SdpAttribute retVal = null;
        String s;
        try
        {
            s = readLine (in);
            out.writeBytes (s + "\r\n");
        }
        catch (IOException x)
        {
            s = "";
        }
        if (!s.equals (""))
            retVal = new SdpAttribute (s);
        return retVal;
    }

    /**
     * Write a line of text to the configured PrintStream. If no
     * PrintStream has been configured, nothing is written.
     *
     * @param line the text line to log
     */
    public synchronized void log (String line)
    {
        if (log == null)
            return;
        log.println (line);
    }


    /**
     * Sets the clientUserAgent which is used when sending proxy request to server
     * instead of the proxys own User-Agent.
     */
    public void setClientUserAgent (String clientUserAgent) {
        this.clientUserAgent = clientUserAgent;
    }
}
