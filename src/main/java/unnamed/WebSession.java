/*
 * Serves one accepted client connection on its own thread. run reads the request line and headers
 * from the client socket, then dispatch sends the request to one of four places: a local file
 * handler, a session-directory handler, the shared transfer cache, or an upstream HTTP/HTTPS
 * fetch. Responses go out through the clientOutput stream attached in readRequest, and cleanup
 * closes the client socket and any upstream socket when the chosen route returns. Request headers,
 * response headers and the response body are kept in fields so that SessionHost and Combiner
 * callbacks can read them through the getters. When sessionService.isValidUrl rejects a content
 * type, dialogs let the user pick an external viewer or a file to save to.
 */
package unnamed;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
* Handles a single HTTP session: reads the client request and serves it
* from the cache, the local file system or an upstream server.
*/
public class WebSession implements Runnable, ActivityListener, Constants {

	// Constants containing text strings and internationalized messages
	private static final String welcomeText;
	/**
	 * Filled once by the static initializer below; several of these are patterns that
	 * Messages.format fills with a file name or path.
	 */
	private static final String welcomeHeader ;
	private static final String viewRequestLabel;
	private static final String receivedFileHeader;
	private static final String saveFileHeader;
	private static final String distFileSaveMessage;
	private static final String distFileNoSaveMessage;
	private static final String externalViewerCommand;
	private static final String indexOfDirHeader;
	private static final String parentDirectoryLabel;
	private static final String distAnywayMessage; 
	private static final String distFileHeader;
	private static final String notDistingFileMessage;
	private static final String notDistingFileHeader;
	private static final String accessCancelledHeader;
	private static final String accessCancelledMessage;
	private static final String distingFileHeader;
	private static final String distingFileMessage;
	private static final String savingFileAs;
	private static final String notSavingFile;

	/**
	 * When false, debug prints nothing, but the string passed to each debug call is still built.
	 */
	private static final boolean verbose = false;
	
	private static final int bufferSize = 8;
	/**
	 * connectToServer uses these when the URL has no explicit port: HTTP goes to 80 and HTTPS to
	 * 443.
	 */
	private static final int defaultPort = 80;
	private static final int httpsPort = 443;
	
	/**
	 * Thread running this session; set only by startSession and cleared, not stopped, by
	 * stopSession.
	 */
	private Thread worker = null;
	/**
	 * The accepted client connection; cleanup closes it and sets it to null.
	 */
	private Socket clientSocket = null;
	/**
	 * Upstream connection opened by fetchUpstream through connectToServer; cleanup closes it and
	 * sets it to null.
	 */
	private Socket serverSocket = null;
	private int sessionId = -1;
	/**
	 * Combiner passed to the constructor; handleRequest calls combine(this, context) on it, and
	 * dispatch passes it to fetchUpstream as the callback that receives "websession-send".
	 */
	private Combiner requestHandler;
	private Object context;
	private DataOutputStream logWriter;

	/**
	 * Set by readRequest from the request line. handleMsdRequest later replaces requestUri with
	 * the path part alone.
	 */
	private String method = "";
	private String requestUri = "";
	private String httpVersion = "";
	private boolean keepAlive = false;
	 
	/**
	 * Attached to the client socket by attachStreams and set to null by cleanup, so a write after
	 * cleanup throws inside the send methods' try blocks and is dropped.
	 */
	private BufferedInputStream clientInput = null;
	private DataOutputStream clientOutput = null;
	/**
	 * Headers that will be forwarded upstream, as built by readRequest after it filters and
	 * rewrites them.
	 */
	private Vector requestHeaders;
	/**
	 * Response headers collected by fetchUpstream from the upstream server or built by serveFile;
	 * null until one of them runs.
	 */
	private Vector responseHeaders;

	private String contentType = "";
	/**
	 * Each send method records the status it writes here, and buildLogLine and getStatusCode read
	 * it.
	 */
	private String statusCode;
	/**
	 * Set only by writeHeader; buildLogLine writes "-" while it is null.
	 */
	private String responseLength;
	private boolean transmitMode;
	private boolean promptUser;
	/**
	 * Set by abort, which may run on another thread; serveFromCache checks it after each blocking
	 * wait.
	 */
	private boolean aborted;

	/**
	 * Last body produced by serveFile, serveCached or fetchUpstream, read through
	 * getResponseBytes.
	 */
	private byte[] responseBody;
	/**
	 * Header-plus-body bytes built on the first getResponseBytes(true) call and returned unchanged
	 * on later calls.
	 */
	private byte[] rawResponse;

	private SessionHost sessionService;
	public boolean enabled = true;
	private ProxyConnector connector;
	private boolean viaProxy;
	/**
	 * The Transfer this session is waiting on, held so that abort can remove this waiter from it.
	 */
	private Transfer currentCacheEntry;
	/**
	 * readRequest sets these from a connector request header: cacheable false skips dispatch's
	 * cache-only branch, notifyListener false skips the applySettings calls in run, and portalMode
	 * skips the "websession-send" callback in fetchUpstream.
	 */
	private boolean portalMode = false;
	private boolean cacheable = true;
	private boolean notifyListener = true;
	/**
	 * True when readRequest added a frame cookie to the request; fetchUpstream then adds a
	 * matching Set-Cookie header to the client response.
	 */
	private boolean cookieRequired = false;

	//avoid reparsing this information
	public int contentLength = -2;
	/**
	 * Null until getContentType or serveCached sets it, after which getContentType returns it
	 * without searching the headers again.
	 */
	public String mimeType = null;
	public String referer = null;
	/**
	 * Fixed Expires header with a date in the past, written by writeExpires.
	 */
	private static String expiresHeader = "Expires: Thu, 01 Dec 1994 16:00:00 GMT";


	static {
		// Runs once when the class loads; a missing key makes getString throw
		// MissingResourceException, and class initialization fails.
		ResourceBundle bundle = Messages.getBundle();
		welcomeText = bundle.getString("httpdWelcome");
		welcomeHeader = bundle.getString("httdpWelcomeHeader");
		viewRequestLabel = bundle.getString("viewRequestLabel");
		receivedFileHeader = bundle.getString("receivedFileHeader2");
		saveFileHeader = bundle.getString("saveFileHeader2");
		distFileSaveMessage = bundle.getString("distFileSaveMessage");
		distFileNoSaveMessage = bundle.getString("distFileNoSaveMessage");
		externalViewerCommand = bundle.getString("externalViewerCommand");
		indexOfDirHeader = bundle.getString("indexOfDir");
		parentDirectoryLabel = bundle.getString("parentDirectory");
		distAnywayMessage = bundle.getString("distAnywaMessage"); 
		distFileHeader = bundle.getString("distFileHeader");
		notDistingFileMessage = bundle.getString("notDistingFileMessage");
		notDistingFileHeader = bundle.getString("notDistingFileHeader");
		accessCancelledHeader = bundle.getString("accessCancelledHeader");
		accessCancelledMessage = bundle.getString("accessCancelledMessage");
		distingFileHeader = bundle.getString("distingFileHeader");
		distingFileMessage = bundle.getString("distingFileMessage");
		savingFileAs = bundle.getString("savingFileAs");
		notSavingFile = bundle.getString("notSavingFile");
	}


	/**
	 * Only stores its collaborators; nothing is read from the socket until run.
	 */
	public WebSession (int usn, Socket s, SessionHost sh, Combiner ts, Object c,
				boolean tr, boolean prompt, ProxyConnector pc)
	{
		debug("Constructor");
		sessionId = usn;
		clientSocket = s;
		sessionService = sh;
		requestHandler = ts;
		context = c;
		transmitMode = tr;
		promptUser = prompt;
		connector = pc;
	}


	/**
	 * A thread is created only while worker is null, so repeated calls start a single thread.
	 */
	public void startSession() {
		if (worker == null) {
			worker = ThreadUtil.createThread (this, "mStar - WebSession");
			worker.start();
		}
	}


	/**
	 * Only drops the reference: a thread already running goes on, and a later startSession would
	 * create a second one.
	 */
	public void stopSession() {
		worker = null;
	}


	private String readRequest() {

		attachStreams (clientSocket);

		// read request
		String line = null;
		// readLine throws when the stream ends before any byte arrives; run then returns and
		// writes no response.
		try {
			line = readLine (clientInput);
		} catch (IOException ex) {
			return null;
		}
		debug ("ORIGINAL REQUEST : " + line);
		// Reset to null so that a request line with no space is refused as an unimplemented
		// method.
		method = null;

		int firstSpace = line.indexOf (' ');
		int lastSpace = line.lastIndexOf (' ');

		if (firstSpace != -1) {
			method = line.substring (0, firstSpace).toUpperCase();
			// A single space, as in "GET /x", means no version was sent: httpVersion becomes null
			// and everything after the space is the request target.
			if (firstSpace == lastSpace) {
				httpVersion = null;
			} else {
				httpVersion = line.substring (lastSpace+1);
			}
			// Keeps only the text between the method and the version.
			if (lastSpace > firstSpace) {
				line = line.substring (firstSpace+1, lastSpace);
			} else {
				line = line.substring (firstSpace+1);
			}
			debug ("method=" + method);
			debug ("request=" + line);
			debug ("version=" + httpVersion);
		}

		// Only GET, POST and HEAD go on; any other method, or none, gets 501 and a log line.
		if (method == null ||
		    !method.equals("GET") && !method.equals("POST") && !method.equals("HEAD"))
		{
			sendHtmlResponse(clientOutput, "501",
				"<H1>Unimplemented method</H1>\n" + getFooter());
			log (buildLogLine());
			return null;
		}

		// Read request headers
		String host = null;
		String protocol = null;

		SdpAttribute headerLine = null;
		requestHeaders = new Vector();

		boolean hasPortalId = false;
		try {
			// readHeader returns null at the blank line that ends the header block.
			while ((headerLine = readHeader (clientInput, null)) != null) {
				String headerName = headerLine.getName().toLowerCase();
				// The browserid header must equal sessionService.getVersion(); on a mismatch the
				// request is dropped and no response is written.
				if (headerName.equals ("browserid")) {
					String portalId = headerLine.getValue();
					if (!sessionService.getVersion().equals (portalId)) {
						System.err.println ("Aborting request (" + line +
							") with id " + portalId + " at port " + clientSocket.getPort());
						return null;
					}
					hasPortalId = true ;
				} else if (headerName.startsWith ("if-modified-since") ||
							headerName.startsWith ("proxy-connection"))
				{
					// don't pass this on
				} else if (headerName.equals ("host")) {
					// host keeps the raw value for rebuilding the URL, while the forwarded Host
					// header drops a trailing ":80", so "example.org:80" is forwarded as
					// "example.org".
					String hostValue = headerLine.getValue();
					host = hostValue;
					if ((hostValue != null) && hostValue.endsWith(":80")) {
						hostValue = hostValue.substring (0, hostValue.lastIndexOf(":80"));
					}
					requestHeaders.addElement
						(new SdpAttribute (headerLine.getName() + ":" + hostValue));
				} else if (headerName.equals ("protocol")) {
					// Not forwarded; used only to rebuild an absolute URL from a relative request
					// path.
					protocol = headerLine.getValue();
				} else if (headerName.equals("prineto-portalconnector")) {
					// The connector header itself is not forwarded; it only switches the three
					// flags.
					portalMode = true ;
					cacheable = false ;
					notifyListener = false ;
				}
				else {
					requestHeaders.addElement (headerLine);
				}
			}

		} catch (Exception e) {
			// A failure partway through is only logged; the request goes on with the headers read
			// so far.
			System.err.println ("Exception when reading request headers! <" + e + ">");
		}

		// A request that had no browserid header at all is dropped, just like one with a wrong id.
		if (!hasPortalId) {
			System.err.println ("Aborting request (" + line + ") without id on port "
								+ clientSocket.getPort());
			return null ;
		}

		// A relative path gets an absolute URL only when both the protocol and Host headers were
		// present.
		if (line.startsWith ("/") && (protocol != null) && (host != null)) {
			line = protocol + "://" + host + line;
		}
		try {
			URI uri = new URI (line);
			host = uri.getHost() ;
			int port = uri.getPort() ;
			if (port == -1 && protocol != null) {
				port = "http".equalsIgnoreCase (protocol) ? 80 :
				"https".equalsIgnoreCase (protocol) ? 443 : -1 ;
			}
			if (host != null && port != -1) {
				String cookie = WebSessionManager.getInstance()
					.lookupFrameUrl (host, String.valueOf (port)) ;
				if (cookie != null) {
					boolean cookieSent = false ;
					// Compares the cookie with the value of every request header, not just Cookie
					// headers.
					for (int i = 0; (i < requestHeaders.size()) && !cookieSent; i++) {
						String cookieValue = ((SdpAttribute) requestHeaders.elementAt (i))
							.getValue() ;
						if (cookie.equals (cookieValue)) {
							cookieSent = true ;
						}
					}
					// The client already sends the cookie, so the stored entry is removed and the
					// request passes through unchanged.
					if (cookieSent) {
						WebSessionManager.getInstance().removeFrameUrl (host, String.valueOf (port)) ;
						return line;
					}
					// Adds the cookie to the forwarded request and marks the session so that
					// fetchUpstream returns it to the client as Set-Cookie.
					cookieRequired = true ;
					headerLine = new SdpAttribute ("Cookie:" + cookie) ;
					requestHeaders.addElement (headerLine) ;
					return line ;
				}
			}
		} catch (Exception e) {
			// A malformed URI or a lookup failure is only logged, and the request line is still
			// returned for dispatch.
			System.err.println ("Error searching for portal session cookie") ;
			e.printStackTrace() ;
		}
		return line;
	}


