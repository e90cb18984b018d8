package unnamed;

import java.net.InetAddress;

public class SessionEntry implements Cloneable {
	/** Time of last reception of session */
	public long lastSeen;

	public java.net.InetAddress address;

	public String host;

	/** Set to true if this session has been loaded from disk */
	public boolean persistent = false;

	public boolean deleted = false;

	public boolean dirty = false;

    public SessionDescription session;
	public int size;
	public int bucket;

	/** The filename where this session is stored */
	public String fileName;

	public MulticastRelay streams[];

	public SessionEntry(){
	}

	public String toString() {
		return session.sessionName;
	}

	public Object clone() {
		SessionEntry object = null;
		try {
			object = (SessionEntry) super.clone();
			if (session != null) {
				object.session = (SessionDescription) session.clone();
			}
			if (streams != null && streams.length > 0){
				object.streams = streams.clone();
			}
		} catch (Exception e) { 		
			e.printStackTrace();
			object = null;
		}
		return object;
	}
}
