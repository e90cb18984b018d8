/*
 * A client for a media server that opens a fresh socket for each request. Each operation appends a
 * query command to a path, sends "GET <encoded path> MTP/1.1" with optional Content-length and
 * Basic Authorization headers, and parses the status line and body. A 401 reply opens a shared
 * LoginDialog and retries with the entered credentials until the server accepts them or the user
 * cancels. Error codes become IllegalArgumentException, optionally after an error dialog, and the
 * public operations turn failures into false or null. The credentials and the login dialog persist
 * across calls.
 */
package unnamed;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.util.ErrorMessage;

public class MediaServerClient {

    /**
     * Marker for "no credentials". send compares it by reference, so only this constant suppresses
     * the Authorization header.
     */
    private final static String noLoginUser = "NO_LOGIN";
    private final static String protocolVersion = "MTP/1.1";

    private final static boolean debug = false;

    /**
     * Localized dialog texts, loaded once from the Messages bundle when the class initializes; a
     * missing key makes class initialization fail.
     */
    private final static String createDirErrorHeader;
    private final static String createDirErrorMessage;
    private final static String authorizationHeader;
    private final static String authorizationMessage;
    private final static String serverDownHeader;
    private final static String serverDownMessage;
    private final static String mmsErrorHeader;
    private final static String mmsErrorMessage;
    private final static String recordingNotFoundHeader;
    private final static String recordingNotFoundMessage;
    private final static String mediaServerErrorHeader;
    private final static String mediaServerErrorMessage;

    static {
        ResourceBundle bundle = Messages.getBundle();

        createDirErrorHeader = bundle.getString("createDirErrorHeader");
        createDirErrorMessage = bundle.getString("createDirErrorMessage");
        authorizationHeader = bundle.getString("authorizationHeader");
        authorizationMessage = bundle.getString("authorizationMessage");
        serverDownHeader = bundle.getString("serverDownHeader");
        serverDownMessage = bundle.getString("serverDownMessage");
        mmsErrorHeader = bundle.getString("mmsErrorHeader");
        mmsErrorMessage = bundle.getString("mmsErrorMessage");
        recordingNotFoundHeader = bundle.getString("recordingNotFoundHeader");
        recordingNotFoundMessage = bundle.getString("recordingNotFoundMessage");
        mediaServerErrorHeader = bundle.getString("mediaServerErrorHeader");
        mediaServerErrorMessage = bundle.getString("mediaServerErrorMessage");
    }

    /**
     * Target of every socket opened; serverName is used only in the server-down message.
     */
    private String host;
    private int port;
    private String serverName;

    /**
     * Credentials sent with each request. user starts as noLoginUser and is replaced whenever the
     * login prompt is confirmed.
     */
    private String user;
    private String password;
    /**
     * The credentials in effect before a login prompt, kept so that a cancelled prompt can restore
     * them; cleared once a request succeeds.
     */
    private String savedUser;
    private String savedPassword;

    /**
     * Created on the first 401 and reused across requests until closeLoginDialog disposes it.
     */
    private LoginDialog loginDialog;

    private Frame parentFrame;
    /**
     * Lets showError display only one error dialog at a time; the flag is set and cleared under
     * this object's lock.
     */
    private boolean errorShowing;

    /**
     * Starts without credentials, so the first request carries no Authorization header.
     */
    public MediaServerClient(String host, int port, String serverName) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;

