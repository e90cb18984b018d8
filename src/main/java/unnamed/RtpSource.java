/*
 * Holds the state kept for one RTP session source: sequence tracking, reception and loss counts,
 * report timestamps, SDES text items and three rate smoothers. Every constructor goes through
 * RtpSource(boolean), which sets each SDES string except mediaMember to empty, so updateField can
 * call compareTo on the old value. initSequence starts sequence tracking for a new SSRC. reset
 * zeroes counters and timestamps but keeps identity, SDES text and the smoothers. updateField
 * stores SDES items and reports whether one changed, rewriting TOOL when the source is ourself.
 * getDisplayName, toString and appendDescription read the state back.
 */
package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

import prineto.util.OS;

public class RtpSource
{
    
    public int ssrc;
    /**
     * Starts at -1, but reset() sets it to 0.
     */
    public int lastRtpFormat = -1;
    public int markerBits;
    public int receivedBytes;
    public int srmBytes;
    public long maxSeq;
    public long cycles;
    public long baseSeq;
    public long badSeq;
    /**
     * Starts at -1, and reset() restores -1.
     */
    public long srmSeq = -1;
    /**
     * Sequence number probation period.  For instance if the probation
     * period is 3 then 3 sequence numbers need to pass from a new
     * source before accepting data from it.
     */
    public long probation;
    public int repaired;
    /**
     * Total packets received from this source.
     */
    public long received;

    public long expectedPrior;
    /**
     * Both initSequence and reset clear this and expectedPrior.
     */
    public long receivedPrior;
    public long transit;
    public double jitter;
    public int calcFractionLost;

    // from sdes
    public String cname;
    public String name;
    public String nameShort;
    public String email;
    public String phone;
    public String loc;
    public String tool;
    /**
     * Stays 0.0 until parseToolVersion reads a version; once it is positive, later TOOL values are
     * not parsed.
     */
    public double  toolVersion;
    public String note;
    public String privName;
    public String privText;
    public String nick;
    /**
     * The constructor leaves this null, unlike the other SDES strings, so appendDescription prints
     * null for it.
     */
    public String mediaMember;

    public long firstHeardFromData;
    public long lastHeardFromData;
    public long firstHeardFromControl;
    public long lastHeardFromControl;
    public long lastHeardFromSenderReport;
    public long ntpTimeInLastSenderReport;
    public int rtpTimeInLastSenderReport;
    public boolean receivedSenderReport;
    
    public long lastDataSent = 0l;
    public boolean starved = false;
    public short lastId;
    public long lostPackets;
    public long heardPackets;
    public boolean sleeping;

    /* rcv data */
    public InetAddress inetAddress;
    
    // Is this source transmitting?
    public boolean activeSender;
    
    public long lastHeardFromReceiverReport;
    
    public int fractionLost;
    public int cumPacketLost;
    public int calcCumPacketLost;
    public int extSeqNum;
    public int iJitter;
    public int lsr;
    public int dlsr;
    public long roundTripTime;
    
    // Computes bitrates
    public RateSmoother     bpsRate;
    /**
     * updateRates feeds mpsRate marker-bit counts and srmRate srmBytes in bits.
     */
    public RateSmoother     mpsRate;
    public RateSmoother     srmRate;
    /**
     * Marks the local source; updateField adds OS and moderator text to TOOL only when this is
     * true.
     */
    public boolean          ourself;
    /**
     * A negative value means no /mod indicator in our own TOOL value; 0 or more is written as one
     * digit after /mod.
     */
    public int moderatorRole = -1;


	public RtpSource()
	{
	    // Creates a remote source whose ssrc keeps the int default of 0.
	    this(false);
	}
	
	public RtpSource(int ssrc)
	{
	    this(ssrc, false);
	}
	
	public RtpSource(int ssrc, boolean ourself)
	{
	    // The boolean constructor runs first, so the ssrc set after it is not overwritten.
	    this(ourself);
	    this.ssrc = ssrc;
	}
	
	public RtpSource(boolean ourself)
	{
		cname = "";
		name = "";
		nameShort = "";
		email = "";
		phone = "";
		loc = "";
		tool = "";
		toolVersion = 0.0;
		note = "";
		privName = "";
		privText = "";
		nick = "";
		mediaMember = null;
		this.ourself = ourself;
		// New sources begin with a probation of 2; reset() sets it to 0, and initSequence leaves
		// it unchanged.
		probation = 2;
		bpsRate = new RateSmoother();
		mpsRate = new RateSmoother();
		srmRate = new RateSmoother();
	}
	
