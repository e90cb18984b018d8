/*
 * Command-line entry point that parses network options, builds one whiteboard window and joins it
 * to a reliable and a best-effort session. createWhiteboard wires a shape tree, operation handler,
 * whiteboard, input handler, frame and operation cache together, and records the frame in
 * openWindows when exitOnClose is set. removeWindow and disposeAll end the process when windows
 * close, while main parks its own thread on openWindows for good.
 */
package unnamed;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;

public final class WhiteboardLauncher implements WhiteboardConstants {
	
	/**
	 * Must be true before createWhiteboard runs for a window to be tracked and given a
	 * CloseHandler.
	 */
	public static boolean exitOnClose = false;
	private static Vector openWindows;
	
	private WhiteboardLauncher() {
	}
	
	public static void disposeAll() {
		for (int i = 0; i < openWindows.size(); i++) {
			((WhiteboardFrame)openWindows.elementAt(i)).dispose();
		}
		System.exit(0);
	}
	
	public static WhiteboardFrame createWhiteboard() {
		ShapeTree st = new ShapeTree();
		OpHandler opHandler = new OpHandler(st, true);
		Whiteboard wb = new Whiteboard(st, opHandler);
		InputHandler ih = new InputHandler(st, wb, opHandler);
		
		WhiteboardFrame wbFrame = new WhiteboardFrame(st, ih);
		wbFrame.setConnections(wb);
		
		opHandler.setView(wbFrame);
		ih.setWhiteboardFrame(wbFrame);
		
		// One cache serves as both the handler's object listener and the input handler's undo
		// manager.
		OpCache opCache = new OpCache(5000000);
		opHandler.setObjectListener(opCache);
		ih.setUndoManager(opCache);
		
		if (openWindows == null) {
			openWindows = new Vector();
		}
		
		if (exitOnClose) {
			openWindows.addElement(wbFrame);
			wbFrame.addWindowListener(new CloseHandler());
		}
	
		return wbFrame;
	}
	
	public static void removeWindow(WhiteboardFrame w) {
		if (openWindows != null) {
			openWindows.removeElement(w);
		}
		// With exitOnClose set, removing the last tracked window exits the process.
		if (exitOnClose && (openWindows == null || openWindows.size() == 0)) {
			System.exit(0);
		}
	}
	
	public static void printBanner() {
		// Print program information
		String range = "$Date: 2005/11/01 09:52:46 $";
		System.out.println(toolName + " V" +
						   ByteUtils.substringBetweenColonAndDollar("$Revision: 1.25 $") + " Northwind Software " +
						   range.substring(9, 11) +  range.substring(12, 14) +
						   range.substring(15, 17) + ".\n");
	}
	
	public static void printUsage() {
	
		System.out.
			println("Usage: java prineto.app.wb.Whiteboard [-h] [-g <group>] [-p <port>] [-t TTL]\n" +
					"                                   [-r <group/port/TTL>] [-b <group/port/TTL>]\n" +
					"\n" +
					"-h                  Shows this help\n" +
					"-g <group>          Sets both multicast groups\n" +
					"-p <port>           Sets port numbers (rel=port, b-e=port+2)\n" +
					"-t <TTL>            Sets the TTL to use on both groups\n" +
					"-r <group/port/TTL> Sets the reliable address\n" +
					"-b <group/port/TTL> Sets the best-effort address\n" +
					"\n");
	}
	
