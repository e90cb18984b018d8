package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Handles the control commands of one client connection or pipe.
 */

public class ControlHandler
	implements Runnable {

	// the socket for tcp from client
	public Socket socket;

	// the mVCR helper that created us
	public ControlServer control;

	public RecordingManager session;

	// the command reader
	public BufferedReader reader;

	// the status writer
	public PrintWriter writer;

	private boolean closed = false;

	/**
	 *  Construct a new ControlHandler on the given streams
	 * @param socket  The connected socket, or null for pipes
	 */
	public ControlHandler (Socket socket, InputStream input,
		OutputStream output,
		ControlServer control,
		RecordingManager me) {
		this.socket = socket;
		this.control = control;
		this.session = me;
		reader = new BufferedReader(new InputStreamReader(input));
		writer = new PrintWriter(new OutputStreamWriter(output), true);

		// Start ourself
		ThreadUtil.createThread(
			this,
			"mStar - RecControlThread")
			.start();
	} // ControlHandler constructor


	/**
	 *  runs the thread for this control thread instance, continuously checks
	 * for commands from the client and responds.
	 */
	public void run () {
		String line;

		try {
			while (!closed) {
				line = reader.readLine();
				if (line == null) {
					close();
					return;
				}
				if (line.length()==0) continue;
				handleCommand (line);
			}
		}
		catch (IOException ioe) {
			if (!closed) {
				System.err.println ("Control-run: " + ioe);
			}
			close();
		}
		return;
	}


	/**
	 *  Close the control channel for this client
	 */
	public synchronized void close () {
		closeHandler(true);
	}

	public synchronized void closeHandler(boolean removeme) {
		if(closed) return;
		closed = true;
		if (reader != null) { try { reader.close(); } catch (Exception ex) {} }
		if (writer != null) { try { writer.close(); } catch (Exception ex) {} }
		if(socket!=null) {
			try { socket.close(); } catch (Exception e) {
				System.err.println ("PlayControlThread.shutDown: Error closing socket <"+e+">");
			}
		}
		if(removeme) control.removeHandler(this);
	}


	/**
	 *  handleCommand parses a command string and applies an action to the
	 * session associated with this handler.
	 * @param s  the command string to process
	 */
	public void handleCommand (String s) {
		String command = null;
		try {
			StringTokenizer st = null;
			if(s.trim().indexOf(" ")==-1)
				command = s.trim();
			else {
				st = new StringTokenizer (s, " ");
				command = st.nextToken();
			}
			if (command.compareTo("quit")==0) {
				if(control.verbose) System.out.println("Received quit-message, quit!");
				close();
			} else if (command.compareTo("stop")==0) {// same as quit
				if(control.verbose) System.out.println("Received stop-message, quit!");
				close();
			} else if (command.compareTo("pause")==0) {
				if(control.verbose) System.out.println("Received pause-message.");
				session.pause();
			} else if (command.compareTo("cont")==0) {
				if(control.verbose) System.out.println("Received continue-message.");
				session.resume();
			}  else if (command.compareTo("state")==0) {
				if(control.verbose) System.out.println("Received state-message.");
				writer.println(session.isPaused());
			} else if (command.compareTo("delta")==0) {
				if(control.verbose) System.out.println("Received delta-message.");
				writer.println(session.getElapsedTime());
			} else if(command.compareTo("close")==0) {
				// Only close this channel
				if(control.verbose) System.out.println("Received close-message.");
				closeHandler(false);
			}
		}
		catch (Exception e) {
			System.err.println ("RecControl: error, ignoring. " + e);
			return;
		}
		writer.flush();
	}
} // class ControlHandler