	/**
	 * Update a SDES information field in this source.
	 * @param sdesName the SDES item type of the field to update
	 * @param newvalue the new value
	 * @param priv the private extension name (if sdesName is PRIV)
	 * @return true if changed, false if not
	 */
	public boolean updateField(int sdesName, String newvalue, String priv)
	{
		// A null value returns false before the switch, so every case can call compareTo on it.
		if (newvalue == null)
			return false;
		boolean changed = false;
		switch (sdesName)
		{
		case 1: // CNAME
		    // CNAME is stored lower-cased, so a value that differs only in case counts as
		    // unchanged.
		    String lower = newvalue != null ? newvalue.toLowerCase() : null;
			changed = cname.compareTo(lower) != 0;
			cname = lower;
			break;
		case 2: // NAME
			// changed compares the old value before it is replaced.
			changed = name.compareTo(newvalue) != 0;
			name = newvalue;

			// The short name is the name up to the first space; a
			// leading "[R] " prefix is kept together with the next word.
			int firstSpace = name.indexOf(" ");
			// Example: "[R] Ann Lee" has its first space at 3, then the search restarts at 4 and
			// finds 7, giving "[R] Ann"; "Ann Lee" gives "Ann", and "Ann" stays "Ann".
			if (name.startsWith("[R] "))
				firstSpace = name.indexOf(" ", firstSpace + 1);
			if (firstSpace != -1)
				nameShort = name.substring(0,firstSpace);
			else
				nameShort = name;            

			break;
		case 3: // EMAIL
			changed = email.compareTo(newvalue) != 0;
			email = newvalue;
			break;
		case 4: // PHONE
			changed = phone.compareTo(newvalue) != 0;
			phone = newvalue;
			break;
		case 5: // LOC
			changed = loc.compareTo(newvalue) != 0;
			loc = newvalue;
			break;
		case 6: // TOOL
			String osDesc = NetUtil.getOsDescription();
			// The OS description is added only if absent, so repeated TOOL updates from ourself do
			// not stack it; with the mstar.build property set, "tool" becomes "tool-", then the
			// build, "/", and the OS text.
			if (ourself && newvalue.indexOf(osDesc) == -1) {
			    String pbuild = System.getProperty("mstar.build"); 
			    if (pbuild != null)
			        newvalue += "-" + pbuild;
				newvalue += "/" + osDesc;
			}
			if (ourself)
			{
				// The indicator is treated as exactly five characters, /mod plus one digit, and it
				// is matched only at a positive index.
				int i = newvalue.indexOf("/mod");
				if (i > 0 && moderatorRole < 0)
				{
					// Clip off any old "moderator" indication
					StringBuffer reNew = new StringBuffer(newvalue.substring(0, i));
					// Example: "x/mod3/y" with moderatorRole -1 becomes "x/y".
					reNew.append(newvalue.substring(i+5));
					newvalue = reNew.toString();
				}
				else if (i == -1 && moderatorRole >= 0)
				{
					// Add on a new moderator indicator
					newvalue += "/mod" + moderatorRole;
				}
				else if (i > 0 && moderatorRole >= 0)
				{
					// Replace an old moderator indication which is wrong
					int digit = Character.digit(newvalue.charAt(i+4), 10);
					// Example: "x/mod3" with moderatorRole 1 becomes "x/mod1"; a matching digit
					// leaves the value as it is.
					if (digit != moderatorRole)
					{
						StringBuffer reNew = new StringBuffer(newvalue.substring(0, i+4));
						reNew.append(moderatorRole);
						reNew.append(newvalue.substring(i+5));
						newvalue = reNew.toString();
					}
				}
			}
			changed = tool.compareTo(newvalue) != 0;
			tool = newvalue;
			// Runs even when the value is unchanged, but it parses only until a version has been
			// found.
			parseToolVersion(newvalue);
			break;
		case 7: // NOTE
			changed = note.compareTo(newvalue) != 0;
			note = newvalue;
			break;
		case 8: // PRIV
			// Without an extension name the PRIV item is ignored and false is returned.
			if (priv == null)
				break;
			changed = privName.compareTo(priv) != 0 || privText.compareTo(newvalue) != 0;
			privName = priv;
			privText = newvalue;
			break;
		case 9: // NICK
			changed = nick.compareTo(newvalue) != 0;
			nick = newvalue;
			break;
		}
		// An unknown item type matches no case and returns false.
		return changed;
	}
	