	/**
	 * Returns true when the request is settled: either the cached response was written, or abort
	 * ran and has already sent its own 500. Returns false when nothing is registered under the URI
	 * or the transfer was stopped, and the caller then sends 404.
	 */
	private boolean serveFromCache(String uri) {
		debug("getFromLocalServer : " + uri);
		// Blocks for up to 5 * 60 * 1000 = 300000 ms (five minutes) while waiting for a Transfer
		// to be registered under this URI.
		ObjectRegistry.await(uri, 5 * 60 * 1000,  this);
		Transfer tt = ObjectRegistry.lookup(uri);
		if (!aborted) {
			if (tt == null) {
				return false;
			}
			// currentCacheEntry is set only for the length of the wait, so abort can remove this
			// session from that Transfer's waiters.
			currentCacheEntry = tt ;
			tt.await(0, this);
			currentCacheEntry = null ;
		}

		// After an abort, tt may be null, so the method returns before it touches tt.
		if (aborted) {
			return true ;
		}
	
		// A transfer that was stopped is not served, even though it was found.
		if (tt.isAborted()) {
			debug("Cached file aborted (stopped)!");
			return false;
		}	

		serveCached(tt);
		debug("Serving from cache :" + uri);
		return true;
	}


	public void handleMwebRequest() {
		debug ("-- handleMwebRequest ---");
		String theUrl = getRequestUri().substring ("http://mweb/".length());
		try {
			// The one-argument decode uses the platform default charset; input it cannot decode,
			// such as "%zz", is logged and the undecoded text is used.
			theUrl = URLDecoder.decode (theUrl);
		} catch (RuntimeException rte) {
			System.err.println ("URLDecode exception <" + rte + ">");
		}

		if (theUrl.startsWith (NetUtil.getCname())) {
			theUrl = theUrl.substring(NetUtil.getCname().length());
			serveFile (theUrl, requestHandler, context);

		} else if (!serveFromCache (getRequestUri())) {
			sendResponse(clientOutput, "404", "Not found", true);
		}

	}


	/**
	 * Lets sessionService.combine build a session-directory response for the path part of the
	 * request. If combine returns a Boolean, the handler has written the response itself; any
	 * other result is turned into a string and sent as UTF-8 HTML.
	 */
	public void handleMsdRequest() {
		debug ("-- handleMsdRequest ---");
		contentType = "text/html";

		StringBuffer responseBuffer;
		byte[] responseBytes = null;

		String path = getRequestUri();

		if (path.startsWith ("http://")) {
			int pos = path.indexOf ('/', 7);
			if (pos != -1) {
				path = path.substring (pos);	
			} else {
				path = "/";
			}
		}
		requestUri = path;


		boolean bin = false ;
		try {
			URLDecoder.decode (requestUri) ;
		} catch (RuntimeException rte) {
			System.err.println ("URLDecode exception <" + rte + ">");
		}
		
		// requestUri is replaced before this call so that the session host sees only the path.
		Object o = sessionService.combine (this, null);
		if (o instanceof Boolean) {
			bin = true;
		}
		else {
			try {
				responseBuffer = new StringBuffer(String.valueOf(o));
				responseBytes = responseBuffer.toString().getBytes("UTF-8");
				contentType = "text/html; charset=UTF-8";
			} catch (Exception ex) {
			}
		}
		if (bin == false) {
			if (responseBytes == null) {
				sendHtmlResponse(clientOutput, "404", notFoundPage());
			} else {
				// Content-length is the UTF-8 byte count, not the character count: a reply holding
				// "é" counts 2 bytes for that character.
				sendHeader (contentType, responseBytes.length);
				if (!method.equals ("HEAD")) {
					try {
						getOutputStream().write (responseBytes);
					} catch (Exception ex) {
					}
				}
			}
		}
		log (buildLogLine());
	}


	/**
	 * Entry point of the worker thread. applySettings(this, true) runs before dispatch and
	 * applySettings(this, false) runs in the finally block, both only when notifyListener is set.
	 * cleanup also runs in the finally block, which is harmless because cleanup sets each stream
	 * and socket to null after closing it.
	 */
	public void run() {
		try {
			requestUri = readRequest();
			if (requestUri == null) {
				return;
			}
			if (notifyListener) {
				sessionService.applySettings (this, true);
			}
			dispatch();
		} catch (OutOfMemoryError oome) {
			// An OutOfMemoryError while serving is logged and a collection is requested; the
			// session still ends through the finally block.
			System.out.println ("RunEx: outofmemory");
			System.gc();
			System.runFinalization();
		} finally {	
			// dispatch usually calls cleanup already; calling it again here is harmless because
			// each closed stream and socket was set to null.
			try {
				cleanup() ;
			} catch (Exception ex) {}
			if (notifyListener) {
				sessionService.applySettings (this, false);
			}
		}
	}	


	/**
	 * May be called from another thread while this session waits on the cache. It removes this
	 * session from the ObjectRegistry and Transfer waiter lists so the waits return, sends a 500
	 * to the client, and closes the connection. Any error here is dropped.
	 */
	public void abort() {
		aborted = true ;
		ObjectRegistry.removeWaiter (this) ;
		Transfer tCache = currentCacheEntry ;
		if (tCache != null) {
			tCache.removeWaiter (this) ;
		}
		try {
			// The 500 is written before cleanup, because cleanup sets clientOutput to null.
			sendResponse(clientOutput, "500", "Transfer aborted!", true);
			cleanup() ;
		} catch (Throwable ex) {
		} 
	}


	/**
	 * Picks one route, and the order of the checks matters because the first match wins: mweb
	 * URLs, then session-directory URLs, then transmit mode, then cache-only serving, then a
	 * normal upstream fetch. For example, a session-directory URL in transmit mode still goes to
	 * handleMsdRequest.
	 */
	private void dispatch() {		
		debug ("runEx: " + requestUri + " " + promptUser + " "+
			WebSessionManager.isMWebPrefix (requestUri) + " " +
			WebSessionManager.isLocalMWebUrl (requestUri));

		// An mweb URL is handled locally in prompt mode, or whenever WebSessionManager treats it
		// as a local mweb URL.
		if (WebSessionManager.isMWebPrefix (requestUri) &&
			(promptUser || WebSessionManager.isLocalMWebUrl (requestUri)))
		{
			handleMwebRequest();
			cleanup();
			return;
		}

		// Checked before transmit mode, so session-directory requests never reach the network.
		if (WebSessionManager.isSessionDirectoryUrl (requestUri)) {
			handleMsdRequest();
			cleanup();
			return;
		}

		// In transmit mode the request is fetched upstream and stored, unless it names the current
		// block URL exactly.
		if (transmitMode) {
			debug ("TRANSMIT REQUEST IS " + requestUri);
			// The block URL is checked only when the handler is a WebSessionManager, and it must
			// equal the request URI exactly (compareTo is 0) to be served from the cache.
			if ((requestHandler instanceof WebSessionManager) &&
				((WebSessionManager) requestHandler).getBlockUrl()
					.compareTo (requestUri) == 0)
			{
				debug("Found block");
				if (!serveFromCache (requestUri)) {
					sendResponse(clientOutput, "404", "Not found", true);
				}
				cleanup();
				return;
			} else {
				fetchUpstream (requestUri, requestHandler, context, true);
				cleanup();
				return;
			}
		}

		// Without prompting, and when the connector header has not turned caching off, the network
		// is not used at all and a missing cache entry becomes 404.
		if (!promptUser && cacheable) {
			if (!serveFromCache (requestUri)) {
				sendResponse(clientOutput, "404", "Not found", true);
			}
			cleanup();
			return;
		}

		// Prompt mode, or a request from the connector, fetches upstream; store is true, so the
		// body is kept for the combiner callback.
		debug("Normal surfing ... for : "+requestUri);
		fetchUpstream (requestUri, requestHandler, context, true);
		cleanup();
	}