        user = noLoginUser;
    }

    /**
     * Hides and disposes the cached dialog, so the next 401 builds a new one.
     */
    public void closeLoginDialog() {
        if (loginDialog != null) {
            loginDialog.setVisible(false);
            loginDialog.dispose();
            loginDialog = null;
        }
    }

    public void setParentFrame(Frame parentFrame) {
        this.parentFrame = parentFrame;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Sends an unencoded dir_exists query for "/" with no credentials and no error dialogs. It
     * returns true when readResponse returns normally, meaning a 200, an unrecognized status or an
     * empty first line. Connection failures, a 401 and the error codes readResponse throws on all
     * give false.
     */
    public boolean isAlive() {
        Socket socket = null;
        try {
            String method = "GET /?dir_exists" + " " + protocolVersion + "\n\n";
            byte[] request = method.getBytes();
            socket = new Socket(host, port);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            readResponse(socket.getInputStream(), "isAlive", false);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Appends "?set_mode=<mode>", e.g. path /a with mode 1 becomes /a?set_mode=1, and sends it
     * through fetch, so a failure can show an error dialog; any exception yields false.
     */
    public boolean setMode(String path, int mode) {
        try {
            path += '?' + "set_mode" + '=' + mode;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Same pattern with set_user; the value is appended raw and only encoded later, together with
     * the whole path, in send.
     */
    public boolean setUser(String path, String user) {
        try {
            path += '?' + "set_user" + '=' + user;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Same pattern with set_group.
     */
    public boolean setGroup(String path, String group) {
        try {
            path += '?' + "set_group" + '=' + group;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Uses display false so a missing directory returns false without an error dialog; a 401 still
     * opens the login prompt. Any failure, including a cancelled login, counts as not existing.
     */
    public boolean dirExists(String path) {
        try {
            path += '?' + "dir_exists";
            fetch(path, false);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * An IllegalArgumentException from fetch covers server error codes, a cancelled login and
     * connection failures, and each of these also shows the create-directory error.
     */
    public boolean createDir(String path, String dirName) {
        try {
            path += '?' + "create_dir" + '=' + dirName;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
            String message = createDirErrorMessage;
            showError(createDirErrorHeader, message, null);
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Same pattern with rename_dir.
     */
    public boolean renameDir(String path, String newDirName) {
        try {
            path += '?' + "rename_dir" + '=' + newDirName;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Here the old recording name itself serves as the request path.
     */
    public boolean renameRecording(String oldRecName, String newRecName) {
        try {
            String path = oldRecName + '?' + "rename_recording" + '=' + newRecName;
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Returns the reply body decoded with the platform charset, or null when the reply had no body
     * or the request failed.
     */
    public String getInfo(String path) {
        try {
            path += '?' + "get_info";
            byte[] data = fetch(path);
            return (data != null) ? new String(data) : null;
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * For example, unicast true with scope "site" builds "/?get_random_group=unicast&scope=site";
     * a null scope leaves out the &scope part.
     */
    public String getRandomGroup(boolean unicast, String scope) {
        try {
            String path = "/";
            String type = (unicast) ? "=unicast" : "=multicast";
            String scopeStr = "";

            if (scope != null) {
                scopeStr = "&scope=" + scope;
            }

            path += '?' + "get_random_group" + type + scopeStr;
            byte[] data = fetch(path);
            return (data != null) ? new String(data) : null;
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Splits the body on newlines. StringTokenizer skips empty lines, so "a\n\nb\n" yields two
     * scopes. Returns null when there is no body or the request fails.
     */
    public String[] getScopes() {
        try {
            String path = "/";
            path += '?' + "get_scopes";
            byte[] data = fetch(path);
            if (data == null) {
                return null;
            }

            StringTokenizer tok = new StringTokenizer(new String(data), "\n");
            Vector v = new Vector();

            while (tok.hasMoreTokens()) {
                v.addElement(tok.nextToken());
            }

            String[] scopes = new String[v.size()];
            v.copyInto(scopes);
            return scopes;
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same pattern with test_playback.
     */
    public boolean testPlayback(String path) {
        try {
            path += '?' + "test_playback";
            fetch(path);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Posts the session description text as the body; with a null sessDesc the request carries no
     * body and no Content-length.
     */
    public boolean testRecording(String path, SessionDescription sessDesc) {
        try {
            path += '?' + "test_recording";
            byte[] desc = (sessDesc != null) ? sessDesc.toString().getBytes() : null;
            post(path, desc);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * visibleMode becomes announce=1 or announce=0. sessDesc must be non-null because toString is
     * called on it; otherwise the exception is caught and null is returned.
     */
    public String startPlayback(String path, SessionDescription sessDesc, boolean visibleMode) {
        try {
            String mode = (visibleMode) ? "&announce=1" : "&announce=0";
            path += '?' + "start_playback" + mode;
            byte[] data = post(path, sessDesc.toString().getBytes());
            return (data != null) ? new String(data) : null;
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as startPlayback without the announce flag.
     */
    public String startRecording(String path, SessionDescription sessDesc) {
        try {
            path += '?' + "start_recording";
            byte[] data = post(path, sessDesc.toString().getBytes());
            return (data != null) ? new String(data) : null;
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Plain request without a body, with error dialogs enabled.
     */
    public byte[] fetch(String path) throws java.lang.IllegalArgumentException {
        return fetch(path, true);
    }

    public byte[] fetch(String path, boolean display) throws java.lang.IllegalArgumentException {
        return send(path, null, display);
    }

    /**
     * Sends data as the body, always with error dialogs enabled.
     */
    public byte[] post(String path, byte[] data) throws java.lang.IllegalArgumentException {
        return send(path, data, true);
    }

    /**
     * Performs one request, repeating it with new credentials for as long as the server answers
     * 401 and the user confirms the login prompt. Every failure leaves as
     * IllegalArgumentException.
     */
    public byte[] send(String path, byte[] data, boolean display) throws java.lang.IllegalArgumentException {
        byte[] reply = null;
        Socket socket = null;

        try {
            // The whole path, query included, is form-encoded, so '?', '=' and '&' go out as %3F,
            // %3D and %26 and spaces as '+'; this URLEncoder overload uses the platform charset.
            String encodedPath = URLEncoder.encode(path);
            boolean loop = true;

            while (loop) {
                // Request line, optional headers, then an empty line, with the body written after
                // that; the method is "GET" even when data is posted.
                String method = "GET " + encodedPath + ' ' + protocolVersion + "\n";

                if (data != null) {
                    method += "Content-length: " + data.length + '\n';
                }

                // Only the initial marker skips the header; credentials entered in the dialog
                // always produce one, e.g. user u with password p sends Basic with the Base64 form
                // of "u:p".
                if (user != noLoginUser) {
                    String auth = user + ':' + password;
                    auth = base64Encode(auth);
                    method += "Authorization: Basic " + auth + '\n';
                }

                method += '\n';

                byte[] request = method.getBytes();

                // A new connection for each attempt; the inner finally closes it.
                socket = new Socket(host, port);
                OutputStream out = socket.getOutputStream();
                out.write(request);

                if (data != null) {
                    out.write(data);
                }

                out.flush();

                // Only AccessControlException (401) is handled here. The IllegalArgumentException
                // that readResponse throws for error codes passes straight out once the socket is
                // closed.
                try {
                    reply = readResponse(socket.getInputStream(), path, display);
                    loop = false;
                    savedUser = null;
                    savedPassword = null;
                } catch (AccessControlException ace) {
                    if (loginDialog == null) {
                        loginDialog = new LoginDialog(authorizationHeader, authorizationMessage, true);
                    }

                    loginDialog.setVisible(true);
                    loop = loginDialog.isConfirmed();

                    if (loop) {
                        // Only the credentials from before the first prompt are saved, so even
                        // after repeated wrong entries a cancel restores the original pair.
                        if (savedUser == null) {
                            savedUser = user;
                            savedPassword = password;
                        }

                        user = loginDialog.getUserName();
                        password = loginDialog.getPassword();
                        // Empties the password field, so the next prompt starts without a password
                        // while the user name stays filled in.
                        loginDialog.setPassword("");
                    } else {
                        if (savedUser != null) {
                            user = savedUser;
                            password = savedPassword;
                            savedUser = null;
                            savedPassword = null;
                        }
                        // After a cancel the earlier credentials are back in place, and the
                        // request fails in the form that callers turn into false or null.
                        throw new IllegalArgumentException("Not authenticated!");
                    }
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (IOException ioe) {
            // Connection and read failures, including a truncated body and a negative content
            // length, show the server-down dialog when display is set and are rethrown with the
            // original message.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignore) {
                }
            }
            if (display) {
                String message = Messages.format(serverDownMessage, serverName);
                showError(serverDownHeader, message, null);
            }
            throw new IllegalArgumentException(ioe.getMessage());
        }
        return reply;
    }

    /**
     * Read response always terminated with emtpy line.
     */
    private byte[] readResponse(InputStream in, String path, boolean display) throws IOException {
        // The status line reads "<protocol> <3-digit code> <message>". For example, "MTP/1.1 500
        // disk full" gives index 7, code 500 and message "disk full". A first line shorter than
        // two characters, such as one from a closed connection, yields null.
        String line = readLine(in);

        if (line.length() < 2) {
            return null;
        }

        int index = line.indexOf(' ');
        int code = Integer.parseInt(line.substring(index + 1, index + 4));
        String message = "";

        if (line.length() > index + 5) {
            message = line.substring(index + 5);
        }

        // Signals send to prompt for credentials and retry.
        if (code == 401) {
            throw new AccessControlException("Need password");
        } else if (code == 200) {
            // After a 200, an empty line means there is no body and the method ends with null.
            // Otherwise the line must be "Content-length: N", followed by one line that is read
            // and ignored, then N bytes.
            line = readLine(in);
            int length = 0;

            if (line.length() > 0) {
                length = Integer.parseInt(line.substring("Content-length: ".length()));
                line = readLine(in); // Read newline

                if (length < 0) {
                    throw new IOException("Invalid content length: " + length);
                }

                int size = 0;
                // Reads exactly length bytes in chunks of at most 8192; e.g. 20000 takes at least
                // three reads of 8192, 8192 and 3616. A length of 0 returns an empty array rather
                // than null.
                int chunkSize = Math.min(length, 8192);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
                byte[] chunk = new byte[chunkSize];

                while (size < length) {
                    int nread = in.read(chunk, 0, Math.min(chunk.length, length - size));
                    // A -1 from read before all bytes have arrived means the body was cut short.
                    if (nread < 0) {
                        throw new EOFException("Unexpected end of stream");
                    }
                    if (nread > 0) {
                        buffer.write(chunk, 0, nread);
                        size += nread;
                    }
                }
                return buffer.toByteArray();
            }
        } else if (code == 400) {
            // Codes 400, 450, 404 and 500 all become IllegalArgumentException; 400 never shows a
            // dialog, and the other three do only when display is set.
            throw new IllegalArgumentException("Bad request!");
        } else if (code == 450) {
            if (display) {
                // The 450 and 500 texts are formatted from a Vector of arguments: the code and the
                // server's message, plus the request path for 500.
                Vector data = new Vector();
                data.add(new Integer(code));
                data.add(message);
                String text = Messages.format(mmsErrorMessage, data);
                showError(mmsErrorHeader, text, null);
            }
            throw new IllegalArgumentException("Error: " + message);
        } else if (code == 404) {
            if (display) {
                showError(recordingNotFoundHeader, recordingNotFoundMessage, null);
            }
            throw new IllegalArgumentException("Not found!");
        } else if (code == 500) {
            if (display) {
                Vector data = new Vector();
                data.add(new Integer(code));
                data.add(message);
                data.add(path);
                message = Messages.format(mediaServerErrorMessage, data);
                showError(mediaServerErrorHeader, message, null);
            }
            throw new IllegalArgumentException("Error: " + message);
        }
        // Any other status, and a 200 without a body, end here with null.
        return null;
    }

    /**
     * Reads one byte at a time up to '\n' or end of stream, mapping each byte to one char, so
     * multi-byte characters are not decoded. The '\n' is dropped while a '\r' is kept, and end of
     * stream returns whatever was read, possibly "".
     */
    private String readLine(InputStream in) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int ch = in.read();

        while (ch != -1 && ch != '\n') {
            buffer.append((char) ch);
            ch = in.read();
        }
        return buffer.toString();
    }

    /**
     * Converts s to platform-default bytes, Base64-encodes them and builds a String from the
     * result.
     */
    private String base64Encode(String s) {
        return new String(Base64.encode(s.getBytes(), false));
    }

    /**
     * A call made while another error is showing returns false without displaying anything. The
     * flag is claimed and released under the lock, but the ErrorMessage call itself runs outside
     * it.
     */
    private boolean showError(String header, String message, String descr) {
        synchronized (this) {
            if (errorShowing) {
                return false;
            }
            errorShowing = true;
        }

        if (descr == null) {
            descr = "";
        }

        // Passes null instead of a parent frame that is not on screen.
        Frame parentFrame = this.parentFrame;

        if ((this.parentFrame != null) && (!this.parentFrame.isShowing())) {
            parentFrame = null;
        }

        ErrorMessage.showErrorMessage(parentFrame, header, message, descr);
        synchronized (this) {
            errorShowing = false;
        }
        return true;
    }

    /**
     * Two clients are equal when their ports match and NetUtil.isSameHost accepts their hosts; if
     * that check throws, they count as different. Credentials and serverName play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof MediaServerClient)) {
            return false;
        }

        MediaServerClient msc = (MediaServerClient) o;
        boolean equals = false;

        try {
            equals = (port == msc.port) && (NetUtil.isSameHost(host, msc.host));
        } catch (Exception ignore) {
        }
        return equals;
    }

    /**
     * Uses only the port, which agrees with equals because equal clients always share a port.
     */
    @Override
    public int hashCode() {
        return port;
    }
}