	/**
	 * Update a SDES information field in this source.
	 * @param sdesName the SDES item type of the field to update
	 * @param newvalue the new value
	 * @return true if changed, false if not
	 */
	public boolean updateField(int sdesName, String newvalue)
	{
		// Passes an empty extension name, so a PRIV item is stored with an empty privName.
		return updateField(sdesName, newvalue, "");
	}
	
	public void initSequence(int newSSRC, int seq)
	{
		// Example: seq 1000 gives baseSeq 1000 and maxSeq 999, so 1000 is the next number in
		// order; probation, jitter and the SDES fields are left as they are.
		ssrc = newSSRC;
		baseSeq = seq;
		maxSeq = seq - 1;
		badSeq = 65537;   // RTP_SEQ_MOD + 1, so seq == bad_seq is false
		cycles = 0;
		repaired = 0;
		received = 0;
		lostPackets = 0;
		cumPacketLost = 0;
		calcCumPacketLost = 0;
		receivedPrior = 0;
		expectedPrior = 0;
		sleeping = false;
		activeSender = false;
	}
	
	public void reset()
	{
		// Unlike initSequence, this sets badSeq and probation to 0. It leaves ssrc, the SDES text,
		// inetAddress, sleeping, moderatorRole and the smoothers unchanged.
		baseSeq = 0;
		maxSeq = 0;
		badSeq = 0;
		srmSeq = -1;
		cycles = 0;
		probation = 0;
		repaired = 0;
		received = 0;
		lastRtpFormat = 0;
		markerBits = 0;
		receivedBytes = 0;
		srmBytes = 0;
		transit = 0;
		jitter = 0.0;
		calcFractionLost = 0;
		firstHeardFromControl = 0;
		lastHeardFromControl = 0;
		firstHeardFromData = 0;
		lastHeardFromData = 0;
		lastHeardFromReceiverReport = 0;
		lastHeardFromSenderReport = 0;
		ntpTimeInLastSenderReport = 0;
		rtpTimeInLastSenderReport = 0;
		receivedSenderReport = false;
		lastDataSent = 0l;
		activeSender = false;
		starved = false;
		lastId = 0;
		lostPackets = 0;
		heardPackets = 0;

		fractionLost = 0;
		cumPacketLost = 0;
		calcCumPacketLost = 0;
		receivedPrior = 0;
		expectedPrior = 0;
		extSeqNum = 0;
		iJitter = 0;
		lsr = 0;
		dlsr = 0;
		roundTripTime = 0;		
	}
	
	public String getDisplayName()
	{
		try {
			// Falls back from name to cname to the SSRC number, which has a space and the address
			// text from ByteUtils.readIpAddress added when inetAddress is set.
			String name = this.name;
			if (name == null || name.length() == 0)
			{
				name = this.cname;
				if (name == null || name.length() == 0)
				{
					name = this.ssrc + ""; // make string
					if (inetAddress != null)
					{
						name += " " + ByteUtils.readIpAddress(inetAddress.getAddress());
					}
				}
			}
			return name;
		} catch (Exception e) {
			// Any exception while building the name gives "Unknown".
			return "Unknown";
		}
	}
	
	public void updateRates()
	{
		// update rates
		if (markerBits != 0)
		{
			// A zero count skips its smoother, and none of the counters is cleared here.
			mpsRate.update(markerBits);
		}
		
		if (receivedBytes != 0) {
			// Byte counts are multiplied by 8 to give bits, so 1500 received bytes feed 12000.
			bpsRate.update(receivedBytes * 8);
		}
		if (srmBytes != 0) {
			srmRate.update(srmBytes * 8);
		}
	}
	