	/**
	 * Each close step has its own try block, so one failure does not stop the rest. Fields are set
	 * to null afterwards, so a second call skips the sockets and only catches the exceptions from
	 * the null streams.
	 */
	public void cleanup() {
		try {
			clientOutput.flush();
			clientOutput.flush();
		} catch (Exception ex) {
		}
		try {
			clientInput.close();
		} catch (Exception ex) {
		}
		try {
			clientOutput.close();
		} catch (Exception ex) {
		}
		// Later send calls see null streams and their writes fail inside their own try blocks.
		clientInput = null;
		clientOutput = null;
		try {
			if (clientSocket != null) {
				clientSocket.close();
			}
		} catch (Exception e) {
			System.err.println ("while closing the client socket :"+e.toString());
		}
		clientSocket = null;
	
		try {
			if (serverSocket != null) {
				serverSocket.close(); 
			}
		} catch (Exception e) {
			System.err.println("while closing the server socket :"+e.toString());
		}
		serverSocket = null;
	}

	/**
	 * Opens the upstream connection through the ProxyConnector: HTTP uses useProxy and
	 * createSocket, and HTTPS uses the alternate methods. Any other protocol, or any exception,
	 * gives null.
	 */
	private Socket connectToServer (URL url) {
		Socket socket = null ;
		try {
			String host = url.getHost() ;
			int port = url.getPort() ;
			if (url.getProtocol().equalsIgnoreCase ("HTTP")) {
				if (port == -1) {
					port = defaultPort ;
				}
				// viaProxy decides later whether the request line sent upstream carries the
				// absolute URL.
				viaProxy = connector.useProxy (host, port) ;
				socket = connector.createSocket (host, port) ;
			} else if (url.getProtocol().equalsIgnoreCase("HTTPS") ) {
				if (port == -1) {
					port = httpsPort ;
				}
				viaProxy = connector.useAltProxy (host, port) ;
				socket = connector.createAltSocket (host, port) ;
			}
			if (socket != null) {
				// A 120 * 1000 ms (two minute) read timeout, so a silent server makes reads throw
				// instead of blocking forever.
				socket.setSoTimeout (120 * 1000) ;
			}
			return socket ;
		} catch (Exception e) {
		}
		return null ;
	}


	/**
	 * If either stream cannot be obtained, the error is logged and both fields keep their earlier
	 * values, which are null for a new session.
	 */
	private void attachStreams (Socket s) {
		try {
			clientInput = new BufferedInputStream (s.getInputStream());
			// Output is buffered in 8192 bytes, so nothing reaches the client until a flush or
			// until the buffer fills.
			clientOutput = new DataOutputStream (new BufferedOutputStream (s.getOutputStream(), 8192));
		} catch (Exception e) {
			System.err.println("while attaching streams to client socket :"+e.toString());
		}
	}

	// Read a \n-terminated line from the stream
	private String readLine (InputStream is) throws IOException {
		// Bytes become chars one to one, so bytes 0 to 255 map to U+0000 to U+00FF. A '\r'
		// anywhere in the line is dropped, so "ab\r\n" gives "ab". End of stream after at least
		// one byte ends the line with what was read.
		StringBuffer sb = new StringBuffer();

		boolean done = false;

		// the first read must deliver data, otherwise an exception is thrown
		boolean ignoreNoData = true;

		while (!done) {
			int ch = is.read();

			switch (ch) {
				
			case -1:
				if (ignoreNoData) {
					throw new IOException ("No data to read");
				}
				// fall through -->
				
			case '\n':
				done = true;
				break;
				
			// Dropped wherever it appears, not only just before '\n'.
			case '\r':
				break; // ignore
				
			default:
				sb.append ((char) ch);
			}
			// Cleared after the first byte, so a later end of stream only ends the line.
			ignoreNoData = false;
		}
		return sb.toString();
	}


	/**
	 * Builds its own HTML shell, so it passes false and sendResponse does not wrap the page again.
	 */
	public void sendErrorPage (OutputStream os, String errorCode) {
		String html = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>";
		html += "<H1>Error " + errorCode;
		html += "</H1>";
		html += "Error: " + errorCode;
		html += getFooter();

		html += "</BODY></HTML>\n";

		sendResponse (os, errorCode,  html, false);
	}


	/**
	 * The text is sent as given, with no added HTML wrapper.
	 */
	public void sendHtmlResponse (OutputStream os, String statusCode, String htmlText) {
		sendResponse (os, statusCode, htmlText, false);
	}

	
	/**
	 * Records statusCode for logging, wraps the text in a minimal HTML page when isHtmlErrorPage
	 * is true, and writes an HTTP/1.0 header followed by the body. A HEAD request gets the header
	 * only. Exceptions, including a null stream after cleanup, are dropped.
	 */
	public void sendResponse (OutputStream os,
											String statusCode,
											String htmlText,
											boolean isHtmlErrorPage)
	{
		try {
			this.statusCode = statusCode;
			if (isHtmlErrorPage) {
				htmlText = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>" + htmlText +
					 "</BODY></HTML>";
			}

			// Content-length is htmlText.length(), taken after the optional wrapping, so it covers
			// the wrapper too.
			String response =
				"HTTP/1.0 "         + statusCode    + " Invalid\r\n" +
				"MIME-Version: 1.0\r\n"      +
				"Date: "            + ByteUtils.formatHttpDate (new Date()) + "\r\n" +
				"Server: Acme mWeb\r\n"      +
				"Content-type: text/html\r\n"      +
				"Content-length: "  + htmlText.length() + "\r\n\r\n";
	
			os.write (response.getBytes());
			
			// "HEAD".equals(method) does not throw while method is still null, which is the case
			// for a request line with no space.
			if (!"HEAD".equals (method)) {
				os.write (htmlText.getBytes());
			}
			os.flush();
		} catch (Exception e) {
		}
	}


	/**
	 * Writes a 302 with a Location header and no Content-length, so the client reads the body
	 * until the connection closes. A HEAD request gets an empty body.
	 */
	public void sendRedirect (String redirectTo) {
		try {
			StringBuffer sb = new StringBuffer();
			statusCode = "302";
			sb.append("HTTP/1.0 302 Moved Temporarily\r\n");
			sb.append("MIME-Version: 1.0\r\n");
			sb.append("Date: "         + ByteUtils.formatHttpDate (new Date()));
			sb.append("\r\nServer: Acme mWeb");
			sb.append("\r\nLocation: " + redirectTo);
			sb.append("\r\nContent-type: text/html\r\n\r\n");
			StringBuffer body = new StringBuffer();
			if (!method.equals("HEAD")) {
				body.append("<HTML><HEAD><TITLE>Document moved</TITLE></HEAD>\n");
				body.append("<BODY><H1>Document moved</H1>\n");
				body.append("The document has moved <A HREF=\"");
				body.append(redirectTo);
				body.append("\">here</A>.<P>\n");
				body.append("</BODY>\n");
				body.append("</HTML>\n");
			}
		
			clientOutput.writeBytes(sb.toString());
			clientOutput.writeBytes(body.toString());
			clientOutput.flush();
		} catch (Exception e) {
		}
	}


	/**
	 * Writes a 200 HTML page with the given title and body. Content-length counts the characters,
	 * which matches the bytes sent because writeBytes writes one byte per character. A HEAD
	 * request gets neither a body nor a Content-length.
	 */
	public void sendOk (String header, String body){
		try {
			StringBuffer sb = new StringBuffer();
			statusCode = "200";
			sb.append( "HTTP/1.0 200 OK\r\n" );
			sb.append ("Content-Type: text/html\r\n");
			StringBuffer content = new StringBuffer();
			if (!method.equals ("HEAD")) {
				content.append ("<HTML>\n<HEAD>\n");
				content.append ("<TITLE>" + header + "</TITLE>\n");
				content.append ("</HEAD>\n<BODY>\n" + body + "\n</BODY>\n</HTML>\n");
				// This line is inside the HEAD check, so a HEAD response has no Content-length
				// header.
				sb.append( "Content-length: " + content.length() + "\r\n" );
			}
			sb.append( "\r\n");
		
			clientOutput.writeBytes(sb.toString());
			clientOutput.writeBytes(content.toString());
			clientOutput.flush();
		} catch (Exception e) {
			System.err.println("replyOK " + e);
		}
	}


	/**
	 * Writes the 200 header to this session's client stream.
	 */
	public void sendHeader (String type, int length) {
		writeHeader (clientOutput, type, length);
	}	


	/**
	 * Records status 200 and the length for the log line before writing.
	 */
	public void writeHeader (OutputStream os, String type, int length) {
		statusCode = "200";
		responseLength = length + "";
		String responseHeader =
			"HTTP/1.0 200 OK\r\nMIME-Version: 1.0\r\nDate: "
			+ ByteUtils.formatHttpDate (new Date()) + "\r\n"
			+ "Server: Acme mWeb\r\n"
			+ "Content-type: " + type + "\r\n";

		// A negative length leaves out Content-length, so the client reads until the connection
		// closes.
		if (length > -1) {
			responseHeader += "Content-length: " + length + "\r\n";
		}
		responseHeader += "\r\n";

		try {
			os.write (responseHeader.getBytes());
			os.flush();
		} catch (Exception ex) {
		} 
	}


