package unnamed;

/**
 * Container for a single SAP announcement, organized internally to be
 * fit for both sending over the net and interpretation.
 * Holds a link to the SessionDescription its series of bytes describe.
 */
public class SapAnnouncement {

	public SessionDescription session;
	private String description;

	public boolean seen = false;
	public byte[] data;
	public long lastSeen;
	public int length,ttl;

	// Constructs a  SapAnnouncement object based on a
	// given SessionDescription. Always send complete info.
	public SapAnnouncement(SessionDescription session) {
		this(session, true);
	}

	// Another contructor implementation, which allows omitting,
	// the actual sdp part of the data.
	public SapAnnouncement(SessionDescription session, boolean sendFullSdp) {
		// The buffer is the payload length plus the 8-byte header. Without full SDP only the o=
		// owner line is carried, which SapHeader.write marks as a deletion.
		this.session = session;
		if(sendFullSdp)
			data = new byte[session.toString().length()+8]; // 4 + sizeof(ipAddr).
		else
			data = new byte[("o="+session.owner).length()+8]; // 4 + sizeof(ipAddr).

		// length counts the bytes actually written and is what sendPacket transmits.
		length = SapHeader.write(session, data, 0, sendFullSdp);
		// The packet is sent with the session's minimum TTL, while its scope is chosen from the
		// maximum TTL.
		ttl = session.getMinTtl();
	}

	// Constructs an announcement with a description.
	public SapAnnouncement(SessionDescription session, String desc) {
		this(session);
		setDescription(desc);
	}

	public void setDescription(String desc) {description = desc;}
	public String getDescription() {return description;}

	@Override
	public boolean equals(Object other) {
		if (other instanceof SapAnnouncement)
			return sameSession((SapAnnouncement) other);
		return false;
	}

	// Compares with another announcement by the session owner line.
	public boolean sameSession(SapAnnouncement other) {
		return session.owner.equals(other.session.owner);
	}

}