	private void parseToolVersion(String newvalue)
	{
		// mAudio is looked for first, and mVideo only if mAudio is absent.
		int i = newvalue.indexOf("mAudio");
		if (i < 0)
			i = newvalue.indexOf("mVideo");
		if (i < 0)
			return;
		if (toolVersion > 0.0)
			return; // already parsed
		try
		{
			// Example: "mVideo3.4-beta" leaves "3.4-beta", which splits into 3, 4 and beta and
			// gives 3.4.
			String ver = newvalue.substring(i+6); // 6 = length("mAudio")
			StringTokenizer st = new StringTokenizer(ver, "./-", false);
			if (st.countTokens() >= 2)
			{
				String v1 = st.nextToken(), v2 = st.nextToken();
				// Both branches parse the same "v1.v2" text into a double.
				if (OS.isPocketPC())
					this.toolVersion = Double.valueOf(v1 + "." + v2).doubleValue();
				else
					this.toolVersion = Double.parseDouble(v1 + "." + v2);
			}
		} catch (Exception e)
		{ }
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// With an empty indent, the text begins with a newline and has no trailing one.
		appendDescription(sb, "");
		return sb.toString();
	}		
	
	public void appendDescription(StringBuffer outString, String indent)
	{
		// Each entry is newline, indent, label and value, so nested callers can pass a deeper
		// indent.
		outString.append('\n');
		outString.append(indent);
		outString.append("SSRC: ");
		outString.append(ssrc);
		outString.append('\n');
		outString.append(indent);
		outString.append("lastRTPFormat: ");
		outString.append(lastRtpFormat);
		outString.append('\n');
		outString.append(indent);
		outString.append("markerBits: ");
		outString.append(markerBits);
		outString.append('\n');
		outString.append(indent);
		outString.append("receivedBytes: ");
		outString.append(receivedBytes);
		outString.append('\n');
		outString.append(indent);
		outString.append("srmBytes: ");
		outString.append(srmBytes);
		outString.append('\n');
		outString.append(indent);
		outString.append("max_seq: ");
		outString.append(maxSeq);
		outString.append('\n');
		outString.append(indent);
		outString.append("cycles: ");
		outString.append(cycles);
		outString.append('\n');
		outString.append(indent);
		outString.append("base_seq: ");
		outString.append(baseSeq);
		outString.append('\n');
		outString.append(indent);
		outString.append("bad_seq: ");
		outString.append(badSeq);
		outString.append('\n');
		outString.append(indent);
		outString.append("srm_seq: ");
		outString.append(srmSeq);
		outString.append('\n');
		outString.append(indent);
		outString.append("probation: ");
		outString.append(probation);
		outString.append('\n');
		outString.append(indent);
		outString.append("repaired: ");
		outString.append(repaired);
		outString.append('\n');
		outString.append(indent);
		outString.append("received: ");
		outString.append(received);
		outString.append('\n');
		outString.append(indent);
		outString.append("expected_prior: ");
		outString.append(expectedPrior);
		outString.append('\n');
		outString.append(indent);
		outString.append("received_prior: ");
		outString.append(receivedPrior);
		outString.append('\n');
		outString.append(indent);
		outString.append("transit: ");
		outString.append(transit);
		outString.append('\n');
		outString.append(indent);
		outString.append("jitter: ");
		outString.append(jitter);
		outString.append('\n');
		outString.append(indent);
		outString.append("calc_fractionlost: ");
		outString.append(calcFractionLost);
		outString.append('\n');
		outString.append(indent);
		outString.append("CNAME: ");
		outString.append(cname);
		outString.append('\n');
		outString.append(indent);
		outString.append("NAME: ");
		outString.append(name);
		outString.append('\n');
		outString.append(indent);
		outString.append("NAME_SHORT: ");
		outString.append(nameShort);
		outString.append('\n');
		outString.append(indent);
		outString.append("EMAIL: ");
		outString.append(email);
		outString.append('\n');
		outString.append(indent);
		outString.append("PHONE: ");
		outString.append(phone);
		outString.append('\n');
		outString.append(indent);
		outString.append("LOC: ");
		outString.append(loc);
		outString.append('\n');
		outString.append(indent);
		outString.append("TOOL: ");
		outString.append(tool);
		outString.append('\n');
		outString.append(indent);
		outString.append("TOOL_VERSION: ");
		outString.append(toolVersion);
		outString.append('\n');
		outString.append(indent);
		outString.append("NOTE: ");
		outString.append(note);
		outString.append('\n');
		outString.append(indent);
		outString.append("PRIV_NAME: ");
		outString.append(privName);
		outString.append('\n');
		outString.append(indent);
		outString.append("PRIV_TEXT: ");
		outString.append(privText);
		outString.append('\n');
		outString.append(indent);
		outString.append("NICK: ");
		outString.append(nick);
		outString.append('\n');
		outString.append(indent);
		outString.append("MEDIA_MEMBER: ");
		outString.append(mediaMember);
		outString.append('\n');
		outString.append(indent);
		outString.append("firstHeardFromData: ");
		outString.append(firstHeardFromData);
		outString.append('\n');
		outString.append(indent);
		outString.append("firstHeardFromControl: ");
		outString.append(firstHeardFromControl);
		outString.append('\n');
		outString.append(indent);
		outString.append("lastHeardFromSenderReport: ");
		outString.append(lastHeardFromSenderReport);
		outString.append('\n');
		outString.append(indent);
		outString.append("ntpTimeInLastSenderReport: ");
		outString.append(ntpTimeInLastSenderReport);
		outString.append('\n');
		outString.append(indent);
		outString.append("rtpTimeInLastSenderReport: ");
		outString.append(rtpTimeInLastSenderReport);
		outString.append('\n');
		outString.append(indent);
		outString.append("receivedSenderReport: ");
		outString.append(receivedSenderReport);
		outString.append('\n');
		outString.append(indent);
		outString.append("lastDataSent: ");
		outString.append(lastDataSent);
		outString.append('\n');
		outString.append(indent);
		outString.append("starved: ");
		outString.append(starved);
		outString.append('\n');
		outString.append(indent);
		outString.append("lastId: ");
		outString.append(lastId);
		outString.append('\n');
		outString.append(indent);
		outString.append("lostPackets: ");
		outString.append(lostPackets);
		outString.append('\n');
		outString.append(indent);
		outString.append("heardPackets: ");
		outString.append(heardPackets);
		outString.append('\n');
		outString.append(indent);
		outString.append("sleeping: ");
		outString.append(sleeping);
		outString.append('\n');
		outString.append(indent);
		outString.append("inetaddress: ");
		outString.append(inetAddress);
		outString.append('\n');
		outString.append(indent);
		outString.append("active_sender: ");
		outString.append(activeSender);
		outString.append('\n');
		outString.append(indent);
		outString.append("lastHeardFromReceiverReport: ");
		outString.append(lastHeardFromReceiverReport);
		outString.append('\n');
		outString.append(indent);
		outString.append("fractionlost: ");
		outString.append(fractionLost);
		outString.append('\n');
		outString.append(indent);
		outString.append("cumpacketlost: ");
		outString.append(cumPacketLost);
		outString.append('\n');
		outString.append(indent);
		outString.append("calc_cumpacketlost: ");
		outString.append(calcCumPacketLost);
		outString.append('\n');
		outString.append(indent);
		outString.append("extseqnum: ");
		outString.append(extSeqNum);
		outString.append('\n');
		outString.append(indent);
		outString.append("ijitter: ");
		outString.append(iJitter);
		outString.append('\n');
		outString.append(indent);
		outString.append("LSR: ");
		outString.append(lsr);
		outString.append('\n');
		outString.append(indent);
		outString.append("DLSR: ");
		outString.append(dlsr);
		outString.append('\n');
		outString.append(indent);
		outString.append("roundTripTime: ");
		outString.append(roundTripTime);
		outString.append('\n');
		outString.append(indent);
		outString.append("bpsRate: ");
		// The three smoothers must be non-null here, which every constructor ensures.
		outString.append(bpsRate.getValue());
		outString.append('\n');
		outString.append(indent);
		outString.append("mpsRate: ");
		outString.append(mpsRate.getValue());
		outString.append('\n');
		outString.append(indent);
		outString.append("srmRate: ");
		outString.append(srmRate.getValue());
		outString.append('\n');
		outString.append(indent);
		outString.append("ourself: ");
		outString.append(ourself);
		outString.append('\n');
		outString.append(indent);
		outString.append("moderatorRole: ");
		outString.append(moderatorRole);
	}

	public static final void printArguments(String[] args)
	{
		// Prints each argument with its index, one per line.
		for (int i = 0; i < args.length; i++)
			System.out.println("Argument " + i + " = " + args[i]);
	}
}
