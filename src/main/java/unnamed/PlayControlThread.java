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
 * Reads play control commands from a single control connection
 * and executes them on the timeline.
 */
public class PlayControlThread implements Runnable {

	public Socket socket;
	public BufferedReader reader;
	public PrintWriter writer;

	public ControlChannel server;
	public PlaybackSession player;

	public boolean closed = false;
	public boolean verbose = false;

	public PlayControlThread(Socket socket, InputStream is, OutputStream os,
									 ControlChannel server, PlaybackSession player) {

		this.socket = socket;
		this.server = server;
		this.player = player;

		reader = new BufferedReader(new InputStreamReader(is));
		writer = new PrintWriter(new OutputStreamWriter(os),true);

		// The thread starts inside the constructor, so every field that run() reads must already
		// be assigned above this line.
		Thread thread = ThreadUtil.createThread( this, "mStar - PlayControlThread" );
		thread.start();
	}

	// Reads commands on the opened socket until closed,
	// parses and writes to the socket results when needed like,
	// positions and durations.
	public void run() {
		try {
			while (!closed) {
				String line = reader.readLine();
				// readLine returns null when the peer has closed the stream; stop() also removes
				// this client from the server.
				if (line == null) {
					stop();
					return;
				}

				if (line.length() == 0)
					continue;

				processCommand(line);
			}

		} catch (IOException ioe) {
			// Closing the socket from another thread makes readLine throw after closed is set, so
			// only errors on an open connection are reported.
			if(!closed)
				System.err.println("Control-run: "+ioe);
			stop();
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public synchronized void stop() {
		shutDown(true);
	}

	/**
	 * Only the first call does any work; later calls return at once. Locking keeps a quit and a
	 * close that arrive together from both running it. drop controls whether the server forgets
	 * this client.
	 */
	public synchronized void shutDown(boolean drop) {

		if(closed)
			return;

		closed = true;

		if(socket != null) {
			try { socket.close();} catch(Exception e) {
				System.err.println("PlayControlThread.shutDown: Error closing socket <"+e+">");
			}
		}

		if(reader != null)
			try { reader.close(); } catch(Exception e) {}

		if(writer != null)
			try { writer.close(); } catch(Exception e) {}
		if(drop)
			server.removeClient(this);
	}

	// Processes a play control command from the socket,
	// and executes the request.
	// One command per line.
	public void processCommand(String line) {
		StringTokenizer st = null;
		String com;

		// When the trimmed line holds no space, the whole line is the command and st stays null,
		// so every argument read below checks st first.
		if(line.trim().indexOf(" ") == -1)
			com = line.trim();
		else {
			st = new StringTokenizer(line," ");
			com = st.nextToken();
		}

		try {
			// Answer with an alive message...
			if (com.compareTo("alive")==0) {
				// Nothing is written when the server has no identity. The reply is session id,
				// current time and identity, followed by an extra blank line.
				if(server.identity!=null)
					writer.println(server.sessionId+" "+player.getCurrentTime()
								   +" " + server.identity+"\n");
			}

			// ...or just quit.
			else if(com.compareTo("quit") == 0) {
				if(verbose) System.out.println("# Received quit-message, quit!");
				stop();
			}
			// ...or just stop playback.
			else if(com.compareTo("stop") == 0) {
				if(verbose) System.out.println("# Received stop-message, stop!");
				player.reset();
			}
			// Pauses playback.
			else if(com.compareTo("pause") == 0) {
				if(verbose) System.out.println("Received pause-message.");
				writer.println("# Received pause-message.");
				player.pause();
			}
			// Continue playing.
			else if(com.compareTo("cont") == 0) {
				if(verbose) System.out.println("Received continue-message.");
				writer.println("# Received continue-message.");

				// Cancel eof check.
				player.cancelEofTask();

				player.resume();
			}
			// Reloads the Timeline index.
			else if(com.compareTo("update_index") == 0) {
				if(verbose) System.out.println("Received update_index-message.");
				player.reloadIndex();
			}
			// State checks if the timeline is stopped or paused.
			else if(com.compareTo("state") == 0) {
				if(verbose) System.out.println("Received state-message.");
				writer.println(player.isPaused());
			}
			// Returns the current time.
			else if(com.compareTo("delta") == 0) {
				if(verbose) System.out.println("Received delta-message.");
				writer.println(player.getCurrentTime());
			}
			// Returns the duration.
			else if(com.compareTo("length") == 0) {
				if(verbose) System.out.println("Received length-message.");
				writer.println(player.getDuration());
			}
			// Returns the index.
			else if(com.compareTo("index") == 0) {
				if(verbose) System.out.println("Received index-message.");
				writer.println(player.getIndex());
			}
			// Skips 5 seconds forward or value of given.
			else if(com.compareTo("skip") == 0) {
				// Defaults to 5000 ms. A non-numeric argument throws NumberFormatException, which
				// the catch below turns into an ignored command.
				int skip_value = 5 * 1000;
				if(st != null && st.hasMoreTokens())
					skip_value = new Integer(st.nextToken()).intValue();
				if(verbose) System.out.println("Received skip-message, "+skip_value);
				// Cancel eof check.
				player.cancelEofTask();
				player.skip(skip_value);
			}
			// Seeks a given position in the timeline.
			else if(com.compareTo("seek") == 0) {
				// With no argument the seek goes to position 0.
				int pos = 0;
				if(st != null && st.hasMoreTokens())
					pos = new Integer(st.nextToken()).intValue();
				if(verbose) System.out.println("Received seek-message, "+pos);
				// Cancel eof check.
				player.cancelEofTask();
				// Seek the position.
				player.seek(pos);
			}
			// Sets the media on or off.
			else if(com.compareTo("rtp") == 0) {
				String mTag = null; String isSet = null;
				if(st != null && st.hasMoreTokens())
					mTag = st.nextToken();
				if(st != null && st.hasMoreTokens())
					isSet = st.nextToken();
				if(verbose) System.out.println("Received rtp_on-message, "+mTag+" " +isSet);
				VcrPlayer pl = player.getPlayer(mTag);
				if(pl != null) {

					if(isSet.equals("0"))
						pl.setHasListener(false);
					else
						pl.setHasListener(true);
				}
			}
			// Sets a filter on the stream.
			else if(com.compareTo("rtp_filter") == 0) {
				String mTag = null; String isSet = null;
				int filter = 0;
				if(st != null && st.hasMoreTokens())
					mTag = st.nextToken();
				if(st != null && st.hasMoreTokens())
					filter = new Integer(st.nextToken()).intValue();
				if(st != null && st.hasMoreTokens())
					isSet = st.nextToken();
				// Only the exact value "0" clears the flag; any other value sets it.
				boolean mute = false;
				if(isSet.equals("0"))
					mute = false;
				else
					mute = true;
				if(verbose) System.out.println("Received rtp_filter-message, "+mTag+" "+filter+" "+mute );
				VcrPlayer pl = this.player.getPlayer(mTag);
				ActiveIdSet listener = null;
				listener = pl.getListener();
				// A player without a listener gets a new set, which is stored back so later
				// filters change that same set.
				if(listener == null)
					listener = new ActiveIdSet();
				listener.setActive(mute, filter);
				pl.setListener(listener);
			}
			// Close command, closes the connection.
			else if (com.compareTo("close")==0) {
				if (verbose) {
					System.out.println("Received close-message.");
				}
				// Unlike quit, close leaves this client registered with the server.
				shutDown(false);
			}
		} catch (Exception e) {
			// Any failure abandons the command and skips the final flush.
			System.err.println("Control: error, ignoring. " + e);
			return;
		}

		writer.flush();
	}

}