	// Reads from InputStream and passes it on to OutputStream
	// (if not null). Returns the bytes if keepBody is true
	public byte[] readBody (	InputStream	inp,
												OutputStream outp,
												int lengthRemaining,
												boolean keepBody)
	{
		// Two strategies. With a known length and keepBody set, it fills an array of exactly that
		// size. Otherwise it streams through one 64 KiB buffer, saving full buffers in a list when
		// keepBody is set and joining them at the end.
		boolean goOn = true;
		int bytesRead = 0;

		// The known-length path hands back an array of exactly lengthRemaining bytes; if the
		// stream ends early, the positions that were not filled stay zero.
		if (keepBody && (lengthRemaining > -1)) {
			byte[] bytes = new byte[lengthRemaining];
			while (goOn) {
				int br = 0;
				try {
					int avail = inp.available();
					// When available() reports 0, it asks for everything that is left, and the
					// read blocks until data arrives. Each read is capped at 65536 bytes and at
					// the bytes left, so 100000 bytes take reads of 65536 and then 34464.
					avail = (avail > 0) ? avail : (lengthRemaining - bytesRead);
					if (avail >= 65536) {
						avail = 65536;
					}
					if (avail > (lengthRemaining - bytesRead)) {
						avail = lengthRemaining - bytesRead;
					}
					// Forwarding to outp happens after each read, so a relay gets the data in step
					// with the download.
					br = inp.read (bytes, bytesRead, avail);

					if (br == -1) {
						goOn = false;
					}
					bytesRead += br;
					if (lengthRemaining > -1 && bytesRead >= lengthRemaining) {
						goOn = false;
					}
					if (outp != null && br > 0) {
						outp.write (bytes, bytesRead - br, br);
						outp.flush();
					}
				} catch (IOException e) {
					goOn = false;
				}
			}
			return bytes;
		} else { 

			// Entries in v come in pairs: the Integer 65536, then the full buffer it describes.
			Vector v = null;

			if (keepBody) {
				v = new Vector();
			}

			// Without keepBody, offsetZ goes back to 0 after each read, so this one buffer is
			// reused for forwarding only.
			byte[] bytes = new byte[65536];
			int offsetZ = 0;

			// A known length of 0 reads nothing, so an empty body does not wait for the peer to close.
			while (goOn && (lengthRemaining < 0 || bytesRead < lengthRemaining)) {
				int c = 0;
				try {
					if ((c = inp.read (bytes, offsetZ, bytes.length - offsetZ)) == -1) {
						goOn = false;
					} else {
						bytesRead += c;
					}
					if (goOn) {
						if (outp != null) {
							outp.write (bytes, offsetZ, c);
							outp.flush();
						}
						// Each time the buffer fills, it is stored in v and a new one is
						// allocated; partial reads keep filling the current buffer.
						if (keepBody) {
							if (offsetZ + c == 65536) {
								v.addElement (new Integer (65536));
								v.addElement (bytes);
								try {
									bytes = new byte [65536];
								} catch (OutOfMemoryError oome) {
									// If no new buffer can be allocated, the collected data is
									// dropped and reading goes on as forwarding only, so the
									// method returns null.
									keepBody = false;
									v.removeAllElements();
									System.gc();
									System.runFinalization();
								}
								offsetZ = 0;
							} else {
								offsetZ += c;
							}
						} else {
							// Not keeping, so the next read writes over the same bytes.
							offsetZ = 0;
						}
					}
					if (lengthRemaining > -1 && bytesRead >= lengthRemaining) {
						goOn = false;
					}
				} catch (IOException e) {
					goOn = false;
				}
			}
			// Joins the pairs, then the partly filled buffer. For 150000 bytes read, two stored
			// buffers give 131072 bytes and the last 18928 come from the current buffer.
			if (keepBody && bytesRead > -1) {
				byte[] dst = null;
				try {
					dst = new byte [bytesRead];
				} catch (OutOfMemoryError oome) {
					v.removeAllElements();
					System.gc();
					System.runFinalization();
					return null;
				}

				int currentIndex = 0;
				for (
						Enumeration en = v.elements();
						en.hasMoreElements();
						)
				{
					int src_len = ((Integer) en.nextElement()).intValue();
					byte[] src_byte = (byte[]) en.nextElement();

					System.arraycopy (src_byte, 0, dst, currentIndex, src_len);
					currentIndex += src_len;
				}

				// The tail is copied only when the stored buffers did not already cover everything
				// read.
				if (currentIndex < bytesRead) {
					System.arraycopy (bytes, 0, dst, currentIndex, offsetZ);
				}

				return dst;
			}
		}
		return null;
	}


	/**
	 * Reads chunks until readChunk returns 0. The bytes it keeps hold the chunk framing too,
	 * meaning the size lines and CRLFs, so the result is still chunk-encoded. A chunk that fails
	 * to parse discards everything and returns null.
	 */
	public byte[] readChunked (InputStream is, OutputStream os, boolean keep) {
		Vector v = new Vector();
		int totalLen = 0;
		int len = -1;
		while (true) {
			try {
				len = readChunk (is, v);
			} catch (Exception ex) {
				return null;
			}
			// Each readChunk call adds one array holding that chunk's size line, data and
			// terminator.
			byte[] b = (byte[]) v.lastElement();
			totalLen += b.length;
			if (os != null) {
				try {
					os.write (b, 0, b.length);
					os.flush();
				} catch (IOException e) {
				}
			}
			// A zero return means the final "0" chunk, or a stream that ended or came up short,
			// and in each case the loop stops.
			if (len == 0) {
				break;
			}
		}
		byte[] bytes = null;
		// Without keep, the chunks were only passed to os, and the method returns null.
		if (keep) {
			try {
				bytes = new byte [totalLen];
			} catch (OutOfMemoryError oome) {
				v.removeAllElements();
				System.gc();
				System.runFinalization();
				return null;
			}
			int currOffset = 0;
			for (int j = 0; j < v.size(); j++) {
				byte[] nextPart = (byte[]) v.elementAt (j);
				System.arraycopy (nextPart, 0, bytes, currOffset, nextPart.length);
				currOffset += nextPart.length;
			}
		}
		return bytes;
	}

	/**
	 * Reads one chunk and adds its raw bytes to v; returns the chunk size, or 0 at end of stream.
	 * For the size line "1a;ext=x\r\n", only "1a" is hex, so exactly 26 data bytes are read.
	 */
	public int readChunk (InputStream is, Vector v) throws IOException {
		byte[] initialBuf = new byte [1024];
		StringBuffer sb = new StringBuffer();
		int lastCh = -1;
		boolean readingHexValue = true;
		int firstCh = -1;
		int chCounter = 0;

		while (true) {
			// lastCh follows the previous byte but nothing here reads it.
			lastCh = firstCh;
			firstCh = is.read();
			if (firstCh == -1) {
				byte[] intBuffer = new byte [chCounter];
				System.arraycopy (initialBuf, 0, intBuffer, 0, chCounter);
				v.add (intBuffer);
				return 0;
			}
			// The buffer for the size line grows by 1024 bytes at a time, so size lines of any
			// length fit.
			if (chCounter == initialBuf.length) {
				byte[] newBufer = new byte [initialBuf.length + 1024];
				System.arraycopy (initialBuf, 0, newBufer, 0, initialBuf.length);
				initialBuf = newBufer;
			}
			initialBuf[chCounter++] = (byte) firstCh;
			// Text after ';' is a chunk extension; it stays in the raw bytes but is not part of
			// the size.
			if (firstCh == ';') {
				readingHexValue = false;
				continue;
			} else if (firstCh == '\r') {
				continue;
			} else if (firstCh != '\n') {
				if (readingHexValue) {
					sb.append ((char) firstCh);
				}
				continue;
			} else {
				// A size that is not hex, or an empty size line, throws NumberFormatException, and
				// readChunked then returns null.
				int length = Integer.parseInt (sb.toString().trim(), 16);
				if (length < 0) {
					length = 0;
				}

				// have read length

				byte[] b = new byte [length];
				int br = is.read (b, 0, b.length);
				// One read may return fewer bytes than asked, so it loops until the chunk is full
				// or the stream ends.
				if (br < length) {
					int size = 0;
					while (size != -1 && br < length) {
						size = is.read (b, br, b.length - br);
						if (size != -1) {
						br += size;
						}
					}
					if (br < length) {
						// the full chunk could not be read
						byte[] intBuffer = new byte [chCounter + br];
						System.arraycopy (initialBuf, 0, intBuffer, 0, chCounter);
						System.arraycopy (b, 0, intBuffer, chCounter, br);

						// add the part that was read to the vector
						v.add (intBuffer);
						return 0;
					}
				}

				// we have read the length characters of
				// this chunk. Make the last bytes of this
				// chunk reflect the last \r\n of the chunk

				byte[] term = null;

				// Keeps the line end after the chunk data: "\n" alone, or '\r' plus the byte after
				// it. For the final chunk "0\r\n\r\n", the "\r\n" after the size line lands here.
				int c = is.read();
				if (c == '\n') {
					term = new byte [1];
					term[0] = (byte) c;
				} else if (c == '\r') {
					term = new byte [2];
					term[0] = (byte) c;
					term[1] = (byte) is.read();
				} else {
					term = new byte[0];
				}
				byte[] intBuffer = new byte [chCounter + b.length + term.length];

				// copy <length> and initial \r\n...
				System.arraycopy (initialBuf, 0, intBuffer, 0, chCounter);

				// copy the bytes of this chunk (...b) to intBuffer
				System.arraycopy (b, 0, intBuffer, chCounter, b.length);

				// copy  the terminating 1 or 2 bytes to intBuffer
				System.arraycopy (term, 0, intBuffer, chCounter + b.length, term.length);

				v.add (intBuffer);

				return length;
			}
		}
	}


	// sets the content type
	public void setContentType (String type) {
		// Lets a Combiner called from handleRequest change the type used for the header written
		// after combine returns.
		contentType = type;
	}


	/**
	 * Asks requestHandler.combine(this, context) for the response. A Boolean result means the
	 * handler wrote the response itself; a non-empty String is sent to ws, while the 404 and the
	 * log line go through this session.
	 */
	public void handleRequest (WebSession ws) {
		debug ("--handleRequest ---");
		contentType = "text/html";

		String responseBody = "";
		ws.getRequestUri();
		boolean bin = false ;
		// context is the object given to the constructor, so the handler gets it back here.
		Object o = requestHandler.combine (this, context);
		if (o instanceof Boolean) {
			bin = true;
		} else {
			responseBody = (String) o;
		}

		// An empty or null body, or an empty content type, gives a 404 page.
		if (bin == false) {
			if (responseBody != null && responseBody.length() != 0 &&
				contentType.length() != 0)
			{
				ws.sendHeader (contentType, responseBody.length());
				if (!method.equals("HEAD")) {
					try {
						ws.getOutputStream().writeBytes (responseBody);
					} catch (Exception ex) {
					}
				}
			} else {
				sendHtmlResponse(clientOutput, "404", notFoundPage());
			}
		}
		log (buildLogLine()); 
	}


