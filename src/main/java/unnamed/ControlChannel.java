/*
 * Runs a playback control endpoint with two paths: text commands multicast to a group, and
 * per-client control sessions served by PlayControlThread over either an in-process pipe pair or
 * accepted TCP sockets. Datagrams passed to combine are split into a command word and an argument,
 * and dispatch then drives the shared PlaybackSession. The send methods build the same text
 * formats and multicast them through the sending socket. shutDown closes the sockets, stops the
 * client threads and clears thread, which ends the accept loop in run.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public
class 
ControlChannel
implements Runnable, Combiner
{

public int port;
public String identity;		// VCRid
public MulticastSocket socket;	// Sending
public MulticastSocket receiveSocket;
public PacketPump transport;
public InetAddress groupAddress;
public boolean verbose;
public Thread thread;

public PlaybackSession player;

public ServerSocket serverSocket;
public boolean enabled;
public Vector clients;
public String sessionId;
public SessionConfig config;
public Hashtable aliveReplies;

// Pipe connection
public PipedInputStream pipeIn;
public PipedOutputStream pipeOut;

public static
String
randomId()
{
	// A negative id is negated so the session id string has no minus sign; for example -42 becomes
	// "42".
	int tally = NetControl.generateId();
	if (tally<0) return -tally+"";
	else return tally+"";
}

public ControlChannel(PlaybackSession b, SessionConfig conf) {
	this(b, conf, MULTICAST_GROUP, MULTICAST_PORT);
}

public static final String MULTICAST_GROUP = "224.42.43.44";
public static final int MULTICAST_PORT = 9555;

/**
 * With a config, the enabled flag, identity, verbosity and session id come from it, and a clone is
 * kept, so a later port update changes only the copy. Without a config, a random session id is
 * made and identity stays null, which stops dispatch from answering alive requests.
 */
public ControlChannel(PlaybackSession b, SessionConfig conf, String addr, int port) {
	this.player = b;
	this.port = port;
	if (conf != null) {
		enabled = conf.vcrId.playing;
		identity = conf.vcrId.toString();
		this.config = (SessionConfig)conf.clone();
		verbose = conf.ready;
		if (conf.sessionId == null) sessionId = randomId();
		else sessionId = conf.sessionId;
	} else {
		identity = null;
		sessionId = randomId();
		verbose = false;
	}
	aliveReplies = new Hashtable();
	clients = new Vector();
	try {
		// If this fails, socket stays null and sendBytes then drops every message.
		groupAddress = InetAddress.getByName(addr);
		socket = new MulticastSocket();
	} catch (IOException e) {
		System.err.println("PlayControl: Error creating multicast socket <"+e+">");
	}
	try {
		// Without a config, or when flagR is set, control runs in-process: the thread reads
		// whatever is written to pipeOut, and its output is read back through pipeIn. In this case
		// no server socket or accept thread is created.
		if (conf==null || conf.flagR) {
			pipeIn = new PipedInputStream();
			pipeOut = new PipedOutputStream();
			PipedInputStream pi2 = new PipedInputStream( pipeOut );
			PipedOutputStream po2 = new PipedOutputStream( pipeIn );
			new PlayControlThread( null,
			  pi2, po2, this, player);
		} else {
			int tryport = -1;
			// A level of -1 asks for a random high port; the loop retries until a ServerSocket
			// binds, then records the chosen port in the cloned config.
			if (conf.vcrId.level == -1) {
				do {
					tryport = NetUtil.randomHighPort();
					try {
						serverSocket = new ServerSocket(tryport);
					} catch (Exception e) { System.err.println("PlayControl: Serversocket "+e); }
				} while (serverSocket==null);
				// update the VcrId of the stored config
				config.vcrId.level = tryport;
			} else {
				serverSocket = new ServerSocket(conf.vcrId.level);
			}
			if (conf.ready) System.out.println("PlayControl TCP port: "+conf.vcrId.level);
			// run keeps accepting only while both thread and serverSocket are non-null.
			thread = ThreadUtil.createThread(this);
			thread.start();
			thread.setName("mStar - PlayControl");
		}
	} catch (Exception e) {
		System.err.println("PlayControl: Error initialising <"+e+">");
		e.printStackTrace();
	}
}

public int getControlPort() {
	if (serverSocket != null) return serverSocket.getLocalPort();
	else return -1;
}

public InputStream getPipeInput() { return pipeIn; }
public OutputStream getPipeOutput() { return pipeOut; }


