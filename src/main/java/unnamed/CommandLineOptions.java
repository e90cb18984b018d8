package unnamed;

import java.io.File;

import prineto.client.ClientUtils;
import prineto.util.ErrorMessage;

/**
 * Parses command line options and the session or whiteboard file given with
 * them, showing a warning dialog to the user if the options could not be parsed.
 */
public class CommandLineOptions implements UiStrings2 {

	/**
	 * A letter followed by ':' takes an argument, so only -A and -V are plain flags.
	 */
	private static final String OPTIONS = 
		"Ac:h:j:u:Vw:";

	/** True if the '-V' flag is specified. */
	public boolean sendVideo;

	/** True if the '-A' flag is specified. */
	public boolean sendAudio;

	/** "JSESSIONID=" + cookie of the '-c' flag is specified. */
	public String sessionCookie;

	/** Host name of the '-h' flag is specified. */
	public String host;

	/** Url of the '-u' flag is specified. */
	public String url;

	/** Whiteboard file of the '-w' flag is specified. */
	public File mwbFile;

	/**
	 * If an .sdx-file is passed with the command-line options, its contents
	 * are parsed and stored in this field.
	 */
	public SessionDescription sdpPacket;

	/** An sdx-file accepted by the portal connector is parsed and stored in this field. */
	public SessionDescription portalPacket;

	/** Id of the '-j' flag is specified. */
	public String joinId;

	public CommandLineOptions(String[] args) {
		char c = '\0';
		OptionParser optionParser = new OptionParser(args, OPTIONS);
		boolean printUsage = false;

		parseOptions: for (;;) {
			try {
				c = optionParser.nextOption();
			} catch (OptionException ex) {
				System.err.println("" + ex);
				// Usage is shown at most once, however many options fail.
				if (!printUsage) {
					printUsage();
					printUsage = true;
				}
				continue parseOptions;
			}
			// A '\0' from the parser ends option parsing.
			if (c == '\0') {
				break parseOptions;
			}
			switch (c) {
			case 'A':
				this.sendAudio = true;
				break;

			case 'c':
				this.sessionCookie = "JSESSIONID=" + optionParser.getOptionArgument();
				break;

			case 'h':
				this.host = optionParser.getOptionArgument();
				break;

			case 'j':
				this.joinId = optionParser.getOptionArgument();
				break;

			case 'u':
				this.url = optionParser.getOptionArgument();
				break;

			case 'V':
				this.sendVideo = true;
				break;

			case 'w':
				this.mwbFile = new File(optionParser.getOptionArgument());
				break;

			default:
				if (!printUsage) {
					System.err.println("Bad option: " + c);
					printUsage();
					printUsage = true;
				}
			} // end of 'switch c'
		} // end of 'for (;;)'

		// Only the first argument after the options is read as a file.
		if (args.length > optionParser.getIndex()) {
			File sdpFile = null;
			try {
				sdpFile = ClientUtils.getFileFromArgs(args, optionParser.getIndex());
				// The path is lower-cased so the extension checks ignore case.
				String fileName = sdpFile.getPath().toLowerCase();

				if (fileName.endsWith(".sdx") ||
						fileName.endsWith(".sdp")) {
					SessionDescription packet =
						ClientUtils.getSDPPacketFromFile(sdpFile);
					// The temporary file is deleted right after parsing, whichever branch follows.
					if (packet.getAttribute("temporary_file") != null) {
						if (!sdpFile.delete()) {
							System.err.println("Deletion of temp file '"
									+ sdpFile + "' failed!");
						}
					}
					// A description accepted by the portal connector is stored unchanged, without
					// autoplayback handling.
					if (PortalConnector.isValidSdx(packet)) {
						this.portalPacket = packet;
					} else {
						applyAutoplayback(packet, sdpFile);
						this.sdpPacket = packet;
					}
				} else if (fileName.endsWith(".mwb")) {
					// A trailing .mwb file overrides any -w option. Other extensions are ignored.
					this.mwbFile = sdpFile;
				}
			} catch(Exception ex) {
				System.err.println("Error reading sdx file: " + ex);
				// Any failure shows a file-not-found dialog. The path reads "unknown" if no file
				// was obtained.
				String msg = Messages.format(fileNotFoundMessage, 
						(sdpFile != null) ? sdpFile.getPath() : "unknown");

				ErrorMessage.showErrorMessage(null,	fileNotFoundHeader, msg, "");
			}
		}
	}

	/**
	 * Adjusts a session description for local autoplayback, or removes its
	 * recorder attributes if no autoplayback is set.
	 */
	private static void applyAutoplayback(SessionDescription packet, File sdpFile) {
		if (SessionDescription.filterAttributes(packet.attributes, "mvcr:autoplayback") != null) {
			if ("local".equals(packet.getAttribute("mvcr_dist"))) {
				if (packet.getAttribute("mvcr_recpath") == null) {
					// A missing recording path defaults to the directory holding the file.
					packet.addAttribute("mvcr_recpath:" + sdpFile.getAbsoluteFile().getParent());
				}
				packet.removeAttribute("mvcr_dist");
				packet.addAttribute("mvcr_dist:local");
				// Every media stream is pointed at the loopback address with port 0 and TTL 0.
				for (int i = 0; i < packet.mediaDescriptions.length; i++) {
					packet.mediaDescriptions[i].setAddress("127.0.0.1");
					packet.mediaDescriptions[i].setPort("0");
					packet.mediaDescriptions[i].setTtl("0");
				}
				// The "[Local]" prefix is added only once.
				if (!packet.sessionName.startsWith("[Local]")) {
					packet.sessionName = "[Local] " + packet.sessionName;
				}
			}
		} else {
			packet.removeAttribute("mvcr_");
		}
	}


	private static void printUsage() {
		String usageStr =
			"\n\n" +
			"  Usage: cmd [options] SDP-file\n" +
			"  [ -u url ] Jump to url (can be a session to join via the web).\n" +
			"  [ -V ] Send video.\n" +
			"\n";
		System.out.println(usageStr);
		ErrorMessage.showErrorMessage(null, "Command Line Options", "Command Line Options", usageStr);
	}


}
