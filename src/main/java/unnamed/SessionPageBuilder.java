/*
 * Builds HTML pages about sessions held in SessionDescription objects. An instance gathers a list
 * page: the constructor seeds htmlBuffer with a header and opens a list, addSessionItem appends
 * one list item per session and counts it, and appendFooter or finish merges the list and a count
 * line into htmlBuffer for getHtml to return. The static methods build a whole single-session
 * page, with buildSessionPage calling appendSessionTimes, appendMediaTable, algorithmName and
 * linkifyUrls. Text taken from a description passes through escapeTags before it reaches the
 * markup. All visible labels come from message bundles that are read once, when the class is
 * loaded.
 */
package unnamed;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class SessionPageBuilder
{
    /**
     * Each label is filled once by the static initializer below. A key missing from the bundle
     * makes getString throw MissingResourceException, which makes class initialization fail and
     * leaves the class unusable.
     */
    private final static String publicSessionsHeader, privateSessionsHeader, currentSessionHeader, portalsHeader, 
	oneSessionUpdated, manySessionsUpdated, currentlyAvailableSessionsHeader, storedSessionsMessage, 
	storedSessionsHeader, clickToJoinMessage, noSessionMessage, sessionInfoMessage, sessionInfoHeader, 
	joinSessionHeader, joinSessionAllMediaButtonName, sessionDescHeader,
	externalReferencesHeader, contactInfoHeader, emailHeader, 
	phoneHeader, sessionActiveHeader, sessionBandwidthLimit, 
	applicationBandwidthLimit, conferenceBandwidthLimit, 
	mediaConnectionsHeader, portalInformationHeader, announcedUsingHeader, 
	lastHeardFromHeader, lastHeardFromMessage, lastHeardFromUnknownMessage,
	lastHeardFromLocalMessage, 
	bwLimitCellHeader, mediaCellHeader, encodingCellHeader, addressCellHeader, 
	encryptionCellHeader, joinCellHeader, joinSessionSelectedMediaButtonName, 
	permSessionMessage, activeUntilMessage, activeFromMessage, activeDuringMessage,
	moreInfoHeader, detailedInfoHeader, invalidSpec;
    private final static String algorithmNameDes, algorithmNameNone;
    private final static String joinLinkText, infoLinkText;

    /**
     * Mutable and static, so a value set by setLogo applies to every page built afterwards, from
     * any instance.
     */
    private static String logoHtml = "<A HREF=\"http://www.exampleco.example/\"><IMG SRC=\"/images/exampleco_logo_100_green.gif\" BORDER=0 ALIGN=\"middle\" WIDTH=100 HEIGHT=84></A>";
    /**
     * buildSessionPage writes this before logoHtml and then appends a closing "</A>".
     */
    private static String logoLinkOpen = "<A HREF=\"http://www.exampleco.example/\">";

    /**
     * After this call, buildSessionPage emits the given markup with no opening anchor in front of
     * it. notInSessionPage only ever uses logoHtml.
     */
    public static void setLogo(String logl) {
	logoHtml = logl;
	logoLinkOpen = "";
    }

    static {
        // Runs once, at class load, before any constructor or static method can use the labels.
        ResourceBundle messages = Messages.getBundle();
	ResourceBundle algorithms = Messages.getBundle();
	
	joinLinkText = messages.getString("joinLinkText");
	infoLinkText = messages.getString("infoLinkText");
	
	algorithmNameDes = algorithms.getString("algorithmNameDes");
	algorithmNameNone = algorithms.getString("algorithmNameNone");
	
	publicSessionsHeader= messages.getString("publicSessionsHeader");
	privateSessionsHeader = messages.getString("privateSessionsHeader");
	currentSessionHeader = messages.getString("currentSessionHeader");
	portalsHeader = messages.getString("portalsHeader");
	oneSessionUpdated = messages.getString("oneSessionUpdated");
	manySessionsUpdated = messages.getString("manySessionsUpdated");
	currentlyAvailableSessionsHeader = messages.getString("currentlyAvailableSessionsHeader");
	storedSessionsMessage = messages.getString("storedSessionsMessage");
	storedSessionsHeader = messages.getString("storedSessionsHeader");
	clickToJoinMessage = messages.getString("clickToJoinMessage");
	noSessionMessage = messages.getString("noSessionMessage");
	sessionInfoMessage = messages.getString("sessionInfoMessage");
	sessionInfoHeader = messages.getString("sessionInfoHeader");
	joinSessionHeader = messages.getString("joinSessionHeader");
	joinSessionAllMediaButtonName = messages.getString("joinSessionAllMediaButtonName");
	sessionDescHeader = messages.getString("sessionDescHeader");
	externalReferencesHeader = messages.getString("externalReferencesHeader");
	contactInfoHeader = messages.getString("contactInfoHeader");
	emailHeader = messages.getString("emailHeader");
	phoneHeader = messages.getString("phoneHeader");
	sessionActiveHeader = messages.getString("sessionActiveHeader");
	sessionBandwidthLimit = messages.getString("sessionBandwidthLimit");
	applicationBandwidthLimit = messages.getString("applicationBandwidthLimit");
	conferenceBandwidthLimit = messages.getString("confecerenceBandwidthLimit");
	mediaConnectionsHeader = messages.getString("mediaConnectionsHeader");
	portalInformationHeader = messages.getString("portalInformationHeader");
	announcedUsingHeader = messages.getString("announcedUsingHeader");
	lastHeardFromHeader = messages.getString("lastHearedFromHeader");
	lastHeardFromMessage = messages.getString("lastHearedFromMessage");
	lastHeardFromUnknownMessage = messages.getString("lastHearedFromUnknownMessage");
	lastHeardFromLocalMessage = messages.getString("lastHearedFromLocalMessage");
	bwLimitCellHeader = messages.getString("bwLimitCellHeader");
	mediaCellHeader = messages.getString("mediaCellHeader");
	encodingCellHeader = messages.getString("encodingCellHeader");
	addressCellHeader = messages.getString("addressCellHeader");
	encryptionCellHeader = messages.getString("encryptionCellHeader");
	joinCellHeader = messages.getString("joinCellHeader");
	joinSessionSelectedMediaButtonName = messages.getString("joinSessionSelectedMediaButtonName");
	permSessionMessage = messages.getString("permSessionMessage");
	activeUntilMessage = messages.getString("activeUntilMessage");
	activeFromMessage = messages.getString("activeFromMessage");
	activeDuringMessage = messages.getString("activeDuringMessage");
	moreInfoHeader = messages.getString("moreInfoHeader");
	detailedInfoHeader = messages.getString("detailedInfoHeader");
	invalidSpec = messages.getString("invalidSpec");
    }
    
    /**
     * Mode values for navigationBar. Callers in this class pass -1 when no mode applies.
     */
    public static final int MODE_PUBLIC = 0;
    public static final int MODE_PRIVATE = 1;
    public static final int MODE_PORTAL = 2;
    public static final int MODE_CURRENT = 3;
    
    /**
     * htmlBuffer holds the whole page. sessionListBuffer collects list items until appendFooter
     * copies them into htmlBuffer.
     */
    private StringBuffer htmlBuffer;
    private StringBuffer sessionListBuffer;
    /**
     * Counts addSessionItem calls. The footer prints it and uses it to choose between the singular
     * and plural message.
     */
    private int sessionCount = 0;
    /**
     * Selects which footer appendFooter writes: the stored-sessions variant or the live,
     * time-stamped variant.
     */
    private boolean storedSessions = false;

    public final static String[] mediaTypes = new String[] {
	"mPlayer", "audio", "video", "mdesk"
    };

    public final static String[] logoFiles = new String[] {
	"exampleco_logo_100_green.gif"
    };
    
    /**
     * Used by buildJoinBox to build player links and by appendSessionEntry to trim the session
     * string.
     */
    public final static String HTML_EXTENSION = ".html";
    
    /**
     * Start a session list page with the given header.
     */
    public SessionPageBuilder(String header, boolean storedSessions) {
	this.storedSessions = storedSessions;
	// The initial capacity is only a hint; the buffer grows if the page is longer.
	htmlBuffer = new StringBuffer(102400);
	htmlBuffer.append(header);
	sessionListBuffer = new StringBuffer(2048);
	// The matching "</UL>" is written only by appendFooter, so the list stays open until then.
	sessionListBuffer.append("<UL>\n");
	sessionCount = 0;
    }

    /**
     * Start a session list page with the given header.
     */
    public SessionPageBuilder(String header) {
	// Same setup as the two-argument constructor, with storedSessions fixed to false.
	htmlBuffer = new StringBuffer(102400);
	htmlBuffer.append(header);
	sessionListBuffer = new StringBuffer(2048);
	sessionListBuffer.append("<UL>\n");
	sessionCount = 0;
	this.storedSessions = false;
    }

    /**
     * Finishes the buffer, adding the footer information.
     */

    public void finish() {
	// Call this once, before getHtml. Each call to appendFooter appends the list again.
	appendFooter(true);
    }
    
    /**
     * Append footer information to the html buffer
     */
    
    public void appendFooter(boolean finish) {
	// append footer information
	if (!storedSessions) {
	    // Live variant. The message receives two arguments: the session count and the current
	    // time, formatted with a short date and a long time.
	    String numSessions = "";
	    Vector holders = new Vector();
	    holders.add(new Integer(sessionCount));
	    holders.add(Messages.formatDate(new Date(), DateFormat.SHORT, DateFormat.LONG));
	    
	    // Zero counts as singular too. A count of 3, for example, selects manySessionsUpdated with
	    // the arguments {3, now}.
	    if (sessionCount <= 1) {
		numSessions = Messages.format(oneSessionUpdated, holders);
	    } else {
		numSessions = Messages.format(manySessionsUpdated, holders);
	    }

	    htmlBuffer.append(numSessions);
	    htmlBuffer.append("<BR></BR>");
	    htmlBuffer.append(currentlyAvailableSessionsHeader);
	    htmlBuffer.append(sessionListBuffer
				     .toString())
		.append("</UL>");
	} else {
	    // Stored variant. The count is the only argument, and the list text is passed as the
	    // argument of storedSessionsHeader, so that template decides where the list appears.
	    String sessionsStored = Messages.format(storedSessionsMessage, (sessionCount));
	    htmlBuffer.append(sessionsStored);
	    htmlBuffer.append("<BR></BR>");
	    sessionsStored = Messages.format(storedSessionsHeader, sessionListBuffer.toString());
	    htmlBuffer.append(sessionsStored).append("</UL>");
	}

	// With finish false the document stays open, and the caller can append more markup before
	// closing it.
	if (finish) {
	    htmlBuffer.append("\n" + "</BODY>" + "\n" + "</HTML>" + "\n");
	}
    }

    public void addSessionItem(SessionEntry se, String addr) {
	// The session's origin address is escaped and used in both paths, "/join/" and "/info/". The
	// session name is escaped as the item's text.
	sessionListBuffer.append("<LI><A HREF=\"/join/" + escapeTags(se.session.getOriginAddress()) + "\"><SMALL>" + joinLinkText + "</SMALL></A>&nbsp;&nbsp;<A HREF=\"/info/").append(escapeTags(se.session.getOriginAddress())).append("\"><SMALL>" + infoLinkText + "</SMALL></A> - ").append(escapeTags(se.session.sessionName)).append("</LI>\n");
	sessionCount++;
    }
    
    /**
     * Build a join box for the session.
     */

    public String buildJoinBox(SessionDescription sd, String session) {
	// With no media descriptions the join box is empty.
	if (sd.mediaDescriptions != null && sd.mediaDescriptions.length != 0) {
	    String rtPlayerLinks = "";
	    String rtPlayerHeader = "";
	    // Drops the last four characters, so "talk.sdp" becomes "talk" and the link points to
	    // "talk.html". A string shorter than four characters throws
	    // StringIndexOutOfBoundsException.
	    String sessFile = session.substring(0, session.length() - ".sdp".length());
	    if (sd.mediaDescriptions.length >= 1) {
		rtPlayerLinks +=
		    "<TD ALIGN=CENTER><A HREF=\"" + escapeTags(sessFile) + SessionPageBuilder.HTML_EXTENSION +
		    "\">" + "<IMG SRC=\"/images/mPlayer.jpg\"" + " ALIGN=\"center\"></A></TD>" + "\n";
		rtPlayerHeader += "<TD ALIGN=center><B>ExampleCo</B></TD>" + "\n";
	    }
	    
	    // Assembles a definition-list entry that holds a borderless table: one row with the player
	    // link and one row with its caption.
	    String jnbx = "<BR><DT><I><B>" + clickToJoinMessage + "</B></I></DT>" + "\n" + "<DD>" + "\n";
	    jnbx += "<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=5>" + "\n" + "<TR>" + "\n"
		+ rtPlayerLinks + "<TR>" + "\n" + rtPlayerHeader + "\n";
	    jnbx += "</TABLE></DD>" + "\n";
	    return jnbx;
	}
	
	return "";
    }
    
    /**
     * Return the HTML page that tells the user that
     * he is not currently in a session.
     */
    public static String notInSessionPage() {
	// A complete standalone page. emptyNavigation contributes an empty string here.
	return "<HTML>" + "\n" + "<HEAD>" + "\n" + "<TITLE>" + noSessionMessage +
	    "</TITLE>" + "\n" + "</HEAD>" + "\n" + "\n" +
	    "<BODY>" + "\n" + "<CENTER>" + logoHtml + "<BR></BR>" +
	    emptyNavigation(-1, false) +
	    "<P>" + "\n" + "<FONT SIZE=\"+3\"><B>Currently not in a session.</B><BR></BR></FONT></P>" + "\n" + "</CENTER>" + "\n" + "</BODY>" + "\n" + "</HTML>" + "\n";
    }

    
    /**
     * Return an HTML page describing the session.
     */
    
    public static String sessionPage(SessionEntry se) {
	// The non-joined view with preferences allowed: it shows the join button and the per-media
	// checkbox form.
	return buildSessionPage(se, false, true);
    } 


    /**
     * With join set, the page shows the session the user is currently in. It then omits the join
     * form, renders the media table without checkboxes, and passes MODE_CURRENT to the navigation.
     * Sections are appended in page order, and the HTML is closed at the end.
     */
    public static String buildSessionPage(SessionEntry se,
					  boolean join,
					  boolean prefsAllowed) {
	StringBuffer sb = new StringBuffer(400);
	SessionDescription sd = se.session;

	// HEAD part
	String tmp = Messages.format(sessionInfoMessage, escapeTags(sd.sessionName));

	sb.append("<HTML>" + "\n" + "<HEAD>" + "\n" + "<TITLE>" + tmp);
	sb.append("</TITLE>" + "\n" + "</HEAD>" + "\n" + "\n" + "<BODY>" + "\n");

	// information
	String infoMsg = Messages.format(sessionInfoHeader, escapeTags(sd.sessionName));
	sb.append("<CENTER>" + "\n").append(logoLinkOpen).append(logoHtml).append("</A><BR></BR>" +
							 "<FONT SIZE=\"+3\"><B>" + infoMsg);
	sb.append("</B></FONT><BR></BR>");
	sb.append(emptyNavigation((join ? MODE_CURRENT : -1), prefsAllowed));
	sb.append("</CENTER>" + "\n" + "<P>" + "\n" + "<DL>" + "\n");

	// Requires mediaDescriptions to be non-null. This test dereferences the array directly,
	// whereas appendMediaTable checks it for null first.
	if (sd.mediaDescriptions.length >= 1 && !join && "ExampleCo" != null) {
	    // at least one media stream
	    sb.append("<P><DT><B>" + joinSessionHeader + "</B></DT>" + "\n" + "<DD>");
	    sb.append("<FORM METHOD=GET ACTION=\"/join/" + escapeTags(sd.getOriginAddress()) + "\">" + "\n");
	    sb.append("<INPUT TYPE=\"submit\" VALUE=\"" + joinSessionAllMediaButtonName).append("\">");
	    sb.append("\n" + "</FORM>");
	    sb.append("</DD>" + "\n" + "</P>" + "\n");
	}
	
	// linkifyUrls escapes every token itself, so the raw information text is passed in here.
	if (sd.information != null) {
	    // information section
	    sb.append("<P><DT><B>" + sessionDescHeader + "</B></DT>" + "\n" + "<DD>");
	    sb.append(SessionPageBuilder.linkifyUrls(sd.information));
	    sb.append("</DD>" + "\n" + "</P>" + "\n");
	}
    
	if (sd.uri != null) {
	    // The URL object is built only to validate the string. A MalformedURLException drops the
	    // whole external-reference section without any message.
	    try {
		URL url = new URL(sd.uri);
		// uri section
		sb.append("<P><DT><B>" + externalReferencesHeader + "</B></DT>" + "\n" + "<DD>");
		sb.append("<A HREF=\"").append(escapeTags(sd.uri)).append("\">");
		sb.append(escapeTags(sd.uri)).append("</A>");
		sb.append("</DD>" + "\n" + "</P>" + "\n");
	    } catch (Exception e) {
		// bad url, just ignore
	    }
	}
    
	// contact information section
	sb.append("<P><DT><B>" + contactInfoHeader + "</B></DT>" + "\n");
	// Each address opens its own DD, and a single "</DD>" follows the loop. An empty or null array
	// emits only the header.
	if (sd.emails != null && sd.emails.length > 0) {
	    // at least one email contact
	    for (int i = 0, n = sd.emails.length; i < n; i++) {
		tmp = Messages.format(emailHeader, escapeTags(sd.emails[i]));
		sb.append("<DD>" + tmp)
		    .append("<BR></BR>" + "\n");
	    }
	    sb.append("</DD>" + "\n");
	}
	if (sd.phones != null && sd.phones.length > 0) {
	    // at least one phone contact
	    for (int i = 0, n = sd.phones.length; i < n; i++) {
		tmp = Messages.format(phoneHeader, escapeTags(sd.phones[i]));
		sb.append("<DD>" + tmp)
		    .append("<BR></BR>" + "\n");
	    }
	    sb.append("</DD>" + "\n");
	}
	sb.append("</P>" + "\n");
    
	// session active section
	sb.append("<P><DT><B>" + sessionActiveHeader + "</B></DT>" + "\n");
	appendSessionTimes(sd, sb);
	sb.append("</P>" + "\n");
   
	Bandwidth bwInfo = sd.bandwidthInfo;
	// intern() makes the == comparisons against the literals valid. Only types "AS" and "CT"
	// produce a section; any other type, or null bwInfo, skips it.
	if (bwInfo != null &&
	   (bwInfo.type.intern() == "AS" || bwInfo.type.intern() == "CT")
	    )
	{
	    // session bandwidth limit section
	    sb.append("<P><DT><B>" + sessionBandwidthLimit + "</B></DT>" + "\n")
		.append("<DD>");
		
	    if (bwInfo.type.intern() == "AS")
		sb.append(Messages.format(applicationBandwidthLimit, (bwInfo.bandwidth)));
	    else
		sb.append(Messages.format(conferenceBandwidthLimit, (bwInfo.bandwidth)));
	    
	    sb.append("</DD>" + "\n" + "</P>" + "\n");
	}
    
	// Portal Information
	String tmp1 = sd.getAttribute("portalinfo");
	if (tmp1 != null) {
	    sb.append("<P><DT><B>");
	    sb.append(portalInformationHeader);
	    sb.append("</B></DT>" + "\n" + "<DD>");
		sb.append(escapeTags(tmp1));
		sb.append("</DD>" + "\n" + "</P>" + "\n");
	}
	
	// media connections section
	sb.append("<P><DT><B>" + mediaConnectionsHeader + "</B></DT>" + "\n");
	appendMediaTable(sd, sb, join);
	sb.append("</P>" + "\n");
    
	// tool and last heard from section
	if (se.dirty) {
	    String[] tools =
		SessionDescription.filterAttributes(sd.attributes, "tool");
	    // Shows the text after the fifth character of the first "tool" attribute. The length test
	    // requires more than five characters, so the shown text is never empty.
	    if (tools != null && tools.length > 0 &&
		tools[0] != null && tools[0].length() > 5) 
		{
		    sb.append("<P><DT><B>" + announcedUsingHeader + "</B></DT>" + "\n" + "<DD>").append(
												escapeTags(tools[0].substring(5))).append("</DD>" + "\n" + "</P>" + "\n");
		}

	    // last heard from
	    sb.append("<P><DT><B>" + lastHeardFromHeader + "</B></DT>" + "\n" + "<DD>");
	    // The branches are tried in order: a known host, then a persistent entry, then unknown.
	    // Every variant is stamped with the current time at page build, not with a stored time.
	    if (se.host != null) {
		Vector holders = new Vector();
		holders.add(se.host);
		holders.add(Messages.formatDate(new Date(), DateFormat.SHORT, DateFormat.LONG));
		tmp = Messages.format(lastHeardFromMessage, (holders));
	    } else if (se.persistent) {
		tmp = Messages.format(lastHeardFromLocalMessage, Messages.formatDate(new Date(), DateFormat.SHORT, DateFormat.LONG));
	    } else {
		tmp = Messages.format(lastHeardFromUnknownMessage, Messages.formatDate(new Date(), DateFormat.SHORT, DateFormat.LONG));
	    }
	    sb.append(tmp + "</DD>" + "\n" + "</P>" + "\n");
	}
    
	// close description and end
	sb.append("</DL>" + "\n" + "</P>" + "\n" + "</BODY>" + "\n" + "</HTML>" + "\n");
	return sb.toString();
    }

    /**
     * Writes one DD holding the media table. When join is false, the table is wrapped in a GET
     * form whose checkboxes pick which media to join. A null or empty media array writes nothing.
     */
    public static void appendMediaTable(SessionDescription sd,
					StringBuffer sb,
					boolean join)
    {
	if (sd.mediaDescriptions != null && 
	    sd.mediaDescriptions.length > 0) 
	    {
		String hdr = "";
		String contents = "";
		// enckey adds one extra column to the header and to every row. Rows of media without a
		// mediaSource get a blank cell, so the columns stay aligned.
		boolean enckey = false;
	    
		// check whether any media carries an entry for the extra column
		for (int i = 0; i < sd.mediaDescriptions.length; i++) {
		    if (sd.mediaDescriptions[i].mediaSource != null) {
			enckey = true;
			break;
		    }
		}
	    
		for (int i = 0; i < sd.mediaDescriptions.length; i++) {
		    // The first whitespace-separated token of the media line is the media type. An empty
		    // or blank line makes nextToken throw NoSuchElementException.
		    StringTokenizer st = new StringTokenizer(sd.mediaDescriptions[i].mediaLine);
		    String media = st.nextToken();
		    
		    // media URL
		    String url[] = SessionDescription.getMediaAddress(sd, i, false);
		    
		    // media format
		    String format = SessionDescription.getMediaFormat(sd, i);
		    
		    // encryption algorithm
		    String alg = escapeTags(algorithmName(sd, sd.mediaDescriptions[i]));
		    // The cell shows mediaSource.bandwidth under the bwLimitCellHeader column.
		    String encCell = "";
		    if (enckey) {
			if (sd.mediaDescriptions[i].mediaSource != null) {
			    encCell = "<TD>" + escapeTags(String.valueOf(sd.mediaDescriptions[i].mediaSource.bandwidth)) + "</TD>";
			} else {
			    encCell = "<TD>&nbsp;</TD>";
			}
		    }
		    
		    // Each checkbox is named after the escaped media line and is checked by default. A GET
		    // submit sends name=on only for boxes still checked, together with the hidden
		    // selectmedia field.
		    if (!join) {
			contents +=
			    "<TR>" +
			    "<TD><INPUT TYPE=\"checkbox\" NAME=\"" + escapeTags(sd.mediaDescriptions[i].mediaLine) + "\" VALUE=\"on\" CHECKED></TD>" +
			    "<TD>" + escapeTags(media) + "</TD>" +
			    "<TD>" + escapeTags(format) + "</TD>" +
			    "<TD>" + escapeTags(url[0]) + "/" + escapeTags(url[1]) + "/" + escapeTags(url[2]) + "</TD>" +
			    "<TD>" + alg + "</TD>" +
			    encCell +
			    "</TR>" +
			    "\n";
		    } else {
			contents +=
			    "<TR>" +
			    "<TD>" + escapeTags(media) + "</TD>" +
			    "<TD>" + escapeTags(format) + "</TD>" +
			    "<TD>" + escapeTags(url[0]) + "/" + escapeTags(url[1]) + "/" + escapeTags(url[2]) + "</TD>" +
			    "<TD>" + alg + "</TD>" +
			    encCell +
			"</TR>" +
			"\n";
		    }
		}
	    
		String enccell = "";
		if (enckey) {
		    enccell = "<TH><B>" + bwLimitCellHeader + "</B></TH>";
		}
		
		// The header must have the same column count as the rows built above. The join-checkbox
		// column appears in both only when join is false.
		if (!join) {
		    hdr = 
			"<TR><TH><B>" + joinCellHeader +
			"</B></TH><TH><B>" + mediaCellHeader +
			"</B></TH>" +
			"<TH><B>" + encodingCellHeader +
			"</B></TH>" +
			"<TH><B>" + addressCellHeader +
			"</B></TH><TH><B>" + encryptionCellHeader +
			"</B></TH>"
			+ enccell + 
			"</TR>" +
			"\n";
		} else {
		    hdr = 
			"<TR><TH><B>" + mediaCellHeader +
			"</B></TH>" +
			"<TH><B>" + encodingCellHeader +
			"</B></TH>" +
			"<TH><B>" + addressCellHeader +
			"</B></TH><TH><B>" + encryptionCellHeader +
			"</B></TH>"
			+ enccell + 
			"</TR>" +
			"\n";
		}
	    
		sb.append("<DD>");

		// The form opens before the table and closes after the submit button, so the checkboxes
		// and the hidden field are submitted together.
		if (!join) {
		    sb.append("<FORM METHOD=GET ACTION=\"/join/" + escapeTags(sd.getOriginAddress()) + "\">" + "\n");
		    sb.append("<INPUT TYPE=\"hidden\" NAME=\"selectmedia\" VALUE=\"true\">" + "\n");
		}
	    
		sb.append("<TABLE BORDER=2 CELLSPACING=0 CELLPADDING=5>" + "\n");
		sb.append(hdr).append(contents);
		sb.append("</TABLE>" + "\n");

		if (!join) {
		    sb.append("<P></P>" + "\n" + "<INPUT TYPE=\"submit\" VALUE=\"" + joinSessionSelectedMediaButtonName + "\">" + "\n");
		    sb.append("</FORM>" + "\n");
		}

		sb.append("</DD>" + "\n");
	    }
    }   
    
    /**
     * Always builds the checkbox form variant. Its rows carry join, media, format and address
     * cells only, with no encryption or bandwidth cell.
     */
    private static void appendJoinMediaTable(SessionDescription sd, StringBuffer sb) {
	if (sd.mediaDescriptions != null && 
	    sd.mediaDescriptions.length > 0) 
	    {
		String hdr = "";
		String contents = "";
	    
		for (int i = 0; i < sd.mediaDescriptions.length; i++) {
		    StringTokenizer st = new StringTokenizer(sd.mediaDescriptions[i].mediaLine);
		    String media = st.nextToken();
		    
		    // media URL
		    String url[] = SessionDescription.getMediaAddress(sd, i, false);
		    
		    // media format
		    String format = SessionDescription.getMediaFormat(sd, i);
		    
		    contents +=
			"<TR>" +
			"<TD><INPUT TYPE=\"checkbox\" NAME=\"" + escapeTags(sd.mediaDescriptions[i].mediaLine) + "\" VALUE=\"on\" CHECKED></TD>" +
			"<TD>" + escapeTags(media) + "</TD>" +
			"<TD>" + escapeTags(format) + "</TD>" +
			"<TD>" + escapeTags(url[0]) + "/" + escapeTags(url[1]) + "/" + escapeTags(url[2]) + "</TD>" +
			"</TR>" +
			"\n";
		}
	    
		hdr = 
		    "<TR><TH><B>" + joinCellHeader +
		    "</B></TH><TH><B>" + mediaCellHeader +
		    "</B></TH>" +
		    "<TH><B>" + encodingCellHeader +
		    "</B></TH>" +
		    "<TH><B>" + addressCellHeader +
		    "</B></TH></TR>" +
		    "<TH><B>" + encryptionCellHeader + "</B></TH>" +
		    "\n";
	    
		sb.append("<DD>");

		sb.append("<FORM METHOD=GET ACTION=\"/join/" + escapeTags(sd.getOriginAddress()) + "\">" + "\n");
		sb.append("<INPUT TYPE=\"hidden\" NAME=\"selectmedia\" VALUE=\"true\">" + "\n");
		sb.append("<TABLE BORDER=2 CELLSPACING=0 CELLPADDING=5>" + "\n");
		sb.append(hdr).append(contents);
		sb.append("</TABLE>" + "\n" + "<P></P>" + "\n");
		sb.append("<INPUT TYPE=\"submit\" VALUE=" + joinSessionSelectedMediaButtonName + ">" + "\n");
		sb.append("</FORM>");
		sb.append("</DD>" + "\n");
	    }
    }
    

    /**
     * Each times entry is "start end", split at the first space. An entry without a space makes
     * substring(0, -1) throw, and a non-numeric part makes parseLong throw NumberFormatException.
     * Each nonzero pair becomes a table row. The first pair containing a zero discards any rows
     * already collected, writes a single message and ends the loop.
     */
    public static void appendSessionTimes(SessionDescription sd, StringBuffer sb) {
	Vector v = new Vector();
	for (int i = 0; i < sd.times.length; i++) {
        long start = 0;
	    long end = 0;
	    String tmp = null;
	    long tt = 0;
	    int idx = sd.times[i].indexOf(' ');
	    // Converts the stored seconds to the epoch milliseconds that Date expects: subtract the
	    // offset, then multiply by 1000. A value of 2208988800 therefore gives Date(0).
	    start = Long.parseLong(sd.times[i].substring(0, idx).trim());
	    end = Long.parseLong(sd.times[i].substring(idx + 1).trim());
	    
	    if (start == 0 || end == 0) {
		v.removeAllElements();
		// "0 0" gives the permanent message. "0 e" gives active-until e, and "s 0" gives
		// active-from s.
		if (start == 0 && end == 0) {
		    // permanent session
		    sb.append("<DD>" + permSessionMessage + "</DD>");
		} else if (start == 0) {
		    // active untill...
		    tmp = Messages.formatDate(new Date((end - 2208988800L) * 1000),
								   DateFormat.SHORT, DateFormat.SHORT);
		    String tmp1 = Messages.format(activeUntilMessage, tmp);
		    sb.append("<DD>" + tmp1 + "</DD>");
		} else {
		    // active from...
		    tmp = Messages.formatDate(new Date((start - 2208988800L) * 1000),
								   DateFormat.SHORT, DateFormat.SHORT);
		    String tmp1 = Messages.format(activeFromMessage, tmp);
		    sb.append("<DD>" + tmp1 + "</DD>");
		}
		break; // skip table
	    }
	   
	    tmp = Messages.formatDate(new Date((start - 2208988800L) * 1000),
							   DateFormat.SHORT, DateFormat.SHORT);
	    tmp = "<TR><TD><B><I>" + tmp + "</I></B></TD>" +
		"<TD>&nbsp;&nbsp;-&nbsp;&nbsp;</TD>";
	    tmp += "<TD><B><I>" + Messages.formatDate(new Date((end - 2208988800L) * 1000),
							   DateFormat.SHORT, DateFormat.SHORT) + "</I></B></TD>" +
		"</TR>" + "\n";
	    v.addElement(tmp);
	}
    	
	// The table appears only when every pair seen was nonzero. With an empty times array nothing
	// is written at all.
	if (!v.isEmpty()) {
	    // active during section
	    sb.append("<DD>" + activeDuringMessage + "<BR></BR>" + "\n" + "<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>" + "\n");
	    for (int i = 0; i < v.size(); i++) {
		sb.append(v.elementAt(i));
	    }
	    sb.append("</TABLE></DD>" + "\n");
	}
    }

    /**
     * Appends to the caller's buffer, not to htmlBuffer, and does not change sessionCount. The
     * detailed-info link uses sessFile, and the join box is added only when session is non-null.
     */
    public void appendSessionEntry(SessionEntry se, String session, StringBuffer sb) 
    {	
	String sessFile;
	SessionDescription sd = se.session;
	
	if (session != null) {
	    // Keeps the text after the first nine characters and drops the last four. A string too
	    // short for that throws StringIndexOutOfBoundsException.
	    sessFile = session.substring(9, session.length() - HTML_EXTENSION.length() + 1);
	} else
	    sessFile = "/" + sd.getOriginAddress();
	    
	// The anchor is named by the escaped origin address, so the page can link to this entry by
	// fragment.
	sb.append("<HR>")
	    .append("<A NAME=\"")
	    .append(escapeTags(sd.getOriginAddress()))
	    .append("\">"
		    + "\n" + "<STRONG>" + escapeTags(sd.sessionName) + "</STRONG>"
		    + "\n" + "<DL>");
			  
	// add information
	sb.append("<DT><B>" + sessionDescHeader + "</B></DT>" + "\n" + "<DD>");
	if (sd.information != null) {
	    sb.append(SessionPageBuilder.linkifyUrls(sd.information));
	}
	if (sd.uri != null) {
	    try {
		URL url = new URL(sd.uri);
		// As in buildSessionPage, new URL only validates the string, and a malformed URI omits the
		// link.
		sb.append(" (<A HREF=\"").append(escapeTags(sd.uri)).append("\">" + moreInfoHeader + "</A>) ");
	    } catch (Exception e) {
		// bad url, just ignore
	    }
	}
	sb.append(" (<A HREF=\"/info" + escapeTags(sessFile) + "\">" + detailedInfoHeader + "</A>)");
	sb.append("</DD>" + "\n");
			 
	// add contact information
	sb.append("<DT><B>" + contactInfoHeader + "</B></DT>" + "\n");
    
	if (sd.emails != null && sd.emails.length > 0) {
	    for (int i = 0, n = sd.emails.length; i < n; i++) {
		String tmp = Messages.format(emailHeader, escapeTags(sd.emails[i]));
		sb.append("<DD>" + tmp)
		    .append("<BR></BR>" + "\n");
	    }
	    sb.append("</DD>");
	}
    	
	if (sd.phones != null && sd.phones.length > 0) {
	    // at least one phone contact
	    for (int i = 0, n = sd.phones.length; i < n; i++) {
		String tmp = Messages.format(phoneHeader, escapeTags(sd.phones[i]));
		sb.append("<DD>" + tmp + "<BR></BR>" + "\n");
	    }
	    sb.append("</DD>");
	}
	if (session != null) {
	    sb.append(buildJoinBox(sd, session));
	}
    
    	sb.append("</DL>");
    }
	
    
    /**
     * Returns what has been appended so far. It neither adds the footer nor closes the document.
     */
    public String getHtml() {
	return htmlBuffer.toString();
    }
    
    /**
     * null is returned as is. Escaping the five characters lets values sit in element text and in
     * single- or double-quoted attributes. Existing entities are escaped again: "&lt;" becomes
     * "&amp;lt;".
     */
    public static String escapeTags(String val) {
	if (val == null) {
	    return val;
	}
	StringBuffer escapedVal = new StringBuffer(val.length());
	for (int i = 0; i < val.length(); i++) {
	    char c = val.charAt(i);
	    switch (c) {
	    case '<': escapedVal.append("&lt;"); break;
	    case '>': escapedVal.append("&gt;"); break;
	    case '&': escapedVal.append("&amp;"); break;
	    case '"': escapedVal.append("&quot;"); break;
	    case '\'': escapedVal.append("&#39;"); break;
	    default: escapedVal.append(c);
	    }
	}
	return escapedVal.toString();
    }
	
    
    /**
     * Keeps a non-letter first or last character outside the generated link, so "(abc)" becomes
     * "(" + a link to "abc" + ")". Digits count as non-letters, so "x1" links "x" and leaves "1"
     * after it. The text is not escaped. An empty string throws, and a one-character string that
     * is not a letter makes substring(1, 0) throw.
     */
    public static String linkifyEdges(String str) {
	int len = str.length();
	boolean startNonW = false;
	boolean endNonW = false;
	
	// check first character
	char firstChar = str.substring(0, 1).toLowerCase().charAt(0);
	if (firstChar < 'a' || firstChar > 'z') {
	    startNonW = true;
	}
	
	// check last character
	char lastChar = str.substring(len-1, len).toLowerCase().charAt(0);
	if (lastChar < 'a' || lastChar > 'z') {
	    endNonW = true;
	}
	
	if (startNonW == false && endNonW == false) {
	    return "<A HREF=\"" + str + "\">" + str + "</A>";
	} else if (startNonW == true && endNonW == false) {
	    return str.substring(0, 1) + "<A HREF=\"" + str.substring(1, len) + "\">" + str.substring(1, len) + "</A>";
	} else if (startNonW == false && endNonW == true) {
	    return "<A HREF=\"" + str.substring(0, len-1) + "\">" + str.substring(0,len-1) + "</A>" + str.substring(len-1, len);
	} else if (startNonW == true && endNonW == true) {
	    return str.substring(0, 1) + "<A HREF=\"" + str.substring(1, len-1) + "\">" + str.substring(1,len-1) + "</A>" + str.substring(len-1, len);
	} else
	    return null;
    }

    /**
     * The prefixes are checked in this order, and the first one found anywhere in a token wins.
     */
    private final static String urlPrefixes[] = {
	"http://",
	"https://",
	"ftp://", 
	"mailto:",
	"gopher://",
    };
    
    public static String linkifyUrls(String s) {
	StringBuffer sb = new StringBuffer (s.length());
	StringTokenizer st = new StringTokenizer (s);
	while (st.hasMoreTokens())
	    {
		String url = st.nextToken();
		boolean didIt = false;
		for (int i = 0; i < urlPrefixes.length; i++) {
		    int index;
		    if ((index = url.indexOf(urlPrefixes[i])) != -1)
			{
			    sb.append(' ').append(escapeTags(url.substring(0, index)));
			    sb.append("<A HREF=\"").append(escapeTags(url.substring(index))).append("\">");
			    sb.append(escapeTags(url.substring(index))).append("</A>");
			    didIt = true;
			    break;
			}
		}
		if (!didIt) {
		    sb.append(' ').append(escapeTags(url));
		}
	    }
	return sb.toString();
    }
    
    /**
     * Cipher parameters on the media override the session's. With a "/" after the first ":", the
     * name is the text between the first ":" and that "/", so "k:abc/def" gives "abc" and no ":" means it
     * starts at the beginning. Otherwise "alg=foo,bar" gives "foo", and anything else gives
     * invalidSpec. With no parameters, a key on either level gives algorithmNameDes and none gives
     * algorithmNameNone. The result is not escaped here.
     */
    public static String algorithmName(SessionDescription sd, MediaDescription md) {
	String crypto = md.getCipherParams();
	if (crypto == null) {
	    crypto = sd.getCipherParams();
	}
	if (crypto != null) {
	    // Without any ":" the result is -1 + 1 = 0, so the "/" search and the name both start at
	    // the beginning of the string.
	    int sep1 = crypto.indexOf(":") + 1;
	    int sep2 = crypto.indexOf("/", sep1);
	    if (sep2 >= 0) {
	    	crypto = crypto.substring(sep1, sep2);
	    } else if ((sep2 = crypto.indexOf("alg=")) >= 0) {
		crypto = crypto.substring(sep2 + 4);
		// Without a comma, the name runs to the end of the string, so "alg=foo" gives "foo".
		sep2 = crypto.indexOf(",");
		if (sep2 >= 0) {
	    	    crypto = crypto.substring(0, sep2);	    	
		}
	    } else {
		crypto = new String(invalidSpec);
	    }
	} else {
	    // Reached only when neither the media nor the session has cipher parameters.
	    if (md.encryptionKey != null || sd.encryptionKey != null) {
		// key given per media or per session
		crypto = new String(algorithmNameDes);
	    } else if (crypto == null) {		
		crypto = new String(algorithmNameNone);
	    }
	}
	return crypto;
    }
    

    /**
     * Ignores both arguments and returns an empty string. Pages built here through this method
     * therefore have no navigation bar.
     */
    public static String emptyNavigation(int mode, boolean perfs) {
	return "";
    }

    /**
     * The entry for the current mode is shown as plain text rather than a link. The
     * current-session entry is a link only when prefsAllowed is true and the mode is not
     * MODE_CURRENT.
     */
    public static String navigationBar (int mode, boolean prefsAllowed) {
        StringBuffer sb = new StringBuffer();
        sb.append("<SMALL>");
        if (mode != MODE_PORTAL) {
	    sb.append("[ <A HREF=\"/portals/\">" + portalsHeader + "</A> ]");
        } else {
	    sb.append("[ " + portalsHeader + " ]");
	}
        sb.append("&nbsp;&nbsp;");

	if (prefsAllowed && mode != MODE_CURRENT) {
            sb.append("[ <A HREF=\"/current/\">" + currentSessionHeader + "</A> ]");
	} else {
            sb.append("[ " + currentSessionHeader + " ]");
	}
	sb.append("</SMALL>" + "\n");
        return sb.toString();
    }
}