	/**
	 * Picks the MIME type from the text after the last dot: "a.tar.gz" gives "gz", and a name with
	 * no dot passes a null suffix. Returns false for a null name or a failed write, and true after
	 * a HEAD header.
	 */
	public boolean sendBytes (String fileName, byte[] bytes) {
		if (fileName == null) {
			return false;
		}
		// Only the last dot counts, so "a.b.txt" gives the suffix "txt".
		int dotIndex = fileName.lastIndexOf(".");
		String suffix = null;
		if (dotIndex != -1) {
			suffix = fileName.substring (dotIndex + 1);
		}
		sendHeader (MediaTypes2.getMimeType (suffix), bytes.length);
		// For HEAD only the header goes out, and that still counts as success.
		if (method.equals("HEAD")) {
			return true;
		}
		try {
			clientOutput.write (bytes);
			clientOutput.flush() ;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Links to /mhttpd/request under the bundle's welcome heading.
	 */
	public String buildWelcomePage() {
		String webServerText;
		webServerText = "<HTML><HEAD><TITLE>" + welcomeHeader + 
							"</TITLE></HEAD><BODY>\n" +
						"<H1>" + welcomeText +"</H1>\n" +
						"<A HREF=\"/mhttpd/request\">" +
						viewRequestLabel + "</A><P>";
		return webServerText + getFooter() + "</BODY>\n";
	}

			
	/**
	 * Every page built here adds this string, so overriding it in a subclass changes all of those
	 * pages at once.
	 */
	public String getFooter() {
		return "";
	}


	/**
	 * The request URI is escaped in both the href and the visible text.
	 */
	public String notFoundPage() {
		String text = "<HTML><HEAD><TITLE>Not found</TITLE></HEAD>" +
			"<BODY><CENTER><H1>Error: " +
			"Not found</H1></CENTER><P><HR><P>" +
			"The requested URL: <A HREF=\"" + escapeHtml (getRequestUri()) + "\">" +
			escapeHtml (getRequestUri()) + "</A>, was not found on this server.<P>";
		text += getFooter();
		text += "</BODY></HTML>";
		return text;
	}


	public String getMethod () {
		return method;
	}


	public String getRequestUri() {
		return requestUri;
	}


	public boolean isKeepAlive() {
		return keepAlive;
	}


	public String getHttpVersion() {
		return httpVersion;
	}


	public DataOutputStream getOutputStream() {
		return clientOutput;
	}


	public DataInputStream getInputStream() {
		// Each call wraps the same buffered client stream, so bytes read through one wrapper are
		// gone for the others.
		return new DataInputStream (clientInput);
	}


	/**
	 * A live view of the Vector built by readRequest.
	 */
	public Enumeration getRequestHeaders() {
		return requestHeaders.elements();
	}


	public Enumeration getResponseHeaders() {
		if (responseHeaders != null) {
			return responseHeaders.elements();
		}
		return null;
	}


	/**
	 * Searches the response headers, not the request headers, and returns the first name that
	 * matches regardless of case. Returns null when nothing matches or no response headers exist
	 * yet.
	 */
	public String getHeader (String s) {
		Enumeration en = getResponseHeaders();
		if (en == null) {
			return null;
		}
		while (en.hasMoreElements()) {
			SdpAttribute sa = (SdpAttribute) en.nextElement();
			if (sa.getName().equalsIgnoreCase (s)) {
				return sa.getValue();
			}
		}
		return null;
	}


	/**
	 * getHostName may do a reverse DNS lookup, so this can block.
	 */
	public String getClientHost() {
		if (clientSocket != null) {
			return clientSocket.getInetAddress().getHostName();
		}
		return null;
	}


	public byte[] getResponseBytes() {
		return getResponseBytes(false);
	}


	/**
	 * With headers, the header lines, a blank CRLF line and the body are joined once and cached in
	 * rawResponse. For example, 120 characters of header lines plus 2 for the blank line and a
	 * 1000-byte body give a 1122-byte array.
	 */
	public byte[] getResponseBytes (boolean withHeaders) {
		byte[] bytes = responseBody;
		if (withHeaders) {
			if (rawResponse == null) {
				StringBuffer sb = new StringBuffer();
				for (
						Enumeration en = getResponseHeaders();
						en != null && en.hasMoreElements();
						)
				{
					SdpAttribute nextHeader = (SdpAttribute) (en.nextElement());
					sb.append (nextHeader.toHeaderLine());
				}
				sb.append ('\r').append('\n');
				rawResponse = new byte [responseBody.length + sb.length()];
				System.arraycopy (sb.toString().getBytes(), 0,
					rawResponse, 0, sb.length());
				System.arraycopy (responseBody, 0, rawResponse,
					sb.length(), responseBody.length);
			}
			bytes = rawResponse;
		}
		return bytes;
	}

	
	/**
	 * Reads Content-Length from the request headers on the first call and caches it; -2 means not
	 * looked up yet. Because serveFile and fetchUpstream also write contentLength, the value
	 * returned after they run is the response length.
	 */
	public int getContentLength () {
		if (contentLength != -2) {
			return contentLength;
		}
		Enumeration en = getRequestHeaders();
		while (en.hasMoreElements()) {
			SdpAttribute header = (SdpAttribute) en.nextElement();
			if (header.getName().toLowerCase().compareTo ("content-length") == 0) {
				contentLength = header.getIntValue();
				return contentLength;
			}
		}
		contentLength = -1;
		return -1;
	}


	/**
	 * Searches the response headers. Before any exist, getResponseHeaders returns null, the
	 * NullPointerException is caught, and the result is null. serveCached sets mimeType directly,
	 * which skips the search.
	 */
	public String getContentType() {
		if (mimeType != null) {
			return mimeType;
		}
		try {
			Enumeration en = getResponseHeaders();
			String header;
			while (en.hasMoreElements()) {
				SdpAttribute sa = (SdpAttribute) en.nextElement();
				header = sa.getName();
				if (header.toLowerCase().compareTo ("content-type") == 0) {
					mimeType = sa.getValue();
					return mimeType;
				}
			}
		} catch (Exception ex) {
			mimeType = null;
		}
		return mimeType;
	}


	/**
	 * Searches the request headers once and caches the value; null when there is no Referer
	 * header.
	 */
	public String getReferer() {
		if (referer != null) {
			return referer;
		}

		String header;
		Enumeration en = getRequestHeaders();
		if (en == null) {
			return null;
		}
		   while (en.hasMoreElements()) {
			SdpAttribute sa = (SdpAttribute) en.nextElement();
			header = sa.getName();
			if (header.toLowerCase().compareTo ("referer") == 0) {
				referer = sa.getValue();
				return referer;
			}
		}
		return referer;
	}


	/**
	 * Parses the recorded status string, so "302" gives 302. Before any response, statusCode is
	 * null and the result is -1.
	 */
	public int getStatusCode() {
		try {
			return Integer.parseInt (statusCode.trim());
		} catch (Exception ex) {
			System.err.println ("Bad return code: " + statusCode);
			return -1;
		}
	}


	/**
	 * Builds one access log line: host, "- -", the date in brackets, the quoted request line,
	 * status, length, referer and quoted user agent, for example: host - - [date] "GET /x
	 * HTTP/1.1" 200 512 - "agent". Missing values become "-".
	 */
	public String buildLogLine() {
		String retVal = "";
		if (clientSocket != null) {
			retVal += clientSocket.getInetAddress().getHostName() + " ";
		} else {
			retVal += "unknown host ";
		}
		retVal += "- - "; // RFC931 identity etc
	
		retVal += "[" + ByteUtils.formatHttpDate (new Date()) + "] ";
		retVal += "\"" + method + " " + requestUri + " " + httpVersion+"\" ";
		retVal += statusCode+ " ";
		if (responseLength == null) {
			responseLength = "-";
		}
		retVal += responseLength + " ";

		String referrer = null;
		String userAgent = null;
		if (requestHeaders != null && requestHeaders.size() > 0) {
			for (
					Enumeration en = requestHeaders.elements();
					en.hasMoreElements();
					)
			{
				SdpAttribute s = (SdpAttribute) en.nextElement();
				if (s.getName().equalsIgnoreCase ("referer")) {
					referrer = s.getValue();
				} else if (s.getName().equalsIgnoreCase ("user-agent")) {
					userAgent =  s.getValue();
				}
			}
		}

		if (referrer != null) {
			retVal += referrer + " ";
		} else {
			retVal += "- ";
		}

		if (userAgent != null) {
			retVal += "\"" + userAgent + "\"";
		} else {
			retVal += "- ";
		}
		return retVal;
	}


	/**
	 * Names ending in .class or .jar, matched case-sensitively, skip the viewer and save prompts
	 * in the handlers.
	 */
	private boolean isExecutable (String fileName) {
		return fileName.endsWith(".class") || fileName.endsWith(".jar");
	}


	/**
	 * Copies a transfer's data to a file in 64 KiB steps as t.receivedBytes grows, checking every
	 * 500 ms. It gives up after 10 checks in a row with no progress, about five seconds. The first
	 * step skips the HTTP header.
	 */
	private void saveCachedEntry (Transfer t, String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream (fileName);
			BufferedOutputStream bos = new BufferedOutputStream (fos);
			int inx = 0;
			int counter = 0;
			// counter goes back to 0 each time a step is written, so only waits with no progress
			// count toward the limit of 10.
			while (inx < t.size && counter < 10) {
				int step = 64 * 1024;
				if (inx+step > t.size) {
					step = (int) t.size - inx;
				}
				if (t.receivedBytes >= inx+step) {
					counter = 0;

					// Looks for the blank line only in the first 200 bytes. If it ends at index
					// 150, writing starts at 154 and the first step shrinks by 154.
					if (inx == 0) {
						String top = new String (t.data, 0, 200);
						int headerEnd = top.indexOf ("\r\n\r\n");
						if (headerEnd != -1) {
							inx = headerEnd+4;
							step -= inx;
						}
					}

					bos.write (t.data, inx, step);
					inx += step;
				} else {
					pause (500);
					counter++;
				}
			}
			bos.flush();
			bos.close();
		} catch (Exception vaj) {
			System.err.println("Error saving disted file " + vaj);
		}
	}


	/**
	 * Writes dataBytes from start to the end of the array, closing the file even when the write
	 * fails; errors are only logged.
	 */
	private void saveBytesToFile (byte[] dataBytes, int start, String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream (fileName);
			BufferedOutputStream bos = new BufferedOutputStream (fos);
			try {
				bos.write (dataBytes, start, dataBytes.length - start);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (Exception e) {
			System.err.println ("Error saving file " + e);
		}
	}


	/**
	 * Sends a cached Transfer to the client. Its data holds a full HTTP response, headers
	 * included, and is written raw when the session host accepts its type. Otherwise a
	 * suffix-based type is tried, and failing that the user chooses a viewer or a save file. The
	 * client then gets a status page, and the body without its headers goes to the chosen file.
	 */
	private void serveCached (Transfer t) {
		this.mimeType = t.mimeType;
		// Drops parameters, so "text/html; charset=x" becomes "text/html".
		int idx = this.mimeType != null ? this.mimeType.indexOf (';') : -1;
		if (idx != -1) {
			this.mimeType = this.mimeType.substring(0, idx).trim();
		}

		String cmd = null;
		String tmpFileName = null;
		String status = null;
		String fileName = t.fileName;
		// A Content-Disposition filename in the cached headers takes precedence over t.fileName.
		String fileNameInData = extractFilename(t.data);
		if (fileNameInData != null) {
			fileName = fileNameInData;
		}

		// Types the session host accepts, and .class or .jar names, skip straight to the raw write
		// at the end.
		if (!isExecutable (fileName) && !sessionService.isValidUrl (this.mimeType)) {
			String mt = this.mimeType;
			String suffix = fileName;
			int i = suffix.lastIndexOf ('.');
			if (i != -1 && suffix.length() > i+1) {
				suffix = suffix.substring (i+1);
				mt = MediaTypes2.getMimeType (suffix, mt);
			}
			// A type taken from the file suffix replaces the stored one only when it differs and
			// the host accepts it; the raw data is then sent.
			if (!mt.equals (this.mimeType) && sessionService.isValidUrl (mt)) {
				this.mimeType = mt;
			} else {
			
				// in prompt mode,
				// look up in the viewer table

				if (promptUser) {
					// Only prompt mode checks the saved viewer table; otherwise the dialog below
					// opens at once.
					try {
						cmd = ViewerTable.getViewer (this.mimeType);
					} catch (IOException ioe) {
						System.err.println ("Error when reading the external viewer table. <"+ioe+">");
					}
				}

				// if no viewer is known,
				// ask the question

				if (cmd == null) {
					// In this dialog, choice 1 picks a viewer and choice 2 asks for a file to save
					// to; any other choice leaves both cmd and tmpFileName null.
					Frame frame = WebSessionManager.findParentFrame();
					ViewerChooserDialog f =
					new ViewerChooserDialog (frame, this.mimeType, fileName);

					if (!promptUser) {
						f.setTitle (receivedFileHeader);
					}
					f.setVisible (true);
					// With "always" ticked, the viewer is stored for this MIME type, so the table
					// lookup finds it next time.
					if (f.getChoice() == 1) {
						cmd = f.getSelectedPath();
						if (f.isAlwaysDisplay()) {
							try {
								ViewerTable.setViewer (this.mimeType, cmd);
							} catch (IOException ioe) {
								System.err.println ("Error when storing external viewer info. <"+ioe+">");
							}
						}
					} else if (f.getChoice() == 2) {
						// The chosen folder becomes WebSessionManager.userHome, which is where the
						// next save dialog opens.
						String title =
						Messages.format (saveFileHeader, fileName);
						FileDialog fitt =
						new FileDialog (frame, title, FileDialog.SAVE);

						if (WebSessionManager.userHome != null) {
							fitt.setDirectory (WebSessionManager.userHome);
						}
						fitt.setFile (new File (fileName).getName());
						fitt.show();
						String selected = fitt.getFile(); 
						if (selected != null) {
							WebSessionManager.userHome = fitt.getDirectory();
							tmpFileName = new File (WebSessionManager.userHome,
								selected).getPath();
						}

						if (tmpFileName != null) {
							File testFile = new File (tmpFileName);
							try {
								if ((testFile.exists() && testFile.canWrite()) ||
									testFile.createNewFile())
								{
									String str = Messages.format (distFileSaveMessage,
																tmpFileName);
									status = "<H2>" + str + "</H2>\n<P><HR>";
								}
							} catch (Exception e) {
								System.err.println ("proxy " + e);
							}
						} else {
							status = "<H2>" + distFileNoSaveMessage + "</H2>\n<P><HR>";
						}
					}
				}
			}
			// A viewer reads from a temp file named "mweb_...tmp" in java.io.tmpdir, which is
			// deleted when the JVM exits.
			if (cmd != null) {
				try {
					String tmpDir = System.getProperty ("java.io.tmpdir");
					if (tmpDir == null) {
						tmpDir = NetUtil.getUserDirPath();
					}
					File tempFile = File.createTempFile ("mweb_", ".tmp", new File (tmpDir));
					tempFile.deleteOnExit();
					tmpFileName = tempFile.getPath();
					status = Messages.format (externalViewerCommand, cmd);
				} catch (Exception e) {
					System.err.println ("Error creating temp file for external viewer.");
					e.printStackTrace();
				}
			}
			// The client gets a status page in place of the data; status may still be null here.
			sendOk (fileName, status);

			if (tmpFileName != null) {
				File testFile = new File (tmpFileName);
				try {
					if ((testFile.exists() && testFile.canWrite()) ||
						testFile.createNewFile())
					{
						int dataStart = 0;
						// Finds the first CRLFCRLF so that only the body goes to the file; if none
						// is found, dataStart stays 0 and everything is written.
						for (int j = 0; j + 4 < t.data.length; j++) {
							if (t.data[j]   == '\r' &&
								t.data[j+1] == '\n' &&
								t.data[j+2] == '\r' &&
								t.data[j+3] == '\n')
							{
								dataStart = j+4;
								break;
							}
						}
						saveBytesToFile (t.data, dataStart, tmpFileName);
						// Once the data is written out, the entry keyed by t.fileName is removed
						// from ObjectRegistry.
						ObjectRegistry.unregister (t.fileName);
					}
				} catch (Exception e) {
					System.err.println ("serveCached " + e);
				}
			}
			// The viewer opens only after the file has been written.
			if (cmd != null) {
				WebSessionManager.openExternalViewer (cmd, tmpFileName,
					this.mimeType, false);
				return;
			}
			// A saved or refused type stops here, so the raw data is not sent after the status
			// page.
			if (!sessionService.isValidUrl (this.mimeType)) {
				return;
			}
		}
		// Kept in responseBody so that getResponseBytes returns what was sent.
		responseBody = t.data;
		try {
			clientOutput.write (t.data, 0, t.data.length);
			clientOutput.flush();
		} catch (Exception e) {
		}
	}


	/**
	 * Sleeps for the given milliseconds; an interruption just ends the sleep early.
	 */
	private void pause (int duration) {
		try {
			Thread.sleep (duration);
		} catch (Exception e) {
		}
	}


	private String buildListItem (String item) {
		return buildListItemWithLink (item, item);
	}


	/**
	 * Only the link is URL-encoded; the visible text goes in as given.
	 */
	private String buildListItemWithLink (String item, String link) {
		StringBuffer retVal = new StringBuffer();
		retVal.append ("<LI><A HREF=\"" + NetUtil.urlEncode (link) + "\">");
		retVal.append (item);
		retVal.append ("</A></LI>\n");
		return retVal.toString();
	}

								
	// Build a directory listing
	private byte[] buildDirListing (File f) {
		// Returns null for a null argument or a path that is not a directory. If listFiles fails
		// it returns null, Arrays.sort then throws, and serveFile turns that into a 404.
		if (f == null || !f.isDirectory()) {
			return null;
		}
		StringBuffer listBuffer = new StringBuffer();
		StringBuffer fileList = new StringBuffer();
		String line;
	
		// Header
		String title = Messages.format (indexOfDirHeader, f.getName());
		listBuffer.append ("<HTML>\n<HEAD>\n<TITLE>" + title + "/");

		String dirHeader = f.getPath().replace (File.separatorChar, '/');
		if (!dirHeader.endsWith ("/")) {
			dirHeader += '/';
		}
		dirHeader = Messages.format (indexOfDirHeader, dirHeader);
		listBuffer.append ("</TITLE>\n</HEAD>\n<BODY>\n<H2>" +
			dirHeader);
		listBuffer.append ("</H2>\n<P>\n<HR>\n<P>\n<PRE>\n<UL>\n");
	
		// Parent directory
		File parent = f.getParentFile();
		// The parent link is an absolute mweb URL ending in '/'. The entries below use relative
		// links, which resolve only because serveFile redirects directory paths that lack a
		// trailing slash.
		if (parent != null) {
			String parentHeader = parent.getPath().replace (File.separatorChar, '/');
			if (!parentHeader.endsWith ("/")) {
				parentHeader += '/';
			}
			line = buildListItemWithLink (parentDirectoryLabel,
					"http://mweb/" + NetUtil.getCname() + '/' + parentHeader);
			listBuffer.append (line);
			listBuffer.append ("<P>\n");
		}

		// List the files under normal directories
		File[] list = f.listFiles();
	
		// File.compareTo sorts by path, and folders are listed before files, each group in that
		// order.
		Arrays.sort (list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				line = buildListItem (list[i].getName() + '/');
				listBuffer.append (line);
			} else {
				line = buildListItem (list[i].getName());
				fileList.append (line);
				}
		}
	
		// Output the files
		listBuffer.append (fileList.toString()); 
	
		// Footer
		listBuffer.append ("</UL>\n</PRE>\n</BODY>\n</HTML>\n");
	
		return listBuffer.toString().getBytes();
	}


	/**
	 * rootDir is a file system path here. A missing or unreadable path gives a 404 page. A
	 * directory without a trailing slash gets a redirect so its relative links resolve, and a
	 * directory with one gets an HTML listing. A file is read whole into memory. Types the session
	 * host rejects go through viewer and transmit prompts, and the combiner callback and the
	 * client write come after the headers are built.
	 */
	public void serveFile (String rootDir, Combiner h, Object obj) {
		boolean bin = false ;
		boolean fromTable = false;
		String dummy, command = null;
		byte[] buff;

		try {
			File f = new File (rootDir);
			// Both a missing file and an unreadable one raise FileNotFoundException, which the
			// outer catch turns into the 404 page.
			if (!f.exists() ||!f.canRead()) {
				rootDir = new File(rootDir).getPath();
				throw new FileNotFoundException ("File '" + rootDir + "' not found.");
			} else if (f.isDirectory()) {
				// The redirect adds '/' to the request URI, not to the file path, so the browser
				// asks again with the slash.
				if (!rootDir.endsWith ("/")) {
					sendRedirect (getRequestUri() + '/');
					return;			
				}
				responseBody = buildDirListing (f);
				contentLength = responseBody.length;
				contentType = "text/html";
				rootDir = f.getPath();
			} else {
				contentLength = (int) f.length();
				rootDir = f.getPath();
		
				// guessMimeType is asked first; a generic octet-stream result leads to a second
				// lookup and then to a dialog.
				contentType = MediaTypes2.guessMimeType (f);

				if (!isExecutable (rootDir)) {
					// A type the user picks is stored through MediaTypes2.setMimeType, so later
					// requests for this file skip the dialog.
					if (contentType.equals ("application/octet-stream")) {
						contentType = MediaTypes2.getMimeType (f, null);
						if (contentType == null) {
							MediaTypeDialog mtd = new MediaTypeDialog (
								WebSessionManager.findParentFrame(), f.getName());
							mtd.setVisible (true);
							contentType = mtd.getSelectedMimeType();
							if (contentType != null) {
								MediaTypes2.setMimeType (f, contentType);
							} else {
								// fromTable true means the raw file is not written to the client;
								// a status page is sent in its place.
								fromTable = true;
								contentType = "application/octet-stream";
								if (transmitMode == false) {
									dummy = Messages.format (accessCancelledMessage,  f.getName());
									sendOk (accessCancelledHeader,
										("<H2>" + dummy + "</H2>\n<P><HR>\n"));
									return;			
								} else {
									// In transmit mode the user is asked whether to send the file
									// anyway; "no" ends the request with a not-sending page.
									String labb = Messages.format (distAnywayMessage, f.getName());

									int codd = JOptionPane.showOptionDialog (
										WebSessionManager.findParentFrame(),
										labb,
										distFileHeader,
										JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										DialogButtons.YES_NO_BUTTON_NAMES,
										DialogButtons.YES_NO_BUTTON_NAMES[0]);
					
									if (codd != JOptionPane.YES_OPTION) {
										dummy = Messages.format (notDistingFileMessage,
											f.getName());

										sendOk (Messages.format (notDistingFileHeader,
											f.getName()),
											("<H2>" + dummy + "</H2>\n<P><HR>\n"));
										return;
									}
								}
							}
						}
					}
					// Skipped when the type was already refused above, so the user is not asked
					// twice.
					if (!fromTable && !sessionService.isValidUrl (contentType)) {
						try {
							command = ViewerTable.getViewer (contentType);
						} catch (IOException ioe) {
							System.err.println ("Error when reading the external viewer table. <" + ioe + ">");
						}
						if (command == null) {
							Frame frame = WebSessionManager.findParentFrame();
							ViewerChooserDialog vcd = new ViewerChooserDialog (frame, contentType, f.getName(), false);
							vcd.setVisible (true);
							if (vcd.getChoice() == 1) {
								command = vcd.getSelectedPath();
								if (vcd.isAlwaysDisplay()) {
									try {
										ViewerTable.setViewer (contentType, command);
									} catch (IOException ioe) {
										System.err.println ("Error when storing external viewer info. <"+ioe+">");
									}
								}
							}
						}
						// In transmit mode with no viewer, the user confirms; "no" clears
						// transmitMode for the rest of this session.
						if (transmitMode && command == null) {
							String label = Messages.format (distAnywayMessage, f.getName());

							int code = JOptionPane.showOptionDialog (
									WebSessionManager.findParentFrame(),
									label,
									distFileHeader,
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									DialogButtons.YES_NO_BUTTON_NAMES,
									DialogButtons.YES_NO_BUTTON_NAMES[0]);
			
							if (code != JOptionPane.YES_OPTION) {
								transmitMode = false;
							}
						}

						if (command != null) {
							sendOk (f.getName(), Messages.format (externalViewerCommand, command));
						} else {
							if (transmitMode == false) {
								dummy =
									Messages.format (accessCancelledMessage,
															f.getName());
								sendOk (accessCancelledHeader,
										("<H2>" + dummy + "</H2>\n<P><HR>\n"));
								return;		
							} else {
								String header =
										Messages.format (distingFileHeader, f.getName());
								dummy = Messages.format (distingFileMessage,
														f.getName());

								sendOk (header, ("<H2>" + dummy + "</H2>\n<P><HR>\n"));
							}
						}
						// Whatever the viewer or transmit outcome, the raw body is not sent to the
						// client from here on.
						fromTable = true;
					}
				}
				dummy = contentType.trim().toLowerCase();
				// SDP-like types set bin, which skips the combiner callback below.
				if (dummy.startsWith ("application/x-sdx") ||
					dummy.startsWith ("application/x-sdp") ||
					dummy.startsWith ("application/sdp") )
				{
					bin = true;
				}
				responseBody = new byte[contentLength];

				BufferedInputStream isss = new BufferedInputStream (new FileInputStream (f));

				try {
					// contentLength comes from f.length(); a length of 0 falls back to reading
					// until end of stream.
					if (responseBody.length > 0) {
						isss.read (responseBody, 0, responseBody.length);
					} else {
						responseBody = readBody (isss, null, -1, true);
					}
				} finally {
					isss.close ();
				}
			}
			
			// The same header lines go into responseHeaders, for getHeader and getResponseBytes,
			// and into buff for the client.
			statusCode = "200";
			StringBuffer sb = new StringBuffer();
			responseHeaders = new Vector();
			SdpAttribute sa = new SdpAttribute ("HTTP/1.0 200 OK");
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine());
	
			sa = new SdpAttribute ("Date: "+ByteUtils.formatHttpDate (new Date()));
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine());
	
			sa = new SdpAttribute ("Server: Acme mWeb");
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine());
	
