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

/**
 * Handles sending and receiving control messages
 */
public class ControlServer
	implements Runnable, Combiner {

	/**
	* The address to multicast command data to ...
	*/
	public static final String MULTICAST_ADDRESS="224.42.43.44";
	public static final int MULTICAST_PORT=9555;

	/**
	* RecordingManager instance invoking Control
	*/
	public RecordingManager session;

	/**
	To send multicast : simple datagram socket
	*/
	public MulticastSocket sendSocket;

	/**
	To receive multicast : simple datagram socket
	*/
	public MulticastSocket receiveSocket;

	/**
	The datasink
	*/
	public PacketPump sink;

	/**
	The distribution group
	*/
	public InetAddress groupAddress;

	/**
	The distribution port
	*/
	public int groupPort;

	/**
	* The recorded stream's session ID
	*/
	public String configString;

	/**
	 * the table for mVCR status-messages
	 */
	public Hashtable properties;

	/**
	* List of control handlers
	*/
	public Vector handlers;

	/**
	* Configuration variable for rtp session
	*/
	public SessionConfig config;

	/**
	* Configuration field verbose
	*/
	public boolean verbose;

	public Thread listenThread;

	/**
	* Listen socket
	*/
	public ServerSocket serverSocket;

   	/**
 	* The client input stream
 	*/
	public PipedInputStream pipeIn;
	/**
 	* The client output stream
 	*/
	public PipedOutputStream pipeOut;

	/**
	* string identifying session
	*/
	public String localId;


	/**
	* Create a random id token. Return a string-encoded number.
	* @return  a nonnegative random token.
	*/
	public static String randomToken() {
		int code=NetControl.generateId();
		if(code<0) return (-code)+"";
		return code+"";
	}

	public ControlServer(RecordingManager master, SessionConfig config) {
		this(master,config,MULTICAST_ADDRESS,MULTICAST_PORT);
	}

	public ControlServer(RecordingManager master, SessionConfig config, String addr,int port) {
		session=master;
		groupPort=port;

		if(config!=null) {
			config.vcrId.playing=false;
			configString=config.vcrId.toString();
			this.config=(SessionConfig)config.clone(); // make copy
			verbose=config.ready;//update our verbose from engine
			// Create session identification
			if(config.sessionId==null) localId=ControlServer.randomToken();
			else localId=config.sessionId;
		} else {
			configString=null;
			localId=ControlServer.randomToken();
			verbose=false;
		}

		// Create propset and handler slots
		properties=new Hashtable();
		handlers=new Vector();
		try {
			groupAddress=InetAddress.getByName(addr);
			sendSocket=new MulticastSocket();
		} catch (IOException e) {System.err.println("RecControl: multicast socket create failed :"+e);}

		// Create tcp-ears or local pipes
		try {
			if(config==null||config.flagR) {
				pipeIn = new PipedInputStream();
				pipeOut = new PipedOutputStream();
				PipedInputStream outStream = new PipedInputStream(pipeOut);//feed-in stream
				PipedOutputStream inStream = new PipedOutputStream(pipeIn);//response stream
				handlers.addElement(new ControlHandler(null,outStream,inStream,this,session));
			} else {
				// Create private TCP port
				port=-1;
				if(config.vcrId.level==-1) {
					do {
						port=NetUtil.randomHighPort();
						try {
							serverSocket=new ServerSocket(port);
						} catch (Exception nw) {
							System.err.println("RecControl: Serversocket "+nw);
						}
					} while(serverSocket==null);
					this.config.vcrId.level=port;
				} else	{
					serverSocket=new ServerSocket(config.vcrId.level);
				}
				if(config.ready) System.out.println("RecControl TCP port: "+config.vcrId.level);
				listenThread=ThreadUtil.createThread(this);
				listenThread.start();
				listenThread.setName("mStar - RecControl");
			} // !-r flag
		} catch (Exception e) {System.err.println("Control Serversock create failed :"+e);}
	}// control(addr)

	/**
	* Return the TCp-port used for control if any
	*/
	public int getPort() {
		if(serverSocket!=null) return serverSocket.getLocalPort();
		return -1;
	}
	/**
	* Pipes for API
	*/
	public InputStream getInputStream() { return pipeIn; }
	public OutputStream getOutputStream() { return pipeOut; }

	/* Combiner interface -- for multicast conns ***/
	public Object combine(Object packetObject, Object owner) {
		// Parse a multicast command message.
		DatagramPacket tmpDatagram = (DatagramPacket)packetObject;
		// Ignore loopback
		if (sendSocket != null &&
		tmpDatagram.getPort() == sendSocket.getLocalPort()) {
			return null;
		}

		String line = new String(tmpDatagram.getData(), 0, tmpDatagram.getLength());
		String newKey, newValue;
		int tokPos = line.indexOf(" ");
		if (tokPos==-1) {
			newKey = line;
			newValue=null;
		} else {
			newKey   = line.substring(0,tokPos);
			newValue = line.substring(tokPos+1);
		}
		return null;
	}//combine() for MultiCast

	/**
	* Clear the properties and send an "alive" message
	*/
	public void resetAndPing() {
		properties.clear();
		byte[] ping={(byte)'a',(byte)'l', (byte)'i',(byte)'v',(byte)'e'}; //alive
		sendBytes(ping,ping.length);
	}
	/**
	* Access table directly
	*/
	public Hashtable getTable() {return properties; }


	public void sendStop(String session) {
		sendCommand("stop "+session);
	}

	public void sendPause(String session) {
		sendCommand("pause "+session);
	}

	public void sendCont(String session) {
		sendCommand("cont "+session);
	}
	private void sendShutdown() {
		sendCommand("shutdown");
	}
	/**
	* Send a string as bytes over the socket
	*/
	public void sendCommand(String command){
		if (command==null) return;
		byte[] msgData = command.getBytes();
		sendBytes(msgData,msgData.length);
	}

	/**
	* Write bytes to the socket
	*/
	public void sendBytes(byte[] data,int len){
		if(sendSocket==null) return;
		DatagramPacket tmpDatagram =
			new DatagramPacket(data,len,groupAddress,groupPort);
		try {
			sendSocket.send(tmpDatagram);
		}
		catch(Exception e) {
			System.err.println("Error sending control-msg");
		}
	}

/********************** STREAM LISTEN ***********************************/

	/**
	 * The run method of this class. Accepts TCP control connections until shut down.
	 */
	public  void run() {

	// Listen loop
	while(listenThread!=null&&serverSocket!=null) {
		Socket clientSocket=null;
		try {
			clientSocket = serverSocket.accept();
		} catch(Exception e) {
			if(listenThread!=null) System.err.println("RecControl: error in listen(), "+e);
			return; // permit pipe to exit
		}
		try {
			synchronized(handlers) {
				ControlHandler receiver=new ControlHandler(clientSocket,clientSocket.getInputStream(),clientSocket.getOutputStream(),this,session);
				handlers.addElement(receiver);
			}
		} catch(Exception e) {
			System.err.println("RecControl: error creating controlthread, "+e);
			if(clientSocket!=null)
				try { clientSocket.close(); } catch(IOException dummy) {
					System.err.println("RecControl: Error closing socket: "+dummy);
				}
			}
	    } // while
    }

	/**
	 *  Shuts down the Control server, its handlers and its server socket.
	 */
	public void shutDown () {
		try {
			if (sendSocket != null) {
				sendShutdown();//send close message
				sendSocket.close();
				receiveSocket = null;
				sendSocket = null;
			}

			listenThread=null;

			// Close children
			for(int k=handlers.size()-1;k>=0;k--) {
				((ControlHandler)handlers.elementAt(k)).close();
			}
			handlers.removeAllElements();

			if(serverSocket!=null) {
				serverSocket.close(); // breaks listenloop
				serverSocket=null;
			}
		} catch(Exception ouch) {
			System.err.println("Control.shutDown: "+ouch); ouch.printStackTrace();
		}
	}// shutdown()

	/**
	* Child is ending.
	*/
	public void removeHandler(ControlHandler me) {
		handlers.removeElement(me);
		if(handlers.isEmpty()&&session!=null)
		{
			session.stop();
		}
	}
} // class ControlServer