	public static void main(String argv[]) {
		
		// Set default parameters
		String rlGroup = "239.22.33.44";
		int rlPort     = 5566;
		int rlTTL      = 1;
		String beGroup = "239.22.33.44";
		int bePort     = 5568;
		int beTTL      = 1;
		String logFile = null;
	
		char opt = 0;
	
		printBanner();
	
		// Parse options in command line
		OptionParser op = new OptionParser(argv, "g:p:t:hl:b:r:");
	
		while (true) {
	
			try {
				opt = op.nextOption();
			} catch (OptionException e) {
				System.err.println(e);
				printUsage();
				System.exit(1);
			}
	
			if(opt == 0)
				break;
	
			switch (opt) {
	
			case 'g':
				rlGroup = op.getOptionArgument();
				beGroup = rlGroup;
				break;
			case 'p':
				try {
					rlPort = new Integer(op.getOptionArgument()).intValue();
				} catch(NumberFormatException e) {
					printUsage();
					System.exit(1);
				}
				// The best-effort port sits two above the reliable one, so -p 6000 gives 6000 and
				// 6002, as the defaults 5566 and 5568 do.
				bePort = rlPort + 2;
				break;
			case 't':
				try {
					rlTTL = new Integer(op.getOptionArgument()).intValue();
				} catch(NumberFormatException e) {
					printUsage();
					System.exit(1);
				}
				beTTL = rlTTL;
				break;
			case 'l':
				logFile = op.getOptionArgument();
				break;
			case 'r':
				try {
					// Expects group/port/TTL. A missing part or a non-numeric number throws and
					// ends with usage and exit code 1. Options apply in order, so this overrides
					// an earlier -g, -p or -t for the reliable side.
					StringTokenizer st =
						new StringTokenizer(op.getOptionArgument(), "/");
					rlGroup = st.nextToken();
					rlPort = Integer.parseInt(st.nextToken());
					rlTTL = Integer.parseInt(st.nextToken());
				} catch(Exception e) {
					printUsage();
					System.exit(1);
				}
				break;
			case 'b':
				try {
					StringTokenizer st =
						new StringTokenizer(op.getOptionArgument(), "/");
	
					beGroup = st.nextToken();
					bePort = Integer.parseInt(st.nextToken());
					beTTL  = Integer.parseInt(st.nextToken());
				} catch(Exception e) {
					printUsage();
					System.exit(1);
				}
				break;
			case 'h':
				printUsage();
				System.exit(0);
				break;
			default:
				break;
			}
		}
	
		// Finished parsing options, start the application
	
		ClientUtils.setupLookAndFeel();
	
		System.err.println("  Reliable   Group/Port/TTL = " + rlGroup +
						   '/' + rlPort + '/' + rlTTL);
		System.err.println("  BestEffort Group/Port/TTL = " + beGroup +
						   '/' + bePort + '/' + beTTL);
	
		// Set before createWhiteboard so the window is tracked and closing it ends the program.
		exitOnClose = true;
	
		BandwidthManager2.getInstance().setMaxBps (rlTTL);
	
		PrinetoMainFrame.addPrefTab(Messages.getBundle().
											 getString("vncPrefTitle"));
	
		WhiteboardFrame wbFrame = null;
		
		try {
			wbFrame = createWhiteboard();
			String title = "Temporary session <" +
				rlGroup + "/" + rlPort + "/" + rlTTL + ">";
			wbFrame.agentJoin(
				rlGroup, rlPort, rlPort, rlTTL, null,null,
				title,RtpConstants.MEDIA_WB_RELIABLE, null);
			wbFrame.agentJoin(
				beGroup, bePort, bePort, beTTL, null, null,
				title,RtpConstants.MEDIA_WB_BEST_EFFORT, null);
		} catch (IOException e) {
			System.err.println("Error creating network connections. <" + e + ">");
			System.exit(1);
		}
		
		PrinetoMainFrame.addFrame(wbFrame,
						   WhiteboardFrame.toolImage, "Whiteboard",
									null, 'w');
		
		wbFrame.setAgentMode(0);
		
		wbFrame.setAgentMode(0);
	
		wbFrame.agentStart();
		wbFrame.agentStart();
		wbFrame.setVisible(true);
		
		// openWindows is non-null here because createWhiteboard created it. The main thread waits
		// on it forever and ignores interrupts, so the shown ways out are the System.exit calls in
		// removeWindow and disposeAll.
		synchronized(openWindows) {
			while (true) {
				try {
					openWindows.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