			sa = new SdpAttribute ("Last-Modified: "+ByteUtils.formatHttpDate(new Date (f.lastModified())));
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine());
				 
			sa = new SdpAttribute ("Content-Type: "+contentType);
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine());
			sa = new SdpAttribute ("Content-Length: "+contentLength);
			responseHeaders.addElement (sa);
			sb.append (sa.toHeaderLine() + "\r\n");
				  
			buff = sb.toString().getBytes();
		} catch (Exception ee) {
			sendResponse (clientOutput, "404", "<H2>404 - Not found</H2><BR>\nThe file '" + escapeHtml (rootDir) + 
				"' does not exist!\n<P><HR>\n", true);
			System.err.println("Error handling file " + ee);
			return;
		}

		if (!bin) {
			// The callback runs before anything is written, so the Combiner sees responseBody and
			// the headers first.
			if (h != null) {
				debug(">>>>>>> making callback websession-send 4 file");
				h.combine (this, "websession-send");
			}
		}
		// A HEAD request gets only the headers.
		if (!fromTable) {
			try {
				clientOutput.write (buff, 0, buff.length);
				if (!method.equals ("HEAD")) {
					clientOutput.write (responseBody, 0, responseBody.length);
				}

				clientOutput.flush();
			} catch (Exception e) {
				sendResponse (clientOutput, "500", "Internal Server Error", true);
				System.err.println ("Internal Server Error " + e);
				return;
			}
		}
		// The viewer opens on the file itself; no temporary copy is made.
		if (command != null) {
			WebSessionManager.openExternalViewer (command, rootDir, contentType, false);
		}
	}
	
	// Fetches a normal stream and stuff it onto the outputstream of
  	// this connection.
  	public void proxyRequest (String urlS) {
    	// Sends nothing to a combiner and passes store=false, so the body is kept only if it has
    	// to be sent to the client.
    	fetchUpstream (urlS , null, null, false);
  	}
  

	/**
	 * Fetches urlS from an upstream server and relays it. It sends the request line, the filtered
	 * client headers and any request body, then reads the response headers and adjusts them on the
	 * way through. The body is decoded by chunked encoding, Content-Length or end of stream. If
	 * the content type is rejected, the user may choose a viewer or a save file; otherwise the
	 * body goes to the client and, when store is set, to the combiner.
	 */
	public void fetchUpstream (String urlS, Combiner comb, Object obj, boolean store) {
		InputStream is = null;
	  	DataOutputStream os = null;
	  	URL url = null;
	  	SdpAttribute contentLengthHeader = null;
		String statusS = null;
		serverSocket = null;
		try {
			url = new URL (urlS);
		} catch (Exception ex) {
			System.out.println ("Invalid url: '" + urlS + "'");
			sendResponse (clientOutput, "400", "Invalid request", true);
			return;
		}

		String urlPath = null, dummy;
		boolean bin = false, chunked = false;
		// Only http and https URLs are fetched; any other scheme gets 403.
		if (!url.getProtocol().equalsIgnoreCase ("HTTP") &&
							!url.getProtocol().equalsIgnoreCase ("HTTPS")) {
			sendHtmlResponse (clientOutput,"403","Forbidden by rule.<BR>Only HTTP, HTTPS enabled!<HR> ");
			return;
		}

		serverSocket = connectToServer (url);
		if (serverSocket == null) {
			sendHtmlResponse (clientOutput,"500","Can't Access Document:" + escapeHtml (urlS));
			return;
		}
		try {
			is = serverSocket.getInputStream();
			os = new DataOutputStream (new BufferedOutputStream (serverSocket.getOutputStream()));
		} catch (Exception ex) {
			System.err.println ("while getting stream from url :" + ex.toString());
			return;
		}

		try {
			StringBuffer reqLineBuffer = new StringBuffer (method + " ");
			// getFile includes the query string, and an empty path becomes "/".
			urlPath = url.getFile().trim();
			if (urlPath.length() == 0) {
				urlPath = "/";
			}
			if ("http".equalsIgnoreCase (url.getProtocol()) && viaProxy) {
				reqLineBuffer.append (urlS);
			} else {
				reqLineBuffer.append (urlPath);
			}
			reqLineBuffer.append (' ').append (httpVersion).append ("\r\n");

			debug("Sending request line '" + reqLineBuffer + "'");
			os.writeBytes (reqLineBuffer.toString());
			os.flush();
		} catch (Exception e) {
			sendHtmlResponse (clientOutput, "500",
					"Can't Access Document: " + escapeHtml (urlS));
			return;
		}
	
		// Fetch and pass on request headers from client
		try {
			SdpAttribute dawwg;
			StringBuffer reqHeaderBuffer = new StringBuffer();
			// The Content-Length header is copied so that the request body can be relayed after
			// the headers.
			for (
					Enumeration daweeg = requestHeaders.elements();
					daweeg.hasMoreElements();
					)
			{
				dawwg	= (SdpAttribute) daweeg.nextElement();

				reqHeaderBuffer.append (dawwg.getName());
				reqHeaderBuffer.append (':').append (' ');
				reqHeaderBuffer.append (dawwg.getValue()).append ('\r').append ('\n');

				debug (dawwg.getName() + ": " + dawwg.getValue());
				if (dawwg.getName().equalsIgnoreCase ("content-length")) {
					contentLengthHeader = (SdpAttribute) dawwg.clone();
				}
			}
			reqHeaderBuffer.append ('\r').append ('\n');

			os.write (reqHeaderBuffer.toString().getBytes());
			os.flush();
		} catch (Exception ee) {
		}
		try {
			os.flush();
		} catch (IOException e) {
			// === Ignore 
		}

		// A request body, as sent with POST, is copied from the client to the server and not kept.
		if (contentLengthHeader != null) {
			readBody (clientInput,
				os, contentLengthHeader.getIntValue(), false);
			contentLengthHeader = null;
		}

		SdpAttribute serverHeader = null;
		// Used when the server sends no Content-Type header.
		this.contentType = "text/plain";
		responseHeaders = new Vector();

		StringBuffer sb = new StringBuffer();
		try {
			// Every header line, Set-Cookie included, is appended to sb, which goes to the client.
			// Set-Cookie is left out only of responseHeaders.
			do {
				serverHeader = readHeader (is, null);
				if (serverHeader != null) {
					debug ("(server-hdr) " + serverHeader.getName() + ": " + serverHeader.getValue());
					// responseHeaders gets the header as received, before any rewriting below, so
					// a replaced Content-Type or status line reaches sb only.
					if (!"set-cookie".equalsIgnoreCase (serverHeader.getName())) {
						responseHeaders.addElement (serverHeader);
					}
					if ("transfer-encoding".equalsIgnoreCase (serverHeader.getName())) {
						if ("chunked".equalsIgnoreCase (serverHeader.getValue())) {
							chunked = true;
						}
					}
					else if ("content-length".equalsIgnoreCase (serverHeader.getName())) {
						contentLengthHeader = serverHeader;
					}
					else if ("content-type".equalsIgnoreCase (serverHeader.getName())) {
						// Parameters are dropped; for a rejected type, a type from the URI suffix
						// is tried, so a path ending in ".pdf" asks MediaTypes2 about "pdf".
						this.contentType = serverHeader.getValue();
						int idx = this.contentType != null ?
							this.contentType.indexOf (';') : -1;
						if (idx != -1) {
							this.contentType = this.contentType.substring (0, idx).trim();
						}
						// If the suffix gives a different type the host accepts, the header sent
						// to the client is rewritten to that type.
						if (!sessionService.isValidUrl (this.contentType)) {
							String mt = this.contentType;
							String path = getRequestUri();
							int i = path.lastIndexOf ('.');
							if (i != -1 && path.length() > i+1) {
								path = path.substring (i+1);
								mt = MediaTypes2.getMimeType (path, mt);
							}
							if (!mt.equals (this.contentType) &&
								sessionService.isValidUrl (mt))
							{
								this.contentType = mt;
								serverHeader = new SdpAttribute ("Content-Type: " + mt);
							}
						}
						dummy = this.contentType.trim().toLowerCase();
						if (dummy.startsWith ("application/x-sdx") ||
							dummy.startsWith ("application/x-sdp") ||
							dummy.startsWith ("application/sdp") )
						{
							bin = true;
						}
					} else if (serverHeader.getName().startsWith ("HTTP/")) {
						// "HTTP/1.1 404 Not Found" gives statusS "404 Not Found" and statusCode
						// "404".
						statusS = serverHeader.getName().substring (serverHeader.getName().indexOf (' ') + 1);
						statusCode = statusS.substring(0, 3);
						// Upstream 400 and 500 reach the client as "HTTP/1.0 480" and "HTTP/1.0
						// 580", while statusCode keeps the upstream value.
						if ("400".equals (statusCode)) {
							serverHeader = new SdpAttribute ("HTTP/1.0 480");
						} else if ("500".equals (statusCode)) {
							serverHeader = new SdpAttribute ("HTTP/1.0 580");
						}
					}
					sb.append (serverHeader.toHeaderLine());
				}
		 	} while (serverHeader != null);
			// The frame cookie added in readRequest is taken out of WebSessionManager and returned
			// to the client with path=/. Here the default port comes from the URL scheme.
			if (cookieRequired) {
				String host = url.getHost() ;
				int port = url.getPort() ;
				if (port == -1 && url.getProtocol() != null) {
					String protocol = url.getProtocol() ;
					port = "http".equalsIgnoreCase (protocol) ? 80 :
					"https".equalsIgnoreCase (protocol) ? 443 : -1 ;
				}
				if (host != null && port != -1) {
					String cookie = WebSessionManager.getInstance()
						.removeFrameUrl (host, String.valueOf (port)) ;
					if (cookie != null) {
						serverHeader = new SdpAttribute ("Set-Cookie:" + cookie + ";path=/") ;
						sb.append (serverHeader.toHeaderLine()) ;
					}
				}
			}
		} catch (Exception e) {
			System.err.println ("Exception when reading server headers! <" + e + ">");
			sendHtmlResponse (clientOutput, "500",
				"Connection Closed: " + escapeHtml (urlS));
			return;
		}

		boolean handleInternally = false;
		boolean save = false;
		String filePath = null;
		String fileName = getRequestUri();
		String command = null;
	
		// The "Content-Disposition: " prefix is added back so that extractFilename can find the
		// line; without a filename the request URI is used.
		String cfd = getHeader ("Content-Disposition");
		if (cfd != null) {
			String fname =
				extractFilename (("Content-Disposition: " + cfd).getBytes());
			if (fname != null) {
				fileName = fname;
			}
		}
		// Runs only for a type the host rejects and a name that is not .class or .jar; the client
		// then gets a status page.
		if (fileName != null && !isExecutable (fileName) &&
			!sessionService.isValidUrl (this.contentType))
		{
			String msg = null;
			try {
				command = ViewerTable.getViewer (this.contentType);
			} catch (IOException ioe) {
				System.err.println ("Error when reading the external viewer table. <" + ioe + ">");
			}
			if (command == null) {
				Frame frame = WebSessionManager.findParentFrame();
				ViewerChooserDialog vcd = new ViewerChooserDialog (frame, this.contentType, fileName);
				vcd.setVisible (true);
				if (vcd.getChoice() == 1) {
					command = vcd.getSelectedPath();
					if (vcd.isAlwaysDisplay()) {
						try {
							ViewerTable.setViewer (this.contentType, command);
						} catch (IOException ioe) {
							System.err.println ("Error when storing external viewer info. <" + ioe + ">");
						}
					}
				} else if (vcd.getChoice() == 2) {
					String title =
						Messages.format (saveFileHeader, fileName);
					FileDialog fitt =
						new FileDialog (frame, title, FileDialog.SAVE);
	
					if (WebSessionManager.userHome != null) {
						fitt.setDirectory (WebSessionManager.userHome);
					}
					fitt.setFile (new File(fileName).getName());
					fitt.show();
					String selected = fitt.getFile(); // the selected filename, if any
					if (selected != null) {
						WebSessionManager.userHome = fitt.getDirectory();
						filePath = new File (WebSessionManager.userHome, selected).getPath();
					}
	
					if (filePath != null) {
						File testFile = new File (filePath);
						try {
							if ((testFile.exists() && testFile.canWrite()) ||
								testFile.createNewFile())
							{
								String str =
									Messages.format (savingFileAs, filePath);
								msg = "<H2>" + str + "</H2>\n<P><HR>";
								save = true;
							}
						} catch (Exception e) {
							System.err.println ("proxy " + e);
						}
					} else {
						msg = "<H2>" + notSavingFile + "</H2>\n<P><HR>";
					}
				} else {
					msg = "<H2>" + notSavingFile + "</H2>\n<P><HR>";
				}
			}

			// Choosing a viewer also means saving to a temp file, so save is set and the body is
			// read below.
			if (command != null) {
				try {
					String tmpDir = System.getProperty ("java.io.tmpdir");
					if (tmpDir == null) {
						tmpDir = NetUtil.getUserDirPath();
					}
					File tempFile = File.createTempFile ("mweb_", ".tmp", new File (tmpDir));
					tempFile.deleteOnExit();
					filePath = tempFile.getPath();
					save = true;
					msg = Messages.format (externalViewerCommand, command);
				} catch (Exception e) {
					System.err.println ("Error creating temp file for external viewer.");
					e.printStackTrace();
				}
			}
			// sendOk writes a page with the title fileName; msg may still be null here.
			sendOk (fileName, msg);
			handleInternally = true;
		}
		// The body is read only when it goes to the client, when in transmit mode, or when saving.
		if (!handleInternally || transmitMode || save) {
			// The body is kept when the combiner wants it, when it goes to the client, or when it
			// is being saved.
			boolean keep = store || !handleInternally || save;
			// With chunked encoding, contentLength becomes the length of the raw chunked bytes,
			// framing included.
			if (chunked) {
				responseBody = readChunked (is, null, keep);
				if (responseBody != null) {
					contentLength = responseBody.length;
				}
			} else if (contentLengthHeader != null) {
				responseBody = readBody( is, null,
					contentLengthHeader.getIntValue(), keep );
			} else {
				responseBody = readBody( is, null, -1, keep );
				if (responseBody != null) {
					contentLength = responseBody.length;
				}
			}
			// The combiner is called before the client gets anything, and only for stored, non-SDP
			// responses outside portal mode.
			if (store && !bin && !portalMode) {
				if (comb != null) {
					debug(">>>>>>>>>>>>>>>>> making callback websession-send");
					comb.combine (this, "websession-send");
				}
			}
			// After a save, the entry for the request URI is removed from ObjectRegistry.
			if (save && filePath != null) {
				saveBytesToFile (responseBody, 0, filePath);
				ObjectRegistry.unregister (getRequestUri());
			}
			if (!handleInternally) {
				try {
					// The blank line ends the relayed headers; the body follows as received, still
					// chunk-encoded when the server used chunking.
					sb.append ('\r').append('\n');
					clientOutput.write (sb.toString().getBytes());
					clientOutput.flush();

					clientOutput.write (responseBody, 0, responseBody.length);
					clientOutput.flush();
				} catch (Exception e) {
					sendHtmlResponse (clientOutput, "500", "Internal Server Error");
					return;
				}
			}
		}
		if (command != null) {
			WebSessionManager.openExternalViewer (
				command, filePath, this.contentType, false);
		}
	}

	/**
	 * Writes the Expires header followed by CRLF; the count it returns leaves out those 2 CRLF
	 * bytes.
	 */
	public int writeExpires (DataOutputStream os) {
		try {
			os.writeBytes (expiresHeader + "\r\n");
		} catch (IOException ioe) {
		}
		return expiresHeader.length();
	}


	/**
	 * Returns null for the blank line that ends a header block and throws IOException at end of
	 * stream. When os is non-null, each line, the blank one too, is copied to it with CRLF.
	 */
	public SdpAttribute readHeader (InputStream is, DataOutputStream os) throws IOException {
		SdpAttribute retVal = null;
		String hdrLine = readLine (is);

		if (os != null) {
			os.writeBytes (hdrLine + "\r\n");
		}
		if (!hdrLine.equals("")) {
			retVal = new SdpAttribute (hdrLine);
		}
		return retVal;
	}


	/**
	 * Does nothing while logWriter is null; adds a newline when the line has none. It is
	 * synchronized so that lines from different threads are not mixed.
	 */
	public synchronized void log (String str) {
		if (logWriter != null) {
			try {
				logWriter.writeBytes (str);
				if (!str.endsWith ("\n")) {
					logWriter.writeBytes ("\n");
				} 
				logWriter.flush();
			} catch(Exception io) {}
		}
	}


	/**
	 * Stops at the first empty line, so only the header block is scanned. From
	 * `Content-Disposition: attachment; filename="r.pdf"` it returns r.pdf. Returns null when the
	 * first Content-Disposition line has no "filename=".
	 */
	private String extractFilename (byte[] b) {
		String fileName = null;
		BufferedReader br =
			new BufferedReader (new InputStreamReader (new ByteArrayInputStream (b)));

		while (true) {
			String line = null;
			try {
				line = br.readLine();
			} catch (Exception e) {}
			
			// An empty line ends the header block, and the body is not scanned.
			if (line == null || line.length() == 0) {
				break;
			} else if (line.toLowerCase().indexOf ("content-disposition") != -1) {
				int nameIndex = line.toLowerCase().indexOf ("filename=");
				if (nameIndex == -1) {
					break;
				}
				// The 9 skipped characters are the length of "filename=".
				fileName = line.substring (nameIndex + 9).trim();
				if (fileName.startsWith ("\"")) {
					fileName = fileName.substring (1).trim();
				}
				if (fileName.endsWith ("\"")) {
					fileName = fileName.substring (0, fileName.length()-1).trim();
				}
				break;
			}
		}
		try {
			br.close();
		} catch (Exception e) {}
		return fileName;
	}


	// Escapes text that is placed into generated HTML
	private static String escapeHtml (String text) {
		// A null argument becomes the text "null"; "a<b&c" gives "a&lt;b&amp;c".
		String s = String.valueOf (text);
		StringBuffer sb = new StringBuffer (s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt (i);
			switch (ch) {
			case '<':
				sb.append ("&lt;");
				break;
			case '>':
				sb.append ("&gt;");
				break;
			case '&':
				sb.append ("&amp;");
				break;
			case '"':
				sb.append ("&quot;");
				break;
			default:
				sb.append (ch);
			}
		}
		return sb.toString();
	}


	/**
	 * Prints to stderr with the class name in front, only when verbose is true.
	 */
	private static void debug (Object message) {
		if (verbose) {
			System.err.println(WebSession.class.getName()+": "+message);
		}
	}
}