public Object combine(Object left, Object right) {
	DatagramPacket datagram = (DatagramPacket) left;
	// A datagram whose source port equals the sending socket's local port is treated as this
	// instance's own and ignored. The return value is always null. For "pause 1234" the command is
	// "pause" and sessid is "1234"; a message with no space passes a null sessid.
	if (socket == null || datagram.getPort() != socket.getLocalPort()) {
		// Dont bother checking source
		String msg = new String(datagram.getData(), 0, datagram.getLength());
		String command;
		String sessid;
		int space = msg.indexOf(" ");
		if (space == -1) {
			command = msg;
			sessid = null;
		}
		else {
			command = msg.substring(0, space);
			sessid = msg.substring(space+1);
		}
		dispatch(command, sessid);
	}
	return null;
}

/**
 * stop, pause and cont act only when the argument equals this instance's session id. alive is
 * answered only when identity is set, with the session id, the player's current time and identity.
 * alive-answer parses its argument into a VcrId stored by name, so a later reply with the same
 * name replaces an earlier one. Unknown commands are ignored.
 */
public void dispatch(String command, String sessid) {
	if (command.compareTo("alive") == 0) {
		// Answer with session id, current time and VcrId
		if (identity != null)
		sendMessage( "alive-answer "+sessionId+" "+
		  player.getCurrentTime()+" "+identity );
	} else if (command.compareTo("alive-answer") == 0) {
		VcrId vid = new VcrId(sessid);
		aliveReplies.put(vid.name, vid);
	} else if (command.compareTo("shutdown") == 0) {
		// ignored
	} else if (command.compareTo("stop") == 0) {
		if (sessid.compareTo(sessionId) == 0) {
			if (verbose) System.out.println("Received stop-message, quit!");
			System.exit(0);
		}
	} else if (command.compareTo("pause") == 0) {
		if (sessid.compareTo(sessionId) == 0) {
			if (verbose) System.out.println("Received pause-message.");
			player.pause();
		}
	} else if (command.compareTo("cont") == 0) {
		if (sessid.compareTo(sessionId) == 0) {
			if (verbose) System.out.println("Received continue-message.");
			player.resume();
		}
	} 
}

public void sendAliveProbe() {
	// Earlier replies are cleared first so getAliveReplies holds only answers that arrive after
	// this probe.
	aliveReplies.clear();
	byte[] b = {97, 108, 105, 118, 101};
	sendBytes(b, b.length);
}

public Hashtable getAliveReplies() {
	// Returns the live table itself, which dispatch keeps filling as answers arrive.
	return aliveReplies;
}

public void sendStop(String sessid) {
	sendMessage("stop "+sessid);
}

public void sendPause(String sessid) {
	sendMessage("pause "+sessid);
}

public void sendContinue(String sessid) {
	sendMessage("cont "+sessid);
}

private void sendShutdown() {
	sendMessage("shutdown");
}

public void sendMessage(String s) {
	if (s != null) {
		byte[] msg = s.getBytes();
		sendBytes(msg, msg.length);
	}
}

public void sendBytes(byte[] msg, int len) {
	// Does nothing once shutDown has cleared the socket; send errors are only logged.
	if (socket == null) return;
	DatagramPacket dgp = new DatagramPacket(msg, len, groupAddress, port);
    try {
		socket.send(dgp);
    } catch (Exception e) {
    	System.err.println("Error sending control-msg");
    }
}

/**
 * Each accepted socket gets its own PlayControlThread, recorded in clients. If building the thread
 * fails, the socket is closed and accepting continues. An accept error ends the loop, and it is
 * logged only if shutDown has not already cleared thread.
 */
public void run() {
	while (true) {
		if (thread == null || serverSocket==null) break;
		PlayControlThread pc = null;
		Socket cs = null;
		try {
			cs = serverSocket.accept();
		} catch (Exception e) {
			if (thread!=null) System.err.println("PlayControl: error in listen(), "+e);
			break;
		}
		try {
			pc = new PlayControlThread(cs, cs.getInputStream(),
			  	cs.getOutputStream(), this, player);
			clients.addElement(pc);
		} catch (Exception e) {
			System.err.println("PlayControl: error creating controlthread, "+e);
			if (cs != null) try {cs.close();} catch (IOException ioe) {
				System.err.println("PlayControl: Error closing socket: "+ioe);
			}
		}
	}
}

/**
 * Shutdown is announced to the group before the send socket closes. Clearing thread before closing
 * serverSocket lets run treat the resulting accept failure as a quiet exit.
 */
public void shutDown() {
	try {
		if (socket!=null) {
			sendShutdown();
			socket.close();
			receiveSocket = null;
			socket = null;
		}
		thread = null;
		for (int i=0; i<clients.size(); i++) {
			PlayControlThread pc = (PlayControlThread) clients.elementAt(i);
			if (pc != null) pc.stop();
		}
		clients.removeAllElements();
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
	} catch (Exception e) { System.err.println("PlayControl.shutDown: "+e); e.printStackTrace(); }
}

public void removeClient(PlayControlThread pc) {
	clients.removeElement(pc);
	// The player is stopped once the last client has left.
	if (clients.isEmpty()) {
		if (player != null) player.stop();
	}
}

}
